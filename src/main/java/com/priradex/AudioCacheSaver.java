package com.priradex;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under FILENAME (read through getCache) to that
 * file in the app's files dir, and answers SAVED or ERROR with FILENAME. Started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Puts a cache service in the foreground with a notification on the "audio_cache" channel,
   * under an id of its own per service class.
   */
  static void goForeground(Service service, String text) {
    // The "audio_cache" channel must already exist on Android 8 and later, or startForeground
    // rejects the notification.
    Notification notification = new NotificationCompat.Builder(service, "audio_cache")
        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
        .setContentText(text)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .build();
    // The id is the class name's hash, so the saver and the updater each keep a notification of
    // their own.
    service.startForeground(service.getClass().getName().hashCode(), notification);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Done here on the main thread, at once: a service started with startForegroundService must go
    // foreground soon, and onHandleIntent runs later on the worker thread.
    goForeground(this, intent.getStringExtra("com.priradex.extra.FILENAME"));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.priradex.extra.FILENAME");
    // Null when no map is registered under the name: answered with ERROR and the file left as it
    // was.
    AudioCacheMap map = AudioCacheService.getCache(filename);
    String action = "com.priradex.AudioCacheSaver.broadcast.ERROR";
    if (map != null) {
      try {
        map.save(getFileStreamPath(filename));
        action = "com.priradex.AudioCacheSaver.broadcast.SAVED";
      } catch (IOException | JSONException e) {
        // Answered with ERROR
      }
    }
    // Removes the notification on every path, before the answer goes out.
    stopForeground(true);
    LocalBroadcastManager.getInstance(this)
        .sendBroadcast(new Intent(action).putExtra("com.priradex.extra.FILENAME", filename));
  }
}
