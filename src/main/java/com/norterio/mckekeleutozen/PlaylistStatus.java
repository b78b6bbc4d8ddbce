package com.norterio.mckekeleutozen;

/**
 * What a playlist manager is doing or last did. Stored by name in the managers' preferences and sent
 * by name in their broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
