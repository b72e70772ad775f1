/*
 * Runs when a playlist load for an audio item ends. It clears the pending track-info request,
 * fills the podcast's track-info fields from the result, or blanks them when the result is null,
 * saves playback state, then starts audio and shows dialog 2.
 */
package net.mivorio.dev459376.app636516;

final class PlaylistLoadedCallback implements PlaylistLoadCallback {

	final Podcast25033 podcast;
	final AudioItem item;

	PlaylistLoadedCallback(Podcast25033 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onLoaded(PlaylistLoadResult result) {
		podcast.trackInfoTask = null;
		podcast.pendingTrackInfoItem = null;
		podcast.removeDialog(3);
		podcast.refreshAdapter();
		podcast.trackInfoTitle = item.title;
		if (result != null) {
			podcast.trackInfoArtist = result.artist;
			podcast.trackInfoAlbum  = result.album;
			podcast.trackInfoYear   = result.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum  = "";
			podcast.trackInfoYear   = "";
		}
		// The Shoutcast field is blanked on both branches.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.savePlaybackState();
		// This is set before startAudioService runs.
		podcast.showingTrackInfo = true;
		podcast.startAudioService();
		podcast.showDialog(2);
	}
}
