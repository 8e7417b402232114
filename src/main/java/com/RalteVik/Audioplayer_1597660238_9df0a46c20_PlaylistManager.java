/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through app-local broadcasts. Every status change is also written to
 * private SharedPreferences so that other components can poll it with getStatus. A load reads a
 * file through Playlist.PlaylistFile, rejects it if it is older than the requested maximum age,
 * and publishes the result in the static sharedPlaylist. An expand takes that shared playlist,
 * rebuilds it with Playlist.PlaylistBuilder from string arrays named by resource ids, replaces
 * sharedPlaylist and can then save it, so it depends on an earlier load or setSharedPlaylist.
 * Cancel requests arrive on the main thread and flag the storage and builder objects the worker is
 * using, which is why those fields are volatile.
 */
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
 * An {@link IntentService} subclass for handling playlist-related
 * tasks in a background thread.
 */
public class Audioplayer_1597660238_9df0a46c20_PlaylistManager extends IntentService {
	
	////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Local vars
	//
	////////////////////////////////////////////////////////////////////////////////////////////
	
	// Playlist post-loading/expansion broadcasting
	private LocalBroadcastManager broadcastManager;
	
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Related objects
	private volatile Playlist.PlaylistFile storage;
	/**
	 * Created for each expand on the worker thread and read on the main thread by onStartCommand
	 * and onDestroy to cancel work that is in progress.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Set by a cancel request and not reset anywhere in this class, so it affects every later
	 * request handled by the same service instance.
	 */
	private volatile boolean cancelled;

	////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Playlist management
	//
	////////////////////////////////////////////////////////////////////////////////////////////

