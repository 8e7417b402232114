/*
 * A PlayerActivity variant that supplies its own playlist manager and its own callback, listener
 * and runnable classes through the overridden factory methods. The listener and the fallback
 * runnable write straight into this activity's track fields, call composeTrackFields, set
 * trackInfoReady and show the track info dialog. The item callback records load errors in
 * statusMessage.
 */
package com.RalteVik;

import android.app.Service;
import android.content.Intent;

/**
 * Player variant 8afaa9911e: its track info shows title, artist, album, genre, comment and description.
 */
public class Audioplayer_1597660238_8afaa9911e extends PlayerActivity {
    /**
     * Written by the item callback's onError.
     */
    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    /**
     * Both the listener and the fallback in this variant set the comment to an empty string.
     */
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

    /** Composes the text of the track info dialog from this variant's fields. */
    void composeTrackFields() {
        // The six fields are passed in this fixed order, and each of the other variants passes its
        // own six.
        composeTrackInfo(trackTitle, trackArtist, trackAlbum,
                trackGenre, trackComment, trackDescription);
    }

    @Override
    Class<? extends Service> playlistManager() {
        return Audioplayer_1597660238_8afaa9911e_PlaylistManager.class;
    }

    @Override
    String playlistActionPrefix() {
        return Audioplayer_1597660238_8afaa9911e_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1597660238_8afaa9911e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void setPlaylist(Playlist playlist) {
        // Writes through the manager's static setter, and currentPlaylist reads back through the
        // matching getter.
        Audioplayer_1597660238_8afaa9911e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1597660238_8afaa9911e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    MediaLoader.Callback createItemCallback(AudioItem item) {
        return new Audioplayer_1597660238_8afaa9911e_ItemCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1597660238_8afaa9911e_TrackInfoListener(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new Audioplayer_1597660238_8afaa9911e_TrackRunnable(this, item);
    }

    @Override
    Runnable createFailureNotice() {
        return new Audioplayer_1597660238_8afaa9911e_ToastRunnable(this);
    }
}
