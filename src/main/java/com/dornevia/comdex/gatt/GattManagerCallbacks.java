/*
 * Turns GATT manager events into Android broadcasts: each IGattManagerCallbacks method builds an
 * Intent whose action comes from the strings given to the constructor, adds that event's extras,
 * and sends it through the stored Context. Receivers tell events apart by action and read details
 * through the public EXTRA_ keys. Beyond the Context and the action strings the object keeps no
 * state, so the callbacks may arrive in any order.
 */
package com.dornevia.comdex.gatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

public class GattManagerCallbacks implements IGattManagerCallbacks {

    /**
     * Default action strings; the constructor replaces every one with its matching argument, so
     * receivers must filter on the actions the caller passed in, not on these literals.
     */
    private String ACTION_GATT_SERVICES_DISCOVERED = "com.dornevia.comdex.gatt.ACTION_GATT_SERVICES_DISCOVERED";
    private String ACTION_GATT_BOND_STATE = "com.dornevia.comdex.gatt.ACTION_GATT_BOND_STATE";
    private String ACTION_GATT_ERROR = "com.dornevia.comdex.gatt.ACTION_GATT_ERROR";
    private String ACTION_GATT_CONNECTING = "com.dornevia.comdex.gatt.ACTION_GATT_CONNECTING";
    private String ACTION_GATT_CONNECTED = "com.dornevia.comdex.gatt.ACTION_GATT_CONNECTED";
    private String ACTION_GATT_DISCONNECTING = "com.dornevia.comdex.gatt.ACTION_GATT_DISCONNECTING";
    private String ACTION_GATT_DISCONNECTED = "com.dornevia.comdex.gatt.ACTION_GATT_DISCONNECTED";
    private String ACTION_GATT_LINK_LOSS = "com.dornevia.comdex.gatt.ACTION_GATT_LINK_LOSS";
    private String ACTION_GATT_DEVICE_READY = "com.dornevia.comdex.gatt.ACTION_GATT_DEVICE_READY";
    private String ACTION_GATT_BATTERY_LEVEL = "com.dornevia.comdex.gatt.ACTION_GATT_BATTERY_LEVEL";

    public static final String EXTRA_DATA = "com.dornevia.comdex.bluetooth.gatt.EXTRA_DATA";

    public final static String EXTRA_DEVICE_ADDRESS = "com.dornevia.comdex.gatt.EXTRA_DEVICE_ADDRESS";
    public final static String EXTRA_DEVICE_NAME = "com.dornevia.comdex.gatt.EXTRA_DEVICE_NAME";
    public final static String EXTRA_SERVICE_UUID = "com.dornevia.comdex.gatt.EXTRA_SERVICE_UUID";
    public final static String EXTRA_CHARACTERISTIC_UUID = "com.dornevia.comdex.gatt.EXTRA_CHARACTERISTIC_UUID";
    public final static String EXTRA_BOND_STATE = "com.dornevia.comdex.gatt.EXTRA_BOND_STATE";
    public static final String EXTRA_ERROR_CODE = "com.dornevia.comdex.gatt.EXTRA_ERROR_CODE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dornevia.comdex.gatt.EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_APPLICATION_STATE = "com.dornevia.comdex.gatt.EXTRA_APPLICATION_STATE";

    /**
     * Both flags travel on the services-discovered action: primary is true for a supported device
     * and false for an unsupported one, and secondary reports whether optional services were
     * found.
     */
    public static final String EXTRA_SERVICE_PRIMARY = "com.dornevia.comdex.gatt.EXTRA_SERVICE_PRIMARY";
    public static final String EXTRA_SERVICE_SECONDARY = "com.dornevia.comdex.gatt.EXTRA_SERVICE_SECONDARY";

    /**
     * Every broadcast takes its sender and, for the connect events, its package name from this
     * Context.
     */
    protected Context mContext;

