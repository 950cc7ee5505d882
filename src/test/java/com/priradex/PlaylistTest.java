/*
 * Checks how the playlist is obtained and kept. A first start expands it and saves it to
 * Audio295839_playlist.json in the app's files; later starts load that file unless it is older
 * than about a day; refresh expands it again; and stopping the screen saves it. Tests rewrite the
 * saved JSON with edit() and read the shown rows back, which tells a loaded list (first title
 * changed) from a freshly expanded one (TITLES). The last test drives Playlist directly, walking
 * advance and previous under each repeat mode, with and without a shuffle order.
 */
package com.priradex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import com.priradex.Playlist.AdvanceMode;
import com.priradex.Playlist.RepeatMode;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * Prefix shared by the playlist manager's preferences file, its error broadcast and its load
   * action.
   */
  private static final String MANAGER = "com.priradex.Audio295839.PlaylistManager";
  private static final List<String> TITLES =
      Arrays.asList("Track one", "Track two", "Track three", "Live stream");
  /**
   * One day in milliseconds, the age around which a saved list becomes stale.
   */
  private static final long DAY = 86400000L;

  private final AppHost host = new AppHost();
  /**
   * The file that the first start writes and that later starts read; edit() rewrites it in place.
   */
  private final File file = new File(host.app.getFilesDir(), "Audio295839_playlist.json");

  private ActivityController<Audio295839> start() {
    ActivityController<Audio295839> c = Robolectric.buildActivity(Audio295839.class).setup();
    host.settle();
    return c;
  }

  private void stop(ActivityController<Audio295839> c) {
    c.pause().stop();
    host.settle();
  }

  private static List<String> rows(ActivityController<Audio295839> c) {
    // The texts of the rows the activity shows, in order.
    return AppHost.rows(c.get()).stream().map(row -> row.getText().toString()).toList();
  }

  /** Gives the saved list's first track this title and the list this age. */
  private void edit(String title, long age) throws Exception {
    // Only the first item's title and the top-level timestamp change, so the rest of the saved
    // list stays as written; an age of 0 makes the file fresh.
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
    json.getJSONArray("items").getJSONObject(0).put("title", title);
    json.put("timestamp", System.currentTimeMillis() - age);
    Files.write(file.toPath(), json.toString().getBytes(UTF_8));
  }

  private List<String> titlesWithFirst(String title) {
    List<String> titles = new ArrayList<>(TITLES);
    titles.set(0, title);
    return titles;
  }

  @Test
  public void firstStartExpandsAndSavesLaterStartsLoadUnlessStale() throws Exception {
    ActivityController<Audio295839> first = start();
    assertEquals(TITLES, rows(first));
    assertTrue(file.exists());
    stop(first);

    // One minute short of a day old, the file is loaded, and the edited title shows.
    edit("Saved", DAY - 60000);
    ActivityController<Audio295839> second = start();
    assertEquals(titlesWithFirst("Saved"), rows(second));
    stop(second);

    // One minute past a day old, the file is ignored and the list is expanded again, which brings
    // back Track one.
    edit("Stale", DAY + 60000);
    assertEquals(TITLES, rows(start()));
  }

  @Test
  public void refreshExpandsAgainWithTheSpinner() throws Exception {
    stop(start());
    // The edit leaves a fresh saved list with a changed first title, so a refresh that expands
    // again shows up as TITLES.
    edit("Saved", 0);
    ActivityController<Audio295839> c = start();
    MenuItem refresh = shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh);

    // While the refresh runs, the refresh item's action view (the spinner) is expanded; it
    // collapses once the expansion has finished.
    c.get().onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    host.settle();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(TITLES, rows(c));
  }

  @Test
  public void expansionEndingAfterTheScreenStopsReachesThePlayer() throws Exception {
    stop(start());
    edit("Saved", 0);
    ActivityController<Audio295839> c = start();
    // Plays row 0 of the saved list and then stops the screen while the refresh is still running.
    // The service must keep playing and hold the expanded list, whose first title is Track one
    // again.
    AppHost.rows(c.get()).get(0).performClick();
    host.settle();
    c.get().onOptionsItemSelected(shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh));
    stop(c);
    AudioService service = host.service(AudioService.class);
    assertTrue(service.isPlaying());
    assertEquals("Track one", service.getPlaylist().items.get(0).title);
  }

  @Test
  public void stopSavesAndRestartCatchesUp() throws Exception {
    ActivityController<Audio295839> c = start();
    // Deleting the file while the screen runs shows that stopping writes it again.
    assertTrue(file.delete());
    stop(c);
    assertTrue(file.exists());

    edit("Saved", 0);
    // A restart loads the edited file again, so the edited title shows.
    c.restart().resume();
    host.settle();
    assertEquals(titlesWithFirst("Saved"), rows(c));

    stop(c);
    // With the manager's STATUS set to EXPANDED before a restart, the screen shows the expanded
    // list instead of the edited file.
    host.app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", "EXPANDED").commit();
    c.restart().resume();
    host.settle();
    assertEquals(TITLES, rows(c));
  }

  @Test
  public void loadErrorsAnswerErrorLoadingOrExpandAgain() throws Exception {
    List<String> errors = new ArrayList<>();
    IntentFilter filter = new IntentFilter(MANAGER + ".broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The filter carries the default category so it can match broadcasts sent with that
        // category; each one's status extra is recorded.
        errors.add(intent.getStringExtra("com.priradex.PlaylistManager.extra.STATUS"));
      }
    }, filter);
    // No file has been written in this test, so a bare LOAD answers with exactly one ERROR_LOADING
    // broadcast.
    host.run(new Intent(MANAGER + ".action.LOAD", null, host.app,
        Audio295839_PlaylistManager.class));
    host.settle();
    assertEquals(Arrays.asList("ERROR_LOADING"), errors);

    // Truncated JSON cannot be loaded, so the next start expands the list again instead of
    // failing.
    Files.write(file.toPath(), "{\"items\": [".getBytes(UTF_8));
    assertEquals(TITLES, rows(start()));
  }

  private static Playlist playlist(RepeatMode repeat, Integer... shuffleOrder) {
    // Three default items. Shuffle mode and its order are set only when an order is given;
    // otherwise the builder's default shuffle mode applies.
    Playlist.Builder builder = new Playlist.Builder(null);
    builder.items = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      builder.items.add(new AudioItem.Builder().build());
    }
    builder.repeatMode = repeat;
    if (shuffleOrder.length > 0) {
      builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      builder.shuffleOrder = Arrays.asList(shuffleOrder);
    }
    return builder.build();
  }

  /** The indexes that steps from the given current track give, and the current one after. */
  private static List<Integer> walk(Playlist p, int current, int steps, ToIntFunction<Playlist> f) {
    // Sets the start index, applies the step function the given number of times and collects each
    // index it returns, then appends the index left current.
    p.setCurrentIndex(current);
    List<Integer> indexes = new ArrayList<>();
    for (int i = 0; i < steps; i++) {
      indexes.add(f.applyAsInt(p));
    }
    indexes.add(p.getCurrentIndex());
    return indexes;
  }

  @Test
  public void advanceAndPreviousFollowRepeatAndShuffle() {
    ToIntFunction<Playlist> next = p -> p.advance(AdvanceMode.MANUAL);
    ToIntFunction<Playlist> ended = p -> p.advance(AdvanceMode.AUTOMATIC);
    ToIntFunction<Playlist> previous = Playlist::previous;

    // Repeat off, from -1: ending each track gives 0, 1, 2 and then -1 at the end of the list, and
    // the current index stays 2. Previous walks the same list backwards, from 2 down to 0 and then
    // -1.
    assertEquals(Arrays.asList(0, 1, 2, -1, 2), walk(playlist(RepeatMode.OFF), -1, 4, ended));
    assertEquals(Arrays.asList(2, 1, 0, -1, 0), walk(playlist(RepeatMode.OFF), -1, 4, previous));
    // ONE_TRACK repeats track 1 when it ends on its own, but a manual next still moves on to 2 and
    // then gives -1.
    assertEquals(Arrays.asList(1, 1, 1), walk(playlist(RepeatMode.ONE_TRACK), 1, 2, ended));
    assertEquals(Arrays.asList(2, -1, 2), walk(playlist(RepeatMode.ONE_TRACK), 1, 2, next));
    // ALL_TRACKS wraps: ending track 2 gives 0 and then 1, and previous from 0 gives 2 and then 1.
    assertEquals(Arrays.asList(0, 1, 1), walk(playlist(RepeatMode.ALL_TRACKS), 2, 2, ended));
    assertEquals(Arrays.asList(2, 1, 1), walk(playlist(RepeatMode.ALL_TRACKS), 0, 2, previous));
    // With shuffle order 2, 0, 1, steps follow that order instead of 0, 1, 2: from -1 they give 2,
    // 0, 1, then -1, and leave 1 current.
    assertEquals(Arrays.asList(2, 0, 1, -1, 1), walk(playlist(RepeatMode.OFF, 2, 0, 1), -1, 4, next));
    // Under ALL_TRACKS, track 0 is second in the order 2, 0, 1, so three nexts give 1, then wrap
    // to 2, then 0.
    assertEquals(Arrays.asList(1, 2, 0, 0),
        walk(playlist(RepeatMode.ALL_TRACKS, 2, 0, 1), 0, 3, next));
    // Previous walks the same order backwards: from 0 it gives 2, then wraps to 1.
    assertEquals(Arrays.asList(2, 1, 1), walk(playlist(RepeatMode.ALL_TRACKS, 2, 0, 1), 0, 2, previous));
  }
}
