/*
 * Finishes an Enabled call that was waiting for location permission. A grant calls Enabled(true)
 * again, which now finds the permission and starts updates. A denial raises the sensor's
 * permission-denied event under the saved function name.
 */
package com.google.appinventor.components.runtime;

class LocationPermissionResultHandler implements PermissionResultHandler {

  final LocationPermissionRunnable owner;

  LocationPermissionResultHandler(LocationPermissionRunnable owner) {
    this.owner = owner;
  }

  @Override
  public void HandlePermissionResponse(String permission, boolean granted) {
    if (granted) {
      owner.owner.Enabled(true);
    } else {
      owner.sensor.form.dispatchPermissionDeniedEvent(owner.sensor, owner.functionName,
          permission);
    }
  }
}
