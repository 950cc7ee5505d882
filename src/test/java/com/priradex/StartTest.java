/*
 * Checks the first screen after start: the action bar title, every listed player control shown,
 * the pause button gone, and the title field holding the no-track text.
 */
package com.priradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startShowsTitledActionBarControlsAndNoTrack() {
    AppHost host = new AppHost();
    Audio295839 a = Robolectric.buildActivity(Audio295839.class).setup().get();
    host.settle();

    assertEquals(a.getString(R.string.Audio295839_activity_title), a.getActionBar().getTitle());
    for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total, R.id.seekbar,
        R.id.prev, R.id.play, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
      // The resource entry name is the failure message, so a failing check names the control.
      assertTrue(a.getResources().getResourceEntryName(id), a.findViewById(id).isShown());
    }
    assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
    assertEquals(a.getString(R.string.no_track),
        ((TextView) a.findViewById(R.id.track_title)).getText().toString());
  }
}
