package com.priradex;

/**
 * The custom view attributes, as the views read them.
 */
final class ViewAttrs {

  static final class Styleable {

    /** Indices: 0 adjust flags (1 width, 2 height), 1 height ratio, 2 ancestor id, 3 width ratio. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
