package com.RalteVik;

/**
 * A track's file as the audio cache holds it: the URL it came from and the local path.
 */
final class LoadedMedia {
    final String uri;
    final String path;

    LoadedMedia(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
