/*
 * Removes dialog 3 on Podcast25030 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package net.mivorio.dev459376.app636516;

import android.widget.Toast;

final class PodcastToastTask implements Runnable {

	final Podcast25030 podcast;
	PodcastToastTask(Podcast25030 podcast) { this.podcast = podcast; }

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
