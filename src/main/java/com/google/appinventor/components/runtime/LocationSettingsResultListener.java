/*
 * Handles the result of an activity opened for an ActivityStartTask: it unregisters on the first
 * result and restarts the starter's activity only on RESULT_OK.
 */
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.Intent;

class LocationSettingsResultListener implements ActivityResultListener {

  final ActivityStartTask owner;

  LocationSettingsResultListener(ActivityStartTask owner) {
    this.owner = owner;
  }

  @Override
  public void resultReturned(int requestCode, int resultCode, Intent data) {
    owner.starter.form.unregisterForActivityResult(this);
    if (resultCode == Activity.RESULT_OK) {
      owner.starter.StartActivity();
    }
  }
}
