/*
 * Holds a playlist's metadata and its mutable track list, and builds, reads and writes it.
 * PlaylistBuilder turns four parallel arrays into one playlist exactly once. Its state is
 * volatile, so cancel from another thread stops build between tracks. PlaylistFile stores a
 * playlist as JSON lines. readHeader must run first, and readPlaylist then reopens the same file
 * and skips the header line. writePlaylist goes through a .tmp file and a rename. Both classes
 * poll their cancel state between tracks, so a cancel takes effect at the next track, not in the
 * middle of one.
 */
package com.Talvotix.djtiktokterbaru2021;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the metadata the PlaylistManagers carry over when they expand it.
 */
public class Playlist {
    /**
     * id and name are fixed at construction, but the contents of tracks are filled in afterwards
     * by the builder or the reader.
     */
    public final String id;
    public final String name;
    public String description;
    public String owner;
    public String source;
    public int flags;
    public long playlistCreatedMillis;
    public String mediaType;
    public int numberOfMonthsOld;
    public int versionNumber;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds a playlist from the four parallel track arrays. cancel() stops a build in progress.
     */
    public static class PlaylistBuilder {
        /**
         * A build goes PENDING → RUNNING → DONE, or from PENDING or RUNNING to CANCELLED. Only
         * build leaves PENDING, and only cancel sets CANCELLED.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String description;
        public String owner;
        public String source;
        public int flags;
        public long playlistCreatedMillis;
        public String mediaType;
        public int numberOfMonthsOld;
        public int versionNumber;

        private final String id;
        private final String name;
        /**
         * Each entry holds file, title, description and type, in the order the AudioItem
         * constructor takes them.
         */
        private final List<String[]> trackArrays = new ArrayList<>();
        /**
         * The field is volatile so that build's unlocked check between tracks sees a cancel made
         * on another thread.
         */
        private volatile State state = State.PENDING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One track for each index of files, with the title, description and type of that index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Every array must be at least as long as files, or this throws
            // ArrayIndexOutOfBoundsException. Extra entries in the other arrays are ignored.
            for (int i = 0; i < files.length; i++) {
                trackArrays.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
            }
            return this;
        }

