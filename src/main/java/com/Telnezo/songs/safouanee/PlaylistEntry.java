package com.Telnezo.songs.safouanee;

/**
 * One entry of an M3U or PLS playlist: where it is and, when the playlist names it, its title.
 */
public class PlaylistEntry {
    String uri;
    String title;

    PlaylistEntry(String uri, String title) {
        this.uri = uri;
        this.title = title;
    }
}
