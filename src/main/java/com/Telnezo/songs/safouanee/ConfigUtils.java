package com.Telnezo.songs.safouanee;

import android.app.WallpaperManager;
import android.os.Build;

/**
 * Answers questions about what the device lets the app do.
 */
public class ConfigUtils {

    /**
     * Whether the device or its policy keeps this app from setting a wallpaper. Devices before
     * API 23 can't say so and always allow it.
     */
    public static boolean isWallpaperDisabled() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(AndromoApplication.getInstance());
        if (Build.VERSION.SDK_INT >= 23 && !wallpaperManager.isWallpaperSupported()) {
            return true;
        }
        return Build.VERSION.SDK_INT >= 24 && !wallpaperManager.isSetWallpaperAllowed();
    }
}
