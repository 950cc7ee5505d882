package com.priradex;

import java.util.Objects;

/** Object helpers. */
public class ObjectUtils {

  /** Null-safe equals: two nulls are equal. */
  public static boolean areEqual(Object a, Object b) {
    // When a is not null, a's equals method decides.
    return Objects.equals(a, b);
  }
}
