/*
 * Runs a long-lived Android service that owns two GATT managers, one for the ComDex device and one
 * for a CDRM device, and drives them from broadcast intents. onCreate first builds the Bluetooth
 * manager, adapter and both GATT managers through initialize, then registers three receivers:
 * app-internal LE commands, application state, and system Bluetooth adapter state. LE command
 * intents carry device addresses, service and characteristic UUIDs and values as extras, which the
 * receiver unpacks and forwards to the matching manager. Application state changes move the
 * service in and out of foreground, and Bluetooth turning off disconnects both managers; onDestroy
 * unregisters all three receivers.
 */
package com.dornevia.comdex.services;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dornevia.comdex.bluetooth.BluetoothProfileHelper;
import com.dornevia.comdex.gatt.GattManagerCallbacks;
import com.dornevia.comdex.gatt.cdrm.CDRMGattManager;
import com.dornevia.comdex.gatt.cdrm.CDRMManager;
import com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes;
import com.dornevia.comdex.gatt.comdex.ComDexGattManager;
import com.dornevia.comdex.gatt.comdex.ComDexManager;
import com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes;
import com.dornevia.comdex.model.ApplicationState;
import com.dornevia.comdex.notification.NotificationController;

public class ComDexGattService extends Service {

    private static final String TAG = ComDexGattService.class.getSimpleName();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Created in initialize only when an adapter is available; the receivers call into it, so
     * initialize has to run before they are registered.
     */
    private ComDexGattManager mComDexGattManager;
    private CDRMGattManager mCdrmGattManager;
    /**
     * Set at the end of onCreate; the app state receiver asks it for the notification used when
     * going to foreground.
     */
    private NotificationController notificationController;


