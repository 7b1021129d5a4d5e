/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.mellarex.Newplp2019;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences
{
    private static final String PLAYER_TYPE = "com.mellarex.Newplp2019.PodcastPreferences.PLAYER_TYPE";

    /**
     * The player type kept in the app's preferences; STREAM when none is kept.
     */
    public static PlayerType getPlayerType (Context context)
    {
        // valueOf throws IllegalArgumentException if the stored string is not a PlayerType
        // constant name, so only name() values belong under this key.
        return PlayerType.valueOf (PreferenceManager.getDefaultSharedPreferences (context).getString (PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
