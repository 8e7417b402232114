/*
 * Robolectric tests that drive AudioCacheService through startService intents and through direct
 * calls against a local HTTP test server. Outcomes are checked by the local broadcasts recorded
 * for each action. The tests cover a download's status sequence, answers from the cache,
 * foreground state, refusal of a non-audio type, cancellation and deletion. They also cover
 * saving, loading and merging named cache files as the current file switches. The count passed to
 * await is the running total of that broadcast in the test, so a later await asks for the next
 * one.
 */
package com.RalteVik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private Application app;
    private TestHttpServer server;
    private ServiceRunner services;
    private BroadcastRecorder broadcasts;
    private AudioCacheService service;
    /**
     * 64 KiB of body bytes, filled from Random(1) so every run serves the same content.
     */
    private final byte[] body = new byte[64 * 1024];

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Marks external storage as mounted for the service under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestHttpServer(0);
        services = new ServiceRunner(app);
        // The recorder is registered for every action the tests await before any command is sent.
        broadcasts = new BroadcastRecorder(app, services, AudioCacheService.BROADCAST_STATUS_CHANGE,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_DELETED, FileDownloader.ACTION_PROGRESS,
                FileDownloader.ACTION_CANCELLED);
        new Random(1).nextBytes(body);
        server.serve("/a.mp3", "audio/mpeg", body);
        // The running service instance, so tests can call its methods directly as well as through
        // intents.
        service = services.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Recording stops first, then services are destroyed, then the server stops.
        broadcasts.unregister();
        services.destroyAll();
        server.stop();
    }

    /**
     * Explicit intent that addresses the service with the given action.
     */
    private Intent command(String action) {
        return new Intent(action, null, app, AudioCacheService.class);
    }

    /**
     * Starts a download and returns the path from the count-th DOWNLOADED broadcast; e.g. the
     * second download of a test passes 2.
     */
    private String download(String uri, int count) {
        app.startService(command(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        return broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED, count)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    /**
     * Collects the EXTRA_STATUS values of status broadcasts for one uri, in the order they were
     * recorded.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.all(AudioCacheService.BROADCAST_STATUS_CHANGE)) {
            if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    /**
     * Reads a saved cache file into a fresh map of capacity 10, to check what the service wrote.
     */
    private AudioCacheMap readSaved(String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(fileName)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void downloadsIntoCacheOnceWhileTheFileIsThere() throws Exception {
        String uri = server.url("/a.mp3");
        app.startService(command(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        // The service is in the foreground while the download runs and leaves it once the download
        // ends.
        services.deliver();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        String path = broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        // The status broadcasts for the uri run QUEUED, then DOWNLOADING, then DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(path.startsWith(service.getCacheDirectory() + "/"));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for the same uri is answered from the cache with the same path, and the
        // server still counts one request.
        app.startService(command(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        Intent inCache = broadcasts.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        assertEquals(path, inCache.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(1, server.requests.get("/a.mp3").get());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deleting the cached file makes the entry stale, so the next download goes back to the
        // server and lands at a different path.
        assertTrue(new File(path).delete());
        String newPath = download(uri, 2);
        assertNotEquals(path, newPath);
        assertArrayEquals(body, Files.readAllBytes(new File(newPath).toPath()));
        assertEquals(2, server.requests.get("/a.mp3").get());
    }

    @Test
    public void refusedDownloadReportsItsUriAndMessage() {
        // A text/html response is refused. The error carries the uri and a message naming the
        // type, and the entry ends in ERROR.
        server.serve("/page.html", "text/html", body);
        String uri = server.url("/page.html");

        service.downloadFile(uri);
        Intent error = broadcasts.await(AudioCacheService.BROADCAST_ERROR);

        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsItAndReleasesForeground() {
        // A 5 MiB body served with a gate. The gate opens only after the cancel is delivered, so
        // the download is still running when cancelled.
        byte[] longBody = new byte[5 * 1024 * 1024];
        CountDownLatch gate = new CountDownLatch(1);
        server.serve("/long.mp3", "audio/mpeg", longBody, longBody.length / 2, gate);
        String uri = server.url("/long.mp3");
        app.startService(command(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        broadcasts.await(FileDownloader.ACTION_PROGRESS);
        String path = service.getFilePath(uri);

        service.cancelDownload(uri);
        services.deliver();
        gate.countDown();
        broadcasts.await(FileDownloader.ACTION_CANCELLED, 2);

        // After cancelling, the state is CANCELLED, both the final and the temporary file are
        // gone, and no DOWNLOADED broadcast was sent.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(path).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(broadcasts.all(AudioCacheService.BROADCAST_DOWNLOADED).isEmpty());
    }

    @Test
    public void deleteRemovesOnlyACachedFile() {
        String uri = server.url("/a.mp3");
        String path = download(uri, 1);

        // Deleting a uri the cache never held leaves it not ready; the later check of one DELETED
        // broadcast shows this sends none.
        app.startService(command(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, server.url("/other.mp3")));
        services.deliver();
        assertFalse(service.isReady(server.url("/other.mp3")));

        app.startService(command(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        Intent deleted = broadcasts.await(AudioCacheService.BROADCAST_DELETED);

        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(1, broadcasts.all(AudioCacheService.BROADCAST_DELETED).size());
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cacheFileIsSavedLoadedAndSavedOnSwitch() throws Exception {
        String uri = server.url("/a.mp3");
        // The current file's name is also the name of the private file that the save writes.
        service.setCurrentFile("A4");
        String path = download(uri, 1);
        app.startService(command(AudioCacheService.ACTION_SAVE_CACHE));
        broadcasts.await(AudioCacheService.BROADCAST_SAVED);
        assertTrue(app.getFileStreamPath("A4").exists());

        // A new process: a new service and nothing registered.
        services.destroyAll();
        AudioCacheService.registerCache("A4", null);
        service = services.get(AudioCacheService.class);
        service.setCurrentFile("A4");
        Intent loaded = broadcasts.await(AudioCacheService.BROADCAST_LOADED);
        assertEquals("A4", loaded.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));

        // Loading a file that does not exist answers with BROADCAST_ERROR.
        app.startService(command(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "Missing4"));
        broadcasts.await(AudioCacheService.BROADCAST_ERROR);

        // Saves so far are counted, so the await below waits for the one the switch triggers.
        // Switching to B4 saves A4 under its own name, and B4 starts without the uri.
        int saves = broadcasts.all(AudioCacheService.BROADCAST_SAVED).size();
        service.setCurrentFile("B4");
        Intent saved = broadcasts.await(AudioCacheService.BROADCAST_SAVED, saves + 1);
        assertEquals("A4", saved.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void entriesFromBeforeTheFirstFileAreMergedIntoIt() throws Exception {
        String uri = server.url("/a.mp3");
        // This entry is downloaded before any current file is set; A7 on disk holds only uriB, and
        // both are cached after switching to A7.
        download(uri, 1);
        String uriB = server.url("/b.mp3");
        AudioCacheMap savedB = new AudioCacheMap(10, null);
        savedB.setCached(uriB, true);
        try (OutputStream out = app.openFileOutput("A7", 0)) {
            savedB.writeTo(out);
        }

        service.setCurrentFile("A7");
        broadcasts.await(AudioCacheService.BROADCAST_LOADED);

        assertTrue(service.isCached(uri));
        assertTrue(service.isCached(uriB));
    }

    /**
     * loadIfNotFound merges B5's entries, including the path, into the current A5 and deletes B5.
     * A second call then starts no service because B5 is gone.
     */
    @Test
    public void loadIfNotFoundMergesAndDeletesTheOtherFile() throws Exception {
        String uriB = server.url("/b.mp3");
        AudioCacheMap savedB = new AudioCacheMap(10, null);
        savedB.setFilePath(uriB, "/music/b.mp3");
        savedB.setCached(uriB, true);
        try (OutputStream out = app.openFileOutput("B5", 0)) {
            savedB.writeTo(out);
        }
        service.setCurrentFile("A5");

        service.loadIfNotFound("B5");
        Intent loaded = broadcasts.await(AudioCacheService.BROADCAST_LOADED);

        assertEquals("B5", loaded.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached(uriB));
        assertEquals("/music/b.mp3", service.getFilePath(uriB));
        services.runUntil(() -> !app.getFileStreamPath("B5").exists());
        service.loadIfNotFound("B5");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadAnsweredAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        // The download starts under A6, and switching to B6 saves A6 first. When the answer
        // arrives after the gate opens, it is recorded in A6's saved file and not in B6.
        CountDownLatch gate = new CountDownLatch(1);
        server.serve("/c.mp3", "audio/mpeg", body, 0, gate);
        String uri = server.url("/c.mp3");
        service.setCurrentFile("A6");
        service.downloadFile(uri);
        service.setCurrentFile("B6");
        broadcasts.await(AudioCacheService.BROADCAST_SAVED);

        gate.countDown();
        String path = broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        AudioCacheMap savedA = readSaved("A6");
        assertTrue(savedA.isCached(uri));
        assertEquals(path, savedA.getFilePath(uri));
        assertFalse(service.isCached(uri));
    }
}
