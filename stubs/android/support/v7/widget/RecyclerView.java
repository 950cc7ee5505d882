// Stand-in for the Android support library's RecyclerView: a scrolling vertical list of all rows.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Builds one row per adapter position (bound once, no recycling: meant for small lists) in a
 * vertical LinearLayout that it scrolls.
 */
public class RecyclerView extends ScrollView {
  public static final int NO_POSITION = -1;

  final LinearLayout rows;
  private Adapter<?> adapter;
  /** Position to bring to the top at the next layout that has rows. */
  int pendingScroll = NO_POSITION;

  public RecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    rows = new LinearLayout(context);
    rows.setOrientation(LinearLayout.VERTICAL);
    addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  public void setAdapter(Adapter<?> adapter) {
    if (this.adapter != null) {
      this.adapter.recyclerView = null;
    }
    this.adapter = adapter;
    if (adapter != null) {
      adapter.recyclerView = this;
    }
    rebuild();
  }

  public Adapter<?> getAdapter() {
    return adapter;
  }

  public void setLayoutManager(LayoutManager layoutManager) {
    layoutManager.recyclerView = this;
  }

  /** Rows are always measured in full here, so the hint changes nothing. */
  public void setHasFixedSize(boolean hasFixedSize) {
  }

  void rebuild() {
    rows.removeAllViews();
    if (adapter != null) {
      adapter.addRows(rows);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (pendingScroll != NO_POSITION && rows.getChildCount() > 0) {
      if (pendingScroll < rows.getChildCount()) {
        scrollTo(0, rows.getTop() + rows.getChildAt(pendingScroll).getTop() - getPaddingTop());
      }
      pendingScroll = NO_POSITION;
    }
  }

  public abstract static class Adapter<VH extends ViewHolder> {
    RecyclerView recyclerView;

    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(VH holder, int position);

    public abstract int getItemCount();

    /** Rebuilds every row of the attached view. */
    public final void notifyDataSetChanged() {
      if (recyclerView != null) {
        // Rebuilds at once; the library rebinds at the next layout.
        recyclerView.rebuild();
      }
    }

    void addRows(LinearLayout parent) {
      int count = getItemCount();
      for (int i = 0; i < count; i++) {
        // Always view type 0; the library asks getItemViewType per position.
        VH holder = onCreateViewHolder(parent, 0);
        holder.position = i;
        onBindViewHolder(holder, i);
        parent.addView(holder.itemView);
      }
    }
  }

  public abstract static class ViewHolder {
    public final View itemView;
    int position = NO_POSITION;

    public ViewHolder(View itemView) {
      this.itemView = itemView;
    }

    public final int getAdapterPosition() {
      return position;
    }
  }

  public abstract static class LayoutManager {
    RecyclerView recyclerView;
  }
}
