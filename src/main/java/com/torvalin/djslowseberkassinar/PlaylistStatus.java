/*
 * Lists the statuses a playlist job passes through, for loading, expanding and saving, plus
 * UNKNOWN.
 */
package com.torvalin.djslowseberkassinar;

/**
 * The state of the last request that the PlaylistManager service handled, stored by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