        /**
         * Returns the playlist, or null when the build was cancelled.
         */
        public Playlist build() {
            // The check and the set happen under one lock, which makes build single-use: a second
            // call, or a call after cancel, returns null.
            synchronized (this) {
                if (state != State.PENDING) {
                    return null;
                }
                state = State.RUNNING;
            }
            // The metadata fields are read now, so changes made to the builder after this point
            // are not seen.
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.owner = owner;
            playlist.source = source;
            playlist.flags = flags;
            playlist.playlistCreatedMillis = playlistCreatedMillis;
            playlist.mediaType = mediaType;
            playlist.numberOfMonthsOld = numberOfMonthsOld;
            playlist.versionNumber = versionNumber;
            for (String[] track : trackArrays) {
                // A cancel made while tracks are being added returns null, and the partly built
                // playlist is dropped.
                if (state == State.CANCELLED) {
                    return null;
                }
                playlist.tracks.add(new AudioItem(track[0], track[1], track[2], track[3]));
            }
            // This final check runs under the same lock as cancel, so a cancel after the last
            // track but before DONE still wins. Once the state is DONE, cancel does nothing.
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.DONE;
            }
            return playlist;
        }

        public synchronized void cancel() {
            if (state == State.PENDING || state == State.RUNNING) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads or writes one playlist in the app's private file of the given name. The file holds the
     * header (the playlist's metadata) on its first line and one track on each line after it, each
     * as a JSON object; its modification time is when the playlist was written.
     */
    public static class PlaylistFile {
        /**
         * CANCEL and CANCELLED stop work in the same way, and nothing in this class switches
         * between them.
         */
        public enum CancelMode { NONE, CANCEL, CANCELLED }

        /**
         * readHeader and readPlaylist set LOADING and writePlaylist sets SAVING. All three return
         * to DONE in finally, even when they fail.
         */
        private enum State { PENDING, LOADING, SAVING, DONE }

        /**
         * CANCEL or CANCELLED stops a read or write in progress.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * When the playlist was written, set by readHeader.
         */
        public long lastModifiedMillis;

        private volatile State state = State.PENDING;
        /**
         * This is set only by the one-argument constructor, and writePlaylist needs it.
         */
        private Playlist playlist;
        /**
         * readHeader sets this, and readPlaylist reopens the same file.
         */
        private File file;
        /**
         * This is set only when the first line parses. readPlaylist refuses to run without it.
         */
        private JSONObject header;
        private boolean error;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header of the named file; throws FileNotFoundException when there is none.
         */
        public void readHeader(Context context, String fileName) throws IOException {
            state = State.LOADING;
            // getFileStreamPath resolves the name inside the app's private files directory and
            // throws IllegalArgumentException for a name that contains a path separator.
            file = context.getFileStreamPath(fileName);
            // FileReader uses the default charset, which on Android is UTF-8, matching what
            // writePlaylist writes.
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // A missing file has already thrown FileNotFoundException from the reader by this
                // point, so this time comes from a file that exists.
                lastModifiedMillis = file.lastModified();
                String line = reader.readLine();
                // An empty file, or a cancel, leaves header null, so the file looks new.
                if (line != null && !isCancelled()) {
                    header = new JSONObject(line);
                }
            } catch (JSONException e) {
                // An unreadable first line is recorded rather than thrown: header stays null,
                // hasError becomes true and isNew becomes false.
                error = true;
            } finally {
                state = State.DONE;
            }
        }

        /**
         * True for a file that holds no playlist yet.
         */
        public boolean isNew() {
            // An empty file gives true. A missing file also gives true once its
            // FileNotFoundException has been handled, because neither error nor header was set.
            return !error && header == null;
        }

        public boolean hasError() {
            return error;
        }

        /**
         * Reads the tracks after the header. Returns null when cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // readHeader must have run and parsed a header first.
            if (header == null) {
                throw new IOException("No playlist header in " + file);
            }
            state = State.LOADING;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // id and name are required: a missing one throws JSONException, which becomes
                // IOException. The other fields fall back to null or 0.
                Playlist loaded = new Playlist(header.getString("id"), header.getString("name"));
                loaded.description = header.optString("description", null);
                loaded.owner = header.optString("owner", null);
                loaded.source = header.optString("source", null);
                loaded.flags = header.optInt("flags");
                loaded.playlistCreatedMillis = header.optLong("playlistCreatedMillis");
                loaded.mediaType = header.optString("mediaType", null);
                loaded.numberOfMonthsOld = header.optInt("numberOfMonthsOld");
                loaded.versionNumber = header.optInt("versionNumber");
                // This skips the header line, which readHeader has already parsed.
                reader.readLine();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // A cancel returns null and drops the tracks read so far.
                    if (isCancelled()) {
                        return null;
                    }
                    // Any line that isn't a JSON object, a blank one included, fails the whole
                    // read.
                    JSONObject track = new JSONObject(line);
                    loaded.tracks.add(new AudioItem(track.optString("path", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                return loaded;
            } catch (JSONException e) {
                throw new IOException("Unreadable playlist " + file, e);
            } finally {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist to a temporary file that replaces the named one when complete, so a
         * cancelled or failed write leaves the old file as it was.
         */
        public void writePlaylist(Context context, String fileName) throws IOException {
            state = State.SAVING;
            File target = context.getFileStreamPath(fileName);
            // For example, "mix" becomes "mix.tmp" in the same directory. A .tmp left over from an
            // earlier attempt is overwritten.
            File temp = new File(target.getPath() + ".tmp");
            boolean cancelled = false;
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                // In org.json, putting a null value removes the key, so null metadata is left out
                // of the header and readPlaylist reads it back as null.
                JSONObject head = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("owner", playlist.owner)
                        .put("source", playlist.source)
                        .put("flags", playlist.flags)
                        .put("playlistCreatedMillis", playlist.playlistCreatedMillis)
                        .put("mediaType", playlist.mediaType)
                        .put("numberOfMonthsOld", playlist.numberOfMonthsOld)
                        .put("versionNumber", playlist.versionNumber);
                // JSONObject.toString escapes newlines inside strings, so each object stays on one
                // line and the reader can split on lines.
                writer.write(head + "\n");
                for (AudioItem track : playlist.tracks) {
                    // A cancel is checked only between tracks, so the header is always written in
                    // full first.
                    if (isCancelled()) {
                        cancelled = true;
                        break;
                    }
                    writer.write(new JSONObject()
                            .put("path", track.path)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type) + "\n");
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = State.DONE;
            }
            // The writer is closed by now, so temp is complete before the rename. If the write was
            // cancelled or the rename fails, temp is removed and the old file stays as it was.
            if (cancelled || !temp.renameTo(target)) {
                temp.delete();
                // A cancel throws, just like a failure does, and only the message tells the two
                // apart.
                throw new IOException((cancelled ? "Cancelled writing " : "Unable to write ") + target);
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL || cancelMode == CancelMode.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        /**
         * This is false both before any work has started and after it has finished.
         */
        public boolean isRunning() {
            return isLoading() || isSaving();
        }
    }
}
