package com.Telnezo.songs.safouanee;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;

/**
 * The device's WallpaperManager, for the tests and the start: Robolectric's own shadow needs a
 * class that SDK 35 lacks. It keeps the last wallpaper set.
 */
@Implements(WallpaperManager.class)
public class DeviceWallpapers {
    static Bitmap wallpaper;

    @Implementation
    protected boolean isWallpaperSupported() {
        return true;
    }

    @Implementation
    protected boolean isSetWallpaperAllowed() {
        return true;
    }

    @Implementation
    protected int setStream(InputStream data, Rect crop, boolean backup, int which) {
        wallpaper = BitmapFactory.decodeStream(data);
        return 1;
    }
}
