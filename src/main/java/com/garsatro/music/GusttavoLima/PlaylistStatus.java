/*
 * Names each stage of loading, expanding and saving a playlist, each with a failure outcome, and a
 * cancel outcome for loading and expanding.
 */
package com.garsatro.music.GusttavoLima;

/** The status of a playlist manager's playlist, as kept in its preferences. */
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
} // end PlaylistStatus
