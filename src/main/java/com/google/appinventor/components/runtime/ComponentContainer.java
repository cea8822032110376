package com.google.appinventor.components.runtime;

import android.app.Activity;

/** What holds components: the screen. */
public interface ComponentContainer {
  Activity $context();

  Form $form();

  void $add(AndroidViewComponent component);
}
