/*
 * Polls an NXT touch sensor once per run and turns level readings into Pressed and Released events
 * on changes only. It reads the pressed value when Bluetooth is connected, compares it with the
 * sensor's previousState and fires the matching event if enabled.
 */
package com.google.appinventor.components.runtime;

class NxtTouchPollTask implements Runnable {

  final NxtTouchSensor sensor;

  NxtTouchPollTask(NxtTouchSensor sensor) {
    this.sensor = sensor;
  }

  @Override
  public void run() {
    if (sensor.bluetooth != null && sensor.bluetooth.IsConnected()) {
      LegoMindstormsNxtSensor.SensorValue<Boolean> result = sensor.getPressedValue("");
      if (result.valid) {
        NxtTouchSensor.State newState;
        if (result.value) {
          newState = NxtTouchSensor.State.PRESSED;
        } else {
          newState = NxtTouchSensor.State.RELEASED;
        }
        if (newState != sensor.previousState) {
          if (newState == NxtTouchSensor.State.PRESSED && sensor.pressedEventEnabled) {
            sensor.Pressed();
          }
          if (newState == NxtTouchSensor.State.RELEASED && sensor.releasedEventEnabled) {
            sensor.Released();
          }
        }
        sensor.previousState = newState;
      }
    }

    // The checker is reposted even when disconnected or the reading is invalid, so polling
    // continues until the sensor no longer needs the handler.
    if (sensor.isHandlerNeeded()) {
      sensor.handler.post(sensor.sensorValueChecker);
    }
  }
}
