package com.priradex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache file FILENAME from the app's files dir, registers the map with
 * AudioCacheService.putCache under that name and answers LOADED, FILE_NOT_FOUND or ERROR, with
 * FILENAME and MERGE_AND_DELETE. On a MERGE_AND_DELETE answer the service merges the map into its
 * current cache and deletes the file.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.priradex.extra.FILENAME");
    // The name is taken inside the app's files dir.
    File file = getFileStreamPath(filename);
    String action = "com.priradex.AudioCacheLoader.broadcast.LOADED";
    if (!file.exists()) {
      action = "com.priradex.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    } else {
      try {
        // The map is registered before the answer goes out, so a receiver can take it at once with
        // getCache.
        AudioCacheService.putCache(filename, AudioCacheMap.load(file));
      } catch (IOException | JSONException | IllegalArgumentException e) {
        action = "com.priradex.AudioCacheLoader.broadcast.ERROR";
      }
    }
    Intent answer = new Intent(action);
    answer.putExtra("com.priradex.extra.FILENAME", filename);
    // The flag is passed back as asked, false when absent, so the receiver knows whether to merge
    // and delete.
    answer.putExtra("com.priradex.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.priradex.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
  }
}
