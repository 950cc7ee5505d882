package com.priradex;

import java.util.Locale;

/** Formats play times. */
public class TimeFormatter {

  /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
  public static String format(int ms) {
    // Division truncates: 3,725,999 ms gives "1:02:05", 59,999 ms gives "0:59".
    int s = ms / 1000;
    int h = s / 3600;
    int m = s / 60 % 60;
    s %= 60;
    return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        : String.format(Locale.US, "%d:%02d", m, s);
  }
}
