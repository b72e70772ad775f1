/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev459376.app636516;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Podcast25033 podcast;

	UnableToGetInfoRunnable(Podcast25033 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
