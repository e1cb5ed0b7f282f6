/*
 * Static helpers that read a resource id or a text colour from a Context's current theme, plus one
 * that wraps a context in another theme. The colour helpers go through getTextColor, which asks
 * for a single attribute, so index 0 of the styled array is always that attribute.
 */
package com.zenrino.onlinemusdic2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for the screens' control colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value. An attribute that resolves to an
        // inline value rather than a resource gives a resourceId of 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        // Opaque black in ARGB is used when the theme does not supply textColorPrimary.
        return getTextColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int getTextColor(Context context, int attr, int fallbackColor) {
        TypedArray colors = context.obtainStyledAttributes(new int[]{attr});
        try {
            // The finally block recycles the array even when getColor throws.
            return colors.getColor(0, fallbackColor);
        } finally {
            colors.recycle();
        }
    }
}
