/*
 * Runs the same tests once for each of two manager classes, and each parameter row supplies that
 * manager's action and extra prefixes. A row also gives the accessors for its static loaded
 * playlist and one metadata field it keeps when expanding. Intents built by intent() are run
 * through Host.run and then idled, so LocalBroadcastManager delivers the results to receiver.
 * broadcasts() and status() turn the collected intents and the manager's shared preferences into
 * plain strings for the assertions.
 */
package com.Talvotix.djtiktokterbaru2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Both PlaylistManagers, run with their intents as the host would: load, expand and save, save,
 * cancel, and the failures they report.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String[] BROADCASTS = { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" };

    /**
     * The first element of each row, "{0}", names the run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The two rows differ in their prefixes, in the names of their static accessors, and in
        // the kept field: version number for one, description for the other.
        return Arrays.asList(
                new Object[] { "1604", Audioplayer_1618501604_47c2dba76e_PlaylistManager.class,
                        "com.Nirvo.djtiktokterbaru2021.Audioplayer_1618501604_47c2dba76e.PlaylistManager.",
                        "com.Nirvo.djtiktokterbaru2021.PlaylistManager.extra.",
                        (Supplier<Playlist>) Audioplayer_1618501604_47c2dba76e_PlaylistManager::getLoadedPlaylist,
                        (Consumer<Playlist>) Audioplayer_1618501604_47c2dba76e_PlaylistManager::setLoadedPlaylist,
                        (Function<Playlist, Object>) p -> p.versionNumber },
                new Object[] { "1477", Audioplayer_1618501477_51b1f4b477_PlaylistManager.class,
                        "com.Talvotix.djtiktokterbaru2021.Audioplayer_1618501477_51b1f4b477.PlaylistManager.",
                        "com.Talvotix.djtiktokterbaru2021.PlaylistManager.extra.",
                        (Supplier<Playlist>) Audioplayer_1618501477_51b1f4b477_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1618501477_51b1f4b477_PlaylistManager::setCurrentPlaylist,
                        (Function<Playlist, Object>) p -> p.description });
    }

    private final Class<? extends IntentService> managerClass;
    private final String prefix;
    private final String extra;
    private final Supplier<Playlist> loaded;
    private final Consumer<Playlist> setLoaded;
    /** A metadata field that this manager carries over when it expands a playlist. */
    private final Function<Playlist, Object> copiedField;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagersTest(String name, Class<? extends IntentService> managerClass, String prefix, String extra,
            Supplier<Playlist> loaded, Consumer<Playlist> setLoaded, Function<Playlist, Object> copiedField) {
        this.managerClass = managerClass;
        this.prefix = prefix;
        this.extra = extra;
        this.loaded = loaded;
        this.setLoaded = setLoaded;
        this.copiedField = copiedField;
    }

    @Before
    public void listen() {
        // The loaded playlist is static and survives between tests, so each test starts with none.
        setLoaded.accept(null);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : BROADCASTS) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        Playlist playlist = playlist("saved", "Saved");
        new Playlist.PlaylistFile(playlist).writePlaylist(context, "saved");

        run(intent("LOAD", "saved"));

        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals("saved", loaded.get().id);
        assertEquals(Arrays.asList("/music/a.mp3", "http://localhost:8000/b.mp3"), paths(loaded.get()));
        // The manager hands the very same object to AudioService, not a copy.
        assertSame(loaded.get(), AudioService.playlist);
        // FRESH is the status stored after a successful load.
        assertEquals("FRESH", status());
    }

    @Test
    public void expandsFromResourcesAndSavesTheExpansion() throws Exception {
        Playlist source = playlist("bundled", "Bundled");
        // The source keeps its id, name and metadata but no tracks, so every track after expanding
        // comes from the resource arrays.
        source.tracks.clear();
        setLoaded.accept(source);
        Intent expand = intent("EXPAND", "expanded")
                .putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);

        run(expand);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        // Expanding keeps the manager's own metadata field from the held playlist.
        assertEquals(copiedField.apply(source), copiedField.apply(loaded.get()));
        assertSame(loaded.get(), AudioService.playlist);
        setLoaded.accept(null);
        run(intent("LOAD", "expanded"));
        Playlist reloaded = loaded.get();
        // The reloaded playlist keeps the source's id, not the file name it was saved under.
        assertEquals("bundled", reloaded.id);
        assertEquals("Bundled", reloaded.name);
        assertEquals(copiedField.apply(source), copiedField.apply(reloaded));
        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.track_files)), paths(reloaded));
        // Index 2 requires the resource arrays to hold at least three entries.
        assertEquals(context.getResources().getStringArray(R.array.track_titles)[2], reloaded.tracks.get(2).title);
    }

    @Test
    public void savesTheLoadedPlaylist() throws Exception {
        setLoaded.accept(playlist("held", "Held"));

        run(intent("SAVE", "held"));

        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals("SAVED", status());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // readPlaylist takes no file name, so readHeader is called first on the same PlaylistFile.
        file.readHeader(context, "held");
        assertEquals(paths(playlist("held", "Held")), paths(file.readPlaylist(context)));
    }

    @Test
    public void cancelStopsTheRequestsOfThatService() throws Exception {
        new Playlist.PlaylistFile(playlist("saved", "Saved")).writePlaylist(context, "saved");
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(managerClass, intent("CANCEL", null)).create().startCommand(0, 1);

        controller.withIntent(intent("LOAD", "saved")).startCommand(0, 2);
        Host.waitUntil(() -> !received.isEmpty());
        // Built without Host.run, so this test destroys the service itself.
        controller.destroy();

        assertEquals("ERROR", lastBroadcast());
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(extra + "STATUS"));
        // A cancelled load leaves nothing loaded.
        assertNull(loaded.get());
    }

    @Test
    public void aMissingStaleOrUnreadableFileIsNotLoaded() throws Exception {
        run(intent("LOAD", "missing"));
        new Playlist.PlaylistFile(playlist("old", "Old")).writePlaylist(context, "old");
        File old = context.getFileStreamPath("old");
        // 86400000 ms is one day; the file is backdated two days against a maximum age of one day,
        // so it is STALE.
        old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        run(intent("LOAD", "old").putExtra(extra + "MAX_AGE_MILLISECS", 86400000L));
        Files.write(context.getFileStreamPath("broken").toPath(), "not a playlist".getBytes());
        run(intent("LOAD", "broken"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(extra + "STATUS"));
        assertEquals("STALE", received.get(1).getStringExtra(extra + "STATUS"));
        assertEquals("ERROR_LOADING", received.get(2).getStringExtra(extra + "STATUS"));
        // The stored status reflects the last outcome, the broken file.
        assertEquals("ERROR_LOADING", status());
        assertNull(loaded.get());
    }

    @Test
    public void expandWithNothingLoadedAndSaveWithoutAFileNameFail() throws Exception {
        // EXPAND runs with nothing loaded, because listen() cleared it.
        run(intent("EXPAND", "expanded"));
        setLoaded.accept(playlist("held", "Held"));
        // SAVE runs with a playlist held but with no FILENAME extra.
        run(intent("SAVE", null));

        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts());
        assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(extra + "STATUS"));
        assertEquals("ERROR_SAVING", received.get(1).getStringExtra(extra + "STATUS"));
    }

    private Intent intent(String action, String fileName) {
        // The explicit component lets Host.run resolve the service class; the action is prefix +
        // "action." + name.
        Intent intent = new Intent(prefix + "action." + action, null, context, managerClass);
        if (fileName != null) {
            intent.putExtra(extra + "FILENAME", fileName);
        }
        return intent;
    }

    private void run(Intent intent) throws Exception {
        Host.run(intent);
        Host.idle();
    }

    private static Playlist playlist(String id, String name) {
        Playlist playlist = new Playlist(id, name);
        // Fixed description and version give copiedField a known value to compare for either
        // manager.
        playlist.description = "Songs";
        playlist.versionNumber = 7;
        playlist.tracks.add(new AudioItem("/music/a.mp3", "A", "First", "audio/mpeg"));
        // One local path and one URL, so the path checks cover both kinds of track.
        playlist.tracks.add(new AudioItem("http://localhost:8000/b.mp3", "B", "Second", "audio/mpeg"));
        return playlist;
    }

    private static List<String> paths(Playlist playlist) {
        List<String> paths = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            paths.add(track.path);
        }
        return paths;
    }

    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        return names;
    }

    private String lastBroadcast() {
        List<String> names = broadcasts();
        return names.isEmpty() ? null : names.get(names.size() - 1);
    }

    private String status() {
        // The preferences file is named after the prefix without its trailing dot; "UNKNOWN" is
        // returned when the manager never wrote a status.
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", "UNKNOWN");
    }
}
