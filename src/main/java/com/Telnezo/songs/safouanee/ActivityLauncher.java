package com.Telnezo.songs.safouanee;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Starts activities that may not be there.
 */
public class ActivityLauncher {

    /**
     * Starts the activity the intent names; nothing happens if there is none.
     */
    public static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No activity to open.
        }
    }
}
