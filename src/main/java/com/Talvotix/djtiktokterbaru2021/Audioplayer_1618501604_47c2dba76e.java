/*
 * Drives the track list screen. onCreate registers a local receiver and asks the playlist manager
 * to load the playlist file. The receiver either shows the loaded tracks or, when none was loaded,
 * seeds and expands the bundled list. A tap resolves stream info through StreamInfoTask and plays
 * it in one shared MediaPlayer. A long press shows progress dialog 3, reads tags on a single
 * worker thread and posts the result back to the UI thread, where a helper fills the info fields
 * and opens dialog 2. The static helpers and nested callbacks read and write the activity's fields
 * directly.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The main activity: lists the tracks of the playlist, plays the one tapped and shows the info of
 * the one long-pressed. The first start expands the bundled track list into the playlist file and
 * saves it, later starts load that file.
 */
public class Audioplayer_1618501604_47c2dba76e extends Activity {
    /**
     * Used both as the file the load request reads and as the playlist name and save target when
     * the bundled tracks are expanded.
     */
    static final String PLAYLIST_FILE = "playlist";

    /**
     * Each extra key of the expand request is this prefix followed by a name.
     */
    private static final String EXTRA_PREFIX = "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.";

    /**
     * Set by playStream when setDataSource or prepareAsync throws IOException, and by
     * StreamInfoCallback for two status codes.
     */
    String errorMessage;
    /**
     * The six info fields are filled by the tag or fallback callbacks and then formatted by
     * buildInfoText into infoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * True while dialog 2 shows the track info.
     */
    boolean showingTrackInfo;

