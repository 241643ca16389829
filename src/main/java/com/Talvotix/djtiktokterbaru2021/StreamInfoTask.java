/*
 * Probes a single path on a background thread and reports back on the main thread. An http or
 * https path gets a request, and the final URL, content type and length come from the response.
 * Any other path is treated as a local file. Failures are not thrown: doInBackground stores a
 * message and a code in fields and returns null, and onPostExecute picks the listener method
 * according to whether a result came back.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Probes a track's path in the background: an HTTP(S) URL is requested (following redirects),
 * anything else is taken as a file on the device. The listener hears the result on the main
 * thread: the stream info, or a status with code -1 when the path can't be reached or read and
 * -3 when the server answers with an HTTP error.
 */
public class StreamInfoTask extends AsyncTask<String, Void, StreamInfo> {
    public interface Listener {
        void onStreamInfo(StreamInfo info);

        void onStatus(String message, int code);
    }

    private final Listener listener;
    private String message;
    private int code;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... paths) {
        // Only the first path is probed, and any others are ignored.
        String path = paths[0];
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                try {
                    // HttpURLConnection follows redirects within the same protocol before it
                    // reports the code, so connection.getURL() afterwards gives the final
                    // location.
                    int responseCode = connection.getResponseCode();
                    // Codes below 400 pass, including a 3xx that was not followed, such as a
                    // redirect from http to https.
                    if (responseCode >= 400) {
                        message = "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + path;
                        code = -3;
                        return null;
                    }
                    // The length is -1 when the response has no Content-Length.
                    return new StreamInfo(connection.getURL().toString(), connection.getContentType(),
                            connection.getContentLengthLong());
                } finally {
                    connection.disconnect();
                }
            }
            File file = new File(path);
            if (!file.isFile() || !file.canRead()) {
                throw new IOException("Unable to read " + path);
            }
            // The type is guessed from the file extension and is null when the extension is
            // unknown.
            return new StreamInfo(path, URLConnection.guessContentTypeFromName(path), file.length());
        } catch (IOException e) {
            // toString includes the exception's class name, for example "java.io.IOException:
            // Unable to read /x".
            message = e.toString();
            code = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // AsyncTask makes the fields written in doInBackground visible here on the main thread.
        if (info != null) {
            listener.onStreamInfo(info);
        } else {
            listener.onStatus(message, code);
        }
    }
}
