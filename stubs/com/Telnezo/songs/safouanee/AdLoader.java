/*
 * Stand-in for the ad service, which is not rebuilt: no ad is loaded, and the banner area is
 * left empty and hidden.
 */
package com.Telnezo.songs.safouanee;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Loads the ad banner of a screen (stand-in: shows none).
 */
public class AdLoader {

    /**
     * Leaves the banner area of the screen empty and hides it.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
    }
}
