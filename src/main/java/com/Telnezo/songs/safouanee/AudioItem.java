package com.Telnezo.songs.safouanee;

/**
 * One track of a playlist. The track type is "audio" for a sound file and "stream" for an M3U or
 * PLS playlist of a stream.
 */
public class AudioItem {
    String uri;
    String title;
    String description;
    String trackType;

    AudioItem(String uri, String title, String description, String trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
