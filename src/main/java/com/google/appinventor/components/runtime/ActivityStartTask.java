package com.google.appinventor.components.runtime;

import android.content.Intent;
import android.provider.Settings;

class ActivityStartTask implements Runnable {

  final ActivityStarter starter;

  ActivityStartTask(ActivityStarter starter) {
    this.starter = starter;
  }

  @Override
  public void run() {
    int requestCode = starter.form.registerForActivityResult(
        new LocationSettingsResultListener(this));
    starter.form.startActivityForResult(
        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
  }
}
