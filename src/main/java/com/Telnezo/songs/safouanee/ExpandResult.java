package com.Telnezo.songs.safouanee;

/**
 * What a track's metadata tells of it; a field is null when the track does not say.
 */
public class ExpandResult {
    String artist;
    String album;
    String year;

    ExpandResult(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
