/*
 * Process-wide caching switches, both on by default. They are volatile, so a change made on one
 * thread is seen by readers on other threads without locking.
 */
package com.mellarex.Newplp2019;

/**
 * The app's caching settings. They hold for the whole process, so they are static.
 */
public final class CachePolicy
{
    /** Whether tracks may be downloaded into the cache. */
    static volatile boolean enabled = true;
    /** Whether items left QUEUED are queued for download again. */
    static volatile boolean queueEnabled = true;

    private CachePolicy() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isQueueEnabled() {
        return queueEnabled;
    }
}
