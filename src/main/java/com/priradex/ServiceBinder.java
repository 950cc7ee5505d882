package com.priradex;

import android.app.Service;
import android.os.Binder;
import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients: it gives them the service itself. */
public class ServiceBinder<T extends Service> extends Binder {
  /**
   * Weak, so the binder does not keep the service alive; get() may return null.
   */
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}
