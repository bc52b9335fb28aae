/*
 * Robolectric tests drive the Gallery211196 photo grid and the Gallery211196_Content photo screen
 * through their real layouts, idling the main looper by hand while image tasks decode in the
 * background. grid() opens the activity and waits until all three thumbnails show bitmaps of the
 * expected widths, so each test built on it starts from a loaded grid. pick() then long-presses
 * one cell and chooses a menu entry. The wallpaper tests register the Media provider under the
 * "media" authority to capture inserted paths, while other tests query FileAssetProvider directly
 * or run ImageLoadTask on a detached view.
 */
package com.Telnezo.songs.safouanee;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * DeviceWallpapers is installed as a Robolectric shadow, so the fallback test can read the bitmap
 * handed over when the wallpaper manager sets it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWallpapers.class)
public class GalleryTest {
    /**
     * The asset directory that holds photo_1.jpg to photo_3.jpg; appending DIR plus a file name to
     * PROVIDER gives the provider URI of that asset.
     */
    static final String DIR = "Gallery211196/gallery_1012868_833090_211196/";
    /**
     * Base URI of the app's asset provider; the path after it is read as an asset path, as the
     * share and provider tests check.
     */
    static final Uri PROVIDER = Uri.parse("content://com.Telnezo.songs.safouanee.provider.FileAssetProvider/");
    /**
     * Decoded bitmap widths of the three grid photos in grid order; 120 at position 1 is the width
     * the photo screen and the wallpaper fallback expect.
     */
    static final int[] WIDTHS = {160, 120, 140};

    /** Runs the main looper until the condition holds, while the image tasks decode off it. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 rounds of 10 ms, about 5 seconds, and idles the main looper each round
        // so that results posted from background decodes get delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Turns a timeout into a test failure instead of returning as if the condition held.
        assertTrue(done.getAsBoolean());
    }

    static int width(ImageView view) {
        // Assumes the view shows a BitmapDrawable; a null drawable or another drawable type
        // throws, so callers await a non-null drawable first.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    static Gallery211196 grid() throws InterruptedException {
        // setup() drives create, start and resume, so the layout is inflated and the adapter can
        // bind rows.
        Gallery211196 activity = Robolectric.buildActivity(Gallery211196.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Waits for one child per entry in WIDTHS before reading any thumbnail.
        await(() -> recycler.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
            // Each thumbnail decodes on its own, so each is awaited separately.
            await(() -> thumbnail.getDrawable() != null);
            assertEquals(WIDTHS[i], width(thumbnail));
            // A loaded thumbnail is expected to carry no tag; the last test shows that a tag
            // naming a different asset makes the loader drop its result.
            assertNull(thumbnail.getTag());
        }
        return activity;
    }

    /** Long-presses the thumbnail and picks the context menu entry (0 wallpaper, 1 share). */
    static void pick(Gallery211196 activity, int position, int entry) {
        // Collects the items that the cell registers when createContextMenu runs on it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
        // Exactly two entries, so the entry index can only be 0 or 1.
        assertEquals(2, menu.size());
        // The chosen item goes straight to the activity's handler, with no menu shown.
        activity.onContextItemSelected(menu.getItem(entry));
    }

