/*
 * Shows track info for one item when no details were fetched. It removes dialog 3, refreshes the
 * adapter and starts the audio service, then sets the title and description from the item with the
 * other fields empty, saves the position and shows dialog 2.
 */
package net.mivorio.dev459376.app636516;

final class PodcastTrackFallbackTask implements Runnable {

	final Podcast25030 podcast;
	final AudioItem item;

	PodcastTrackFallbackTask(Podcast25030 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.refreshAdapter();
		podcast.startAudioService();
        podcast.trackInfoTitle = this.item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
		podcast.savePosition();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}

}
