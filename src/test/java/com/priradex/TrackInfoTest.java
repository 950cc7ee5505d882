/*
 * Exercises the Track info action from a row's context menu. A progress dialog shows while the
 * info loads, followed by an AlertDialog with the title, the description and, when known, a
 * server-status text. Bundled tracks take extra detail from the shadow MediaMetadataRetriever,
 * while serve() points the live-stream row at a local HttpServer whose status page the activity
 * fetches. The held response, hit counter and release latch let tests cancel a request mid-flight
 * and count fetches; tearDown releases the latch, stops the server and resets DataSource state.
 * The last test checks TrackInfoLoader.parse on its own.
 */
package com.priradex;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * A status page whose body is a single comma-separated line; the live-stream test shows which
   * fields become listeners, peak, max, bitrate and server name.
   */
  private static final String STATUS = "<html><body>5,1,9,100,4,128,Some, Song</body></html>";

  private AppHost host;
  private Audio295839 activity;
  private HttpServer server;
  /**
   * Counts requests to the status page, which proves a failing server is asked only once.
   */
  private final AtomicInteger hits = new AtomicInteger();
  /**
   * Held responses wait on this latch for up to ten seconds.
   */
  private final CountDownLatch release = new CountDownLatch(1);

  @Before
  public void setUp() {
    host = new AppHost();
    activity = Robolectric.buildActivity(Audio295839.class).setup().get();
    host.settle();
  }

  @After
  public void tearDown() {
    // Releasing the latch first lets a held handler finish instead of waiting out its timeout
    // after the test ends.
    release.countDown();
    if (server != null) {
      server.stop(0);
    }
    // Clears the file-descriptor transform and the metadata that a test registered.
    DataSource.reset();
  }

  @Test
  public void bundledTrackShowsProgressThenItsInfo() {
    Dialog progress = askInfo(0);
    assertTrue(progress instanceof ProgressDialog);
    assertTrue(progress.isShowing());
    Dialog info = infoDialog();
    // Once the info dialog appears, the progress dialog must be gone.
    assertFalse(progress.isShowing());
    assertEquals("Track one", shown(info, R.id.title_text));
    assertEquals("A bundled voice track", shown(info, R.id.description_text));
    // Bundled tracks get no server-status text; shown() returns null for a hidden view.
    assertNull(shown(info, R.id.shoutcast_text));
  }

  @Test
  public void secondRequestShowsItsOwnTrack() {
    askInfo(0);
    // After the first info dialog is dismissed, a second request must show the second track's data
    // and not the first's.
    infoDialog().dismiss();
    askInfo(1);
    Dialog info = infoDialog();
    assertEquals("Track two", shown(info, R.id.title_text));
    assertEquals("A second bundled voice track", shown(info, R.id.description_text));
  }

  @Test
  public void bundledTrackShowsItsEmbeddedArtistTitleAndBitrate() throws Exception {
    // Keys file-descriptor data sources by their offset, so the source built here from the asset's
    // descriptor must equal the one opened for the same asset when info is asked.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    AssetFileDescriptor afd = activity.getAssets().openFd("track1.ogg");
    DataSource source =
        DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    afd.close();
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song");
    // 96000 bit/s must show as 96 kbit/s, and the artist and title join as Ann - Song after a
    // blank line.
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_BITRATE, "96000");
    askInfo(0);
    Dialog info = infoDialog();
    assertEquals("Track one\n\nAnn - Song", shown(info, R.id.title_text));
    assertTrue(shown(info, R.id.shoutcast_text).endsWith("Bitrate: 96 kbit/s"));
  }

  @Test
  public void liveStreamShowsItsServerStatus() throws Exception {
    serve(200, false);
    askInfo(3);
    Dialog info = infoDialog();
    // Reading STATUS against this text: listeners 5 and 4 unique are the first and fifth fields,
    // peak 9 and max 100 the third and fourth, bitrate 128 the sixth. The server name Some, Song
    // is everything after the sixth field and keeps its comma.
    assertEquals("Live stream\n\nSome, Song", shown(info, R.id.title_text));
    assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
        + "Max listeners: 100\nBitrate: 128 kbit/s", shown(info, R.id.shoutcast_text));
    assertEquals("A live stream from the local server", shown(info, R.id.description_text));
  }

  @Test
  public void streamWhoseServerFailsShowsPlainInfoAndIsNotAskedAgain() throws Exception {
    // A 404 makes the stream's URI the remembered bad one; the second request shows plain info
    // without fetching again, so hits stays at 1.
    String uri = serve(404, false);
    askInfo(3);
    Dialog info = infoDialog();
    assertEquals("Live stream", shown(info, R.id.title_text));
    assertNull(shown(info, R.id.shoutcast_text));
    assertEquals(uri, activity.lastBadHtml);
    info.dismiss();
    askInfo(3);
    assertEquals("Live stream", shown(infoDialog(), R.id.title_text));
    assertEquals(1, hits.get());
  }

  @Test
  public void unreachableStreamServerShowsPlainInfoWithoutMarkingIt() throws Exception {
    // The server is stopped before the request, so the connection fails; a failed connection is
    // not remembered as a bad page.
    serve(200, false);
    server.stop(0);
    server = null;
    askInfo(3);
    assertEquals("Live stream", shown(infoDialog(), R.id.title_text));
    assertNull(activity.lastBadHtml);
  }

  @Test
  public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
    serve(200, true);
    Dialog progress = askInfo(3);
    // The held response keeps the task busy, and waiting for the first hit makes sure the request
    // is open before cancel.
    host.await(() -> hits.get() == 1);
    progress.cancel();
    // Idling the main looper runs the cancel handling, which must clear trackInfoTask; after the
    // response is released, no info dialog may appear.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(activity.trackInfoTask);
    release.countDown();
    host.settle();
    assertFalse(progress.isShowing());
    assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog));
  }

  @Test
  public void parseReadsOnlyAStatusLine() {
    // A bare status line with a trailing newline is accepted. Six fields are too few, a line of
    // words is rejected, and a status line inside the page's title is not read.
    TrackInfo bare = TrackInfoLoader.parse("5,1,9,100,4,128,Some, Song\n");
    assertEquals("Some, Song", bare.getServerName());
    assertEquals(128, bare.bitrate);
    assertNull(TrackInfoLoader.parse("<html><body>5,1,9,100,4,128</body></html>"));
    assertNull(TrackInfoLoader.parse("<html><body>It, works, and, so, on, and, on</body></html>"));
    assertNull(TrackInfoLoader.parse("<html><head><title>5,1,9,100,4,128,x</title></head></html>"));
  }

  /** Chooses "Track info" in the row's own context menu; returns the dialog then shown. */
  private Dialog askInfo(int row) {
    // Builds the row's real context menu and picks the item whose id equals the row index; group 6
    // marks the Track info entry.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    AppHost.rows(activity).get(row).createContextMenu(menu);
    MenuItem item = menu.findItem(row);
    assertEquals(6, item.getGroupId());
    // onContextItemSelected is called directly, and the dialog it shows first (the progress
    // dialog) is returned.
    activity.onContextItemSelected(item);
    return ShadowDialog.getLatestDialog();
  }

  private Dialog infoDialog() {
    // settle() runs before the check, after which the newest dialog must be a showing AlertDialog.
    host.settle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof AlertDialog);
    assertTrue(dialog.isShowing());
    return dialog;
  }

  private static String shown(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    // A hidden view counts as absent, so null means the dialog left that field out.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  /** Serves /7.html (after the test releases it, if held) and points row 3 at this server. */
  private String serve(int code, boolean held) throws Exception {
    // Port 0 takes a free loopback port, and the stream URI uses the port the server got.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      hits.incrementAndGet();
      try {
        // When held, the handler waits for the release latch (at most ten seconds) before
        // answering, so a test can act while the request is open.
        if (held) {
          release.await(10, TimeUnit.SECONDS);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = STATUS.getBytes(StandardCharsets.UTF_8);
      // The same body is sent whatever the status code.
      exchange.sendResponseHeaders(code, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // Reads the private playlist field by reflection and replaces row 3 with a copy aimed at this
    // server; it keeps the title, description and type, so only the URI changes.
    Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
    AudioItem.Builder stream = new AudioItem.Builder();
    AudioItem old = playlist.items.get(3);
    stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    stream.title = old.title;
    stream.description = old.description;
    stream.type = old.type;
    playlist.items.set(3, stream.build());
    return stream.uri;
  }
}
