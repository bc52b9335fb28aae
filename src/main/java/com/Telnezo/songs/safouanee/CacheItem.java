package com.Telnezo.songs.safouanee;

/**
 * One entry of the audio cache: the source uri it is kept by, the name of its file in the cache
 * directory ("" before one is chosen), whether that file was downloaded, and its download status
 * and progress.
 */
public class CacheItem {
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    final String key;
    String filename = "";
    boolean downloaded;
    CacheStatus status = CacheStatus.READY;
    int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * A new item with an empty key, for lookups that find nothing.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
