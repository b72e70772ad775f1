package net.mivorio.dev459376.app636516;

/**
 * Same end state as a load with no result: empty artist, album, year and shoutcast, then the info
 * dialog. Here the audio service starts before the fields are set.
 */
final class Podcast25031TrackFallbackTask implements Runnable {

	final Podcast25031 podcast;
	final AudioItem item;

	Podcast25031TrackFallbackTask(Podcast25031 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

	@Override
	public final void run() {
		podcast.removeDialog(Podcast25031.TRACK_GET_INFO_PROGRESS_ID);
		podcast.bindAdapter();
		podcast.startAudioService();
        podcast.trackInfoTitle = this.item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
		podcast.savePlaylistState();
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast25031.TRACK_INFO_ID);
	}

}
