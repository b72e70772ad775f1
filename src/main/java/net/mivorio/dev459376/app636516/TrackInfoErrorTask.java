/*
 * A Runnable that closes the loading track info dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package net.mivorio.dev459376.app636516;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Podcast25032 podcast;

	TrackInfoErrorTask(Podcast25032 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		// 3: loading track info dialog
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
			   Toast.LENGTH_LONG).show();
	}
}
