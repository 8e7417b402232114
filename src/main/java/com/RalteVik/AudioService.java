package com.RalteVik;

/**
 * The playback side's hooks for the playlist managers. It keeps the playlist that playback uses,
 * loaded or expanded. No player is written here.
 */
public final class AudioService {
    private static Playlist playlist;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static synchronized Playlist getPlaylist() {
        return playlist;
    }
}
