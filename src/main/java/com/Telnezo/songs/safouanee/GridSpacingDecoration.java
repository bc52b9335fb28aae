package com.Telnezo.songs.safouanee;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the cells of a grid: half the spacing on every side of a cell, so neighbouring cells are
 * the whole spacing apart.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    /**
     * Half the spacing, in pixels.
     */
    private final int halfSpacing;

    /**
     * @param context context to read the screen density from
     * @param dp      spacing between cells, in density independent pixels
     */
    public GridSpacingDecoration(Context context, float dp) {
        halfSpacing = Math.round(dp * context.getResources().getDisplayMetrics().density) / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
