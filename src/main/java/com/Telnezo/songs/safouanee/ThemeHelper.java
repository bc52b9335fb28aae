package com.Telnezo.songs.safouanee;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells which theme a screen runs with.
 */
public class ThemeHelper {

    /**
     * Returns the theme resource id of the context: an activity's own theme from the manifest, or
     * the app's theme when it has none or the context is no activity.
     */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest, so it runs with the app's theme.
            }
        }
        return context.getApplicationInfo().theme;
    }
}
