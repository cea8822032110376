/*
 * A non-visible component that turns GPS fixes into LocationChanged events. Enabled starts or
 * stops updates. When fine-location permission is missing, it hands off to a
 * LocationPermissionRunnable on the UI thread, and that runnable's result handler calls
 * Enabled(true) again once permission is granted. Each fix the LocationManager delivers to
 * onLocationChanged goes out through EventDispatcher.
 */
package com.google.appinventor.components.runtime;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleProperty;

/** Reports the device's location from the GPS provider. */
public class LocationSensor extends AndroidNonvisibleComponent implements LocationListener {

  public LocationSensor(ComponentContainer container) {
    super(container.$form());
  }

  @SimpleProperty
  public void Enabled(boolean enabled) {
    LocationManager manager = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
    if (!enabled) {
      // Disabling stops updates without checking permission, so it works even if permission was
      // never granted.
      manager.removeUpdates(this);
    } else if (form.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      form.runOnUiThread(new LocationPermissionRunnable(this, this, "Enabled"));
    } else {
      // A minimum time of 0 and a minimum distance of 0 ask for every fix the GPS provider
      // produces.
      manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    // Speed is the Location's float in meters per second; latitude, longitude and altitude pass
    // through as doubles.
    LocationChanged(location.getLatitude(), location.getLongitude(), location.getAltitude(),
        location.getSpeed());
  }

  @SimpleEvent
  public void LocationChanged(double latitude, double longitude, double altitude, float speed) {
    EventDispatcher.dispatchEvent(this, "LocationChanged", latitude, longitude, altitude, speed);
  }
}
