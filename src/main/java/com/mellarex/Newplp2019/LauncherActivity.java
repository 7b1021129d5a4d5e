/*
 * Shows a ListView of screen titles read from string resources. A tap starts the activity whose
 * class name sits at the same position in SCREEN_CLASSES. The two arrays are paired only by index,
 * so a screen is added by appending to both in the same order.
 */
package com.mellarex.Newplp2019;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by title and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity
{
    /** One row per screen: its class and its title. */
    private static final String[] SCREEN_CLASSES =
    {
        "com.mellarex.Newplp2019.Audio583022",
        "com.mellarex.Newplp2019.Audio583093",
        "com.mellarex.Newplp2019.Audio583096",
    };
    private static final int[] SCREEN_TITLES =
    {
        R.string.Audio583022_activity_title,
        R.string.Audio583093_activity_title,
        R.string.Audio583096_activity_title,
    };

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        String[] titles = new String[SCREEN_TITLES.length];

        // Titles are resolved once, when the activity is created.
        for (int i = 0; i < titles.length; i++)
        {
            titles[i] = getString (SCREEN_TITLES[i]);
        }

        ListView list = new ListView (this);
        list.setAdapter (new ArrayAdapter<> (this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener (new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id)
            {
                // The target is named by a string, so a class name with no declared activity fails
                // only when tapped, with ActivityNotFoundException.
                startActivity (new Intent().setClassName (LauncherActivity.this, SCREEN_CLASSES[position]));
            }
        });
        setContentView (list);
    }
}
