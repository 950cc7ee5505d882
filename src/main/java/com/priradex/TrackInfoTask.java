package com.priradex;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Looks up a track's info in the background; the owner hears of it on the main thread, unless
 * the task was cancelled (AsyncTask then skips onPostExecute). A null result means not found.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
  private final TrackInfoTaskOwner owner;

  TrackInfoTask(TrackInfoTaskOwner owner) {
    this.owner = owner;
  }

  @Override
  protected void onPostExecute(TrackInfo trackInfo) {
    // null means the lookup found nothing or failed.
    if (trackInfo != null) {
      owner.onTrackInfoReady(trackInfo);
    } else {
      owner.onTrackNotFound();
    }
  }

  /**
   * A file's own metadata: "Artist - Title" (or whichever is present) as the server name, the
   * bitrate in kbit/s, status 1. Null when the file names neither artist nor title.
   */
  static TrackInfo fromMetadata(MediaMetadataRetriever retriever) {
    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(title)) {
      return null;
    }
    // The dash appears only when both are set: artist "A" with no title gives "A".
    TrackInfo info = new TrackInfo(TextUtils.isEmpty(artist) ? title
        : TextUtils.isEmpty(title) ? artist : artist + " - " + title);
    String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
    // The metadata is in bit/s: 128000 gives 128. A non-numeric value throws NumberFormatException
    // to the caller.
    info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
    // A file whose metadata could be read counts as up.
    info.streamStatus = 1;
    return info;
  }

  /**
   * release declares IOException, which is swallowed since the retriever is done with.
   */
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException ignored) {
      // Nothing left to free
    }
  }
}
