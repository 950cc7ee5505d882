// Stand-in for the app's analytics: nothing is sent anywhere, events only go to the log.
package com.priradex;

import android.util.Log;

public final class Analytics {
  private Analytics() {
  }

  public static void trackEvent(String category, String action, String label) {
    Log.d("Analytics", category + " / " + action + " / " + label);
  }
}
