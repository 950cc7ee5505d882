package com.priradex;

import android.net.Uri;
import android.util.Log;

/**
 * A live stream's info from its SHOUTcast server's status page, scheme://host:port/7.html.
 * Params: the stream URI.
 */
class HtmlTrackInfoTask extends TrackInfoTask<String> {
  private static final String TAG = "HtmlTrackInfoTask";

  HtmlTrackInfoTask(TrackInfoTaskOwner owner) {
    super(owner);
  }

  @Override
  protected TrackInfo doInBackground(String... uris) {
    Uri stream = Uri.parse(uris[0]);
    // The listener writes the result here; it stays null unless a callback sets it.
    final TrackInfo[] result = new TrackInfo[1];
    new TrackInfoLoader(new TrackInfoLoader.Listener() {
      @Override
      public void onTrackLoaded(TrackInfo trackInfo) {
        result[0] = trackInfo;
      }

      @Override
      public void onTrackError(String url, int error) {
        Log.w(TAG, "No status from " + url + ": error " + error);
        // An I/O error may pass: plain info, and the stream is not marked bad
        if (error == TrackInfoLoader.ERROR_IO) {
          result[0] = TrackInfo.empty();
        }
      }
    }).load(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
    return result[0];
  }
}
