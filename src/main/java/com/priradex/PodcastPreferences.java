package com.priradex;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
public class PodcastPreferences {

  /** The player type saved under "player_type" in the default preferences, STREAM if none. */
  public static PlayerType getPlayerType(Context context) {
    // A saved name that is no PlayerType constant makes valueOf throw IllegalArgumentException.
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("player_type", PlayerType.STREAM.name()));
  }
}
