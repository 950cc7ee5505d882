package com.priradex;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats a task on the main thread every intervalMillis while running, e.g. to blink a view. The
 * owner posts task and sets running; reset() stops it.
 */
public class BlinkHandler {
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final long intervalMillis = 500;
  public final Runnable task;
  public boolean running;

  public BlinkHandler(final Runnable blink) {
    task = new Runnable() {
      @Override
      public void run() {
        blink.run();
        // Reposts only while running; clearing running alone still lets an already posted run
        // blink once more, and reset() removes that run too.
        if (running) {
          handler.postDelayed(this, intervalMillis);
        }
      }
    };
  }

  public void reset() {
    handler.removeCallbacks(task);
    running = false;
  }
}
