/*
 * Callback for a finished metadata load. It closes the loading dialog, clears the activity's
 * pending task and item, fills the track fields from the item and the load result, saves the
 * position, starts audio and opens the track info dialog.
 */
package net.mivorio.dev459376.app636516;

final class TrackLoadCallback implements PlaylistLoadCallback
{
	final AudioItem item;
	final Podcast25032 podcast;

	TrackLoadCallback(Podcast25032 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onLoaded(final PlaylistLoadResult result)
	{
		// Populate and show dialog
		// 3: loading track info dialog
		podcast.removeDialog(3);
		podcast.refreshList();
		podcast.metadataTask = null;
		podcast.pendingTrackItem = null;

		podcast.trackTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (result != null)
		{
			podcast.trackArtist  = result.artist;
			podcast.trackAlbum   = result.album;
			podcast.trackYear    = result.year;
		}
		else
		{
			podcast.trackArtist  = "";
			podcast.trackAlbum   = "";
			podcast.trackYear    = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = this.item.description;
		podcast.savePosition();
		podcast.showingTrackInfo = true;
		podcast.startAudioService();
		// 2: track info dialog
		podcast.showDialog(2);
	}
}
