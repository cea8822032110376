/*
 * Each call starts a new thread with no pooling, and the caller does not wait for it.
 */
package com.google.appinventor.components.runtime.util;

/** Runs work off the calling thread. */
public class AsynchUtil {
  private AsynchUtil() {
  }

  public static void runAsynchronously(Runnable call) {
    new Thread(call).start();
  }
}
