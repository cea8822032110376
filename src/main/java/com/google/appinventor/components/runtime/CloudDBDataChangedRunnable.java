/*
 * Carries one tag and value change from a CloudDB component and, when run, raises its DataChanged
 * event through EventDispatcher with those two arguments.
 */
package com.google.appinventor.components.runtime;

class CloudDBDataChangedRunnable implements Runnable {

  final CloudDB db;
  final String tag;
  final Object value;

  CloudDBDataChangedRunnable(
            CloudDB cloudDB, String tag, Object value) {
    this.db = cloudDB;
    this.tag = tag;
    this.value = value;
  }

  @Override
  public void run() {
    EventDispatcher.dispatchEvent(db, "DataChanged", tag, value);
  }
}
