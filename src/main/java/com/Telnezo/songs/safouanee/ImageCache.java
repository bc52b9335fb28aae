package com.Telnezo.songs.safouanee;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Keeps decoded asset images in memory, one cache per app, bounded to an eighth of the memory the
 * app may use.
 */
public class ImageCache {

    private static ImageCache instance;

    /**
     * The decoded images by asset path, sized in kilobytes.
     */
    private final LruCache<String, BitmapDrawable> cache;

    private ImageCache() {
        int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, BitmapDrawable>(maxKilobytes) {
            @Override
            protected int sizeOf(String key, BitmapDrawable drawable) {
                return drawable.getBitmap().getByteCount() / 1024;
            }
        };
    }

    /**
     * Returns the app's image cache.
     *
     * @param context any context of the app (unused once the cache exists)
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * Returns the cached image of the asset, or starts the task that loads it and returns null.
     *
     * @param assetPath path of the image in the assets
     * @param task      the task that loads the image into its view if it is not cached
     * @return the cached image, or null while it is being loaded
     */
    public BitmapDrawable load(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable == null) {
            task.execute();
        }
        return drawable;
    }

    /**
     * Stores a decoded image under its asset path.
     */
    void put(String assetPath, BitmapDrawable drawable) {
        cache.put(assetPath, drawable);
    }
}
