package com.priradex;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a SHOUTcast status page (7.html) and reports the {@link TrackInfo} it holds, or an error:
 * {@link #ERROR_NO_DATA}, {@link #ERROR_IO} or {@link #ERROR_HTTP}.
 */
class TrackInfoLoader {
  static final int ERROR_NO_DATA = -1;
  static final int ERROR_IO = -2;
  static final int ERROR_HTTP = -3;

  /**
   * Greedy and DOTALL: takes everything from the first body tag to the last closing one, line
   * breaks included.
   */
  private static final Pattern BODY =
      Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  interface Listener {
    void onTrackLoaded(TrackInfo trackInfo);

    void onTrackError(String url, int error);
  }

  private final Listener listener;

  TrackInfoLoader(Listener listener) {
    this.listener = listener;
  }

  /** Fetches the page at url on the calling thread and tells the listener. */
  void load(String url) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // 10 s for connecting and for each read; a timeout is an IOException, so ERROR_IO.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      // SHOUTcast serves the page, not the stream, only to browsers
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      // Any status but 200 is ERROR_HTTP, and the body is then not read.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        listener.onTrackError(url, ERROR_HTTP);
        return;
      }
      StringBuilder page = new StringBuilder();
      try (Reader reader =
          new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
        char[] buffer = new char[1024];
        for (int n; (n = reader.read(buffer)) > 0; ) {
          page.append(buffer, 0, n);
        }
      }
      TrackInfo trackInfo = parse(page.toString());
      if (trackInfo != null) {
        listener.onTrackLoaded(trackInfo);
      } else {
        listener.onTrackError(url, ERROR_NO_DATA);
      }
    } catch (IOException e) {
      listener.onTrackError(url, ERROR_IO);
    } finally {
      if (connection != null) {
        // Runs on every path, the early ERROR_HTTP return included.
        connection.disconnect();
      }
    }
  }

  /**
   * Parses a 7.html page, "<html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,
   * uniquelisteners,bitrate,songtitle</body></html>", or that line alone (the title may hold
   * commas). Null when the page holds no such line.
   */
  static TrackInfo parse(String page) {
    Matcher body = BODY.matcher(page);
    // Limit 7 keeps the title whole: "5,1,9,100,4,128,A, B" gives 5 listeners, status 1, bitrate
    // 128, title "A, B".
    String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
    // An empty page splits into one field, so it is no data.
    if (fields.length < 7) {
      return null;
    }
    try {
      // Field order in the page differs from TrackInfo's: status is second, unique listeners
      // fifth.
      TrackInfo info = new TrackInfo(fields[6].trim());
      info.currentListeners = Integer.parseInt(fields[0].trim());
      info.streamStatus = Integer.parseInt(fields[1].trim());
      info.peakListeners = Integer.parseInt(fields[2].trim());
      info.maxListeners = Integer.parseInt(fields[3].trim());
      info.uniqueListeners = Integer.parseInt(fields[4].trim());
      info.bitrate = Integer.parseInt(fields[5].trim());
      return info;
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
