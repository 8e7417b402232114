package com.RalteVik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous Playlist task
 * requests in a service on a separate handler thread.
 * <p>
 * With one Playlist to manage at a time, we make all the Actions in this
 * Service "current" and leave the specification of a Playlist out of the Extras.
 */
public class Audioplayer_1597660238_8645bde5de_PlaylistManager extends IntentService
{

    /**
     * Load a Playlist from a file already saved in internal storage.
     */
    private static final String ACTION_LOAD = "com.examplemusic.Audioplayer_1597660238_8645bde5de.PlaylistManager.action.LOAD";
    
    /**
     * Expand the current Playlist, a stripped-down representation, using string array resources.
     */
    private static final String ACTION_EXPAND = "com.examplemusic.Audioplayer_1597660238_8645bde5de.PlaylistManager.action.EXPAND";
    
    /**
     * Save the current Playlist in internal storage.
     */
    private static final String ACTION_SAVE = "com.examplemusic.Audioplayer_1597660238_8645bde5de.PlaylistManager.action.SAVE";

    /**
     * Cancel the current Playlist activity (load, expand or save).
     */
    private static final String ACTION_CANCEL = "com.examplemusic.Audioplayer_1597660238_8645bde5de.PlaylistManager.action.CANCEL";

    /**
     * Every action and broadcast name starts with this prefix plus ".PlaylistManager.", so
     * getActionPrefix() matches all of them.
     */
    private static final String PACKAGE = "com.examplemusic.Audioplayer_1597660238_8645bde5de";
    private static final String PLAYLIST_MANAGER = "com.examplemusic.Audioplayer_1597660238_8645bde5de.PlaylistManager";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Parameters sent to the Service via Intent Extras.

    /**
     * Extra parameter for specifying the pathname of a Playlist to be loaded or saved. Applies to LOAD, EXPAND and SAVE actions.
     */
    private static final String EXTRA_FILENAME = "com.examplemusic.PlaylistManager.extra.FILENAME";

    /**
     * Extra parameter specifying the maximum age in milliseconds that a Playlist may
     * have before it's considered stale. A value 0 or less than 0 indicates that the
     * Playlist is always considered OK. Applies to LOAD action; default value is one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.examplemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Extra parameter for specifying the resource ID of the files array used in a "stripped-down" Playlist. Applies to EXPAND action.
     */
    private static final String EXTRA_FILES_RES_ID = "com.examplemusic.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Extra parameter for specifying the resource ID of the titles array used in a "stripped-down" Playlist. Applies to EXPAND action.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.examplemusic.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Extra parameter for specifying the resource ID of the descriptions array used in a "stripped-down" Playlist. Applies to EXPAND action.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.examplemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Extra parameter for specifying the resource ID of the track types array used in a "stripped-down" Playlist. Applies to EXPAND action.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.examplemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Extra parameter indicating whether or not to save the Playlist to internal storage after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.examplemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Info sent in Broadcasts to anyone who's listening.

    private static final String EXTRA_STATUS = "com.examplemusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.examplemusic.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The preferences file is named after the manager, so getStatus() can read it from any Context
     * without a running service.
     */
    private static final String PREFS_PLAYLIST_MANAGER = PLAYLIST_MANAGER;
    private static final String PREFS_STATUS = "STATUS";

