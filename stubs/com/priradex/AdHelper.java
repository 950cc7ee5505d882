// Stand-in for the app's ad helper: ads are not rebuilt, so the ad slot is only hidden.
package com.priradex;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
  private AdHelper() {
  }

  public static void load(Activity activity, LinearLayout adLayout) {
    if (adLayout != null) {
      adLayout.setVisibility(View.GONE);
    }
  }

  public static void resume() {
  }
}
