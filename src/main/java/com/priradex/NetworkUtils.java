package com.priradex;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context: a network is there when any interface is up (loopback
 * included, so a server on this device counts).
 */
public final class NetworkUtils {
  private NetworkUtils() {
  }

  public static boolean isNetworkAvailable() {
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      // getNetworkInterfaces returns null when there are no interfaces, which counts as no
      // network.
      while (interfaces != null && interfaces.hasMoreElements()) {
        // Up is enough; whether the interface reaches anything is not checked.
        if (interfaces.nextElement().isUp()) {
          return true;
        }
      }
    } catch (SocketException e) {
      // No interface can be read: no network
    }
    return false;
  }

  /** Whether downloads may use the network now: whenever it is available. */
  public static boolean isNetworkAllowed() {
    return isNetworkAvailable();
  }
}
