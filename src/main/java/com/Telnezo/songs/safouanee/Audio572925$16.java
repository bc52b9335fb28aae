package com.Telnezo.songs.safouanee;

/**
 * Implementation of the PlaylistListener, overriding various
 * listener methods.
 */
final class Audio572925$16 implements PlaylistParser.PlaylistListener {
    /**
     * Both references are fixed at construction, so callbacks always report for the item given
     * then.
     */
    final /* synthetic */ Audio572925 audio;
    final /* synthetic */ AudioItem item;

	Audio572925$16(Audio572925 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onPlaylistEntry(PlaylistEntry playlistEntry) {
        this.audio.showTrackInfo(this.item, playlistEntry);
    }
	
    @Override
    public final void onPlaylistError(final String message, final int errorType) {
        // Only error types -3 and -1 store the message in lastBadUrl; every other type is dropped.
        switch (errorType) {
            case -3:
            case -1:
                this.audio.lastBadUrl = message;
              break;
            default:
              break;
        }
    }
}
