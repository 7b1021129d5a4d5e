/*
 * Reads style references and colours from themes through obtainStyledAttributes, each time with a
 * one-attribute array read at index 0 and recycled at once. loadTheme builds an overlaid theme
 * that getAccentColor and getInactiveColor can then read, while getAttrColor reads straight from a
 * context's own theme.
 */
package com.mellarex.Newplp2019;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Colours and themes read from theme attributes.
 */
public class ThemeUtils
{
    /**
     * The style a theme attribute points at (e.g. R.attr.toolbar_theme), or 0 when it is not set.
     */
    public static int getThemeId (Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes (new int[] { attr });
        int resId = a.getResourceId (0, 0);
        // Recycled before returning, so the array must not be read after this.
        a.recycle();
        return resId;
    }

    /**
     * The context's theme with the style resId laid over it, as a view with android:theme gets it.
     */
    public static Resources.Theme loadTheme (Context context, int resId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        // Copies the context's theme first, so the overlay changes only this new theme and keeps
        // every value the style does not set.
        theme.setTo (context.getTheme());
        // force true lets the style override attributes the base theme already sets.
        theme.applyStyle (resId, true);
        return theme;
    }

    /**
     * The colour of active controls: the theme's colorAccent.
     */
    public static int getAccentColor (Resources.Theme theme)
    {
        return getColor (theme, R.attr.colorAccent, 0);
    }

    /**
     * The colour of idle controls: the theme's secondary text colour, or activeColor when the theme
     * has none.
     */
    public static int getInactiveColor (Resources.Theme theme, int activeColor)
    {
        return getColor (theme, android.R.attr.textColorSecondary, activeColor);
    }

    public static int getAttrColor (Context context, int attr)
    {
        // Returns 0 when the theme lacks the attribute.
        return getColor (context.getTheme(), attr, 0);
    }

    private static int getColor (Resources.Theme theme, int attr, int fallback)
    {
        TypedArray a = theme.obtainStyledAttributes (new int[] { attr });
        // fallback is returned when the theme lacks the attribute, e.g. the active colour for
        // getInactiveColor.
        int color = a.getColor (0, fallback);
        a.recycle();
        return color;
    }
}
