/*
 * Tracks one ComDex device connection and turns the base GATT callbacks into app-wide state and
 * broadcasts. Each connection event updates the static applicationState and connectedComDexDevice,
 * then sends an Intent that receivers read for the new state or value. Characteristic callbacks
 * store the decoded value on the connected device model and rebroadcast the raw value. Two
 * single-thread executors act as timers: one falls back to CONNECTION_CLOSED after connecting or
 * disconnecting, the other polls the battery level while the device is ready. When a CDRM address
 * arrives, delayed retries start a CDRM connection.
 */
package com.dornevia.comdex.gatt.comdex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.R;
import com.dornevia.comdex.bluetooth.BluetoothHelper;
import com.dornevia.comdex.bluetooth.BluetoothProfileHelper;
import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.cdrm.CDRMManager;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.model.BoostMediaGain;
import com.dornevia.comdex.model.CDRMDevice;
import com.dornevia.comdex.model.ChargingStatus;
import com.dornevia.comdex.model.ComDexDevice;
import com.dornevia.comdex.model.Constants;
import com.dornevia.comdex.model.EnhanceSpeechProgram;
import com.dornevia.comdex.model.MicrophoneStatus;
import com.dornevia.comdex.model.NeckloopStatus;
import com.dornevia.comdex.model.ProfileStatus;
import com.dornevia.comdex.model.StreamingStatus;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ComDexManager extends GattManagerCallbacks implements IComDexManagerCallbacks {

    /**
     * Static, so every instance and any caller of the static getters share one device model. It is
     * set on connect or demo start and cleared on disconnect or CONNECTION_CLOSED, and most value
     * callbacks below dereference it without a null check.
     */
    private static ComDexDevice connectedComDexDevice;
    /**
     * Starts as CONNECTION_CLOSED. The connection callbacks, the close timer and onAppStatusChange
     * replace it, and the setter below lets other code set it directly.
     */
    private static ApplicationState applicationState = ApplicationState.CONNECTION_CLOSED;
    private static ApplicationState applicationPreviousState = null;

    /**
     * Action strings for the broadcasts this class sends or that are sent to ask for an operation.
     * Only some of them are referenced in this class.
     */
    public static final String ACTION_GATT_CONNECT = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_CONNECT";
    public static final String ACTION_GATT_DISCONNECT = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_DISCONNECT";
    public static final String ACTION_GATT_ACTIVATE_APP = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_ACTIVATE_APP";
    public static final String ACTION_GATT_CONNECTING = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_CONNECTING";
    public static final String ACTION_GATT_CONNECTED = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTING = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_DISCONNECTING";
    public static final String ACTION_GATT_DISCONNECTED = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_LINK_LOSS = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_LINK_LOSS";
    public static final String ACTION_GATT_MICROPHONE_STATUS = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_MICROPHONE_STATUS";
    public static final String ACTION_GATT_NECKLOOP_STATUS = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_NECKLOOP_STATUS";
    public static final String ACTION_GATT_BATTERY_LEVEL = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_BATTERY_LEVEL";
    public static final String ACTION_GATT_SERIAL_NUMBER = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_SERIAL_NUMBER";
    public static final String ACTION_GATT_SOFTWARE_REVISION = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_SOFTWARE_REVISION";
    public static final String ACTION_GATT_CURRENT_PROFILE = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_CURRENT_PROFILE";
    public static final String ACTION_GATT_CHARGING_STATUS = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_CHARGING_STATUS";
    public static final String ACTION_GATT_ERROR = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_ERROR";
    public static final String ACTION_APPLICATION_STATE_CHANGED = "com.dornevia.comdex.gatt.comdex.ACTION_APPLICATION_STATE_CHANGED";
    public static final String ACTION_GATT_READ_CHARACTERISTIC = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_READ_CHARACTERISTIC";
    public static final String ACTION_GATT_WRITE_VALUE_CHARACTERISTIC = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_WRITE_VALUE_CHARACTERISTIC";
    public static final String ACTION_GATT_WRITE_BYTE_VALUE_CHARACTERISTIC = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_WRITE_BYTE_VALUE_CHARACTERISTIC";
    public static final String ACTION_GATT_WRITE_MUTE_COMMANDS = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_WRITE_MUTE_COMMANDS";
    public static final String ACTION_GATT_BOOST_MEDIA_VOLUME = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_BOOST_MEDIA_VOLUME";
    public static final String ACTION_GATT_DEVICE_READY = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_DEVICE_READY";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_BOND_STATE = "com.dornevia.comdex.gatt.comdex.ACTION_GATT_BOND_STATE";


    /**
     * Instance fields, unlike the static state above. Each is null when no timer is pending, and
     * the start methods below rely on that to avoid creating a second timer.
     */
    private ScheduledThreadPoolExecutor connectionClosedTimer = null;
    private ScheduledThreadPoolExecutor batteryTimer = null;

    public ComDexManager(Context context) {
        // Hands ten of the action names above to the base constructor, so their order has to
        // follow its parameter list.
        super(context,ACTION_GATT_SERVICES_DISCOVERED,ACTION_GATT_BOND_STATE,ACTION_GATT_ERROR,ACTION_GATT_CONNECTING,
                ACTION_GATT_CONNECTED,ACTION_GATT_DISCONNECTING,ACTION_GATT_DISCONNECTED,
                ACTION_GATT_LINK_LOSS,ACTION_GATT_DEVICE_READY,ACTION_GATT_BATTERY_LEVEL);
    }
    public static ComDexDevice getConnectedComDexDevice() {
        return connectedComDexDevice;
    }
    public static ApplicationState getApplicationState() {
        return applicationState;
    }
    public static void setApplicationState(ApplicationState applicationState) {
        ComDexManager.applicationState = applicationState;
    }
    public static ApplicationState getApplicationPreviousState() {
        return applicationPreviousState;
    }
    public static void setApplicationPreviousState(ApplicationState applicationPreviousState) {
        ComDexManager.applicationPreviousState = applicationPreviousState;
    }

    @Override
    public void onDeviceConnecting(String deviceAddress, String deviceName) {
        // The state is set before calling the base method, so anything that reads
        // getApplicationState during that call already sees START_CONNECTING.
        applicationState = ApplicationState.START_CONNECTING;
        super.onDeviceConnecting(deviceAddress, deviceName);
        Intent intent = new Intent(ACTION_APPLICATION_STATE_CHANGED);
        // The cast selects the Parcelable overload of putExtra, so receivers read the state as a
        // Parcelable extra. The other state broadcasts in this class use the same cast.
        intent.putExtra(EXTRA_APPLICATION_STATE, (Parcelable) ApplicationState.START_CONNECTING);
        mContext.sendBroadcast(intent);
        // If neither connected nor disconnected is reported within 120 s, the state falls back to
        // CONNECTION_CLOSED. A timer left from an earlier connection is cancelled first, as on
        // disconnect.
        cancelConnectionClosedTimer();
        startConnectionClosedTimer(120);
    }

    @Override
    public void onDeviceConnected(String deviceAddress, String deviceName) {
        // Stops the 120 s fallback started in onDeviceConnecting, so a successful connect does not
        // later report CONNECTION_CLOSED.
        cancelConnectionClosedTimer();
        // A fresh model is built for each connection, so values decoded for an earlier device are
        // not carried over.
        connectedComDexDevice = new ComDexDevice(deviceName, deviceAddress);
        super.onDeviceConnected(deviceAddress, deviceName);
        SharedPreferences settings = mContext.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        // The flag defaults to 0, so the analytics user property is written only on the first
        // connection ever recorded in these preferences. Storing 1 skips it afterwards, and commit
        // persists the flag synchronously.
        int comdex_once_connect = settings.getInt(Constants.COMDEX_ONCE_CONNECT, 0);
        if (comdex_once_connect == 0) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
            firebaseAnalytics.setUserProperty(Constants.HAVE_COM_DEX, Constants.YES);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(Constants.COMDEX_ONCE_CONNECT, 1);
            editor.commit();
        }
    }
    @Override
    public void onDeviceDisconnecting() {
        // Mirrors onDeviceConnecting. The state is set and broadcast, but no timer is started
        // here. The fallback comes only from onDeviceDisconnected.
        applicationState = ApplicationState.START_DISCONNECTING;
        super.onDeviceDisconnecting();
        Intent intent = new Intent(ACTION_APPLICATION_STATE_CHANGED);
        intent.putExtra(EXTRA_APPLICATION_STATE, (Parcelable) ApplicationState.START_DISCONNECTING);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onDeviceDisconnected() {
        // Both timers are cancelled first. The close timer is then restarted with a 1 s delay.
        // Because startConnectionClosedTimer does nothing while a timer object exists, the cancel
        // is required for the restart to take effect.
        cancelConnectionClosedTimer();
        cancelBatteryTimer();
        // The device is cleared before the base method runs, so reads made during it already see
        // no device.
        connectedComDexDevice = null;
        super.onDeviceDisconnected();
        startConnectionClosedTimer(1);
    }


    @Override
    public void onServicesDiscovered(boolean optionalServicesFound) {
        SharedPreferences settings = mContext.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // This requires onDeviceConnected to have set connectedComDexDevice. commit writes
        // synchronously before the base class continues.
        editor.putString(Constants.DEVICE_ADDRESS,connectedComDexDevice.getAddress());
        editor.putString(Constants.DEVICE_NAME,connectedComDexDevice.getName());
        editor.commit();
        super.onServicesDiscovered(optionalServicesFound);
    }

    @Override
    public void onDeviceReady() {
        // If the device's classic Bluetooth link is not up while its reported profile is anything
        // other than NotConnected, a disconnect is requested by broadcast and the method returns
        // early. The state is then left unchanged, the base onDeviceReady is not called and no
        // battery polling starts.
        if(!BluetoothProfileHelper.getInstance().isDeviceClassicConnected(getConnectedComDexDevice().getAddress()) && getConnectedComDexDevice().getCurrentProfile() != ProfileStatus.NotConnected ) {
                Intent disconnectIntent = new Intent(ComDexManager.ACTION_GATT_DISCONNECT);
                mContext.sendBroadcast(disconnectIntent);
            return;
        }
        Intent intent = new Intent(ACTION_APPLICATION_STATE_CHANGED);

        // Charging or an open neckloop limits the app to ALLOW_ONLY_STATUS. Otherwise it becomes
        // REEDY_TO_USE. Both values are read from the model, so they only count if their callbacks
        // arrived before this point.
        if(ChargingStatus.Charging == connectedComDexDevice.getChargingStatus() ||
                NeckloopStatus.Open == connectedComDexDevice.getNeckloopStatus() ) {
            applicationState = ApplicationState.ALLOW_ONLY_STATUS;
            intent.putExtra(EXTRA_APPLICATION_STATE, (Parcelable) ApplicationState.ALLOW_ONLY_STATUS);
        }else{
            applicationState = ApplicationState.REEDY_TO_USE;
            intent.putExtra(EXTRA_APPLICATION_STATE, (Parcelable) ApplicationState.REEDY_TO_USE);
        }
        mContext.sendBroadcast(intent);
        super.onDeviceReady();
        // Polling starts only after the ready state has been broadcast. startBatteryTimer's null
        // check keeps repeated ready events from adding more pollers.
        startBatteryTimer();
    }

    @Override
    public void onError(String message, int errorCode) {
        super.onError(message, errorCode);
        // An error stops battery polling but leaves the connection-closed timer and the state as
        // they are.
        cancelBatteryTimer();
    }

    @Override
    public void onBatteryValueReceived(Integer value) {
        // Requires a connected device. The model keeps the latest level, and the broadcast carries
        // the same Integer as EXTRA_DATA. Values read by the 3-minute battery timer arrive here
        // when the base class delivers them.
        connectedComDexDevice.setBatteryLevel(value);
        final Intent batteryIntent = new Intent(ACTION_GATT_BATTERY_LEVEL);
        batteryIntent.putExtra(EXTRA_DATA, value);
        mContext.sendBroadcast(batteryIntent);
    }

    @Override
    public void onActivateAppReceived(Integer value) {
        // Only a broadcast is sent. Neither the device model nor the state is touched.
        final Intent intent = new Intent(ACTION_GATT_ACTIVATE_APP);
        intent.putExtra(EXTRA_DATA, value);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onMicrophoneStatusReceived(Integer value) {
        // The raw value is mapped to the enum for the model, but the broadcast carries the raw
        // Integer, so receivers decode it themselves.
        MicrophoneStatus microphoneStatus  = MicrophoneStatus.getStatusByValue(value);
        connectedComDexDevice.setMicrophoneStatus(microphoneStatus);
        final Intent intent = new Intent(ACTION_GATT_MICROPHONE_STATUS);
        intent.putExtra(EXTRA_DATA, value);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onNeckloopStatusReceived(Integer value) {
        NeckloopStatus neckloopStatus  = NeckloopStatus.getStatusByValue(value);
        connectedComDexDevice.setNeckloopStatus(neckloopStatus);
        final Intent neckloopIntent = new Intent(ACTION_GATT_NECKLOOP_STATUS);
        neckloopIntent.putExtra(EXTRA_DATA, value);
        mContext.sendBroadcast(neckloopIntent);
        // An open neckloop also announces ALLOW_ONLY_STATUS to receivers. The static
        // applicationState is not assigned here, and a closed neckloop sends no state broadcast.
        if(NeckloopStatus.Open == neckloopStatus){
            Intent applicationIntent = new Intent(ACTION_APPLICATION_STATE_CHANGED);
            applicationIntent.putExtra(EXTRA_APPLICATION_STATE, (Parcelable) ApplicationState.ALLOW_ONLY_STATUS);
            mContext.sendBroadcast(applicationIntent);
        }
    }


    @Override

    public void onCurrentProfileReceived(Integer value) {
        // The raw value is first mapped to a ProfileStatus. The CDRM check below can then replace
        // that mapping.
        ProfileStatus profileStatus = ProfileStatus.getStatusByValue(value);
        CDRMDevice cdrmDevice = CDRMManager.getConnectedCdrmDevice();
        // Idle means CDRM_Idle while a CDRM device is connected, and that device's streaming is
        // also marked Disable. For example, with a CDRM device connected, a value mapping to Idle
        // is stored as CDRM_Idle.
        if(cdrmDevice != null && ProfileStatus.Idle == profileStatus ){
            cdrmDevice.setStreamingStatus(StreamingStatus.Disable);
            profileStatus = ProfileStatus.CDRM_Idle;
        }
        connectedComDexDevice.setCurrentProfile(profileStatus);

        // The microphone status is derived from the profile. It is Disable only for CDRM_STREAMING
        // and Enable for every other profile, so this overwrites any value set earlier by
        // onMicrophoneStatusReceived.
        if( ProfileStatus.CDRM_STREAMING ==  profileStatus){
            connectedComDexDevice.setMicrophoneStatus(MicrophoneStatus.Disable);
        }else {
            connectedComDexDevice.setMicrophoneStatus(MicrophoneStatus.Enable);
        }
        final Intent intent = new Intent(ACTION_GATT_CURRENT_PROFILE);
        // The broadcast carries the raw value, not the remapped profile. A receiver therefore sees
        // the Idle value even when the model holds CDRM_Idle.
        intent.putExtra(EXTRA_DATA, value);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onChargingStatusReceived(Integer value) {
        ChargingStatus chargingStatus  = ChargingStatus.getStatusByValue(value);
        connectedComDexDevice.setChargingStatus(chargingStatus);
        final Intent intent = new Intent(ACTION_GATT_CHARGING_STATUS);
        intent.putExtra(EXTRA_DATA, value);
        mContext.sendBroadcast(intent);
        // As with the neckloop, charging sends an ALLOW_ONLY_STATUS broadcast without assigning
        // applicationState. Other charging values send only the status broadcast.
        if( ChargingStatus.Charging == chargingStatus){
            Intent applicationIntent = new Intent(ACTION_APPLICATION_STATE_CHANGED);
            applicationIntent.putExtra(EXTRA_APPLICATION_STATE, (Parcelable) ApplicationState.ALLOW_ONLY_STATUS);
            mContext.sendBroadcast(applicationIntent);
        }
    }


    @Override
    public void onSerialNumberReceived(String value) {
        // Requires a connected device. The serial string is stored unchanged and rebroadcast.
        connectedComDexDevice.setSerialNo(value);
        final Intent intent = new Intent(ACTION_GATT_SERIAL_NUMBER);
        intent.putExtra(EXTRA_DATA, value);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onSoftwareRevisionReceived(String value) {
        // The raw string is kept as the firmware version number. The formatted form below goes
        // into the firmware version field and the broadcast.
        connectedComDexDevice.setFirmwareVersionNumber(value);

        // Parsing starts at the first 'v', or at the start if there is none. For "FW v1.2.5",
        // indexOf('v') is 3, which gives "v1.2.5".
        String numericSoftwareRevision = value.substring((value.indexOf('v') == (-1)) ? 0 : value.indexOf('v') );
        String[] parts = numericSoftwareRevision.split("\\.");
        int size = parts.length;
        // With three or more dot-separated parts, the first two form the major.minor part, and
        // every part from the third on is joined back with dots as the revision. For "v1.2.5" this
        // gives parts [v1, 2, 5] and revision "5".
        if (size >= 3) {
            String revision = "";
            for (int i = 2; i < size; i++) {
                if (i < (size - 1)) {
                    revision += parts[i] + ".";
                } else {
                    revision += parts[i];
                }
            }
            numericSoftwareRevision = parts[0] + "." + parts[1] + " (" + revision + ")";

            String[] revisionParts = revision.split("\\.");
            // A single-number revision is padded to two digits: "5" becomes "v1.2 (05)", "12"
            // stays "v1.2 (12)", and 0 or a negative value becomes "v1.2 (00)". A non-numeric
            // revision such as "b" fails parsing and is shown unchanged as "v1.2 (b)".
            if (revisionParts.length == 1) {
                try {
                    Integer revisionNumber = new Integer(revision);
                    if (revisionNumber > 9) {
                        numericSoftwareRevision = parts[0] + "." + parts[1] + " (" + revision + ")";
                    } else if (revisionNumber > 0) {
                        numericSoftwareRevision = parts[0] + "." + parts[1] + " (" + "0" + revision + ")";
                    } else {
                        numericSoftwareRevision = parts[0] + "." + parts[1] + " (" + "00" + ")";
                    }
                } catch (NumberFormatException e) {
                    numericSoftwareRevision = parts[0] + "." + parts[1] + " (" + revision + ")";
                }
            }
        } else {
            // Fewer than three parts means there is no revision, so "00" is appended. For example,
            // "v1.2" becomes "v1.2 (00)".
            numericSoftwareRevision += " (" + "00" + ")";
        }

        connectedComDexDevice.setFirmwareVersion(numericSoftwareRevision);
        final Intent intent = new Intent(ACTION_GATT_SOFTWARE_REVISION);
        intent.putExtra(EXTRA_DATA, numericSoftwareRevision);
        mContext.sendBroadcast(intent);
    }


    @Override
    public void onAppStatusChange(ApplicationState applicationNewState) {
        // Every new state is stored. Only START_DEMO and CONNECTION_CLOSED also change the device.
        // For other states the model is left as it is.
        applicationState = applicationNewState;
        switch (applicationState) {
            case START_DEMO:
                // Demo mode uses a device with a localized name, a null address and the DEMO
                // profile, so code reading the device model works without hardware.
                // sendConnectionCloseBroadcast leaves START_DEMO in place.
                ComDexDevice device = new ComDexDevice(mContext.getString(R.string.demo_mode), null);
                device.setCurrentProfile(ProfileStatus.DEMO);
                connectedComDexDevice = device;
                break;
            case CONNECTION_CLOSED:
                connectedComDexDevice = null;
                break;
        }
    }

    @Override
    public void onCdrmConnectedInfoReceived(final String address) {
        if(address != null ) {
            // A non-null address is stored on the model and then starts six delayed CDRM connect
            // attempts, at 2, 7, 12, 17, 22 and 27 seconds.
            connectedComDexDevice.setCdrmAddress(address);
            //connecting to multiple time
            ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            threadPoolExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // An attempt connects only if a ComDex device with a CDRM address is still
                    // present and the CDRM manager reports CONNECTION_CLOSED. Later attempts
                    // therefore do nothing once CDRM has connected or the ComDex device has gone.
                    // The logged number is the delay in milliseconds.
                    if(ComDexManager.getConnectedComDexDevice() != null && ComDexManager.getConnectedComDexDevice().getCdrmAddress() != null && ApplicationState.CONNECTION_CLOSED == CDRMManager.getApplicationState() ) {
                        BluetoothHelper.getInstance().connectCDRM(new ComDexDevice("CDRM", address));
                        Log.d("ComDexManager", "onCdrmConnectedInfoReceived:connectMultipleTimes:" + String.valueOf(2000));
                    }
                }
            }, 2, TimeUnit.SECONDS);
            threadPoolExecutor.shutdown();

            threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            threadPoolExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    if(ComDexManager.getConnectedComDexDevice() != null && ComDexManager.getConnectedComDexDevice().getCdrmAddress() != null && ApplicationState.CONNECTION_CLOSED == CDRMManager.getApplicationState() ) {
                        BluetoothHelper.getInstance().connectCDRM(new ComDexDevice("CDRM", address));
                        Log.d("ComDexManager", "onCdrmConnectedInfoReceived:connectMultipleTimes:" + String.valueOf(7000));
                    }
                }
            }, 7, TimeUnit.SECONDS);
            threadPoolExecutor.shutdown();
            threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            threadPoolExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    if(ComDexManager.getConnectedComDexDevice() != null && ComDexManager.getConnectedComDexDevice().getCdrmAddress() != null && ApplicationState.CONNECTION_CLOSED == CDRMManager.getApplicationState() ) {
                        BluetoothHelper.getInstance().connectCDRM(new ComDexDevice("CDRM", address));
                        Log.d("ComDexManager", "onCdrmConnectedInfoReceived:connectMultipleTimes:" + String.valueOf(12000));
                    }
                }
            }, 12, TimeUnit.SECONDS);
            threadPoolExecutor.shutdown();
            threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            threadPoolExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    if(ComDexManager.getConnectedComDexDevice() != null && ComDexManager.getConnectedComDexDevice().getCdrmAddress() != null && ApplicationState.CONNECTION_CLOSED == CDRMManager.getApplicationState() ) {
                        BluetoothHelper.getInstance().connectCDRM(new ComDexDevice("CDRM", address));
                        Log.d("ComDexManager", "onCdrmConnectedInfoReceived:connectMultipleTimes:" + String.valueOf(17000));
                    }
                }
            }, 17, TimeUnit.SECONDS);
            threadPoolExecutor.shutdown();
            threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            threadPoolExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    if(ComDexManager.getConnectedComDexDevice() != null && ComDexManager.getConnectedComDexDevice().getCdrmAddress() != null && ApplicationState.CONNECTION_CLOSED == CDRMManager.getApplicationState() ) {
                        BluetoothHelper.getInstance().connectCDRM(new ComDexDevice("CDRM", address));
                        Log.d("ComDexManager", "onCdrmConnectedInfoReceived:connectMultipleTimes:" + String.valueOf(22000));
                    }
                }
            }, 22, TimeUnit.SECONDS);
            threadPoolExecutor.shutdown();
            threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            threadPoolExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    if(ComDexManager.getConnectedComDexDevice() != null && ComDexManager.getConnectedComDexDevice().getCdrmAddress() != null && ApplicationState.CONNECTION_CLOSED == CDRMManager.getApplicationState()) {
                        BluetoothHelper.getInstance().connectCDRM(new ComDexDevice("CDRM", address));
                        Log.d("ComDexManager", "onCdrmConnectedInfoReceived:connectMultipleTimes:" + String.valueOf(27000));
                    }
                }
            }, 27, TimeUnit.SECONDS);
            threadPoolExecutor.shutdown();

        }else{
            // A null address clears the stored CDRM address and disconnects CDRM. Attempts
            // scheduled earlier then find no CDRM address and skip.
            connectedComDexDevice.setCdrmAddress(null);
            BluetoothHelper.getInstance().disconnectCDRM();
        }
    }
    @Override
    public void onBoostMediaVolumeStatusReceived(Integer value) {
        // The raw value is mapped to the enum for the model, and the raw Integer is rebroadcast.
        BoostMediaGain boostMediaGain  = BoostMediaGain.getStatusByValue(value);
        connectedComDexDevice.setBoostMediaGain(boostMediaGain);
        final Intent intent = new Intent(ACTION_GATT_BOOST_MEDIA_VOLUME);
        intent.putExtra(EXTRA_DATA, value);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onEnhanceSpeechStatusReceived(Integer value) {
        // Only the model is updated. No broadcast is sent for this status.
        EnhanceSpeechProgram enhanceSpeechProgram  = EnhanceSpeechProgram.getStatusByValue(value);
        connectedComDexDevice.setEnhanceSpeechProgram(enhanceSpeechProgram);
    }


    /**
     * Creates and schedules a timer only when none exists. Because the field is not reset after
     * the task runs, callers cancel first so a new delay takes effect. After the delay it runs
     * sendConnectionCloseBroadcast on the executor's thread.
     */
    private void startConnectionClosedTimer(int seconds){
       if(connectionClosedTimer == null ) {
           connectionClosedTimer  = new ScheduledThreadPoolExecutor(1);
           connectionClosedTimer.schedule(new Runnable() {
               @Override
               public void run() {
                   sendConnectionCloseBroadcast();
               }
           }, seconds, TimeUnit.SECONDS);

       }

    }
    private void sendConnectionCloseBroadcast(){
        // In demo mode the timeout is ignored, so a pending close timer cannot end a demo session.
        // In any other state, CONNECTION_CLOSED is stored and broadcast.
        if(ApplicationState.START_DEMO != applicationState) {
            applicationState = ApplicationState.CONNECTION_CLOSED;
            Log.d("ComDexManager", " Connection Closed event");
            Intent intent = new Intent(ACTION_APPLICATION_STATE_CHANGED);
            intent.putExtra(EXTRA_APPLICATION_STATE, (Parcelable) ApplicationState.CONNECTION_CLOSED);
            mContext.sendBroadcast(intent);
        }
    }

    private void cancelConnectionClosedTimer(){
        if(connectionClosedTimer != null ) {
            // shutdownNow drops the delayed task if it has not run yet. Nulling the field lets
            // startConnectionClosedTimer create a new timer.
            connectionClosedTimer.shutdownNow();
            connectionClosedTimer = null;
        }
    }

    private void startBatteryTimer(){
        if(batteryTimer == null ) {
            batteryTimer  = new ScheduledThreadPoolExecutor(1);
            // The battery level is first requested 3 minutes after start and then every 3 minutes
            // until cancelBatteryTimer runs. The result is expected back through
            // onBatteryValueReceived.
            batteryTimer.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    BluetoothHelper.getInstance().invokeCharacteristic(ComDexServiceAttributes.BATTERY_SERVICE, ComDexCharacteristicAttributes.BATTERY_LEVEL);
                }
            }, 3,3, TimeUnit.MINUTES);

        }
    }

    private void cancelBatteryTimer(){
        if(batteryTimer != null ) {
            // Stops the repeating read. Nulling the field allows onDeviceReady to start polling
            // again on the next connection.
            batteryTimer.shutdownNow();
            batteryTimer = null;
        }
    }
}
