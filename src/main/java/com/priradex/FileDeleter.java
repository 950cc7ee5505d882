package com.priradex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether all of
 * them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
  /** Told, on the main thread, whether every file is gone. */
  public interface DeleteCallback {
    void onComplete(boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleter(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // A path counts as gone when delete succeeds or nothing is there, so a missing file does not
      // fail. One failure makes the result false, yet later paths are still tried.
      success &= file.delete() || !file.exists();
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    callback.onComplete(success);
  }
}
