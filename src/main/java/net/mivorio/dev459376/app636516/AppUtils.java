package net.mivorio.dev459376.app636516;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** Lookups about the app and its screens. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The theme (style resource id) of the screen, or of the app when the context is no screen. */
    public static int getStyleId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not a declared screen: the app's theme
            }
        }
        return context.getApplicationInfo().theme;
    }

    /** The index of the screen among the home screen's screens, -1 if it is none of them. */
    public static int getScreenIndex(Context context) {
        return getPodcastId(context, context.getClass().getName());
    }

    /** The title of the home screen's screen at the index, else the app's name: a share text. */
    public static String getAppName(Context context, int index) {
        return index >= 0 && index < HomeActivity.TITLES.length
                ? context.getString(HomeActivity.TITLES[index]) : context.getString(R.string.app_name);
    }

    /** The index of the named screen among the home screen's screens, -1 if it is none of them. */
    public static int getPodcastId(Context context, String className) {
        for (int i = 0; i < HomeActivity.SCREENS.length; i++)
            if (HomeActivity.SCREENS[i].getName().equals(className))
                return i;
        return -1;
    }

    /** The title of the home screen's screen at the index. */
    public static String getPodcastTitle(Context context, int id) {
        return getAppName(context, id);
    }
}
