/*
 * Robolectric tests for the Bluetooth components. One covers BLE writes to a shadowed GATT
 * characteristic. The other covers NXT touch polling over a Bluetooth socket whose input is fed
 * canned replies. Each test builds a Form with BLUETOOTH_CONNECT granted, records events with
 * CoreTest.recorder, and drives the main looper by hand, so callbacks and posted polls run only
 * when the test says.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.google.appinventor.components.runtime.util.YailList;

import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
  static final String ADDRESS = "00:11:22:33:AA:BB";

  static Form form() {
    Form form = CoreTest.form();
    // Granted up front so the components run with that permission already held.
    shadowOf(form.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    return form;
  }

  @Test
  public void bleWritesBytesToACharacteristic() {
    Form form = form();
    BluetoothLE ble = new BluetoothLE(form);
    List<Object[]> errors = new ArrayList<Object[]>();
    EventDispatcher.registerEvent(form, "ErrorOccurred", CoreTest.recorder(errors));
    ble.WriteBytes("180F", "2A19", YailList.makeList(new Object[]{1}));
    // Index 2 of the recorded ErrorOccurred arguments is the error number; a write before
    // connecting must give ERROR_NOT_CONNECTED.
    assertEquals(BluetoothLE.ERROR_NOT_CONNECTED, errors.get(0)[2]);

    ble.ConnectWithAddress(ADDRESS);
    BluetoothGattService service = new BluetoothGattService(
        BluetoothLE.BleConnection.parseUuid("180F"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(
        BluetoothLE.BleConnection.parseUuid("2A19"),
        BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
    service.addCharacteristic(level);
    // The shadow GATT offers this service for discovery and reports the connection; idling the
    // main looper runs the queued connection callbacks before any write.
    shadowOf(ble.connection.gatt).addDiscoverableService(service);
    shadowOf(ble.connection.gatt).notifyConnection(ADDRESS);
    shadowOf(Looper.getMainLooper()).idle();

    ble.WriteBytes("180F", "2A19", YailList.makeList(new Object[]{1, 2, 255}));
    // 255 comes back as the signed byte -1.
    assertArrayEquals(new byte[]{1, 2, -1}, level.getValue());
    // WriteBytes must use the no-response write type, and WriteBytesWithResponse the default type.
    assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, level.getWriteType());
    ble.WriteBytesWithResponse("180F", "2A19", YailList.makeList(new Object[]{3}));
    assertArrayEquals(new byte[]{3}, level.getValue());
    assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, level.getWriteType());
    ble.WriteBytes("180F", "2A20", YailList.makeList(new Object[]{4}));
    // An unknown characteristic on a known service must give the second error.
    assertEquals(BluetoothLE.ERROR_NO_SUCH_CHARACTERISTIC, errors.get(1)[2]);
  }

  /** A GETINPUTVALUES reply as the NXT sends it, with its length. */
  static byte[] reply(int valid, int scaled) {
    // The layout is length 16, 0, then reply bytes 0x02, 0x07, status 0 and port 0. Valid sits at
    // reply index 4, type 0x01 and mode 0x20 at indexes 6 and 7, and the scaled value's low byte
    // at index 12.
    return new byte[]{16, 0, 0x02, 0x07, 0, 0, (byte) valid, 1, 0x01, 0x20, 0, 0, 0, 0,
        (byte) scaled, 0, 0, 0};
  }

  @Test
  public void touchSensorFiresPressedThenReleased() throws Exception {
    Form form = form();
    BluetoothClient client = new BluetoothClient(form);
    // Connect must succeed so the socket exists for the reflection lookup that follows.
    assertTrue(client.Connect(ADDRESS));
    BluetoothSocket socket = ReflectionHelpers.getField(client, "socket");
    PipedOutputStream device = shadowOf(socket).getInputStreamFeeder();
    // All four replies are queued before polling starts: pressed, pressed again, invalid,
    // released.
    for (byte[] reply : new byte[][]{reply(1, 1), reply(1, 1), reply(0, 0), reply(1, 0)}) {
      device.write(reply);
    }
    NxtTouchSensor sensor = new NxtTouchSensor(form);
    sensor.BluetoothClient(client);
    sensor.SensorPort("1");
    List<Object[]> pressed = new ArrayList<Object[]>();
    List<Object[]> released = new ArrayList<Object[]>();
    EventDispatcher.registerEvent(sensor, "Pressed", CoreTest.recorder(pressed));
    EventDispatcher.registerEvent(sensor, "Released", CoreTest.recorder(released));
    // The first enable starts polling; the second finds polling already set and posts nothing
    // more.
    sensor.PressedEventEnabled(true);
    sensor.ReleasedEventEnabled(true);
    for (int poll = 1; poll <= 4; poll++) {
      // Each task is one poll. Pressed fires on the first reading only, the repeated and the
      // invalid readings add nothing, and Released fires on the fourth.
      shadowOf(Looper.getMainLooper()).runOneTask();
      assertEquals(1, pressed.size());
      assertEquals(poll == 4 ? 1 : 0, released.size());
    }
    byte[] sent = new byte[12];
    shadowOf(socket).getOutputStreamSink().read(sent);
    // The first 12 bytes sent are the 7-byte SETINPUTMODE for port 0 (from SensorPort("1")), then
    // the 5-byte GETINPUTVALUES {3, 0, 0, 0x07, 0}.
    assertArrayEquals(new byte[]{5, 0, (byte) 0x80, 5, 0, 1, 0x20, 3, 0, 0, 7, 0}, sent);
  }
}
