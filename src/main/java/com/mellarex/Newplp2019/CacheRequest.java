package com.mellarex.Newplp2019;

/**
 * A cache request a screen holds on to (Audio583093.pendingCacheItem); no member of it is used.
 */
public class CacheRequest
{
}
