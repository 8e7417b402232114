/*
 * A PlayerActivity variant with its own playlist manager but the shared PlayerItemCallback,
 * PlayerTrackInfoListener, PlayerTrackRunnable and PlayerToastRunnable helpers, each built around
 * this activity and the given item. It keeps its own six track fields, which composeTrackFields
 * passes in the order title, artist, album, year, track number, genre.
 */
package com.RalteVik;

import android.app.Service;
import android.content.Intent;

/**
 * Player variant 9df0a46c20: its track info shows title, artist, album, year, track number and genre.
 */
public class Audioplayer_1597660238_9df0a46c20 extends PlayerActivity {
    String failedFilename;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackNumber;
    String trackGenre;
    boolean trackInfoLoaded;

    /** Composes the text of the track info dialog from this variant's fields. */
    void composeTrackFields() {
        composeTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackNumber, trackGenre);
    }

    @Override
    Class<? extends Service> playlistManager() {
        return Audioplayer_1597660238_9df0a46c20_PlaylistManager.class;
    }

    @Override
    String playlistActionPrefix() {
        return Audioplayer_1597660238_9df0a46c20_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        // Delegates to the manager's static createLoadIntent, with this activity as the context.
        return Audioplayer_1597660238_9df0a46c20_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    void setPlaylist(Playlist playlist) {
        // This manager's playlist goes through setSharedPlaylist and getSharedPlaylist, where the
        // other variants' managers use setCurrentPlaylist and getCurrentPlaylist.
        Audioplayer_1597660238_9df0a46c20_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1597660238_9df0a46c20_PlaylistManager.getSharedPlaylist();
    }

    @Override
    MediaLoader.Callback createItemCallback(AudioItem item) {
        // Each call makes a new callback bound to this activity and the item.
        return new PlayerItemCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new PlayerTrackInfoListener(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new PlayerTrackRunnable(this, item);
    }

    @Override
    Runnable createFailureNotice() {
        return new PlayerToastRunnable(this);
    }
}
