package com.priradex;

/** A track's artist, album and year. */
class TrackDetails {
  public String artist;
  public String album;
  /**
   * Kept as text as given, not parsed to a number.
   */
  public String year;
}
