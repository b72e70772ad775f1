package net.mivorio.dev459376.app636516;

final class PlaylistLoadedCallback implements PlaylistLoadCallback {

	final Podcast25033 outer;
	final AudioItem item;

	PlaylistLoadedCallback(Podcast25033 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(PlaylistLoadResult result) {
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.removeDialog(3);
		outer.refreshAdapter();
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum  = result.album;
			outer.trackInfoYear   = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum  = "";
			outer.trackInfoYear   = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.savePlaybackState();
		// This is set before startAudioService runs.
		outer.showingTrackInfo = true;
		outer.startAudioService();
		outer.showDialog(2);
	}
}
