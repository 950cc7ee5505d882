package com.priradex;

import android.content.Context;

/** App-wide look-ups. */
public class AppUtils {

  /** The theme's android:colorAccent, -1 when it sets none. */
  public static int getAccentColor(Context context) {
    // The value goes straight to the caller, who checks it against -1.
    return ThemeUtils.resolveColor(context, android.R.attr.colorAccent);
  }

  /** The app's label. The accent colour is not used for a plain text. */
  public static String getAppName(Context context, int accentColor) {
    // loadLabel falls back to the package name when no label is set.
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
