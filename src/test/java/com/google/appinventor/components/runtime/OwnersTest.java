/*
 * Tests of components whose work waits on something the user grants: a location permission,
 * location being switched on, and permission to install packages; DelayedCall's timing is tested
 * too. answerPermission replays the form's last permission request and feeds the answer back
 * through the Activity's result dispatch. The other tests use getNextStartedActivity and
 * receiveResult to act out the settings screen a component opens first.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.appinventor.components.runtime.util.PackageInstaller;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class OwnersTest {
  /** The host answers the screen's permission request, as Android hands the answer on. */
  static void answerPermission(Form form, boolean grant) {
    // Takes only the most recent request, so callers must answer right after the call that asked
    // and before anything asks again.
    ShadowActivity.PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
    if (grant) {
      // Granting in the shadow application makes later permission checks pass; a denial leaves the
      // grant state as it was.
      shadowOf(form.getApplication()).grantPermissions(request.requestedPermissions);
    }
    // These extra names are the keys Activity reads when it turns a result intent into a
    // permission result.
    Intent answer = new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{
            grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    // dispatchRequestPermissionsResult is not public, so it is called by reflection, with the
    // request's own code so the form can match the answer to its request.
    ReflectionHelpers.callInstanceMethod(Activity.class, form, "dispatchRequestPermissionsResult",
        ClassParameter.from(int.class, request.requestCode),
        ClassParameter.from(Intent.class, answer));
    // The component reacts on the main looper, so idling lets it act before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * A GPS fix with the given latitude and a fixed longitude 2, altitude 3 and speed 4, so each
   * reported value can be told apart.
   */
  static Location fix(double latitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(2);
    location.setAltitude(3);
    location.setSpeed(4);
    return location;
  }

  @Test
  public void locationSensorAsksThenReports() {
    Form form = CoreTest.form();
    LocationSensor sensor = new LocationSensor(form);
    List<Object[]> changed = new ArrayList<Object[]>();
    EventDispatcher.registerEvent(sensor, "LocationChanged", CoreTest.recorder(changed));
    sensor.Enabled(true);
    answerPermission(form, true);
    LocationManager manager = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
    // Two fixes give two events; the second carries latitude 5.0, longitude 2.0 and altitude 3.0
    // as doubles and speed 4f as a float.
    shadowOf(manager).simulateLocation(fix(1));
    shadowOf(manager).simulateLocation(fix(5));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, changed.size());
    assertArrayEquals(new Object[]{5.0, 2.0, 3.0, 4f}, changed.get(1));

    // Revoking the grant makes Enabled ask again, and a denial reports the sensor, the Enabled
    // property and the fine-location permission.
    shadowOf(form.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    List<Object[]> denied = new ArrayList<Object[]>();
    EventDispatcher.registerEvent(form, "PermissionDenied", CoreTest.recorder(denied));
    sensor.Enabled(true);
    answerPermission(form, false);
    assertArrayEquals(new Object[]{sensor, "Enabled", Manifest.permission.ACCESS_FINE_LOCATION},
        denied.get(0));
  }

  @Test
  public void activityStarterTurnsLocationOnFirst() {
    Form form = CoreTest.form();
    ActivityStarter starter = new ActivityStarter(form);
    starter.Action(Intent.ACTION_VIEW);
    starter.DataUri("geo:1,2");
    LocationManager manager = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
    // With location off, StartActivity opens the location settings screen instead of the geo
    // intent.
    shadowOf(manager).setLocationEnabled(false);
    starter.StartActivity();
    Intent settings = shadowOf(form).getNextStartedActivity();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    // Cancelling the settings screen starts nothing further.
    shadowOf(form).receiveResult(settings, Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(form).getNextStartedActivity());

    starter.StartActivity();
    settings = shadowOf(form).getNextStartedActivity();
    // Location is on before the OK result arrives, so the pending geo intent starts then; a later
    // StartActivity goes straight to ACTION_VIEW.
    shadowOf(manager).setLocationEnabled(true);
    shadowOf(form).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals("geo:1,2", shadowOf(form).getNextStartedActivity().getDataString());
    starter.StartActivity();
    assertEquals(Intent.ACTION_VIEW, shadowOf(form).getNextStartedActivity().getAction());
  }

  @Test
  public void installerAsksLeaveFirst() {
    Form form = CoreTest.form();
    // Without install permission the installer first opens the unknown-sources settings; the
    // result returning with permission granted then starts the install intent with the APK MIME
    // type and path.
    shadowOf(form.getPackageManager()).setCanRequestPackageInstalls(false);
    PackageInstaller.installApk(form, "/data/new.apk");
    Intent settings = shadowOf(form).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    shadowOf(form.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(form).receiveResult(settings, Activity.RESULT_OK, null);
    Intent install = shadowOf(form).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals("/data/new.apk", install.getData().getPath());
    // With permission already granted, the install intent starts at once.
    PackageInstaller.installApk(form, "/data/new.apk");
    assertEquals(Intent.ACTION_VIEW, shadowOf(form).getNextStartedActivity().getAction());
  }

  @Test
  public void delayedCallGetsItsDelay() {
    List<Long> calls = new ArrayList<Long>();
    // The callback receives the delay it was scheduled with: 499 ms of idling is not enough, and
    // the 500th millisecond fires it once with 500.
    new DelayedCall(calls::add).schedule(500);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
    assertTrue(calls.isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(List.of(500L), calls);
  }
}
