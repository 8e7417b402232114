/*
 * A background service that downloads one URI per queued intent to a file path, using DownloadUtil
 * with a progress callback, and reports each stage through local broadcasts. Every broadcast
 * carries the extras of the request intent plus its own result extras, so receivers can match
 * results to requests. Cancel intents are handled at once in onStartCommand on the main thread,
 * while downloads run one at a time on the worker thread in onHandleIntent. The two threads share
 * the cancelled, currentUri and timestamp fields and the current progress listener, whose flag is
 * passed back to DownloadUtil on each progress call.
 */
package com.RalteVik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Sent as a start intent; it takes effect in onStartCommand, not in the download queue.
     */
    public static final String ACTION_CANCEL = "com.RalteVik.FileDownloader.action.CANCEL";

    /**
     * Request extras read in onHandleIntent; the timestamp extra also lets onStartCommand ignore a
     * cancel older than the running download.
     */
    public static final String EXTRA_FROM_URI = "com.RalteVik.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.RalteVik.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.RalteVik.extra.ACCEPT_HEADER";

    /**
     * Result extras added to the outgoing broadcasts, next to the copied request extras.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.RalteVik.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.RalteVik.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.RalteVik.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.RalteVik.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.RalteVik.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.RalteVik.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Broadcast actions, sent only through the local broadcast manager created in onCreate.
     */
    public static final String ACTION_DOWNLOADING = "com.RalteVik.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.RalteVik.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.RalteVik.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.RalteVik.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.RalteVik.FileDownloader.broadcast.CANCELLED";

    LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes these while onStartCommand reads or writes them on
     * the main thread.
     */
    private volatile boolean cancelled;
    private volatile String currentUri;
    private volatile long timestamp;
    /**
     * Replaced for each download so that a cancel can reach the callback DownloadUtil is currently
     * calling.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes a running download return true from its next progress call, and
        // onHandleIntent then reports it as cancelled.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    long newTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // A cancel counts as old only when both timestamps are set and the cancel is
                    // earlier; for example a download stamped 200 ignores a cancel stamped 150,
                    // while a cancel stamped 0 is never old.
                    boolean cancelIntentIsOld = ((newTimestamp != 0) && (timestamp != 0) && (newTimestamp < timestamp));

                    // A cancel without a URI stops whatever is running; one with a URI must be
                    // non-empty and match the current download, so an empty string never cancels.
                    if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && !cancelIntentIsOld)) {
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        broadcastCancelled(currentUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The superclass queues every intent, cancels included, for onHandleIntent, which skips
        // the cancel ones.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand and is queued only so its start id is stopped.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The error broadcast may carry a null URI when that extra was missing.
        if (currentUri == null || path == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(currentUri, path, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The flag is checked before the result, so a download that returned a file after a cancel
        // is still reported as cancelled.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
        } else if (file != null) {
            broadcastDownloaded(currentUri, file.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (uri == null || path == null)
            return null;

        File out = new File(path);
        // For a directory target the file name comes from the URI; a URI ending in /b.pdf saved to
        // directory d gives d/b.pdf.
        if (out.isDirectory()) {
            String newFileName = URLUtil.guessFileName(uri, null, null);
            if (newFileName == null) {
                // This exception is not caught by the IOException handler below, so it leaves
                // onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            out = new File(out, newFileName);
        }

        // if overwrite flag is not set and the file already exists, we return success
        if (!overwrite && out.exists()) {
            // Such an early return sends no DOWNLOADING or PROGRESS broadcast, yet onHandleIntent
            // still sends DOWNLOADED.
            return out;
        }

        WifiManager.WifiLock wl = null;
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full-mode lock keeps Wi-Fi on during the transfer; without reference counting, the
            // single release in finally frees it however many acquires ran.
            wl = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
            if (wl != null) {
                wl.setReferenceCounted(false);
                try {
                    // If acquiring fails, the download goes ahead without the lock.
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(uri, out.getAbsolutePath(), intent);

            // The listener keeps its own copy of the request intent, whose extras it copies into
            // each progress broadcast.
            progressListener = new DownloadProgressListener(uri, new Intent(intent));
            DownloadUtil.download(uri, out, acceptHeader, unacceptableMimeTypes, progressListener);
            return out;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message can be null, so the error extra can be null too.
            broadcastError(uri, e.getMessage(), intent);
        } finally {
            // Runs on every outcome, including runtime exceptions from the download.
            if ((wl != null) && wl.isHeld()) {
                wl.release();
            }
        }
        return null;
    }

    final class DownloadProgressListener implements DownloadUtil.ProgressCallback {

        private long totalBytes;
        private String fromUri;
        private Intent intent;
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5 percent of the total, but never below 2 MiB: a 100,000,000-byte total
            // gives 5,000,000, a 10,000,000-byte total gives 2,097,152. The double-to-int cast
            // clamps at Integer.MAX_VALUE for very large totals.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts are sent, and true is returned to
            // DownloadUtil.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);

            return cancelled;
        }

    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            // Request extras are copied first, so the URI and path put below replace any
            // same-named request values.
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long bytesProcessed, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytesProcessed);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            // putExtras with an Intent copies that intent's extras, the same as the other helpers
            // do through getExtras.
            intent.putExtras(originalIntent);
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        // This is currentUri when called from onStartCommand, which can be null if no download has
        // started yet.
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }
}
