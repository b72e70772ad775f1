package net.mivorio.dev459376.app636516;

/**
 * Fills the track info fields for one item from the load result, then shows the info dialog. The
 * fields are all set before showDialog is called.
 */
final class Podcast25031TrackInfoCallback implements PlaylistLoadCallback {

    final Podcast25031 podcast;
    final AudioItem item;

    Podcast25031TrackInfoCallback(Podcast25031 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

	@Override
	public final void onLoaded(PlaylistLoadResult r) {
		podcast.trackInfoTask = null;
		podcast.pendingTrackItem = null;
		podcast.removeDialog(Podcast25031.TRACK_GET_INFO_PROGRESS_ID);
		podcast.bindAdapter();
        podcast.trackInfoTitle = this.item.title;
		// A null result gives empty artist, album and year, so no values from an earlier track
		// remain.
		if (r != null) {
			podcast.trackInfoArtist = r.artist;
			podcast.trackInfoAlbum = r.album;
			podcast.trackInfoYear = r.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
		podcast.savePlaylistState();
		podcast.showingTrackInfo = true;
		podcast.startAudioService();
		podcast.showDialog(Podcast25031.TRACK_INFO_ID);
	}

}
