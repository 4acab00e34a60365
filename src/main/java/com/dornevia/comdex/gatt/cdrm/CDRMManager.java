/*
 * Tracks one CDRM device's connection in static fields and turns its GATT callbacks into app-wide
 * broadcasts. The connection callbacks move applicationState from START_CONNECTING to REEDY_TO_USE
 * and back to CONNECTION_CLOSED. onDeviceConnected creates the connectedCdrmDevice record, and the
 * value callbacks then fill it with battery, firmware, serial, streaming, gain and LED data. The
 * ready and disconnect events also write availability and disconnect time to shared preferences.
 * Streaming and disconnect changes update the profile of the ComDex device held by ComDexManager,
 * and most overrides update this state before delegating to GattManagerCallbacks.
 */
package com.dornevia.comdex.gatt.cdrm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.CDRMDevice;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.Constants;
import com.dornevia.comdex.model.LedStatus;
import com.dornevia.comdex.model.MicrophoneGain;
import com.dornevia.comdex.model.ProfileStatus;
import com.dornevia.comdex.model.StreamingStatus;

/**
 * Manages the connection state of the CDRM device and broadcasts the values received from it.
 */
public class CDRMManager extends GattManagerCallbacks implements ICDRMManagerCallbacks {
    public final static String ACTION_GATT_CONNECTING = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_CONNECTING";
    public final static String ACTION_GATT_CONNECTED = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTING = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_DISCONNECTING";
    public final static String ACTION_GATT_DISCONNECTED = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_LINK_LOSS = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_LINK_LOSS";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_DEVICE_READY = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_DEVICE_READY";
    public final static String ACTION_GATT_BATTERY_LEVEL = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_BATTERY_LEVEL";
    public final static String ACTION_GATT_ERROR = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_ERROR";
    public final static String ACTION_GATT_CONNECT = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_CONNECT";
    public final static String ACTION_GATT_DISCONNECT = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_DISCONNECT";
    public final static String ACTION_GATT_READ_CHARACTERISTIC = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_READ_CHARACTERISTIC";
    public final static String ACTION_GATT_WRITE_VALUE_CHARACTERISTIC = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_WRITE_VALUE_CHARACTERISTIC";
    public final static String ACTION_GATT_WRITE_BYTE_VALUE_CHARACTERISTIC = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_WRITE_BYTE_VALUE_CHARACTERISTIC";
    public final static String ACTION_GATT_BOND_STATE = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_BOND_STATE";
    /**
     * Static, so the device record is shared by every instance and read through
     * getConnectedCdrmDevice. It is set in onDeviceConnected and cleared in onDeviceDisconnected,
     * so it is null before the first connection and after a disconnect.
     */
    private static CDRMDevice connectedCdrmDevice;
    /**
     * Also static and only changed by the connection callbacks below, so any screen can query the
     * current phase without holding a manager instance.
     */
    private static ApplicationState applicationState;
    public final static String ACTION_GATT_SOFTWARE_REVISION = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_SOFTWARE_REVISION";
    public final static String ACTION_GATT_SERIAL_NUMBER = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_SERIAL_NUMBER";
    public final static String ACTION_GATT_STREAM_STATUS = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_STREAM_STATUS";
    public final static String ACTION_GATT_MICROPHONE_GAIN = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_MICROPHONE_GAIN";
    public final static String ACTION_GATT_LED_STATUS = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_LED_STATUS";
    public final static String ACTION_GATT_CHARGING_STATUS = "com.dornevia.comdex.gatt.cdrm.ACTION_GATT_CHARGING_STATUS";

    public static CDRMDevice getConnectedCdrmDevice(){
        return connectedCdrmDevice;
    };

    public static ApplicationState getApplicationState(){return applicationState;};



    static{
        // Starting in CONNECTION_CLOSED means getApplicationState never returns null, even before
        // any callback has run.
        applicationState = ApplicationState.CONNECTION_CLOSED;
    }

    public CDRMManager(Context context){
        // Ten of the action names are handed to the superclass constructor.
        super(context, ACTION_GATT_SERVICES_DISCOVERED, ACTION_GATT_BOND_STATE, ACTION_GATT_ERROR,
                ACTION_GATT_CONNECTING, ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTING, ACTION_GATT_DISCONNECTED, ACTION_GATT_LINK_LOSS,
                ACTION_GATT_DEVICE_READY, ACTION_GATT_BATTERY_LEVEL);
    };

