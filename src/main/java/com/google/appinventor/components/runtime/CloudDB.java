package com.google.appinventor.components.runtime;

import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.runtime.util.AsynchUtil;

/** Watches a Redis store: a tag that any client sets fires DataChanged with its new value. */
public class CloudDB extends AndroidNonvisibleComponent {
  private String redisServer = "";
  private int redisPort = 6379;
  private CloudDBSubscription subscription;

  public CloudDB(ComponentContainer container) {
    super(container.$form());
  }

  @SimpleProperty
  public void RedisServer(String server) {
    redisServer = server;
    watch();
  }

  @SimpleProperty
  public void RedisPort(int port) {
    redisPort = port;
    watch();
  }

  /** Watches the server that is set, in place of the one watched before. */
  private void watch() {
    if (subscription != null && subscription.isSubscribed()) {
      subscription.punsubscribe();
    }
    subscription = null;
    if (redisServer.length() > 0) {
      subscription = new CloudDBSubscription(this, redisServer, redisPort);
      AsynchUtil.runAsynchronously(subscription);
    }
  }

  @SimpleEvent
  public void DataChanged(String tag, Object value) {
    EventDispatcher.dispatchEvent(this, "DataChanged", tag, value);
  }

  @SimpleEvent
  public void CloudDBError(String message) {
    EventDispatcher.dispatchEvent(this, "CloudDBError", message);
  }
}
