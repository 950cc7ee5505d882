package com.priradex;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, each one new. */
public class ActivityRequestCodes {
  private static final AtomicInteger last = new AtomicInteger();

  public static int next() {
    // Atomic, so codes stay distinct when taken from several threads at once; the first code is 1.
    return last.incrementAndGet();
  }
}
