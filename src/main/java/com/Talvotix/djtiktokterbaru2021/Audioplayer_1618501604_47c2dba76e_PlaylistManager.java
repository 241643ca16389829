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

public class Audioplayer_1618501604_47c2dba76e_PlaylistManager extends IntentService {

    /**
     * Shared prefix for the LOAD, EXPAND, SAVE and CANCEL actions and for the loaded, not-loaded
     * and expanded broadcast actions. Each action is formed by appending a suffix such as
     * "action.LOAD", so senders and this service must both use this method.
     */
    public static String getActionPrefix(){
        return "com.Nirvo.djtiktokterbaru2021.Audioplayer_1618501604_47c2dba76e.PlaylistManager.";
    }

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
     * it is volatile. Nothing in this class ever resets it to false for the life of the instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file operation in progress, so that CANCEL and onDestroy can set its cancel mode
     * from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Holds the expansion in progress, so that CANCEL and onDestroy can cancel it. It stays null
     * until an EXPAND request arrives.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Static, so it is shared by every instance of the service and outlives each one. It is set
     * before the loaded or expanded broadcast goes out, so receivers that call getLoadedPlaylist
     * see the new value.
     */
    private static Playlist loadedPlaylist = null;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
        loadedPlaylist = newLoadedPlaylist;
    }

    /**
     * In-memory copy of the last status written by setStatus. The error and not-loaded broadcasts
     * send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1618501604_47c2dba76e_PlaylistManager() {
        super("Audioplayer_1618501604_47c2dba76e_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any existing file is read however
     * old it is. An intent built without this extra falls back to 86400000 ms (24 hours) in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD"
                , null
                , context
                , Audioplayer_1618501604_47c2dba76e_PlaylistManager.class
        );
        loadIntent.putExtra("com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * EXPANDING also counts as loading, so a caller sees work in progress for the whole expansion.
     * The value comes from preferences, so after a process death in mid-operation it may show a
     * status that is out of date.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name is not a constant of the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statuses = context.getSharedPreferences(
                "com.Nirvo.djtiktokterbaru2021.Audioplayer_1618501604_47c2dba76e.PlaylistManager"
                , Context.MODE_PRIVATE
        );
        if (statuses != null) {
            if (statuses.contains("STATUS")) {
                String statusName = statuses.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * A null playlist or a null or empty file name skips the write and goes straight to
     * ERROR_SAVING plus an error broadcast, with no SAVING status first. An IOException also ends
     * in ERROR_SAVING. Only a completed write sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlistToSave, String playlistFileName) {
        boolean result = false;
        if (playlistToSave != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.writePlaylist(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFileName);
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Returns a playlist only when the header is read, the file is neither new nor cancelled, and
     * the age check passes. In every other case it returns null and leaves a status that the
     * caller reports in the not-loaded broadcast.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // Taken before the header is read, so the file's age is measured from the start of
                // the request.
                long now = System.currentTimeMillis();
                this.playlistFile.readHeader(this, fileName);
                // When the file is new or the header read was cancelled, no status is set here, so
                // the status stays at the LOADING that onHandleIntent set.
                boolean createNewPlaylistFile = this.playlistFile.isCancelled() || this.playlistFile.isNew();
                if (!createNewPlaylistFile) {
                    long fileAgeMillis = (now - this.playlistFile.lastModifiedMillis);
                    // Example: with a max age of 86400000 ms and a file last changed 90000000 ms
                    // before now, the age exceeds the limit, so the status becomes STALE and the
                    // method returns null. A negative age, meaning the file is dated in the
                    // future, is also STALE whenever the max age is positive.
                    if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        loadedPlaylist = this.playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it and broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException firstTime) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Updates the field first, because broadcastError and the not-loaded broadcast read the field
     * rather than the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statuses = getSharedPreferences(
                "com.Nirvo.djtiktokterbaru2021.Audioplayer_1618501604_47c2dba76e.PlaylistManager"
                , Context.MODE_PRIVATE
        );
        if (statuses != null) {
            SharedPreferences.Editor editor = statuses.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step runs and getStatus in other components can see it.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(
                "com.Nirvo.djtiktokterbaru2021.Audioplayer_1618501604_47c2dba76e.PlaylistManager.broadcast.PLAYLIST_SAVED"
        );
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(
                "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.FILENAME"
                , fileName
        );
        broadcastManager.sendBroadcast(
                playlistSavedIntent
        );
    }

    /**
     * The STATUS extra comes from the current field, so every caller sets the status before
     * calling this. The file name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.Nirvo.djtiktokterbaru2021.Audioplayer_1618501604_47c2dba76e.PlaylistManager.broadcast.ERROR"
        );
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.STATUS"
                , status.name()
        );
        if (fileName != null) {
            errorIntent.putExtra(
                    "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.FILENAME"
                    , fileName
            );
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.PLAYLIST_ID"
                    , playlistId
            );
        }
        broadcastManager.sendBroadcast(
                errorIntent
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here and not in the constructor because the service's
        // Context is not usable until onCreate. onCreate runs before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left without the cancel mode set. Any other pending or running file
        // operation gets CANCEL, and a pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
                this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(
                        "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.MAX_AGE_MILLISECS"
                        , 86400000L
                );
                // A missing or empty file name ends in ERROR_LOADING without touching any file.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation from any of the three sources takes precedence, so
                    // CANCELLED_LOADING is reported even if the playlist was fully read.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(
                                        getActionPrefix() + "broadcast.PLAYLIST_LOADED"
                                );
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setLoadedPlaylist(loadedPlaylist);
                                playlistLoadedIntent.putExtra(
                                        "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.FILENAME"
                                        , fileName
                                );
                                playlistLoadedIntent.putExtra(
                                        "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.PLAYLIST_ID"
                                        , loadedPlaylist.id
                                );
                                broadcastManager.sendBroadcast(
                                        playlistLoadedIntent
                                );
                            }
                        } else {
                            // The status extra here is NOT_FOUND, STALE or ERROR_LOADING, or
                            // LOADING when the file was new or its header read was cancelled.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"
                            );
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(
                                    "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.STATUS"
                                    , status.name()
                            );
                            playlistNotLoadedIntent.putExtra(
                                    "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.FILENAME"
                                    , fileName
                            );
                            broadcastManager.sendBroadcast(
                                    playlistNotLoadedIntent
                            );
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // While EXPANDING is set, both isLoading and isSaving return true.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                String loadedPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;
                    // The resource ids default to 0 when absent. The caller must supply all four
                    // string-array ids, because each one is passed to getStringArray.
                    int filesResId = intent.getIntExtra(
                            "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra(
                            "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedFileName = intent.getStringExtra(
                            "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.FILENAME");
                    // A save is requested only when the flag is true and the name is not empty. A
                    // null name passes this test, and savePlaylist then reports ERROR_SAVING for
                    // it.
                    boolean saveExpandedPlaylist = !"".equals(expandedFileName) && intent.getBooleanExtra(
                            "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the id and name of the loaded playlist and copies
                            // its created time, media type, months-old count and version number.
                            // Only the tracks come from the four resource arrays.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                            if (this.playlistBuilder != null) {
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                this.playlistBuilder.playlistCreatedMillis = loadedPlaylist.playlistCreatedMillis;
                                this.playlistBuilder.mediaType = loadedPlaylist.mediaType;
                                this.playlistBuilder.numberOfMonthsOld = loadedPlaylist.numberOfMonthsOld;
                                this.playlistBuilder.versionNumber = loadedPlaylist.versionNumber;
                                expandedPlaylist = this.playlistBuilder.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder takes precedence over any playlist it may have built.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"
                            );
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            playlistExpandedIntent.putExtra(
                                    "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.PLAYLIST_ID"
                                    , expandedPlaylist.id
                            );
                            broadcastManager.sendBroadcast(
                                    playlistExpandedIntent
                            );
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, expandedFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // Reached when LOAD has never stored a playlist, so the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever playlist the static field holds. If none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String playlistFileName = intent.getStringExtra(
                        "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistFileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
