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
}
