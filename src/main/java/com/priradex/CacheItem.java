package com.priradex;

/**
 * One track in an AudioCacheMap: its download status, whether its cached file is known to be
 * there and playable (ready), whether it has been downloaded (cached), the file's path and name,
 * and the size recorded for it.
 */
public class CacheItem {
  /** Download and playback states of a cached track. */
  public enum Status {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  public Status status = Status.NONE;
  public boolean ready;
  public boolean cached;
  public String path = "";
  public String fileName = "";
  /**
   * As an int, the size that can be recorded stops at Integer.MAX_VALUE.
   */
  public int size;

  /** An item that is not in any cache. */
  public static CacheItem empty() {
    return new CacheItem();
  }

  /** A copy, so callers hold a snapshot that later changes to the map do not touch. */
  CacheItem copy() {
    // Copies every field; a field added to the class must be copied here too, or snapshots lose
    // it.
    CacheItem item = new CacheItem();
    item.status = status;
    item.ready = ready;
    item.cached = cached;
    item.path = path;
    item.fileName = fileName;
    item.size = size;
    return item;
  }
}
