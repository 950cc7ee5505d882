// Stand-in for the support library's MenuItemCompat: the refresh item's spinner.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
  private MenuItemCompat() {
  }

  /** Stops the spinner: collapses the item's ProgressBar action view. */
  public static boolean collapseActionView(MenuItem item) {
    return item.collapseActionView();
  }

  /** Starts the spinner: expands the item's ProgressBar action view. */
  public static boolean expandActionView(MenuItem item) {
    return item.expandActionView();
  }
}
