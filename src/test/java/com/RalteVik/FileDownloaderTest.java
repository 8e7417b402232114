/*
 * Drives FileDownloader through startService against a local TestHttpServer and checks the
 * broadcasts it answers with, recorded by a BroadcastRecorder that listens for all five of its
 * result actions. Each test serves a body, starts a download or cancel intent, waits through the
 * recorder for a result, then checks the target file, the temp file beside it and which other
 * actions came. Each fresh server, service runner and recorder made in setUp is unregistered,
 * destroyed or stopped in tearDown.
 */
package com.RalteVik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private Application app;
    private TestHttpServer server;
    private ServiceRunner services;
    private BroadcastRecorder broadcasts;
    private File out;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // URLs are always taken from server.url, so no test writes this port number into a
        // request.
        server = new TestHttpServer(0);
        services = new ServiceRunner(app);
        broadcasts = new BroadcastRecorder(app, services, FileDownloader.ACTION_DOWNLOADING,
                FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_DOWNLOADED,
                FileDownloader.ACTION_ERROR, FileDownloader.ACTION_CANCELLED);
        // The target file is in the app's cache directory. The request tests check that it exists
        // or is absent, and that a temp file beside it is absent.
        out = new File(app.getCacheDir(), "song.mp3");
    }

    @After
    public void tearDown() {
        broadcasts.unregister();
        services.destroyAll();
        server.stop();
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes for a given length on every run, so a failed
        // comparison repeats.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** The intent AudioCacheService sends, with its own extra to see it carried. */
    private Intent request(String uri, String path) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, path);
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Collections.singletonList("text/html")));
        // FileDownloader does not define this extra. The tests expect it to come back unchanged on
        // the progress and downloaded broadcasts.
        intent.putExtra("com.RalteVik.extra.AUDIO_CACHE_FILENAME", "A");
        return intent;
    }

    @Test
    public void downloadsToPathWithProgressAndRequestExtras() throws Exception {
        // 3 * 1024 * 1024 = 3,145,728 bytes, the figure the last progress broadcast must report.
        byte[] body = randomBytes(3 * 1024 * 1024);
        server.serve("/song.mp3", "audio/mpeg", body);

        app.startService(request(server.url("/song.mp3"), out.getPath()));

        Intent downloaded = broadcasts.await(FileDownloader.ACTION_DOWNLOADED);
        assertEquals(out.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("A", downloaded.getStringExtra("com.RalteVik.extra.AUDIO_CACHE_FILENAME"));
        // Exactly one DOWNLOADING broadcast is expected for the single request.
        assertEquals(1, broadcasts.all(FileDownloader.ACTION_DOWNLOADING).size());
        // The second progress broadcast is treated as the final one. Its byte count and its total
        // must both equal 3,145,728.
        Intent lastProgress = broadcasts.await(FileDownloader.ACTION_PROGRESS, 2);
        assertEquals(body.length, lastProgress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(body.length, lastProgress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals("A", lastProgress.getStringExtra("com.RalteVik.extra.AUDIO_CACHE_FILENAME"));
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
        // After success, no file with DownloadUtil.TEMP_SUFFIX may remain beside the target.
        assertFalse(new File(out.getPath() + DownloadUtil.TEMP_SUFFIX).exists());
    }

    @Test
    public void unacceptableContentTypeIsAnError() {
        // The type carries a charset parameter, yet the request's text/html entry must still
        // reject it, and the error message must name text/html.
        server.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());

        app.startService(request(server.url("/page"), out.getPath()));

        Intent error = broadcasts.await(FileDownloader.ACTION_ERROR);
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(out.exists());
        assertTrue(broadcasts.all(FileDownloader.ACTION_DOWNLOADED).isEmpty());
    }

    @Test
    public void cancelForTheCurrentUriStopsTheDownload() {
        byte[] body = randomBytes(5 * 1024 * 1024);
        CountDownLatch gate = new CountDownLatch(1);
        // The server gets half the body length and a latch. The latch opens only after the cancel
        // has been delivered.
        server.serve("/long.mp3", "audio/mpeg", body, body.length / 2, gate);
        String uri = server.url("/long.mp3");
        app.startService(request(uri, out.getPath()));
        // A first progress broadcast shows the download has begun before the cancel is sent.
        broadcasts.await(FileDownloader.ACTION_PROGRESS);

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        app.startService(cancel);
        // deliver runs the cancel start before countDown releases the server, so the cancel
        // reaches FileDownloader while the download is still open.
        services.deliver();
        gate.countDown();

        // One from the cancel request, one when the worker stops.
        broadcasts.await(FileDownloader.ACTION_CANCELLED, 2);
        // After a cancel, neither the target nor its temp file may exist.
        assertFalse(out.exists());
        assertFalse(new File(out.getPath() + DownloadUtil.TEMP_SUFFIX).exists());
        assertTrue(broadcasts.all(FileDownloader.ACTION_DOWNLOADED).isEmpty());
    }

    @Test
    public void cancelForAnotherUriIsIgnoredAndOneWithoutExtrasIsAnswered() {
        server.serve("/song.mp3", "audio/mpeg", randomBytes(64 * 1024));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);

        app.startService(request(server.url("/song.mp3"), out.getPath()));
        // This cancel names a different URI. It must neither stop the running download nor send
        // CANCELLED.
        app.startService(new Intent(cancel)
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/other.mp3")));
        // A second request for the same URI goes to a different path, so two DOWNLOADED broadcasts
        // are awaited.
        app.startService(request(server.url("/song.mp3"), out.getPath() + ".2"));

        broadcasts.await(FileDownloader.ACTION_DOWNLOADED, 2);
        assertTrue(broadcasts.all(FileDownloader.ACTION_ERROR).isEmpty());
        assertTrue(broadcasts.all(FileDownloader.ACTION_CANCELLED).isEmpty());

        // The bare cancel carries no URI extra. It is sent after both downloads finish and must
        // still be answered with CANCELLED.
        app.startService(cancel);
        broadcasts.await(FileDownloader.ACTION_CANCELLED);
    }

    @Test
    public void requestWithoutTargetPathIsInvalid() {
        // A null target path must give exactly the app's invalid-parameters string. Nothing is
        // served at this URI in this test.
        app.startService(request(server.url("/song.mp3"), null));

        Intent error = broadcasts.await(FileDownloader.ACTION_ERROR);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }
}
