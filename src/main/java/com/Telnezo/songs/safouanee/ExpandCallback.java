package com.Telnezo.songs.safouanee;

/**
 * Receives the details found for a track, on the main thread.
 */
public interface ExpandCallback {

    /**
     * @param result the details, or null when the track has none
     */
    void onExpandResult(ExpandResult result);
}
