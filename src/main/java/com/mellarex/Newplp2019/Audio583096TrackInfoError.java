/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying that the track info
 * could not be obtained.
 */
package com.mellarex.Newplp2019;

import android.widget.Toast;

final class Audio583096TrackInfoError implements Runnable {

    final Audio583096 owner;

    Audio583096TrackInfoError(Audio583096 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
