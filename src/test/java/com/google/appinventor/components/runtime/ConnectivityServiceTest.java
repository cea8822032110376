/*
 * Binds a ConnectivityService through Robolectric and checks that replies reach the client's
 * handler on the client's own thread, for a ping, a plain message and a string array. Binding
 * works by registering the service's binder under its component name. connect then hands over the
 * client through an AsyncCallbackPair once the main looper runs. After disconnect, sending throws.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.google.appinventor.components.runtime.util.AsyncCallbackPair;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityServiceTest {
  @Test
  public void messagesComeBackOnTheClientsThread() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ConnectivityService service = Robolectric.buildService(ConnectivityService.class).create().get();
    // Robolectric does not bind for real; registering the binder makes bindService hand back this
    // service's own binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, ConnectivityService.class), service.onBind(null));
    final ConnectivityService.ServiceClient[] client = new ConnectivityService.ServiceClient[1];
    BlockingQueue<Object[]> replies = new LinkedBlockingQueue<Object[]>();
    ConnectivityService.connect(app, ConnectivityService.class,
        new AsyncCallbackPair<ConnectivityService.ServiceClient>() {
          public void onSuccess(ConnectivityService.ServiceClient result) {
            client[0] = result;
          }

          public void onFailure(String message) {
          }
        }, msg -> replies.add(new Object[]{msg.what, msg.obj, Thread.currentThread()}));
    // Runs the bind callback so that client[0] is set before it is used.
    shadowOf(Looper.getMainLooper()).idle();

    client[0].sendPing();
    // A ping comes back with what -3 and obj 0, and the callback runs on the client thread.
    assertArrayEquals(new Object[]{-3, 0, client[0].clientThread},
        replies.poll(5, TimeUnit.SECONDS));
    client[0].sendMessage(7, "x");
    assertArrayEquals(new Object[]{7, "x", client[0].clientThread},
        replies.poll(5, TimeUnit.SECONDS));
    client[0].sendStrings("a", "b");
    // sendStrings arrives as an Object[] whose first element is the count, here 2, followed by the
    // strings.
    assertArrayEquals(new Object[]{2, "a", "b"}, (Object[]) replies.poll(5, TimeUnit.SECONDS)[1]);
    // The count is 3 after the ping, the message and the strings, so each send counts once.
    assertEquals(3, client[0].messageCount);

    ConnectivityService.disconnect(app, client[0]);
    assertThrows(IllegalStateException.class, () -> client[0].sendMessage(1, "y"));
  }
}
