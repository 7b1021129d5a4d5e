package com.mellarex.Newplp2019;

/**
 * Marks a holder of cache state that screens may keep a reference to; AudioCacheService is one.
 */
public interface CacheStatusListener
{
}
