package com.Telnezo.songs.safouanee;

/**
 * Implemented by the owner of the audio cache; its StatusCallback hears of every change of an
 * item's status.
 */
public interface AudioCacheListener {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
