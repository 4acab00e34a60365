/*
 * Drives a CDRM device over GATT on top of GattManager. After connection the inner callback queues
 * notification enables and startup reads, then routes each read, write or notification value by
 * characteristic UUID to the callbacks object. Public readCharacteristic and writeCharacteristic
 * resolve a characteristic on the live connection and queue a request, so they need discovered
 * services. Every lookup goes through getGattCharacteristic, which retries in the device
 * information service when a CDRM lookup fails; numeric values decode as one unsigned byte and
 * device information strings as raw text.
 */
package com.dornevia.comdex.gatt.cdrm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.dornevia.comdex.gatt.GattManager;
import com.dornevia.comdex.model.StreamingStatus;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.BATTERY_LEVEL;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.CHARGING_STATUS;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.LED_STATUS;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.MANUFACTURER_NAME_STRING;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.MICROPHONE_GAIN;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.MODEL_NUMBER_STRING;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.SERIAL_NUMBER_STRING;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.SOFTWARE_REVISION_STRING;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.STREAM_STATUS;
import static com.dornevia.comdex.gatt.cdrm.CDRMServiceAttributes.DORNEVIA_CDRM;

public class CDRMGattManager extends GattManager<ICDRMManagerCallbacks> {
    /**
     * Device-specific half of the connection flow, handed to the base class through
     * getGattCallback.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<Request>();
            // The BATTERY_SERVICE lookup has no fallback, so it yields null when the battery
            // service or characteristic is absent.
            requests.add(Request.newEnableNotificationsRequest(getGattCharacteristic(gatt, CDRMServiceAttributes.BATTERY_SERVICE, BATTERY_LEVEL)));
            requests.add(Request.newEnableNotificationsRequest(getGattCharacteristic(gatt, CDRMServiceAttributes.DORNEVIA_CDRM, STREAM_STATUS)));
            requests.add(Request.newEnableNotificationsRequest(getGattCharacteristic(gatt, CDRMServiceAttributes.DORNEVIA_CDRM, MICROPHONE_GAIN)));

            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, CDRMServiceAttributes.DORNEVIA_CDRM, STREAM_STATUS)));
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, CDRMServiceAttributes.DORNEVIA_CDRM, MICROPHONE_GAIN)));
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, CDRMServiceAttributes.DORNEVIA_CDRM, CHARGING_STATUS)));
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, CDRMServiceAttributes.DORNEVIA_CDRM, LED_STATUS)));

            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, CDRMServiceAttributes.DEVICE_INFORMATION, SOFTWARE_REVISION_STRING)));
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, CDRMServiceAttributes.DEVICE_INFORMATION, SERIAL_NUMBER_STRING)));
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, CDRMServiceAttributes.BATTERY_SERVICE, BATTERY_LEVEL)));
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, CDRMServiceAttributes.DORNEVIA_CDRM, STREAM_STATUS)));


            return requests;
        }

        // Support rests on one characteristic: true when STREAM_STATUS is found in the CDRM
        // service or, through the fallback in getGattCharacteristic, in the device information
        // service.
        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            final BluetoothGattCharacteristic streamStatusCharacteristic =
                    getGattCharacteristic(gatt, CDRMServiceAttributes.DORNEVIA_CDRM, STREAM_STATUS);
            return (streamStatusCharacteristic != null);
        }

        // Only logs; unlike onDeviceReady it does not call super.
        @Override
        protected void onDeviceDisconnected() {
            logMessage("DEVICE DISCONNECTED");
        }

        @Override
        protected void onDeviceReady() {
            logMessage("DEVICE READY");
            // super runs after the log so the base class readiness handling still happens.
            super.onDeviceReady();
        }

        // Dispatches on the UUID string, which works because UUID.toString() is lowercase like the
        // constants. Reads of other UUIDs, such as manufacturer name or model number, produce no
        // callback.
        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final String uuid = characteristic.getUuid().toString();
            if (BATTERY_LEVEL.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onBatteryValueReceived(data);
            } else if (SOFTWARE_REVISION_STRING.equals(uuid)) {
                String data = getStringValue(characteristic);
                mCallbacks.onSoftwareRevisionReceived(data);
            } else if (SERIAL_NUMBER_STRING.equals(uuid)) {
                String data = getStringValue(characteristic);
                mCallbacks.onSerialNumberReceived(data);
            } else if (STREAM_STATUS.equals(uuid)) {
                mCallbacks.onStreamingStatusReceived(getIntValue(characteristic));
            } else if (MICROPHONE_GAIN.equals(uuid)) {
                mCallbacks.onMicrophoneGainReceived(getIntValue(characteristic));
            } else if (LED_STATUS.equals(uuid)) {
                mCallbacks.onLedStatusReceived(getIntValue(characteristic));
            } else if (CHARGING_STATUS.equals(uuid)) {
                mCallbacks.onChargingStatusReceived(getIntValue(characteristic));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final String uuid = characteristic.getUuid().toString();
            final String name = CDRMCharacteristicAttributes.getName(uuid);

            // An LED write is echoed to onLedStatusReceived from the characteristic's value after
            // the write, so listeners update without a separate read; every other write is only
            // logged.
            if (LED_STATUS.equals(uuid)) {
                mCallbacks.onLedStatusReceived(getIntValue(characteristic));
            }
            logMessage("SUCCESSFULLY WRITE CHARACTERISTIC = " + name);
        }

        @Override
        public void onCharacteristicNotified(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final String uuid = characteristic.getUuid().toString();
            final String name = CDRMCharacteristicAttributes.getName(uuid);

            // Only stream status and microphone gain reach the callbacks; a battery notification,
            // though enabled in initGatt, reaches only the log line.
            if (STREAM_STATUS.equals(uuid)) {
                mCallbacks.onStreamingStatusReceived(getIntValue(characteristic));
            } else if (MICROPHONE_GAIN.equals(uuid)) {
                mCallbacks.onMicrophoneGainReceived(getIntValue(characteristic));
            }
            logMessage("SUCCESSFULLY NOTIFIED CHARACTERISTIC = " + name);

        }
    };

    public CDRMGattManager(Context context) {
        super(context);
        TAG = CDRMGattManager.class.getSimpleName();
        // The CDRMManager set here is the type the cast in writeCharacteristic expects mCallbacks
        // to hold.
        this.setGattCallbacks(new CDRMManager(context));
    }

    @Override
    public boolean shouldAutoConnect() {
        // Auto-connect is requested only below API 21 (Lollipop); on 21 and later this returns
        // false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Uses the live mBluetoothGatt, so it must follow connection and service discovery; the value
     * arrives later through onCharacteristicRead.
     */
    public void readCharacteristic(String serviceUUID, String characteristicUUID) {
        final BluetoothGattCharacteristic characteristic = getGattCharacteristic(mBluetoothGatt, serviceUUID, characteristicUUID);
        addRequest(Request.newReadRequest(characteristic));
    }

