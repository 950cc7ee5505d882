package com.priradex;

import android.content.Context;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of tracks with a current track (-1 = none) and the shuffle and repeat modes that decide
 * the play order: shuffleOrder when shuffleMode is SHUFFLE, else 0..size-1. Made by Builder,
 * by PlaylistExpander from the track arrays, and read / written as JSON by PlaylistLoader.
 */
public class Playlist {

  public enum UpdateMode { AUTOMATIC, MANUAL }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** MANUAL: the user asks for the next track; AUTOMATIC: the current one has ended. */
  public enum AdvanceMode { MANUAL, AUTOMATIC }

  public String id, name, title, description, category, author, artwork, folder;
  public int version;
  public long timestamp;
  public List<AudioItem> items;
  /** A permutation of the item indexes: the play order in SHUFFLE mode. */
  public List<Integer> shuffleOrder;
  public UpdateMode updateMode;
  public ShuffleMode shuffleMode;
  public RepeatMode repeatMode;
  /**
   * Neither playbackState nor currentIndex is saved, so a loaded playlist starts Stopped with no
   * current track.
   */
  public AudioService.State playbackState = AudioService.State.Stopped;
  private int currentIndex = -1;

  private Playlist(Builder builder) {
    id = builder.id;
    name = builder.name;
    title = builder.title;
    description = builder.description;
    category = builder.category;
    author = builder.author;
    artwork = builder.artwork;
    folder = builder.folder;
    version = builder.version;
    timestamp = builder.timestamp;
    // Never null afterwards, so size() and the index checks need no null test.
    items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
    updateMode = builder.updateMode;
    shuffleMode = builder.shuffleMode;
    repeatMode = builder.repeatMode;
    // A loaded order is kept as it is, unchecked against the item count; step() remakes one of the
    // wrong size. Here currentIndex is still -1, so a new order is fully random.
    shuffleOrder = builder.shuffleOrder;
    if (shuffleOrder == null) {
      shuffle();
    }
  }

  /** The playlist that the loader has just read (the context is not needed). */
  Playlist(PlaylistLoader loader, Context context) {
    // Needs a load that read every item; loaded is set only then.
    this(loader.loaded);
  }

  /** Whether the manager expands the track arrays (R.bool.Audio295839_playlist_expandable). */
  public static boolean isExpandable(Context context) {
    return context.getResources().getBoolean(R.bool.Audio295839_playlist_expandable);
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /** The item at index, or null when the index is invalid. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getItemUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    // Not checked: an invalid index acts as no current track, and shuffleOrder is not remade.
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isCurrentItem(int index) {
    return isValidIndex(index) && index == currentIndex;
  }

  /** The same playlist (same id), maybe another copy of it. */
  public boolean isSameAs(Playlist other) {
    // Two playlists with null ids count as the same.
    return other != null && Objects.equals(id, other.id);
  }

  /**
   * Makes a new random shuffleOrder. The current track, if any, comes first, so every other
   * track plays once after it before the order wraps.
   */
  public void shuffle() {
    List<Integer> order = sequence();
    Collections.shuffle(order);
    if (isValidIndex(currentIndex)) {
      // Integer.valueOf makes this remove by value; remove(int) would remove by position. E.g. 4
      // tracks with current 2 give [2, x, y, z].
      order.remove(Integer.valueOf(currentIndex));
      order.add(0, currentIndex);
    }
    shuffleOrder = order;
  }

  /**
   * Moves to the next track in play order and returns the new current index. AUTOMATIC with
   * ONE_TRACK stays on the current track. Past the end it wraps only with ALL_TRACKS, else
   * returns -1 and leaves the index as it is. With no current track the first one is next.
   */
  public int advance(AdvanceMode mode) {
    // ONE_TRACK repeats only when a track ends; a manual next still moves on.
    if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
        && isValidIndex(currentIndex)) {
      return currentIndex;
    }
    return step(1);
  }

  /** Moves back in play order, as advance does forwards (with no current track: the last one). */
  public int previous() {
    return step(-1);
  }

