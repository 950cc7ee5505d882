/*
 * Runs SetRingtoneService with an AudioItem and a ringtone type and checks the result. The result
 * is a RINGTONE_SET or ERROR local broadcast and, on success, a MediaStore row named by the new
 * default sound's URI that carries the item's title, the type's flag and a copy of the audio's
 * bytes. listen() registers the receiver before each test, and set() starts the service and
 * settles before the assertions.
 */
package com.priradex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private static final String PREFIX = "com.priradex.SetRingtoneService.";
  private final AppHost host = new AppHost();
  /**
   * Action names received, with the common prefix removed, in arrival order.
   */
  private final List<String> sent = new ArrayList<>();

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Cutting off PREFIX leaves RINGTONE_SET or ERROR.
        sent.add(intent.getAction().substring(PREFIX.length()));
      }
    }, filter);
  }

  @Test
  public void bundledTrackBecomesNotificationSound() throws Exception {
    set("track1.ogg", RingtoneManager.TYPE_NOTIFICATION);
    assertEquals(List.of("RINGTONE_SET"), sent);
    // A bare name such as track1.ogg is read from the app's assets; the copy must sit in a
    // Notifications folder and match the asset byte for byte.
    File copy = row(RingtoneManager.TYPE_NOTIFICATION, "is_notification");
    assertEquals("Notifications", copy.getParentFile().getName());
    try (InputStream in = host.app.getAssets().open("track1.ogg")) {
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
    }
  }

  @Test
  public void fileTrackBecomesAlarmSound() throws Exception {
    File track = new File(host.app.getFilesDir(), "My Song.ogg");
    // A file: URI is read from disk; three known bytes are enough to compare the copy.
    Files.write(track.toPath(), new byte[] {1, 2, 3});
    set(Uri.fromFile(track).toString(), RingtoneManager.TYPE_ALARM);
    assertEquals(List.of("RINGTONE_SET"), sent);
    File copy = row(RingtoneManager.TYPE_ALARM, "is_alarm");
    assertEquals("Alarms", copy.getParentFile().getName());
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
  }

  @Test
  public void missingAssetSendsErrorAndSetsNothing() {
    set("nowhere.ogg", RingtoneManager.TYPE_NOTIFICATION);
    assertEquals(List.of("ERROR"), sent);
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app,
        RingtoneManager.TYPE_NOTIFICATION));
  }

  private void set(String uri, int type) {
    AudioItem.Builder builder = new AudioItem.Builder();
    builder.uri = uri;
    builder.title = "Tone";
    Intent intent = new Intent(host.app, SetRingtoneService.class)
        .putExtra(PREFIX + "AUDIO_ITEM", builder.build())
        .putExtra(PREFIX + "AUDIO_FOLDER", (String) null)
        .putExtra(PREFIX + "RINGTONE_TYPE", type);
    host.run(intent);
    host.settle();
  }

  /** The default sound's MediaStore row: its flag set and the file it names. */
  private File row(int type, String flag) {
    // The default sound's URI leads to its MediaStore row; the type's flag column must be 1 and
    // the title must be the item's title.
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals(1, c.getInt(c.getColumnIndexOrThrow(flag)));
      assertEquals("Tone", c.getString(c.getColumnIndexOrThrow("title")));
      return new File(c.getString(c.getColumnIndexOrThrow("_data")));
    }
  }
}
