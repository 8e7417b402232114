/*
 * Registers one local broadcast receiver, then starts the cache service's download action with the
 * item's URL as EXTRA_FROM_URI. Download and already-in-cache broadcasts are matched by that URI,
 * and status changes by EXTRA_FILE. Both the success and the failure path call release before the
 * callback. load must come before any answer from broadcasts, and release may be called at any
 * time, more than once.
 */
package com.RalteVik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Fetches a track's file through AudioCacheService and hands it to its callback once downloaded
 * or already in the cache. On failure the callback gets onError and then onLoaded(null). It
 * stops listening once it has answered.
 */
final class MediaLoader {

    interface Callback {
        void onLoaded(LoadedMedia media);

        void onError(String filename, int status);
    }

    /**
     * Passed to onError when the service reports ERROR or CANCELLED for this item's file.
     */
    static final int ERROR_DOWNLOAD_FAILED = -1;
    /**
     * Passed to onError when the URL is null or empty, or the reported path is null or no longer
     * on disk.
     */
    static final int ERROR_NO_SUCH_FILE = -3;

    private final Context context;
    private final AudioItem item;
    private final Callback callback;
    /**
     * True only between registering in load and unregistering in release, so a second release does
     * not unregister twice.
     */
    private boolean listening;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ERROR and CANCELLED end the wait; other states, such as downloading, are
            // ignored and the receiver keeps listening.
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                if (item.file.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
                        && (CacheItem.CacheState.ERROR.name().equals(status)
                        || CacheItem.CacheState.CANCELLED.name().equals(status))) {
                    fail(ERROR_DOWNLOAD_FAILED);
                }
            } else if (item.file.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                if (path == null || !new File(path).exists()) {
                    fail(ERROR_NO_SUCH_FILE);
                } else {
                    // Unregistering before the callback lets the callback start a new loader
                    // without this receiver answering again for the same URL.
                    release();
                    callback.onLoaded(new LoadedMedia(item.file, path));
                }
            }
        }
    };

    MediaLoader(Context context, AudioItem item, Callback callback) {
        this.context = context;
        this.item = item;
        this.callback = callback;
    }

    void load() {
        // Fails before registering, so listening stays false and release has nothing to undo.
        if (item.file == null || item.file.length() == 0) {
            fail(ERROR_NO_SUCH_FILE);
            return;
        }
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        listening = true;
        context.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context,
                AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, item.file));
    }

    /**
     * onError receives only the URL's last path segment, e.g. "b.mp3" from ".../music/b.mp3". It
     * is always followed by onLoaded(null), so a caller that waits on onLoaded hears back on
     * failure too.
     */
    private void fail(int status) {
        release();
        callback.onError(item.file != null ? Uri.parse(item.file).getLastPathSegment() : null,
                status);
        callback.onLoaded(null);
    }

    void release() {
        if (listening) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            listening = false;
        }
    }
}
