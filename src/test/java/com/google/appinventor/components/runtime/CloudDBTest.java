/*
 * Starts a real redis-server on a free local port and checks two things. First, a CloudDB pointed
 * at that server turns keys set by another client into DataChanged events, in the order they were
 * set. Second, a CloudDB pointed at a port where nothing listens reports a single CloudDBError.
 * The server process is destroyed and waited for in finally, whatever the outcome.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import redis.clients.jedis.Jedis;

@RunWith(RobolectricTestRunner.class)
public class CloudDBTest {
  /**
   * Binding port 0 lets the OS pick an unused port; the socket closes before the number is
   * returned, so the port is free at that moment but not reserved.
   */
  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test
  public void setTagsFireDataChanged() throws Exception {
    int port = freePort();
    Process redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port),
        "--bind", "127.0.0.1", "--save", "").start();
    try (Jedis other = new Jedis("127.0.0.1", port)) {
      // Pings until the server answers PONG; any connection error while it starts up counts as not
      // ready.
      ReplFormTest.await(() -> {
        try {
          return "PONG".equals(other.ping());
        } catch (Exception e) {
          return false;
        }
      });
      Form form = CoreTest.form();
      CloudDB db = new CloudDB(form);
      List<Object[]> changed = new ArrayList<Object[]>();
      EventDispatcher.registerEvent(db, "DataChanged", CoreTest.recorder(changed));
      db.RedisPort(port);
      db.RedisServer("127.0.0.1");
      // Waits until CloudDB holds one pattern subscription, so keys set afterwards are not missed.
      ReplFormTest.await(() -> other.pubsubNumPat() == 1);
      other.set("score", "10");
      other.set("name", "ann");
      ReplFormTest.await(() -> changed.size() == 2);
      assertArrayEquals(new Object[]{"score", "10"}, changed.get(0));
      assertArrayEquals(new Object[]{"name", "ann"}, changed.get(1));

      CloudDB absent = new CloudDB(form);
      List<Object[]> errors = new ArrayList<Object[]>();
      EventDispatcher.registerEvent(absent, "CloudDBError", CoreTest.recorder(errors));
      EventDispatcher.registerEvent(absent, "DataChanged", CoreTest.recorder(errors));
      // A fresh free port has no server behind it, so connecting fails; both events share one
      // list, and a one-argument entry identifies the error rather than a two-argument
      // DataChanged.
      absent.RedisPort(freePort());
      absent.RedisServer("127.0.0.1");
      ReplFormTest.await(() -> errors.size() == 1);
      assertEquals(1, ((Object[]) errors.get(0)).length);
    } finally {
      redis.destroy();
      redis.waitFor();
    }
  }
}
