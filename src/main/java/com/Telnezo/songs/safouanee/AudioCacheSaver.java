package com.Telnezo.songs.safouanee;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under a file name (AudioCacheService.getCache) to the app file of
 * that name on the worker thread, and reports SAVED, ERROR or CANCELLED as a local broadcast that
 * carries the name. It is started with startForegroundService, so it goes to the foreground on
 * every start.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set on the main thread by onDestroy while onHandleIntent may still be writing.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification the cache's helper services show while they are in the foreground,
     * on AudioCacheService's "audio_cache" channel.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Writes the map to a scratch file beside the named app file, so that the file itself changes
     * only when the caller puts the scratch file in its place with commit().
     */
    static File writeScratch(Context context, String file, AudioCacheMap cache) throws IOException {
        File scratch = new File(context.getFileStreamPath(file).getPath() + ".tmp");
        OutputStream out = new FileOutputStream(scratch);
        try {
            cache.writeTo(out);
        } finally {
            out.close();
        }
        return scratch;
    }

    static void commit(Context context, String file, File scratch) throws IOException {
        if (!scratch.renameTo(context.getFileStreamPath(file))) {
            scratch.delete();
            throw new IOException("Unable to replace " + file);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(file);
        String action;
        if (cache == null) {
            action = BROADCAST_ERROR;
        } else {
            try {
                File scratch = writeScratch(this, file, cache);
                // A stop during the write leaves the old file as it was.
                if (cancelled) {
                    scratch.delete();
                    action = BROADCAST_CANCELLED;
                } else {
                    commit(this, file, scratch);
                    action = BROADCAST_SAVED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    public static final String BROADCAST_SAVED = "com.Telnezo.songs.safouanee.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.Telnezo.songs.safouanee.AudioCacheSaver.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.Telnezo.songs.safouanee.AudioCacheSaver.broadcast.CANCELLED";

    public static final String EXTRA_FILENAME = "com.Telnezo.songs.safouanee.extra.FILENAME";
}
