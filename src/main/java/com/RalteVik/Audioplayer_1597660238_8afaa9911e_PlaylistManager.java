/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each status change is kept in a volatile
 * field and also written to private SharedPreferences, so the static helpers can query it from
 * other components. A playlist that loads or expands successfully becomes the static current
 * playlist, which later EXPAND and SAVE requests read. A CANCEL intent is handled in
 * onStartCommand on the main thread, so it can flag the store or expander in use while queued work
 * is still running.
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

public class Audioplayer_1597660238_8afaa9911e_PlaylistManager extends IntentService {
	/**
	 * Written only through setStatus, which also persists it. The error broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The PlaylistFile for the load or save in progress, replaced on each call. The main thread
	 * sets its stop reason on cancel or destroy, so it is volatile.
	 */
	private volatile Playlist.PlaylistFile store;
	/**
	 * Builder for the expansion in progress. The main thread may cancel it while the worker
	 * builds.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by CANCEL and never cleared in this class, so it lasts for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives any one service instance. It is set after a successful load or
	 * expansion and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audioplayer_1597660238_8afaa9911e_PlaylistManager() {
		super("Audioplayer_1597660238_8afaa9911e_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below needs this, so no intent can be handled before onCreate runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An unfinished load or save has its stop reason set to CANCELLED, except while status is
		// SAVING, when the store is left alone.
		if (this.status != PlaylistStatus.SAVING &&
			this.store != null && (store.isLoading() || store.isSaving())) {
			store.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
		}
		// A pending or running expansion is cancelled so the builder stops.
		if (this.expander != null && (expander.isPending() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind queued work.
        if (intent != null) {
			String action = intent.getAction();
			if ("com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.store != null) {
					store.stopReason = Playlist.PlaylistFile.StopReason.CANCELLED;
				}
				if (this.expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
        }
        // The CANCEL intent is still queued as well; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
	    	String action = intent.getAction();
	    	if ("com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager.action.LOAD".equals(action)) {
	    		// LOADING is persisted before validation, so readStatus reports a load even for a
	    		// request that fails straight away.
	    		this.setStatus(PlaylistStatus.LOADING);
	    		String filename = intent.getStringExtra("com.RalteVik.PlaylistManager.extra.FILENAME");
				// The default is one day when the extra is absent. createLoadIntent passes 0,
				// which turns off the age check in loadPlaylist.
				long maxAge = intent.getLongExtra("com.RalteVik.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		    	if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
		    	}
		    	
		    	Playlist p = loadPlaylist(filename, maxAge);
		    	// Cancellation from any of three sources wins over a playlist that did load.
		    	if (this.cancelled || 
					(this.store != null && this.store.isCancelled()) ||
		    		(this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
		    	}
		    	
		    	if (p != null) {
	    			if (p != null) {
						Intent i = new Intent();
						i.setAction("com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers can read
						// it at once.
						setCurrentPlaylist(p);
						i.putExtra("com.RalteVik.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.RalteVik.PlaylistManager.extra.PLAYLIST_ID", p.id);
						broadcastManager.sendBroadcast(i);
	    			}
		    		return;
		    	}
		    	
				// A null playlist without cancellation leaves STALE, NOT_FOUND or ERROR_LOADING
				// from loadPlaylist, and that status name is sent with the broadcast.
				Intent i = new Intent();
				i.setAction("com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.RalteVik.PlaylistManager.extra.STATUS", this.status.name());
				i.putExtra("com.RalteVik.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
	    		return;
	    	}

	    	if ("com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager.action.EXPAND".equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Snapshot of the static playlist, so a concurrent change does not affect this
		    	// expansion.
		    	Playlist model = currentPlaylist;
		    	if (model == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		this.broadcastError(null, null);
		    		return;
		    	}
		    	String modelID = model.id;
				int	filesId = intent.getIntExtra("com.RalteVik.PlaylistManager.extra.FILES_RES_ID", 0);
				int	titlesId = intent.getIntExtra("com.RalteVik.PlaylistManager.extra.TITLES_RES_ID", 0);
				int	descId = intent.getIntExtra("com.RalteVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int	typesId = intent.getIntExtra("com.RalteVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String outputFilename = intent.getStringExtra("com.RalteVik.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean saveAfter = !"".equals(outputFilename) ?
					intent.getBooleanExtra("com.RalteVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) :
					false;
		    	Playlist p = null;
		    	if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, 
										((model != null) ? model.id : null));
					return;
		    	} else if (model != null) {
		    		Resources res = getResources();
		    		if (res != null) {
			    		// The builder is stored in the field before addTracks runs, so a CANCEL
			    		// that arrives mid-build can reach it.
			    		this.expander = new Playlist.PlaylistBuilder(model.id, model.title);
				    	if (this.expander != null) {
				    		String[] files = res.getStringArray(filesId);
				    		String[] titles = res.getStringArray(titlesId);
				    		String[] desc = res.getStringArray(descId);
				    		String[] types = res.getStringArray(typesId);
							// Metadata is copied from the model. Tracks come from four resource
							// string arrays that are passed side by side.
							this.expander.album = model.album;
							this.expander.artist = model.artist;
							this.expander.category = model.category;
							this.expander.creator = model.creator;
							p = this.expander.addTracks(files, titles, desc, types).build();
				    	}
		    		}
		    	}

		    	// was this playlist expansion request cancelled?
		    	if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, 
					    				((model != null) ? model.id : null));
					return;
				}
		    	// The model ID is sent so receivers know which playlist failed.
		    	if (p == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		this.broadcastError(null, modelID);
		    		return;
		    	}
		    	
		    	setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast goes out.
				AudioService.onPlaylistExpanded(p);
		    	if (p != null) {
					Intent i = new Intent();
					i.setAction("com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(p);
					i.putExtra("com.RalteVik.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(i);
		    	}
		    	// The save runs on the same worker thread after the expanded broadcast. Status
		    	// moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
		    	if (saveAfter) {
		    		this.savePlaylist(p, outputFilename);
		    	}
		    	return;
	    	}

	    	if ("com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager.action.SAVE".equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		String filename = intent.getStringExtra("com.RalteVik.PlaylistManager.extra.FILENAME");
		    	// A null current playlist or an empty filename ends in an ERROR_SAVING broadcast.
		    	savePlaylist(currentPlaylist, filename);
		    	return;
	    	}

	    	// Already acted on in onStartCommand, so the queued copy has nothing left to do.
	    	if ("com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager.action.CANCEL".equals(action)) {
		    	return;
		    }
		}
	}	

	// WARNING - may return null playlist in case of stale playlist file or errors
	private Playlist loadPlaylist(String filename, long maxAge) {
		// A fresh store for each load, also visible to the main thread for cancellation.
		this.store = new Playlist.PlaylistFile();
		if (this.store != null) {
			try {
				// The time is taken before reading, so the read itself does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				this.store.read(this, filename);
				if (!this.store.isCancelled() && !this.store.hasFailed()) { // if playlist file has been fully read
					long age = now - this.store.savedAtMillis;
					// A maxAge of zero or less accepts any age, and a negative age is treated as
					// stale. With maxAge 86,400,000, a file saved 2 h earlier has age 7,200,000
					// and is FRESH; one saved 25 h earlier has age 90,000,000 and is STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						Playlist p = this.store.buildPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
						return p;
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.store.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		try {
			// Any guard that fails falls through to the ERROR_SAVING broadcast below.
			if (p != null && filename != null && !"".equals(filename)) {
				this.setStatus(PlaylistStatus.SAVING);
				this.store = new Playlist.PlaylistFile(p);
				if (this.store != null) {
					this.store.write(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
					return;
				}
			}
		} catch (IOException e) {
			// After the trace, control falls through to the error status and broadcast.
			e.printStackTrace();
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	// STATUS handling
	
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting, so a broadcast that follows sends the new name.
		this.status = status;
		persistStatus("STATUS", status);
	}
	
    private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so other components see the new status once
				// setStatus returns.
				editor.commit();
			}
		}
    }
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	// UNKNOWN is returned when no status has ever been persisted.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service. A max age of 0 accepts a saved playlist of any
		// age.
		Intent i = new Intent("com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager.action.LOAD", null, context, Audioplayer_1597660238_8afaa9911e_PlaylistManager.class);
    	i.putExtra("com.RalteVik.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.RalteVik.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	
		return i;
    }

    private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.RalteVik.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Carries the current status name. Filename and playlist ID are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.RalteVik.Audioplayer_1597660238_8afaa9911e.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.RalteVik.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			i.putExtra("com.RalteVik.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.RalteVik.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
    }
    
}
