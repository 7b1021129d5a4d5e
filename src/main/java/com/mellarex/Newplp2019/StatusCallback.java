/*
 * A one-method listener called with an item's key and its new cache status.
 */
package com.mellarex.Newplp2019;

/**
 * Told by an {@link AudioCacheMap} whenever the status of one of its items changes.
 */
public interface StatusCallback
{
    void onStatusChanged(String key, CacheItem.Status status);
}
