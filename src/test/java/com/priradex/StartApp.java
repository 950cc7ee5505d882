/*
 * Starts Audio295839 the same way the other tests do and prints what the screen shows: the action
 * bar title, each row, the track title, the elapsed and total times, and which of play and pause
 * is visible. It then renders the window's decor view into a bitmap and writes it as a PNG. NATIVE
 * graphics mode makes the drawing produce real pixels.
 */
package com.priradex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches Audio295839 as its host would, prints what the screen shows and
 * saves a screenshot to target/Audio295839.png. Run it with
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    AppHost host = new AppHost();
    Audio295839 activity = Robolectric.buildActivity(Audio295839.class).setup().get();
    host.settle();

    System.out.println("Action bar: " + activity.getActionBar().getTitle());
    for (TextView row : AppHost.rows(activity)) {
      System.out.println("Row: " + row.getText());
    }
    System.out.println("Title: " + text(activity, R.id.track_title));
    System.out.println("Time: " + text(activity, R.id.time_current)
        + " / " + text(activity, R.id.time_total));
    System.out.println("Play button visible: "
        + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE)
        + ", pause button visible: "
        + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));

    View decor = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps alpha.
    Bitmap bitmap =
        Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // The path is relative to the working directory; PNG is lossless, so the quality value 100 has
    // no effect.
    try (OutputStream out = new FileOutputStream("target/Audio295839.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/Audio295839.png");
  }

  private static CharSequence text(Audio295839 activity, int id) {
    return ((TextView) activity.findViewById(id)).getText();
  }
}
