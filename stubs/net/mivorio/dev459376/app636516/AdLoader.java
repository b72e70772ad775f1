// Stand-in for the ad service, an outside service that is not rebuilt here: a banner call leaves its
// container empty, showInterstitial runs its action at once, and the other calls do nothing.
package net.mivorio.dev459376.app636516;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void loadBanner(Activity activity, LinearLayout container, AdSettings.Banner banner) {
    }

    public static void showInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    public static void resetInterstitial() {
    }

    public static void loadNext() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
