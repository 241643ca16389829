/*
 * Writes a map that AudioCacheService holds under a file name, one request at a time on the
 * IntentService worker thread, and reports the outcome by local broadcast. onStartCommand runs
 * first on the main thread and puts up the foreground notification. onHandleIntent then saves and
 * takes the notification down. A name with no registered map is reported as ERROR, and the file is
 * left untouched.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * IntentService that writes the map registered as AudioCacheService.getCacheMap(FILENAME) to the
 * app's private file FILENAME and broadcasts SAVED or ERROR with the request's extras. Started
 * with startForegroundService, so it goes foreground while it works.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Goes foreground at once for each start, as startForegroundService requires.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME");
        String action = "com.Talvotix.djtiktokterbaru2021.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null) {
            try {
                AudioCacheMap.save(this, fileName, map);
                action = "com.Talvotix.djtiktokterbaru2021.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
        // The notification is removed after every request, and the next start calls
        // startForeground again in onStartCommand.
        stopForeground(true);
    }
}
