package com.Telnezo.songs.safouanee;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, using the activity as the Context.
 */
final class Audio572925$19 implements Runnable {
    final /* synthetic */ Audio572925 audio;

	Audio572925$19(Audio572925 audio) {
        this.audio = audio;
    }

    @Override
	public final void run() {
		// Remove the progress dialog.
		this.audio.removeDialog(3);
		
		// Show message.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
    }
}
