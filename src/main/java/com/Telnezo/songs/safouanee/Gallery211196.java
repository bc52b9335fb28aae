package com.Telnezo.songs.safouanee;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery211196 extends AndromoActivity implements ItemClickListener {

    /**
     * Sharing the current image is supported by the gallery.
     */
    private static boolean shareEnabled = true;


    /**
     * Using the current image as wallpaper is supported by the gallery.
     */
    private static boolean wallpaperEnabled = !ConfigUtils.isWallpaperDisabled();

    /**
     * Decides whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Index of the image selected to be set as wallpaper.
     */
    private int selectedIndex;

    /**
     * The theme id, -1 until it is set.
     */
    int themeId = -1;

    /**
     * The {@code RecyclerView} that is hosting the grid.
     */

    protected RecyclerView recyclerView;
    /**
     * The implementation of the data adapter that maps individual items to views in the UI.
     */

    PhotoAdapter adapter;

    private int pendingIndex = -1;

    /**
     * If the wallpaper is not set using an intent, use the {@code WallpaperManager} instead. We are waiting for this
     * to complete (by means of an asynchronous broadcast being received).
     */
    private boolean wallpaperPending = false;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * The {@code WallpaperReceiver} to notify the users that the wallpaper has been set.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * The size of the photo thumbnails in the grid.
     */
    private int thumbnailSize = 0;

    /**
     * The number of columns in the photo grid.
     */
    private int columnCount = 0;
    /**
     * The layout style used to show the grid.
     */
    private int layoutStyle = 1;
    /**
     * Request code used when asking for the storage write permission.
     */
    int permissionRequestCode;

    /**
     * Copies the image at the given index from the assets into the public pictures folder
     * and asks the media scanner to pick it up.
     *
     * @param index       index of the image in the photo list
     * @param isWallpaper whether the copy is named as a wallpaper
     * @return the file uri of the copy, or null if there is no image
     */
    private Uri copyImageToPictures(int index, boolean isWallpaper) {
        String image_path = getImagePath(index);
        File targetFile = null;
        if (image_path != "") {
            Uri assetUri = Uri.parse(image_path);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // The extension keeps its dot, so beach.png yields .png. A wallpaper copy keeps
                // the asset's extension under the name "wallpaper".
                String extension = fileName.substring(fileName.lastIndexOf("."));
                if (isWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }
                File picturesDir;
                // getExternalStoragePublicDirectory exists only from API 8. Older devices build
                // the same Pictures/jux songs path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "jux songs");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                            + File.separator + "jux songs");
                }
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }
                String absolutePath = picturesDir.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = getUniqueFileUri(absolutePath, fileName, extension);
                }
                Uri fileUri;
                if (absolutePath != null) {
                    fileUri = Uri.parse(absolutePath);
                    if (fileUri != null) {
                        targetFile = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }
                if (targetFile != null) {
                    try {
                        copyAsset(getResources().getAssets().openFd(image_path), targetFile);
                        // This broadcast asks the media scanner to index the copy. Scanning runs
                        // asynchronously, so the MediaStore lookup in setAsWallpaper may not find
                        // it yet, which is why that method can also insert an entry itself.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                        return fileUri;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The partial copy is removed, so the caller neither registers nor offers it.
                        targetFile.delete();
                        return fileUri;
                    }
                }
                return fileUri;
            }
        }
        return null;
    }

    /**
     * Builds a file uri in the given directory that does not point to an existing file,
     * appending a counter to the name if needed.
     */
    private static String getUniqueFileUri(String directory, String name, String extension) {
        String fileName = name + extension;
        File file = new File(directory, fileName);
        int counter = 0;
        // Existing files are never overwritten. The counter starts the suffix at 1, so the names
        // go wallpaper.png, wallpaper1.png, wallpaper2.png, and so on.
        for (; file.exists(); file = new File(directory, fileName)) {
            counter++;
            fileName = name + counter + extension;
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Copies the content of an asset into the given file.
     */
    private static void copyAsset(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(descriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            // read returns -1 only at end of stream. Only the bytes actually read are written,
            // since the last chunk is usually shorter than 8192.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Returns the asset path of the image at the given index, or an empty string if there is none.
     */
    private String getImagePath(int index) {
        // This reads a different array from the one the grid shows thumbnails from (the index
        // files in PhotoAdapter). Both arrays must have the same length and order, or a tapped
        // thumbnail maps to another image.
        String[] photoFiles = getResources().getStringArray(R.array.Gallery211196_photo_files);
        if (photoFiles[index] != "") {
            // This folder prefix must match the one used for thumbnails in onBindViewHolder.
            return "Gallery211196/gallery_1012868_833090_211196/" + photoFiles[index];
        }
        return "";
    }

    /**
     * Set the requested image as the wallpaper. Below API level 9 (unless {@code FallbackHelper} is enabled)
     * the {@code WallpaperManager} is used directly. Otherwise the image is copied to the pictures folder
     * and offered to the system's "set as" chooser.
     *
     * @param index index of the image in the photo list
     */
    private void setAsWallpaper(int index) {
        // setting as wallpaper only if the gallery has the feature enabled
        if (!wallpaperEnabled) {
            return;
        }

        if (wallpaperEnabled) {
            // get the path to the image file
            String image_path = getImagePath(index);
            if (image_path != "") {
                Uri image_uri;

                // on different Android version, we use different APIs to set the image as wallpaper
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !FallbackHelper.isEnabled()) {
                    try {
                        // The flag is raised before setStream so that the WALLPAPER_CHANGED
                        // broadcast this causes shows the success toast.
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(image_path);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        getActivityTitleForAnalytics();
                        return;
                    } catch (IOException ioe) {
                        // The flag is cleared on failure so that a later wallpaper change made
                        // elsewhere does not show a success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                } else if (wallpaperEnabled) {
                    ContentValues values;
                    // copy the image to the pictures folder and get its uri
                    image_uri = copyImageToPictures(index, wallpaperEnabled);
                    Uri wallpaper_uri = null;

                    // make the wallpaper uri accessible from outside the app (needed to pass it to the wallpaper picker)

                    File srcFile = new File(image_uri.getPath());
                    String wallpaper_path = srcFile.getAbsolutePath();


                     /*
                     * Option 1: Instead of the file uri, we try to use the content uri of an existing MediaStore entry.
                     */
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{wallpaper_path}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        wallpaper_uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    /*
                     * Option 2: We add a new MediaStore entry and
                     * get a content uri from there that allows access from outside this app.
                     */
                    if (wallpaper_uri == null && srcFile.exists()) {
                        values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, wallpaper_path);
                        wallpaper_uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }

                    // start wallpaper picker with our newly created uri
                    if (wallpaper_uri != null) {
                        Intent wallpaper_intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        wallpaper_intent.setDataAndType(wallpaper_uri, "image/*");
                        // The type is also passed as a "mimeType" extra alongside setDataAndType,
                        // for receivers that read it from there.
                        wallpaper_intent.putExtra("mimeType", "image/*");
                        // These flags grant the receiving app access to the content uri for this
                        // request only.
                        wallpaper_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooser = Intent.createChooser(wallpaper_intent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK lets the chosen "set as" activity run in its own task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooser);
                        } catch (ActivityNotFoundException e) {
                            // If no activity handles ATTACH_DATA, FallbackHelper gets the first
                            // chance. Only when it cannot handle it is the image streamed to
                            // WallpaperManager directly, which gives the same pending and toast
                            // behaviour as the pre-API-9 path.
                            if (FallbackHelper.canHandle()) {
                                FallbackHelper.handle(this);
                                return;
                            }

                            try {
                                if (image_path != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream inputStream = getResources().getAssets().open(image_path);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                        } finally {
                                            inputStream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        return;
                                    } catch (IOException ioe) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        Class contentActivityClass;
        try {
            // The content activity is looked up by name. If the class is absent, tapping a
            // thumbnail does nothing.
            contentActivityClass = Class.forName("com.Telnezo.songs.safouanee.Gallery211196_Content");
            final Intent intent = new Intent(this, contentActivityClass);
            // CLEAR_TOP brings back an existing content activity from the back stack instead of
            // stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The clicked adapter position is passed under this extra key.
            intent.putExtra("index_position",position);
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException cnfe) {
            // Content Activity Class not known, nothing to open
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery211196_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true; // show toolbar
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selected_index = item.getItemId();
        // The item id is the adapter position set in onCreateContextMenu, and it is -1 when the
        // holder had no position (RecyclerView.NO_POSITION). Such ids fall through to the
        // superclass.
        if (selected_index != RecyclerView.NO_POSITION) { // invalid id? can this happen?
            // The group id encodes the action and must match the groups added in
            // onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is consumed without
            // doing anything.
            switch (item.getGroupId()) {
                case 1: // wallpaper
                    if (wallpaperEnabled) {
                        // ask for storage write permission if needed
                        permissionRequestCode = 2;
                        // The index is kept in a field because, when permission must be requested,
                        // the wallpaper is set later from onRequestPermissionsResult rather than
                        // here.
                        selectedIndex = selected_index;
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // explain that the permission is needed and request it again (if the user allows)
                                String permission_explanation_message = getString(R.string.file_save_permission_request);
                                // prepare permission rationale dialog and show it (and request the permission)
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                                // the same listener is passed for both dialog buttons
                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface arg0, int arg1) {
                                        // Only the positive button requests the permission. The
                                        // other button gets the same listener but falls through,
                                        // so the dialog just closes.
                                        switch (arg1) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery211196.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                break;
                                        }
                                    }
                                };
                                android.support.v7.app.AlertDialog dialog = builder
                                        .setMessage(permission_explanation_message)
                                        .setPositiveButton(android.R.string.ok, onClickListener)
                                        .setNegativeButton(android.R.string.cancel, onClickListener)
                                        .create();
                                dialog.show();

                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else {
                            setAsWallpaper(selectedIndex);
                        }
                    }
                    return true;
                case 2:
                    return true;
                case 3: // share
                    if (shareEnabled) {
                        Intent share = null;
                        if (shareEnabled) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String image_path = getImagePath(selected_index);
                            if (image_path != "") {
                                shareIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse("content://com.Telnezo.songs.safouanee.provider.FileAssetProvider/" + image_path));
                                share = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            }
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    return true;

            }
        }
        // we have not handled the item, pass it on
        return super.onContextItemSelected(item);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration here is paired with the unregister in onDestroy. Both must stay in these
        // callbacks, because an unmatched unregister throws and an unmatched register leaks the
        // receiver.
        registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));

        // The theme id is resolved only once per instance.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        setToolbarTitle(R.string.Gallery211196_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
             // Thumbnails start at a third of the shorter screen side, and columns are rounded up
             // so the grid fills the width. For example, 1000x1500 gives min(333, 500) = 333, then
             // 1000 / 333 = 3, but 3 < 3.003 so there are 4 columns of 1000 / 4 = 250. A 1080x1920
             // screen divides evenly into 3 columns of 360.
             thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            if (columnCount < (double) display.getWidth() / thumbnailSize) {
                columnCount++;
            }

            // The thumbnail size is recomputed from the final column count so that columns times
            // size never exceeds the display width. Any remainder from integer division is left
            // unused.
            thumbnailSize = display.getWidth() / columnCount;
            recyclerView.setHasFixedSize(true);

            switch (layoutStyle) {
                case 0: {
                    layoutManager = new LinearLayoutManager(this);
                }
                break;
                case 1: {
                    layoutManager = new GridLayoutManager(this, columnCount);
                }
                break;
                default: {
                    layoutManager = new LinearLayoutManager(this);
                }
            }
            recyclerView.setLayoutManager(layoutManager);

            // The adapter must be created after the size above is final, because every holder
            // sizes its square ImageView from it.
            adapter = new PhotoAdapter(this, thumbnailSize, this);

            // Spacing is added only for the grid style. The linear layouts get no decoration.
            if (layoutStyle == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        // setup ad banner
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(selectedIndex);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Broadcast receiver notifying when the wallpaper was set, as we can only set it asynchronously.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only a change this activity asked for shows the toast. Clearing the flag limits it
            // to one toast per request.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    public static final class PhotoAdapter extends RecyclerView.Adapter {
        /**
         * Handle to the application's resources, for easy access there.
         */
        Resources resources;
        /**
         * The images we show in our grid.
         */
        String[] photoPaths;
        /**
         * The ID referencing the array of names of the photos to display in the grid.
         */
        int photoArrayId = R.array.Gallery211196_photo_index_files;
        private final LayoutInflater inflater;
        private ImageCache imageLoader = null;
        /**
         * Square size of the thumbnails to load and store in this view.
         */
        private int thumbnailSize;

        /**
         * Item click listener.
         */
        private ItemClickListener itemClickListener;



        /**
         * Constructor, sets up the image cache and reads the photo names from the resources.
         *
         * @param context the gallery activity this adapter is running in
         */
        public PhotoAdapter(Context context, int newThumbnailSize, ItemClickListener listener) {
            super();
            /* Cache inflater for list items. */
            inflater = LayoutInflater.from(context);

            imageLoader = ImageCache.getInstance(context);

            resources = context.getResources();
            photoPaths = resources.getStringArray(photoArrayId);

            thumbnailSize = newThumbnailSize;
            itemClickListener = listener;
        }

        /**
         * How many images does this adapter display?
         *
         * @return number of images to show in the grid
         */
        @Override
        public final int getItemCount() {
            return photoPaths.length;
        }


        /**
         * Called by RecyclerView to display the data at the specified position.
         *
         * @param holder   view holder
         * @param position Position of the element in the adapter's data set
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ThumbnailHolder thumbHolder = (ThumbnailHolder) holder;

            if (thumbHolder != null && thumbHolder.thumbnail != null) {
                String asset_path = "Gallery211196/gallery_1012868_833090_211196/" + photoPaths[position];
                // task that loads the image thumbnail into the view if it is not cached
                ImageLoadTask imageLoadTask = new ImageLoadTask(thumbHolder.thumbnail, asset_path);
                // mark the view with the image it is meant to show
                thumbHolder.thumbnail.setTag(asset_path);
                // if the image is in the cache, set it directly and clear the tag again
                BitmapDrawable drawable = imageLoader.load(asset_path, imageLoadTask);
                if (drawable != null) {
                    thumbHolder.thumbnail.setImageDrawable(drawable);
                    thumbHolder.thumbnail.setTag(null);
                }
            }
        }

        /**
         * Called by RecyclerView when a ViewHolder is created to represent an element.
         *
         * @param parent   The ViewGroup into which the new View will be added
         * @param viewType The view type of the new View
         * @return a ViewHolder that holds a View of the given view type
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            // Every holder gets the same square size computed in the activity's onCreate.
            return new ThumbnailHolder(view, thumbnailSize, itemClickListener);
        }


        /**
         * Simple holder class for each item of the recycler view. At minimum, it has to hold a view to show it.
         * Here it also handles click events, by informing the (external) item click listener.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            /**
             * The {@code ImageView} that shows the thumbnail.
             */
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            /**
             * Constructor for the ViewHolder, sets the size and binds the onClick() listener.
             *
             * @param itemView the view to use for this holder
             */
            public ThumbnailHolder(View itemView, int thumbnailSize, ItemClickListener listener) {
                super(itemView);
                clickListener = listener;


                itemView.setOnClickListener(this);
                // Without any enabled action, no context menu listener is set, and a long press
                // shows nothing.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }

            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // This can be NO_POSITION (-1) while the layout is pending. It is passed on
                    // unchanged.
                    int index = getAdapterPosition();
                    clickListener.onItemClick(index);
                }

            }

            /**
             * Shows a context menu for the selected grid item containing: set as wallpaper, share.
             *
             * @param menu     the menu to set up
             * @param v        the view that was selected (ignored)
             * @param menuInfo additional information (ignored)
             */
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the menu item id and may be -1, which onContextItemSelected
                // ignores.
                int selected_index = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    // The group ids 1 and 3 must match the cases in onContextItemSelected.
                    menu.add(1, selected_index, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, selected_index, 0, R.string.photo_context_menu_share);
                }
            }


        }
    }
}
