/*
 * Loads one saved cache map on the IntentService worker thread, hands it to AudioCacheService and
 * then tells local receivers how the load ended. The map is registered only when reading and
 * parsing both succeed. On a caught failure nothing is registered, but a broadcast is still sent,
 * so a waiting receiver always hears back.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the map saved in the app's private file FILENAME, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. The broadcast
 * echoes the request's extras, FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FILENAME");
        String action;
        try {
            // load throws before putCacheMap is reached, so a missing or unreadable file leaves
            // any map already registered under that name in place.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            action = "com.Talvotix.djtiktokterbaru2021.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.Talvotix.djtiktokterbaru2021.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            action = "com.Talvotix.djtiktokterbaru2021.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
    }
}
