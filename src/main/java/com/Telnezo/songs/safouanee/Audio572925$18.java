package com.Telnezo.songs.safouanee;

/**
 * Same outcome as the expand callback without a result: artist, album, year and shoutcast are
 * always empty.
 */
final class Audio572925$18 implements Runnable {
    final /* synthetic */ Audio572925 audio;
    final /* synthetic */ AudioItem item;

	Audio572925$18(Audio572925 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void run() {
		// Remove the progress dialog.
    	this.audio.removeDialog(3);

    	// Now set to show track information.

        // Set the new tracklist model.
        this.audio.setNewTrackListModel();
        // Here the toggle listener is set before the track fields, the reverse of the expand
        // callback's order.
        this.audio.setTracklistToggleListener();

        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.setTrackHtml();

    	// Allow user to view track information.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
