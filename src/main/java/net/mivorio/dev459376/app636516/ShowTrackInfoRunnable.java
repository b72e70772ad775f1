/*
 * Shows track info for an item with no fetched metadata: it clears dialog 3, refreshes the list,
 * starts audio, blanks the artist, album, year and Shoutcast fields, saves state and shows dialog
 * 2.
 */
package net.mivorio.dev459376.app636516;

final class ShowTrackInfoRunnable implements Runnable {

	final Podcast25033 podcast;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast25033 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.refreshAdapter();
		podcast.startAudioService();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum  = "";
		podcast.trackInfoYear   = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.savePlaybackState();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
