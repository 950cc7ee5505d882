package com.priradex;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** A track's info from the metadata of the file at its URL. Params: the URL. */
class UrlTrackInfoTask extends TrackInfoTask<String> {

  UrlTrackInfoTask(TrackInfoTaskOwner owner) {
    super(owner);
  }

  @Override
  protected TrackInfo doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return fromMetadata(retriever);
    } catch (RuntimeException e) {
      // The file cannot be opened or read: not found
      return null;
    } finally {
      // Released on every path, returns included.
      release(retriever);
    }
  }
}
