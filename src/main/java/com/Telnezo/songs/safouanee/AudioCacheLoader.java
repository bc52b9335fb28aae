package com.Telnezo.songs.safouanee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file named by FILENAME into a new AudioCacheMap on the worker thread and registers
 * it with AudioCacheService under that name. It reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED
 * as a local broadcast that carries the name and the start intent's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set on the main thread by onDestroy while onHandleIntent may still be reading.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        File cacheFile = getFileStreamPath(file);
        String action;
        // A file once merged away stays gone, even if a file of that name turns up again.
        if (!cacheFile.exists() || AudioCacheService.isNotFound(this, file)) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            AudioCacheMap cache = new AudioCacheMap(null);
            try {
                cache.readFrom(cacheFile);
                // A stop while reading drops the result unregistered.
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerCache(file, cache);
                    action = BROADCAST_LOADED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, file);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    public static final String BROADCAST_LOADED = "com.Telnezo.songs.safouanee.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.Telnezo.songs.safouanee.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.Telnezo.songs.safouanee.AudioCacheLoader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.Telnezo.songs.safouanee.AudioCacheLoader.broadcast.CANCELLED";

    public static final String EXTRA_FILENAME = "com.Telnezo.songs.safouanee.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.Telnezo.songs.safouanee.extra.MERGE_AND_DELETE";
}