    /**
     * Read only when dialog 2 is created, which is why that dialog is removed and rebuilt for
     * every track.
     */
    private String infoText;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    /**
     * A single thread, so tag reads run one after another, and onDestroy shuts it down.
     */
    private final ExecutorService tagsExecutor = Executors.newSingleThreadExecutor();
    /**
     * Overwritten on each long press that reads tags, and cleared by endTagsRequest once the
     * answer arrives.
     */
    private Future<?> tagsRequest;
    /**
     * Created on the first play and reused after that with reset.
     */
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);

        // Registered before the load request is started below, so the manager's answer finds a
        // receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1618501604_47c2dba76e_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audioplayer_1618501604_47c2dba76e_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(Audioplayer_1618501604_47c2dba76e_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1618501604_47c2dba76e_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // shutdownNow interrupts a tag read in progress and drops any read still queued.
        tagsExecutor.shutdownNow();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * The platform calls this once per id and caches the result until removeDialog, so the message
     * text is fixed when the dialog is built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // The flag stays true only while dialog 2 is on screen.
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        if (id == 3) {
            // Dialog 3 has no button of its own. The tag callbacks and the error runnable close it
            // with removeDialog(3).
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Copies the playlist's tracks into the adapter's list, and a null playlist leaves the list
     * empty.
     */
    private void showTracks(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Seeds an empty playlist and expands it with the bundled tracks, saving the result so the
     * next start loads it.
     */
    private void expandBundledTracks() {
        // The new playlist is handed over before the expand request is started, so the manager
        // already has it when the request arrives.
        Audioplayer_1618501604_47c2dba76e_PlaylistManager.setLoadedPlaylist(
                new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
        Intent expandIntent = new Intent(Audioplayer_1618501604_47c2dba76e_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1618501604_47c2dba76e_PlaylistManager.class);
        // The four track arrays travel as resource ids, not as their contents.
        expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        expandIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // Asks that the expanded playlist be saved into PLAYLIST_FILE, so the load in the next
        // onCreate finds it.
        expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    private void playTrack(AudioItem item) {
        // Every tap starts a new task, and its callback passes the resolved StreamInfo to
        // playStream.
        new StreamInfoTask(new StreamInfoCallback(this, item)).execute(item.path);
    }

    /**
     * Shows dialog 3 while the tags of a track file are read in the background; a stream gets the
     * track info without tags.
     */
    private void showTrackInfo(AudioItem item) {
        // Shown before the branch, so both the fallback path and the tag path have a dialog 3 to
        // remove.
        showDialog(3);
        // isFile is false for a URL and for a missing file. Because this runs on the UI thread,
        // runOnUiThread runs the fallback at once.
        if (!new File(item.path).isFile()) {
            runOnUiThread(new TrackInfoFallback(this, item));
            return;
        }
        TrackTagsCallback callback = new TrackTagsReceiver(this, item);
        // A new submit replaces the tagsRequest reference, but an earlier read still in the queue
        // keeps running and answers too.
        tagsRequest = tagsExecutor.submit(() -> {
            try {
                TrackTags tags = TrackTags.read(item.path);
                // The result is posted to the UI thread because the callback touches dialogs and
                // activity fields.
                runOnUiThread(() -> callback.onTags(tags));
            } catch (Exception e) {
                runOnUiThread(new TrackInfoError(this));
            }
        });
    }

    /**
     * Plays the stream that the info names, in the one player of the activity.
     */
    static void playStream(Audioplayer_1618501604_47c2dba76e activity, AudioItem item, StreamInfo info) {
        // reset puts a used player back into the idle state, which setDataSource requires. A new
        // player starts playing on its own once prepareAsync completes.
        if (activity.player == null) {
            activity.player = new MediaPlayer();
            activity.player.setOnPreparedListener(MediaPlayer::start);
        } else {
            activity.player.reset();
        }
        try {
            // The item is not used here, only the location carried by the StreamInfo.
            activity.player.setDataSource(info.location);
            activity.player.prepareAsync();
        } catch (IOException e) {
            activity.errorMessage = e.toString();
        }
    }

    /**
     * Builds the text of dialog 2 from the info fields.
     */
    static void buildInfoText(Audioplayer_1618501604_47c2dba76e activity) {
        // The arguments follow the placeholder order of the track_info_text string: title, artist,
        // album, year, comment, path.
        activity.infoText = activity.getString(R.string.track_info_text, activity.infoTitle, activity.infoArtist,
                activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoPath);
    }

    /**
     * Ends the tags request whose answer has arrived.
     */
    static void endTagsRequest(Audioplayer_1618501604_47c2dba76e activity) {
        // The answer has arrived, so the task has usually finished and cancel(false) does nothing.
        // The main effect is clearing the reference.
        if (activity.tagsRequest != null) {
            activity.tagsRequest.cancel(false);
            activity.tagsRequest = null;
        }
    }

    /**
     * Drops the dialog 2 made for an earlier track, so the next showDialog(2) builds it anew.
     */
    static void removeTrackInfoDialog(Audioplayer_1618501604_47c2dba76e activity) {
        // removeDialog also dismisses the dialog if it is showing.
        activity.removeDialog(2);
    }

    /**
     * Receives stream info for one AudioItem on behalf of the activity.
     */
    static final class StreamInfoCallback implements StreamInfoTask.Listener
    {
        final Audioplayer_1618501604_47c2dba76e activity;
        final AudioItem item;

        StreamInfoCallback(Audioplayer_1618501604_47c2dba76e activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Runs with the StreamInfoTask result and starts playback in the activity's shared player.
         */
        @Override
        public final void onStreamInfo(StreamInfo info)
        {
            playStream(activity, item, info);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Only codes -3 and -1 keep the message as errorMessage. All other codes are ignored.
            if ((code == -3) || (code == -1)) {
                activity.errorMessage = message;
            }
        }
    }

    /**
     * Runs on the UI thread after a tag read succeeded, fills the info fields, and replaces dialog
     * 3 with a freshly built dialog 2.
     */
    static final class TrackTagsReceiver implements TrackTagsCallback
    {
        final Audioplayer_1618501604_47c2dba76e activity;
        final AudioItem item;

        TrackTagsReceiver(Audioplayer_1618501604_47c2dba76e activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTags(TrackTags tags)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            endTagsRequest(activity);
            activity.infoTitle = item.title;
            // Without tags, artist, album and year are blanked so that values from an earlier track
            // do not remain on the activity.
            if (tags != null)
            {
                activity.infoArtist = tags.artist;
                activity.infoAlbum = tags.album;
                activity.infoYear = tags.year;
            }
            else
            {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            // Always cleared here, because tags never fill the comment.
            activity.infoComment = "";
            activity.infoPath = item.path;
            buildInfoText(activity);
            // Set before showDialog. The dismiss listener added in onCreateDialog clears it again.
            activity.showingTrackInfo = true;
            // Called after buildInfoText, so the rebuilt dialog picks up the new text and not a
            // cached one.
            removeTrackInfoDialog(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Fallback that shows track info with only the title and path filled in. Artist, album, year
     * and comment are blank.
     */
    static final class TrackInfoFallback implements Runnable
    {
        final Audioplayer_1618501604_47c2dba76e activity;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1618501604_47c2dba76e activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            endTagsRequest(activity);
            // Unlike the tag callback, removeTrackInfoDialog runs here before the info fields are
            // set.
            removeTrackInfoDialog(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoPath = item.path;
            buildInfoText(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Runs on the UI thread when the tag read threw. The info fields, showingTrackInfo and
     * tagsRequest are left as they were.
     */
    static final class TrackInfoError
        implements Runnable
    {
        final Audioplayer_1618501604_47c2dba76e activity;

        TrackInfoError(Audioplayer_1618501604_47c2dba76e activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // The error is shown in place of the track info dialog.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the tracks of the playlist the manager loaded or expanded; with none, expands the
     * bundled tracks.
     */
    final class PlaylistReceiver extends BroadcastReceiver {
        /**
         * Both the LOADED and the EXPANDED broadcasts show whatever getLoadedPlaylist returns at
         * that moment.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((Audioplayer_1618501604_47c2dba76e_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandBundledTracks();
            } else {
                showTracks(Audioplayer_1618501604_47c2dba76e_PlaylistManager.getLoadedPlaylist());
            }
        }
    }

    /**
     * Serves the tracks list. Listeners are set again on every bind, so a recycled holder acts on
     * the item now at its position.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.itemView.setOnClickListener(v -> playTrack(item));
            holder.itemView.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Keeps the title view so binding does not look it up again.
     */
    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_title);
        }
    }
}
