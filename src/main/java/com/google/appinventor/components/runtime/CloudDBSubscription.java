package com.google.appinventor.components.runtime;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/** Subscribes to the server's keyspace notifications and posts each set tag with its value. */
class CloudDBSubscription extends JedisPubSub implements Runnable {

  final CloudDB db;
  final String server;
  final int port;
  private Jedis reader;

  CloudDBSubscription(CloudDB db, String server, int port) {
    this.db = db;
    this.server = server;
    this.port = port;
  }

  @Override
  public void run() {
    try (Jedis jedis = new Jedis(server, port); Jedis reader = new Jedis(server, port)) {
      this.reader = reader;
      jedis.configSet("notify-keyspace-events", "K$");
      jedis.psubscribe(this, "__keyspace@0__:*");
    } catch (final Exception e) {
      db.form.runOnUiThread(new Runnable() {
        public void run() {
          db.CloudDBError("CloudDB 连接失败：" + e.getMessage());
        }
      });
    }
  }

  @Override
  public void onPMessage(String pattern, String channel, String message) {
    if ("set".equals(message)) {
      String tag = channel.substring(channel.indexOf(':') + 1);
      db.form.runOnUiThread(new CloudDBDataChangedRunnable(db, tag, reader.get(tag)));
    }
  }
}
