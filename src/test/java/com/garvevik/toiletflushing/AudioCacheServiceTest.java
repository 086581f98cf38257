/*
 * Tests the audio cache service end to end under Robolectric against a local HTTP server. The
 * server answers any path ending in .html with a small HTML page and every other path with the
 * SOUND bytes as audio/wav. AsyncTasks run inline, and the recorder logs the last part of each
 * cache or downloader broadcast. The pump loop idles the main looper and hands each started
 * service its intent until none are left. One AudioCacheService instance and one worker per
 * IntentService class last for a whole test, and tearDown clears the static cache-map registry for
 * every file name the tests use.
 */
package com.garvevik.toiletflushing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.garvevik.toiletflushing.";
    /**
     * Its length, 40000, is the Content-Length the server sends and the figure the download test
     * expects as both progress and maximum.
     */
    private static final byte[] SOUND = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Reused by pump so that each worker class is created once per test; tearDown destroys them.
     */
    private final Map<Class<?>, IntentService> workers = new HashMap<>();
    private HttpServer server;
    private String acceptHeader;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service's receiver, registered first, has already shown this progress.
            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            // Progress broadcasts get the notification's figures appended, so a finished
            // 40000-byte download is recorded as PROGRESS=40000/40000; without a notification the
            // bare name is kept.
            if (action.endsWith("PROGRESS") && shown != null) {
                action += "=" + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
            // Keeps only the text after the last dot, so an action ending in
            // AudioCache.broadcast.DOWNLOADED is recorded as DOWNLOADED.
            broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Runs each AsyncTask's work at once on the calling thread, so a pump already sees its
        // result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html>error</html>".getBytes() : SOUND;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
            // A positive length makes the server send that Content-Length rather than a chunked
            // body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        // Kept for the whole test so that pump can feed it its started intents and the tests can
        // read its state directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // An intent carrying CATEGORY_DEFAULT only matches a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service was created, so it is called after the service's own
        // receiver, as the recorder's notification lookup expects.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Runs onDestroy on the service and on every worker that pump created or a test added.
        controller.destroy();
        for (IntentService worker : workers.values()) {
            worker.onDestroy();
        }
        for (String name : new String[] {"audio_cache.dat", "c.dat", "other.dat", "old.dat"}) {
            // The cache-map registry is static, so each name the tests use is cleared; otherwise
            // the next test would find that map.
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action, String extra, String value) {
        // An explicit intent to AudioCacheService whose action and single string extra use the
        // prefixed names.
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value);
    }

    /** Plays the host: delivers broadcasts and every started service until nothing is left. */
    private void pump() throws Exception {
        while (true) {
            // Idling first runs posted work and broadcasts, which can start more services; the
            // loop ends only once the looper is idle and no start is pending.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Intents for the cache service go to the test's instance rather than a new one, so
            // its state carries across deliveries.
            if (type == AudioCacheService.class) {
                service.onStartCommand(intent, 0, 1);
                continue;
            }
            IntentService worker = workers.get(type);
            if (worker == null) {
                worker = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
                workers.put(type, worker);
            }
            // onHandleIntent is protected, so it is looked up on the worker class and called on
            // this thread; getDeclaredMethod finds it only if that class declares it itself.
            Method handler = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handler.setAccessible(true);
            handler.invoke(worker, intent);
        }
    }

    @Test
    public void downloadIntentFetchesTheFileIntoTheCacheFolder() throws Exception {
        service.switchToCache("audio_cache.dat", true);
        String uri = url("/tone.wav");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent(PREFIX + "test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", uri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        pump();

        // The downloader must ask the server for audio.
        assertEquals("audio/*", acceptHeader);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isCached(uri));
        File file = new File(service.getCacheDirectory(), service.getItemFileName(uri));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertTrue(broadcasts.toString(), broadcasts.contains("PROGRESS=40000/40000"));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The autoplay PendingIntent was sent, and it is the first broadcast the app context
        // recorded.
        assertEquals(PREFIX + "test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The last download's end saved the cache.
        assertTrue(broadcasts.contains("SAVED"));
        // Reads the saved file from disk rather than trusting the in-memory map.
        assertTrue(AudioCacheLoader.readMap(app, "audio_cache.dat").isCached(uri));
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndDeleteRemovesIt() throws Exception {
        String uri = url("/tone.wav");
        service.requestDownload(uri);
        pump();
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        // With the file already cached, download returns true without starting any service.
        assertTrue(service.download(uri, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing to fetch, so no download notification is left behind.
        assertTrue(shadowOf(service).isForegroundStopped());
        pump();
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));

        service.onStartCommand(cacheIntent("DELETE", "FROM_URI", uri), 0, 1);
        pump();
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void htmlAnswerIsRefusedAndCancelStopsTheDownload() throws Exception {
        String page = url("/missing.html");
        // An .html path makes the server answer with a page, which the service must mark ERROR
        // without keeping a file.
        service.requestDownload(page);
        pump();
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());
        assertTrue(broadcasts.contains("ERROR"));

        // A cancel sent as the screen sends it, before the downloader reaches the request.
        String uri = url("/tone.wav");
        service.requestDownload(uri);
        // Taken off the queue so that pump does not hand it to the downloader before the cancel.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        workers.put(FileDownloader.class, downloader);
        // The cancel names the same uri, the current time and the service's current cache file.
        downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", service.currentFilename), 0, 1);
        // Handled only now, after the cancel, so the download ends as CANCELLED with no file
        // written.
        downloader.onHandleIntent(request);
        pump();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsBackIntoAFreshService() throws Exception {
        service.switchToCache("c.dat", false);
        pump();
        service.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        service.setItemPinned("k", true);
        service.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "c.dat"), 0, 1);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        workers.put(AudioCacheSaver.class, saver);
        // Handles the queued save request directly, so a change can be made before its answer is
        // pumped.
        saver.onHandleIntent(shadowOf(app).getNextStartedService());
        // A change made while the saver's answer is on its way is saved by the next save.
        Thread.sleep(5);
        service.setItemStatus("late", CacheItem.Status.QUEUED);
        pump();
        assertTrue(broadcasts.contains("SAVED"));
        // ONLY_IF_CHANGED still writes here, because late was set after the previous save.
        service.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "c.dat").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 1);
        pump();
        assertTrue(AudioCacheLoader.readMap(app, "c.dat").hasItem("late"));

        controller.destroy();
        // Cleared so that the fresh service cannot reuse the previous map from the static
        // registry.
        AudioCacheService.registerCacheMap("c.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", "c.dat"), 0, 1);
        pump();
        assertTrue(broadcasts.contains("LOADED"));
        assertEquals("c.dat", service.currentFilename);
        assertTrue(service.isCached("k"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("k").status);

        // Cleared so the check covers only the load of a file that does not exist, which must give
        // exactly one ERROR.
        broadcasts.clear();
        service.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", "none.dat"), 0, 1);
        pump();
        assertEquals("[ERROR]", broadcasts.toString());
    }

    @Test
    public void mergeAndDeleteFoldsAnOldCacheFileIn() throws Exception {
        // A map of size 8 with no removal listener, written straight to old.dat.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setStatus("old", CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.writeMap(app, "old.dat", old);
        service.setItemStatus("new", CacheItem.Status.QUEUED);

        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "old.dat").putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        pump();
        assertTrue(service.hasItem("old"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("new").status);
        // After merging, the old file is deleted, marked not found and dropped from the registry.
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "old.dat"));
        assertNull(AudioCacheService.getCacheMap("old.dat"));
    }

    @Test
    public void downloadForAnotherCacheIsAppliedToThatFile() throws Exception {
        String uri = url("/tone.wav");
        service.switchToCache("other.dat", false);
        service.requestDownload(uri);
        // The switch happens before pump runs the download, so the result must go to other.dat,
        // the cache that was current when the download was requested.
        service.switchToCache("audio_cache.dat", false);
        pump();

        assertFalse(service.hasItem(uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        AudioCacheMap other = AudioCacheLoader.readMap(app, "other.dat");
        assertTrue(other.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(uri));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(other.getPath(uri)).toPath()));
    }

    @Test
    public void mapBeyondItsSizeDeletesTheEldestFile() throws Exception {
        List<String> told = new ArrayList<>();
        // The listener records each evicted key along with whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, removed) -> told.add(key + ":" + removed));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        String[] keys = {"a", "b", "c", "d"};
        // With room for 2, adding c evicts a, whose file is deleted (a:true). Adding d evicts b,
        // whose delete fails, so the listener is told b:false and b stays alongside c and d.
        for (String key : keys) {
            File file = new File(dir, key);
            Files.write(file.toPath(), SOUND);
            if (key.equals("b")) {
                // A directory with a file in it cannot be deleted, so its entry stays.
                file.delete();
                new File(file, "inside").mkdirs();
            }
            map.setPath(key, file.getPath());
        }

        assertFalse(map.hasItem("a"));
        assertFalse(new File(dir, "a").exists());
        assertTrue(map.hasItem("b") && map.hasItem("c") && map.hasItem("d"));
        assertEquals("[a:true, b:false]", told.toString());
    }
}
