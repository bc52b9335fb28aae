package com.Telnezo.songs.safouanee;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by key (the source uri). The setters make the item when the key has
 * none. The map is shared with the loader, saver and updater threads, hence the concurrent map.
 */
public class AudioCacheMap {
    /**
     * Hears whether a file the map dropped was deleted.
     */
    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    AudioCacheListener.StatusCallback statusCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns CacheItem.empty() when the key has no item.
     */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * True when the key has an item marked downloaded; whether its file is still there is not
     * checked.
     */
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    /**
     * The item's file in the cache directory, or "" when it has no file name.
     */
    public String getPath(String key) {
        CacheItem item = items.get(key);
        if ((item == null) || (item.filename.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), item.filename).getAbsolutePath();
    }

    /**
     * The folder "audio_cache" in the app's own files directory; it may not exist yet.
     */
    public String getDirectory() {
        return new File(AndromoApplication.getInstance().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A name derived from the key alone, so each key always gets the same one, with the extension
     * of the uri's last path segment. For example "http://host/a/song.mp3" gives a UUID followed
     * by ".mp3".
     */
    public String createFilename(String key) {
        String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        return (dot >= 0) ? name + segment.substring(dot) : name;
    }

    public void setFilename(String key, String filename) {
        obtainItem(key).filename = filename;
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtainItem(key).downloaded = downloaded;
    }

    /**
     * statusCallback hears of the new status only when it differs from the old one.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtainItem(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    public void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    /**
     * Takes in the other map's items. Where both hold an item for a key, this map's one is kept,
     * unless only the other's was downloaded. Where both were downloaded to different files, the
     * other's file is deleted in the background and reported through deleteCallback.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (final CacheItem theirs : other.items.values()) {
            CacheItem mine = items.get(theirs.key);
            if ((mine == null) || (!mine.downloaded && theirs.downloaded)) {
                items.put(theirs.key, theirs);
            } else if (mine.downloaded && theirs.downloaded && !mine.filename.equals(theirs.filename)) {
                final String path = other.getPath(theirs.key);
                AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteListener() {
                    @Override
                    public void onDeleteFinished(boolean deleted) {
                        if (deleteCallback != null) {
                            deleteCallback.onFileDeleted(theirs.key, path, deleted);
                        }
                    }
                });
                deleter.execute(path);
            }
        }
    }

    /**
     * Writes each item's key, file name and downloaded flag. Status and progress are not kept,
     * since no download outlives the process.
     */
    public void writeTo(OutputStream out) throws IOException {
        List<CacheItem> snapshot = new ArrayList<CacheItem>(items.values());
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(snapshot.size());
        for (CacheItem item : snapshot) {
            data.writeUTF(item.key);
            data.writeUTF(item.filename);
            data.writeBoolean(item.downloaded);
        }
        data.flush();
    }

    /**
     * Reads items written by writeTo from the file into this map; they come in with status READY.
     */
    public void readFrom(File file) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            int count = data.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem(data.readUTF());
                item.filename = data.readUTF();
                item.downloaded = data.readBoolean();
                items.put(item.key, item);
            }
        } finally {
            data.close();
        }
    }
}
