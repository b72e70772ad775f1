package net.mivorio.dev459376.app636516;

/**
 * Receives the fetch result for one item. Success shows its track info; for errors only -3 and -1
 * keep the stream's uri, and other codes change nothing.
 */
final class Podcast25031TrackLoadListener implements ShoutcastFetchTask.TrackInfoListener {

    final Podcast25031 podcast;
    final AudioItem item;

    Podcast25031TrackLoadListener(Podcast25031 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

	@Override
	public final void onSuccess(ShoutcastStatus status) {
		podcast.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// keep the stream's uri for these error codes
		switch (errorCode) {
		case -3:
		case -1:
			podcast.lastBadHtml = uri;
			break;
		}
	}

}
