package net.mivorio.dev459376.app636516;

/**
 * Forwards Shoutcast fetch results to the activity for one audio item.
 */
final class TrackInfoListenerAdapter implements ShoutcastFetchTask.TrackInfoListener {

	final Podcast25033 podcast;
	final AudioItem item;

	TrackInfoListenerAdapter(Podcast25033 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only error codes -3 and -1 keep the uri; any other value is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				podcast.lastBadHtml = uri;
				break;
		}
	}

	@Override
	public final void onSuccess(ShoutcastStatus status) {
		podcast.showTrackInfo(item, status);
	}
}
