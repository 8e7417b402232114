package com.RalteVik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in a cache file that is not the current one: KEY is marked cached at PATH
 * in the map of AUDIO_CACHE_FILENAME (the registered one, else the one read from its file, else a
 * new one), and that file is written. The reply carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED =
            "com.RalteVik.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.RalteVik.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.RalteVik.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.RalteVik.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.RalteVik.extra.KEY";
    public static final String EXTRA_PATH = "com.RalteVik.extra.PATH";

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(fileName)) {
                    cache.readFrom(in);
                } catch (FileNotFoundException e) {
                    // No file yet: the download is the first entry.
                }
            }
            cache.setFilePath(key, path);
            cache.setCached(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            result = BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(intent);
        broadcast.setComponent(null);
        broadcast.setAction(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
