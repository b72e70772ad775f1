/*
 * Defers a single startActivity call: the activity and intent are held until run is invoked, so
 * the launch can be handed around as a Runnable and fired later.
 */
package net.mivorio.dev459376.app636516;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run (after an interstitial). */
final class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
