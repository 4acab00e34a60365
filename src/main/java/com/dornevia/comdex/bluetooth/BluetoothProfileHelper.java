/*
 * Keeps proxies for the A2DP and headset Bluetooth profiles and uses them to connect a device on
 * both profiles or to check whether either profile has it connected. The lazily created
 * singleton's constructor asks the adapter for both proxies. The proxies arrive later through the
 * two listeners, which set and clear the shared fields. Until a proxy has arrived, connect calls
 * through it are logged and dropped, and the connection check treats that profile as not
 * connected, so getInstance should run well before first use.
 */
package com.dornevia.comdex.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.dornevia.comdex.ComDexApplication;

import java.lang.reflect.Method;
import java.util.List;

public class BluetoothProfileHelper {

    private static BluetoothProfileHelper instance = null;
    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothProfileHelper() {
        final BluetoothManager bluetoothManager = (BluetoothManager) ComDexApplication.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Field initializers run before this constructor body, so both listeners already exist
        // here even though they are declared further down. getProfileProxy returns before the
        // proxy is available and delivers it through the listener.
        mBluetoothAdapter.getProfileProxy(ComDexApplication.getAppContext(), mA2dpProfileListener, BluetoothProfile.A2DP);
        mBluetoothAdapter.getProfileProxy(ComDexApplication.getAppContext(), mHeadsetProfileListener, BluetoothProfile.HEADSET);
    }

    public static BluetoothProfileHelper getInstance() {
        if (instance == null) {
            instance = new BluetoothProfileHelper();
        }
        return instance;
    }

    /**
     * Each proxy is null until its onServiceConnected call and again after onServiceDisconnected;
     * every user must allow for that.
     */
    private BluetoothA2dp bluetoothA2dp;
    private BluetoothHeadset bluetoothHeadset;

    private BluetoothProfile.ServiceListener mA2dpProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Each listener checks the profile id so it only ever stores the proxy type it casts
            // to.
            if (profile == BluetoothProfile.A2DP) {
                bluetoothA2dp = (BluetoothA2dp) proxy;
            }

        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                bluetoothA2dp = null;
            }
        }
    };

    private BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                bluetoothHeadset = (BluetoothHeadset) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                bluetoothHeadset = null;
            }
        }
    };

    private void connectA2dpProfile(BluetoothDevice bluetoothDevice) {
        // If bluetoothA2dp is still null, getClass throws NullPointerException, which this catch
        // logs, so the connect silently does nothing; a missing or inaccessible method ends the
        // same way.
        try {
            // connect() is hidden from the public API, so it is called via reflection
            Method method = bluetoothA2dp.getClass().getMethod("connect", BluetoothDevice.class);
            method.invoke(bluetoothA2dp, bluetoothDevice);
        } catch (Exception e) {
            Log.d("BluetoothProfileHelper", e.toString());
        }

    }

    private void connectHeadsetProfile(BluetoothDevice bluetoothDevice) {
        try {
            Method method = bluetoothHeadset.getClass().getMethod("connect", BluetoothDevice.class);
            method.invoke(bluetoothHeadset, bluetoothDevice);
        } catch (Exception e) {
            Log.d("BluetoothProfileHelper", e.toString());
        }

    }

    public void enableComDexProfiles(BluetoothDevice bluetoothDevice) {
        // The two connects are independent: a failure in the A2DP one is caught inside it, so the
        // headset connect still runs.
        this.connectA2dpProfile(bluetoothDevice);
        this.connectHeadsetProfile(bluetoothDevice);
    }

    /**
     * Check if a bluetooth classic connection for the A2DP or headset profile is established for the given bluetooth device
     *
     * @param address The address of the bluetooth device
     * @return Boolean True or False if a connection is established
     */
    public boolean isDeviceClassicConnected(String address) {
        // is A2DP Connected
        BluetoothDevice matchedDevice = null;
        // Each flag stays false when its proxy is null, so an unbound profile counts as not
        // connected.
        boolean isA2DPConnected = false;
        boolean isHeadsetConnected = false;
        if (bluetoothA2dp != null) {
            List<BluetoothDevice> devices = bluetoothA2dp.getConnectedDevices();
            for (BluetoothDevice bluetoothDevice : devices) {
                // Exact string comparison, so the address must use the same case as
                // BluetoothDevice.getAddress, which returns uppercase hex.
                if (bluetoothDevice.getAddress().equals(address)) {
                    matchedDevice = bluetoothDevice;
                    break;
                }
            }
            if (matchedDevice != null) {
                // getConnectedDevices already lists connected devices; the state is read again for
                // the matched device before the flag is set.
                int connectionState = bluetoothA2dp.getConnectionState(matchedDevice);
                if (BluetoothProfile.STATE_CONNECTED == connectionState) {
                    isA2DPConnected = true;
                }
            }
        }

        // is Headset Connected
        matchedDevice = null;
        if (bluetoothHeadset != null) {

            List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
            for (BluetoothDevice bluetoothDevice : devices) {
                if (bluetoothDevice.getAddress().equals(address)) {
                    matchedDevice = bluetoothDevice;
                    break;
                }
            }

            if (matchedDevice != null) {
                int connectionState = bluetoothHeadset.getConnectionState(matchedDevice);
                if (BluetoothProfile.STATE_CONNECTED == connectionState) {
                    isHeadsetConnected = true;
                }
            }
        }

        // True when either profile reports the device connected; for example, a device connected
        // only for headset audio still returns true.
        return (isA2DPConnected || isHeadsetConnected) ? true : false;
    }
}
