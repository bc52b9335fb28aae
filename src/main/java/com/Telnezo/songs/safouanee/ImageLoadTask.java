package com.Telnezo.songs.safouanee;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image from the assets off the main thread, stores it in the {@code ImageCache} and
 * shows it in its view, unless the view has been given another image meanwhile.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    /**
     * The view to show the image in; its tag holds the path of the image it is meant to show.
     */
    private final ImageView imageView;

    /**
     * Path of the image in the assets.
     */
    private final String assetPath;

    public ImageLoadTask(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        Context context = imageView.getContext();
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            ImageCache.getInstance(context).put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // A recycled view may have been bound to another image while this one was decoded.
        if (drawable != null && assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            imageView.setTag(null);
        }
    }
}