    /**
     * This is static so the playlist outlives a single service instance. IntentService stops
     * itself when its queue drains, and this value stays for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() runs on the worker thread. A cancel must be seen by the worker
     * without locking.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only onStartCommand() sets this, and nothing here clears it. Once set, it applies to every
     * later intent handled by this instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1597660238_8645bde5de_PlaylistManager() {
        super("Audioplayer_1597660238_8645bde5de_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * A running write is never interrupted here. While status is SAVING the loader is left alone,
     * so a half-written file is not produced.
     */
    @Override
    public void onDestroy() {
        // If we're destroying the Service while performing a Load or Expand action, attempt
        // to stop any loading or expansion. Don't stop a Save in progress.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
        }
        if ((expander != null) && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
     * rather than waiting behind the LOAD, EXPAND or SAVE being handled. The intent is still
     * passed to super, which queues it, and onHandleIntent() then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist thisPlaylist = null;
                // A null or empty filename gives ERROR_LOADING with no filename in the broadcast,
                // and currentPlaylist is left unchanged.
                if ((filename != null) && !"".equals(filename)) {
                    thisPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after the read and wins over any result. A Playlist that
                // was read anyway is dropped.
                if (cancelled || ((loader != null) && loader.isCancelled())
                              || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (thisPlaylist == null) {
                    // The status extra tells listeners why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING as set by loadPlaylist().
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    if (thisPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, fresh load.
                        currentPlaylist = thisPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, thisPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Work from a local snapshot, so a setCurrentPlaylist() call made during expansion
                // doesn't change the stub being expanded.
                final Playlist thisPlaylistStub = currentPlaylist;
                String holdPlaylistId = null;
                if (thisPlaylistStub != null) {
                    holdPlaylistId = thisPlaylistStub.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four array IDs are needed. A missing extra leaves 0, and
                // Resources.getStringArray() throws NotFoundException for that ID.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so saving can still be requested.
                // savePlaylist() then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist thisPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, thisPlaylistStub.id);
                    return;
                }
                else if (thisPlaylistStub != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expanded Playlist keeps the stub's id and title, so listeners can
                        // match EXPANDED to the earlier LOADED broadcast by id.
                        expander = new Playlist.PlaylistBuilder(thisPlaylistStub.id, thisPlaylistStub.title);
                        if (expander != null) {
                            String[] filesArray = res.getStringArray(filesResId);
                            String[] titlesArray = res.getStringArray(titlesResId);
                            String[] descriptionsArray = res.getStringArray(descriptionsResId);
                            String[] trackTypesArray = res.getStringArray(trackTypesResId);
                            expander.description = thisPlaylistStub.description;
                            expander.author = thisPlaylistStub.author;
                            expander.category =thisPlaylistStub.category;
                            expander.artworkName = thisPlaylistStub.artworkName;
                            thisPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                                    .build();
                        }
                    }
                }
                // A cancel seen by the builder wins even when build() returned a Playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, holdPlaylistId);
                }
                else {
                    if (thisPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(thisPlaylist);
                        if (thisPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The stub is replaced by the full Playlist before the broadcast is
                            // sent, so receivers that call getCurrentPlaylist() see the expanded
                            // one.
                            currentPlaylist = thisPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, thisPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners get EXPANDED
                        // before SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(thisPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, holdPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no Playlist is current, savePlaylist() reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing; this has been handled by onStartCommand().
            }
        }

    }
	
	/**
	 * Loads a Playlist.
     * @param filename The file pathname for the Playlist.
     * @param maxAgeMilliSecs The maximum age in milliseconds that the Playlist may have before being considered stale.
	 * @return The populated Playlist if successful, otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist thisPlaylist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the read, so slow file access doesn't add to the
                // computed age.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Load was cancelled or destroyed. Don't return a Playlist.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    final long ageMilliSecs = now - loader.savedAtMillis;
                    // A non-positive maximum turns the check off. A negative age means the saved
                    // time is in the future and is treated as stale. Example: with max 86,400,000
                    // and a file saved 90,000,000 ms ago, the status is STALE and null is
                    // returned.
                    if ((maxAgeMilliSecs > 0L) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        thisPlaylist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(thisPlaylist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // The load will fail, but we can handle it gracefully.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return thisPlaylist;
    }

    /**
     * Saves a populated in-memory Playlist to a file in internal storage.
     * @param playlistToSave The Playlist to save.
     * @param filename The file pathname under which to save the Playlist.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        // If any of the parameters are invalid, report an error.
        if ((playlistToSave == null) ||
            (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Status is set to SAVING before the loader field is replaced, so onDestroy() skips
        // cancelling this write.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlistToSave);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Status is kept both in memory, for broadcasts, and in preferences, for the static queries.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref(PREFS_STATUS, newStatus);
    }

    private void writeStatusPref(String fieldName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(fieldName, status.name());
                // commit() writes synchronously, so getStatus() called after this returns sees the
                // new value.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist thisPlaylist) {
        currentPlaylist = thisPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the last persisted status, which can outlive the service. UNKNOWN is returned only
     * if nothing was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper parentContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = parentContext.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            // valueOf() throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper parentContext) {
        return (getStatus(parentContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper parentContext) {
        PlaylistStatus status = getStatus(parentContext);
        return (status == PlaylistStatus.LOADING) || 
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper parentContext) {
        PlaylistStatus status = getStatus(parentContext);
        return (status == PlaylistStatus.SAVING) || 
               (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filenameToLoad) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597660238_8645bde5de_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameToLoad);
        // A max age of 0 turns off the staleness check, so a file loaded through this intent is
        // never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status is always included. Filename and playlist id are added only when they are
     * non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER + ".";
    }

}
