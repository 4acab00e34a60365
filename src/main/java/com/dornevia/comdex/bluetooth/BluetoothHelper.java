package com.dornevia.comdex.bluetooth;

import android.content.Intent;

import com.dornevia.comdex.ComDexApplication;
import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.cdrm.CDRMManager;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ComDexDevice;

/**
 * Sends GATT requests as broadcast intents through the application context; nothing is returned,
 * so results reach only whatever handles these actions.
 */
public class BluetoothHelper {

    private static final String TAG = BluetoothHelper.class.getSimpleName();
    // ------------------------------------------------------------------
    // Singleton instance
    // ------------------------------------------------------------------
    private static BluetoothHelper bluetoothHelper = null;

    private BluetoothHelper() {

    }

    /**
     * Created lazily on first call; the object has no state, so every caller gets an equivalent
     * helper.
     */
    public static BluetoothHelper getInstance() {
        if (bluetoothHelper == null) {
            bluetoothHelper = new BluetoothHelper();
        }
        return bluetoothHelper;
    }

    /**
     * Requests a connection to the received device
     *
     * @param device ComDexDevice to be connected
     */
    public void connectMultipleTimes(ComDexDevice device) {
        // Sends the same action and extras as connect(), so the receiver cannot tell the two calls
        // apart.
        Intent gattServiceIntent = new Intent(ComDexManager.ACTION_GATT_CONNECT);
        gattServiceIntent.putExtra(GattManagerCallbacks.EXTRA_DEVICE_ADDRESS, device.getAddress());
        gattServiceIntent.putExtra(GattManagerCallbacks.EXTRA_DEVICE_NAME, device.getName());
        gattServiceIntent.setPackage(ComDexApplication.getAppContext().getPackageName());
        ComDexApplication.getAppContext().sendBroadcast(gattServiceIntent);
    }


    /**
     * Connect to the received device
     *
     * @param device the device to be connected
     */
    public void connect(ComDexDevice device) {
        // device must not be null; its address and name are read straight into extras for the
        // comdex connect action.
        Intent gattServiceIntent = new Intent(ComDexManager.ACTION_GATT_CONNECT);
        gattServiceIntent.putExtra(GattManagerCallbacks.EXTRA_DEVICE_ADDRESS, device.getAddress());
        gattServiceIntent.putExtra(GattManagerCallbacks.EXTRA_DEVICE_NAME, device.getName());
        gattServiceIntent.setPackage(ComDexApplication.getAppContext().getPackageName());
        ComDexApplication.getAppContext().sendBroadcast(gattServiceIntent);
    }

    /**
     * Disconnect the device that is currently connected
     */
    public void disconnect() {
        // Carries no address; whatever handles this action decides which connection to close.
        Intent gattServiceIntent = new Intent(ComDexManager.ACTION_GATT_DISCONNECT);
        ComDexApplication.getAppContext().sendBroadcast(gattServiceIntent);
    }

