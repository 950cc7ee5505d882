package com.priradex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out: one instance per service class, every started
 * intent run on it (an IntentService's work waited for), binds answered with the service's own
 * binder, AsyncTasks counted until done, and media info for any MediaPlayer source.
 */
final class AppHost {
  /** Length of every track that ShadowMediaPlayer plays, in milliseconds. */
  static final int DURATION = 65000;

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * One controller per class, so every start and bind reaches the same instance.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private final List<Intent> binds = new ArrayList<>();
  private final AtomicInteger runningTasks = new AtomicInteger();
  /**
   * A cached pool starts a thread per task, so no task waits for a free thread.
   */
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private int startId;

  AppHost() {
    // Every source reports DURATION ms and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    // AsyncTasks run on real threads and are counted, so loop knows background work is still
    // going.
    ShadowPausedAsyncTask.overrideExecutor(task -> {
      runningTasks.incrementAndGet();
      pool.execute(() -> {
        try {
          task.run();
        } finally {
          // In finally, so a task that throws still counts as done.
          runningTasks.decrementAndGet();
        }
      });
    });
    // These intents get binders and are later skipped as starts; a bind must filterEquals one of
    // them.
    bindable(new Intent("com.priradex.audio.action.START", null, app, AudioService.class));
    bindable(new Intent(app, AudioCacheService.class));
  }

  /** Answers a bind with this intent with its service's own binder. */
  private void bindable(Intent intent) {
    // The service is created now so its onBind can hand out the binder.
    Service service = service(service(intent));
    binds.add(intent);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, intent.getComponent(), service.onBind(intent));
  }

  private static Class<? extends Service> service(Intent intent) {
    try {
      return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The one instance of a service class, created on first use. */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> cls) {
    ServiceController<? extends Service> controller = services.get(cls);
    if (controller == null) {
      controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
      services.put(cls, controller);
    }
    return (T) controller.get();
  }

  /** Runs one intent on its service, as the system would, and waits for an IntentService. */
  void run(Intent intent) {
    Class<? extends Service> cls = service(intent);
    Service service = service(cls);
    // startId grows with each start as the system's does, so stopSelf(id) matches only the latest
    // start.
    services.get(cls).withIntent(intent).startCommand(0, ++startId);
    if (service instanceof IntentService) {
      // An IntentService works on its own looper; idling it runs onHandleIntent here, so run
      // returns after the work.
      Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
      shadowOf(looper).idle();
    }
  }

  /** Runs every started service, the main looper and the AsyncTasks until nothing is left. */
  void settle() {
    // The condition never holds, so this returns only after three quiet rounds or the time limit.
    loop(() -> false, true);
  }

  /** Lets the simulated clock run, settling after each step. */
  void advance(Duration duration) {
    // Steps of 100 ms; 250 ms runs three steps, 300 ms in all.
    for (long done = 0; done < duration.toMillis(); done += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      settle();
    }
  }

  /** Works like settle until the condition holds; fails after ten seconds of real time. */
  void await(BooleanSupplier condition) {
    if (!loop(condition, false)) {
      throw new AssertionError("condition not reached");
    }
  }

  private boolean loop(BooleanSupplier condition, boolean untilQuiet) {
    // Ten seconds of wall time, not simulated time.
    long end = System.currentTimeMillis() + 10000;
    int quiet = 0;
    while (System.currentTimeMillis() < end) {
      boolean busy = false;
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        // Robolectric also records a bind as a start: a bind starts nothing
        if (binds.stream().noneMatch(intent::filterEquals)) {
          run(intent);
        }
        // A skipped bind still counts as activity, so another round runs.
        busy = true;
      }
      if (!shadowOf(Looper.getMainLooper()).isIdle()) {
        shadowOf(Looper.getMainLooper()).idle();
        busy = true;
      }
      // Checked after each round, so a condition the main looper just made true is seen at once.
      if (condition.getAsBoolean()) {
        return true;
      }
      // Running background tasks reset the quiet count.
      if (busy || runningTasks.get() > 0) {
        quiet = 0;
        sleep();
      } else if (++quiet >= 3 && untilQuiet) {
        return false;
      } else {
        sleep();
      }
    }
    return false;
  }

  /** The track list's rows (their title views), top to bottom. */
  static List<TextView> rows(Activity activity) {
    List<TextView> rows = new ArrayList<>();
    collectRows(activity.findViewById(R.id.recycler), rows);
    return rows;
  }

  private static void collectRows(View view, List<TextView> rows) {
    // Depth first, so titles come in child order, top to bottom for a vertical list.
    if (view.getId() == R.id.row_title) {
      rows.add((TextView) view);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectRows(((ViewGroup) view).getChildAt(i), rows);
      }
    }
  }

  private static void sleep() {
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
      // Keeps the interrupt flag set for the caller.
      Thread.currentThread().interrupt();
    }
  }
}
