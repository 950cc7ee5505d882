package com.priradex;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each shows its track's title, the current track in bold and activated. A
 * tap plays the track, a long press opens the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

  public interface OnTrackClickListener {
    void onTrackClick(int index);
  }

  public interface OnTrackContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int index);
  }

  private final LayoutInflater inflater;
  private final OnTrackClickListener clickListener;
  private final OnTrackContextMenuListener contextMenuListener;
  /**
   * May be null; the list then has no rows.
   */
  private Playlist playlist;

  public TrackListAdapter(Context context, OnTrackClickListener clickListener,
      OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
    inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // The new list may differ in every row, so all rows are rebound.
    notifyDataSetChanged();
  }

  /** The track at the index, null if none. */
  public AudioItem getItem(int index) {
    return playlist == null ? null : playlist.getItem(index);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final ViewHolder holder =
        new ViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    // The position is read at click time, so it follows moves; it is NO_POSITION (-1) while the
    // row is being removed.
    holder.itemView.setOnClickListener(v -> clickListener.onTrackClick(holder.getAdapterPosition()));
    // This also makes the row long-clickable; the window routes the chosen item to the
    // activity's onContextItemSelected.
    holder.itemView.setOnCreateContextMenuListener((menu, v, info) ->
        contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition()));
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // Binding happens only while getItemCount is above 0, so playlist is not null here.
    boolean current = playlist.isCurrentItem(position);
    holder.title.setText(playlist.getItem(position).title);
    // Style and activated state are set on every bind because holders are reused for other rows.
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.itemView.setActivated(current);
  }

  @Override
  public int getItemCount() {
    return playlist == null ? 0 : playlist.size();
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView title;

    ViewHolder(View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.row_title);
    }
  }
}
