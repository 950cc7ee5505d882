package com.priradex;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Window;
import java.util.Arrays;
import java.util.Locale;

/**
 * Base of the app's screens. A screen gives its layout and its analytics names; the base sets up
 * the action bar (shown or not, title, up button) and hands the theme's colours to the screen.
 */
public abstract class AndromoActivity extends Activity {

  /**
   * The name the screen is reported under in analytics.
   */
  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  /** Class names of the screens this one is reached from; the up button needs one besides itself. */
  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isParentReachable();

  /** True tints the status bar with the theme's android:colorPrimaryDark. */
  protected abstract boolean getHandleCustomWindowColor();

  /** False hides the action bar. */
  protected abstract boolean isToolbarEnabled();

  /** A detail screen always has the up button. */
  protected abstract boolean isDetailActivity();

  /** Sets the screen's layout; onCreate calls it. */
  protected abstract void setContentView();

  /**
   * Receives the toolbar colour (the theme's colorPrimary) and the text colour for it; -1 means
   * none, and the screen then derives its colours from the toolbar theme.
   */
  protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

  /** Hook for screens that load their ads late; the base has no ads. */
  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // A window feature must be requested before any content is set, so this comes ahead of
    // super.onCreate and setContentView.
    if (!isToolbarEnabled()) {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    super.onCreate(savedInstanceState);
    setContentView();
    // Null when the theme or FEATURE_NO_TITLE gives no action bar.
    ActionBar actionBar = getActionBar();
    // && binds tighter than ||, so a detail screen gets the up button whatever its parents; any
    // other screen needs isParentReachable and a parent other than itself.
    if (actionBar != null && (isDetailActivity() || isParentReachable() && hasParent())) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    if (getHandleCustomWindowColor()) {
      getWindow().setStatusBarColor(
          ThemeUtils.resolveColor(this, android.R.attr.colorPrimaryDark));
    }
  }

  /** True when a screen other than this one is listed as its parent. */
  private boolean hasParent() {
    // An empty list, or one naming only this class, gives false.
    return Arrays.stream(getParentClassNamesArray()).anyMatch(n -> !n.equals(getClass().getName()));
  }

  /** Runs once the screen's own onCreate has built its views. */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
  }

  /** Up goes back to the screen this one was opened from. */
  @Override
  public boolean onNavigateUp() {
    // The screen is finished rather than its parent started, so the screen below in the back stack
    // shows again with its state.
    finish();
    return true;
  }

  /** Sets the title the action bar shows. */
  protected void setToolbarTitle(int titleRes) {
    setTitle(titleRes);
  }

  /** Ends a screen's menu set-up; show false keeps the menu from being shown. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
    // The menu shows only when both the platform and the screen allow it.
    return super.onCreateOptionsMenu(menu) && show;
  }

  /** As in the support library's activity, the object kept over a configuration change. */
  @Override
  public final Object onRetainNonConfigurationInstance() {
    // Final, so screens override onRetainCustomNonConfigurationInstance instead.
    return onRetainCustomNonConfigurationInstance();
  }

  public Object onRetainCustomNonConfigurationInstance() {
    return null;
  }

  /** Tells which family of platform themes a context's theme comes from. */
  public static class ThemeHelper {

    /**
     * True when the theme's widgets use the family's styles, e.g. "material" for a theme whose
     * buttons are Widget.Material.Button (every theme descending from Theme.Material).
     */
    public boolean usesTheme(Context context, String family) {
      // 0 when the theme sets no buttonStyle; getResourceEntryName would throw for 0, so that is
      // checked first.
      int style = ThemeUtils.resolveThemeResource(context, android.R.attr.buttonStyle);
      // Locale.ROOT keeps the match from following the device language's case rules.
      return style != 0 && context.getResources().getResourceEntryName(style)
          .toLowerCase(Locale.ROOT).contains(family.toLowerCase(Locale.ROOT));
    }
  }
}
