package com.priradex;

/**
 * What is known about a track or live stream: its server (or song) name, listener counts and
 * bitrate in kbit/s. {@link #empty()} is one shared instance, compared by reference.
 */
class TrackInfo {
  /**
   * Its counters are public and mutable, so writing to it changes it for every holder.
   */
  private static final TrackInfo EMPTY = new TrackInfo(null);

  /** 1 when the stream is up (a file always is), else 0. */
  public int streamStatus;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  private final String serverName;

  TrackInfo(String serverName) {
    this.serverName = serverName != null ? serverName : "";
  }

  /** The server or song name, "" when unknown (never null). */
  public String getServerName() {
    return serverName;
  }

  /** The shared "nothing known" instance. */
  public static TrackInfo empty() {
    return EMPTY;
  }
}
