// Stand-in for the Android support library's ContextCompat: permission check and foreground start.
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

public final class ContextCompat {
  private ContextCompat() {
  }

  public static int checkSelfPermission(Context context, String permission) {
    return context.checkPermission(permission, Process.myPid(), Process.myUid());
  }

  /** Before Android 8 a foreground service is started like any other. */
  public static ComponentName startForegroundService(Context context, Intent intent) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? context.startForegroundService(intent) : context.startService(intent);
  }
}
