/*
 * Keeps, for each named cache file, a map from audio URIs to cached paths and statuses, and
 * reports every result to the app through local broadcasts. Requests arrive as start intents
 * handled by onStartCommand or as direct CacheControl calls from bound clients. Both routes act on
 * the working cacheMap, which belongs to currentFile. The actual work runs in FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, whose replies reach the four inner
 * receivers registered in onCreate and unregistered in onDestroy. pendingDownloads and
 * activeDownloads decide when foreground mode ends, savingFile and loadingFile suppress duplicate
 * saves and loads, and lastRequestTime against lastSaveTime decides whether a save is due.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheControl, so bound clients call the same download, delete, query and
 * file-selection operations that start intents reach through onStartCommand.
 */
public class AudioCacheService extends Service implements CacheControl
{
    /**
     * Dispatches on the action string. START and SET_ITEM do nothing beyond getting the service
     * started. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.Talvotix.djtiktokterbaru2021.AudioCache.action.START")) {
        }
		else if (action.equals("com.Talvotix.djtiktokterbaru2021.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If currentFile is empty too,
            // the empty name reaches startSaver, which ignores it.
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            // With ONLY_IF_CHANGED true, the save runs only when hasChanges reports a status
            // change or load recorded after the last SAVED reply. Without it the save is requested
            // unconditionally, though startSaver still skips a file that is already being saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Talvotix.djtiktokterbaru2021.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(fileName);
            }
        }
		else if (action.equals("com.Talvotix.djtiktokterbaru2021.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME");
            // Same fallback as for saving; loadFile then ignores an empty name or one that is
            // already loading.
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            loadFile(fileName);
        }
		else if (action.equals("com.Talvotix.djtiktokterbaru2021.AudioCache.action.SET_ITEM")) {
        }
		else if (action.equals("com.Talvotix.djtiktokterbaru2021.AudioCache.action.DOWNLOAD")) {
            String uriString = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI");
            // Missing extras default to false or null, so a bare DOWNLOAD intent downloads without
            // overwrite or autoplay. The boolean result of download is dropped here.
            boolean overwrite = intent.getBooleanExtra("com.Talvotix.djtiktokterbaru2021.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Talvotix.djtiktokterbaru2021.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Talvotix.djtiktokterbaru2021.extra.AUTOPLAY_INTENT");
            download(uriString, overwrite, autoplay, autoplayIntent);
        }
		else if (action.equals("com.Talvotix.djtiktokterbaru2021.AudioCache.action.DELETE")) {
            String uriString = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI");
            // The result is dropped, so a delete refused for lack of network or an uncached URI
            // produces no broadcast from this path.
            deleteCachedFile(uriString);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Both managers are fetched first because the receivers, broadcasts and notification code
        // below all read these fields.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26. The id "audio_cache" has to match the one
        // getNotificationBuilder passes, or the foreground notification has no channel on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen and has no badge, lights or vibration, so
            // progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map. A new one is made here only when the field is
        // null or is the very object AudioCacheMap.EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Field initializers run in textual order, so cacheMap is built before cacheStatusListener
        // is assigned; the status listener has to be attached here.
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is created and registered once per instance, guarded by its null field.
        // onDestroy unregisters it and nulls the field, which keeps registration and
        // unregistration paired.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.ERROR");
            // A filter matches only if it lists every category the intent carries, so
            // CATEGORY_DEFAULT lets through broadcasts that add that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Talvotix.djtiktokterbaru2021.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Talvotix.djtiktokterbaru2021.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Talvotix.djtiktokterbaru2021.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting savingFile to empty marks that no save is running, so the first
                // startSaver call is not skipped.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Talvotix.djtiktokterbaru2021.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Talvotix.djtiktokterbaru2021.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Talvotix.djtiktokterbaru2021.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Talvotix.djtiktokterbaru2021.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFile likewise starts empty, so the first loadFile call for any name goes
                // through.
                loadingFile = "";
            }
        }

        // The updater receiver handles replies to SET_DOWNLOADED requests that the downloader
        // receiver sends for downloads made under a different cache file.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Talvotix.djtiktokterbaru2021.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Talvotix.djtiktokterbaru2021.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Talvotix.djtiktokterbaru2021.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first so that replies arriving after this point are no longer
        // delivered to this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveIfChanged below means the final save is not skipped
            // as a duplicate of one still in flight for the same file.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver also stores the map in the static cacheMaps under currentFile, so setting
        // cacheMap to null below does not drop the data being saved.
        saveIfChanged();

        // Listeners are detached because the map stays reachable through cacheMaps. Otherwise
        // later status changes or deletions would call back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind builds a new ServiceBinder around this instance, which clients use to reach
        // the CacheControl methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Allow clients to rebind in the future
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void setCurrentFile(final String fileName)
    {
        if (fileName.length() > 0) {

            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    selectFile(fileName, true);
                    return;
                }
                // Stored here as well as in startSaver because startSaver skips when a save of
                // this file is already running; this way the outgoing map is still registered
                // under its name.
                putCacheMap(currentFile, cacheMap);

                saveCache(currentFile);
            }

            selectFile(fileName, false);
        }
    }

    @Override
    public final boolean downloadFile(String uriString) {
        return download(uriString, false, false, null);
    }

    @Override
    public final boolean download(final String uriString, final boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already in pendingDownloads is not started again, so a repeated request neither
        // raises activeDownloads nor sends a second FileDownloader intent.
        if (isPending(uriString)) {
            return true;
        }

        if ((cacheMap != null) && (uriString != null) && (uriString.length() > 0)) {
            // With overwrite false, a URI the map reports as cached is served only if its file
            // really exists on disk; a missing file falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(uriString)) {
                String toPath = cacheMap.getPath(uriString);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    // READY plus an ALREADY_IN_CACHE broadcast take the place of a download. No
                    // notification is shown, so activeDownloads is left as it was.
                    cacheMap.setStatus(uriString, CacheItem.Status.READY);

                    broadcastAlreadyInCache(uriString, toPath);

                    return true;
                }
            }

            // Without network nothing is queued and the status is left unchanged; the method then
            // returns false.
            if (NetworkUtils.isAvailable()) {
                cacheMap.setStatus(uriString, CacheItem.Status.QUEUED);

                File cacheDir = new File(cacheMap.getDirectory());
                // The result of mkdirs is ignored; it is also false when the directory already
                // exists.
                cacheDir.mkdirs();

                // The new file name is recorded in the map before the intent is built, because
                // TO_PATH is read back from the map through getPath.
                String toPath = cacheMap.createFileName(uriString);
                cacheMap.setFileName(uriString, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI", uriString);
                intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.TO_PATH", cacheMap.getPath(uriString));
                intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.AUTOPLAY", autoplay);
                // The current cache file name goes out with the request and comes back in
                // FileDownloader broadcasts. There the receiver compares it with currentFile to
                // tell whether a reply belongs to the working map.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.Talvotix.djtiktokterbaru2021.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Foreground mode and the activeDownloads count start only for a download that is
                // started, so each settled download lowers the count it raised.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);
                startService(intent);
                // Marking the URI pending makes later download calls return early at isPending. It
                // also lets the settling handlers recognise a download whose notification raised
                // activeDownloads.
                addPendingDownload(uriString);

                return true;
            }
        }

        return false;
    }

    @Override
    public final void cancelDownload(String uriString) {
        if ((cacheMap != null) && (uriString != null) && (uriString.length() > 0)) {
            CacheItem.Status status = cacheMap.getStatus(uriString);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.Talvotix.djtiktokterbaru2021.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI", uriString);
                cancelIntent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String uriString) {
        if ((cacheMap != null) && (uriString != null) && (uriString.length() > 0)) {
            // The network check comes before any lookup, so while offline every call returns
            // false.
            if (!NetworkUtils.isAvailable()) {
                return false;
            }

            if (cacheMap.isCached(uriString)) {
                final String toPath = cacheMap.getPath(uriString);
                // A cached entry with an empty path still returns true and leaves the map
                // untouched.
                if ((toPath != null) && (toPath.length() > 0)) {
                    final File toFile = new File(toPath);
                    if (toFile.exists()) {
                        // On success the callback marks the item as not downloaded and READY and
                        // broadcasts DELETED. On failure it broadcasts an error message naming the
                        // path, with the URI as FILE.
                        FileDeleteTask deleteTask =
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(uriString, false);
                                    cacheMap.setStatus(uriString, CacheItem.Status.READY);
                                    broadcastDeleted(uriString, toPath);
                                }
                                else {
                                    broadcastErrorMessage(uriString,
                                            getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        deleteTask.execute(toPath);
                    }
                    else {
                        // A file already missing from disk is treated as deleted: the map is
                        // updated the same way, but no DELETED broadcast is sent.
                        cacheMap.setDownloaded(uriString, false);
                        cacheMap.setStatus(uriString, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This and the getters below delegate to cacheMap. Once onDestroy has nulled the map they fall
     * back to an empty item, false or an empty string.
     */
    @Override
    public final CacheItem getCacheItem(String uriString) {
        if (cacheMap != null) {
            return cacheMap.getItem(uriString);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String uriString) {
        if (cacheMap != null) {
            return cacheMap.isTracked(uriString);
        }
        return false;
    }

    @Override
    public final boolean isCached(String uriString) {
        if (cacheMap != null) {
            return cacheMap.isCached(uriString);
        }
        return false;
    }

    @Override
    public final String getCachePath(String uriString) {
        if (cacheMap != null) {
            return cacheMap.getPath(uriString);
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    @Override
    public final String getItemFileName(String uriString) {
        if (cacheMap != null) {
            return cacheMap.getFileName(uriString);
        }
        return "";
    }

    /**
     * The setters below do nothing when there is no map. setItemFlag sets the item's downloaded
     * mark, and setItemValueAndState changes value and status in one map call.
     */
    @Override
    public final void setItemValue(String uriString, int value) {
        if (cacheMap != null) {
            cacheMap.setValue(uriString, value);
        }
    }

    @Override
    public final void setItemFlag(String uriString, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uriString, flag);
        }
    }

    @Override
    public final void setItemValueAndState(String uriString, int value, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setValueAndStatus(uriString, value, state);
        }
    }

