/*
 * A Runnable that closes the loading dialog, refreshes the list and starts audio. It then fills
 * the activity's track fields from the item alone, blanking the fields it has no source for, and
 * opens the track info dialog.
 */
package net.mivorio.dev459376.app636516;

final class TrackInfoDefaultsTask implements Runnable
{
	final AudioItem item;
	final Podcast25032 podcast;

	TrackInfoDefaultsTask(Podcast25032 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run()
	{
		// Populate and show dialog
		// 3: loading track info dialog
		podcast.removeDialog(3);
		podcast.refreshList();
		podcast.startAudioService();

		podcast.trackTitle = this.item.title;
		podcast.trackArtist  = "";
		podcast.trackAlbum   = "";
		podcast.trackYear    = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = this.item.description;
		podcast.savePosition();
		podcast.showingTrackInfo = true;
		// 2: track info dialog
		podcast.showDialog(2);
	}
}
