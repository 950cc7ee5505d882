package com.priradex;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by track URI, at most capacity of them: one more evicts the eldest,
 * whose file is deleted and the deleteListener told. The statusListener is told of every status
 * change. Synchronized, since the loader, saver, updater and CacheSyncTask use it off the main
 * thread. Saved as a JSON array of items.
 */
public class AudioCacheMap {
  /** Told when an evicted item's file has been deleted. */
  public interface DeleteListener {
    void onDeleteResult(String uri, String path, boolean success);
  }

  /** A map that keeps nothing, for "no cache". */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public DeleteListener deleteListener;
  public CacheController.StatusListener statusListener;
  private final Map<String, CacheItem> items;

  public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
    // Insertion-ordered, so the eldest entry is the one added first; putting an existing key again
    // keeps its place.
    items = new LinkedHashMap<String, CacheItem>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Called after each new key is added; with capacity 0, as in EMPTY, every new key is
        // evicted at once.
        if (size() <= capacity) {
          return false;
        }
        final String key = eldest.getKey();
        final String path = eldest.getValue().path;
        // An item with an empty path has no file; only its entry goes.
        if (path.length() > 0) {
          // The file is deleted off the lock; the listener field is read once deletion ends, so a
          // listener set meanwhile is still told.
          new FileDeleter(success -> {
            if (AudioCacheMap.this.deleteListener != null) {
              AudioCacheMap.this.deleteListener.onDeleteResult(key, path, success);
            }
          }).execute(path);
        }
        return true;
      }
    };
  }

  /** The folder of the cached files: AudioCache in the public music folder. */
  public String getFolderPath() {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
        "AudioCache").getPath();
  }

  /** The item of a URI, created with status NONE when it is not tracked yet. */
  private CacheItem item(String key) {
    // Callers hold the lock; the put here can evict the eldest item.
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  public synchronized boolean isTracked(String key) {
    return items.containsKey(key);
  }

  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.cached;
  }

  /** A snapshot of the item, or an empty one when the URI is not tracked. */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.copy() : CacheItem.empty();
  }

  public synchronized CacheItem.Status getStatus(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.status : CacheItem.Status.NONE;
  }

  /** The item's path; a key that is no tracked URI is taken as a file name in the folder. */
  public synchronized String getItemPath(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.path : new File(getFolderPath(), key).getPath();
  }

  public synchronized String getItemFilename(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.fileName : "";
  }

  /** A path in the folder for the URI: its hash, then its last path segment. */
  public String createItemPath(String key) {
    String segment = Uri.parse(key).getLastPathSegment();
    String name = Integer.toHexString(key.hashCode()) + (segment != null ? "_" + segment : "");
    return new File(getFolderPath(), name).getPath();
  }

  public synchronized void setItemPath(String key, String path) {
    CacheItem item = item(key);
    item.path = path;
    // fileName follows the path's last element, e.g. ".../AudioCache/1f_song.mp3" gives
    // "1f_song.mp3".
    item.fileName = new File(path).getName();
  }

  public synchronized void setCached(String key, boolean cached) {
    item(key).cached = cached;
  }

  public synchronized void setItemReady(String key, boolean ready) {
    item(key).ready = ready;
  }

  public synchronized void setItemSize(String key, int size) {
    item(key).size = size;
  }

  public void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
    setItemSize(key, size);
    setItemStatus(key, status);
  }

  /** Sets the status and tells the statusListener when it changed (outside the lock). */
  public void setItemStatus(String key, CacheItem.Status status) {
    CacheItem.Status old;
    synchronized (this) {
      CacheItem item = item(key);
      old = item.status;
      item.status = status;
    }
    // Read once into a local, so a change to the field between the check and the call cannot leave
    // it null.
    CacheController.StatusListener listener = statusListener;
    // Called outside the lock, so the listener does not run while holding it; a repeat of the same
    // status tells no one.
    if (old != status && listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  /** Takes in a copy of every item of the other map; the other map's items win. */
  public void merge(AudioCacheMap other) {
    // Copied under the other map's lock, then put under this one; the two locks are never held
    // together.
    Map<String, CacheItem> copies = new LinkedHashMap<>();
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        copies.put(entry.getKey(), entry.getValue().copy());
      }
    }
    synchronized (this) {
      // putAll goes through removeEldestEntry, so taking in more than capacity evicts the eldest
      // items and deletes their files.
      items.putAll(copies);
    }
  }

  /** Writes the items to the file as a JSON array, eldest first. */
  public void save(File file) throws IOException, JSONException {
    JSONArray array = new JSONArray();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
            .put("ready", item.ready).put("cached", item.cached).put("path", item.path)
            .put("fileName", item.fileName).put("size", item.size));
      }
    }
    // Written after the lock is released; Files.write creates the file or replaces what it held.
    Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Reads a map written by save, with the service's default capacity. */
  public static AudioCacheMap load(File file) throws IOException, JSONException {
    JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    // Capacity is not saved, so a loaded map always takes the default.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    for (int i = 0; i < array.length(); i++) {
      JSONObject json = array.getJSONObject(i);
      CacheItem item = new CacheItem();
      // valueOf throws IllegalArgumentException for an unknown name; the loader and the updater
      // catch it.
      item.status = CacheItem.Status.valueOf(json.getString("status"));
      item.ready = json.getBoolean("ready");
      item.cached = json.getBoolean("cached");
      item.path = json.getString("path");
      item.fileName = json.getString("fileName");
      item.size = json.getInt("size");
      // Put in file order, eldest first as saved, so the eviction order survives a save and load;
      // entries past capacity evict here too, with no listener set.
      map.items.put(json.getString("uri"), item);
    }
    return map;
  }
}
