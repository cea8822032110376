package com.google.appinventor.components.runtime;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleProperty;

/** Starts the activity that Action and DataUri name, once location services are on. */
public class ActivityStarter extends AndroidNonvisibleComponent {
  private String action = Intent.ACTION_MAIN;
  private String dataUri = "";

  public ActivityStarter(ComponentContainer container) {
    super(container.$form());
  }

  @SimpleProperty
  public void Action(String action) {
    this.action = action;
  }

  @SimpleProperty
  public void DataUri(String dataUri) {
    this.dataUri = dataUri;
  }

  @SimpleFunction
  public void StartActivity() {
    LocationManager manager = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
    if (!manager.isLocationEnabled()) {
      new ActivityStartTask(this).run();
      return;
    }
    Intent intent = new Intent(action);
    if (dataUri.length() > 0) {
      intent.setData(Uri.parse(dataUri));
    }
    form.startActivity(intent);
  }
}