    @Override
    public void onDeviceConnecting(final String deviceAddress, final String deviceName) {
        applicationState = ApplicationState.START_CONNECTING;
        super.onDeviceConnecting(deviceAddress, deviceName);
    }

    @Override
    public void onDeviceConnected(final String deviceAddress, final String deviceName) {
        // A fresh record is built on each connection, so battery, firmware and other values from
        // an earlier session never carry over.
        connectedCdrmDevice = new CDRMDevice(deviceName, deviceAddress);
        super.onDeviceConnected(deviceAddress, deviceName);

        final SharedPreferences prefs = mContext.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as 0, which marks the first ever connection on this install.
        int cdrmOnceConnect  = prefs.getInt(Constants.CDRM_ONCE_CONNECT, 0);
        if(cdrmOnceConnect == 0){
            // set user property in firebase analytics describing that user have CDRM device
            FirebaseAnalytics.getInstance(mContext).setUserProperty(Constants.HAVE_CDRM, Constants.YES);

            //set flag indicated that device connected once
            SharedPreferences.Editor editor = prefs.edit();
            // Storing 1 makes the analytics user property get set only once, not on every
            // reconnect.
            editor.putInt(Constants.CDRM_ONCE_CONNECT, 1);
            // commit writes synchronously, so the flag is stored before the method returns.
            editor.commit();
        }



    }

    @Override
    public void onDeviceDisconnected() {

        connectedCdrmDevice = null;
        applicationState = ApplicationState.CONNECTION_CLOSED;

        // A ComDex device whose profile was a CDRM one is put back to Idle, and listeners are told
        // through the ComDex profile broadcast.
        ComDexDevice connectedDevice = ComDexManager.getConnectedComDexDevice();
        if(connectedDevice != null){
            connectedDevice.setCurrentProfile(ProfileStatus.Idle);
            Intent intent = new Intent(ComDexManager.ACTION_GATT_CURRENT_PROFILE);
            intent.putExtra(EXTRA_DATA, ProfileStatus.Idle.getValue());
            mContext.sendBroadcast(intent);

        }

        final SharedPreferences prefs = mContext.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        //set cdrm not ready for use
        editor.putInt(Constants.CDRM_AVAILABLE, 0);

        //set dissconnect time
        long time = System.currentTimeMillis();
        // The disconnect time is in milliseconds since the epoch, as System.currentTimeMillis
        // returns.
        editor.putLong(Constants.CDRM_DISCONNECT_TIME, time);

        // Both preference writes go out in one commit, before the superclass handles the
        // disconnect.
        editor.commit();


        super.onDeviceDisconnected();
    }

    @Override
    public void onServicesDiscovered(final boolean optionalServicesFound) {
        super.onServicesDiscovered(optionalServicesFound);
    }

    @Override
    public void onDeviceReady() {
        // Only this callback moves the state to REEDY_TO_USE, and CDRM_AVAILABLE is set to 1 here
        // and reset to 0 on disconnect.
        applicationState = ApplicationState.REEDY_TO_USE;

        final SharedPreferences prefs = mContext.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Constants.CDRM_AVAILABLE, 1);
        editor.commit();

