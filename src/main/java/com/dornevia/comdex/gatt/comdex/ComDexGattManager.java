/*
 * Connects the ComDex device profile to the generic GattManager. When a connection is set up,
 * initGatt returns a queue of notification enables and initial reads. Reads, write confirmations
 * and notifications then arrive in the anonymous callback, which picks a decoder by characteristic
 * UUID and forwards the value to the registered IComDexManagerCallbacks. The public read and write
 * helpers resolve characteristics on mBluetoothGatt through getGattCharacteristic and hand
 * Requests to addRequest, so they need a live connection. writeMuteCommand shares a flag with a
 * Runnable on mHandler to limit how often its burst of writes can start.
 */
package com.dornevia.comdex.gatt.comdex;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.dornevia.comdex.gatt.GattManager;
import com.dornevia.comdex.model.ApplicationState;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class ComDexGattManager extends GattManager<IComDexManagerCallbacks> {
    /**
     * TAG is assigned only after super returns, so the base constructor runs with the value TAG
     * held before. A new ComDexManager is registered as the callbacks object that the decoders
     * below reach through mCallbacks.
     */
    public ComDexGattManager(Context context) {
        super(context);
        TAG = ComDexGattManager.class.getSimpleName();
        setGattCallbacks(new ComDexManager(context));
    }

    /**
     * mGattCallback is a field initializer, so it is set only after the superclass constructor has
     * finished. Each call returns that same instance.
     */
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            // The eight notification enables come first and the eight reads follow.
            // ENHANCE_SPEECH_PROGRAM is read but never enabled, while ACTIVATE_APP and
            // MICROPHONE_CONTROL are enabled but not read at start. The CDRM_CONNECTED_MAC_INFO
            // branch of onCharacteristicRead is reached only through readCharacteristic.
            final LinkedList<Request> requests = new LinkedList<Request>();
            requests.add(Request.newEnableNotificationsRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.ACTIVATE_APP)));
            requests.add(Request.newEnableNotificationsRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.MICROPHONE_CONTROL)));
            requests.add(Request.newEnableNotificationsRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.NECKLOOP_STATUS)));
            requests.add(Request.newEnableNotificationsRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.CURRENT_PROFILE)));
            requests.add(Request.newEnableNotificationsRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.CHARGING_STATUS)));
            requests.add(Request.newEnableNotificationsRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.BOOST_MEDIA_VOLUME)));
            requests.add(Request.newEnableNotificationsRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.CDRM_CONNECTED_NAME_INFO)));
            requests.add(Request.newEnableNotificationsRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.CDRM_CONNECTED_MAC_INFO)));

            // Add initial requests
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.CURRENT_PROFILE)));
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.NECKLOOP_STATUS)));
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.CHARGING_STATUS)));
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.BOOST_MEDIA_VOLUME)));
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.ENHANCE_SPEECH_PROGRAM)));
            // These lookups name DEVICE_INFORMATION and BATTERY_SERVICE directly, so
            // getGattCharacteristic applies no fallback to them.
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DEVICE_INFORMATION,
                    ComDexCharacteristicAttributes.SERIAL_NUMBER_STRING)));
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.DEVICE_INFORMATION,
                    ComDexCharacteristicAttributes.SOFTWARE_REVISION_STRING)));
            requests.add(Request.newReadRequest(getGattCharacteristic(gatt, ComDexServiceAttributes.BATTERY_SERVICE,
                    ComDexCharacteristicAttributes.BATTERY_LEVEL)));

            return requests;
        }

        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            BluetoothGattCharacteristic currentProfileGattCharacteristic = getGattCharacteristic(gatt, ComDexServiceAttributes.DORNEVIA_COMDEX,
                    ComDexCharacteristicAttributes.CURRENT_PROFILE);
            return (currentProfileGattCharacteristic != null);
        }

        // Nothing is reset on disconnect, and allowMuteCommandExecution keeps its current value.
        @Override
        protected void onDeviceDisconnected() {
        }

        @Override
        protected void onDeviceReady() {
            logMessage("DEVICE READY");
            super.onDeviceReady();
        }

        // The branch is chosen by comparing UUID.toString with the lowercase constants. A UUID not
        // listed here is ignored with no callback and no log.
        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            final String uuid = characteristic.getUuid().toString();
            if (ComDexCharacteristicAttributes.BATTERY_LEVEL.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onBatteryValueReceived(data);
            } else if (ComDexCharacteristicAttributes.SERIAL_NUMBER_STRING.equals(uuid)) {
                String data = getStringValue(characteristic);
                mCallbacks.onSerialNumberReceived(data);
            } else if (ComDexCharacteristicAttributes.SOFTWARE_REVISION_STRING.equals(uuid)) {
                String data = getStringValue(characteristic);
                mCallbacks.onSoftwareRevisionReceived(data);
            } else if (ComDexCharacteristicAttributes.CURRENT_PROFILE.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onCurrentProfileReceived(data);
            } else if (ComDexCharacteristicAttributes.NECKLOOP_STATUS.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onNeckloopStatusReceived(data);
            } else if (ComDexCharacteristicAttributes.CHARGING_STATUS.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onChargingStatusReceived(data);
            } else if (ComDexCharacteristicAttributes.CDRM_CONNECTED_MAC_INFO.equals(uuid)) {
                // Each byte is formatted as two uppercase hex digits, with a colon between bytes.
                // Formatter treats a negative byte as unsigned, so {0x1A,(byte)0xAB,0,0,0,0x01}
                // becomes "1A:AB:00:00:00:01".
                byte[] mac = characteristic.getValue();
                StringBuilder macAddress = new StringBuilder();
                for(int i=0; i<mac.length;i++){
                    macAddress.append(String.format("%02X%s", mac[i], (i < mac.length - 1)?":":""));
                }
                String macAddressValue = macAddress.toString();
                // The length is 17 only for exactly six bytes (6×2 digits + 5 colons). Five bytes
                // give 14, and an empty value gives 0 and is dropped here. The notified path
                // handles empty values differently. An all-zero address is also dropped.
                if(macAddressValue.length() == 17 && !"00:00:00:00:00:00".equals(macAddressValue)) {
                    logMessage("CDRM_CONNECTED_MAC_INFO - connect");
                    mCallbacks.onCdrmConnectedInfoReceived(macAddress.toString());
                }
            } else if (ComDexCharacteristicAttributes.BOOST_MEDIA_VOLUME.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onBoostMediaVolumeStatusReceived(data);
            } else if (ComDexCharacteristicAttributes.ENHANCE_SPEECH_PROGRAM.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onEnhanceSpeechStatusReceived(data);
            }
        }

        // Confirmed writes to BOOST_MEDIA_VOLUME and ENHANCE_SPEECH_PROGRAM report the
        // characteristic's value through the same status callbacks that reads use. Other confirmed
        // writes are only logged.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final String uuid = characteristic.getUuid().toString();
            final String name = ComDexCharacteristicAttributes.getName(uuid);
            if (ComDexCharacteristicAttributes.BOOST_MEDIA_VOLUME.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onBoostMediaVolumeStatusReceived(data);
            } else if (ComDexCharacteristicAttributes.ENHANCE_SPEECH_PROGRAM.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onEnhanceSpeechStatusReceived(data);
            }
            logMessage("SUCCESSFULLY WRITE CHARACTERISTIC - " + name);
        }

        // Notifications are dispatched like reads, but ENHANCE_SPEECH_PROGRAM, the string
        // characteristics and BATTERY_LEVEL have no branch here. Every notification is logged,
        // including ones with no branch.
        @Override
        public void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final String uuid = characteristic.getUuid().toString();
            final String name = ComDexCharacteristicAttributes.getName(uuid);
            if (ComDexCharacteristicAttributes.ACTIVATE_APP.equals(uuid)) {
                mCallbacks.onActivateAppReceived(getIntValue(characteristic));
            } else if (ComDexCharacteristicAttributes.MICROPHONE_CONTROL.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onMicrophoneStatusReceived(data);
            } else if (ComDexCharacteristicAttributes.CURRENT_PROFILE.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onCurrentProfileReceived(data);
            } else if (ComDexCharacteristicAttributes.NECKLOOP_STATUS.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onNeckloopStatusReceived(data);
            } else if (ComDexCharacteristicAttributes.CHARGING_STATUS.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onChargingStatusReceived(data);
            } else if (ComDexCharacteristicAttributes.BOOST_MEDIA_VOLUME.equals(uuid)) {
                Integer data = getIntValue(characteristic);
                mCallbacks.onBoostMediaVolumeStatusReceived(data);
            } else if (ComDexCharacteristicAttributes.CDRM_CONNECTED_MAC_INFO.equals(uuid) || ComDexCharacteristicAttributes.CDRM_CONNECTED_NAME_INFO.equals(uuid)) {
                byte[] mac = characteristic.getValue();
                if(mac.length != 0) {
                    StringBuilder macAddress = new StringBuilder();
                    for(int i=0; i<mac.length;i++){
                        macAddress.append(String.format("%02X%s", mac[i], (i < mac.length - 1)?":":""));
                    }
                    String macAddressValue = macAddress.toString();
                    if(macAddressValue.length() == 17 && !"00:00:00:00:00:00".equals(macAddressValue)) {
                        logMessage("CDRM_CONNECTED_MAC_INFO - connect");
                        mCallbacks.onCdrmConnectedInfoReceived(macAddress.toString());
                    }
                } else {
                    logMessage("CDRM_CONNECTED_MAC_INFO - disconnect");
                    mCallbacks.onCdrmConnectedInfoReceived(null);
                }
            }
            logMessage("RESPONSE CHARACTERISTIC notified - " + name);
        }
    };

    /**
     * The characteristic is resolved at call time on mBluetoothGatt. The decoded value arrives
     * later through onCharacteristicRead, not as a return value.
     */
    public void readCharacteristic(String serviceUUID, String characteristicUUID) {
        final BluetoothGattCharacteristic characteristic = getGattCharacteristic(mBluetoothGatt, serviceUUID, characteristicUUID);
        addRequest(Request.newReadRequest(characteristic));
    }

    /**
     * Only the low eight bits are sent. For example, 257 becomes 0x01 and -1 becomes 0xFF.
     */
    public void writeCharacteristic(String serviceUUID, String characteristicUUID, int command) {
        byte[] commandValue = new byte[1];
        commandValue[0] = (byte) (command & 0xFF);
        writeCharacteristic(serviceUUID, characteristicUUID, commandValue);
    }

    /**
     * The log records that a request was queued. Success is logged separately in
     * onCharacteristicWrite.
     */
    public void writeCharacteristic(String serviceUUID, String characteristicUUID, byte[] command) {
        final BluetoothGattCharacteristic characteristic = getGattCharacteristic(mBluetoothGatt, serviceUUID, characteristicUUID);
        addRequest(Request.newWriteRequest(characteristic, command));
        String name = ComDexCharacteristicAttributes.getName(characteristicUUID);
        logMessage("REQUEST CHARACTERISTIC WRITE - " + name);
    }

    /**
     * Forwards the state to the callbacks with no GATT traffic.
     */
    public void onAppStatusChange(ApplicationState applicationState) {
        mCallbacks.onAppStatusChange(applicationState);
    }

    /**
     * Cleared when a mute burst starts and set again by a delayed Runnable, so bursts can start at
     * most once per 5000 ms window.
     */
    private boolean allowMuteCommandExecution = true;
    /**
     * If the flag is set, this clears it, posts its reset for 5000 ms later on mHandler, and
     * queues 22 identical writes of ComDexValues.VOL_DW_CMD to PI_COMMAND. A call made while the
     * flag is clear still resolves the characteristic but queues nothing and logs nothing.
     */
    public void writeMuteCommand() {
        String serviceUUID = ComDexServiceAttributes.DORNEVIA_COMDEX;
        String characteristicUUID = ComDexCharacteristicAttributes.PI_COMMAND;
        byte[] command = ComDexValues.VOL_DW_CMD;
        final BluetoothGattCharacteristic characteristic = getGattCharacteristic(mBluetoothGatt, serviceUUID, characteristicUUID);
        if(allowMuteCommandExecution) {
            allowMuteCommandExecution = false;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    allowMuteCommandExecution = true;
                }
            }, 5000);
            for(int i=0;i<22;i++) {
                addRequest(Request.newWriteRequest(characteristic, command));
                logMessage("REQUEST CHARACTERISTIC WRITE - MUTE Command");
            }
        }
    }

    /**
     * Decodes the first byte as unsigned, so 0xFF gives 255 and the range is 0–255. The value is
     * taken only for the listed characteristics, and any other UUID, such as DEVICE_NAME, returns
     * null. Unlike the string checks in the callback, these checks compare UUID objects.
     */
    private Integer getIntValue(final BluetoothGattCharacteristic characteristic) {
        if (UUID.fromString(ComDexCharacteristicAttributes.BATTERY_LEVEL).equals(characteristic.getUuid())) {
            return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else if (UUID.fromString(ComDexCharacteristicAttributes.CHARGING_STATUS).equals(characteristic.getUuid())) {
            return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else if (UUID.fromString(ComDexCharacteristicAttributes.CURRENT_PROFILE).equals(characteristic.getUuid())) {
            return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else if (UUID.fromString(ComDexCharacteristicAttributes.MICROPHONE_CONTROL).equals(characteristic.getUuid())) {
            return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else if (UUID.fromString(ComDexCharacteristicAttributes.NECKLOOP_STATUS).equals(characteristic.getUuid())) {
            return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else if (UUID.fromString(ComDexCharacteristicAttributes.ACTIVATE_APP).equals(characteristic.getUuid())) {
            return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else if (UUID.fromString(ComDexCharacteristicAttributes.BOOST_MEDIA_VOLUME).equals(characteristic.getUuid())) {
            return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else if (UUID.fromString(ComDexCharacteristicAttributes.ENHANCE_SPEECH_PROGRAM).equals(characteristic.getUuid())) {
            return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }
        return null;
    }

    /**
     * Builds the string from all value bytes with the platform default charset. It returns null
     * for any characteristic not listed.
     */
    private String getStringValue(final BluetoothGattCharacteristic characteristic) {
        String value = null;
        if (UUID.fromString(ComDexCharacteristicAttributes.MANUFACTURER_NAME_STRING).equals(characteristic.getUuid())) {
            value = new String(characteristic.getValue());
        } else if (UUID.fromString(ComDexCharacteristicAttributes.MODEL_NUMBER_STRING).equals(characteristic.getUuid())) {
            value = new String(characteristic.getValue());
        } else if (UUID.fromString(ComDexCharacteristicAttributes.SERIAL_NUMBER_STRING).equals(characteristic.getUuid())) {
            value = new String(characteristic.getValue());
        } else if (UUID.fromString(ComDexCharacteristicAttributes.SOFTWARE_REVISION_STRING).equals(characteristic.getUuid())) {
            value = new String(characteristic.getValue());
        } else if (UUID.fromString(ComDexCharacteristicAttributes.CDRM_CONNECTED_NAME_INFO).equals(characteristic.getUuid())) {
            value = new String(characteristic.getValue());
        } else if (UUID.fromString(ComDexCharacteristicAttributes.CDRM_CONNECTED_MAC_INFO).equals(characteristic.getUuid())) {
            value = new String(characteristic.getValue());
        }
        return value;
    }


    /**
     * For DORNEVIA_COMDEX, a missing service or characteristic falls back to a lookup in
     * DEVICE_INFORMATION. Other services get no fallback. The fallback call takes the else branch
     * as long as the two service constants differ. The result is null when nothing matches.
     * UUID.fromString throws IllegalArgumentException on malformed input.
     */
    public BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt gatt, String serviceUUID, String characteristicUUID) {
        if (ComDexServiceAttributes.DORNEVIA_COMDEX.equals(serviceUUID)) {
            BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUUID));
            if (gattService != null) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(characteristicUUID));
                if (characteristic != null) {
                    return characteristic;
                } else {
                    return getGattCharacteristic(gatt, ComDexServiceAttributes.DEVICE_INFORMATION, characteristicUUID);
                }
            } else {
                return getGattCharacteristic(gatt, ComDexServiceAttributes.DEVICE_INFORMATION, characteristicUUID);
            }
        } else {
            BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUUID));
            if (gattService != null) {
                return gattService.getCharacteristic(UUID.fromString(characteristicUUID));
            }
        }
        return null;
    }
}
