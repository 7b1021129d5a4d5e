/*
 * Both methods return at once without touching their arguments.
 */
package com.mellarex.Newplp2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad network the screens show banners from. It loads no ad: the ad layout stays
 * empty.
 */
public class AdManager
{
    public static void loadAd (Activity activity, LinearLayout layout)
    {
    }

    public static void resume()
    {
    }
}
