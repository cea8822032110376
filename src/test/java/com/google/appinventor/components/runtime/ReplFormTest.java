/*
 * Runs ReplForm against a local PushRelay and checks the companion's protocol end to end. Pushed
 * blocks are evaluated and each result is posted back, and a wrong code is refused. The tests also
 * cover files and extension classes being put on the device, screens switching both ways, update
 * notices and packages, and a lost connection offering reconnect or exit. start builds the form
 * with a code and points the companion.relay property at the relay, and the @After stop tears both
 * down. await idles the main looper between polls so UI-thread work keeps going while a test
 * waits.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import relay.PushRelay;

@RunWith(RobolectricTestRunner.class)
public class ReplFormTest {
  /**
   * A Scheme call to the static Form.getActiveForm; wrapped in parentheses in pushed code, it
   * yields the current form.
   */
  static final String F = "com.google.appinventor.components.runtime.Form:getActiveForm";
  PushRelay relay;
  ActivityController<ReplForm> controller;
  ReplForm form;

  /** The host's launch: ReplForm with its pairing code, the relay set to the stand-in. */
  void start(String code) throws Exception {
    // The relay is always created with 123456, so passing any other code to the form produces a
    // mismatch.
    relay = new PushRelay("123456");
    System.setProperty("companion.relay", relay.url());
    controller = Robolectric.buildActivity(ReplForm.class,
        new Intent().putExtra(ReplForm.EXTRA_CODE, code)).setup();
    form = controller.get();
  }

  @After
  public void stop() {
    controller.destroy();
    relay.stop();
  }

  /** Runs the UI thread until the condition holds, 10 s at most. */
  static void await(Callable<Boolean> condition) throws Exception {
    boolean held = false;
    // Polls up to 200 times with 50 ms sleeps, about 10 s; the condition is checked before each
    // idle, so one that already holds returns at once without idling.
    for (int i = 0; i < 200 && !(held = condition.call()); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(held);
  }

  String posted() throws Exception {
    String[] got = new String[1];
    // Takes the next message the form posted to the relay, polling 50 ms at a time inside await so
    // the UI keeps running.
    await(() -> (got[0] = relay.posted.poll(50, TimeUnit.MILLISECONDS)) != null);
    return got[0];
  }

  static Callable<Boolean> toast(String text) {
    return () -> ShadowToast.showedToast(text);
  }

  @Test
  public void blocksAreEvaluatedAndAnswered() throws Exception {
    start("123456");
    relay.newBlocks("(define ping (lambda () \"pong\"))"
        + "(com.google.appinventor.components.runtime.EventDispatcher:registerEvent"
        + " (" + F + ") \"Ping\" ping) (+ 1 2)");
    // Results are posted under a running block number: the first push evaluates to 3 and is stored
    // under 1.
    assertEquals("(dict-set! dict 1 '3)", posted());
    relay.newBlocks("(car '())");
    // An error is still posted under its number, with the error message as the value.
    assertEquals("(dict-set! dict 2 'Argument  (null) to 'car' has wrong type)", posted());
    relay.newBlocks("(clear-current-form)");
    // Clearing the form dropped the Ping handler, so dispatching Ping returns #f, posted under 4;
    // the -2 entry with #!void arrives before it.
    relay.newBlocks("(com.google.appinventor.components.runtime.EventDispatcher:dispatchEvent"
        + " (" + F + ") \"Ping\")");
    assertEquals("(dict-set! dict -2 '#!void)", posted());
    assertEquals("(dict-set! dict 4 '#f)", posted());
  }

  @Test
  public void aWrongMacIsRefused() throws Exception {
    // The form's code differs from the relay's, so the pushed block fails the check: a toast
    // shows, the property is never set and nothing is posted back.
    start("654321");
    relay.newBlocks("(java.lang.System:setProperty \"evaluated\" \"yes\")");
    await(toast("数据校验不通过"));
    assertNull(System.getProperty("evaluated"));
    assertTrue(relay.posted.isEmpty());
  }

  @Test
  public void filesAndExtensionsArePut() throws Exception {
    start("123456");
    // Compiles a one-class extension into a temp directory and packs it into an in-memory jar, so
    // the put delivers a real class file.
    File dir = Files.createTempDirectory("ext").toFile();
    File source = new File(dir, "Hello.java");
    Files.writeString(source.toPath(), "package ext; public class Hello {"
        + " public String greet(String name) { return \"hi \" + name; } }");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-d", dir.getPath(), source.getPath()));
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(jar)) {
      out.putNextEntry(new JarEntry("ext/Hello.class"));
      out.write(Files.readAllBytes(new File(dir, "ext/Hello.class").toPath()));
    }
    relay.put("hello.jar", jar.toByteArray(), false);
    // A name that climbs out of the files directory is rejected with a toast and nothing is
    // written to the parent directory, while hello.jar lands in the files directory.
    relay.put("../evil.txt", new byte[]{1}, false);
    await(toast("文件名不合法"));
    assertTrue(new File(form.getFilesDir(), "hello.jar").exists());
    assertTrue(!new File(form.getFilesDir().getParentFile(), "evil.txt").exists());

    // Once ext.Hello is listed as an extension, its class loads from the jar that was put, and
    // calling greet posts "hi you".
    relay.extensions(Arrays.asList("ext.Hello"));
    relay.newBlocks("((ext.Hello):greet \"you\")");
    assertEquals("(dict-set! dict 1 \"hi you\")", posted());
  }

  @Test
  public void screensBothWays() throws Exception {
    start("123456");
    List<Object[]> closed = new ArrayList<Object[]>();
    EventDispatcher.registerEvent(form, "OtherScreenClosed", CoreTest.recorder(closed));
    relay.newBlocks("((" + F + "):OpenAnotherScreenWithStartValue \"Screen2\" 5)");
    relay.newBlocks("((" + F + "):OpenAnotherScreenWithStartValue \"2nd\" 5)");
    relay.newBlocks("((" + F + "):CloseScreenWithValue \"done\")");
    Set<String> got = new HashSet<String>();
    // The five posts arrive in no fixed order, so they are compared as a set: a push to Screen2, a
    // pop back to Screen1 with done, and a null result for each of the three blocks; the invalid
    // name 2nd is only toasted.
    for (int i = 0; i < 5; i++) {
      got.add(posted());
    }
    assertEquals(new HashSet<String>(Arrays.asList("SCREEN-PUSH Screen2 5",
        "SCREEN-POP Screen1 done", "(dict-set! dict 1 '#!null)", "(dict-set! dict 2 '#!null)",
        "(dict-set! dict 3 '#!null)")), got);
    await(toast("屏幕名称无效：2nd"));
    // Screen messages from the relay: a push into Screen1 sets its start value, and a pop from
    // Screen2 fires OtherScreenClosed with the screen name and the result.
    relay.screen("SCREEN-PUSH", "Screen1", "start");
    relay.screen("SCREEN-POP", "Screen2", "back");
    await(() -> closed.size() == 1);
    assertEquals("start", form.StartValue());
    assertEquals(Arrays.asList("Screen2", "back"), Arrays.asList(closed.get(0)));
  }

  @Test
  public void updateNoticeAndPackage() throws Exception {
    start("123456");
    // A put flagged true is handled as an update: the file is saved, the install intent starts and
    // the form finishes.
    relay.put("new.apk", new byte[]{7, 7}, true);
    Intent[] install = new Intent[1];
    await(() -> (install[0] = shadowOf(form).getNextStartedActivity()) != null);
    assertEquals("application/vnd.android.package-archive", install[0].getType());
    await(form::isFinishing);
    assertTrue(new File(form.getFilesDir(), "new.apk").exists());
    // The update finished the form, so it is torn down and started again before the notice is
    // checked.
    stop();
    start("123456");
    relay.notice();
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertEquals("AI2伴侣需要更新，请退出后重新安装",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void disconnectOffersReconnectAndExit() throws Exception {
    start("123456");
    // When the relay ends the session a dialog appears; its positive button restarts ReplForm and
    // its negative button finishes the form.
    relay.end();
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ReplForm.class.getName(),
        shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    await(form::isFinishing);
  }
}
