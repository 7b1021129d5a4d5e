/*
 * Enumerates the load, expand and save outcomes of a playlist job, with in-progress, error and
 * cancelled states; renaming a constant changes its stored name.
 */
package com.mellarex.Newplp2019;

/**
 * Status of a playlist manager's last job; its name() is kept in preferences and sent as the
 * STATUS extra.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
