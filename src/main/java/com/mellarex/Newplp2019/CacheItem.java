/*
 * A mutable record for one tracked download: its status, the name of its cached file, a pinned
 * flag and a saved playback position. empty() builds a new default entry on each call, so callers
 * never share one.
 */
package com.mellarex.Newplp2019;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track's download and, once downloaded,
 * the name of its file in the cache directory. Entries are changed only through the map.
 */
public class CacheItem
{
    /**
     * The names go out in AudioCacheService's STATUS_CHANGE broadcast and into the cache index
     * files.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    /** Name of the cached file inside the cache directory, "" while there is none. */
    public String fileName = "";
    /** True while the file is held in the cache. */
    public boolean pinned;
    /** Playback position kept for the item. */
    public int progress;

    /**
     * A fresh entry for keys that are not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
