package com.Telnezo.songs.safouanee;

/**
 * Told when an item of a list or grid is clicked.
 */
public interface ItemClickListener {

    /**
     * Called when the item at the given adapter position is clicked.
     *
     * @param position position of the clicked item in the adapter
     */
    void onItemClick(int position);
}
