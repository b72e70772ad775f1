/*
 * Connects a Shoutcast track info fetch to the activity. On success, the stored item and the
 * returned status go to showTrackInfo; on error, the failing uri may be recorded, but no dialog is
 * closed here.
 */
package net.mivorio.dev459376.app636516;

final class TrackInfoFetchListener implements ShoutcastFetchTask.TrackInfoListener
{
	final AudioItem item;
	final Podcast25032 podcast;

	TrackInfoFetchListener(Podcast25032 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onError(final String uri, final int errorCode)
	{
		switch (errorCode)
		{
			// Only these two codes keep the uri. Other error codes are ignored.
			case -1:
			case -3:
				podcast.lastBadHtml = uri;
				break;
		}
	}

	@Override
	public final void onSuccess(final ShoutcastStatus status)
	{
		podcast.showTrackInfo(this.item, status);
	}

}
