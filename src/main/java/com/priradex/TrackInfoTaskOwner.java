package com.priradex;

/** Receives the result of a {@link TrackInfoTask}. */
interface TrackInfoTaskOwner {
  /**
   * Called on the main thread, and never for a cancelled task.
   */
  void onTrackInfoReady(TrackInfo trackInfo);

  void onTrackNotFound();
}