    /** The media store of the Android 9 the app targets: takes a file's path, the copy not scanned yet. */
    public static class Media extends ContentProvider {
        /**
         * The "_data" values in insertion order; the entry at index i was given id i + 1.
         */
        final List<String> paths = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString("_data"));
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only insert records anything; the other operations return null or 0 and change
            // nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static Intent started(Activity activity) {
        // Each call takes the next recorded startActivity intent off the queue, or null when none
        // is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static File picture(String name) {
        // The expected location of the wallpaper copy: the "jux songs" folder under the public
        // Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "jux songs/" + name);
    }

    @Test
    public void opensGridOfThumbnailsWithColumnsFromScreenWidth() throws Exception {
        Gallery211196 activity = grid();
        // 320 px wide: a third is 106, 320 / 106 rounds up to 4 columns.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        View ads = activity.findViewById(R.id.contentAdLayout);
        // The ad layout is expected to be hidden in this environment.
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals("Photos", activity.getTitle().toString());
    }

    @Test
    public void tapOpensPhotoScreenOnThatPhoto() throws Exception {
        Gallery211196 activity = grid();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Tapping position 1 must start the photo screen.
        Intent intent = started(activity);
        assertEquals(Gallery211196_Content.class.getName(), intent.getComponent().getClassName());
        // The photo screen is built from the very intent the grid sent, so the photo it shows
        // comes from that intent.
        Gallery211196_Content content = Robolectric.buildActivity(Gallery211196_Content.class, intent).setup().get();
        ImageView photo = content.findViewById(R.id.photo);
        // Height is awaited as well, because the aspect check needs a laid-out view.
        await(() -> photo.getDrawable() != null && photo.getHeight() > 0);
        // 120 matches WIDTHS[1], the photo that was tapped.
        assertEquals(120, width(photo));
        // fitted both ways: the 120x160 photo keeps its shape
        assertEquals(photo.getWidth() * 160 / 120, photo.getHeight(), 2);
        // A target id that no ancestor has leaves the size unlimited.
        AspectRatioImageView other = new AspectRatioImageView(content, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.targetViewId, "@id/photo").addAttribute(R.attr.heightRatio, "0.5").build());
        ((ViewGroup) photo.getParent()).addView(other);
        // A raw 0 height spec is UNSPECIFIED with size 0, while the width is EXACTLY 90.
        other.measure(View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY), 0);
        // The exact width is kept as given.
        assertEquals(90, other.getMeasuredWidth());
        // Home must send the user back to the grid and finish the photo screen.
        shadowOf(content).clickMenuItem(android.R.id.home);
        assertEquals(Gallery211196.class.getName(), started(content).getComponent().getClassName());
        assertTrue(content.isFinishing());
    }

    @Test
    public void wallpaperAsksPermissionThenCopiesPhotoAndOpensSetAsChooser() throws Exception {
        // Inserts through the resolver under the "media" authority now land in this instance's
        // paths list.
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        Gallery211196 activity = grid();
        // Position 2 with entry 0 asks for the third photo as wallpaper.
        pick(activity, 2, 0);
        // Request code 2 identifies the wallpaper request, and the same code is used to deliver
        // the result.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A result of 0 equals PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(2, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertTrue(picture("wallpaper.jpg").exists());
        Intent chooser = started(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // Id 1 comes from the first row Media.insert stored.
        assertEquals(Uri.parse("content://media/external/images/media/1"), attach.getData());
        assertEquals(picture("wallpaper.jpg").getPath(), media.paths.get(0));
        // a second copy gets a new name
        pick(activity, 2, 0);
        // The permission is already granted, so the second pick copies at once; both copies come
        // from the same photo, so their lengths match.
        assertEquals(picture("wallpaper.jpg").length(), picture("wallpaper1.jpg").length());
    }

    @Test
    public void permissionRationaleRequestsOnlyWhenAccepted() throws Exception {
        Gallery211196 activity = grid();
        // With a rationale due, the app shows a dialog before it requests anything.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(activity, 0, 0);
        // button2 is the dialog's negative button, so no request may follow.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        // Idling runs the work posted by the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        pick(activity, 0, 0);
        // button1 is the positive button, which leads to the permission request.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void wallpaperFallsBackWhenNoAppTakesIt() throws Exception {
        // Granted up front, so the pick goes straight to the wallpaper path with no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With checkActivities on, startActivity throws ActivityNotFoundException for any intent
        // no activity resolves, so the chooser can no longer just be recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Robolectric.setupContentProvider(Media.class, "media");
        Gallery211196 activity = grid();
        // no wallpaper screen either: WallpaperManager sets it, the toast waits for the broadcast
        pick(activity, 1, 0);
        // 120 is the width of the photo at position 1.
        assertEquals(120, DeviceWallpapers.wallpaper.getWidth());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Two broadcasts but, as checked below, only one toast.
        for (int i = 0; i < 2; i++) {
            activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // with the system's wallpaper screen, that one opens
        ComponentName screen = new ComponentName("android", "WallpaperScreen");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // An activity with this filter lets ACTION_SET_WALLPAPER resolve.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(screen, filter);
        pick(activity, 1, 0);
        assertEquals(Intent.ACTION_SET_WALLPAPER, started(activity).getAction());
    }

    @Test
    public void shareOffersPhotoThroughProvider() throws Exception {
        Gallery211196 activity = grid();
        // Position 2 with entry 1 shares the third photo.
        pick(activity, 2, 1);
        // The chooser wraps the SEND intent in EXTRA_INTENT.
        Intent send = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.withAppendedPath(PROVIDER, DIR + "photo_3.jpg"), uri);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            int length = 0;
            // Counts the bytes one by one, so a stream that stops early gives a shorter length
            // than the asset.
            while (in.read() != -1) {
                length++;
            }
            assertEquals(activity.getAssets().openFd(DIR + "photo_3.jpg").getLength(), length);
        }
    }

    @Test
    public void providerDescribesAndOpensAssets() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri photo = Uri.withAppendedPath(PROVIDER, DIR + "photo_1.jpg");
        // A query with no projection returns every column the provider offers.
        try (Cursor cursor = resolver.query(photo, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertArrayEquals(new String[]{"_display_name", "_size", "mime_type", "_data"}, cursor.getColumnNames());
            assertEquals("photo_1.jpg", cursor.getString(0));
            assertEquals(RuntimeEnvironment.getApplication().getAssets().openFd(DIR + "photo_1.jpg").getLength(), cursor.getLong(1));
            assertEquals("image/jpeg", cursor.getString(2));
            // _data holds only the file name, not the asset path.
            assertEquals("photo_1.jpg", cursor.getString(3));
        }
        assertEquals("image/jpeg", resolver.getType(photo));
        Uri missing = Uri.withAppendedPath(PROVIDER, DIR + "none.jpg");
        try (Cursor cursor = resolver.query(missing, null, null, null, null)) {
            // A missing asset still yields a cursor, with three columns instead of four.
            assertEquals(3, cursor.getColumnCount());
        }
        try {
            // Opening a missing asset must throw rather than return a descriptor.
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The message is "Unable to open " followed by the full URI.
            assertEquals("Unable to open " + missing, e.getMessage());
        }
    }

    @Test
    public void recycledViewKeepsItsNewImage() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The tag names photo_2 while the task loads photo_1, as when a recycled row has been
        // rebound to another image.
        view.setTag(DIR + "photo_2.jpg");
        ImageLoadTask task = new ImageLoadTask(view, DIR + "photo_1.jpg");
        task.execute();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Because the tag does not match, the decoded result is not set on the view.
        assertNull(view.getDrawable());
        // The decoded photo_1 is still cached: its width of 160 is WIDTHS[0].
        assertEquals(160, ImageCache.getInstance(view.getContext()).load(DIR + "photo_1.jpg", null).getBitmap().getWidth());
    }
}
