/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast, using the held
 * Audio583022 as the toast's context.
 */
package com.mellarex.Newplp2019;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable
{
    final Audio583022 audio;

    TrackInfoErrorRunnable(Audio583022 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
