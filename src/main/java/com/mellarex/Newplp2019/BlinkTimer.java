/*
 * Calls the given Runnable on the main thread every 500 ms. start posts a loop that runs it and
 * then reposts itself, and stop removes that loop.
 */
package com.mellarex.Newplp2019;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tick on the main thread every half second from start() until stop().
 */
public class BlinkTimer
{
    private static final long PERIOD_MS = 500L;

    private final Handler handler = new Handler (Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed (this, PERIOD_MS);
        }
    };

    public BlinkTimer (Runnable tick)
    {
        this.tick = tick;
    }

    /**
     * Begins the blinking; a timer that is already blinking goes on at the same pace.
     */
    public void start()
    {
        // Removing first keeps only one loop pending, so calling start twice never doubles the
        // rate. The next tick comes a full period after this call.
        handler.removeCallbacks (loop);
        handler.postDelayed (loop, PERIOD_MS);
    }

    public void stop()
    {
        handler.removeCallbacks (loop);
    }
}
