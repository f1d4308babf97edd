package net.calsazo.nabilalawadhyqisasMp3;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups: the toolbar theme and the colours derived from it.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return The resource id the theme attribute points at, or 0 if it is not set
     */
    public static int getAttrResourceId(Context context, @AttrRes int attr) {

        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return The colour of the theme's colour attribute, or 0 if it is not set
     */
    public static int getAttrColor(Context context, @AttrRes int attr) {

        return getColor(context, attr, 0);
    }

    /**
     * @return The context themed with the given theme or theme overlay
     */
    public static Context getThemedContext(Context context, @StyleRes int themeResId) {

        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @param themed A context from getThemedContext
     * @return The primary text colour of that theme (the foreground on the toolbar)
     */
    public static int getTextColor(Context themed) {

        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /**
     * @param themed   A context from getThemedContext
     * @param fallback The colour to use when the theme has none
     * @return The secondary text colour of that theme (inactive controls)
     */
    public static int getSecondaryTextColor(Context themed, int fallback) {

        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, @AttrRes int attr, int fallback) {

        TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.resourceId != 0) {
            return themed.getResources().getColorStateList(value.resourceId, themed.getTheme())
                    .getDefaultColor();
        }
        return value.data;
    }
}
