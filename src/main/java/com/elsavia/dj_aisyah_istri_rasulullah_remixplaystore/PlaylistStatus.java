package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

/**
 * The status of the playlist managers' last load, expand or save, as kept in their preferences.
 */
public enum PlaylistStatus {
    /**
     * Load, expand and save each have in-progress, done and error values; load and expand also
     * have a cancelled value.
     */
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
