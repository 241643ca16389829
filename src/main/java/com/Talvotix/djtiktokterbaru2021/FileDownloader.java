/*
 * Downloads one HTTP resource per request to a file and reports how it went through local
 * broadcasts. onStartCommand runs on the main thread: it flags a CANCEL's URI in the shared
 * cancelled set at once, then queues every intent, CANCEL included, for the single worker thread.
 * onHandleIntent takes the intents in order, announces DOWNLOADING and runs download. That method
 * checks the set before connecting and after every read, and onHandleIntent then answers
 * DOWNLOADED, CANCELLED or ERROR. The URI leaves the set only when its queued CANCEL reaches the
 * worker, so every download queued ahead of that CANCEL sees the flag.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker
 * thread, and reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService
{
    /** Least time between two PROGRESS broadcasts of one download. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * This applies separately to connecting and to each read, so a server that goes silent for 30
     * s ends the download with an IOException, which becomes ERROR.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * URIs a CANCEL arrived for. onStartCommand adds one at once on the main thread; the worker
     * removes it when it reaches that CANCEL in its queue, after every download queued before it.
     */
    private final Set<String> cancelled =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * This is set in onCreate, before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        // IntentService uses this string to name its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a CANCEL flags a download the worker thread is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service. Only CANCEL is acted on here,
        // and it still goes on to super below so that it is queued.
        if (intent != null && "com.Talvotix.djtiktokterbaru2021.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String uriString = request.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.FROM_URI");
        // A CANCEL sends no broadcast of its own.
        if ("com.Talvotix.djtiktokterbaru2021.FileDownloader.action.CANCEL".equals(request.getAction())) {
            // The downloads this CANCEL was meant for have all run by now.
            cancelled.remove(uriString);
            return;
        }

        // TO_PATH is required, because new File(null) throws NullPointerException.
        File toFile = new File(request.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.TO_PATH"));
        // DOWNLOADING goes out before download runs, even for a request already cancelled, which
        // is then answered with CANCELLED straight away.
        localBroadcastManager.sendBroadcast(reply("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.DOWNLOADING", request));
        try {
            if (download(request, uriString, toFile)) {
                localBroadcastManager.sendBroadcast(reply("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.DOWNLOADED", request));
            }
            else {
                // This deletes whatever is at TO_PATH, including when the cancel came before any
                // byte was written.
                toFile.delete();
                localBroadcastManager.sendBroadcast(reply("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.CANCELLED", request));
            }
        } catch (IOException e) {
            toFile.delete();
            // The message formats download_failed with the exception's text, for example "HTTP
            // 404" or "content type text/html; charset=utf-8".
            localBroadcastManager.sendBroadcast(reply("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.ERROR", request)
                    .putExtra("com.Talvotix.djtiktokterbaru2021.extra.ERROR_MESSAGE", getString(R.string.download_failed, e.getMessage())));
        }
    }

    /**
     * Copies the response for uriString to toFile. Returns false when a CANCEL for the URI stopped
     * it; an HTTP error, an unacceptable content type or an I/O failure throws.
     */
    private boolean download(Intent request, String uriString, File toFile) throws IOException {
        // A download cancelled while still in the queue never opens a connection.
        if (cancelled.contains(uriString)) {
            return false;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(uriString).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", request.getStringExtra("com.Talvotix.djtiktokterbaru2021.extra.ACCEPT_HEADER"));

            int responseCode = connection.getResponseCode();
            // Integer division keeps only 200–299. For example, 404 / 100 = 4, so it throws "HTTP
            // 404", and 304 / 100 = 3 throws as well.
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode);
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.Talvotix.djtiktokterbaru2021.extra.UNACCEPTABLE_MIME_TYPES");
            // The check is skipped when the server sends no type or the request lists none. The
            // comparison is exact after lowercasing, so list entries must be lowercase and carry
            // no parameters.
            if (contentType != null && unacceptable != null &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("content type " + contentType);
            }

            // This is -1 when the response has no Content-Length, and it is passed on unchanged in
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 means the first chunk always sends PROGRESS.
            long progressTime = 0;
            InputStream in = connection.getInputStream();
            // TO_PATH is created or truncated only after the status and type checks have passed.
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes after the read but before the write, so the chunk just read
                    // is dropped. A cancel waits at most one read, which can block up to
                    // TIMEOUT_MS.
                    if (cancelled.contains(uriString)) {
                        // Returning from here still runs both finally blocks, which close the
                        // streams and disconnect.
                        return false;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    long now = System.currentTimeMillis();
                    // For example, if chunks arrive every 100 ms, about one in five sends
                    // PROGRESS. The last PROGRESS may therefore fall short of the total, and
                    // DOWNLOADED follows it.
                    if (now - progressTime >= PROGRESS_INTERVAL_MS) {
                        progressTime = now;
                        localBroadcastManager.sendBroadcast(reply("com.Talvotix.djtiktokterbaru2021.FileDownloader.broadcast.PROGRESS", request)
                                .putExtra("com.Talvotix.djtiktokterbaru2021.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.Talvotix.djtiktokterbaru2021.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        return true;
    }

    /**
     * A broadcast with the given action that echoes all of the request's extras, among them
     * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
     */
    private static Intent reply(String action, Intent request) {
        // CATEGORY_DEFAULT is added because every category of an intent must appear in a
        // receiver's filter, so filters that declare it still match.
        return new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }
}
