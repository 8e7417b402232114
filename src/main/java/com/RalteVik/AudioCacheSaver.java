/*
 * Saves a registered cache map to private storage on the IntentService worker thread. onCreate
 * puts the service in the foreground with buildNotification's notification, which
 * AudioCacheUpdater also uses. Each request looks the map up with AudioCacheService.getCache,
 * writes it with writeTo and answers with one local broadcast that carries the file name.
 */
package com.RalteVik;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's private file of that name. Started
 * with startForegroundService, so it runs in the foreground until its queue is done.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.RalteVik.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.RalteVik.AudioCacheSaver.broadcast.ERROR";

    /**
     * This differs from AudioCacheUpdater's ID 2, so the two services' foreground notifications
     * stay distinct.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground work, on the channel AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true).setShowWhen(false).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is called in onCreate, before any request is handled, because a service started
        // with startForegroundService must enter the foreground promptly.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // The result starts as ERROR, so both an unregistered name and a failed write report
        // ERROR.
        String result = BROADCAST_ERROR;
        if (cache != null) {
            // MODE_PRIVATE replaces the file's previous content rather than appending to it.
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                cache.writeTo(out);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
