package com.draletix.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.draletix.util.Log;

import java.util.List;
import java.util.UUID;

// Service for managing connection and data communication with a GATT server hosted on a given
// Bluetooth LE device.

public class SmartToyBLEService extends Service {

    /**
     * Attributes
     */

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    // Standard Client Characteristic Configuration descriptor.
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // BLE
    private BluetoothManager _bleManager;
    private BluetoothAdapter _bleAdapter;
    private BluetoothGatt _bluetoothGatt;

    // Manages the BLE connection
    private String _deviceAddress;
    private int _connectionState = STATE_DISCONNECTED;

    public final static String ACTION_GATT_CONNECTED = "com.draletix.ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.draletix.ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.draletix.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.draletix.ble.ACTION_DATA_AVAILABLE";
    public final static String ACTION_CALL_FAILED = "com.draletix.ble.ACTION_CALL_FAILED";
    public final static String ACTION_WRITE_FAILED = "com.draletix.ble.ACTION_WRITE_FAILED";
    public final static String ACTION_WRITE_SUCCESS = "com.draletix.ble.ACTION_WRITE_SUCCESS";
    public final static String EXTRA_DATA = "com.draletix.ble.EXTRA_DATA";
    public final static String EXTRA_UUID = "com.draletix.ble.EXTRA_UUID";
    public final static String EXTRA_DEVICEID = "com.draletix.ble.EXTRA_DEVICEID";

    /**
     * Methods
     */

    public class LocalBinder extends Binder {
        /**
         * Returns this service instance directly, so it is only usable by clients in the same
         * process.
         */
        SmartToyBLEService getService() {
            return SmartToyBLEService.this;
        }
    }

