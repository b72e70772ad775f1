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
	public final void onError(String htmlUnsplit, int bitRate) {
		// Only bit rates -3 and -1 keep the raw response; any other value is ignored.
		switch (bitRate) {
			case (-3) :
			case (-1) :
				podcast.lastBadHtml = htmlUnsplit;
				break;
		}
	}

	@Override
	public final void onSuccess(ShoutcastStatus status) {
		podcast.showTrackInfo(item, status);
	}
}
