package com.garsatro.music.GusttavoLima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for extras the tests build by name, such as AUTOPLAY and AUTOPLAY_INTENT.
     */
    private static final String EXTRA = "com.garsatro.music.GusttavoLima.extra.";
    /**
     * The body served for every path not ending in .html, and the bytes a cached file must hold.
     */
    private static final byte[] AUDIO = "ID3 test audio bytes".getBytes();

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Adds each broadcast to broadcasts; it runs only when the main looper is idled.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Counts HTTP requests for any path, so tests can show whether a file was fetched or not.
     */
    private int requests;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Start intents already taken off Robolectric's queue but not yet used, so take() can pick one
     * by class without losing the others.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // FileDeleteTask runs at once; its result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // Every action the tests check is registered on this one receiver.
        for (String action : new String[] {AudioCacheService.ACTION_STATUS_CHANGE, AudioCacheService.ACTION_SAVED,
                AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_ALREADY_IN_CACHE,
                AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_DELETED}) {
            filter.addAction(action);
        }
        // A filter matches an intent only if it lists all of the intent's categories, so adding
        // DEFAULT lets through broadcasts that carry it. Broadcasts with no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Port 0 picks a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            // Paths ending in .html get an HTML page typed text/html, which a download must
            // reject; all other paths get AUDIO as audio/mpeg.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // LocalBroadcastManager outlives the test; its receivers must not.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Take the first service started for a class, or null. */
    private Intent take(Class<?> serviceClass) {
        Intent intent;
        // Drains the whole queue into started first, because Robolectric hands intents out only in
        // order and intents of other classes would otherwise be lost.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
        }
        for (Intent candidate : started) {
            if (candidate.getComponent().getClassName().equals(serviceClass.getName())) {
                // The method returns right after the removal, so the iterator is not used again
                // and no ConcurrentModificationException can follow.
                started.remove(candidate);
                return candidate;
            }
        }
        return null;
    }

    /** Run the next started service of a class on this thread and deliver its broadcasts. */
    private <T extends IntentService> T run(Class<T> serviceClass) {
        Intent intent = take(serviceClass);
        assertNotNull(serviceClass.getSimpleName() + " started", intent);
        // A new IntentService instance handles the intent on this thread. It is not destroyed, so
        // a test can still read its foreground notification.
        IntentServiceController<T> controller = Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        // Broadcasts sent while handling the intent are delivered only when the main looper is
        // idled.
        idle();
        return controller.get();
    }

    private List<Intent> received(String action) {
        return broadcasts.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private List<String> statuses(String key) {
        // Statuses stay in broadcast order, so a test can assert the exact sequence for one key.
        return received(AudioCacheService.ACTION_STATUS_CHANGE).stream()
            .filter(i -> key.equals(i.getStringExtra(AudioCacheService.EXTRA_FILE)))
            .map(i -> i.getStringExtra(AudioCacheService.EXTRA_STATUS)).collect(Collectors.toList());
    }

    /** Make the current cache file and return its map. */
    private AudioCacheMap current(String fileName) {
        // As the tests show, setCurrentFile also starts an AudioCacheLoader for the file; each
        // test takes or runs it as needed.
        service.setCurrentFile(fileName);
        return AudioCacheService.findCache(fileName);
    }

    /** Put a cached item with its file on disk into a map; return the file. */
    private static File putCached(AudioCacheMap map, String key) throws IOException {
        // The file name is set before getCachedPath is read below, and the flag and DOWNLOADED
        // status make the map report the key as cached.
        map.setFileName(key, map.createFileName(key));
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        File file = new File(map.getCachedPath(key));
        // Creates the parent directories so the write works on a fresh cache directory.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(AUDIO);
        }
        return file;
    }

    /** ACTION_DOWNLOAD with AUTOPLAY fetches the track over HTTP into the cache. */
    @Test
    public void downloadFetchesIntoCacheAndAutoplays() throws IOException {
        String key = url("track.mp3");
        // This pending intent's broadcast lands in the shadow application's broadcast list, which
        // is checked at the end of the test.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, key)
            .putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        // Called directly with start id 1; the service responds by starting FileDownloader, which
        // run() then handles.
        service.onStartCommand(download, 0, 1);
        run(FileDownloader.class);

        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(key));
        assertEquals(1, received(AudioCacheService.ACTION_DOWNLOADING).size());
        Intent downloaded = received(AudioCacheService.ACTION_DOWNLOADED).get(0);
        String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(service.getCachedPath(key), path);
        assertTrue(path.startsWith(service.getCacheDirectory() + "/"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // No partial file remains once the download has finished.
        assertFalse(new File(service.getPartialPath(key)).exists());
        assertTrue(service.isCached(key));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
    }

    /**
     * Download rules: a cached item is not fetched again, no network gives false, text/html is an ERROR;
     * only a started download keeps the foreground notification up.
     */
    @Test
    public void downloadRules() throws IOException {
        AudioCacheMap map = current("rules.cache");
        String cached = url("cached.mp3");
        File file = putCached(map, cached);
        // A cached key still returns true, but it is answered at once with ALREADY_IN_CACHE and no
        // downloader is started.
        assertTrue(service.queueDownload(cached));
        idle();
        Intent already = received(AudioCacheService.ACTION_ALREADY_IN_CACHE).get(0);
        assertEquals(file.getPath(), already.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(take(FileDownloader.class));

        String page = url("page.html");
        assertTrue(service.queueDownload(page));
        run(FileDownloader.class);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), statuses(page));
        // As asserted here, the error text travels in EXTRA_FILE and names the rejected content
        // type.
        String message = received(AudioCacheService.ACTION_ERROR).get(0).getStringExtra(AudioCacheService.EXTRA_FILE);
        assertTrue(message, message.contains("text/html"));
        assertFalse(new File(service.getCachedPath(page)).exists());
        assertFalse(new File(service.getPartialPath(page)).exists());
        assertNull(shadowOf(service).getLastForegroundNotification());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, queueDownload refuses at once.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(url("offline.mp3")));
        assertNull(take(FileDownloader.class));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Only page.html was fetched; the cached and offline keys never reached the server.
        assertEquals(1, requests);
    }

    /** A queued download that is cancelled ends CANCELLED without fetching anything. */
    @Test
    public void cancelEndsQueuedDownload() {
        String key = url("cancelled.mp3");
        assertTrue(service.queueDownload(key));
        // The download and the cancel are both FileDownloader start intents, taken in the order
        // they were started.
        Intent download = take(FileDownloader.class);
        service.cancelDownload(key);
        Intent cancel = take(FileDownloader.class);
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        // The cancel is delivered through onStartCommand before handleIntent runs the download,
        // the same as a cancel arriving while the download still waits in the queue.
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.handleIntent();
        idle();

        assertEquals(List.of("QUEUED", "CANCELLED"), statuses(key));
        // Zero requests shows the cancelled download never opened a connection.
        assertEquals(0, requests);
        assertFalse(service.isCached(key));
        assertFalse(new File(service.getCachedPath(key)).exists());
    }

    /**
     * Deleting through the bound service removes the file, with no network too; a failed
     * delete broadcasts its message.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void deleteRemovesCachedFileOrReportsFailure() throws IOException {
        AudioCacheMap map = current("delete.cache");
        // The binder returns the service itself, used here through AudioCacheCallback the way a
        // bound client would use it.
        AudioCacheCallback cache = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String key = url("delete.mp3");
        File file = putCached(map, key);
        // The network is cut first to show that deleting does not need it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(cache.deleteFromCache(key));
        idle();
        Intent deleted = received(AudioCacheService.ACTION_DELETED).get(0);
        assertEquals(key, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.isCached(key));
        // Index 1 is checked because an earlier status change for the key comes first.
        assertEquals("READY", statuses(key).get(1));

        // A non-empty directory at the cached path cannot be deleted.
        String stuck = url("stuck.mp3");
        File directory = putCached(map, stuck);
        // The file putCached wrote is replaced by a directory at the same path that holds a child.
        directory.delete();
        new File(directory, "inside").mkdirs();
        // true only means the delete request was accepted; the failure arrives as an ERROR
        // broadcast.
        assertTrue(cache.deleteFromCache(stuck));
        idle();
        Intent error = received(AudioCacheService.ACTION_ERROR).get(0);
        assertEquals(app.getString(R.string.unable_to_delete_file, directory.getPath()),
            error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(stuck, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        // A failed delete leaves the item cached.
        assertTrue(cache.isCached(stuck));
    }

    /**
     * ACTION_LOAD_CACHE of a missing file is an ERROR; ACTION_SAVE_CACHE stores the index
     * (ONLY_IF_CHANGED skips it once nothing changed) and ACTION_LOAD_CACHE reads it back.
     */
    @Test
    public void saveAndLoadIndex() throws IOException {
        AudioCacheMap map = current("a.cache");
        // The loader that current() started finds no a.cache file yet and reports one ERROR.
        run(AudioCacheLoader.class);
        assertEquals(1, received(AudioCacheService.ACTION_ERROR).size());

        String key = url("kept.mp3");
        File file = putCached(map, key);
        // ONLY_IF_CHANGED lets the service skip the save when the map has not changed since the
        // last save.
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        service.onStartCommand(save, 0, 1);
        AudioCacheSaver saver = run(AudioCacheSaver.class);
        // The saver runs in the foreground on the audio_cache channel.
        assertEquals("audio_cache", shadowOf(saver).getLastForegroundNotification().getChannelId());
        assertEquals("a.cache", received(AudioCacheService.ACTION_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("a.cache").exists());
        service.onStartCommand(save, 0, 2);
        // The same intent sent again with nothing changed starts no saver.
        assertNull(take(AudioCacheSaver.class));

        // Registering null under a.cache drops the live map, so the load below builds a new one,
        // which assertNotEquals then confirms.
        AudioCacheService.registerCache("a.cache", null);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 3);
        run(AudioCacheLoader.class);
        assertEquals("a.cache", received(AudioCacheService.ACTION_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheMap loaded = AudioCacheService.findCache("a.cache");
        assertNotEquals(map, loaded);
        assertTrue(loaded.isCached(key));
        // The loaded entry points at the same file on disk as before.
        assertEquals(file.getPath(), service.getCachedPath(key));
    }

    /**
     * setCurrentFile saves the outgoing file; loadAndMerge takes its stored index over, deletes
     * it and marks it not found, so a second loadAndMerge starts nothing.
     */
    @Test
    public void switchSavesOutgoingAndMergeTakesItOnce() throws IOException {
        AudioCacheMap map = current("m1.cache");
        String key = url("merged.mp3");
        putCached(map, key);
        service.setCurrentFile("m2.cache");
        // Both loaders, one from current(m1.cache) and one from the switch to m2.cache, are taken
        // and discarded without running.
        take(AudioCacheLoader.class);
        take(AudioCacheLoader.class);
        // Switching away started a saver for the outgoing m1 map.
        run(AudioCacheSaver.class);
        assertEquals("m1.cache", received(AudioCacheService.ACTION_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("m1.cache").exists());
        // The new current map, m2, does not hold the key.
        assertFalse(service.isCached(key));

        service.loadAndMerge("m1.cache");
        run(AudioCacheLoader.class);
        assertEquals("m1.cache", received(AudioCacheService.ACTION_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached(key));
        assertTrue(AudioCacheService.findCache("m2.cache").isCached(key));
        // After the merge, m1 is unregistered and its stored file is deleted.
        assertNull(AudioCacheService.findCache("m1.cache"));
        assertFalse(app.getFileStreamPath("m1.cache").exists());
        service.loadAndMerge("m1.cache");
        // The second merge finds m1 marked not found and starts no loader.
        assertNull(take(AudioCacheLoader.class));
    }

    /**
     * A download that ends after a switch is recorded by AudioCacheUpdater in its own stored
     * file and in that file's map, which is current again after a switch back.
     */
    @Test
    public void downloadForAnotherFileIsRecordedByUpdater() throws Exception {
        current("first.cache");
        String key = url("late.mp3");
        assertTrue(service.queueDownload(key));
        // Switching files before the download runs leaves that download belonging to first.cache.
        service.setCurrentFile("second.cache");
        run(AudioCacheSaver.class);
        run(FileDownloader.class);
        // AudioCacheUpdater writes the finished download into first.cache's stored file, not into
        // the current map.
        AudioCacheUpdater updater = run(AudioCacheUpdater.class);

        assertEquals("audio_cache", shadowOf(updater).getLastForegroundNotification().getChannelId());
        Intent downloaded = received(AudioCacheService.ACTION_DOWNLOADED).get(0);
        assertEquals(key, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertFalse(service.isCached(key));
        // A separate map of capacity 10 with no callback reads the stored file back for checking.
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.readFrom(app.getFileStreamPath("first.cache"));
        assertTrue(stored.isCached(key));
        assertEquals(path, stored.getCachedPath(key));
        assertEquals(CacheItem.Status.DOWNLOADED, stored.getStatus(key));
        // Switching back makes first.cache's map current again, and that map now holds the key.
        service.setCurrentFile("first.cache");
        assertTrue(service.isCached(key));
    }

    /** Cache files share one directory: a name whose file another map holds is not given again. */
    @Test
    public void fileNameTakenInDirectoryIsNotReused() throws IOException {
        // Both keys end in song.mp3 under different URL folders, and both maps store their files
        // in one directory.
        File first = putCached(new AudioCacheMap(10, null), url("a/song.mp3"));
        AudioCacheMap other = new AudioCacheMap(10, null);
        File second = putCached(other, url("b/song.mp3"));
        assertNotEquals(first.getPath(), second.getPath());
        // Asking again for a key the map already holds returns that key's own name, not a new one.
        assertEquals(second.getName(), other.createFileName(url("b/song.mp3")));
    }

    /** Past its capacity the map drops its least recently used item, deleting its file. */
    @Test
    public void eldestEntryEvictedPastCapacity() throws IOException {
        List<String> deletes = new ArrayList<>();
        // Capacity is 2; the callback receives the evicted key, its path and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> deletes.add(key + " " + path + " " + deleted));
        File first = putCached(map, url("1.mp3"));
        File second = putCached(map, url("2.mp3"));
        // get marks 1.mp3 as recently used, which makes 2.mp3 the eldest entry.
        map.get(url("1.mp3"));
        // The third item takes the map past capacity 2, so 2.mp3 is evicted.
        File third = putCached(map, url("3.mp3"));

        // Exactly one eviction happened, and it reports the file as deleted.
        assertEquals(List.of(url("2.mp3") + " " + second.getPath() + " true"), deletes);
        assertFalse(second.exists());
        assertFalse(map.containsKey(url("2.mp3")));
        assertTrue(first.exists() && third.exists() && map.isCached(url("1.mp3")) && map.isCached(url("3.mp3")));
    }
}
