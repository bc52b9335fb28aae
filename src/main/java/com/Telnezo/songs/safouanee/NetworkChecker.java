package com.Telnezo.songs.safouanee;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, for code that should not start network work
 * without one.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True when the active network is connected; false without one.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