    /**
     * Attaches EXTRA_UUID and EXTRA_DATA only when a characteristic with a non-empty value is
     * given; otherwise receivers get just the action and EXTRA_DEVICEID. EXTRA_DATA holds the raw
     * bytes decoded with the platform default charset, so non-text bytes may not survive.
     */
    private void sendBroadcastUpdate(final String action,
                                     BluetoothGattCharacteristic characteristic, String deviceId) {
        final Intent intent = new Intent(action);
        if (characteristic != null) {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                String dataString = new String(data);
                intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
                intent.putExtra(EXTRA_DATA, dataString);
            }
        }
        intent.putExtra(EXTRA_DEVICEID, deviceId);
        Log.e("sendBroadcastUpdate for action = " + action);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly. Here close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Field initializers run at construction, so onBind never returns null even though this field
     * is declared below it.
     */
    private final IBinder _binder = new LocalBinder();

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {

        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (_bleManager == null) {
            _bleManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (_bleManager == null) {
                Log.e("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        _bleAdapter = _bleManager.getAdapter();
        if (_bleAdapter == null) {
            Log.e("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully.  The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     */
    public boolean connect(final String address) {

        if (_bleAdapter == null || address == null) {
            Log.e("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // An address that is not a valid Bluetooth address makes getRemoteDevice throw instead of
        // returning null.
        final BluetoothDevice device = _bleAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e("BLE device not found, could not connect");
            return false;
        }

        // Release any previous GATT client before opening a new one.
        close();

        // Connect with autoConnect enabled.
        _bluetoothGatt = device.connectGatt(this, true, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                String intentAction;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.e("onConnectionStateChange: connected, deviceId = " + gatt.getDevice().getAddress() + ", deviceName = " + gatt.getDevice().getName());
                    intentAction = ACTION_GATT_CONNECTED;
                    _connectionState = STATE_CONNECTED;
                    // ACTION_GATT_CONNECTED goes out before discovery starts. Receivers must wait
                    // for ACTION_GATT_SERVICES_DISCOVERED before calling getSupportedGattServices.
                    sendBroadcastUpdate(intentAction, null, gatt.getDevice().getAddress());
                    // Attempts to discover services after successful connection.
                    gatt.discoverServices();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.e("onConnectionStateChange: disconnected, deviceId = " + gatt.getDevice().getAddress() + ", deviceName = " + gatt.getDevice().getName());
                    intentAction = ACTION_GATT_DISCONNECTED;
                    _connectionState = STATE_DISCONNECTED;
                    sendBroadcastUpdate(intentAction, null, gatt.getDevice().getAddress());
                }
            }

            @Override
            // New services discovered
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.e("onServicesDiscovered");
                    sendBroadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null, gatt.getDevice().getAddress());
                } else {
                    // A failed discovery carries no UUID, so it cannot be told apart from other
                    // ACTION_CALL_FAILED broadcasts except by timing.
                    sendBroadcastUpdate(ACTION_CALL_FAILED, null, gatt.getDevice().getAddress());
                }
            }

            @Override
            // Result of a characteristic read operation
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.e("onCharacteristicRead: uuid = " + characteristic.getUuid());
                    sendBroadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt.getDevice().getAddress());
                } else {
                    sendBroadcastUpdate(ACTION_CALL_FAILED, null, gatt.getDevice().getAddress());
                }
            }

            @Override
            // A characteristic change
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                Log.e("onCharacteristicChanged: uuid = " + characteristic.getUuid());
                sendBroadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt.getDevice().getAddress());
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status) {
                Log.e("onCharacteristicWrite: uuid = " + characteristic.getUuid() + ", status = " + status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // On success, the broadcast carries the characteristic's current value, which
                    // is the value just written.
                    sendBroadcastUpdate(ACTION_WRITE_SUCCESS, characteristic, gatt.getDevice().getAddress());
                } else {
                    sendBroadcastUpdate(ACTION_WRITE_FAILED, null, gatt.getDevice().getAddress());
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.e("onDescriptorRead: uuid = " + descriptor.getUuid());
                    // A successful descriptor read is the start of notification setup. It enables
                    // notification, which writes the descriptor and leads to onDescriptorWrite.
                    setCharacteristicNotification(descriptor.getCharacteristic(), true);
                } else {
                    sendBroadcastUpdate(ACTION_CALL_FAILED, null, gatt.getDevice().getAddress());
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.e("onDescriptorWrite: uuid = " + descriptor.getUuid());
                    // Reported as ACTION_DATA_AVAILABLE without EXTRA_DATA or EXTRA_UUID.
                    // Receivers must expect this action with no payload.
                    sendBroadcastUpdate(ACTION_DATA_AVAILABLE, null, gatt.getDevice().getAddress());
                } else {
                    sendBroadcastUpdate(ACTION_CALL_FAILED, null, gatt.getDevice().getAddress());
                }
            }
        });
        if (_bluetoothGatt == null) {
            Log.e("BLE GATT was NULL");
            return false;
        }
        _deviceAddress = address;
        _connectionState = STATE_CONNECTING;
        Log.e("BLE GATT is STATE_CONNECTING");
        return true;
    }

    /**
     * Disconnect an existing connection or cancel a pending connection. The disconnection result
     * is asynchronously reported by the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        // Only asks the device to disconnect. The GATT object stays open until close() is called.
        if (_bleAdapter == null || _bluetoothGatt == null) {
            Log.e("BluetoothAdapter not initialized");
            return;
        }
        Log.e("BluetoothGatt.disconnect()");
        _bluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        // Nulling the field makes repeated calls no-ops and makes later read, write and
        // notification calls return early until connect runs again.
        if (_bluetoothGatt != null) {
            Log.e("BluetoothGatt.close()");
            _bluetoothGatt.close();
            _bluetoothGatt = null;
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The characteristic must be non-null; it is dereferenced here before any other check.
        Log.e("readCharacteristic = " + characteristic.getUuid());
        if (_bleAdapter == null || _bluetoothGatt == null) {
            Log.e("BluetoothAdapter not initialized");
            return;
        }
        _bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Request a write on a given characteristic.
     *
     * @param characteristic Characteristic to write.
     * @return true if the write was requested.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.e("writeCharacteristic = " + characteristic.getUuid());
        if (_bleAdapter == null || _bluetoothGatt == null) {
            Log.e("BluetoothAdapter not initialized");
            return false;
        }
        // The result of the GATT write request is not checked, so true only means a GATT object
        // existed. The characteristic's value must be set before this call.
        _bluetoothGatt.writeCharacteristic(characteristic);
        return true;
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (_bleAdapter == null || _bluetoothGatt == null) {
            Log.e("BluetoothAdapter not initialized");
            return;
        }

        // This enables local delivery of notifications. The descriptor write below is what tells
        // the device to send them.
        final boolean flag = _bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (flag) {
            Log.e("setCharacteristicNotification flag = " + flag + ", characteristic.getDescriptors() = " + characteristic.getDescriptors().size());

            // Uses the client characteristic configuration descriptor, looked up by its UUID.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                _bluetoothGatt.writeDescriptor(descriptor);
            }
        }
    }

    public void readDescriptor(BluetoothGattCharacteristic characteristic) {
        if (_bleAdapter == null || _bluetoothGatt == null) {
            Log.e("BluetoothAdapter not initialized");
            return;
        }
        Log.e("readDescriptor = " + characteristic.getUuid() + ", characteristic.getDescriptors() = " + characteristic.getDescriptors().size());

        // Reads the client characteristic configuration descriptor, looked up by its UUID. The
        // result arrives in onDescriptorRead, which goes on to enable notification.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            // Nothing to set up: reported as a failed call so the manager takes its next step.
            sendBroadcastUpdate(ACTION_CALL_FAILED, null, _deviceAddress);
            return;
        }
        _bluetoothGatt.readDescriptor(descriptor);
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null before connect and after close().
        if (_bluetoothGatt == null) return null;

        return _bluetoothGatt.getServices();
    }

}