	public Audioplayer_1597660238_9df0a46c20_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1597660238_9df0a46c20_PlaylistManager");
	}

	/**
	 * Holds the last playlist that was loaded or expanded. It is static so that it outlives a
	 * service instance, and it is the input of both ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist sharedPlaylist;
	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// No stop reason is set while a save is in progress; a load or other file operation that
		// is still running is marked as cancelled.
		if (status != PlaylistStatus.SAVING
				&& storage != null && (storage.isLoading() || storage.isSaving())) {
			storage.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
		}
		if (builder != null && (builder.isExpanding() || builder.isFinished()))
			builder.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread so that it takes effect while the worker is still
			// busy. The intent is still passed to super below, so it is also queued and later
			// reaches the empty cancel branch of onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Whenever an Intent is dispatched here, it will go through this method
	 * where we have all of its parameters.
	 * 
	 * @param intent The Intent (may be null in certain situations) to start this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, and no status or broadcast is produced.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// The value is in milliseconds; the default is one day.
			final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			final Playlist playlist;
			// A null or empty filename fails before any file access, with ERROR_LOADING and an
			// error broadcast.
			if (filename == null || "".equals(filename)) {
				// Bad filename so we cannot load
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else
				playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked only after the load returns, using three sources: the
			// service flag, the storage object's own state, and any builder left over from an
			// earlier expand.
			if (!cancelled && (storage == null || !storage.isCancelled())
					&& (builder == null || !builder.isCancelled())) {
				// Only do stuff if not cancelled
				if (playlist == null) {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast, so receivers calling getSharedPlaylist see
					// the new playlist.
					sharedPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				// Cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever playlist was last published; with none, it fails at once
			// with ERROR_EXPANDING.
			final Playlist playlist = sharedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// All four ids must be supplied. A missing id stays 0, which is not a valid resource
			// id, so getStringArray throws Resources.NotFoundException.
			final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename still uses the extra, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean save =
					("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			// Try expanding playlist file
			final Playlist newPlaylist;
			// Checked before any resources are read, so a cancel that arrived before this request
			// avoids the build entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources res = getResources();
				if (res != null) {
					builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (builder != null) {
						final String[] filenames = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions =
								res.getStringArray(descriptionsResId);
						final String[] trackTypes =
								res.getStringArray(trackTypesResId);
						// Only the track list comes from the resource arrays; folder, author,
						// artwork and version are carried over from the loaded playlist.
						builder.folder = playlist.folder;
						builder.author = playlist.author;
						builder.artwork = playlist.artwork;
						builder.version = playlist.version;
						newPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes)
								.build();
					} else
						newPlaylist = null;
				} else
					newPlaylist = null;
			} else
				newPlaylist = null;
			// Cancellation takes precedence over a successful build. If the cancel arrived during
			// addTracks, the built playlist is discarded and CANCELLED_EXPANDING is broadcast.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// Cancelled
				broadcastError(null, playlistId);
			} else {
				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcase error
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast, so it already holds the expanded
					// playlist when receivers react.
					AudioService.onPlaylistExpanded(newPlaylist);
					// Broadcast expanding success
					if (newPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (save) savePlaylist(newPlaylist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the current shared playlist. If nothing has been loaded, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = sharedPlaylist;
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			
		}
	}
	
	
	/**
	 * Fully loads a playlist file using a {@link Playlist.PlaylistFile} object and
	 * returns the parsed {@link Playlist} object built.
	 * 
	 * @param filename The filename from which to load and parse the playlist
	 * @param maxAgeMillis The maximum age (in milliseconds) that this file can
	 * be (for example, if the playlist is more than a day old (86400000 milliseconds = 1 day),
	 * it would be considered stale and a "PlaylistStatus.STALE" message would
	 * be issued). To ignore file age, pass 0 as this parameter.
	 * @return The built playlist (or null if no readable playlist found, if playlist seems
	 * stale or if an error occurred)
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		// Kept in the field rather than a local variable so that a cancel or onDestroy on the main
		// thread can set its stop reason during the read.
		storage = new Playlist.PlaylistFile();
		if (storage != null) { try {
			// The clock is read before the file, so the age is measured from the moment the read
			// began.
			final long now = System.currentTimeMillis();
			storage.read(this, filename);
			// A read that was cancelled but did not fail leaves the status at LOADING and returns
			// null; onHandleIntent then sees storage.isCancelled() and sets CANCELLED_LOADING.
			if (!storage.isCancelled() && !storage.hasFailed()) {
					final long fileAge = now - storage.savedAtMillis;
					// With the one-day default of 86,400,000 ms, a file saved two days earlier has
					// fileAge 172,800,000, which is over the limit, so it is STALE and null is
					// returned. A negative age, meaning a save time after now, is also stale. A
					// maxAgeMillis of 0 skips the check.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
			} else if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException e) {
			// Caught before IOException because it is a subclass of IOException; a missing file is
			// reported as NOT_FOUND rather than as an error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}}
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename is rejected with ERROR_SAVING before
		// anything is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast error
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces storage so that onDestroy can tell a save is running and leave it without a
		// stop reason.
		storage = new Playlist.PlaylistFile(playlist);
		if (storage == null) return;
		try {
			storage.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast saved
			broadcastSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast error
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the stored copy in step. broadcastError reads the field, so callers set
	 * the status before broadcasting.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(
				"com.RalteVik.Audioplayer_1597660238_9df0a46c20.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the value is written, which is acceptable because this runs
				// on the worker thread.
				editor.commit();
			}
		}
	}
	/**
	 * Readable from any component through its own context. UNKNOWN is returned when no status has
	 * been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = wrapper.getSharedPreferences(
				"com.RalteVik.Audioplayer_1597660238_9df0a46c20.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * A max age of 0 switches off the staleness check, unlike the one-day default that
	 * onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(final Context c, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audioplayer_1597660238_9df0a46c20_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	private void broadcastSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * The filename and playlist id are added only when non-null, so receivers see the extra as
	 * absent in those cases.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Action and broadcast names share this prefix; extras use a separate, shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.RalteVik.Audioplayer_1597660238_9df0a46c20" + ".PlaylistManager.";
	}
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.RalteVik.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.RalteVik.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.RalteVik.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.RalteVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.RalteVik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.RalteVik.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.RalteVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.RalteVik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.RalteVik.PlaylistManager.extra.STATUS";
	/**
	 * Key of the status entry in this service's preferences file.
	 */
	private static final String STATUS = "STATUS";
}
