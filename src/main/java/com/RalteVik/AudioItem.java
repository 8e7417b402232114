package com.RalteVik;

/**
 * One track of a playlist: its file's URL, what is shown of it and its track type.
 */
public class AudioItem {
    final String file;
    final String title;
    final String description;
    final String type;
    final String artist;

    AudioItem(String file, String title, String description, String type, String artist) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
    }
}
