/*
 * Runs playlist work in the background: loads a playlist file, rebuilds the current playlist's
 * tracks from string-array resources, and saves it, one queued request at a time on the service's
 * worker thread. Each state change is written both to a field and to SharedPreferences, so other
 * components can poll progress through readStatus and its helpers. Results go out as local
 * broadcasts. The static currentPlaylist links the actions: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it. A CANCEL request is caught on the main thread in
 * onStartCommand, which flags the in-flight loader or expander and stops the service.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618501477_51b1f4b477_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the persisted status under STATUS_KEY. It also
     * starts every action and broadcast name, as getKeyPrefix returns.
     */
    private static final String PREFS_NAME = "com.Talvotix.djtiktokterbaru2021.Audioplayer_1618501477_51b1f4b477.PlaylistManager";
    private static final String BROADCAST_FILENAME_KEY = "com.Talvotix.djtiktokterbaru2021.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_STATUS_KEY = "com.Talvotix.djtiktokterbaru2021.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_ID_KEY = "com.Talvotix.djtiktokterbaru2021.PlaylistManager.extra.PLAYLIST_ID";
    private static final String CANCEL = "com.Talvotix.djtiktokterbaru2021.Audioplayer_1618501477_51b1f4b477.PlaylistManager.action.CANCEL";
    private static final String EXPAND = "com.Talvotix.djtiktokterbaru2021.Audioplayer_1618501477_51b1f4b477.PlaylistManager.action.EXPAND";
    private static final String LOAD = "com.Talvotix.djtiktokterbaru2021.Audioplayer_1618501477_51b1f4b477.PlaylistManager.action.LOAD";
    private static final String SAVE = "com.Talvotix.djtiktokterbaru2021.Audioplayer_1618501477_51b1f4b477.PlaylistManager.action.SAVE";
    /**
     * 86,400,000 ms is 24 hours. It is used only when a LOAD intent carries no MAX_AGE_KEY extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    private static final String MAX_AGE_KEY = "com.Talvotix.djtiktokterbaru2021.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_KEY = "com.Talvotix.djtiktokterbaru2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_KEY = "STATUS";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Talvotix.djtiktokterbaru2021.Audioplayer_1618501477_51b1f4b477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.Talvotix.djtiktokterbaru2021.Audioplayer_1618501477_51b1f4b477.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Talvotix.djtiktokterbaru2021.Audioplayer_1618501477_51b1f4b477.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Talvotix.djtiktokterbaru2021.Audioplayer_1618501477_51b1f4b477.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.Talvotix.djtiktokterbaru2021.Audioplayer_1618501477_51b1f4b477.PlaylistManager.broadcast.ERROR";
    private static final String FILES_RES_ID_KEY = "com.Talvotix.djtiktokterbaru2021.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_KEY = "com.Talvotix.djtiktokterbaru2021.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = "com.Talvotix.djtiktokterbaru2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = "com.Talvotix.djtiktokterbaru2021.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives a single request and service instance for as long as the process
     * lives. LOAD, EXPAND and setCurrentPlaylist write it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds whichever PlaylistFile is currently loading or saving, so onStartCommand and onDestroy
     * can set its cancelMode from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Only onStartCommand sets it, to true. LOAD and EXPAND read it to decide whether to report a
     * cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1618501477_51b1f4b477_PlaylistManager() {
        super("Audioplayer_1618501477_51b1f4b477_PlaylistManager");
    }

    /**
     * Sets max age to 0, and loadPlaylist checks freshness only when max age is above 0. A load
     * started from this intent accepts the file however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // The intent names this service's class, so it is delivered to this service.
        Intent loadIntent = new Intent(Audioplayer_1618501477_51b1f4b477_PlaylistManager.LOAD,
            null, context,
            Audioplayer_1618501477_51b1f4b477_PlaylistManager.class);

        loadIntent.putExtra(Audioplayer_1618501477_51b1f4b477_PlaylistManager.BROADCAST_FILENAME_KEY,
            playlistFilename);

        loadIntent.putExtra(Audioplayer_1618501477_51b1f4b477_PlaylistManager.MAX_AGE_KEY,
            0L);

        return loadIntent;
    }

    /**
     * Returns the playlist only when the header reads cleanly and the file is fresh. If the header
     * read fails, the status is ERROR_LOADING; if it is cancelled, it returns null and leaves the
     * status unchanged, which is LOADING when called from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {
            try {
                long fileTimestamp;
                long now;
                boolean isFresh;

                // The time is taken before the header read, so the time spent reading does not
                // count toward the file's age.
                now = System.currentTimeMillis();

                // The freshness test below reads lastModifiedMillis from the loader after this
                // call. The full playlist is read only when the header passes.
                this.playlistLoader.readHeader(this, filename);

                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasError()) {

                    // Calculate the playlist age by finding the difference between now and the
                    // file timestamp.
                    //
                    fileTimestamp = this.playlistLoader.lastModifiedMillis;
                    isFresh = true;

                    // Example: with the 24-hour default and a file written 25 hours ago, age is
                    // 90,000,000 ms, which exceeds the limit, so the status becomes STALE and null
                    // is returned. A timestamp in the future gives a negative age and is also
                    // stale.
                    if (maxAgeMillisecs > 0) {
                        long age = now - fileTimestamp;

                        if (age < 0 || age > maxAgeMillisecs)
                            isFresh = false;
                    }

                    if (isFresh) {

                        // FRESH is set only after readPlaylist returns. If it throws, the catch
                        // blocks set NOT_FOUND or ERROR_LOADING instead, and the audio service is
                        // not told.
                        playlist = this.playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (this.playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fex) {
                // FileNotFoundException extends IOException, so this handler must stay ahead of
                // the general one for a missing file to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null for a stale, missing, unreadable or cancelled file. The caller tells these apart by
        // the status.
        return playlist;
    }

    /**
     * Reads the persisted copy written by saveStatus, so it works from any ContextWrapper without
     * a reference to the running service. It yields UNKNOWN while no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(Audioplayer_1618501477_51b1f4b477_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(Audioplayer_1618501477_51b1f4b477_PlaylistManager.STATUS_KEY))
        {
            // The stored string is an enum constant name written by saveStatus. valueOf turns it
            // back into the constant, so the constant names are the stored format.
            statusResult = PlaylistStatus.valueOf(
                prefs.getString(Audioplayer_1618501477_51b1f4b477_PlaylistManager.STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return statusResult;
    }

    /*
    Prefix shared by the names of this service's actions and broadcasts.
     */
    public static String getKeyPrefix() {
        return Audioplayer_1618501477_51b1f4b477_PlaylistManager.PREFS_NAME + ".";
    }

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE request will use, without
     * loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once. The error broadcast then
        // carries ERROR_SAVING and the filename, if there is one.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in playlistLoader so a cancel request arriving during the write can reach it.
        this.playlistLoader = new Playlist.PlaylistFile(playlist);

        if (this.playlistLoader == null)
            return;

        try {
            this.playlistLoader.writePlaylist(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // The SAVED broadcast carries only the filename, not the playlist id.
            broadcastSaved(filename);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory and persisted status in step; every transition in this service goes
     * through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        saveStatus(STATUS_KEY, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(BROADCAST_FILENAME_KEY, filename);

        // Needs broadcaster, which onCreate sets.
        this.broadcaster.sendBroadcast(localIntent);
    }

    /**
     * key is always STATUS_KEY in the shown calls.
     */
    private void saveStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, newStatus.name());

                // commit writes synchronously on the worker thread. A readStatus call made after
                // setStatus returns therefore sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must set the failure status first. For example, a
     * cancelled load sends CANCELLED_LOADING with the filename, and a failed expand sends
     * ERROR_EXPANDING with the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(BROADCAST_STATUS_KEY, this.status.name());

        if (filename != null)
            localIntent.putExtra(BROADCAST_FILENAME_KEY, filename);

        if (playlistId != null)
            localIntent.putExtra(BROADCAST_PLAYLIST_ID_KEY, playlistId);

        this.broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers see only the latest persisted transition. After an expand that also saves, the
     * status ends as SAVED or ERROR_SAVING, not EXPANDED.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /*
    You can override this method to do any initialization that should only happen
    once for all intent requests.
     */
    @Override public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this. It must exist before onHandleIntent runs, which the
        // service lifecycle ensures.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // The loader is cancelled only while it is loading or saving and the status is not SAVING.
        // A save that has already set SAVING keeps running through destruction.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
                (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }

        if (this.playlistExpander != null &&
                (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            // Stops an expansion that has not finished, so its result is not published after the
            // service is gone.
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Runs each queued request on the service's worker thread.
        if (workIntent != null) {
            // Actions other than LOAD, EXPAND and SAVE fall through and do nothing.
            final String action = workIntent.getAction();

            if (Audioplayer_1618501477_51b1f4b477_PlaylistManager.LOAD.equals(action)) {
                // Only a filename is provided in the intent, no playlist object.

                this.setStatus(PlaylistStatus.LOADING);

                String filename =
                    workIntent.getStringExtra(Audioplayer_1618501477_51b1f4b477_PlaylistManager.BROADCAST_FILENAME_KEY);

                // Falls back to 24 hours when the extra is absent. Intents from createLoadIntent
                // always carry 0, which disables the age check.
                long maxAge = workIntent.getLongExtra(MAX_AGE_KEY, Audioplayer_1618501477_51b1f4b477_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);

                    // Report the result only if neither the service nor the loader or expander
                    // was cancelled.
                    if (!this.cancelled &&
                            (this.playlistLoader == null || !this.playlistLoader.isCancelled()) &&
                            (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {

                        // A non-null playlist here means loadPlaylist set FRESH.
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist gets the playlist just loaded.
                            Audioplayer_1618501477_51b1f4b477_PlaylistManager.currentPlaylist = playlist;
                            localIntent.putExtra(BROADCAST_FILENAME_KEY, filename);
                            localIntent.putExtra(BROADCAST_PLAYLIST_ID_KEY, playlist.id);
                            this.broadcaster.sendBroadcast(localIntent);
                        }

                        // If the playlist file was not loaded (the playlist object is null)
                        else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                            localIntent.putExtra(BROADCAST_STATUS_KEY, this.status.name());
                            localIntent.putExtra(BROADCAST_FILENAME_KEY, filename);
                            this.broadcaster.sendBroadcast(localIntent);
                        }
                    }

                    // Loading was cancelled, so report it as an error.
                    else {
                        // loadPlaylist leaves the status at LOADING when cancelled, so the
                        // cancellation status is set here.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    // The status is set before broadcastError reads it into the intent.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (Audioplayer_1618501477_51b1f4b477_PlaylistManager.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on a playlist already set by LOAD, an earlier EXPAND or
                // setCurrentPlaylist.
                Playlist toExpand = Audioplayer_1618501477_51b1f4b477_PlaylistManager.currentPlaylist;

                if (toExpand != null) {
                    // Saved before expansion, so error broadcasts can name the playlist even
                    // though currentPlaylist may be replaced.
                    String originalPlaylistId = toExpand.id;
                    Playlist expandedPlaylist = null;

                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId =
                        workIntent.getIntExtra(FILES_RES_ID_KEY, 0);
                    int titlesResId =
                        workIntent.getIntExtra(TITLES_RES_ID_KEY, 0);
                    int descriptionsResId =
                        workIntent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                    int trackTypesResId =
                        workIntent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                    String filename =
                        workIntent.getStringExtra(BROADCAST_FILENAME_KEY);
                    // Saving happens only when the flag is set and the filename is not the empty
                    // string. savePlaylist separately rejects a null filename with ERROR_SAVING.
                    boolean saveWhenFinished = !"".equals(filename) &&
                        workIntent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);

                    // A cancel that arrived before this request started skips the build entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else if (toExpand != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The track data comes from string array resources.
                            this.playlistExpander =
                                new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);

                            if (this.playlistExpander != null) {
                                // The four arrays are read in this order and passed to addTracks
                                // in the same order.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the original's id, name,
                                // description, owner, source and flags. Only the tracks come from
                                // the resources.
                                this.playlistExpander.description = toExpand.description;
                                this.playlistExpander.owner = toExpand.owner;
                                this.playlistExpander.source = toExpand.source;
                                this.playlistExpander.flags = toExpand.flags;

                                expandedPlaylist = this.playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Cancellation is checked again after the build, so a cancel during expansion
                    // discards the result. It reports CANCELLED_EXPANDING with the original id
                    // instead of publishing.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }

                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Hands the audio service the expanded playlist, before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist see the expanded version. A later SAVE writes
                            // this version.
                            Audioplayer_1618501477_51b1f4b477_PlaylistManager.currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(BROADCAST_PLAYLIST_ID_KEY, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(localIntent);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                            // Returning here skips the optional save, since there is nothing to
                            // write.
                            return;
                        }

                        // Save the expanded playlist if that was requested.
                        if (saveWhenFinished) {
                            // Moves the status from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING, and sends its own broadcast after the EXPANDED one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand. The error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audioplayer_1618501477_51b1f4b477_PlaylistManager.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds. If it is null, or the filename extra is
                // absent or empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(Audioplayer_1618501477_51b1f4b477_PlaylistManager.currentPlaylist,
                    workIntent.getStringExtra(BROADCAST_FILENAME_KEY));
            } else if (Audioplayer_1618501477_51b1f4b477_PlaylistManager.CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId){
        // Cancel requests are acted on here, before any queued work runs.
        if (intent != null) {
            // onStartCommand runs on the main thread, so it can flip the cancel flags while the
            // worker thread is still busy in onHandleIntent.
            String action = intent.getAction();

            // The CANCEL intent still goes to super below, so it is also queued and later reaches
            // the empty CANCEL branch in onHandleIntent.
            if (Audioplayer_1618501477_51b1f4b477_PlaylistManager.CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.playlistLoader != null) {
                    // The worker checks the loader's cancellation state in loadPlaylist and after
                    // it returns, and reports CANCELLED_LOADING.
                    this.playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation of any running loader or expander.
                stopSelf();
            }
        }

        // Specifies what to do if the system kills the service after
        // onStartCommand() returns.
        //
        return super.onStartCommand(intent, flags, startId);
    }
}
