package com.priradex;

/** Receives a track's details (null when there are none). */
interface TrackDetailsListener {
  /**
   * details may be null; check before reading its fields.
   */
  void onDetailsLoaded(TrackDetails details);
}
