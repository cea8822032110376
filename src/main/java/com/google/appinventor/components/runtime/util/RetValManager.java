/*
 * A static queue shared by the threads that evaluate blocks and the thread that sends results
 * back, guarded by SEMAPHORE.
 */
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.List;

/** Holds the values of evaluated blocks until they are sent back. */
public class RetValManager {
  public static final Object SEMAPHORE = new Object();
  private static final List<String> waiting = new ArrayList<String>();

  private RetValManager() {
  }

  public static void appendReturnValue(String blockid, String status, String value) {
    synchronized (SEMAPHORE) {
      waiting.add(blockid);
      waiting.add(status);
      waiting.add(value);
      // Wakes every thread waiting on SEMAPHORE for new results.
      SEMAPHORE.notifyAll();
    }
  }

  /** The waiting (block, status, value) triples flattened, or null when there are none. */
  public static String[] getReturnValues() {
    synchronized (SEMAPHORE) {
      if (waiting.isEmpty()) {
        return null;
      }
      // The copy and the clear happen under the lock, so no triple is returned twice or lost. Two
      // results give six strings: id1, status1, value1, id2, status2, value2.
      String[] values = waiting.toArray(new String[0]);
      waiting.clear();
      return values;
    }
  }
}
