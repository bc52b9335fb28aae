package com.Telnezo.songs.safouanee;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service. Only the hooks the playlist manager calls are here: they keep the
 * playlist the service plays from.
 */
public class AudioService extends Service {

    /**
     * The current playlist, static so the manager can hand it over whether or not the service runs.
     */
    static Playlist currentPlaylist;

    /**
     * Called by the playlist manager once a saved playlist has been loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Called by the playlist manager once a playlist has been expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