    /**
     * Listens for Bluetooth adapter state changes; logs them and
     * disconnects the GATT managers when Bluetooth is turned off.
     */
    private final BroadcastReceiver mBluetoothConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields -1, which matches no case below, so such a broadcast only
                // passes through without effect.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        logMessage("BLUETOOTH:STATE ON");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        logMessage("BLUETOOTH:STATE OFF");
                        // Once the adapter is fully off, both GATT links are dropped; the
                        // transitional states are only logged.
                        mComDexGattManager.disconnect();
                        if(mCdrmGattManager != null){
                            mCdrmGattManager.disconnect();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        logMessage("BLUETOOTH:STATE TURNING ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        logMessage("BLUETOOTH:STATE TURNING OFF");
                        break;
                }
            }
        }
    };

    /**
     * Creates a filter for Bluetooth action
     */
    private static IntentFilter makeBluetoothConnectionStateFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }


    /**
     * Listen for events related to Wireless interaction.
     * This will receive events related to Bluetooth connection to slave device and
     * BLE events related to interaction with ComDex device.
     */
    private final BroadcastReceiver mLEInteractionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ComDexManager.ACTION_GATT_CONNECT.equals(action)) {
                String address = intent.getStringExtra(GattManagerCallbacks.EXTRA_DEVICE_ADDRESS);
                // The address comes from the EXTRA_DEVICE_ADDRESS extra; getRemoteDevice throws
                // IllegalArgumentException for a malformed address.
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                //connect as Primary or CRDM device based on mode
                mComDexGattManager.connectBasedOnMode(device);
            }
            else if (ComDexManager.ACTION_GATT_DISCONNECT.equals(action)) {
                // An explicit disconnect request drops the ComDex link and any CDRM link with it.
                mComDexGattManager.disconnect();
                if(mCdrmGattManager != null){
                    mCdrmGattManager.disconnect();
                }
            }
            else if (ComDexManager.ACTION_GATT_DISCONNECTED.equals(action)) {
                // When the ComDex link reports it is gone, only the CDRM link is closed here; the
                // ComDex manager is left untouched.
                if(mCdrmGattManager != null){
                    mCdrmGattManager.disconnect();
                }
            }
            else
            if (ComDexManager.ACTION_GATT_DEVICE_READY.equals(action)) {
                // As soon as the ComDex device is ready, the first read is the
                // CDRM_CONNECTED_MAC_INFO characteristic on the ComDex service.
                mComDexGattManager.readCharacteristic(ComDexServiceAttributes.DORNEVIA_COMDEX,
                        ComDexCharacteristicAttributes.CDRM_CONNECTED_MAC_INFO);
            }
            else if (ComDexManager.ACTION_GATT_READ_CHARACTERISTIC.equals(action)) {
                String serviceUUID = intent.getStringExtra(GattManagerCallbacks.EXTRA_SERVICE_UUID);
                String characteristicUUID = intent.getStringExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID);

                mComDexGattManager.readCharacteristic(serviceUUID, characteristicUUID);
            }
            else if (ComDexManager.ACTION_GATT_WRITE_VALUE_CHARACTERISTIC.equals(action)) {
                String serviceUUID = intent.getStringExtra(GattManagerCallbacks.EXTRA_SERVICE_UUID);
                String characteristicUUID = intent.getStringExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID);
                // If the data extra is absent, 0 is written.
                int value = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                mComDexGattManager.writeCharacteristic(serviceUUID, characteristicUUID, value);
            }
            else if (ComDexManager.ACTION_GATT_WRITE_BYTE_VALUE_CHARACTERISTIC.equals(action)) {
                String serviceUUID = intent.getStringExtra(GattManagerCallbacks.EXTRA_SERVICE_UUID);
                String characteristicUUID = intent.getStringExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID);
                // getByteArrayExtra returns null when the extra is absent, and that null is passed
                // to the manager as is.
                byte[] value = intent.getByteArrayExtra(GattManagerCallbacks.EXTRA_DATA);
                mComDexGattManager.writeCharacteristic(serviceUUID, characteristicUUID, value);
            }
            else if (ComDexManager.ACTION_GATT_WRITE_MUTE_COMMANDS.equals(action)) {
                mComDexGattManager.writeMuteCommand();
            }


            // A separate if chain rather than an else branch, so every action is also tested
            // against the CDRM actions after the ComDex chain above.
            if (CDRMManager.ACTION_GATT_CONNECT.equals(action)) {
                // new Handler() binds to the looper of the thread running onReceive, which for a
                // receiver registered without a handler is the main thread; the connect therefore
                // runs after onReceive has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        String address = intent.getStringExtra(GattManagerCallbacks.EXTRA_DEVICE_ADDRESS);
                        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                        mCdrmGattManager.connect(device);
                    }
                });
            }
            else if (CDRMManager.ACTION_GATT_DISCONNECT.equals(action)) {
                if(mCdrmGattManager != null) {
                    mCdrmGattManager.disconnect();
                }
            }
            else if (CDRMManager.ACTION_GATT_READ_CHARACTERISTIC.equals(action)) {
                String serviceUUID = intent.getStringExtra(GattManagerCallbacks.EXTRA_SERVICE_UUID);
                String characteristicUUID = intent.getStringExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID);

                mCdrmGattManager.readCharacteristic(serviceUUID, characteristicUUID);
            }
            else if (CDRMManager.ACTION_GATT_WRITE_VALUE_CHARACTERISTIC.equals(action)) {
                String serviceUUID = intent.getStringExtra(GattManagerCallbacks.EXTRA_SERVICE_UUID);
                String characteristicUUID = intent.getStringExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID);
                // If the data extra is absent, 0 is written.
                int value = intent.getIntExtra(GattManagerCallbacks.EXTRA_DATA, 0);
                mCdrmGattManager.writeCharacteristic(serviceUUID, characteristicUUID, value);
            }
            else if (CDRMManager.ACTION_GATT_WRITE_BYTE_VALUE_CHARACTERISTIC.equals(action)) {
                String serviceUUID = intent.getStringExtra(GattManagerCallbacks.EXTRA_SERVICE_UUID);
                String characteristicUUID = intent.getStringExtra(GattManagerCallbacks.EXTRA_CHARACTERISTIC_UUID);
                byte[] value = intent.getByteArrayExtra(GattManagerCallbacks.EXTRA_DATA);
                mCdrmGattManager.writeCharacteristic(serviceUUID, characteristicUUID, value);
            }
        }
    };

    /**
     * Creates a filter for LE actions for ComDex and CDRM devices
     */
    private static IntentFilter makeLEInteractionFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // Each action handled in mLEInteractionReceiver must be listed here as well, or the
        // receiver never sees it.
        intentFilter.addAction(ComDexManager.ACTION_GATT_CONNECT);
        intentFilter.addAction(ComDexManager.ACTION_GATT_DISCONNECT);
        intentFilter.addAction(ComDexManager.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ComDexManager.ACTION_GATT_DEVICE_READY);
        intentFilter.addAction(ComDexManager.ACTION_GATT_READ_CHARACTERISTIC);
        intentFilter.addAction(ComDexManager.ACTION_GATT_WRITE_VALUE_CHARACTERISTIC);
        intentFilter.addAction(ComDexManager.ACTION_GATT_WRITE_BYTE_VALUE_CHARACTERISTIC);
        intentFilter.addAction(ComDexManager.ACTION_GATT_WRITE_MUTE_COMMANDS);

        //add CDRM actions
        intentFilter.addAction(CDRMManager.ACTION_GATT_CONNECT);
        intentFilter.addAction(CDRMManager.ACTION_GATT_DISCONNECT);
        intentFilter.addAction(CDRMManager.ACTION_GATT_READ_CHARACTERISTIC);
        intentFilter.addAction(CDRMManager.ACTION_GATT_WRITE_VALUE_CHARACTERISTIC);
        intentFilter.addAction(CDRMManager.ACTION_GATT_WRITE_BYTE_VALUE_CHARACTERISTIC);
        return intentFilter;
    }


    /**
     * Listen for events related to App interaction.
     * Starts or stops foreground mode depending on the application state
     * and passes the state on to the ComDex manager.
     */
    private final BroadcastReceiver mAppConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ComDexManager.ACTION_APPLICATION_STATE_CHANGED.equals(action)) {
                // The state arrives as a Parcelable extra of the ApplicationState enum and selects
                // the branch below.
                ApplicationState state = intent.getParcelableExtra(GattManagerCallbacks.EXTRA_APPLICATION_STATE);
                switch (state) {
                    // Both usable states promote the service to foreground so the system treats it
                    // as a foreground service.
                    case REEDY_TO_USE:
                    case ALLOW_ONLY_STATUS:
                        logMessage("BLUETOOTH SERVICE:START FOREGROUND");
                        Notification startNotification = notificationController.getStartNotification();
                        // Without a start notification the service stays in the background.
                        if (startNotification != null) {
                            // The first argument is the id the notification is posted under;
                            // Android requires it to be non-zero.
                            startForeground(7, startNotification);
                        }
                        break;

                    case CONNECTION_CLOSED:
                        logMessage("BLUETOOTH SERVICE:STOP FOREGROUND");
                        // Passing true also removes the foreground notification.
                        stopForeground(true);
                        break;
                }
                //let comdex manager monitor the state
                mComDexGattManager.onAppStatusChange(state);
            }

        }
    };

    /**
     * Creates a filter for App action
     */
    private static IntentFilter makeAppConnectionStateFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ComDexManager.ACTION_APPLICATION_STATE_CHANGED);
        return intentFilter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logMessage("BLUETOOTH SERVICE:onCreate");
        // initialize runs before the receivers are registered because their handlers call into the
        // GATT managers it creates.
        initialize();
        registerAppReceiver(mLEInteractionReceiver, makeLEInteractionFilter());
        registerAppReceiver(mAppConnectionStateReceiver, makeAppConnectionStateFilter());
        // The adapter state broadcast comes from the system, so it uses the plain overload rather
        // than registerAppReceiver.
        registerReceiver(mBluetoothConnectionStateReceiver, makeBluetoothConnectionStateFilter());
        //intiate notification
        notificationController = NotificationController.getInstance(this);
        notificationController.enableNotification();
    }

    @Override
    public void onDestroy() {
        // Each receiver registered in onCreate is removed here; unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        unregisterReceiver(mLEInteractionReceiver);
        unregisterReceiver(mAppConnectionStateReceiver);
        unregisterReceiver(mBluetoothConnectionStateReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logMessage("BLUETOOTH SERVICE:onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    /**
     * Initialize the {@link BluetoothManager} and {@link BluetoothAdapter}.
     */
    public boolean initialize() {
        boolean success = true;
        /* Get a reference to BluetoothAdapter through
         * BluetoothManager.
         */
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "BLUETOOTH MANAGER:UNABLE TO INITIALIZE");
                // Returning here leaves the adapter and both GATT managers null.
                return false;
            }
        }

        // The adapter is fetched again on every call, even when the manager is already cached.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "BLUETOOTH ADAPTER:UNABLE TO OBTAIN");
            // Without an adapter neither GATT manager is created, and the method reports false.
            success = false;
        }
        else {
            mComDexGattManager = new ComDexGattManager(ComDexGattService.this);
            mCdrmGattManager = new CDRMGattManager(ComDexGattService.this);
            // Only the singleton is obtained here; the returned instance is not kept.
            BluetoothProfileHelper.getInstance();
        }
        return success;
    }



    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away
            // from this receiver.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // before Android 13 only senders holding this signature permission, i.e. this app, reach it
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private void logMessage(String message) {
        // All service status lines go to logcat at info level under the class-name tag.
        Log.i(TAG, message);
    }

}
