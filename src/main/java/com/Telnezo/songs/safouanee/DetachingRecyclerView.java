/*
 * A RecyclerView that lets go of its adapter whenever it is removed from its window. The three
 * constructors pass straight through to RecyclerView, and onDetachedFromWindow clears the adapter
 * after the normal detach handling.
 */
package com.Telnezo.songs.safouanee;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With a null adapter the view no longer holds the old adapter once detached, and true
        // asks RecyclerView to remove and recycle the views it shows. A view that is attached
        // again has no adapter until one is set.
        swapAdapter(null, true);

    }
}
