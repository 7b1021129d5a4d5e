/*
 * Background work returns a Runnable instead of a value, and the final onPostExecute runs it on
 * the main thread, so every subclass delivers its result the same way.
 */
package com.mellarex.Newplp2019;

import android.os.AsyncTask;

/**
 * A track-info fetch: reads one source in the background and hands the result to its listener on
 * the main thread. A cancelled task hands over nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Runnable>
{
    /** doInBackground returns the call that delivers its result. */
    @Override
    protected final void onPostExecute(Runnable delivery)
    {
        delivery.run();
    }
}