    /**
     * Causes a read on a characteristic of the device currently connected
     *
     * @param serviceUUID        the service containing that characteristic
     * @param characteristicUUID the characteristic to be read
     */
    public void invokeCharacteristic(String serviceUUID, String characteristicUUID) {
        // Both UUIDs travel as strings; the read result is not returned to the caller.
        Intent characteristicIntent = new Intent(ComDexManager.ACTION_GATT_READ_CHARACTERISTIC);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_SERVICE_UUID, serviceUUID);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID, characteristicUUID);
        ComDexApplication.getAppContext().sendBroadcast(characteristicIntent);
    }

    /**
     * Causes a write on a characteristic of the device currently connected
     *
     * @param serviceUUID        the service containing that characteristic
     * @param characteristicUUID the characteristic to be written
     * @param value              the value to be written to that characteristic
     */
    public void invokeCharacteristic(String serviceUUID, String characteristicUUID, int value) {
        // The int and byte-array writes share the data key but use different actions, so a
        // receiver tells the value type by action, not by key.
        Intent characteristicIntent = new Intent(ComDexManager.ACTION_GATT_WRITE_VALUE_CHARACTERISTIC);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_SERVICE_UUID, serviceUUID);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID, characteristicUUID);
        // The data key has a different prefix from the UUID keys; receivers must read it under
        // exactly this string.
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_DATA, value);
        ComDexApplication.getAppContext().sendBroadcast(characteristicIntent);
    }

    /**
     * Causes a write on a characteristic of the device currently connected
     *
     * @param serviceUUID        the service containing that characteristic
     * @param characteristicUUID the characteristic to be written
     * @param value              the byte array value to be written to that characteristic
     */
    public void invokeCharacteristic(String serviceUUID, String characteristicUUID, byte[] value) {
        Intent characteristicIntent = new Intent(ComDexManager.ACTION_GATT_WRITE_BYTE_VALUE_CHARACTERISTIC);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_SERVICE_UUID, serviceUUID);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID, characteristicUUID);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_DATA, value);
        ComDexApplication.getAppContext().sendBroadcast(characteristicIntent);
    }

    /**
     * Connect to the received device
     *
     * @param device the device to be connected
     */
    public void connectCDRM(ComDexDevice device) {
        // The CDRM variants use the cdrm action prefix but the same extra keys as the comdex
        // variants.
        Intent gattServiceIntent = new Intent(CDRMManager.ACTION_GATT_CONNECT);
        gattServiceIntent.putExtra(GattManagerCallbacks.EXTRA_DEVICE_ADDRESS, device.getAddress());
        gattServiceIntent.putExtra(GattManagerCallbacks.EXTRA_DEVICE_NAME, device.getName());
        gattServiceIntent.setPackage(ComDexApplication.getAppContext().getPackageName());
        ComDexApplication.getAppContext().sendBroadcast(gattServiceIntent);
    }

    /**
     * Disconnect the device that is currently connected
     */
    public void disconnectCDRM() {
        // Targets only the cdrm disconnect action; the comdex connection is left to disconnect().
        Intent gattServiceIntent = new Intent(CDRMManager.ACTION_GATT_DISCONNECT);
        ComDexApplication.getAppContext().sendBroadcast(gattServiceIntent);
    }

    /**
     * Causes a read on a characteristic of the device currently connected
     *
     * @param serviceUUID        the service containing that characteristic
     * @param characteristicUUID the characteristic to be read
     */
    public void invokeCDRMCharacteristic(String serviceUUID, String characteristicUUID) {
        Intent characteristicIntent = new Intent(CDRMManager.ACTION_GATT_READ_CHARACTERISTIC);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_SERVICE_UUID, serviceUUID);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID, characteristicUUID);
        ComDexApplication.getAppContext().sendBroadcast(characteristicIntent);
    }

    /**
     * Causes a write on a characteristic of the device currently connected
     *
     * @param serviceUUID        the service containing that characteristic
     * @param characteristicUUID the characteristic to be written
     * @param value              the value to be written to that characteristic
     */
    public void invokeCDRMCharacteristic(String serviceUUID, String characteristicUUID, int value) {
        Intent characteristicIntent = new Intent(CDRMManager.ACTION_GATT_WRITE_VALUE_CHARACTERISTIC);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_SERVICE_UUID, serviceUUID);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID, characteristicUUID);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_DATA, value);
        ComDexApplication.getAppContext().sendBroadcast(characteristicIntent);
    }

    /**
     * Causes a write on a characteristic of the device currently connected
     *
     * @param serviceUUID        the service containing that characteristic
     * @param characteristicUUID the characteristic to be written
     * @param value              the byte array value to be written to that characteristic
     */
    public void invokeCDRMCharacteristic(String serviceUUID, String characteristicUUID, byte[] value) {
        Intent characteristicIntent = new Intent(CDRMManager.ACTION_GATT_WRITE_BYTE_VALUE_CHARACTERISTIC);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_SERVICE_UUID, serviceUUID);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID, characteristicUUID);
        characteristicIntent.putExtra(GattManagerCallbacks.EXTRA_DATA, value);
        ComDexApplication.getAppContext().sendBroadcast(characteristicIntent);
    }

    /**
     * Requests the mute commands to be written to the device currently connected
     */
    public void invokeMuteCommands() {
        // No extras are sent; the mute payload is not built here.
        Intent characteristicIntent = new Intent(ComDexManager.ACTION_GATT_WRITE_MUTE_COMMANDS);
        ComDexApplication.getAppContext().sendBroadcast(characteristicIntent);
    }

}
