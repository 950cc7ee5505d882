package com.priradex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP with the ACCEPT_HEADER, refusing an answer whose type
 * is in UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * then DOWNLOADED (with every extra of the request), CANCELLED or ERROR (ERROR_MESSAGE), each with
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. The CANCEL action stops the download of FROM_URI.
 */
public class FileDownloader extends IntentService {
  /**
   * Senders must use this exact action string for a cancel to be recognised.
   */
  private static final String CANCEL = "com.priradex.FileDownloader.action.CANCEL";

  /** URIs to cancel: marked on the main thread, checked by the worker between chunks. */
  private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A cancel is marked at once and also queued: the worker clears the mark when it reaches the
    // cancel, after the download it cancels, so a later download of the URI runs.
    if (CANCEL.equals(intent.getAction())) {
      cancelled.add(intent.getStringExtra("com.priradex.extra.FROM_URI"));
    }
    // Every intent, a cancel too, is queued for onHandleIntent on the single worker thread.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String from = intent.getStringExtra("com.priradex.extra.FROM_URI");
    if (CANCEL.equals(intent.getAction())) {
      cancelled.remove(from);
      return;
    }
    Intent answer;
    try {
      answer = download(intent, from, new File(intent.getStringExtra("com.priradex.extra.TO_PATH")));
    } catch (IOException e) {
      // A bad URL or a refused connection also ends here, as an ERROR with the exception text.
      answer = error(intent, e.toString());
    }
    broadcast(answer);
  }

  /** Downloads the file and returns the answer; a cancelled or failed file is deleted. */
  private Intent download(Intent request, String from, File file) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
    try {
      String accept = request.getStringExtra("com.priradex.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Only 200 counts; any other code is an ERROR and no file is opened.
      if (code != HttpURLConnection.HTTP_OK) {
        return error(request, "HTTP " + code + ": " + from);
      }
      String type = connection.getContentType();
      // Parameters are dropped and case is folded with Locale.ROOT, e.g. "Audio/MPEG; charset=x"
      // gives "audio/mpeg". List entries must be in that form to match.
      String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
      List<String> unacceptable =
          request.getStringArrayListExtra("com.priradex.extra.UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(mimeType)) {
        return error(request, "Unacceptable type " + mimeType + ": " + from);
      }
      broadcast(answer("com.priradex.FileDownloader.broadcast.DOWNLOADING", request));
      // An unknown length (-1) is sent as TOTAL_BYTES 0.
      long total = Math.max(connection.getContentLengthLong(), 0);
      long done = 0;
      long reported = -1;
      try (InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[16384];
        int count;
        // Checked before every read, so a download marked before it starts still sends
        // DOWNLOADING, reads nothing and ends CANCELLED.
        while (!cancelled.contains(from) && (count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          done += count;
          // Progress after the first chunk, then every 64 KB
          if (reported < 0 || done - reported >= 65536) {
            // With full 16384-byte reads, reports come at 16384, 81920, 147456 bytes.
            reported = done;
            broadcast(answer("com.priradex.FileDownloader.broadcast.PROGRESS", request)
                .putExtra("com.priradex.extra.PROGRESS_BYTES", done)
                .putExtra("com.priradex.extra.TOTAL_BYTES", total));
          }
        }
      } catch (IOException e) {
        // A failed read or write leaves no partial file; the rethrown error becomes an ERROR
        // broadcast.
        file.delete();
        throw e;
      }
      // The mark stays; the queued cancel intent clears it.
      if (cancelled.contains(from)) {
        file.delete();
        return answer("com.priradex.FileDownloader.broadcast.CANCELLED", request);
      }
      // Every request extra is copied in too, so the receiver sees the request as it was sent.
      return answer("com.priradex.FileDownloader.broadcast.DOWNLOADED", request).putExtras(request);
    } finally {
      // Runs on every return, the early ERROR answers included.
      connection.disconnect();
    }
  }

  private static Intent answer(String action, Intent request) {
    return new Intent(action)
        .putExtra("com.priradex.extra.FROM_URI", request.getStringExtra("com.priradex.extra.FROM_URI"))
        .putExtra("com.priradex.extra.TO_PATH", request.getStringExtra("com.priradex.extra.TO_PATH"))
        .putExtra("com.priradex.extra.AUDIO_CACHE_FILENAME",
            request.getStringExtra("com.priradex.extra.AUDIO_CACHE_FILENAME"));
  }

  private static Intent error(Intent request, String message) {
    return answer("com.priradex.FileDownloader.broadcast.ERROR", request)
        .putExtra("com.priradex.extra.ERROR_MESSAGE", message);
  }

  private void broadcast(Intent intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
