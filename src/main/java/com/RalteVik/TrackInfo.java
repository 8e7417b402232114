package com.RalteVik;

/**
 * The tags read from a track's file; null where the file has none.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
    String track;
    String genre;
}
