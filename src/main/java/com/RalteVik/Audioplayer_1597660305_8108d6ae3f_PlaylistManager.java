/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a playlist file, rejects it as
 * stale when its saved time falls outside the allowed age, and publishes it as the current
 * playlist. An expand rebuilds the current playlist with tracks from four string-array resources
 * and can then save it. A save writes the current playlist to a named file. Every status change
 * goes through setStatus, which keeps it in a field and in shared preferences so other components
 * can query it with readStatus and its helpers; a cancel request is handled in onStartCommand and
 * flags the active store and builder.
 */
package com.RalteVik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597660305_8108d6ae3f_PlaylistManager extends IntentService {
    /**
     * Action and broadcast strings share this prefix, and getActionPrefix exposes it to callers;
     * the extra keys use their own, separate prefix.
     */
    private static final String ACTION_PREFIX =
            "com.RalteVik.Audioplayer_1597660305_8108d6ae3f.PlaylistManager.";

    // Client actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extra keys
    private static final String EXTRA_PREFIX = "com.RalteVik.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * When a load intent lacks this extra, MAX_AGE_MILLISECS applies; a value of 0 or below turns
     * the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Broadcast actions
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Error broadcasts always carry the current status name, and carry a filename or playlist id
     * only when one is known.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Settings keys
    private static final String SETTINGS_NAME =
            "com.RalteVik.Audioplayer_1597660305_8108d6ae3f.PlaylistManager";

    /**
     * Key under which setStatus stores the status name in the SETTINGS_NAME preferences.
     */
    private static final String SETTINGS_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int, so the product does not overflow
     * before widening to long.
     */
    private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
     * nothing resets it for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, and read from the main thread by onStartCommand and onDestroy
     * to flag cancellation.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Included by name in error and not-loaded broadcasts, so it must be set before those are
     * sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the current playlist is shared with other code and outlives a destroyed service
     * instance within the same process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audioplayer_1597660305_8108d6ae3f_PlaylistManager () {
        super("Audioplayer_1597660305_8108d6ae3f_PlaylistManager");
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Must be ready before onHandleIntent runs, because every outcome is reported through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // While the status is SAVING, the store is not marked cancelled, so a write in progress is
        // left to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                playlistStore.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isExpanding()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Checked before super.onStartCommand, which only queues the intent behind running work;
        // this lets a cancel take effect at once. The intent is still queued, and onHandleIntent
        // ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // With no max-age extra the 24-hour default applies; createLoadIntent always
                // passes 0, so its loads skip the check.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 0 (or negative) value means do not check age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                // A null or empty filename fails at once with ERROR_LOADING; nothing is read.
                if ((filename == null) || "".equals(filename)) {
                    // Playlist cannot be loaded, giving up.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns, so a cancel that arrives during the read
                    // discards even a successfully built playlist.
                    if (cancelled ||
                            ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see it; the status stays FRESH
                            // from loadPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, as set in loadPlaylist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // This local shadows the static field and holds the playlist that was current when
                // the expand started.
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    // Resource ids default to 0 when the extras are absent.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the extra is true and the filename is not the
                    // empty string; savePlaylist then rejects a null filename with ERROR_SAVING.
                    boolean doSave = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expanded playlist keeps the id and title of the current one,
                                // and the metadata fields below are copied across before the
                                // tracks are added.
                                playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

                                if (playlistBuilder != null) {
                                    final String[] files = resources.getStringArray(filesResourceId);
                                    final String[] titles = resources.getStringArray(titlesResourceId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                    playlistBuilder.description = currentPlaylist.description;
                                    playlistBuilder.subtitle = currentPlaylist.subtitle;
                                    playlistBuilder.artwork = currentPlaylist.artwork;
                                    playlistBuilder.language = currentPlaylist.language;
                                    playlist = playlistBuilder
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // The builder can be cancelled from onStartCommand or onDestroy while build
                    // runs, so a cancel is reported even if a playlist was returned.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // AudioService is told about the expanded playlist before the broadcast,
                        // and the playlist then replaces the current one. An optional save
                        // afterwards moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (doSave) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }
                    // Reached when the resources or the builder yielded no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                }
                broadcastError(null, currentPlaylist != null ? currentPlaylist.id : null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Also set inside savePlaylist; with no current playlist the save ends in
                // ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing
                return;
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds, is not cancelled and passes the age check,
     * setting the matching status as a side effect. A cancelled read returns null without changing
     * the status.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        // Load playlist
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the time the read takes does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.read(this, filename);
                // A cancelled or failed load returns null; a failure sets ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // cancelled or failed
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // With now = 1,000,000,000 and savedAtMillis = 900,000,000, the age is
                    // 100,000,000, which is above 86,400,000, so the result is STALE. A negative
                    // age, where the saved time is in the future, is also treated as stale.
                    long age = now - playlistStore.savedAtMillis;
                    if ((maxAgeMillis > 0) &&
                            ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Populate playlist from store:
                        playlist = playlistStore.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Called after the status becomes FRESH and before the caller sets the
                        // current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Playlist was not found, giving up.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any I/O failure other than a missing file is reported as ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success ends in SAVED and a saved broadcast. A null playlist, a null or empty filename or a
     * write IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist (Playlist inputPlaylist, String filename) {
        if ((inputPlaylist != null) && (filename != null) && !"".equals(filename)) {
            // Setting SAVING here also stops onDestroy from marking this store cancelled
            // mid-write.
            setStatus(PlaylistStatus.SAVING);

            // Persist in a file.
            playlistStore = new Playlist.PlaylistFile(inputPlaylist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so any broadcast that follows reports the new status; it is then
     * persisted for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(SETTINGS_STATUS, status);
    }


    private void persistStatus (String settingsKey, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)  {
                editor.putString(settingsKey, status.name());
                // commit writes synchronously, so the new value is stored by the time setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. Otherwise valueOf parses the stored name,
     * which persistStatus always writes from an enum constant.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

        if ((settings != null) && settings.contains(SETTINGS_STATUS)) {
            status =  PlaylistStatus.valueOf(
                    settings.getString(SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding (ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The intent names this service explicitly; because the max age is 0, loads started with it
     * never end as STALE.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1597660305_8108d6ae3f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the age is not checked.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved (String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is read from the field at send time, so callers set the failure status
     * before calling this.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
