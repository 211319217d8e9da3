/*
 * Enumerates the playlist service's states: loading, expanding and saving each have in-progress,
 * success and failure values, plus UNKNOWN and NOT_FOUND.
 */
package com.qualato.jordandev;

/**
 * The status of the playlist service, persisted by name so that other components can read it.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    NOT_FOUND
}
