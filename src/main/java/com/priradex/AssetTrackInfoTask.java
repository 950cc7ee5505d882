package com.priradex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A bundled track's info from its own metadata. Params: the asset's descriptor (closed here). */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

  AssetTrackInfoTask(TrackInfoTaskOwner owner) {
    super(owner);
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
    // The task takes one asset; only the first descriptor is read.
    AssetFileDescriptor fd = fds[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Offset and length pick the asset out of the packed file it lives in.
      retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      return fromMetadata(retriever);
    } catch (RuntimeException e) {
      // The file cannot be opened or read: not found
      return null;
    } finally {
      // Runs after success and failure alike, so neither the retriever nor the descriptor outlives
      // the task.
      release(retriever);
      try {
        fd.close();
      } catch (IOException ignored) {
        // Already gone
      }
    }
  }
}
