/*
 * In onCreate, the pairing code becomes both the channel id and the HMAC key in ReplCredentials
 * before the ReplConnection is built, and onDestroy releases that connection's semaphore. Screen
 * changes go through the connection: opening another screen pushes it with a plain start value,
 * and closing pops Screen1 with a plain result. setResult turns a result returned from another
 * screen into OtherScreenClosed. Extension classes arrive as jars in the files folder, and
 * loadComponents loads them.
 */
package com.google.appinventor.components.runtime;

import android.os.Bundle;
import android.os.Looper;

import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleProperty;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * The companion's screen. Launched with a pairing code (extra "code") and, optionally, a server
 * tag (extra "server"), it connects to the relay and evaluates the code that the designer pushes.
 */
public class ReplForm extends Form {
  public static final String EXTRA_CODE = "code";
  public static final String EXTRA_SERVER = "server";

  private ReplChannel replChannel;
  /**
   * Empty string until the designer sets a start value through setStartValue.
   */
  private Object startValue = "";
  private final String screenName = "Screen1";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String code = getIntent().getStringExtra(EXTRA_CODE);
    ReplCredentials.channelId = code;
    // The key is the code's bytes in the platform's default charset.
    ReplCredentials.hmacKey = code.getBytes();
    // The credentials are set first so they are in place before the connection is constructed.
    replChannel = new ReplConnection(getFilesDir(), this, getIntent().getStringExtra(EXTRA_SERVER));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Runs after the Form's own teardown.
    replChannel.releaseSemaphore();
  }

  /** Loads the named extension classes from the jars that the designer put. */
  public void loadComponents(List<String> classNames) throws ClassNotFoundException {
    List<URL> jars = new ArrayList<URL>();
    for (File file : getFilesDir().listFiles()) {
      if (file.getName().endsWith(".jar")) {
        try {
          jars.add(file.toURI().toURL());
        } catch (java.net.MalformedURLException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    // The app's class loader is the parent, so classes in the jars can use the runtime's classes.
    ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), getClassLoader());
    for (String name : classNames) {
      // Passing true runs each class's static initializers now. An unknown name throws
      // ClassNotFoundException, leaving the classes before it already loaded.
      Class.forName(name, true, loader);
    }
    // Code that looks up classes through the main thread's context loader will then also find the
    // jar classes.
    Looper.getMainLooper().getThread().setContextClassLoader(loader);
  }

  /** The start value that the designer gave this screen. */
  public void setStartValue(Object value) {
    startValue = value;
  }

  @SimpleProperty
  public Object StartValue() {
    return startValue;
  }

  /** A screen that this one opened closed with a result. */
  public void setResult(String screen, Object result) {
    OtherScreenClosed(screen, result);
  }

  @SimpleEvent
  public void OtherScreenClosed(String otherScreenName, Object result) {
    EventDispatcher.dispatchEvent(this, "OtherScreenClosed", otherScreenName, result);
  }

  /**
   * The start value is made plain before it is pushed with the screen name.
   */
  @SimpleFunction
  public void OpenAnotherScreenWithStartValue(String screen, Object value) {
    ((ReplConnection) replChannel).pushScreen(screen, plain(value));
  }

  /**
   * The name popped is always Screen1, whichever screen is showing.
   */
  @SimpleFunction
  public void CloseScreenWithValue(Object result) {
    ((ReplConnection) replChannel).popScreen(screenName, plain(result));
  }

  /** The designer reads plain Java values: a Kawa string goes as a String. */
  private static Object plain(Object value) {
    // Only CharSequence values change; lists, numbers and everything else pass through unchanged.
    return value instanceof CharSequence ? value.toString() : value;
  }
}