  private int step(int delta) {
    int size = size();
    if (size == 0) {
      return -1;
    }
    List<Integer> order = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder : sequence();
    // Only a shuffleOrder can be the wrong size, after items change or a stale order is loaded. It
    // is then remade with the current track first.
    if (order == null || order.size() != size) {
      shuffle();
      order = shuffleOrder;
    }
    // -1 when there is no current track or it is not in the order.
    int position = order.indexOf(currentIndex);
    // From no current track, forward gives position 0 and backward gives the last, e.g. size 3
    // gives 2.
    int next = position < 0 && delta < 0 ? size - 1 : position + delta;
    if (next < 0 || next >= size) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        // The current index is left as it was.
        return -1;
      }
      // Wraps to the other end, e.g. size 3, position 2 forward: 3 becomes 0.
      next = next < 0 ? size - 1 : 0;
    }
    currentIndex = order.get(next);
    return currentIndex;
  }

  private List<Integer> sequence() {
    List<Integer> order = new ArrayList<>(size());
    for (int i = 0; i < size(); i++) {
      order.add(i);
    }
    return order;
  }

  /** Set the fields, then build(). The modes default to AUTOMATIC, SEQUENTIAL and OFF. */
  public static class Builder {
    public enum LoadState { LOADING, LOADED, CANCELLED }

    public String id, name, title, description, category, author, artwork, folder;
    public int version;
    public long timestamp;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadState loadState;

    /** The context is not needed to build a list; callers pass theirs, the expander null. */
    public Builder(Context context) {
    }

    /** The playlist, with these items (none when items is null) and no current track. */
    public Playlist build() {
      return new Playlist(this);
    }
  }

  /**
   * Reads or writes a playlist as JSON in the app's files dir: every field but playbackState and
   * the current index. Writes are atomic (android.util.AtomicFile).
   */
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /** Another thread may set CANCELLED; a load then stops between items. */
    public volatile LoaderState state = LoaderState.PENDING;
    /** The saved timestamp of the playlist last loaded or saved. */
    public long timestamp;
    /**
     * Set only by the saving constructor; save reads it.
     */
    private Playlist playlist;
    private Builder loaded;

    public PlaylistLoader() {
    }

    /** A loader that saves this playlist. */
    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    /**
     * Reads the playlist from fileName; new Playlist(loader, context) then makes it.
     * Throws FileNotFoundException when there is no such file, IOException when it cannot be read
     * or parsed.
     */
    public void load(Context context, String fileName) throws IOException {
      state = LoaderState.RUNNING;
      try {
        JSONObject json = new JSONObject(
            new String(file(context, fileName).readFully(), StandardCharsets.UTF_8));
        Builder builder = new Builder(context);
        // optString with a null fallback gives null for a missing key. This matches save, which
        // leaves null fields out.
        builder.id = json.optString("id", null);
        builder.name = json.optString("name", null);
        builder.title = json.optString("title", null);
        builder.description = json.optString("description", null);
        builder.category = json.optString("category", null);
        builder.author = json.optString("author", null);
        builder.artwork = json.optString("artwork", null);
        builder.folder = json.optString("folder", null);
        // version, timestamp, the modes, shuffleOrder and each item's uri and type are required. A
        // missing key or an unknown enum name fails the load as an IOException.
        builder.version = json.getInt("version");
        builder.timestamp = json.getLong("timestamp");
        builder.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
        builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray order = json.getJSONArray("shuffleOrder");
        builder.shuffleOrder = new ArrayList<>(order.length());
        for (int i = 0; i < order.length(); i++) {
          builder.shuffleOrder.add(order.getInt(i));
        }
        JSONArray items = json.getJSONArray("items");
        builder.items = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
          // Checked before each item: a cancel returns quietly, leaving loaded unset and the state
          // CANCELLED.
          if (isCancelled()) {
            return;
          }
          JSONObject item = items.getJSONObject(i);
          AudioItem.Builder itemBuilder = new AudioItem.Builder();
          itemBuilder.uri = item.getString("uri");
          itemBuilder.title = item.optString("title", null);
          itemBuilder.description = item.optString("description", null);
          itemBuilder.album = item.optString("album", null);
          itemBuilder.artist = item.optString("artist", null);
          itemBuilder.year = item.optString("year", null);
          itemBuilder.type = AudioItem.Type.valueOf(item.getString("type"));
          builder.items.add(itemBuilder.build());
        }
        builder.loadState = Builder.LoadState.LOADED;
        // Set only after every item is read, so a failed or cancelled load leaves loaded as it
        // was.
        loaded = builder;
        timestamp = builder.timestamp;
      } catch (IOException e) {
        // FileNotFoundException is an IOException, so a missing file is rethrown as it is.
        state = LoaderState.FAILED;
        throw e;
      } catch (JSONException | IllegalArgumentException e) {
        state = LoaderState.FAILED;
        throw new IOException("Bad playlist file " + fileName, e);
      }
      // A cancel that arrives after the last item keeps CANCELLED even though loaded is set.
      if (!isCancelled()) {
        state = LoaderState.DONE;
      }
    }

    /** Writes the playlist to fileName, replacing the file only once it is all written. */
    public void save(Context context, String fileName) throws IOException {
      state = LoaderState.RUNNING;
      byte[] data;
      try {
        JSONObject json = new JSONObject();
        // put with a null value removes the key, so null fields are left out of the file.
        json.put("id", playlist.id);
        json.put("name", playlist.name);
        json.put("title", playlist.title);
        json.put("description", playlist.description);
        json.put("category", playlist.category);
        json.put("author", playlist.author);
        json.put("artwork", playlist.artwork);
        json.put("folder", playlist.folder);
        json.put("version", playlist.version);
        json.put("timestamp", playlist.timestamp);
        json.put("updateMode", playlist.updateMode.name());
        json.put("shuffleMode", playlist.shuffleMode.name());
        json.put("repeatMode", playlist.repeatMode.name());
        json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
          items.put(new JSONObject()
              .put("uri", item.uri)
              .put("title", item.title)
              .put("description", item.description)
              .put("album", item.album)
              .put("artist", item.artist)
              .put("year", item.year)
              .put("type", item.type.name()));
        }
        json.put("items", items);
        // Encoded before the file is opened, so a JSON failure leaves the old file untouched.
        data = json.toString().getBytes(StandardCharsets.UTF_8);
      } catch (JSONException e) {
        state = LoaderState.FAILED;
        throw new IOException(e);
      }
      AtomicFile file = file(context, fileName);
      // AtomicFile writes beside the old file. finishWrite swaps the new one in and failWrite
      // discards it, so a failed save keeps the previous file.
      FileOutputStream out = file.startWrite();
      try {
        out.write(data);
        file.finishWrite(out);
      } catch (IOException e) {
        file.failWrite(out);
        state = LoaderState.FAILED;
        throw e;
      }
      // Updated only once the new file is in place.
      timestamp = playlist.timestamp;
      state = LoaderState.DONE;
    }

    private static AtomicFile file(Context context, String fileName) {
      return new AtomicFile(new File(context.getFilesDir(), fileName));
    }
  }

  /**
   * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types),
   * as Audio295839.onCreate's fixed path does, with the master playlist's id and texts and a fresh
   * timestamp. cancel() stops it between items.
   */
  public static class PlaylistExpander {
    public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

    public volatile ExpanderState state = ExpanderState.PENDING;
    public String description, category, author, artwork;
    private final String id, title;

    public PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    public boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }

    public synchronized void cancel() {
      state = ExpanderState.CANCELLED;
    }

    /**
     * The builder of the expanded list. Arrays of different lengths give no items; a cancelled
     * expansion returns the items made so far with loadState CANCELLED.
     */
    public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      state = ExpanderState.RUNNING;
      // The Builder ignores its context, so null is fine.
      Builder builder = new Builder(null);
      builder.id = id;
      builder.title = title;
      builder.description = description;
      builder.category = category;
      builder.author = author;
      builder.artwork = artwork;
      builder.loadState = Builder.LoadState.LOADING;
      // Only equal lengths give items. Otherwise items stays null and the playlist is built empty,
      // still LOADED.
      if (files.length == titles.length && files.length == descriptions.length
          && files.length == types.length) {
        builder.items = new ArrayList<>(files.length);
        for (int i = 0; i < files.length; i++) {
          if (isCancelled()) {
            // Returned before the timestamp is set, so it stays 0.
            builder.loadState = Builder.LoadState.CANCELLED;
            return builder;
          }
          AudioItem.Builder itemBuilder = new AudioItem.Builder();
          itemBuilder.uri = files[i];
          itemBuilder.title = titles[i];
          itemBuilder.description = descriptions[i];
          // Each type must name an AudioItem.Type constant, or IllegalArgumentException leaves
          // expand.
          itemBuilder.type = AudioItem.Type.valueOf(types[i]);
          builder.items.add(itemBuilder.build());
        }
      }
      builder.timestamp = System.currentTimeMillis();
      builder.loadState = Builder.LoadState.LOADED;
      // Checked and set under the lock cancel() takes, so DONE cannot overwrite a cancel.
      synchronized (this) {
        if (!isCancelled()) {
          state = ExpanderState.DONE;
        }
      }
      return builder;
    }
  }
}
