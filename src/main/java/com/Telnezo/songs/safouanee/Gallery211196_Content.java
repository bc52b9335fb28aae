package com.Telnezo.songs.safouanee;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one photo of the gallery full size; the gallery passes its index as {@code index_position}.
 */
public class Gallery211196_Content extends AndromoActivity {

    /**
     * Decides whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery211196_activity_title);

        int index = getIntent().getIntExtra("index_position", 0);
        // The same array and folder as the gallery's getImagePath.
        String[] photoFiles = getResources().getStringArray(R.array.Gallery211196_photo_files);
        String asset_path = "Gallery211196/gallery_1012868_833090_211196/" + photoFiles[index];

        ImageView photoView = (ImageView) findViewById(R.id.photo);
        // mark the view with the image it is meant to show, and load it unless it is cached
        photoView.setTag(asset_path);
        BitmapDrawable drawable = ImageCache.getInstance(this).load(asset_path, new ImageLoadTask(photoView, asset_path));
        if (drawable != null) {
            photoView.setImageDrawable(drawable);
            photoView.setTag(null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery211196_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Up leads back to the photo grid.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{Gallery211196.class.getName()};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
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
    protected void setContentView() {
        setContentView(R.layout.photo_content_main);
    }
}
