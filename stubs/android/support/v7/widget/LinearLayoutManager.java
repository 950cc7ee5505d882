// Stand-in for the Android support library's LinearLayoutManager: scroll position of a RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
  public LinearLayoutManager(Context context) {
  }

  /** Brings the row's top to the top of the list at the next layout. */
  public void scrollToPosition(int position) {
    // The library only scrolls far enough to show the row.
    if (recyclerView != null) {
      recyclerView.pendingScroll = position;
      recyclerView.requestLayout();
    }
  }

  /** The first row that is wholly inside the visible area, or NO_POSITION. */
  public int findFirstCompletelyVisibleItemPosition() {
    if (recyclerView == null) {
      return RecyclerView.NO_POSITION;
    }
    RecyclerView rv = recyclerView;
    int viewTop = rv.getScrollY() + rv.getPaddingTop();
    int viewBottom = rv.getScrollY() + rv.getHeight() - rv.getPaddingBottom();
    for (int i = 0; i < rv.rows.getChildCount(); i++) {
      View row = rv.rows.getChildAt(i);
      int top = rv.rows.getTop() + row.getTop();
      if (row.getHeight() > 0 && top >= viewTop && top + row.getHeight() <= viewBottom) {
        return i;
      }
    }
    return RecyclerView.NO_POSITION;
  }
}
