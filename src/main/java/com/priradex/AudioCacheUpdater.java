package com.priradex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download made for another cache file (AUDIO_CACHE_FILENAME): the item
 * KEY is cached at PATH with status DOWNLOADED, in that cache's registered map or else in its
 * file, which is then saved. Answers SAVED, CANCELLED (the downloaded file is gone) or ERROR,
 * with every extra of the request (KEY, PATH, AUTOPLAY ...). Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AudioCacheSaver.goForeground(this, intent.getStringExtra("com.priradex.extra.KEY"));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.priradex.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.priradex.extra.KEY");
    String path = intent.getStringExtra("com.priradex.extra.PATH");
    String action = "com.priradex.AudioCacheUpdater.broadcast.SAVED";
    // The downloaded file is gone, so nothing is recorded and the answer is CANCELLED.
    if (!new File(path).exists()) {
      action = "com.priradex.AudioCacheUpdater.broadcast.CANCELLED";
    } else {
      try {
        File file = getFileStreamPath(filename);
        // A registered map is changed in place, so its holder sees the item at once; otherwise the
        // file's map, or a new empty one, is changed and only saved.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
          map = file.exists() ? AudioCacheMap.load(file)
              : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        // Path and cached flag are set before the status, so a listener told of DOWNLOADED finds
        // them in place.
        map.setItemPath(key, path);
        map.setCached(key, true);
        map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        // Saved even when the map is registered, so the file matches it.
        map.save(file);
      } catch (IOException | JSONException | IllegalArgumentException e) {
        action = "com.priradex.AudioCacheUpdater.broadcast.ERROR";
      }
    }
    stopForeground(true);
    // putExtras copies every extra of the request into the answer.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(intent));
  }
}
