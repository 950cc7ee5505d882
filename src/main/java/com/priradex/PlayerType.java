package com.priradex;

/** How the player plays tracks: STREAM plays each from its source. */
public enum PlayerType {
  /**
   * Saved in preferences by name, so renaming STREAM breaks saved settings.
   */
  STREAM
}
