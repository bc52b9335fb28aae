package com.Telnezo.songs.safouanee;

/**
 * Implementation of the ExpandCallback, showing the track
 * information once it is available.
 */
final class Audio572925$17 implements ExpandCallback {
    final /* synthetic */ Audio572925 audio;
    final /* synthetic */ AudioItem item;

	Audio572925$17(Audio572925 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onExpandResult(ExpandResult result) {
    	// Remove the progress dialog.
    	this.audio.removeDialog(3);

        // Set the new tracklist model.
        this.audio.setNewTrackListModel();

        // The title always comes from the item, whatever the expand result.
        this.audio.trackTitle = this.item.title;
        if (result != null) {
            this.audio.trackArtist = result.artist;
            this.audio.trackAlbum = result.album;
            this.audio.trackYear = result.year;
        } else {
            // A null result clears the fields, so values from the previous track never remain.
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        // Must run after every track field is set, since it builds from them.
        this.audio.setTrackHtml();

    	// Now allow user to view track information.
        this.audio.showingTrackInfo = true;
        this.audio.setTracklistToggleListener();
        this.audio.showDialog(2);
    }
}
