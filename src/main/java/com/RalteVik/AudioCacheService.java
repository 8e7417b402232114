/*
 * Keeps a cache of downloaded audio keyed by URI string, starts and tracks downloads, and saves or
 * loads the cache through separate helper services, reporting each outcome as a local broadcast.
 * Requests arrive as start intents or as direct calls after binding. The work goes out as intents
 * to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their replies
 * come back to four inner receivers that onCreate registers. The live map is held in the cache
 * field and also in the static caches registry under its backing file name. savingFileName and
 * loadingFileName allow one save and one load per name at a time, and activeDownloads counts
 * holders of the foreground notification, so each startForegroundNotification must be matched by
 * exactly one finishDownload.
 */
package com.RalteVik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is both started and bound: onStartCommand dispatches the ACTION_ constants, and
 * onBind returns a ServiceBinder wrapping this instance so callers can use the public methods
 * directly.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    // Intent actions
    public static final String ACTION_START = "com.RalteVik.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.RalteVik.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.RalteVik.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.RalteVik.AudioCache.action.SET_ITEM";
    /**
     * ACTION_DOWNLOAD and ACTION_DELETE both take their URI from EXTRA_FROM_URI, not from
     * EXTRA_FILE.
     */
    public static final String ACTION_DOWNLOAD = "com.RalteVik.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.RalteVik.AudioCache.action.DELETE";

    // Intent broadcasts
    public static final String BROADCAST_STATUS_CHANGE = "com.RalteVik.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process get them,
     * and each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = "com.RalteVik.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.RalteVik.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.RalteVik.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.RalteVik.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.RalteVik.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "com.RalteVik.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.RalteVik.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.RalteVik.AudioCache.broadcast.CANCELLED";

    // Intent extras
    public static final String EXTRA_FILENAME = "com.RalteVik.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.RalteVik.extra.STATUS";
    public static final String EXTRA_TOTAL_BYTES = "com.RalteVik.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.RalteVik.extra.PROGRESS_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.RalteVik.extra.ERROR_MESSAGE";
    public static final String EXTRA_TO_PATH = "com.RalteVik.extra.TO_PATH";
    public static final String EXTRA_FROM_URI = "com.RalteVik.extra.FROM_URI";
    public static final String EXTRA_FILE = "com.RalteVik.extra.FILE";
    /**
     * When true, ACTION_SAVE_CACHE starts a save only if a status change is newer than the last
     * confirmed save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.RalteVik.extra.ONLY_IF_CHANGED";

    /**
     * Package-private so the inner receivers can send their own broadcasts through it.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the save in flight, or empty when none; startSave skips the same name again until a
     * saver reply clears it.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or empty; set by startLoad and cleared by loader replies that
     * match it.
     */
    private String loadingFileName;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose download this instance started or saw begin; reset to null once the last one is
     * removed, so every read checks for null.
     */
    private Set<String> downloadingFiles;
    /**
     * Open holds on the foreground notification: raised by startForegroundNotification and lowered
     * by finishDownload, which removes the notification when the count reaches zero.
     */
    private int activeDownloads;
    /**
     * Built lazily and reused, so progress updates replace the same notification rather than
     * stacking new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Backing file name of the live map, empty until setCurrentFile; it is the default name for
     * save and load and tags download intents so replies can be matched to a map.
     */
    private String currentFileName = "";
    /**
     * A non-empty value is loaded once the running save replies, whether it succeeded, was
     * cancelled or failed; startLoad clears it when it loads that name.
     */
    private String pendingLoadFileName = "";

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Handed to every map the service creates or adopts; the map reports a delete as success,
     * which becomes a DELETED broadcast, or as failure, which becomes an ERROR broadcast naming
     * the key.
     */
    private AudioCacheMap.CacheCallback deleteCallback = (fileName, key, isDeleted) -> {
        if (isDeleted) {
            notifyDeleted(fileName, key);
        } else {
            notifyErrorMessage(fileName,
                    getString(R.string.unable_to_delete_file, key));
        }
    };
    /**
     * Created by the field initializer before onCreate runs; onCreate still rebuilds it if it is
     * null or the EMPTY sentinel.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
    private StatusListener listener;

    /**
     * Static, so the registry outlives any one service instance; it is created lazily by
     * registerCache as a ConcurrentHashMap and maps each file name to its map.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Attached to every map made current, each status change stamps lastChangeTime, which makes
     * hasPendingChanges true, sends STATUS_CHANGE, and forwards the change to the optional
     * listener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void statusChanged(String key, CacheItem.CacheState status) {
            updateLastChangeTime();
            notifyStatusChange(key, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.statusChanged(key, status);
            }
        }
    };

    /**
     * Both times are wall-clock milliseconds. Example: a change at 1000 and a confirmed save at
     * 1500 leave nothing pending; a further change at 1600 makes a save due again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. The id "audio_cache" must match the channel
        // id used in getNotificationBuilder, or the download notification has no channel on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so
            // repeated progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Rebuilds the map when it was cleared or left as the EMPTY sentinel, so every later
        // method can work on a real map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }

        // Without this listener, status changes would not stamp lastChangeTime, and saveIfChanged
        // would never see pending changes.
        this.cache.statusListener = this.cacheStatusListener;

        // Each receiver is registered only while its field is null, so a repeated onCreate cannot
        // register it twice; onDestroy unregisters all four and nulls the fields.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter(
                    "com.RalteVik.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.RalteVik.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.RalteVik.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.RalteVik.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.RalteVik.FileDownloader.broadcast.ERROR");
            // Every filter asks for CATEGORY_DEFAULT, and the broadcasts this class sends add the
            // same category.
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver,
                        downloaderIntentFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter(
                    "com.RalteVik.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.RalteVik.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.RalteVik.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverIntentFilter);
                // Starts with an empty name so the first startSave is not mistaken for a repeat.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter(
                    "com.RalteVik.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.RalteVik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.RalteVik.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.RalteVik.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderIntentFilter);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter(
                    "com.RalteVik.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.RalteVik.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.RalteVik.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver,
                        updaterIntentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is read without a null check; START_NOT_STICKY below means the system does
        // not restart the service with a null intent after killing it.
        String action = intent.getAction();

        // ACTION_START only brings the service up, and onCreate does the setup.
        if (action.equals(ACTION_START)) {
            // Do nothing
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFileName; if both are empty, startSave
            // gets an empty or null name and does nothing.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null
                    && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // Without ONLY_IF_CHANGED the save is always requested; with it the save needs
            // hasPendingChanges to be true.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null
                    && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // startLoad ignores empty names and a name that is already loading.
            startLoad(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uriString = intent.getStringExtra(EXTRA_FROM_URI);
            // The OVERWRITE extra skips the check for an existing cached copy, and the AUTOPLAY
            // extras are passed on to the downloader.
            boolean overwrite = intent.getBooleanExtra("com.RalteVik.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.RalteVik.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.RalteVik.extra.AUTOPLAY_INTENT");
            startDownload(uriString, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Every call adds a hold, even when a notification is already showing. startForeground reuses
     * one notification id, so later calls replace the notification instead of adding one.
     */
    private void startForegroundNotification(Notification notif) {
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notif);
    }

    /**
     * Saves under currentFileName; when that name is empty, startSave does nothing.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(this.currentFileName, this.cache);
        }
    }

    /**
     * Save the current cache in the background
     *
     * @param fileName Name of the file that will be used for the backup
     */
    private void saveCache(String fileName) {
        startSave(fileName, this.cache);
    }

    /**
     * The map is registered under the name before the saver starts, so getCache can return it by
     * that name. A second request for a name already being saved is dropped until the saver
     * replies. ContextCompat starts the saver as a foreground service on API 26 and later.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(
                this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            // Cleared again by AudioCacheSaverReceiver when a SAVED, CANCELLED or ERROR reply
            // arrives for this name.
            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Asynchronously load saved files and restore it as a current cache
     *
     * @param fileName Name of the file that will be loaded
     */
    final void startLoad(String fileName) {
        // A repeat request for a name that is already loading is dropped. The loader's LOADED,
        // CANCELLED, FILE_NOT_FOUND or ERROR reply is matched against loadingFileName.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.loadingFileName = fileName;
            this.startService(intent);
            if (fileName.equals(this.pendingLoadFileName)) {
                this.pendingLoadFileName = "";
            }
        }
    }

    /**
     * A null map removes the entry for that name, and null or empty names are ignored. The
     * registry is created on first use.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.caches != null) {
                if (cache != null) {
                    AudioCacheService.caches.put(fileName, cache);
                } else {
                    AudioCacheService.caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or before any registration.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && AudioCacheService.caches != null) {
            cache = AudioCacheService.caches.get(fileName);
        }
        return cache;
    }

    /**
     * fileName must not be null; an empty name does nothing. Names flagged in the
     * "AudioCacheService" preferences as "notfound_" plus the name are skipped, as is the current
     * file. The loader is asked with MERGE_AND_DELETE, so its LOADED reply goes to mergeAndDelete.
     * loadingFileName is not set, so this request is not de-duplicated. Example: with
     * "notfound_old" true, loadIfNotFound("old") sends nothing.
     */
    public final void loadIfNotFound(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName != null && fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra("com.RalteVik.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * With no map registered for fileName, a new map is created, registered and filled by
     * startLoad. Its LOADED reply calls this again with merge true. A registered map is adopted
     * and takes over both callbacks. With merge, the outgoing entries are merged into the new or
     * adopted map first, which is skipped when it is the same object.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            AudioCacheMap oldCache = this.cache;
            // The new map starts empty and takes the outgoing entries only when merge is set;
            // otherwise the old entries stay with the old map, which is still registered under its
            // own name.
            this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            if (merge && oldCache != null) {
                this.cache.merge(oldCache);
            }
            this.cache.statusListener = this.cacheStatusListener;
            // The map is registered before the load starts, so the LOADED reply's second
            // switchCache call finds it and adopts it instead of creating another map.
            registerCache(fileName, this.cache);
            startLoad(fileName);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = this.cacheStatusListener;
            if (merge && this.cache != null && newCache != this.cache) {
                newCache.merge(this.cache);
            }
            this.cache = newCache;
        }
        // Set in both branches so that loader and downloader replies tagged with this name are
        // recognised as belonging to the live map.
        this.currentFileName = fileName;
    }

    /**
     * fileName must not be null, and an empty name or the current name does nothing. When a file
     * was already current, its map is registered and saved under the old name, then the new map is
     * switched in without merging. When no file was current yet, entries gathered so far are
     * merged into the new file's map. Example: current "" with three entries, setCurrentFile("a")
     * carries all three into "a"; current "a", setCurrentFile("b") saves "a" and leaves "b"
     * without them.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    registerCache(this.currentFileName, this.cache);
                    saveCache(this.currentFileName);
                } else {
                    switchCache(fileName, true);
                    return;
                }
            }
            switchCache(fileName, false);
        }
    }

    /**
     * True only when some status change happened after the last SAVED reply; both times start at
     * zero, so a fresh instance has nothing pending.
     */
    private boolean hasPendingChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void markDownloading(String uriString) {
        if (this.downloadingFiles == null) {
            this.downloadingFiles = new ArraySet<>();
        }
        this.downloadingFiles.add(uriString);
    }

    /**
     * Safe to call with a null URI or before any download was tracked, and returns false in both
     * cases.
     */
    final boolean isDownloading(String uriString) {
        return this.downloadingFiles != null && uriString != null && this.downloadingFiles.contains(
                uriString);
    }

    /**
     * Downloads without overwrite or autoplay, so a cached file that still exists is reused.
     */
    public final boolean downloadFile(String uriString) {
        return startDownload(uriString, false, false, null);
    }

    /**
     * Created once for the "audio_cache" channel. Each caller sets the content text before build,
     * which replaces the previous text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the uri is already downloading, when a cached copy still exists on disk
     * (state READY plus ALREADY_IN_CACHE), or when the downloader was started. Returns false for a
     * null or empty uri, no cache, or unavailable storage. The foreground notification is shown
     * before any of these checks and released again when no download is started.
     */
    public final boolean startDownload(String uriString, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        // Starts true so a URI already downloading returns true without taking another
        // notification hold.
        boolean started = true;
        if (!isDownloading(uriString)) {
            // The hold is taken before any check, so every path below must either call
            // finishDownload or leave the hold to the receivers that handle this download's reply.
            Notification notif = getNotificationBuilder().setContentText("").build();
            startForegroundNotification(notif);
            started = false;
            if (this.cache != null && uriString != null && uriString.length() > 0) {
                // A cached entry is reused only if its file still exists; otherwise the code falls
                // through and downloads again into a newly generated path.
                if (!overwrite && this.cache.isCached(uriString)) {
                    String path = this.cache.getFilePath(uriString);
                    File file = new File(path);
                    if (file.exists()) {
                        this.cache.setState(uriString, CacheItem.CacheState.READY);
                        notifyAlreadyInCache(uriString, path);
                        finishDownload();
                        return true;
                    }
                }
                // When storage is unavailable, started stays false and the hold is released below.
                if (StorageUtils.isStorageAvailable()) {
                    this.cache.setState(uriString, CacheItem.CacheState.QUEUED);
                    // Creates the cache directory tree when missing, before the downloader writes
                    // into it.
                    new File(this.cache.getDirectory()).mkdirs();
                    // The generated path is stored in the map first, and getFilePath reads it back
                    // for the intent.
                    String downloadingPath = this.cache.generateFilePath(uriString);
                    this.cache.setFilePath(uriString, downloadingPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uriString);
                    intent.putExtra(EXTRA_TO_PATH, this.cache.getFilePath(uriString));
                    intent.putExtra("com.RalteVik.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.RalteVik.extra.AUTOPLAY", autoplay);
                    // Tags the request with the current file name so FileDownloaderReceiver can
                    // tell whether the reply belongs to the live map even after a switch.
                    intent.putExtra("com.RalteVik.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    intent.putExtra("com.RalteVik.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.RalteVik.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the existing cached copy above is reused.
                    intent.putExtra("com.RalteVik.extra.OVERWRITE", false);
                    // text/html is sent as the one unacceptable MIME type for this download.
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.RalteVik.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptable);
                    this.startService(intent);
                    started = true;
                    // Marked after the downloader starts, so isDownloading is true for repeat
                    // calls and for the reply receivers.
                    markDownloading(uriString);
                }
            }
            if (!started) {
                finishDownload();
            }
        }
        return started;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry gets a CANCEL request; the downloader's CANCELLED reply,
     * handled in FileDownloaderReceiver, sets the state and releases the hold.
     */
    public final void cancelDownload(String uriString) {
        if (this.cache != null && uriString != null && uriString.length() > 0) {
            CacheItem.CacheState downloadState = this.cache.getState(uriString);
            if (downloadState == CacheItem.CacheState.QUEUED || downloadState
                    == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.RalteVik.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uriString);
                intent.putExtra("com.RalteVik.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.RalteVik.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached, before the asynchronous delete finishes and even if
     * it later fails. Returns false for no map, a null or empty key, unavailable storage, or an
     * uncached key. If the file still exists, FileDeleteTask removes it and its callback updates
     * the map and broadcasts. If the file is already gone, the entry is reset without a broadcast.
     * If the path is empty, nothing changes.
     */
    public final boolean deleteCache(String uriString) {
        if (this.cache != null && uriString != null && uriString.length() > 0
                && StorageUtils.isStorageAvailable()) {
            if (this.cache.isCached(uriString)) {
                String path = this.cache.getFilePath(uriString);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // The callback runs after the task finishes and reads the
                                    // cache field at that time.
                                    AudioCacheService.this.cache.setCached(uriString, false);
                                    AudioCacheService.this.cache.setState(uriString,
                                            CacheItem.CacheState.READY);
                                    notifyDeleted(uriString, path);
                                } else {
                                    notifyErrorMessage(uriString,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        this.cache.setCached(uriString, false);
                        this.cache.setState(uriString, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These accessors fall back to an empty string, false or CacheItem.empty() when the map is
     * null, as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        String path = "";
        if (this.cache != null) {
            path = this.cache.getDirectory();
        }
        return path;
    }

    public final CacheItem getCacheItem(String uriString) {
        CacheItem item;
        if (this.cache != null) {
            item = this.cache.getItem(uriString);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * isReady asks the map's contains, while isCached asks isCached; they are different queries
     * and can disagree for the same key.
     */
    public final boolean isReady(String uriString) {
        boolean ready = false;
        if (this.cache != null) {
            ready = this.cache.contains(uriString);
        }
        return ready;
    }

    public final boolean isCached(String uriString) {
        boolean cached = false;
        if (this.cache != null) {
            cached = this.cache.isCached(uriString);
        }
        return cached;
    }

    /**
     * Pinning is stored as the map's cached flag, the same flag that deleteCache clears.
     */
    public final void setPinned(String uriString, boolean pinned) {
        if (this.cache != null) {
            this.cache.setCached(uriString, pinned);
        }
    }

    public final void setProgress(String uriString, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uriString, progress);
        }
    }

    public final void setState(String uriString, CacheItem.CacheState newState) {
        if (this.cache != null) {
            this.cache.setState(uriString, newState);
        }
    }

    public final void setProgressAndState(String uriString, int progress,
            CacheItem.CacheState newState) {
        if (this.cache != null) {
            this.cache.setProgressAndState(uriString, progress, newState);
        }
    }

    public final String getFilePath(String uriString) {
        String filePath = "";
        if (this.cache != null) {
            filePath = this.cache.getFilePath(uriString);
        }
        return filePath;
    }

    public final String getTempPath(String uriString) {
        String tempPath = "";
        if (this.cache != null) {
            tempPath = this.cache.getTempPath(uriString);
        }
        return tempPath;
    }

    /**
     * Receivers are unregistered first, so no helper reply reaches a destroyed instance. Resetting
     * savingFileName lets saveIfChanged request a save even if one for the same name was already
     * running. The callbacks are then detached because the map can stay in the static registry
     * after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for clients that bind again later.
        return true;
    }

    /**
     * The status is sent as the enum constant's name, so receivers can rebuild it with valueOf.
     */
    private void notifyStatusChange(String uriString, CacheItem.CacheState status) {
        Intent broadcast = new Intent(BROADCAST_STATUS_CHANGE);
        broadcast.setAction(BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, uriString);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * DOWNLOADED, ALREADY_IN_CACHE and DELETED all carry the URI in EXTRA_FROM_URI and the file
     * path in EXTRA_TO_PATH.
     */
    final void notifyDownloaded(String uriString, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    private void notifyAlreadyInCache(String uriString, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    final void notifyLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    final void notifyCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    final void notifyDeleted(String uriString, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Unlike notifyErrorMessage, this sends an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
     */
    final void notifyError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    final void notifyErrorMessage(String uriString, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, uriString);
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Stores the "notfound_" flag that loadIfNotFound checks; apply writes asynchronously. Nothing
     * in this class clears the flag, so the name stays skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private void updateLastChangeTime() {
        this.lastChangeTime = System.currentTimeMillis();
    }

    private void updateLastSaveTime() {
        this.lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Works only for a registered file other than the current one and returns false otherwise. The
     * registered map gets the current entries and becomes the live map, and it is registered under
     * currentFileName. Its own file is deleted, its name is flagged as not found, and it is
     * removed from the registry. Example: current "main", mergeAndDelete("old") leaves "old"'s map
     * holding both sets of entries under "main", deletes file "old" and sets "notfound_old".
     */
    private boolean mergeAndDelete(String fileName) {
        boolean merged = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFileName)) {
            AudioCacheMap cache = getCache(fileName);
            if (cache != null) {
                cache.deleteCallback = this.deleteCallback;
                cache.statusListener = this.cacheStatusListener;
                if (cache != this.cache && this.cache != null) {
                    cache.merge(this.cache);
                }
                this.cache = cache;
                registerCache(this.currentFileName, this.cache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = this.getFileStreamPath(fileName);
                final String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // The result of removing the merged file is not needed
                        }
                    }).execute(absolutePath);
                }
                markNotFound(this, fileName);
                registerCache(fileName, null);
                merged = true;
            }
        }
        return merged;
    }

    /**
     * Resets the set to null when it becomes empty, which matches the lazy creation in
     * markDownloading.
     */
    private void removeDownloading(String uriString) {
        if (this.downloadingFiles != null) {
            this.downloadingFiles.remove(uriString);
            if (this.downloadingFiles.isEmpty()) {
                this.downloadingFiles = null;
            }
        }
    }

    /**
     * The count is clamped at zero, so an extra call cannot leave it negative. Example: two
     * downloads give a count of 2; the first finish leaves 1 and the notification stays, and the
     * second brings it to 0, saves pending changes and removes the notification.
     */
    private void finishDownload() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Hands a download finished for a map other than the live one to AudioCacheUpdater. The
     * downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied, and then the file
     * name, key and path are set. Nothing is sent for an empty file name, URI or path.
     */
    private void startUpdater(String fileName, String uriString, String filePath, Intent intent) {
        if (fileName == null || fileName.isEmpty()) {
            return;
        }

        if (uriString == null || uriString.isEmpty()) {
            return;
        }

        if (filePath != null && !filePath.isEmpty()) {
            Intent updaterIntent = new Intent("com.RalteVik.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.RalteVik.extra.AUDIO_CACHE_FILENAME", fileName);
            updaterIntent.putExtra("com.RalteVik.extra.KEY", uriString);
            updaterIntent.putExtra("com.RalteVik.extra.PATH", filePath);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Takes the part after the last '/', or after the last '\' only when there is no '/'. Example:
     * "/a/b/song.mp3" gives "song.mp3", "x\y.ogg" gives "y.ogg", "song" gives "song", and null
     * gives "".
     */
    private static String getFileNameFromPath(String path) {
        String name = "";
        if (path == null) {
            return name;
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            name = path.substring(pos + 1);
        } else {
            name = path;
        }
        return name;
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Replies for any name other than savingFileName are ignored. Each of the three outcomes
     * clears the guard and starts a pending load. Only SAVED stamps lastSaveTime, so after a
     * cancel or error the changes are still pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.RalteVik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    updateLastSaveTime();
                    notifySaved(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null
                            && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        startLoad(AudioCacheService.this.pendingLoadFileName);
                        // Cleared here as well because startLoad leaves it set when it skips a
                        // name that is already loading.
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.RalteVik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    notifyCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null
                            && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        startLoad(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.RalteVik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    notifyError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null
                            && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        startLoad(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
        }

        private void notifySaved(String fileName) {
            Intent broadcast = new Intent();
            broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE goes to mergeAndDelete. A plain LOADED is applied only if its
     * name is still current, so a load finishing after the user switched files does not replace
     * the live map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.RalteVik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.RalteVik.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean loadSucceeded = mergeAndDelete(fileName);
                        if (loadSucceeded) {
                            updateLastChangeTime();
                            notifyLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // With merge true, the map registered for this name takes the entries the
                        // live map gained while the load was running; when they are the same map,
                        // the merge is skipped.
                        switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingLoadFileName)) {
                            AudioCacheService.this.pendingLoadFileName = "";
                        }
                        updateLastChangeTime();
                        notifyLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.RalteVik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cancelledFileName != null && cancelledFileName.equals(
                        AudioCacheService.this.loadingFileName)) {
                    notifyCancelled(cancelledFileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.RalteVik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file from a merge request is remembered so loadIfNotFound stops asking
                // for it; for a normal load, only the load in flight gets an error broadcast.
                String notFoundfileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.RalteVik.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, notFoundfileName);
                } else {
                    if (notFoundfileName != null && notFoundfileName.equals(
                            AudioCacheService.this.loadingFileName)) {
                        notifyError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.RalteVik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.RalteVik.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Do nothing
                } else {
                    if (fileName != null && fileName.equals(
                            AudioCacheService.this.loadingFileName)) {
                        notifyError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updates for downloads finished under another cache file. The hold is released only
     * when this instance tracked the URI, so the count is not lowered twice for one download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.RalteVik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uriString = intent.getStringExtra("com.RalteVik.extra.KEY");
                if (uriString != null && uriString.length() > 0) {
                    String path = intent.getStringExtra("com.RalteVik.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.RalteVik.extra.AUTOPLAY",
                            false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.RalteVik.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // CanceledException means the PendingIntent can no longer be sent;
                                // autoplay is then skipped and the reply is still processed.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // Do nothing
                            }
                        }
                    }
                    if (isDownloading(uriString)) {
                        removeDownloading(uriString);
                        notifyDownloaded(uriString, path);
                        finishDownload();
                    } else {
                        notifyDownloaded(uriString, path);
                    }
                }
            } else if ("com.RalteVik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra("com.RalteVik.extra.KEY");
                if (uriString != null && uriString.length() > 0) {
                    boolean isDownloading = isDownloading(uriString);
                    if (isDownloading) {
                        removeDownloading(uriString);
                        finishDownload();
                    }
                }
            } else if ("com.RalteVik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("com.RalteVik.extra.KEY");
                if (uriString != null && uriString.length() > 0) {
                    if (isDownloading(uriString)) {
                        removeDownloading(uriString);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * fileInCurrentCache is true when the reply carries the live map's file name. Replies for
     * other files are still applied when the live map contains the URI. The first if stands alone,
     * but an intent has one action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.RalteVik.extra.AUDIO_CACHE_FILENAME");
            boolean fileInCurrentCache = cacheKey != null && cacheKey.equals(
                    AudioCacheService.this.currentFileName);
            if ("com.RalteVik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    // Tracking the URI here also covers downloads this instance did not start, so
                    // their finish, cancel or error releases a hold.
                    if (fileInCurrentCache || AudioCacheService.this.cache.contains(uriString)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.cache.setState(uriString,
                                CacheItem.CacheState.DOWNLOADING);
                        markDownloading(uriString);
                        notifyDownloading(uriString, path);
                    }
                }
            }
            if ("com.RalteVik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (fileInCurrentCache || AudioCacheService.this.cache.contains(uriString)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.cache.setCached(uriString, true);
                        AudioCacheService.this.cache.setState(uriString,
                                CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.RalteVik.extra.AUTOPLAY",
                                false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.RalteVik.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    // Do nothing
                                }
                            }
                        }
                        // Computed before removeDownloading, because isDownloading is false once
                        // the URI is removed.
                        boolean handleDownload = fileInCurrentCache || isDownloading(uriString);
                        removeDownloading(uriString);
                        notifyDownloaded(uriString, path);
                        if (handleDownload) {
                            finishDownload();
                        }
                    }
                    // This can run together with the block above: a reply tagged for another file
                    // whose URI is also in the live map updates both. A null tag makes
                    // startUpdater return at once.
                    if (!fileInCurrentCache) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(cacheKey, uriString, filePath, intent);
                    }
                }
            } else if ("com.RalteVik.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (fileInCurrentCache || AudioCacheService.this.cache.contains(uriString)) {
                        // Byte counts are narrowed to int for setProgress. If TOTAL_BYTES is
                        // missing, both values are 0, which shows no progress bar.
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = (path != null) ? AudioCacheService.getFileNameFromPath(
                                path) : "";
                        Notification notif = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Reuses the foreground notification id, so the progress replaces that
                        // notification.
                        AudioCacheService.this.notificationManager.notify(
                                R.id.audio_download_notification, notif);
                    }
                }
            } else if ("com.RalteVik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (fileInCurrentCache || AudioCacheService.this.cache.contains(uriString)) {
                        AudioCacheService.this.cache.setState(
                                uriString, CacheItem.CacheState.CANCELLED);
                        // The hold is released only for the live map's download or a tracked URI,
                        // which matches where it was taken.
                        boolean handleDownload =
                                fileInCurrentCache || isDownloading(uriString);
                        if (handleDownload) {
                            removeDownloading(uriString);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.RalteVik.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (fileInCurrentCache || AudioCacheService.this.cache.contains(uriString)) {
                        AudioCacheService.this.cache.setState(
                                uriString, CacheItem.CacheState.ERROR);
                        // The downloader's message is passed on when present; otherwise a generic
                        // error is sent with an empty file.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.notifyErrorMessage(uriString, errorMessage);
                        } else {
                            notifyError();
                        }
                        boolean handleDownload =
                                fileInCurrentCache || isDownloading(uriString);
                        if (handleDownload) {
                            removeDownloading(uriString);
                            finishDownload();
                        }
                    }
                }
            }
        }

        /**
         * Sent only for replies that the DOWNLOADING branch accepts, after the state is set to
         * DOWNLOADING.
         */
        private void notifyDownloading(String uriString, String path) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
            broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
        }

    }
}
