package net.mivorio.dev459376.app636516;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Routes links out of the app's web pages. A "screen:" link names a screen of this app by its class
 * (for example screen:HomeActivity) and opens it; openUrl hands a URL to an app that views it.
 */
public final class LinkHandler {

    private static final String SCREEN_SCHEME = "screen:";

    private LinkHandler() {
    }

    /** Whether the URL is a link to a screen of this app. */
    public static boolean isSupportedUrl(String url) {
        return url.startsWith(SCREEN_SCHEME);
    }

    /** Opens the screen the link names; false if this app has no such screen. */
    public static boolean handleUrl(Activity activity, String url) {
        ComponentName screen = new ComponentName(activity,
                activity.getPackageName() + "." + url.substring(SCREEN_SCHEME.length()));
        try {
            activity.getPackageManager().getActivityInfo(screen, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        activity.startActivity(new Intent().setComponent(screen));
        return true;
    }

    /** Opens the URL in an app that views it; throws ActivityNotFoundException if there is none. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
