package com.RalteVik;

/**
 * The playback side's hooks for the playlist managers. It keeps the playlist that playback uses
 * and drops it when that playlist is replaced by its expansion. No player is written here.
 */
public final class AudioService {
    private static Playlist playlist;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static synchronized void onPlaylistExpanded(Playlist replaced) {
        if (playlist == replaced) {
            playlist = null;
        }
    }

    static synchronized Playlist getPlaylist() {
        return playlist;
    }
}
