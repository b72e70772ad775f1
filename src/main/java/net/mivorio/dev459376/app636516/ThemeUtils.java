package net.mivorio.dev459376.app636516;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme lookups for tinting a screen after its toolbar theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0 when it does not resolve. */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0xDFFFFFFF);
        } finally {
            a.recycle();
        }
    }
}
