/*
 * Robolectric records the services the app starts but does not run them. After each call, the test
 * takes the recorded intent with run() and builds the matching service around it. Each test serves
 * BODY from its own loopback HttpServer on a free port. The recorder collects the local broadcasts
 * in received, and find returns the newest one with a given action. Host.waitUntil waits for
 * conditions that depend on service worker threads. Every controller built is kept so tearDown can
 * destroy it, and a unique cache file name keeps tests apart despite static state.
 */
package com.Talvotix.djtiktokterbaru2021;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs AudioCacheService with its helper services against a loopback HTTP server. The test plays
 * the host: it builds each service the app starts from the recorded intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String PREFIX = "com.Talvotix.djtiktokterbaru2021.";
    private static final String CACHE = PREFIX + "AudioCache.broadcast.";
    private static final String DOWNLOADER_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    /** More than one read buffer. */
    private static final byte[] BODY = new byte[20000];

    private final List<Intent> received = new ArrayList<>();
    /**
     * Index 0 is always the AudioCacheService built in setUp.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private AudioCacheService service;
    /** Cache file name of this test: cacheMaps is static and outlives a test. */
    private final String name = "cache" + System.nanoTime();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // FileDownloader's own ERROR is recorded alongside the cache broadcasts so tests can check
        // its message. Intents without CATEGORY_DEFAULT still match a filter that declares it.
        IntentFilter filter = new IntentFilter(DOWNLOADER_ERROR);
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = newService();
    }

    @After
    public void tearDown() {
        Host.idle();
        // LocalBroadcastManager is a singleton that outlives the test: unregister everything.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
    }

    @Test
    public void downloadsIntoCacheOnce() throws Exception {
        // serve registers the handler and returns the full URL.
        String uri = serve("/song.mp3", 200, "audio/mpeg");
        String path = download(uri);

        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, find(CACHE + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);

        // A second request for a cached URI still returns true, even though nothing is downloaded.
        assertTrue(service.downloadFile(uri));
        Host.waitUntil(() -> find(CACHE + "ALREADY_IN_CACHE") != null);
        // No service was started, so the cache hit was answered from the map.
        assertNull(shadowOf(app).getNextStartedService());
        // A cache hit starts no download, so the service stays out of foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // The latch holds the server after the first half of the body, so the download is still
        // running when it is cancelled.
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is twice BODY, so the client keeps reading after the first half.
            exchange.sendResponseHeaders(200, 2 * BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY);
            // The flush sends the first half now, so the status reaches DOWNLOADING while the
            // server is still waiting.
            out.flush();
            try {
                // The wait is bounded so that a failing test can't hold the server thread forever.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            out.write(BODY);
            exchange.close();
        });
        String uri = url("/slow.mp3");
        assertTrue(service.downloadFile(uri));
        // The download runs on FileDownloader's worker thread, so this returns while it is still
        // reading.
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        Host.waitUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);

        // This starts a CANCEL intent, which the next line hands to the same running downloader
        // with startId 2. Its onStartCommand flags the URI while the worker is still in the middle
        // of reading.
        service.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Once released, the server sends the rest. The next read sees the flag, so download
        // returns false and the partial file is deleted.
        release.countDown();

        Host.waitUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String uri = serve("/old.mp3", 200, "audio/mpeg");
        String path = download(uri);

        assertTrue(service.deleteCachedFile(uri));
        Host.waitUntil(() -> find(CACHE + "DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheFileLoadsIntoNewService() throws Exception {
        String uri = serve("/kept.mp3", 200, "audio/mpeg");
        // The map is tied to this test's unique file name, so it can be saved and loaded again
        // under that name.
        service.setCurrentFile(name);
        String path = download(uri);
        // The last download settled, so the changed map is saved.
        run(AudioCacheSaver.class);
        Host.waitUntil(() -> find(CACHE + "SAVED") != null);

        // A new process: no service, no map in memory.
        controllers.remove(0).destroy();
        // Clearing the static entry forces the new service to read the map back from disk.
        AudioCacheService.putCacheMap(name, null);
        service = newService();
        service.setCurrentFile(name);
        run(AudioCacheLoader.class);
        Host.waitUntil(() -> find(CACHE + "LOADED") != null);

        assertTrue(service.isCached(uri));
        assertEquals(path, service.getCachePath(uri));
    }

    @Test
    public void prefetchedCacheFileIsMerged() throws Exception {
        String other = name + "other";
        // The 8 is the size limit that evictionPastSizeDeletesFile exercises with 1, and null
        // means no eviction listener.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setFileName("http://host/a.mp3", "a.mp3");
        saved.setDownloaded("http://host/a.mp3", true);
        AudioCacheMap.save(app, other, saved);
        // This in-memory value must survive the merge of the prefetched file.
        service.setItemValue("http://host/b.mp3", 7);

        service.prefetchFile(other);
        run(AudioCacheLoader.class);
        // Prefetching is complete only when LOADED has arrived and the prefetched file is gone
        // from disk.
        Host.waitUntil(() -> find(CACHE + "LOADED") != null && !app.getFileStreamPath(other).exists());

        assertTrue(service.isCached("http://host/a.mp3"));
        assertEquals(7, service.getCacheItem("http://host/b.mp3").value);
        // The static entry for the prefetched name is cleared as well.
        assertNull(AudioCacheService.getCacheMap(other));
    }

    @Test
    public void downloadForOtherCacheFileIsRecordedByUpdater() throws Exception {
        String uri = serve("/other.mp3", 200, "audio/mpeg");
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        service.setCurrentFile(name);
        assertTrue(service.download(uri, false, true, autoplay));
        // The current file changes before the download runs, so the result belongs to the earlier
        // file and AudioCacheUpdater must record it there.
        service.setCurrentFile(name + "next");

        run(FileDownloader.class);
        run(AudioCacheUpdater.class);
        Host.waitUntil(() -> find(CACHE + "DOWNLOADED") != null);

        assertFalse(service.isCached(uri));
        assertTrue(AudioCacheMap.load(app, name).isCached(uri));
        // The autoplay PendingIntent was sent once the download finished.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void htmlPageAndHttpErrorEndInError() throws Exception {
        // The first case is rejected by its content type, which FileDownloader reduces to
        // "text/html". The second is rejected by its status, since 404 / 100 is not 2.
        String[][] cases = {{serve("/page", 200, "text/html; charset=utf-8"), "text/html"},
                {serve("/gone.mp3", 404, "audio/mpeg"), "HTTP 404"}};
        for (String[] c : cases) {
            // The list is cleared so that find sees only this case's broadcasts.
            received.clear();
            assertTrue(service.downloadFile(c[0]));
            run(FileDownloader.class);
            Host.waitUntil(() -> service.getCacheItem(c[0]).status == CacheItem.Status.ERROR);

            assertTrue(find(DOWNLOADER_ERROR).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains(c[1]));
            // FileDownloader deletes the target file on error.
            assertFalse(new File(service.getCachePath(c[0])).exists());
        }
    }

    @Test
    public void loadingMissingCacheFileBroadcastsError() throws Exception {
        // This sends LOAD_CACHE straight to the setUp service, using a name whose file was never
        // written, so the loader reports ERROR.
        controllers.get(0).withIntent(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", name)).startCommand(0, 1);
        run(AudioCacheLoader.class);
        Host.waitUntil(() -> find(CACHE + "ERROR") != null);
    }

    @Test
    public void evictionPastSizeDeletesFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A limit of 1 means a second tracked URI evicts the first, and the listener records the
        // key and whether deletion succeeded.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));
        map.setFileName("http://host/old.mp3", "old.mp3");
        File file = new File(map.getPath("http://host/old.mp3"));
        // This creates the cache directory so the file can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        map.setDownloaded("http://host/old.mp3", true);

        // Tracking a second URI, even one that is only QUEUED, exceeds the limit: the old entry is
        // evicted, its file is deleted and the listener hears true.
        map.setStatus("http://host/new.mp3", CacheItem.Status.QUEUED);

        assertFalse(file.exists());
        assertFalse(map.isTracked("http://host/old.mp3"));
        assertEquals(List.of("http://host/old.mp3 true"), deleted);
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves BODY at path with the given status and content type. */
    private String serve(String path, int status, String contentType) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        return url(path);
    }

    /** Downloads uri into the service's cache; returns the cached file's path. */
    private String download(String uri) throws InterruptedException {
        assertTrue(service.downloadFile(uri));
        run(FileDownloader.class);
        Host.waitUntil(() -> service.isCached(uri));
        return service.getCachePath(uri);
    }

    /**
     * Plays the host: waits for the app to start a service of class cls (passing over the others
     * it started) and runs it with that intent.
     */
    private <T extends Service> ServiceController<T> run(Class<T> cls) throws InterruptedException {
        // A one-element array lets the lambda hand the intent back out, since captured variables
        // must be effectively final.
        Intent[] intent = new Intent[1];
        Host.waitUntil(() -> {
            // getNextStartedService removes each intent it returns, so started services of other
            // classes are skipped for good. Calls to run must therefore follow the order in which
            // the app starts services.
            intent[0] = shadowOf(app).getNextStartedService();
            return intent[0] != null && intent[0].getComponent().getClassName().equals(cls.getName());
        });
        ServiceController<T> controller = Robolectric.buildService(cls, intent[0]).create().startCommand(0, 1);
        controllers.add(controller);
        return controller;
    }

    /** Latest local broadcast with this action received, or null. */
    private Intent find(String action) {
        // The search scans from the end so that the latest broadcast wins when an action repeats.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) {
                return received.get(i);
            }
        }
        return null;
    }
}
