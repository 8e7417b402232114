/*
 * Each concrete subclass supplies its playlist manager service, the action prefix its broadcasts
 * use and the callbacks for a loaded track. File names come from the subclass's simple name, which
 * keeps variants apart: a subclass X keeps X.playlist and X.cache. onCreate registers for playlist
 * broadcasts and binds the cache service before loading or expanding, and onDestroy undoes both. A
 * tap goes through onTrackClick to a MediaLoader, and readTrackInfo posts one answer to the UI
 * thread. composeTrackInfo and forgetTrackInfo manage the text that DIALOG_TRACK_INFO is built
 * from.
 */
package com.RalteVik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the three player activities share: the playlist grid, filled by the variant's playlist
 * manager (expanded from the playlist arrays and saved on the first start, loaded from the saved
 * file later), and the track info a tap asks for. The loading dialog shows while a track's file is
 * fetched through the bound AudioCacheService; its tags are then read off the main thread and
 * handed to the variant's callbacks, which fill its fields and show the track info dialog.
 */
abstract class PlayerActivity extends Activity {
    /**
     * Dialog ids are passed to showDialog and removeDialog and told apart in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING = 3;

    /**
     * Prefix joined to each extra name in the expansion intent, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.RalteVik.PlaylistManager.extra.";

    /**
     * Backs the grid; it is replaced wholesale from currentPlaylist on each loaded or expanded
     * broadcast.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final RecyclerView.Adapter<TrackHolder> adapter = new TrackAdapter();
    /**
     * At most one live loader. releaseLoader runs before a new one is made and on destroy, so an
     * earlier track's receiver is unregistered before it can answer.
     */
    private MediaLoader loader;
    /**
     * Read only when onCreateDialog builds the track info dialog, so it must be set before that
     * dialog is first shown after forgetTrackInfo.
     */
    private CharSequence trackInfoText = "";

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((ServiceBinder<AudioCacheService>) binder).getService()
                    .setCurrentFile(PlayerActivity.this.getClass().getSimpleName() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED falls back to expanding from the arrays. The loaded and expanded actions
            // copy the manager's current tracks into this activity's own list.
            if ((playlistActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                tracks.clear();
                tracks.addAll(currentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    abstract Class<? extends Service> playlistManager();

    abstract String playlistActionPrefix();

    abstract Intent createLoadIntent(String filename);

    abstract void setPlaylist(Playlist playlist);

    abstract Playlist currentPlaylist();

    abstract MediaLoader.Callback createItemCallback(AudioItem item);

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    /** Shows the track info when the file has no tags. */
    abstract Runnable createFallback(AudioItem item);

    /** Tells that the track info could not be had. */
    abstract Runnable createFailureNotice();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView trackList = findViewById(R.id.track_list);
        // Two columns of track cells.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);

        // Every action carries the variant's prefix, so each activity hears only its own manager's
        // broadcasts.
        IntentFilter filter = new IntentFilter(playlistActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(playlistActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(playlistActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load or expansion below is started, so their replies find a
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

        String playlistFile = getClass().getSimpleName() + ".playlist";
        // The saved playlist is a private file named after the subclass. The first start has no
        // such file and expands instead.
        if (getFileStreamPath(playlistFile).exists()) {
            startService(createLoadIntent(playlistFile));
        } else {
            expandPlaylist();
        }
    }

    /** Sets a stub playlist and has the manager expand it from the arrays and save it. */
    private void expandPlaylist() {
        // The stub's id is the subclass's simple name and its title is the app name; its tracks
        // come from the expansion.
        setPlaylist(new Playlist(getClass().getSimpleName(), getString(R.string.app_name)));
        // The four resource ids name parallel arrays for files, titles, descriptions and track
        // types. FILENAME is the same file that onCreate checks for, and saving is requested along
        // with it.
        startService(new Intent(playlistActionPrefix() + "action.EXPAND", null, this,
                playlistManager())
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", getClass().getSimpleName() + ".playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    protected void onDestroy() {
        // Unregisters and releases the loader before unbinding, so neither receiver outlives the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        releaseLoader();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void onTrackClick(AudioItem item) {
        // Any earlier loader is released first, so a quick second tap replaces the first request
        // instead of adding a second answer.
        releaseLoader();
        showDialog(DIALOG_LOADING);
        loader = new MediaLoader(this, item, createItemCallback(item));
        loader.load();
    }

    /** Reads the tags of the media's file off the main thread, then answers on the main thread. */
    void readTrackInfo(final AudioItem item, final LoadedMedia media) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The default answer stays the failure notice when media is null or the retriever
                // throws a RuntimeException.
                Runnable answer = createFailureNotice();
                if (media != null) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(media.path);
                        final TrackInfo info = new TrackInfo();
                        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                        info.track = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                        // The fallback runs only when all five tags are null. A single present
                        // tag, e.g. a year alone, goes to the listener instead.
                        if (info.artist == null && info.album == null && info.year == null
                                && info.track == null && info.genre == null) {
                            answer = createFallback(item);
                        } else {
                            answer = new Runnable() {
                                @Override
                                public void run() {
                                    // The listener is created and called on the UI thread, because
                                    // this Runnable is posted there.
                                    createTrackInfoListener(item).onTrackInfo(info);
                                }
                            };
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } finally {
                        // Release has its own try, so a failure there is printed and the chosen
                        // answer is still posted.
                        try {
                            retriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Posted once per call, whichever answer was chosen.
                runOnUiThread(answer);
            }
        }).start();
    }

    /** Forgets the last track info; the track info dialog is built again when next shown. */
    void forgetTrackInfo() {
        // removeDialog drops the dialog kept for this id. onCreateDialog runs only once per id
        // until it is removed, and the old dialog would keep the old message.
        removeDialog(DIALOG_TRACK_INFO);
        trackInfoText = "";
    }

    /** Composes the text of the track info dialog, one line per field that has a value. */
    void composeTrackInfo(String... fields) {
        // Example: the fields "Artist", null, "" and "1999" give "Artist\n1999"; no fields at all
        // give empty text.
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackInfoText = text;
    }

    void releaseLoader() {
        // Does nothing when no loader is set, and clears the field so a second call is a no-op.
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOADING) {
            // Indeterminate, as the fetch reports no progress to this dialog.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View cell) {
            super(cell);
            title = cell.findViewById(R.id.track_title);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The click listener captures the item bound at this position and is replaced on each
            // rebind.
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTrackClick(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
