/*
 * Plays the bundled playlist through the Audio295839 screen and its AudioService under
 * Robolectric. The tests check the transport buttons, the seek bar, the elapsed-time blink while
 * paused, what happens at the end of a track under each repeat mode, a track that cannot be
 * prepared, and a PLAY intent for a list the service has not loaded. start() builds a fresh host,
 * activity and service before each test. The helpers tap rows or click controls and then settle
 * before the assertions read views and service state, while host.advance moves time forward for
 * the progress and end-of-track checks.
 */
package com.priradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  private AppHost host;
  private Audio295839 activity;
  private AudioService service;

  @Before
  public void start() {
    host = new AppHost();
    activity = Robolectric.buildActivity(Audio295839.class).setup().get();
    host.settle();
    service = host.service(AudioService.class);
  }

  @Test
  public void tapPlaysPauseBlinksPlayResumesStopClears() {
    tap(0);
    assertEquals("Track one", text(R.id.track_title));
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
    // The seek bar's maximum is the track length, and the total-time view shows that same DURATION
    // as minutes and seconds.
    assertEquals(AppHost.DURATION, seekBar().getMax());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("1:05", text(R.id.time_total));

    // Two seconds of playback before pausing give a non-zero position, so the test can check that
    // pause holds it.
    host.advance(Duration.ofSeconds(2));
    click(R.id.pause);
    assertTrue(service.isPaused());
    assertTrue(shown(R.id.play));
    assertFalse(shown(R.id.pause));
    int pausedAt = service.getPosition();
    boolean visible = true;
    int blinks = 0;
    // Sixteen 100 ms steps cover 1.6 s. Each change in the elapsed-time view's visibility counts
    // as one blink, and three are expected in that span while the service position stays fixed.
    for (int i = 0; i < 16; i++) {
      host.advance(Duration.ofMillis(100));
      if (shown(R.id.time_current) != visible) {
        visible = !visible;
        blinks++;
      }
    }
    assertEquals(3, blinks);
    assertEquals(pausedAt, service.getPosition());

    click(R.id.play);
    host.advance(Duration.ofSeconds(1));
    assertTrue(service.isPlaying());
    assertTrue(shown(R.id.pause));
    assertTrue(shown(R.id.time_current));
    // One second after resuming, the position must be about 1000 ms past the paused one, within
    // 200 ms either way.
    assertEquals(pausedAt + 1000, service.getPosition(), 200);

    // Stop must clear the title to the no-track text and reset the elapsed time to 0:00.
    shadowOf(activity).clickMenuItem(R.id.stop);
    host.settle();
    assertEquals(AudioService.State.Stopped, service.getPlaybackState());
    assertTrue(shown(R.id.play));
    assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void nextAndPreviousMoveToNeighbourAndMarkIt() {
    tap(0);
    click(R.id.next);
    assertEquals("Track two", text(R.id.track_title));
    assertEquals("Track two", service.getCurrentItem().title);
    assertTrue(service.isPlaying());
    // marked() needs both activation and bold type, so the previous row must lose both.
    assertTrue(marked(1));
    assertFalse(marked(0));
    click(R.id.prev);
    assertEquals("Track one", text(R.id.track_title));
    assertTrue(marked(0));
    assertFalse(marked(1));
  }

  @Test
  public void draggingSeekBarSeeks() {
    tap(0);
    SeekBar bar = seekBar();
    // Calls the listener directly with fromUser true, as a drag would. A value of 30000 ms must
    // seek the service and show 0:30, and playback then continues from there.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    host.settle();
    assertEquals(30000, service.getPosition(), 100);
    assertEquals("0:30", text(R.id.time_current));
    host.advance(Duration.ofSeconds(1));
    assertEquals(31000, service.getPosition(), 200);
  }

  @Test
  public void trackEndFollowsRepeatMode() {
    // With repeat off, ending rows 1, 2 and 3 in turn moves on to the next row each time, and the
    // end of the last row stops playback.
    tap(1);
    endTrack();
    assertPlaying(2, "Track three");
    endTrack();
    assertPlaying(3, "Live stream");
    endTrack();
    assertEquals(AudioService.State.Stopped, service.getPlaybackState());
    assertTrue(shown(R.id.play));

    // ONE_TRACK restarts the same track from its start, so the position is back under one second.
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
    tap(0);
    endTrack();
    assertPlaying(0, "Track one");
    assertTrue(service.getPosition() < 1000);

    // ALL_TRACKS wraps from the last row (3) to the first.
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    tap(3);
    endTrack();
    assertPlaying(0, "Track one");
  }

  @Test
  public void unpreparableTrackSendsErrorShownAsTitle() {
    // Registering an IOException for the third track's URL makes its preparation fail; tap(0)
    // comes first, so the failing track is chosen while another one is playing.
    ShadowMediaPlayer.addException(
        DataSource.toDataSource("http://localhost:8000/track3.ogg"), new IOException("gone"));
    tap(0);
    tap(2);
    // The failed prepare must leave the service Stopped and put the error text in the title field.
    assertEquals(AudioService.State.Stopped, service.getPlaybackState());
    assertEquals("Unable to play Track three", text(R.id.track_title));
    assertTrue(shown(R.id.play));
  }

  @Test
  public void playForMissingListPlaysOnceManagerLoadedIt() {
    String id = Audio295839_PlaylistManager.getCurrentPlaylist().id;
    // With the service's list cleared, the PLAY intent names a list it does not hold and carries a
    // PendingIntent for the manager's load. The test expects the service to play index 1 of the
    // loaded list under the same id.
    service.setPlaylist(null);
    Intent load = Audio295839_PlaylistManager.createLoadIntent(host.app, "Audio295839_playlist.json");
    Intent play = new Intent("com.priradex.audio.action.PLAY", null, host.app, AudioService.class)
        .putExtra("com.priradex.extra.TRACK_INDEX", 1)
        .putExtra("com.priradex.extra.PLAYLIST_ID", id)
        .putExtra("com.priradex.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
    host.app.startService(play);
    host.settle();
    assertTrue(service.isPlaying());
    assertEquals(id, service.getPlaylist().id);
    assertEquals("Track two", service.getCurrentItem().title);
  }

  private void tap(int row) {
    AppHost.rows(activity).get(row).performClick();
    host.settle();
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    host.settle();
  }

  private void endTrack() {
    // Seeks 300 ms before the end and then advances 500 ms, so playback runs past the end of the
    // track.
    service.seekTo(AppHost.DURATION - 300);
    host.advance(Duration.ofMillis(500));
  }

  private void assertPlaying(int row, String title) {
    assertTrue(service.isPlaying());
    assertEquals(title, service.getCurrentItem().title);
    assertEquals(title, text(R.id.track_title));
    assertTrue(marked(row));
  }

  private boolean marked(int row) {
    TextView view = AppHost.rows(activity).get(row);
    // A row counts as current only when it is activated and drawn in bold; a null typeface counts
    // as not bold.
    return view.isActivated() && view.getTypeface() != null
        && view.getTypeface().getStyle() == Typeface.BOLD;
  }

  private SeekBar seekBar() {
    return activity.findViewById(R.id.seekbar);
  }

  private boolean shown(int id) {
    // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden, which is how the blink
    // check sees the elapsed time disappear.
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
