package com.priradex;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/** Reads colours and styles from themes. */
public class ThemeUtils {

  /** The resource (e.g. a style) that the theme attribute points at, 0 if none. */
  public static int resolveThemeResource(Context context, int attr) {
    // The array must be recycled, so the id is read out first.
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    int id = a.getResourceId(0, 0);
    a.recycle();
    return id;
  }

  /** The context's theme with the style (e.g. a theme overlay) applied on top. */
  public static Resources.Theme getThemeStyle(Context context, int styleRes) {
    Resources.Theme theme = context.getResources().newTheme();
    // A copy of the context's theme, so applying the style leaves the context's own theme
    // unchanged.
    theme.setTo(context.getTheme());
    // force is true: the style's values replace any the theme already sets.
    theme.applyStyle(styleRes, true);
    return theme;
  }

  /** The style's android:textColorPrimary, -1 when it sets none. */
  public static int getColorFromStyle(Resources.Theme style) {
    return color(style, android.R.attr.textColorPrimary);
  }

  /**
   * The colour blended halfway, each channel alpha included, with the style's
   * android:textColorSecondary: dimmer than the colour, still distinct.
   */
  public static int blendColors(Resources.Theme style, int color) {
    // With no secondary colour, other is -1, which blends as opaque white.
    int other = color(style, android.R.attr.textColorSecondary);
    int blend = 0;
    for (int shift = 0; shift < 32; shift += 8) {
      // Each byte is averaged on its own, so no carry crosses channels: 0xFF000000 and 0x80FFFFFF
      // give 0xBF7F7F7F.
      blend |= ((color >>> shift & 0xff) + (other >>> shift & 0xff)) / 2 << shift;
    }
    return blend;
  }

  /** The colour of the theme attribute, -1 when the theme sets none. */
  public static int resolveColor(Context context, int attr) {
    return color(context.getTheme(), attr);
  }

  private static int color(Resources.Theme theme, int attr) {
    TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
    // -1 is also opaque white, so callers see white and "none" alike.
    int color = a.getColor(0, -1);
    a.recycle();
    return color;
  }
}
