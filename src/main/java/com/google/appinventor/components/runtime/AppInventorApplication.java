package com.google.appinventor.components.runtime;

import android.app.Application;

/** The application of the manifest. */
public class AppInventorApplication extends Application {
  static boolean permitted = false;
}
