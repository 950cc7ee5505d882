/*
 * Drives the Audio295839 screen under Robolectric to check its shuffle and repeat controls, their
 * options-menu counterparts and the share actions. Each test builds a fresh activity with start(),
 * acts through clicks or menu items, and calls host.settle() before asserting. Each mode change is
 * checked in four places: the toast, the stored preference, the indicator's tint or icon, and the
 * mode the AudioService reports. Shares are read back from the ACTION_SEND intent the activity
 * started.
 */
package com.priradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {
  /**
   * JUnit makes a new test instance for each test method, so each test gets its own AppHost.
   */
  private final AppHost host = new AppHost();

  private Audio295839 start() {
    // setup() takes the activity through create, start and resume, so its views and options menu
    // exist before settle() runs.
    Audio295839 a = Robolectric.buildActivity(Audio295839.class).setup().get();
    host.settle();
    return a;
  }

  private String pref(Audio295839 a, String key) {
    // Reads the preference file the mode controls write to; mode 0 is MODE_PRIVATE, and a key that
    // was never written gives null.
    return a.getSharedPreferences("com.priradex.AudioActivity", 0).getString(key, null);
  }

  private void click(Audio295839 a, int id) {
    a.findViewById(id).performClick();
    host.settle();
  }

  /** True when the indicator has the active tint, the one the play button has. */
  private static boolean lit(Audio295839 a, int id) {
    // The play button is the reference: its color filter counts as the active tint, so an
    // indicator is lit only when its filter equals that one.
    Object active = ((ImageButton) a.findViewById(R.id.play)).getColorFilter();
    return active.equals(((ImageButton) a.findViewById(id)).getColorFilter());
  }

  private String shared(Audio295839 a) {
    // Each call consumes the next started activity, so every share must be read before the next
    // one is made; the assertion fails if that intent is not a plain send.
    Intent send = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void shuffleButtonTogglesAndIsKept() {
    Audio295839 a = start();
    assertFalse(lit(a, R.id.indicator_shuffle));
    // Each step holds the toast text and the mode name that is stored and reported; two clicks go
    // to SHUFFLE and then back to SEQUENTIAL, and the indicator is lit only in the SHUFFLE step.
    String[][] steps = {{"Shuffle is on", "SHUFFLE"}, {"Shuffle is off", "SEQUENTIAL"}};
    for (String[] step : steps) {
      click(a, R.id.indicator_shuffle);
      assertEquals(step[0], ShadowToast.getTextOfLatestToast());
      assertEquals(step[1], pref(a, "PLAYLIST_MODE"));
      assertEquals(step[1].equals("SHUFFLE"), lit(a, R.id.indicator_shuffle));
      assertEquals(step[1], host.service(AudioService.class).getShuffleMode().name());
    }
    // A third click leaves shuffle on, so the second activity b must read SHUFFLE back from the
    // preferences: it starts lit, and its first click turns shuffle off.
    click(a, R.id.indicator_shuffle);
    Audio295839 b = start();
    assertTrue(lit(b, R.id.indicator_shuffle));
    click(b, R.id.indicator_shuffle);
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void repeatButtonCycles() {
    Audio295839 a = start();
    ImageButton repeat = a.findViewById(R.id.indicator_repeat);
    // Before any click, repeat is off and shows the plain repeat icon.
    assertEquals(R.drawable.ic_repeat_black_24dp,
        shadowOf(repeat.getDrawable()).getCreatedFromResId());
    // Clicks cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; only ONE_TRACK shows the
    // repeat-one icon, so ALL_TRACKS and OFF differ only in tint.
    Object[][] steps = {
      {"Repeating the current track", "ONE_TRACK", R.drawable.ic_repeat_one_black_24dp},
      {"Repeating all tracks", "ALL_TRACKS", R.drawable.ic_repeat_black_24dp},
      {"Repeat is off", "OFF", R.drawable.ic_repeat_black_24dp}};
    for (Object[] step : steps) {
      click(a, R.id.indicator_repeat);
      assertEquals(step[0], ShadowToast.getTextOfLatestToast());
      assertEquals(step[1], pref(a, "REPEAT_MODE"));
      assertEquals(step[2], shadowOf(repeat.getDrawable()).getCreatedFromResId());
      assertEquals(!step[1].equals("OFF"), lit(a, R.id.indicator_repeat));
      assertEquals(step[1], host.service(AudioService.class).getRepeatMode().name());
    }
  }

  @Test
  public void submenusShowAndSetModes() {
    Audio295839 a = start();
    Menu menu = shadowOf(a).getOptionsMenu();
    // Check marks are refreshed only through onPrepareOptionsMenu, so the test calls it by hand
    // before each read of isChecked.
    a.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    // The submenu items store the same preference values the indicator buttons store.
    shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
    shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
    assertEquals("SHUFFLE", pref(a, "PLAYLIST_MODE"));
    assertEquals("ONE_TRACK", pref(a, "REPEAT_MODE"));
    a.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
    a.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void menuShareNamesPlayingTrackOrApp() {
    Audio295839 a = start();
    // Before any track plays, the share text names the app.
    shadowOf(a).clickMenuItem(R.id.share);
    assertEquals("I'm listening to Priradex", shared(a));
    AppHost.rows(a).get(0).performClick();
    // Waits until the service reports playing before sharing, so the share can name the playing
    // track.
    host.await(() -> host.service(AudioService.class).isPlaying());
    shadowOf(a).clickMenuItem(R.id.share);
    assertEquals("I'm listening to Track one", shared(a));
    // After stop, the share still names the last track and does not fall back to the app name.
    shadowOf(a).clickMenuItem(R.id.stop);
    host.settle();
    shadowOf(a).clickMenuItem(R.id.share);
    assertEquals("I'm listening to Track one", shared(a));
  }

  @Test
  public void rowContextMenuSharesItsTrack() {
    Audio295839 a = start();
    // The long click must be consumed (true) and opens a dialog titled with the second row's
    // track.
    assertTrue(AppHost.rows(a).get(1).performLongClick());
    host.settle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Track two", shadowOf(dialog).getTitle());
    ListView list = dialog.getListView();
    List<String> items = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      MenuItem item = (MenuItem) list.getAdapter().getItem(i);
      // Each entry is recorded as title/group/item id; the item id is the row index (1 here), and
      // the group separates Track info (6) from Share (4).
      items.add(item.getTitle() + "/" + item.getGroupId() + "/" + item.getItemId());
    }
    assertEquals(List.of("Track info/6/1", "Share/4/1"), items);
    // Position 1 is Share, which sends the long-pressed row's title even though no track is
    // playing.
    shadowOf(list).performItemClick(1);
    host.settle();
    assertEquals("I'm listening to Track two", shared(a));
  }

}
