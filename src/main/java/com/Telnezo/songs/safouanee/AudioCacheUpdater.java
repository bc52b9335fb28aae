package com.Telnezo.songs.safouanee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: SET_DOWNLOADED
 * marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else one
 * read from its file) and saves that file. It reports SAVED, ERROR or CANCELLED as a local
 * broadcast that carries the start intent's extras. It is started with startForegroundService,
 * so it goes to the foreground on every start.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set on the main thread by onDestroy while onHandleIntent may still be working.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(file);
            if (cache == null) {
                cache = new AudioCacheMap(null);
                cache.readFrom(getFileStreamPath(file));
            }
            cache.setFilename(key, new File(path).getName());
            cache.setDownloaded(key, true);

            File scratch = AudioCacheSaver.writeScratch(this, file, cache);
            if (cancelled) {
                scratch.delete();
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheSaver.commit(this, file, scratch);
                action = BROADCAST_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    public static final String BROADCAST_SAVED = "com.Telnezo.songs.safouanee.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.Telnezo.songs.safouanee.AudioCacheUpdater.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.Telnezo.songs.safouanee.AudioCacheUpdater.broadcast.CANCELLED";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Telnezo.songs.safouanee.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.Telnezo.songs.safouanee.extra.KEY";
    public static final String EXTRA_PATH = "com.Telnezo.songs.safouanee.extra.PATH";
}
