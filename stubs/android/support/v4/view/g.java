// Stand-in for the support library's menu-item helper (obfuscated name g): the refresh item's spinner.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
  private g() {
  }

  /** Stops the spinner: collapses the item's ProgressBar action view. */
  public static boolean a(MenuItem item) {
    return item.collapseActionView();
  }

  /** Starts the spinner: expands the item's ProgressBar action view. */
  public static boolean b(MenuItem item) {
    return item.expandActionView();
  }
}
