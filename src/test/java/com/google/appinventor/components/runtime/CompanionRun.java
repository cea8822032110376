/*
 * Runs the companion for a person to use, not as a check. A ReplForm is launched with pairing code
 * 123456 against a local PushRelay, and relay.designer() runs on its own thread while this thread
 * keeps idling the main looper. Each new toast is printed once. The loop ends when the designer
 * thread exits, and the relay is then stopped.
 */
package com.google.appinventor.components.runtime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import relay.PushRelay;

/** The companion for a person: ReplForm connected to the stand-in relay, the designer prompt. */
@RunWith(RobolectricTestRunner.class)
public class CompanionRun {
  @Test
  public void run() throws Exception {
    PushRelay relay = new PushRelay("123456");
    // Set before the activity is built so that ReplForm connects to this relay.
    System.setProperty("companion.relay", relay.url());
    Robolectric.buildActivity(ReplForm.class,
        new Intent().putExtra(ReplForm.EXTRA_CODE, "123456")).setup();
    Thread designer = new Thread(() -> {
      try {
        relay.designer();
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    designer.start();
    String shown = null;
    // The main looper has to keep running here, because the form's UI work only happens when the
    // looper is idled.
    while (designer.isAlive()) {
      shadowOf(Looper.getMainLooper()).idle();
      String toast = ShadowToast.getTextOfLatestToast();
      if (toast != null && !toast.equals(shown)) {
        System.out.println("[companion] " + (shown = toast));
      }
      Thread.sleep(50);
    }
    relay.stop();
  }
}
