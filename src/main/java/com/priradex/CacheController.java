package com.priradex;

/**
 * What owns and drives an audio cache (AudioCacheService).
 */
public interface CacheController {
  /** Told of every change of an item's cache status. */
  interface StatusListener {
    /**
     * fromUri names the item; status is the one it now has.
     */
    void onStatusChanged(String fromUri, CacheItem.Status status);
  }
}
