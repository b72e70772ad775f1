package net.mivorio.dev459376.app636516;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receiver and audio state are static, so all helpers share them.
 */
public abstract class InterstitialHelperBase {

	// Captures the current audio item when playback pauses while an item is awaited.
	public static class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED".equals(action)) {
					String value = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.STATE");
					switch (AudioService.PlaybackState.valueOf(value)) {
						case Paused:
							// Only the first Paused broadcast after awaitingItem is set is
							// captured, because the flag is cleared here.
							if (awaitingItem) {
								currentItem = intent.getParcelableExtra("net.mivorio.dev459376.app636516.extra.CURRENT_ITEM");
								awaitingItem = false;
							}
							break;


					}
				}
			}
		}
	}



	static Context appContext;

	static void register(Context context)
	{
		// Repeat calls do nothing while a receiver is registered.
		if (receiver != null) return;
		IntentFilter i = new IntentFilter("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new AudioServiceReceiver();
		context.registerReceiver(receiver, i);
	}

	static void unregister(Context context)
	{
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Cleared even if unregistering failed, so a later register call can register again.
			receiver = null;
		}
	}

	static AudioItem currentItem;
	static boolean awaitingItem;
	static boolean interrupted;
	private static AudioServiceReceiver receiver;
	boolean enabled = true;

	private Runnable pendingAction;

	// returns false and doesn't attempt to show if it's not loaded
	protected abstract boolean showAd(Activity activity);
	protected abstract boolean isLoaded();
	protected abstract boolean canShow(Activity activity);
	protected abstract int getAdState();



	/*
	returns true if it was shown or is pending.
	 */
	public final boolean show(Activity activity, Runnable action)
	{
		// The action runs at most once: now if the ad is idle, not shown or already showing,
		// otherwise later from onLoaded or onClosed.
		pendingAction = action;

		if(getAdState() == AdState.IDLE){
			runPendingAction();
			AdLoader.loadNext();
		}

		final boolean shown = showAd(activity);

		if(!shown || getAdState() == AdState.SHOWING){
			runPendingAction();
			AdLoader.loadNext();
		}

		return shown;
	}

	// Okay to not call super when overriding this
	protected void onShown(Activity activity){}

	private void runPendingAction(){
		if(pendingAction != null){
			pendingAction.run();
			// Cleared after running so later triggers don't repeat it.
			pendingAction = null;
		}
	}

	protected final void onLoaded() {
		if(getAdState() == AdState.LOADED || getAdState() == AdState.FAILED){
			// if we've got loaded or we have failed to load
			// our pending state is waiting for this event
			runPendingAction();
		}
		// Loading the next ad happens whatever the state.
		AdLoader.loadNext();
	}

	protected final void onClosed() {
		if(getAdState() == AdState.FAILED){
			// we've got closed and we have failed to load our pending state is waiting on this so run the callback
			runPendingAction();
		}
		AdLoader.loadNext();
	}

}
