/*
 * Base for NXT sensor components. A subclass gets the BluetoothClient and port, configures the
 * port with setInputMode, then reads it with getInputValues and parses the reply, which has
 * already been checked. Both calls go through send, which puts the command's length in front
 * before writing. getInputValues then reads a two-byte length and that many reply bytes. The
 * handler runs on the main looper, for subclasses that poll from there.
 */
package com.google.appinventor.components.runtime;

import android.os.Handler;
import android.os.Looper;

import com.google.appinventor.components.annotations.SimpleProperty;

/**
 * A sensor on a LEGO MINDSTORMS NXT, driven by the NXT's direct commands over Bluetooth: each
 * message goes with its length, two bytes little-endian.
 */
public abstract class LegoMindstormsNxtSensor extends AndroidNonvisibleComponent {
  static final byte SENSOR_TYPE_SWITCH = 0x01;
  static final byte SENSOR_MODE_BOOLEAN = 0x20;

  BluetoothClient bluetooth;
  /**
   * Zero-based: SensorPort stores the block's 1 to 4 as 0 to 3, and each command's port byte
   * carries that value.
   */
  int port;
  final Handler handler = new Handler(Looper.getMainLooper());

  /** A reading and whether the NXT called it valid. */
  static class SensorValue<T> {
    final boolean valid;
    final T value;

    SensorValue(boolean valid, T value) {
      this.valid = valid;
      this.value = value;
    }
  }

  protected LegoMindstormsNxtSensor(ComponentContainer container) {
    super(container.$form());
  }

  @SimpleProperty
  public void BluetoothClient(BluetoothClient bluetooth) {
    this.bluetooth = bluetooth;
  }

  /** The input port, 1 to 4. */
  @SimpleProperty
  public void SensorPort(String port) {
    // A port of "1" gives 0; a string that is not a number throws NumberFormatException.
    this.port = Integer.parseInt(port) - 1;
  }

  /** SETINPUTMODE, with no reply asked. */
  void setInputMode(String functionName, byte type, byte mode) {
    // With port 0, type 0x01 and mode 0x20, send writes {5, 0, 0x80, 0x05, 0, 0x01, 0x20}.
    send(functionName, new byte[]{(byte) 0x80, 0x05, (byte) port, type, mode});
  }

  /** GETINPUTVALUES: the 16-byte reply, or null when the NXT did not answer it well. */
  byte[] getInputValues(String functionName) {
    if (!send(functionName, new byte[]{0x00, 0x07, (byte) port})) {
      return null;
    }
    // The length prefix is read first; if that read or the body read returns null, the whole reply
    // is null.
    byte[] length = bluetooth.read(functionName, 2);
    byte[] reply = length == null ? null
        : bluetooth.read(functionName, (length[0] & 0xff) | (length[1] & 0xff) << 8);
    // A reply is kept only if it is exactly 16 bytes, starts with 0x02 and then 0x07 (the byte of
    // the command it answers), and has a status byte of 0.
    return reply != null && reply.length == 16 && reply[0] == 0x02 && reply[1] == 0x07
        && reply[2] == 0 ? reply : null;
  }

  private boolean send(String functionName, byte[] command) {
    byte[] message = new byte[command.length + 2];
    // The length is little-endian: a 3-byte command gives 3, 0, and a length of 300 would give 44,
    // 1.
    message[0] = (byte) command.length;
    message[1] = (byte) (command.length >> 8);
    System.arraycopy(command, 0, message, 2, command.length);
    return bluetooth.write(functionName, message);
  }
}
