/*
 * Two lookups for screens: the primary theme colour through ThemeUtils, and the application label
 * from the package manager.
 */
package com.mellarex.Newplp2019;

import android.content.Context;

/**
 * What a screen's share text falls back to when no track can be named.
 */
public class ResourceUtils
{
    /**
     * The screen's theme colour (colorPrimary), read once per screen.
     */
    public static int getThemeColor (Context context)
    {
        // Returns 0 when the theme sets no colorPrimary, through getAttrColor's fallback.
        return ThemeUtils.getAttrColor (context, R.attr.colorPrimary);
    }

    /**
     * The name the share text gives when it has no track: the app's name, the same whatever the
     * screen's theme colour.
     */
    public static String getAppName (Context context, int themeColor)
    {
        return context.getApplicationInfo().loadLabel (context.getPackageManager()).toString();
    }
}
