/*
 * A PlayerActivity variant whose overridden factory methods hand back its own playlist manager and
 * its own callback, listener and runnable classes. The track info listener and the fallback
 * runnable fill the info fields, call composeTrackFields and set infoDialogRequested before
 * showing the track info dialog. The item callback stores selected load errors in lastLoadError.
 */
package com.RalteVik;

import android.app.Service;
import android.content.Intent;

/**
 * Player variant 8108d6ae3f: its track info shows title, artist, album, year, comment and description.
 */
public class Audioplayer_1597660305_8108d6ae3f extends PlayerActivity {
    /**
     * Written by the item callback's onError, and only messages for ERROR_NO_SUCH_FILE and
     * ERROR_DOWNLOAD_FAILED reach it.
     */
    String lastLoadError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set to true by both the listener and the fallback after every info field is assigned.
     */
    boolean infoDialogRequested;

    /** Composes the text of the track info dialog from this variant's fields. */
    void composeTrackFields() {
        composeTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    @Override
    Class<? extends Service> playlistManager() {
        return Audioplayer_1597660305_8108d6ae3f_PlaylistManager.class;
    }

    @Override
    String playlistActionPrefix() {
        return Audioplayer_1597660305_8108d6ae3f_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1597660305_8108d6ae3f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void setPlaylist(Playlist playlist) {
        // Goes through the manager's static setter, which holds the same state that
        // currentPlaylist reads.
        Audioplayer_1597660305_8108d6ae3f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1597660305_8108d6ae3f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    MediaLoader.Callback createItemCallback(AudioItem item) {
        return new Audioplayer_1597660305_8108d6ae3f_ItemCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1597660305_8108d6ae3f_TrackInfoListener(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new Audioplayer_1597660305_8108d6ae3f_TrackRunnable(this, item);
    }

    @Override
    Runnable createFailureNotice() {
        return new Audioplayer_1597660305_8108d6ae3f_ToastRunnable(this);
    }
}
