package net.mivorio.dev459376.app636516;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

	final Podcast25033 outer;

	UnableToGetInfoRunnable(Podcast25033 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
