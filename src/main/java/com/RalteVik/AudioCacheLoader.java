/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time: the private
 * file named by EXTRA_FILENAME is read with AudioCacheMap.readFrom into a new map sized by
 * AudioCacheService.getDefaultCacheSize, and that map is then registered. Every request ends in
 * exactly one local broadcast of LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.RalteVik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file EXTRA_FILENAME into a new map and registers it under that name.
 * The reply carries the file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.RalteVik.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND =
            "com.RalteVik.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.RalteVik.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_MERGE_AND_DELETE = "com.RalteVik.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(fileName)) {
            // The map has no delete callback. If the file holds more entries than the size,
            // readFrom's puts evict the oldest ones, and their cached files are deleted without
            // any report.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.readFrom(in);
            // The map is registered only after a complete read, so a failed read leaves any
            // earlier registration in place.
            AudioCacheService.registerCache(fileName, cache);
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // A request without the flag is answered with false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
