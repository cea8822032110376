/*
 * When run, asks the form of the sensor in the sensor field for fine location access, passing
 * itself to the result handler.
 */
package com.google.appinventor.components.runtime;

import android.Manifest;

class LocationPermissionRunnable implements Runnable {

  final LocationSensor sensor;
  final LocationSensor owner;
  final String functionName;

  /**
   * The first argument is stored as owner and the second as sensor; run uses only sensor.
   */
  LocationPermissionRunnable(LocationSensor locationSensor, LocationSensor sensor, String functionName) {
    this.owner = locationSensor;
    this.sensor = sensor;
    this.functionName = functionName;
  }

  @Override
  public void run() {
    sensor.form.askPermission(Manifest.permission.ACCESS_FINE_LOCATION,
        new LocationPermissionResultHandler(this));
  }
}
