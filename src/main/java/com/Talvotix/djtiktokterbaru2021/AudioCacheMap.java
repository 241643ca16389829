/*
 * Keeps the per-URI cache entries of one cache file in a size-bounded, insertion-ordered map and
 * writes them to and reads them from the app's private storage as JSON. Every change goes through
 * track, which adds unseen URIs at the end and so may evict the eldest entry and delete its
 * downloaded file. Instance methods lock the map itself. The static load and save lock the class,
 * and save also takes the map's lock while it copies the entries. Listeners are called on
 * whichever thread made the change, while that lock is held.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, keyed by URI, in the order they were first tracked. Past its
 * size the eldest entry is dropped and its downloaded file deleted. Synchronized, because the
 * saver and updater read or change a map on their worker threads while the service uses it.
 */
public class AudioCacheMap
{
    /**
     * Told when an entry dropped for size had its file deleted (success) or not.
     */
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for "no map yet"; AudioCacheService replaces it in onCreate.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder of the cache directory inside the public Music folder. */
    private static final String DIRECTORY_NAME = "djtiktokterbaru2021";

    /**
     * Called from setStatus while this map's lock is held. When it is null, no one is told.
     */
    public CacheListener statusListener;
    public DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Insertion order, not access order, so eldest means first tracked. Changing the fields of a
     * tracked URI never moves it, and a URI returns to the end only after it was dropped and is
     * tracked anew.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after every put. With maxSize 2, tracking a, b and then c makes the size 3, so
            // a is dropped, and asking for a afterwards returns an empty, untracked item.
            if (size() <= maxSize) {
                return false;
            }
            if (eldest.getValue().downloaded) {
                // The eldest entry is still in the map when this runs, so getPath can still find
                // its file name.
                String path = getPath(eldest.getKey());
                // The delete happens whether or not a listener is set, and the entry is dropped
                // even when the delete fails.
                boolean success = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String uriString) {
        return items.containsKey(uriString);
    }

    /**
     * True when the item is tracked and its file was downloaded.
     */
    public synchronized boolean isCached(String uriString) {
        return getItem(uriString).downloaded;
    }

    /**
     * The tracked item itself, or an empty item for a URI that is not tracked.
     */
    public synchronized CacheItem getItem(String uriString) {
        CacheItem item = items.get(uriString);
        // A tracked URI gets the live entry, so writing its fields changes the map without taking
        // this lock. An untracked URI gets a fresh item, and writes to it are lost.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uriString) {
        return getItem(uriString).status;
    }

    public synchronized String getFileName(String uriString) {
        return getItem(uriString).fileName;
    }

    /**
     * The cache directory plus the item's file name; "" while the item has no file name.
     */
    public synchronized String getPath(String uriString) {
        String fileName = getFileName(uriString);
        if (fileName.length() == 0) {
            return "";
        }
        // With the file name x.mp3 this gives the public Music folder, then djtiktokterbaru2021,
        // then x.mp3.
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * The folder all cache files download to, the same for every map.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                DIRECTORY_NAME).getPath();
    }

    /**
     * A new name on each call, keeping the extension of the URI's last path segment.
     */
    public String createFileName(String uriString) {
        // Example: the last segment song.mp3 has its dot at index 4, so the result is the UUID
        // plus .mp3. The segment .nomedia (dot at 0), a segment with no dot (-1) or no segment at
        // all gives the bare UUID.
        String name = UUID.randomUUID().toString();
        String segment = Uri.parse(uriString).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        return (dot > 0) ? name + segment.substring(dot) : name;
    }

    public synchronized void setFileName(String uriString, String fileName) {
        track(uriString).fileName = fileName;
    }

    public synchronized void setDownloaded(String uriString, boolean downloaded) {
        track(uriString).downloaded = downloaded;
    }

    public synchronized void setValue(String uriString, int value) {
        track(uriString).value = value;
    }

    /**
     * Tracks uriString if it is new, sets its status and tells statusListener.
     */
    public synchronized void setStatus(String uriString, CacheItem.Status status) {
        track(uriString).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uriString, status);
        }
    }

    public synchronized void setValueAndStatus(String uriString, int value, CacheItem.Status status) {
        // Both changes happen under one hold of the lock, because setStatus re-enters it, so the
        // listener already sees the new value.
        track(uriString).value = value;
        setStatus(uriString, status);
    }

    /**
     * Folds the other map's entries in; where both hold a URI, the other's entry wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // Each added entry can trigger removeEldestEntry, so an oversized merge evicts this
            // map's eldest entries and deletes their files. URIs already tracked keep their place,
            // and afterwards both maps share the same CacheItem objects.
            items.putAll(other.items);
        }
    }

    /**
     * The item of uriString, added as a new entry when the URI is not tracked yet.
     */
    private CacheItem track(String uriString) {
        // The only place outside merge that adds entries, so all eviction caused by setters starts
        // here. Callers already hold the map's lock.
        CacheItem item = items.get(uriString);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uriString, item);
        }
        return item;
    }

    /**
     * Reads the map saved in the app's private file fileName. Throws FileNotFoundException when
     * there is no such file. Synchronized on the class with save, so a file is never read or
     * written while another thread writes it.
     */
    static synchronized AudioCacheMap load(Context context, String fileName)
            throws IOException, JSONException {
        InputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // The whole file is buffered before parsing, and the stream is closed in finally even
            // when a read fails.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
        // The map gets the default size, so a file with more entries than that loses its eldest
        // entries during the loop. Those marked downloaded have their files deleted even though no
        // deleteListener is set.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Entries are tracked in array order, which rebuilds the eldest-first order that save
            // wrote. A missing key throws JSONException, and an unknown status name makes valueOf
            // throw IllegalArgumentException.
            CacheItem item = map.track(entry.getString("uri"));
            item.fileName = entry.getString("fileName");
            item.downloaded = entry.getBoolean("downloaded");
            item.value = entry.getInt("value");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
        }
        return map;
    }

    /**
     * Writes map to the app's private file fileName as a JSON array of its entries, eldest first.
     */
    static synchronized void save(Context context, String fileName, AudioCacheMap map)
            throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        // Only the snapshot is built under the map's lock and the write below runs without it, so
        // later changes wait for the next save.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("downloaded", item.downloaded)
                        .put("value", item.value)
                        .put("status", item.status.name()));
            }
        }

        // MODE_PRIVATE replaces whatever the file held before.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
