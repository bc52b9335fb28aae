package com.Telnezo.songs.safouanee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test: opens the screen named by -Dscreen (Gallery211196 or Audio572925) in
 * Robolectric, runs the services the app starts, prints what the window shows and saves it as
 * target/screen-NAME.png. Left out of the plain test run; run it with
 * mvn -B test -Dtest=ScreenRunner -Dscreen=NAME
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceWallpapers.class)
public class ScreenRunner {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("screen", "Audio572925");
        Class<? extends Activity> screen =
                Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        // The service the audio screen binds, ready to answer the bind as the host's would.
        ServiceHost.service(AudioCacheService.class);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        for (int round = 0; round < 20; round++) {
            ServiceHost.runStartedServices();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View window = activity.getWindow().getDecorView();
        System.out.println("Screen " + name + ": " + activity.getTitle());
        print(window, "  ");
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target", "screen-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }

    /** Prints the shown views that hold text or items, one a line. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof AdapterView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + ((AdapterView<?>) view).getCount() + " items");
        } else if (view instanceof android.support.v7.widget.RecyclerView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + ((android.support.v7.widget.RecyclerView) view).getAdapter().getItemCount() + " items");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
