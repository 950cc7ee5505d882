// Stand-in for the Android support library's LocalBroadcastManager: an in-process broadcast dispatcher.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Matches a sent Intent against the registered filters and delivers it to each matching receiver
 * on the main looper. Any thread may register, unregister and send.
 */
public final class LocalBroadcastManager {
  private static LocalBroadcastManager instance;

  private final Context appContext;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Registration> registrations = new ArrayList<>();

  private static final class Registration {
    final BroadcastReceiver receiver;
    final IntentFilter filter;
    volatile boolean removed;

    Registration(BroadcastReceiver receiver, IntentFilter filter) {
      this.receiver = receiver;
      this.filter = filter;
    }
  }

  private LocalBroadcastManager(Context appContext) {
    this.appContext = appContext;
  }

  /** One manager per application. */
  public static synchronized LocalBroadcastManager getInstance(Context context) {
    Context app = context.getApplicationContext();
    // A different application context replaces the manager and drops its registrations; the
    // library keeps the first one.
    if (instance == null || instance.appContext != app) {
      instance = new LocalBroadcastManager(app);
    }
    return instance;
  }

  public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    synchronized (registrations) {
      registrations.add(new Registration(receiver, filter));
    }
  }

  /** Removes every registration of the receiver; broadcasts already queued for it are dropped. */
  public void unregisterReceiver(BroadcastReceiver receiver) {
    synchronized (registrations) {
      for (int i = registrations.size() - 1; i >= 0; i--) {
        Registration r = registrations.get(i);
        if (r.receiver == receiver) {
          r.removed = true;
          registrations.remove(i);
        }
      }
    }
  }

  /** Returns true when at least one receiver matched; each receiver gets the Intent once. */
  public boolean sendBroadcast(final Intent intent) {
    String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
    final List<Registration> matches = new ArrayList<>();
    Set<BroadcastReceiver> seen = new HashSet<>();
    synchronized (registrations) {
      for (Registration r : registrations) {
        if (!seen.contains(r.receiver) && r.filter.match(intent.getAction(), type,
            intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
          seen.add(r.receiver);
          matches.add(r);
        }
      }
    }
    if (matches.isEmpty()) {
      return false;
    }
    handler.post(() -> {
      for (Registration r : matches) {
        if (!r.removed) {
          r.receiver.onReceive(appContext, intent);
        }
      }
    });
    return true;
  }
}