    @Override
    public final void setItemStatus(String uriString, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setStatus(uriString, state);
        }
    }

    @Override
    public final void prefetchFile(String fileName) {
        if (fileName.length() > 0) {
            boolean isNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // A name marked by markNotFound is skipped. This class only ever writes true
                    // under the "notfound_" key, so once marked, a name is not prefetched again.
                    isNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            // The current file is not prefetched because its map is already the working one.
            if (!isNotFound && !fileName.equals(currentFile)) {
                Intent cacheIntent = new Intent(this, AudioCacheLoader.class);
                cacheIntent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME", fileName);
                cacheIntent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.MERGE_AND_DELETE", true);
                startService(cacheIntent);
            }
        }
    }

    /**
     * Folds a prefetched file's map into the working data and retires the source. merge is called
     * on the loaded map with the working map as argument, and the loaded map becomes cacheMap,
     * stored under currentFile. The source file is then deleted, marked not found and dropped from
     * cacheMaps. Returns false when the name is empty, equals currentFile, or has no map stored in
     * cacheMaps.
     */
    private boolean mergeAndDelete(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) &&
                !fileName.equals(currentFile)) {
            AudioCacheMap cache = getCacheMap(fileName);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.statusListener = cacheStatusListener;
                    if ((cache != cacheMap) && (cacheMap != null)) {
                        cache.merge(cacheMap);
                    }
                    cacheMap = cache;
                    // Stored under currentFile, not fileName, so the merged entries are written
                    // with the active file. The LOADED handler bumps lastRequestTime afterwards,
                    // so hasChanges reports the merge.
                    putCacheMap(currentFile, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion outcome is not checked.
                File cacheFile = getFileStreamPath(fileName);
                final String path = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {

                        }
                    });
                    deleteTask.execute(path);
                }

                // Marking the name makes later prefetchFile calls for it skip the loader.
                markNotFound(this, fileName);

                if (fileName != null && fileName.length() > 0) {
                    if (cacheMaps != null) {
                        // Once the name is removed, a later selectFile for it finds no stored map
                        // and starts a fresh load.
                        cacheMaps.remove(fileName);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Both times are in milliseconds and start at 0, so a new instance reports no changes until
     * something sets lastRequestTime. Example: a request at 1000 and a save at 900 give true; a
     * save at 1200 gives false.
     */
    private boolean hasChanges() {
        return (lastRequestTime > lastSaveTime);
    }

    /**
     * Saves regardless of hasChanges, though startSaver still ignores an empty name, a null map,
     * or a file whose save is already running.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Every call raises activeDownloads by one. Calling startForeground again with the same id
     * replaces the shown notification instead of adding one.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The builder is created once and reused, so all downloads update a single ongoing
     * notification. Values set on it persist between builds, which is why download resets the
     * content text to empty before showing it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A null set means nothing is pending; the receivers null the set whenever it becomes empty.
     */
    final boolean isPending(String uriString) {
        return ((pendingDownloads != null) && (uriString != null) &&
                pendingDownloads.contains(uriString));
    }

    /**
     * Created on first use. ArraySet ignores duplicates, so adding a URI again when its
     * DOWNLOADING broadcast arrives changes nothing.
     */
    private void addPendingDownload(String uriString) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uriString);
    }

    /**
     * With restore true, a stored map that is a different object from cacheMap first takes in the
     * working map through merge. With no stored map, a new empty map is registered under the name
     * and a load is started. currentFile is assigned last, and the LOADED handler accepts a reply
     * only when its name equals currentFile.
     */
    private void selectFile(String fileName, boolean restore) {
        AudioCacheMap cache = getCacheMap(fileName);
        if (cache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (restore && (cacheMap != null) && (cache != cacheMap)) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFile = fileName;
    }

    /**
     * A name equal to loadingFile is ignored, so repeated requests while a load is running start
     * only one loader. The loader receiver clears loadingFile on LOADED for the current file,
     * CANCELLED, FILE_NOT_FOUND and ERROR.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFile)) {
            Intent cacheIntent = new Intent(this, AudioCacheLoader.class);
            cacheIntent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(cacheIntent);

            // A load deferred in pendingFile for this same name is now satisfied, so it is
            // cleared.
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Static and takes a Context so the loader receiver can call it with the service. apply()
     * writes the "notfound_" flag to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the file name; the map itself is first put in the static cacheMaps
     * under that name. savingFile is set before the start, so a second save of the same file is
     * skipped until the saver's SAVED, CANCELLED or ERROR reply clears it. startForegroundService
     * requires the started service to call startForeground soon on API 26 and later.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)
                && (cache != null) && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cache);
            intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME", fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Static, so maps stored here are shared by every instance and last as long as the process.
     * ConcurrentHashMap rejects null values, so a null cache removes the entry instead. An empty
     * name is ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been stored, or for a name never stored
     * or already removed.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }

        return null;
    }

    /**
     * This and the broadcasts below go through LocalBroadcastManager, so only receivers in this
     * process get them, and each adds CATEGORY_DEFAULT to match the filters.
     */
    final void broadcastDownloaded(String uriString, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Talvotix.djtiktokterbaru2021.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI", uriString);
        intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uriString, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Talvotix.djtiktokterbaru2021.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI", uriString);
        intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, so listeners cannot tell which item or
     * file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Talvotix.djtiktokterbaru2021.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for delete failures; FILE carries the URI there, not a cache file name.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Talvotix.djtiktokterbaru2021.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Talvotix.djtiktokterbaru2021.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.Talvotix.djtiktokterbaru2021.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only by download when a usable cached file already exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Talvotix.djtiktokterbaru2021.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI", fromUri);
        intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each handler acts on the working map only when the reply was requested for currentFile or
     * the map tracks the URI. For another file, DOWNLOADED additionally forwards the result to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing file-name extra counts as a different file.
            boolean sameFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));

            if ("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (sameFile || cacheMap.isTracked(uriString)) {
                        String toPath = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.TO_PATH");
                        cacheMap.setStatus(uriString, CacheItem.Status.DOWNLOADING);

                        // Records the URI as pending even when this instance did not queue it, so
                        // isPending in later handlers sees it.
                        addPendingDownload(uriString);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.Talvotix.djtiktokterbaru2021.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI", uriString);
                        downloadingIntent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriString = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (sameFile || cacheMap.isTracked(uriString)) {
                        String toPath = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.TO_PATH");
                        cacheMap.setDownloaded(uriString, true);
                        cacheMap.setStatus(uriString, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.Talvotix.djtiktokterbaru2021.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Talvotix.djtiktokterbaru2021.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is swallowed; the download still
                                // settles normally below.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI leaves pendingDownloads, because isPending reads
                        // that set; after the removal it would be false for every download made
                        // for another file.
                        boolean decrement = (sameFile || isPending(uriString));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uriString, toPath);

                        // When the last counted download settles, the count is clamped at zero,
                        // pending changes are saved and stopForeground(true) removes the
                        // notification. Example: two downloads raise the count to 2; the first
                        // DOWNLOADED leaves 1 and stays in foreground, the second reaches 0 and
                        // stops.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the block above handled the URI because the working map
                    // tracks it. A reply for another file can therefore update both the working
                    // map and the other file.
                    if (!sameFile) {
                        // Downloaded for another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.TO_PATH");
                        if ((audioCacheFilename != null) && (!audioCacheFilename.isEmpty()) &&
                                (uriString != null) && (!uriString.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty())) {
                            Intent serviceIntent = new Intent(
                                    "com.Talvotix.djtiktokterbaru2021.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied onto the updater request before KEY and PATH are
                                // added.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            serviceIntent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.KEY", uriString);
                            serviceIntent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            if ("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriString = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (sameFile || cacheMap.isTracked(uriString)) {
                        long progressBytes = intent.getLongExtra("com.Talvotix.djtiktokterbaru2021.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.Talvotix.djtiktokterbaru2021.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.TO_PATH");
                        // Takes the text after the last '/' or, if there is none, after the last
                        // '\'. Example: "/data/cache/a1.mp3" gives "a1.mp3"; a path with neither
                        // separator is shown whole.
                        String name = "";
                        if (toPath != null) {
                            name = toPath;
                            int lastSlash = name.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = name.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                name = name.substring(lastSlash + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Notifying with the same id that startForeground used updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (sameFile || cacheMap.isTracked(uriString)) {
                        // Settles like DOWNLOADED but marks the item CANCELLED, sends no
                        // DOWNLOADED broadcast and makes no updater request.
                        cacheMap.setStatus(uriString, CacheItem.Status.CANCELLED);

                        boolean decrement = (sameFile || isPending(uriString));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (sameFile || cacheMap.isTracked(uriString)) {
                        // A downloader message is forwarded in a new ERROR broadcast without a
                        // FILE extra. A missing or empty message falls back to broadcastError.
                        cacheMap.setStatus(uriString, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.Talvotix.djtiktokterbaru2021.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        boolean decrement = (sameFile || isPending(uriString));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a URI still in pendingDownloads lowers activeDownloads. A download the downloader
     * receiver already settled, because the working map tracked it, is therefore not counted
     * twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Talvotix.djtiktokterbaru2021.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uriString = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.KEY");
                if (uriString != null && uriString.length() > 0) {
                    String toPath = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Talvotix.djtiktokterbaru2021.extra.AUTOPLAY", false);
                    // Autoplay for downloads made under another file fires here, once the updater
                    // reports the entry as saved.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Talvotix.djtiktokterbaru2021.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(uriString)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uriString, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Not pending: DOWNLOADED is still broadcast, so listeners hear about it
                        // even when this instance did not count the download.
                        broadcastDownloaded(uriString, toPath);
                    }
                }
            }

            // A cancelled or failed update only releases the pending entry and the count;
            // listeners get no broadcast.
            if ("com.Talvotix.djtiktokterbaru2021.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.KEY");
                if ((uriString != null) && (uriString.length() > 0)) {
                    if (isPending(uriString)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.Talvotix.djtiktokterbaru2021.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.KEY");
                if ((uriString != null) && (uriString.length() > 0)) {
                    if (isPending(uriString)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies whose name differs from savingFile are ignored, so a reply about an earlier save
     * cannot clear the marker of the one now running. Each outcome clears savingFile and then
     * starts any load deferred in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Talvotix.djtiktokterbaru2021.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only SAVED advances lastSaveTime. After CANCELLED or ERROR, hasChanges stays
                    // true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction("com.Talvotix.djtiktokterbaru2021.AudioCache.broadcast.SAVED");
                    serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    serviceIntent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(serviceIntent);

                    savingFile = "";

                    // The deferred load starts only after savingFile is cleared.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.Talvotix.djtiktokterbaru2021.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.Talvotix.djtiktokterbaru2021.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE marks replies to prefetchFile. Those replies never touch loadingFile, which
     * belongs to loadFile requests.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Talvotix.djtiktokterbaru2021.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean prefetch = intent.getBooleanExtra("com.Talvotix.djtiktokterbaru2021.extra.MERGE_AND_DELETE", false);
                    if (prefetch) {
                        // lastRequestTime and the LOADED broadcast follow only a merge that
                        // actually took place.
                        if (mergeAndDelete(fileName)) {
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFile)) {
                        // Reselects with restore true: if the map now stored under this name is a
                        // different object from cacheMap, the working map is merged into it before
                        // it becomes cacheMap.
                        selectFile(fileName, true);

                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        // Moving lastRequestTime makes hasChanges true, so the loaded and possibly
                        // merged state is written by the next saveIfChanged.
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        loadingFile = "";
                    }
                }
            }

            if ("com.Talvotix.djtiktokterbaru2021.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);

                    loadingFile = "";
                }
            }

            // For a prefetch the name is marked so it is not requested again; markNotFound ignores
            // a null or empty name. Otherwise an error is reported only when the name matches
            // loadingFile.
            if ("com.Talvotix.djtiktokterbaru2021.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME");
                boolean prefetch = intent.getBooleanExtra("com.Talvotix.djtiktokterbaru2021.extra.MERGE_AND_DELETE", false);
                if (prefetch) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ("com.Talvotix.djtiktokterbaru2021.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME");
                boolean prefetch = intent.getBooleanExtra("com.Talvotix.djtiktokterbaru2021.extra.MERGE_AND_DELETE", false);
                // Errors from prefetch loads are dropped and leave the name unmarked, so a later
                // prefetchFile can retry it.
                if (!prefetch) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Size argument given to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    private static final int DEFAULT_CACHE_SIZE = 1024;

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Talvotix.djtiktokterbaru2021.extra.AUDIO_CACHE_FILENAME";

    /**
     * Null until putCacheMap first stores a map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the working map belongs to; it changes only in selectFile. An empty
     * name is the case in which setCurrentFile merges instead of saving.
     */
    private String currentFile = "";
    /**
     * Name of the save or load in flight; null or empty means none.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * A load deferred until the running save ends. It is consumed by the saver receiver, by
     * loadFile, or by a LOADED reply for the same name.
     */
    private String pendingFile = "";
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private Set<String> pendingDownloads;
    /**
     * Millisecond times compared by hasChanges. lastSaveTime moves only on a SAVED reply;
     * lastRequestTime moves on status changes and loads.
     */
    private long lastSaveTime;
    private long lastRequestTime;
    /**
     * Optional observer that cacheStatusListener forwards each status change to when it is not
     * null.
     */
    private CacheListener listener;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of downloads that put the service in foreground. Only showForegroundNotification
     * raises it; the settling handlers lower it and clamp it at zero.
     */
    private int activeDownloads;

    /**
     * Declared before cacheMap so it is already assigned when the cacheMap initializer passes it.
     * It is attached to every map this class creates or adopts, and broadcasts the same DELETED or
     * ERROR results as deleteCachedFile.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fileName, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fileName, filePath);
            }
            else {
                broadcastErrorMessage(fileName,
                        getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Each status change counts as unsaved work by moving lastRequestTime. It then goes out as
     * STATUS_CHANGE carrying the status enum name and the location as FILE.
     */
    private CacheListener cacheStatusListener = new CacheListener() {
        @Override
        public void onStatusChanged(String location, CacheItem.Status status) {
            lastRequestTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.Talvotix.djtiktokterbaru2021.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.STATUS", status.name());
            intent.putExtra("com.Talvotix.djtiktokterbaru2021.extra.FILE", location);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(location, status);
            }
        }
    };

}