        Log.d("CDRMManager", "onDeviceReady" );
        super.onDeviceReady();
    }

    @Override
    public void onError(String message, int errorCode) {
        // The state is closed but connectedCdrmDevice is kept, since only onDeviceDisconnected
        // clears it.
        applicationState = ApplicationState.CONNECTION_CLOSED;
        super.onError(message, errorCode);
    }


    @Override
    public void onBatteryValueReceived(Integer value) {

        // Needs the record created in onDeviceConnected, so it must arrive between connect and
        // disconnect.
        connectedCdrmDevice.setBatteryLevel(value);
        Intent intent = new Intent(ACTION_GATT_BATTERY_LEVEL);
        intent.putExtra(EXTRA_DATA, value);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onSoftwareRevisionReceived(String value) {
        // drop everything up to the first 'v', then format as "major.minor (build)"
        String ver = value.substring(value.indexOf('v') == -1 ? 0 : value.indexOf('v') + 1);
        // Examples: "v1.2.5" gives parts 1, 2, 5 and formats as "1.2 (05)", "1.2.12" as "1.2
        // (12)", "1.2.0" as "1.2 (00)", and "1.2" as "1.2 (00)" through the short branch.
        final String arrayOfVersions[] = ver.split("\\.");

        String fwVersion;

        if (arrayOfVersions.length >= 3) {
            String buildNumber = "";

            for (int i = 2; i < arrayOfVersions.length; i++) {
                if(i < (arrayOfVersions.length-1)) {
                    buildNumber += arrayOfVersions[i] + ".";
                } else {
                    buildNumber += arrayOfVersions[i];
                }
            }

            final String arrayOfBuildNum[] = buildNumber.split("\\.");
            // Zero-padding to two digits applies only to a single numeric build part, and a
            // multi-part build such as "3.4" is shown as is.
            if (arrayOfBuildNum.length == 1) {
                try {
                    Integer intBuildNum = new Integer(buildNumber);
                    if (intBuildNum.intValue() > 9) {
                        fwVersion = arrayOfVersions[0] + "." + arrayOfVersions[1] + " (" + buildNumber + ")";
                    } else if (intBuildNum.intValue() > 0) {
                        fwVersion = arrayOfVersions[0] + "." + arrayOfVersions[1] + " (0" + buildNumber + ")";
                    } else {
                        fwVersion = arrayOfVersions[0] + "." + arrayOfVersions[1] + " (00)";
                    }
                } catch (NumberFormatException nfe) {
                    fwVersion = arrayOfVersions[0] + "." + arrayOfVersions[1] + " (" + buildNumber + ")";
                }
            } else {
                fwVersion = arrayOfVersions[0] + "." + arrayOfVersions[1] + " (" + buildNumber + ")";
            }
        } else {
            fwVersion = ver + " (00)";
        }
        // The firmware version is stored on the record but not broadcast, unlike battery or
        // streaming status.
        connectedCdrmDevice.setFirmwareVersion(fwVersion);
    }

    @Override
    public void onSerialNumberReceived(String value) {
        connectedCdrmDevice.setSerialNumber(value);
    }



    @Override
    public void onStreamingStatusReceived(Integer value) {
        StreamingStatus streamingStatus = StreamingStatus.getStatusByValue(value);
        // The ComDex profile is updated before the status is stored, and the broadcast carries the
        // raw integer, not the enum.
        updateCurrentProfile(streamingStatus);
        connectedCdrmDevice.setStreamingStatus(streamingStatus);
        Intent intent = new Intent(ACTION_GATT_STREAM_STATUS);
        intent.putExtra(EXTRA_DATA, value);
        mContext.sendBroadcast(intent);
    }

    /**
     * Maps the CDRM streaming state onto the ComDex device's profile: Enable becomes
     * CDRM_STREAMING and any other status becomes CDRM_Idle. If no ComDex device is connected,
     * nothing is changed or broadcast.
     */
    public void updateCurrentProfile(StreamingStatus newStreamingStatus){
        Intent intentUpdateProfile = new Intent(ComDexManager.ACTION_GATT_CURRENT_PROFILE);
        ComDexDevice comDexDevice = ComDexManager.getConnectedComDexDevice();
        if(comDexDevice != null){

            if(StreamingStatus.Enable == newStreamingStatus ){
                comDexDevice.setCurrentProfile(ProfileStatus.CDRM_STREAMING);

                intentUpdateProfile.putExtra(EXTRA_DATA, ProfileStatus.CDRM_STREAMING.getValue());
            }
            else{
                comDexDevice.setCurrentProfile(ProfileStatus.CDRM_Idle);
                intentUpdateProfile.putExtra(EXTRA_DATA, ProfileStatus.CDRM_Idle.getValue());
            }

            mContext.sendBroadcast(intentUpdateProfile);
        }
    }

    @Override
    public void onMicrophoneGainReceived(Integer value) {
        MicrophoneGain microphoneGain = MicrophoneGain.getGainByValue(value);
        // The enum is stored on the device, but the raw integer is broadcast so receivers decode
        // it themselves.
        connectedCdrmDevice.setMicrophoneGain(microphoneGain);
        Intent intent = new Intent(ACTION_GATT_MICROPHONE_GAIN);
        intent.putExtra(EXTRA_DATA, value);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onLedStatusReceived(Integer value) {
        LedStatus ledStatus = LedStatus.getLedStatusByValue(value);
        connectedCdrmDevice.setLedStatus(ledStatus);
        Intent intent = new Intent(ACTION_GATT_LED_STATUS);
        intent.putExtra(EXTRA_DATA, value);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onChargingStatusReceived(Integer value) {
        // Charging status is only broadcast and never stored on connectedCdrmDevice, so it cannot
        // be read back later.
        Intent intent = new Intent(ACTION_GATT_CHARGING_STATUS);
        intent.putExtra(EXTRA_DATA, value);
        mContext.sendBroadcast(intent);
    }


}
