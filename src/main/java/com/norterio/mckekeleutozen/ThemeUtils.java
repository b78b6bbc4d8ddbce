package com.norterio.mckekeleutozen;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Theme look-ups for the tints of the music controls. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute refers to, e.g. the style of R.attr.toolbar_theme; 0 if absent. */
    static int getAttributeResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrResId, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Context loadTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour: the tint of active controls. */
    static int getPrimaryTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, else activeColor at about 54 % alpha. */
    static int getInactiveColor(Context themed, int activeColor) {
        return getColor(themed, android.R.attr.textColorSecondary, activeColor & 0x00FFFFFF | 0x8A000000);
    }

    /** The colour value of a theme attribute; 0 if it does not resolve. */
    static int resolveColor(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrResId, value, true) ? value.data : 0;
    }

    private static int getColor(Context themed, int attrResId, int defaultColor) {
        TypedArray array = themed.obtainStyledAttributes(new int[] { attrResId });
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
