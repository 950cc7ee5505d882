/*
 * Runs Audio295839 and AudioCacheService under Robolectric through AppHost, with tracks served by
 * a local HttpServer, and checks the audio cache end to end. The cases cover download, play,
 * cancel and delete through context menu groups, refusal of an HTML answer, recording in another
 * cache file, a one-time merge of the screen's cache file, the ready flag after a sync, and
 * AudioCacheMap eviction and merge. A local receiver turns each broadcast into a short name in
 * seen, so tests can wait on an event and assert the order of events.
 */
package com.priradex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  private static final String SHARED = "audio_cache.dat";
  private static final String SCREEN = "Audio295839_cache.dat";
  private static final String OTHER = "other_cache.dat";
  /**
   * 20000 zero bytes: the served track body and the content of every cache file the tests write,
   * compared byte for byte after a download.
   */
  private static final byte[] BODY = new byte[20000];

  private final List<String> seen = new ArrayList<>();
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private HttpServer server;
  private AppHost host;
  private ActivityController<Audio295839> controller;
  private AudioCacheService cache;

  @Before
  public void setUp() throws IOException {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Drops any map held under each of the three names, so no test starts with items left by
    // another.
    for (String name : new String[] {SHARED, SCREEN, OTHER}) {
      AudioCacheService.putCache(name, null);
    }
    // Port 0 lets the system pick a free loopback port, and url reads it back.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // A thread pool lets slow.ogg stream on one thread while other requests are still answered.
    server.setExecutor(pool);
    server.createContext("/track3.ogg", x -> answer(x, "audio/ogg", BODY));
    // An audio path that answers with text/html, used to check that such a download is refused.
    server.createContext("/page.ogg", x -> answer(x, "text/html", "<html></html>".getBytes()));
    server.createContext("/slow.ogg", this::slow);
    server.start();
    // AppHost answers binds with its own service instances, so cache is the same object the screen
    // binds to.
    host = new AppHost();
    cache = host.service(AudioCacheService.class);
    IntentFilter filter = new IntentFilter();
    // The receiver strips "com.priradex." and "broadcast.", so
    // "com.priradex.FileDownloader.broadcast.DOWNLOADED" is recorded as
    // "FileDownloader.DOWNLOADED", and a STATE_CHANGED carrying state Playing as
    // "STATE_CHANGED:Playing".
    for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING",
        "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
        "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
        "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
        "AudioCache.broadcast.SAVED", "AudioCacheUpdater.broadcast.SAVED", "broadcast.STATE_CHANGED"}) {
      filter.addAction("com.priradex." + action);
    }
    // An intent that carries categories matches only if the filter lists each of them; intents
    // without categories match either way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra("com.priradex.extra.STATE");
        seen.add(intent.getAction().replace("com.priradex.", "").replace("broadcast.", "")
            + (state != null ? ":" + state : ""));
      }
    }, filter);
  }

  @After
  public void tearDown() {
    server.stop(0);
    // shutdownNow interrupts a slow handler that is still sending, and slow then closes its
    // exchange.
    pool.shutdownNow();
  }

  private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Sends a kilobyte every 20 ms until the client goes or the test ends. */
  private void slow(HttpExchange exchange) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
    // A length of 0 makes HttpServer send the body chunked, with no length known in advance.
    exchange.sendResponseHeaders(200, 0);
    try (OutputStream out = exchange.getResponseBody()) {
      // About a megabyte over at least 20 seconds, longer than the ten seconds an await allows.
      for (int i = 0; i < 1000; i++) {
        out.write(new byte[1024]);
        out.flush();
        Thread.sleep(20);
      }
    } catch (InterruptedException | IOException e) {
      exchange.close();
    }
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /**
   * Settling after setup lets the services and tasks the screen starts run to their end before the
   * test goes on.
   */
  private Audio295839 start() {
    controller = Robolectric.buildActivity(Audio295839.class).setup();
    host.settle();
    return controller.get();
  }

  /** Starts the screen with the list's http track (row 2) served from path by the test's server. */
  private String startWithTrack(String path) {
    // The playlist the screen created must hold at least three items, since index 2 is replaced.
    Playlist playlist = ReflectionHelpers.getField(start(), "playlist");
    AudioItem.Builder builder = new AudioItem.Builder();
    builder.uri = url(path);
    builder.title = "Track three";
    playlist.items.set(2, builder.build());
    return builder.uri;
  }

  /**
   * The group picks the action: 11 plays, 12 downloads, 13 cancels and 19 deletes, as the tests
   * below assert.
   */
  private void menu(int group) {
    RoboMenuItem item = new RoboMenuItem(2);
    item.setGroupId(group);
    controller.get().onContextItemSelected(item);
  }

  private List<String> downloader() {
    return seen.stream().filter(s -> s.startsWith("FileDownloader.")).collect(Collectors.toList());
  }

  /**
   * Records uri as a downloaded, cached item at a fresh path in map but writes no file there; file
   * does that.
   */
  private static String cached(AudioCacheMap map, String uri, boolean ready) {
    String path = map.createItemPath(uri);
    map.setItemPath(uri, path);
    map.setCached(uri, true);
    map.setItemReady(uri, ready);
    map.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
    return path;
  }

  private static File file(String path) throws IOException {
    File file = new File(path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), BODY);
    return file;
  }

  @Test
  public void group12DownloadsIntoTheCacheFolderThenTheCacheIsSavedAndLoadedBack() throws Exception {
    String uri = startWithTrack("/track3.ogg");
    menu(12);
    host.await(() -> seen.contains("AudioCache.SAVED"));

    // Exactly these three downloader events, in this order, with no error or cancel.
    assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS",
        "FileDownloader.DOWNLOADED"), downloader());
    CacheItem item = cache.getItem(uri);
    assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    assertTrue(item.cached);
    assertEquals(cache.cache.getFolderPath(), new File(item.path).getParent());
    assertArrayEquals(BODY, Files.readAllBytes(new File(item.path).toPath()));

    // Ends the screen and the cache service, then drops the in-memory map, so the new service
    // instance can only get the item from the file that was saved.
    controller.pause().stop().destroy();
    cache.onDestroy(); // as the system does once the screen unbinds
    AudioCacheService.putCache(SHARED, null);
    AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
    loaded.loadCache(SHARED, false);
    // Settling lets any work the load starts finish before the checks.
    host.settle();
    assertTrue(loaded.isCached(uri));
    assertEquals(item.path, loaded.getItemPath(uri));
    assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem(uri).status);
  }

  @Test
  public void group11PlaysTheTrackOnceDownloadedAndAgainFromTheCache() {
    String uri = startWithTrack("/track3.ogg");
    menu(11);
    AudioService player = host.service(AudioService.class);
    host.await(player::isPlaying);

    assertEquals(uri, player.getCurrentItem().uri);
    int downloaded = seen.indexOf("FileDownloader.DOWNLOADED");
    // The download has to finish before the player reports Playing.
    assertTrue(seen.toString(), downloaded >= 0 && downloaded < seen.indexOf("STATE_CHANGED:Playing"));

    host.run(new Intent(player.getStopAction(), null, host.app, AudioService.class));
    assertFalse(player.isPlaying());
    menu(11);
    host.await(player::isPlaying);
    // The second play starts no new download: the track comes from the cache.
    assertEquals(1, downloader().stream().filter(s -> s.endsWith("DOWNLOADING")).count());
    assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
  }

  @Test
  public void group13CancelsARunningDownloadAndLeavesNoFile() {
    String uri = startWithTrack("/slow.ogg");
    menu(12);
    // AppHost would wait for the whole download: the test runs the downloader itself
    Intent download = shadowOf(host.app).getNextStartedService();
    ServiceController<FileDownloader> downloader =
        Robolectric.buildService(FileDownloader.class).create();
    downloader.withIntent(download).startCommand(0, 1);
    host.await(() -> seen.contains("FileDownloader.PROGRESS"));
    // The destination file already exists while the download is still running.
    File file = new File(download.getStringExtra("com.priradex.extra.TO_PATH"));
    assertTrue(file.exists());

    menu(13);
    // The cancel intent that group 13 starts goes to the same downloader instance, with the next
    // start id, so it reaches the download in progress.
    downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
    host.await(() -> seen.contains("FileDownloader.CANCELLED"));
    downloader.destroy();

    assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
    assertFalse(file.exists());
    assertFalse(downloader().contains("FileDownloader.DOWNLOADED"));
  }

  @Test
  public void anHtmlAnswerIsRefusedWithError() {
    String uri = startWithTrack("/page.ogg");
    menu(12);
    host.await(() -> seen.contains("FileDownloader.ERROR"));

    // Only ERROR is broadcast; no DOWNLOADING comes before it.
    assertEquals(Arrays.asList("FileDownloader.ERROR"), downloader());
    assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
    assertFalse(cache.isCached(uri));
    // The item keeps a path, but no file was left there.
    assertFalse(new File(cache.getItemPath(uri)).exists());
  }

  @Test
  public void group19DeletesTheCachedFile() {
    String uri = startWithTrack("/track3.ogg");
    menu(12);
    host.await(() -> seen.contains("AudioCache.DOWNLOADED"));
    File file = new File(cache.getItemPath(uri));
    assertTrue(file.exists());

    menu(19);
    host.await(() -> seen.contains("AudioCache.DELETED"));
    assertFalse(file.exists());
    assertFalse(cache.isCached(uri));
  }

  @Test
  public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
    cache.loadCache(OTHER, false);
    String uri = url("/track3.ogg");
    cache.enqueueDownload(uri);
    start(); // the screen switches the service to the shared cache before the download ends
    // This broadcast marks the moment the record of the finished download is written to the other
    // cache file, which is then read straight from disk.
    host.await(() -> seen.contains("AudioCacheUpdater.SAVED"));

    AudioCacheMap other = AudioCacheMap.load(host.app.getFileStreamPath(OTHER));
    assertTrue(other.isCached(uri));
    assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(uri));
    assertTrue(new File(other.getItemPath(uri)).exists());
    assertEquals(SHARED, cache.currentFilename);
    assertFalse(cache.isCached(uri));
  }

  @Test
  public void theScreenCacheFileIsMergedAndDeletedOnce() throws Exception {
    // A capacity of 8 with no listener for removed items.
    AudioCacheMap screen = new AudioCacheMap(8, null);
    cached(screen, "http://127.0.0.1/a.ogg", false);
    File file = host.app.getFileStreamPath(SCREEN);
    screen.save(file);
    // Starting the screen merges the screen's own cache file into the shared cache and deletes
    // that file.
    start();
    assertTrue(cache.isCached("http://127.0.0.1/a.ogg"));
    assertFalse(file.exists());

    cached(screen, "http://127.0.0.1/b.ogg", false);
    screen.save(file);
    // The screen is stopped and start builds a new one, so the merge gets a second chance; b
    // staying untracked and the file staying on disk show it runs only once.
    controller.pause().stop();
    start();
    assertFalse(cache.isItemTracked("http://127.0.0.1/b.ogg"));
    assertTrue(file.exists());
  }

  @Test
  public void cacheSyncMarksAnItemWhoseFileHasGoneAsNotReady() throws Exception {
    AudioCacheMap map = new AudioCacheMap(8, null);
    String gone = "http://localhost:8000/track3.ogg";
    // gone is marked ready but has no file, while track1.ogg gets a real file.
    cached(map, gone, true);
    file(cached(map, "track1.ogg", true));
    AudioCacheService.putCache(SHARED, map);
    start();
    // the first sync runs before the playlist is there: the screen's next start syncs it
    controller.pause().stop().restart().resume();
    host.settle();

    assertFalse(cache.getItem(gone).ready);
    assertTrue(cache.getItem("track1.ogg").ready);
  }

  @Test
  public void mapEvictsItsEldestItemWithItsFileAndMergeTakesCopies() throws Exception {
    List<String> told = new ArrayList<>();
    // A capacity of 2, with a listener that records each removed item as "uri success".
    AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> told.add(uri + " " + success));
    File eldest = file(cached(map, "http://h/a.ogg", true));
    cached(map, "http://h/b.ogg", true);
    // Adding a third item evicts a, the eldest, and deletes its file.
    cached(map, "http://h/c.ogg", true);
    // The test waits on the listener instead of checking it at once.
    host.await(() -> !told.isEmpty());
    assertEquals(Arrays.asList("http://h/a.ogg true"), told);
    assertFalse(map.isTracked("http://h/a.ogg"));
    assertFalse(eldest.exists());
    assertTrue(map.isTracked("http://h/b.ogg") && map.isTracked("http://h/c.ogg"));

    AudioCacheMap other = new AudioCacheMap(8, null);
    other.setItemStatus("http://h/b.ogg", CacheItem.Status.ERROR);
    map.merge(other);
    // Changing other after the merge leaves map's copy of b at ERROR, so the merge took a copy and
    // not the same item.
    other.setItemStatus("http://h/b.ogg", CacheItem.Status.CANCELLED);
    assertEquals(CacheItem.Status.ERROR, map.getStatus("http://h/b.ogg"));
    assertFalse(map.isCached("http://h/b.ogg"));
    // c is still tracked after b was merged in, so merging an item that is already tracked evicted
    // nothing.
    assertTrue(map.isTracked("http://h/c.ogg"));
  }
}
