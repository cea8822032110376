package com.google.appinventor.components.runtime;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/** A Bluetooth LE device, connected by address, whose characteristics are written. */
public class BluetoothLE extends AndroidNonvisibleComponent {
  static final int ERROR_NOT_CONNECTED = 9001;
  static final int ERROR_NO_SUCH_CHARACTERISTIC = 9002;

  BleConnection connection;

  public BluetoothLE(ComponentContainer container) {
    super(container.$form());
  }

  /** Connects to the device, then discovers its services; Connected fires once they are known. */
  @SimpleFunction
  public void ConnectWithAddress(String address) {
    BluetoothManager manager = (BluetoothManager) form.getSystemService(Context.BLUETOOTH_SERVICE);
    connection = new BleConnection(this);
    connection.gatt = manager.getAdapter().getRemoteDevice(address)
        .connectGatt(form, false, connection.callback);
  }

  @SimpleEvent
  public void Connected() {
    EventDispatcher.dispatchEvent(this, "Connected");
  }

  @SimpleFunction
  public void WriteBytes(String serviceUuid, String characteristicUuid, YailList values) {
    write("WriteBytes", serviceUuid, characteristicUuid, false, values);
  }

  @SimpleFunction
  public void WriteBytesWithResponse(String serviceUuid, String characteristicUuid,
      YailList values) {
    write("WriteBytesWithResponse", serviceUuid, characteristicUuid, true, values);
  }

  private void write(String functionName, String serviceUuid, String characteristicUuid,
      boolean withResponse, List values) {
    if (connection == null || !connection.connected) {
      form.dispatchErrorOccurredEvent(this, functionName, ERROR_NOT_CONNECTED, "蓝牙设备未连接");
    } else {
      new BluetoothWriteTask(connection, functionName, serviceUuid, characteristicUuid,
          withResponse, values).execute();
    }
  }

  /** The GATT connection: finds characteristics and writes them one at a time. */
  static class BleConnection {
    final BluetoothLE owner;
    BluetoothGatt gatt;
    volatile boolean connected;
    private final Queue<WriteOperation> writes = new ArrayDeque<WriteOperation>();
    private WriteOperation writing;

    final BluetoothGattCallback callback = new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
          gatt.discoverServices();
        } else {
          connected = false;
        }
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        connected = true;
        owner.form.runOnUiThread(new Runnable() {
          public void run() {
            owner.Connected();
          }
        });
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt,
          BluetoothGattCharacteristic characteristic, int status) {
        writeNext(null);
      }
    };

    BleConnection(BluetoothLE owner) {
      this.owner = owner;
    }

    /** An action on the connection, named by the block that asked for it. */
    abstract class BleAction<T> {
      final String name;

      BleAction(String name) {
        this.name = name;
      }

      abstract T execute();
    }

    /** The characteristic in the service, or in any service when that one lacks it. */
    BluetoothGattCharacteristic guessCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
      BluetoothGattService service = gatt.getService(serviceUuid);
      if (service != null && service.getCharacteristic(characteristicUuid) != null) {
        return service.getCharacteristic(characteristicUuid);
      }
      for (BluetoothGattService other : gatt.getServices()) {
        if (other.getCharacteristic(characteristicUuid) != null) {
          return other.getCharacteristic(characteristicUuid);
        }
      }
      return null;
    }

    /** A full UUID, or a 16-bit one such as 180D on the Bluetooth base UUID. */
    static UUID parseUuid(String uuid) {
      return UUID.fromString(uuid.length() == 4
          ? "0000" + uuid + "-0000-1000-8000-00805f9b34fb" : uuid);
    }

    void enqueueWrite(WriteOperation operation) {
      if (operation.characteristic == null) {
        owner.form.dispatchErrorOccurredEvent(owner, "WriteBytes",
            ERROR_NO_SUCH_CHARACTERISTIC, "没有这个特征");
      } else {
        writeNext(operation);
      }
    }

    /** Queues the operation, if any; starts the next write when none is under way. */
    private void writeNext(WriteOperation operation) {
      WriteOperation next;
      synchronized (writes) {
        if (operation != null) {
          writes.add(operation);
          if (writing != null) {
            return;
          }
        }
        next = writing = writes.poll();
      }
      if (next != null) {
        next.write();
      }
    }

    /** Writes the values, bytesPerValue bytes each, little-endian. */
    class WriteOperation {
      final BluetoothGattCharacteristic characteristic;
      final boolean withResponse;
      final List values;
      final int bytesPerValue;

      WriteOperation(BluetoothGattCharacteristic characteristic, boolean withResponse,
          List values, int bytesPerValue) {
        this.characteristic = characteristic;
        this.withResponse = withResponse;
        this.values = values;
        this.bytesPerValue = bytesPerValue;
      }

      void write() {
        byte[] bytes = new byte[values.size() * bytesPerValue];
        for (int i = 0; i < values.size(); i++) {
          long value = ((Number) values.get(i)).longValue();
          for (int b = 0; b < bytesPerValue; b++) {
            bytes[i * bytesPerValue + b] = (byte) (value >> (8 * b));
          }
        }
        characteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(bytes);
        gatt.writeCharacteristic(characteristic);
      }
    }
  }
}