    /**
     * The ten action arguments map in order onto the action fields; since all are plain strings,
     * passing two out of order swaps which event a receiver sees.
     */
    public GattManagerCallbacks(Context context,
                                String serviceDiscoveredAction,
                                String bondStateAction,
                                String errorAction,
                                String connectingAction,
                                String connectedAction,
                                String disconnectingAction,
                                String disconnectedAction,
                                String linkLossAction,
                                String deviceReadyAction,
                                String batteryLevelAction) {
        this.mContext = context;
        this.ACTION_GATT_SERVICES_DISCOVERED = serviceDiscoveredAction;
        this.ACTION_GATT_BOND_STATE = bondStateAction;
        this.ACTION_GATT_ERROR = errorAction;
        this.ACTION_GATT_CONNECTING = connectingAction;
        this.ACTION_GATT_CONNECTED = connectedAction;
        this.ACTION_GATT_DISCONNECTING = disconnectingAction;
        this.ACTION_GATT_DISCONNECTED = disconnectedAction;
        this.ACTION_GATT_LINK_LOSS = linkLossAction;
        this.ACTION_GATT_DEVICE_READY = deviceReadyAction;
        this.ACTION_GATT_BATTERY_LEVEL = batteryLevelAction;
    }

    @Override
    public void onDeviceConnecting(String deviceAddress, String deviceName) {
        // Carries the device address and name so a receiver can tell which device is connecting.
        final Intent broadcast = new Intent(ACTION_GATT_CONNECTING);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        broadcast.putExtra(EXTRA_DEVICE_NAME, deviceName);
        // setPackage limits delivery to receivers inside this app's own package.
        broadcast.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceConnected(String deviceAddress, String deviceName) {
        final Intent broadcast = new Intent(ACTION_GATT_CONNECTED);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        broadcast.putExtra(EXTRA_DEVICE_NAME, deviceName);
        broadcast.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceDisconnecting() {
        // Sent with no extras, so receivers learn only that a disconnect has started.
        final Intent broadcast = new Intent(ACTION_GATT_DISCONNECTING);
        mContext.sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceDisconnected() {
        final Intent broadcast = new Intent(ACTION_GATT_DISCONNECTED);
        mContext.sendBroadcast(broadcast);
    }

    @Override
    public void onLinklossOccur() {
        final Intent broadcast = new Intent(ACTION_GATT_LINK_LOSS);
        mContext.sendBroadcast(broadcast);
    }

    @Override
    public void onServicesDiscovered(boolean optionalServicesFound) {
        final Intent broadcast = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
        // Primary is always true on this path; a receiver that sees false on the same action got
        // onDeviceNotSupported instead.
        broadcast.putExtra(EXTRA_SERVICE_PRIMARY, true);
        broadcast.putExtra(EXTRA_SERVICE_SECONDARY, optionalServicesFound);
        mContext.sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceReady() {
        final Intent broadcast = new Intent(ACTION_GATT_DEVICE_READY);
        mContext.sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceNotSupported() {
        // Reuses the services-discovered action instead of a separate one, so an unsupported
        // device appears as both service flags false.
        final Intent broadcast = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
        broadcast.putExtra(EXTRA_SERVICE_PRIMARY, false);
        broadcast.putExtra(EXTRA_SERVICE_SECONDARY, false);
        mContext.sendBroadcast(broadcast);
    }

    @Override
    public void onBondingRequired() {
        final Intent broadcast = new Intent(ACTION_GATT_BOND_STATE);
        // Uses the framework BluetoothDevice bond constants, BOND_BONDING here and BOND_BONDED in
        // onBonded, so receivers can compare the extra directly with platform bond states.
        broadcast.putExtra(EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING);
        mContext.sendBroadcast(broadcast);

    }

    @Override
    public void onBonded() {
        final Intent broadcast = new Intent(ACTION_GATT_BOND_STATE);
        broadcast.putExtra(EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        mContext.sendBroadcast(broadcast);
    }

    @Override
    public void onError(String message, int errorCode) {
        // The message and the numeric code are both attached; the code is passed on unchanged.
        final Intent broadcast = new Intent(ACTION_GATT_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
        mContext.sendBroadcast(broadcast);
    }
}
