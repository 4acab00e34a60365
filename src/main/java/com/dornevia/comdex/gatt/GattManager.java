package com.dornevia.comdex.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dornevia.comdex.model.DeviceConnectionModeHandler;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Base of the device managers: owns one GATT link and runs its requests one at a time. The
 * subclass supplies the callback (which requests to queue once the services are known and how to
 * read the answers); events go to mCallbacks. Every GATT callback is handed to the main thread,
 * where the receivers that add requests also run.
 */
public abstract class GattManager<E extends IGattManagerCallbacks> {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected String TAG = GattManager.class.getSimpleName();
    protected final Context mContext;
    protected E mCallbacks;
    protected BluetoothGatt mBluetoothGatt;
    protected final Handler mHandler;

    /** The initGatt batch of the current connection; null once it has drained. */
    private Queue<Request> mInitQueue;
    private final Queue<Request> mTaskQueue = new LinkedList<Request>();
    private boolean mOperationInProgress;
    private boolean mConnecting;
    private boolean mConnected;
    private boolean mUserDisconnected;

    public GattManager(final Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void setGattCallbacks(final E callbacks) {
        mCallbacks = callbacks;
    }

    protected abstract BleManagerGattCallback getGattCallback();

    public boolean shouldAutoConnect() {
        return false;
    }

    public void connect(final BluetoothDevice device) {
        connect(device, BluetoothDevice.TRANSPORT_AUTO);
    }

    /**
     * The stored connection mode tells the link the device was put on (DeviceModeRequest BLE or
     * BR_EDR): blue mode connects over LE, green mode over BR/EDR, no mode lets the stack choose.
     */
    public void connectBasedOnMode(final BluetoothDevice device) {
        if (DeviceConnectionModeHandler.isBlueMode()) {
            connect(device, BluetoothDevice.TRANSPORT_LE);
        } else if (DeviceConnectionModeHandler.isGreenMode()) {
            connect(device, BluetoothDevice.TRANSPORT_BREDR);
        } else {
            connect(device);
        }
    }

    private void connect(final BluetoothDevice device, final int transport) {
        if (mConnected) {
            return;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mUserDisconnected = false;
        mConnecting = true;
        mCallbacks.onDeviceConnecting(device.getAddress(), device.getName());
        logMessage("CONNECTING TO " + device.getAddress());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(mContext, shouldAutoConnect(), getGattCallback(), transport);
        } else {
            mBluetoothGatt = device.connectGatt(mContext, shouldAutoConnect(), getGattCallback());
        }
    }

    /**
     * Ends the link, or the attempt to make one. A second call before the link is down does
     * nothing.
     */
    public void disconnect() {
        if (mUserDisconnected || (!mConnected && !mConnecting)) {
            return;
        }
        mUserDisconnected = true;
        if (mConnected) {
            mCallbacks.onDeviceDisconnecting();
            mBluetoothGatt.disconnect();
        } else {
            // An attempt still pending gets no callback when cancelled.
            mBluetoothGatt.disconnect();
            onLinkDown(false);
        }
    }

    /** Queues a request for the connected device; requests made while not connected are dropped. */
    public void addRequest(final Request request) {
        if (!mConnected) {
            logMessage("NOT CONNECTED, REQUEST DROPPED");
            return;
        }
        mTaskQueue.add(request);
        if (!mOperationInProgress) {
            nextRequest();
        }
    }

    protected void logMessage(final String message) {
        Log.i(TAG, message);
    }

    /**
     * Starts the next request: the initGatt batch first, then the others in the order they were
     * added. A request whose characteristic is missing is skipped; one the stack refuses is
     * reported. When the batch has drained, the device is ready (once per connection).
     */
    private void nextRequest() {
        mOperationInProgress = true;
        while (mConnected) {
            Request request = (mInitQueue != null) ? mInitQueue.poll() : null;
            if (request == null && mInitQueue != null) {
                mInitQueue = null;
                getGattCallback().onDeviceReady();
                continue;
            }
            if (request == null) {
                request = mTaskQueue.poll();
            }
            if (request == null) {
                break;
            }
            if (request.characteristic == null) {
                continue;
            }
            if (execute(request)) {
                return;
            }
            mCallbacks.onError("Error on starting " + request.type + " request", BluetoothGatt.GATT_FAILURE);
        }
        mOperationInProgress = false;
    }

    private boolean execute(final Request request) {
        final BluetoothGattCharacteristic characteristic = request.characteristic;
        switch (request.type) {
            case READ:
                return mBluetoothGatt.readCharacteristic(characteristic);
            case WRITE:
                characteristic.setValue(request.value);
                return mBluetoothGatt.writeCharacteristic(characteristic);
            default:
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor == null || !mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                    return false;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /** Clears the queue, closes the link and tells the callbacks; link loss only for a lost link. */
    private void onLinkDown(final boolean wasConnected) {
        final boolean linkLoss = wasConnected && !mUserDisconnected;
        mConnected = false;
        mConnecting = false;
        mInitQueue = null;
        mTaskQueue.clear();
        mOperationInProgress = false;
        mBluetoothGatt.close();
        getGattCallback().onDeviceDisconnected();
        mCallbacks.onDeviceDisconnected();
        if (linkLoss) {
            mCallbacks.onLinklossOccur();
        }
    }

    public static class Request {
        private enum Type {READ, WRITE, ENABLE_NOTIFICATIONS}

        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;

        private Request(final Type type, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
        }

        public static Request newReadRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.READ, characteristic, null);
        }

        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value) {
            return new Request(Type.WRITE, characteristic, value);
        }

        public static Request newEnableNotificationsRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_NOTIFICATIONS, characteristic, null);
        }
    }

    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /** The requests to run once the required services are found. */
        protected abstract Queue<Request> initGatt(BluetoothGatt gatt);

        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        protected abstract void onDeviceDisconnected();

        protected abstract void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        protected abstract void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        protected abstract void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        protected void onDeviceReady() {
            mCallbacks.onDeviceReady();
        }

        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        if (mConnecting) {
                            mConnecting = false;
                            mConnected = true;
                            final BluetoothDevice device = gatt.getDevice();
                            mCallbacks.onDeviceConnected(device.getAddress(), device.getName());
                            gatt.discoverServices();
                        }
                    } else if ((status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED)
                            && (mConnected || mConnecting)) {
                        logMessage("LINK DOWN, STATUS " + status);
                        onLinkDown(mConnected);
                    }
                }
            });
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt || !mConnected) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        mCallbacks.onError("Error on discovering services", status);
                    } else if (isRequiredServiceSupported(gatt)) {
                        mCallbacks.onServicesDiscovered(false);
                        mInitQueue = initGatt(gatt);
                        if (!mOperationInProgress) {
                            nextRequest();
                        }
                    } else {
                        mCallbacks.onDeviceNotSupported();
                        disconnect();
                    }
                }
            });
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            onRequestDone(gatt, status, "Error on reading characteristic", new Runnable() {
                @Override
                public void run() {
                    onCharacteristicRead(gatt, characteristic);
                }
            });
        }

        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            onRequestDone(gatt, status, "Error on writing characteristic", new Runnable() {
                @Override
                public void run() {
                    onCharacteristicWrite(gatt, characteristic);
                }
            });
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            onRequestDone(gatt, status, "Error on writing descriptor", null);
        }

        /**
         * On the main thread: a request of this link has ended; on success the subclass reads the
         * answer (onSuccess may be null), otherwise the error is reported; then the next one runs.
         */
        private void onRequestDone(final BluetoothGatt gatt, final int status, final String error, final Runnable onSuccess) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt || !mConnected) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        mCallbacks.onError(error, status);
                    } else if (onSuccess != null) {
                        onSuccess.run();
                    }
                    nextRequest();
                }
            });
        }

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt || !mConnected) {
                        return;
                    }
                    onCharacteristicNotified(gatt, characteristic);
                }
            });
        }
    }
}
