package com.RalteVik;

import android.app.Service;
import android.content.Intent;

/**
 * Player variant 8afaa9911e: its track info shows title, artist, album, genre, comment and description.
 */
public class Audioplayer_1597660238_8afaa9911e extends PlayerActivity {
    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

    static void access$2900(Audioplayer_1597660238_8afaa9911e activity, AudioItem item, LoadedMedia media) {
        activity.readTrackInfo(item, media);
    }

    static void access$4300(Audioplayer_1597660238_8afaa9911e activity) {
        activity.composeTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, activity.trackDescription);
    }

    static void access$4500(Audioplayer_1597660238_8afaa9911e activity) {
        activity.forgetTrackInfo();
    }

    static void access$4700(Audioplayer_1597660238_8afaa9911e activity) {
        activity.releaseLoader();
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
        Audioplayer_1597660238_8afaa9911e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1597660238_8afaa9911e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    MediaLoader.Callback createItemCallback(AudioItem item) {
        return new Audioplayer_1597660238_8afaa9911e$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1597660238_8afaa9911e$17(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new Audioplayer_1597660238_8afaa9911e$18(this, item);
    }

    @Override
    Runnable createFailureNotice() {
        return new Audioplayer_1597660238_8afaa9911e$19(this);
    }
}
