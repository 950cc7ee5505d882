package com.priradex;

/**
 * Where Audio295839_PlaylistManager stands with the playlist; saved by name in its shared
 * preferences and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
  /**
   * Saved and sent by name: renaming or removing a constant breaks stored values.
   */
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  SAVING,
  SAVED,
  ERROR_SAVING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_LOADING,
  CANCELLED_EXPANDING
}
