package com.Telnezo.songs.safouanee;

import android.app.Activity;
import android.content.Intent;

/**
 * When no app takes an image to set as wallpaper, opens the system's own wallpaper screen instead.
 */
public class FallbackHelper {

    /**
     * The system's wallpaper screen is used as the fallback.
     */
    private static boolean enabled = true;

    /**
     * Whether the fallback is on.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether the device has a wallpaper screen to open.
     */
    public static boolean canHandle() {
        return wallpaperScreenIntent().resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
    }

    /**
     * Opens the system's wallpaper screen.
     */
    public static void handle(Activity activity) {
        ActivityLauncher.start(activity, wallpaperScreenIntent());
    }

    private static Intent wallpaperScreenIntent() {
        return new Intent(Intent.ACTION_SET_WALLPAPER);
    }
}
