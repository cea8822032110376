/*
 * Queues a write of a list of values to one GATT characteristic on a BLE connection. When execute
 * runs, it resolves the service and characteristic from their UUID strings, hands a WriteOperation
 * to the connection's write queue and returns null.
 */
package com.google.appinventor.components.runtime;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.List;

class BluetoothWriteTask extends BluetoothLE.BleConnection.BleAction {

  final BluetoothLE.BleConnection connection;
  final String serviceUuid;
  final String characteristicUuid;
  final boolean withResponse;
  final List values;

  BluetoothWriteTask(BluetoothLE.BleConnection connection, String actionName, String serviceUuid,
      String characteristicUuid, boolean withResponse, List values) {
    // BleAction is an inner class of BleConnection, so this qualified super call binds the new
    // action to the given connection.
    connection.super(actionName);
    this.connection = connection;
    this.serviceUuid = serviceUuid;
    this.characteristicUuid = characteristicUuid;
    this.withResponse = withResponse;
    this.values = values;
  }

  /*
   * Write command to the bluetooth
   */
  @Override
  public Void execute() {
    BluetoothGattCharacteristic characteristic =
        this.connection.guessCharacteristic(
            BluetoothLE.BleConnection.parseUuid(this.serviceUuid),
            BluetoothLE.BleConnection.parseUuid(this.characteristicUuid));

    this.connection.enqueueWrite(connection.new WriteOperation(
        characteristic, this.withResponse, this.values, 1));
    return null;
  }
}
