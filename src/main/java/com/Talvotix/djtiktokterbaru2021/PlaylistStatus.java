/*
 * Each step of a PlaylistManager request, covering loading, expanding and saving, with a final
 * state for each outcome.
 */
package com.Talvotix.djtiktokterbaru2021;

/**
 * Progress of a PlaylistManager request, kept in shared preferences by its name.
 */
public enum PlaylistStatus {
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
