/*
 * ReplForm holds its connection through this type and calls releaseSemaphore in onDestroy.
 */
package com.google.appinventor.components.runtime;

/** The companion's link to the designer, as its screen holds it. */
public interface ReplChannel {
  void resetPushSeq();

  void releaseSemaphore();
}
