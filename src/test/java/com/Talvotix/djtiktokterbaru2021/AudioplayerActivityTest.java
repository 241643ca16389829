/*
 * Drives the player activity under Robolectric against its playlist manager, a loopback HTTP
 * server and the shadow media player. It checks start-up loading, tap-to-play, HTTP failures,
 * long-press track info and the grid's span count. Every launch goes through launch(), which
 * records its controller in launched so tearDown can destroy it; launchWith() first writes a
 * playlist file and holds it as the loaded playlist. Host.runServices runs the manager services
 * the activity starts. Host.waitUntil idles the main looper while background work, such as
 * fetching a URL or reading tags, completes.
 */
package com.Talvotix.djtiktokterbaru2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Prefix of every broadcast action the manager sends; recorder strips it, so heard holds bare
     * names such as PLAYLIST_SAVED.
     */
    private static final String BROADCAST = Audioplayer_1618501604_47c2dba76e_PlaylistManager.getActionPrefix() + "broadcast.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ActivityController<Audioplayer_1618501604_47c2dba76e>> launched = new ArrayList<>();
    /**
     * The HttpServer handler thread adds to this list while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The substring relies on the filter admitting only actions that start with BROADCAST.
            heard.add(intent.getAction().substring(BROADCAST.length()));
        }
    };
    private HttpServer server;
    /**
     * Set by the create listener in launchWith to the shadow of the most recent MediaPlayer the
     * activity creates; it stays null when none is created, which the 404 test asserts.
     */
    private ShadowMediaPlayer player;

    @After
    public void tearDown() {
        // Skips controllers already destroyed, such as the first activity that the first test
        // destroys itself.
        for (ActivityController<Audioplayer_1618501604_47c2dba76e> controller : launched) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        if (server != null) {
            // Stops the loopback server at once, so its port and thread do not outlive the test.
            server.stop(0);
        }
    }

    @Test
    public void firstStartExpandsAndSavesTheBundledListAndLaterStartsLoadIt() throws Exception {
        File saved = context.getFileStreamPath(Audioplayer_1618501604_47c2dba76e.PLAYLIST_FILE);
        // With no saved file, the first start cannot load one and has to expand the bundled
        // resource arrays.
        saved.delete();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        List<String> bundled = Arrays.asList(context.getResources().getStringArray(R.array.track_titles));

        Audioplayer_1618501604_47c2dba76e first = launch();
        // No file, so NOT_LOADED comes first; then the bundled arrays are expanded and the result
        // is saved, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(saved.isFile());
        assertEquals(bundled, titles(first));

        launched.get(0).destroy();
        heard.clear();
        // The loaded playlist is static and outlives the activity; clearing it makes the second
        // start read the file saved above, so only PLAYLIST_LOADED is heard.
        Audioplayer_1618501604_47c2dba76e_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(bundled, titles(launch()));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);
    }

    @Test
    public void tapProbesTheTrackAndPlaysIt() throws Exception {
        String url = serve(200);
        // Registers the served URL with the shadow player as 1000 ms of media with no preparation
        // delay, so preparing it succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(launchWith(new AudioItem(url, "Loopback", "", "audio/mpeg")), "Loopback").performClick();
        // Preparing and starting happen after the click returns, so the test polls until the
        // shadow reaches STARTED.
        Host.waitUntil(() -> player != null && player.getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(url), player.getDataSource());
        // One request for the track path shows the activity fetched the URL exactly once; the
        // shadow player itself makes no HTTP request.
        assertEquals(Arrays.asList("/track.mp3"), requests);
    }

    @Test
    public void httpErrorIsKeptAsErrorMessageAndNothingPlays() throws Exception {
        String url = serve(404);
        Audioplayer_1618501604_47c2dba76e activity = launchWith(new AudioItem(url, "Missing", "", "audio/mpeg"));
        row(activity, "Missing").performClick();
        // errorMessage is set asynchronously. The checks that follow expect the status code in it,
        // a single request, and no MediaPlayer created at all.
        Host.waitUntil(() -> activity.errorMessage != null);
        assertTrue(activity.errorMessage, activity.errorMessage.contains("404"));
        assertEquals(1, requests.size());
        assertNull(player);
    }

    @Test
    public void longPressOnTaggedFileShowsItsTags() throws Exception {
        File raw = new File(context.getFilesDir(), "raw.mp3");
        // Writes ten copies of one fixed frame buffer so Mp3File can open the file; the tag is
        // then added to a separate copy.
        try (OutputStream out = new FileOutputStream(raw)) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            for (int i = 0; i < 10; i++) {
                out.write(frame);
            }
        }
        Mp3File mp3 = new Mp3File(raw.getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("Some Artist");
        tag.setAlbum("Some Album");
        tag.setYear("2021");
        mp3.setId3v2Tag(tag);
        String path = new File(context.getFilesDir(), "tagged.mp3").getPath();
        mp3.save(path);

        row(launchWith(new AudioItem(path, "Tagged", "", "audio/mpeg")), "Tagged").performLongClick();
        // Tags are read off the main thread, so the test waits for the info dialog to appear.
        Host.waitUntil(() -> trackInfoShown() != null);
        // The format is filled with title, artist, album, year, an empty fifth field and the file
        // path.
        assertEquals(context.getString(R.string.track_info_text, "Tagged", "Some Artist", "Some Album", "2021", "", path),
                trackInfoShown());
    }

    @Test
    public void longPressOnUrlShowsTitleAndPathOnly() throws Exception {
        String url = "http://127.0.0.1/stream.mp3";
        // No server is started here; the expected text has empty tag fields, so a URL track's info
        // comes from the item alone.
        row(launchWith(new AudioItem(url, "Stream", "", "audio/mpeg")), "Stream").performLongClick();
        Host.waitUntil(() -> trackInfoShown() != null);
        assertEquals(context.getString(R.string.track_info_text, "Stream", "", "", "", "", url), trackInfoShown());
    }

    @Test
    public void unreadableTrackInfoShowsToast() throws Exception {
        File notMp3 = new File(context.getFilesDir(), "notes.mp3");
        try (OutputStream out = new FileOutputStream(notMp3)) {
            // A kilobyte of zero bytes under an .mp3 name, which the tag reader must fail on.
            out.write(new byte[1024]);
        }
        row(launchWith(new AudioItem(notMp3.getPath(), "Not audio", "", "audio/mpeg")), "Not audio").performLongClick();
        Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A failed read shows the toast only, never the info dialog.
        assertNull(trackInfoShown());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void gridPicksSpanCountClosestToScreenWidthPerOriginalColumnOnEachAttach() {
        // At mdpi the 1080dp screen is 1080 px. With the two columns the manager is built with,
        // that gives 540 px per column; 1800 px divided by 540 is about 3.3, which matches the
        // expected span count of 3.
        RecyclerView view = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        view.setLayoutManager(manager);
        view.measure(MeasureSpec.makeMeasureSpec(1800, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        view.layout(0, 0, 1800, 600);
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());
        // A reattach starts again from the original column count, not from the computed one.
        manager.onDetachedFromWindow(view, null);
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());
    }

    /**
     * Saves a playlist of the given tracks, so the start loads it, and launches.
     */
    private Audioplayer_1618501604_47c2dba76e launchWith(AudioItem... items) throws Exception {
        // The playlist is saved under the activity's own PLAYLIST_FILE name, which is the file the
        // start looks for.
        Playlist playlist = new Playlist(Audioplayer_1618501604_47c2dba76e.PLAYLIST_FILE, "Test");
        playlist.tracks.addAll(Arrays.asList(items));
        new Playlist.PlaylistFile(playlist).writePlaylist(context, Audioplayer_1618501604_47c2dba76e.PLAYLIST_FILE);
        Audioplayer_1618501604_47c2dba76e_PlaylistManager.setLoadedPlaylist(playlist);
        // Installed before launch so that player captures whichever MediaPlayer the activity
        // creates.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        return launch();
    }

    private Audioplayer_1618501604_47c2dba76e launch() throws Exception {
        ActivityController<Audioplayer_1618501604_47c2dba76e> controller =
                Robolectric.buildActivity(Audioplayer_1618501604_47c2dba76e.class).setup();
        launched.add(controller);
        // Runs the playlist manager services that the start queued, so the track list is filled
        // before rows are read.
        Host.runServices();
        RecyclerView trackList = controller.get().findViewById(R.id.track_list);
        // Zero specs are UNSPECIFIED. Laying the list out at 1080x1920 makes the RecyclerView
        // create child rows; titles() and row() see only those children.
        trackList.measure(0, 0);
        trackList.layout(0, 0, 1080, 1920);
        return controller.get();
    }

    private static List<String> titles(Audioplayer_1618501604_47c2dba76e activity) {
        RecyclerView trackList = activity.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < trackList.getChildCount(); i++) {
            // Each row must be a bare TextView for this cast; only rows that fit the laid-out area
            // are counted.
            titles.add(((TextView) trackList.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static View row(Audioplayer_1618501604_47c2dba76e activity, String title) {
        RecyclerView trackList = activity.findViewById(R.id.track_list);
        // A missing title gives index -1; getChildAt then returns null, and the caller's click
        // fails with a NullPointerException.
        return trackList.getChildAt(titles(activity).indexOf(title));
    }

    /**
     * The message of the showing dialog 2, or null while none shows.
     */
    private static String trackInfoShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so a loading spinner would otherwise count as the
        // info dialog; dismissed dialogs count as none.
        return (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing())
                ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Serves a small audio/mpeg body, or only the given error status, on loopback.
     */
    private String serve(int status) throws Exception {
        byte[] body = new byte[256];
        // Port 0 lets the system pick any free port; the chosen port is read back to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The context covers every path, so requests records whatever path was asked for, not
            // only /track.mp3.
            requests.add(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            if (status == 200) {
                // Sends 256 zero bytes with an exact length.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 tells HttpExchange that no body follows the error status.
                exchange.sendResponseHeaders(status, -1);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }
}
