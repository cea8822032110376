/*
 * Shared helpers for the other tests, plus two tests of their own. recorder turns a list into an
 * event handler, and form builds a fully set up Form. One test checks how a denied permission is
 * reported. A denial goes first to a PermissionDenied handler, then to ErrorOccurred with code
 * 908, then to a toast, and clearing the form drops handlers between steps. The other test checks
 * that a component's resize waits until its view has been laid out.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import gnu.mapping.ProcedureN;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
  /** A handler as pushed code registers it: records its arguments. */
  static ProcedureN recorder(final List<Object[]> calls) {
    // Appends the argument array unchanged, so entry i holds the i-th call's arguments in dispatch
    // order.
    return new ProcedureN() {
      public Object applyN(Object[] args) {
        calls.add(args);
        return null;
      }
    };
  }

  static Form form() {
    return Robolectric.buildActivity(Form.class).setup().get();
  }

  @Test
  public void permissionDeniedReachesHandlerElseErrorOccurredElseMessage() {
    Form form = form();
    List<Object[]> denied = new ArrayList<Object[]>();
    EventDispatcher.registerEvent(form, "PermissionDenied", recorder(denied));
    form.dispatchPermissionDeniedEvent(form, "TakePicture", Manifest.permission.CAMERA);
    shadowOf(Looper.getMainLooper()).idle();
    assertArrayEquals(new Object[]{form, "TakePicture", Manifest.permission.CAMERA},
        denied.get(0));

    // Clearing removes the PermissionDenied handler, so the next denial falls to ErrorOccurred
    // with error 908 and a message that ends in the permission name.
    form.clear();
    List<Object[]> errors = new ArrayList<Object[]>();
    EventDispatcher.registerEvent(form, "ErrorOccurred", recorder(errors));
    form.dispatchPermissionDeniedEvent(form, "StartCamera", Manifest.permission.CAMERA);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, denied.size());
    assertEquals(908, errors.get(0)[2]);
    assertTrue(((String) errors.get(0)[3]).endsWith("CAMERA"));

    form.clear();
    // With no handler left, dispatchEvent returns false, and the denial then only shows as a
    // toast.
    assertFalse(EventDispatcher.dispatchEvent(form, "ErrorOccurred", form, "x", 1, "y"));
    form.dispatchPermissionDeniedEvent(form, "StartCamera", Manifest.permission.RECORD_AUDIO);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, errors.size());
    assertTrue(ShadowToast.getTextOfLatestToast().endsWith("RECORD_AUDIO"));
  }

  @Test
  public void resizeRetriesUntilTheViewHasItsLayout() {
    final Form form = form();
    final View view = new View(form);
    AndroidViewComponent component = new AndroidViewComponent(form) {
      public View getView() {
        return view;
      }
    };
    // The view has no parent yet, so width 50 cannot be applied, and 300 ms of retries still leave
    // its layout params null.
    component.Width(50);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertNull(view.getLayoutParams());
    // Once the component is on the form, a retry finds layout params and sets the width within 100
    // ms.
    form.$add(component);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(50, view.getLayoutParams().width);

    final boolean[] ranAfter = {false};
    View detached = new View(form);
    AndroidViewComponent never = new AndroidViewComponent(form) {
      public View getView() {
        return detached;
      }
    };
    // This view is never attached. The runnable has not run after 100 ms but has run after 200 ms,
    // and the view's layout params stay null throughout.
    never.resizeWithRetry(10, 10, 2, new Runnable() {
      public void run() {
        ranAfter[0] = true;
      }
    });
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertFalse(ranAfter[0]);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue(ranAfter[0]);
    assertNull(detached.getLayoutParams());
  }
}
