package com.priradex;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the public
 * folder of that type, adds it to MediaStore and sets it with RingtoneManager. Broadcasts
 * RINGTONE_SET when done, ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // These extra keys must match the ones the caller puts on the intent.
    AudioItem item = intent.getParcelableExtra("com.priradex.SetRingtoneService.AUDIO_ITEM");
    String folder = intent.getStringExtra("com.priradex.SetRingtoneService.AUDIO_FOLDER");
    int type = intent.getIntExtra("com.priradex.SetRingtoneService.RINGTONE_TYPE",
        RingtoneManager.TYPE_RINGTONE);
    String action = "com.priradex.SetRingtoneService.RINGTONE_SET";
    // Notifications and alarms get their own public folders; every other type goes to Ringtones.
    String directory = type == RingtoneManager.TYPE_NOTIFICATION
        ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
            : Environment.DIRECTORY_RINGTONES;
    // The name is both the file's name and, by its extension, the source of the MIME type.
    String name = AudioItem.normalizeName(item.uri);
    // A bundled asset lies under the playlist's folder when one is set
    String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
    // Assets are read from the APK, anything else as a URL; either stream is closed when the try
    // ends.
    try (InputStream in = item.isAsset() ? getAssets().open(asset)
        : new URL(item.uri).openStream()) {
      ContentResolver resolver = getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      // Null when the extension is unknown, and the column is then set to null.
      values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
          .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
      values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
      // The IS_* flag matching the type is true and the others false; IS_MUSIC false keeps the
      // file out of music.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
          type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      Uri uri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // MediaStore makes the file in the public folder, and the track is written through it
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        copy(in, resolver.openOutputStream(uri));
      } else {
        // Before Q the file is written first, so its size can be read for the insert.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is not checked; a folder that could not be made fails as an IOException from
        // FileOutputStream.
        dir.mkdirs();
        File file = new File(dir, name);
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      }
      // A null uri means MediaStore took no row; it is reported as ERROR like any I/O failure.
      if (uri == null) {
        throw new IOException("MediaStore did not take " + name);
      }
      // A SecurityException here is a RuntimeException, so it too ends in an ERROR broadcast.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      action = "com.priradex.SetRingtoneService.ERROR";
    }
    Intent result = new Intent(action);
    // With this category added, a receiver's filter must list CATEGORY_DEFAULT to match.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /** Copies in to out and closes out. */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    // in stays open; the caller's try-with-resources owns it.
    try (OutputStream target = out) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        target.write(buffer, 0, count);
      }
    }
  }
}
