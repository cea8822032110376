package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.appinventor.components.annotations.SimpleEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A screen: holds the components, their lifecycle listeners and the screen's events. */
public class Form extends Activity implements Component, ComponentContainer {
  private static Form activeForm;
  private static final List<DialogFragment> popups = new ArrayList<DialogFragment>();

  private LinearLayout layout;
  private final List<OnResumeListener> onResumeListeners = new ArrayList<OnResumeListener>();
  private final List<OnPauseListener> onPauseListeners = new ArrayList<OnPauseListener>();
  private final List<OnDestroyListener> onDestroyListeners = new ArrayList<OnDestroyListener>();
  private final List<OnClearListener> onClearListeners = new ArrayList<OnClearListener>();
  private final Map<Integer, PermissionResultHandler> permissionHandlers =
      new HashMap<Integer, PermissionResultHandler>();
  private final Map<Integer, ActivityResultListener> activityResultListeners =
      new HashMap<Integer, ActivityResultListener>();
  private int nextRequestCode = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activeForm = this;
    layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    setContentView(layout);
  }

  public static Form getActiveForm() {
    return activeForm;
  }

  public Activity $context() {
    return this;
  }

  public Form $form() {
    return this;
  }

  /** Puts the component's view on the screen, on the UI thread. */
  public void $add(final AndroidViewComponent component) {
    runOnUiThread(new Runnable() {
      public void run() {
        layout.addView(component.getView());
      }
    });
  }

  public void registerForOnResume(OnResumeListener listener) {
    onResumeListeners.add(listener);
  }

  public void registerForOnPause(OnPauseListener listener) {
    onPauseListeners.add(listener);
  }

  public void registerForOnDestroy(OnDestroyListener listener) {
    onDestroyListeners.add(listener);
  }

  public void registerForOnClear(OnClearListener listener) {
    onClearListeners.add(listener);
  }

  @Override
  protected void onResume() {
    super.onResume();
    activeForm = this;
    for (OnResumeListener listener : new ArrayList<OnResumeListener>(onResumeListeners)) {
      listener.onResume();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    for (OnPauseListener listener : new ArrayList<OnPauseListener>(onPauseListeners)) {
      listener.onPause();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    for (OnDestroyListener listener : new ArrayList<OnDestroyListener>(onDestroyListeners)) {
      listener.onDestroy();
    }
    dismissPopups();
  }

  /** Clears the screen: the handlers at once, the components on the UI thread. */
  public void clear() {
    EventDispatcher.clearHandlers();
    runOnUiThread(new Runnable() {
      public void run() {
        List<OnClearListener> listeners = new ArrayList<OnClearListener>(onClearListeners);
        onClearListeners.clear();
        onResumeListeners.clear();
        onPauseListeners.clear();
        onDestroyListeners.clear();
        for (OnClearListener listener : listeners) {
          listener.onClear();
        }
        layout.removeAllViews();
        dismissPopups();
      }
    });
  }

  /** Clears the active screen; the runtime's clear-current-form. */
  public static void clearCurrentForm() {
    activeForm.clear();
  }

  public static void addPopup(DialogFragment popup) {
    synchronized (popups) {
      popups.add(popup);
    }
  }

  private static void dismissPopups() {
    synchronized (popups) {
      for (DialogFragment popup : popups) {
        if (popup.isAdded()) {
          popup.dismissAllowingStateLoss();
        }
      }
      popups.clear();
    }
  }

  /** Finishes the active screen. */
  public static void finishApplication() {
    final Form form = activeForm;
    if (form != null) {
      form.runOnUiThread(new Runnable() {
        public void run() {
          form.finish();
        }
      });
    }
  }

  /** Answers at once when granted, else asks the user and answers with the result. */
  public void askPermission(String permission, PermissionResultHandler handler) {
    if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
      handler.HandlePermissionResponse(permission, true);
      return;
    }
    int requestCode = nextRequestCode++;
    permissionHandlers.put(requestCode, handler);
    requestPermissions(new String[]{permission}, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    PermissionResultHandler handler = permissionHandlers.remove(requestCode);
    if (handler != null && permissions.length > 0) {
      handler.HandlePermissionResponse(permissions[0],
          grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
  }

  public void assertPermission(String permission) {
    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException(permission);
    }
  }

  public void dispatchPermissionDeniedEvent(Component component, String functionName,
      String permission) {
    runOnUiThread(new FormErrorRunnable(this, component, functionName, permission));
  }

  /** The screen's PermissionDenied event; true when a handler ran. */
  @SimpleEvent
  public boolean PermissionDenied(Component component, String functionName,
      String permissionName) {
    return EventDispatcher.dispatchEvent(this, "PermissionDenied", component, functionName,
        permissionName);
  }

  /** The screen's ErrorOccurred event; without a handler the message is shown. */
  public void dispatchErrorOccurredEvent(Component component, String functionName,
      int errorNumber, Object... messageArgs) {
    String message = errorNumber == 908
        ? "没有获得权限：" + messageArgs[0]
        : "错误 " + errorNumber + "：" + java.util.Arrays.toString(messageArgs);
    if (!EventDispatcher.dispatchEvent(this, "ErrorOccurred", component, functionName,
        errorNumber, message)) {
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /** android.permission.CAMERA gives CAMERA. */
  public static String simplePermissionName(String permission) {
    return permission.substring(permission.lastIndexOf('.') + 1);
  }

  /** The component's OnError event. */
  public void dispatchOnErrorEvent(Component component, String functionName, int errorNumber,
      String message) {
    EventDispatcher.dispatchEvent(component, "OnError", functionName, errorNumber, message);
  }

  public int registerForActivityResult(ActivityResultListener listener) {
    int requestCode = nextRequestCode++;
    activityResultListeners.put(requestCode, listener);
    return requestCode;
  }

  public void unregisterForActivityResult(ActivityResultListener listener) {
    activityResultListeners.values().remove(listener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    ActivityResultListener listener = activityResultListeners.get(requestCode);
    if (listener != null) {
      listener.resultReturned(requestCode, resultCode, data);
    }
  }
}
