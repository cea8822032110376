/*
 * Turns an NXT switch on one port into Pressed and Released events. Enabling either event starts
 * polling if the client is connected: the port is set to switch type in boolean mode, and the
 * NxtTouchPollTask is posted to the main-looper handler, where it reads getPressedValue. The
 * polling flag keeps a second enable from posting a second task.
 */
package com.google.appinventor.components.runtime;

import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleProperty;

/** An NXT touch sensor: Pressed and Released from polling while either event is enabled. */
public class NxtTouchSensor extends LegoMindstormsNxtSensor {
  enum State { UNKNOWN, PRESSED, RELEASED }

  /**
   * Reset to UNKNOWN at each start, so a new polling run carries no state from an earlier one.
   */
  State previousState = State.UNKNOWN;
  boolean pressedEventEnabled;
  boolean releasedEventEnabled;
  final Runnable sensorValueChecker = new NxtTouchPollTask(this);
  private boolean polling;

  public NxtTouchSensor(ComponentContainer container) {
    super(container);
  }

  @SimpleProperty
  public void PressedEventEnabled(boolean enabled) {
    pressedEventEnabled = enabled;
    startPolling();
  }

  @SimpleProperty
  public void ReleasedEventEnabled(boolean enabled) {
    releasedEventEnabled = enabled;
    startPolling();
  }

  /** Starts polling when an event is enabled while connected; the poll task ends it. */
  private void startPolling() {
    // isHandlerNeeded runs last, and only when polling is not already set and the client is
    // connected, because it also writes polling.
    if (!polling && bluetooth != null && bluetooth.IsConnected() && isHandlerNeeded()) {
      polling = true;
      setInputMode("", SENSOR_TYPE_SWITCH, SENSOR_MODE_BOOLEAN);
      previousState = State.UNKNOWN;
      handler.post(sensorValueChecker);
    }
  }

  boolean isHandlerNeeded() {
    // Besides returning the answer, this sets polling: with both flags false, polling becomes
    // false.
    polling = pressedEventEnabled || releasedEventEnabled;
    return polling;
  }

  /** Pressed when the scaled value of the switch is not 0. */
  SensorValue<Boolean> getPressedValue(String functionName) {
    byte[] reply = getInputValues(functionName);
    // reply[4] is the valid byte of the 16-byte reply. When it is 0, the reading is reported
    // invalid with a null value, just like a failed read.
    if (reply == null || reply[4] == 0) {
      return new SensorValue<Boolean>(false, null);
    }
    // reply[12] and reply[13] are the two bytes of the scaled value; any nonzero bit in either one
    // means pressed.
    return new SensorValue<Boolean>(true, (reply[12] | reply[13]) != 0);
  }

  @SimpleEvent
  public void Pressed() {
    EventDispatcher.dispatchEvent(this, "Pressed");
  }

  @SimpleEvent
  public void Released() {
    EventDispatcher.dispatchEvent(this, "Released");
  }
}
