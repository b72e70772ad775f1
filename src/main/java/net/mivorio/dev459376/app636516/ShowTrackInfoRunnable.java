package net.mivorio.dev459376.app636516;

final class ShowTrackInfoRunnable implements Runnable {

	final Podcast25033 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast25033 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.refreshAdapter();
		outer.startAudioService();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum  = "";
		outer.trackInfoYear   = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.savePlaybackState();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
