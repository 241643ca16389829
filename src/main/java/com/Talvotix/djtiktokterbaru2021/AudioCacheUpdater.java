/*
 * Records on the IntentService worker thread that a URI was downloaded for some cache file,
 * whether or not AudioCacheService holds that file's map, and writes the result to disk. The map
 * comes from the service, else from the saved file, else it is created empty. It is then changed,
 * saved, and the outcome is broadcast to local receivers. A map created or loaded here is saved
 * but never registered with the service.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a download made for a cache file other than the current one:
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the map of cache file AUDIO_CACHE_FILENAME,
 * saves that file and broadcasts SAVED, or ERROR, with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started with startForegroundService, so it goes foreground while it works.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Goes foreground at once for each start, as startForegroundService requires.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A request with any other action sends no broadcast but still reaches stopForeground
        // below.
        if ("com.Talvotix.djtiktokterbaru2021.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            String fileName = request.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.AUDIO_CACHE_FILENAME");
            String key = request.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.KEY");
            String path = request.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.PATH");
            String action;
            try {
                // The registered map, else the one saved in the file, else a new one.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                // A file that exists but cannot be read or parsed is not replaced by a new map.
                // Its IOException or JSONException goes to the outer catch and ERROR is sent.
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Only the last path component is kept, because getPath later rebuilds the path
                // from getDirectory and this name.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // On a registered map this also tells its statusListener, here on the worker
                // thread.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheMap.save(this, fileName, map);
                action = "com.Talvotix.djtiktokterbaru2021.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                action = "com.Talvotix.djtiktokterbaru2021.AudioCacheUpdater.broadcast.ERROR";
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtras(request));
        }
        stopForeground(true);
    }
}