    public void writeCharacteristic(String serviceUUID, String characteristicUUID, int command) {
        byte[] commandValue = new byte[1];
        // Only the low byte is sent: 1 becomes 0x01, 258 becomes 0x02 and -1 becomes 0xFF.
        commandValue[0] = (byte) (command & 0xFF);

        writeCharacteristic(serviceUUID, characteristicUUID, commandValue);

        // For stream status writes the profile is updated as soon as the request is queued,
        // without waiting for onCharacteristicWrite, and the lookup uses the full int command
        // rather than the masked byte.
        if (DORNEVIA_CDRM.equals(serviceUUID) && STREAM_STATUS.equals(characteristicUUID)){
            ((CDRMManager) mCallbacks).updateCurrentProfile(StreamingStatus.getStatusByValue(command));
        }
    }

    /**
     * Sends the array as given, with no length check; the characteristic is resolved on
     * mBluetoothGatt with the same CDRM fallback as reads.
     */
    public void writeCharacteristic(String serviceUUID, String characteristicUUID, byte[] command) {
        final BluetoothGattCharacteristic gattCharacteristic = getGattCharacteristic(mBluetoothGatt, serviceUUID, characteristicUUID);
        addRequest(Request.newWriteRequest(gattCharacteristic, command));
        String name = CDRMCharacteristicAttributes.getName(characteristicUUID);
        logMessage("REQUEST CHARACTERISTIC WRITE = " + name);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    /**
     * Decodes byte 0 as an unsigned 8-bit value, 0 to 255, for the five numeric characteristics
     * only. Any other UUID gives null, and so does an empty value, because the platform
     * getIntValue returns null when the offset lies past the end; callers pass that Integer
     * straight on.
     */
    private Integer getIntValue(BluetoothGattCharacteristic characteristic) {
        Integer data = null;
        // UUID objects are compared here, so letter case in the constant strings does not matter,
        // unlike the string compares in the callback.
        if (UUID.fromString(BATTERY_LEVEL).equals(characteristic.getUuid()) ||
                UUID.fromString(STREAM_STATUS).equals(characteristic.getUuid()) ||
                UUID.fromString(MICROPHONE_GAIN).equals(characteristic.getUuid()) ||
                UUID.fromString(CHARGING_STATUS).equals(characteristic.getUuid()) ||
                UUID.fromString(LED_STATUS).equals(characteristic.getUuid())
                ) {
            data = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }
        return data;
    }

    private String getStringValue(BluetoothGattCharacteristic characteristic) {
        String data = null;
        if (UUID.fromString(MANUFACTURER_NAME_STRING).equals(characteristic.getUuid()) ||
                UUID.fromString(MODEL_NUMBER_STRING).equals(characteristic.getUuid()) ||
                UUID.fromString(SERIAL_NUMBER_STRING).equals(characteristic.getUuid()) ||
                UUID.fromString(SOFTWARE_REVISION_STRING).equals(characteristic.getUuid())
                ) {
            // Decodes every byte of the value with the platform default charset, UTF-8 on Android;
            // other UUIDs give null.
            data = new String(characteristic.getValue());
        }
        return data;
    }

    /**
     * For DORNEVIA_CDRM, a missing service or a missing characteristic makes the search repeat in
     * DEVICE_INFORMATION. Example: asking the CDRM service for SOFTWARE_REVISION_STRING, when CDRM
     * lacks it, returns the device information copy. Every other service gets one direct lookup,
     * which returns null if either the service or the characteristic is absent.
     */
    public BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt gatt, String serviceUUID, String characteristicUUID) {
        BluetoothGattCharacteristic result;
        if (CDRMServiceAttributes.DORNEVIA_CDRM.equals(serviceUUID)) {
            // UUID.fromString throws IllegalArgumentException for a malformed string, so callers
            // must pass full UUID strings.
            final BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUUID));
            if (gattService != null) {
                result = gattService.getCharacteristic(UUID.fromString(characteristicUUID));
                if (result == null) {
                    // The recursion ends only because DEVICE_INFORMATION differs from DORNEVIA_CDRM
                    // and so takes the non-recursive branch.
                    result = getGattCharacteristic(gatt, CDRMServiceAttributes.DEVICE_INFORMATION, characteristicUUID);
                }
            } else {
                result = getGattCharacteristic(gatt, CDRMServiceAttributes.DEVICE_INFORMATION, characteristicUUID);
            }
        } else {
            final BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUUID));
            result = (gattService != null) ? gattService.getCharacteristic(UUID.fromString(characteristicUUID)) : null;
        }
        return result;
    }
}
