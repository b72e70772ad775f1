package net.mivorio.dev459376.app636516;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast; the track info fields are left unchanged
 * for this podcast.
 */
final class Podcast25031ToastTask implements Runnable {

	final Podcast25031 podcast;
	Podcast25031ToastTask(Podcast25031 podcast) { this.podcast = podcast; }

	@Override
	public final void run() {
		podcast.removeDialog(Podcast25031.TRACK_GET_INFO_PROGRESS_ID);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
