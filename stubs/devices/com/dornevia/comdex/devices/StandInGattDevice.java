package com.dornevia.comdex.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN, not a real device: the GATT side of a Bluetooth LE peripheral, acted out with
 * Robolectric's Bluetooth shadows (test source root only). It keeps its own value per
 * characteristic; each connection the app opens (connectGatt) is answered a moment later on the
 * main looper and shows the services; reads answer the stored value; a successful write stores
 * the value, is logged, and a characteristic the app subscribed to is notified back with it;
 * change() is the device changing a value by itself (notified when subscribed); dropLink() is a
 * link loss.
 *
 * For tests: value(uuid), writes(uuid), lastWrite(uuid), change(uuid, ...), remove(uuid),
 * dropLink(), isConnected(), gatt(), device(). UUIDs are the app's lowercase strings.
 */
public abstract class StandInGattDevice {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    protected static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    protected static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final BluetoothDevice device;
    private final Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Map<UUID, byte[]> values = new HashMap<>();
    private final Map<UUID, List<byte[]>> writes = new HashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private boolean connected;

    protected StandInGattDevice(String address, String name, int type) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(type);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Adds a characteristic (and its service when new) holding the given value. */
    protected void add(String service, String characteristic, int properties, byte[] value) {
        UUID serviceUuid = UUID.fromString(service);
        BluetoothGattService gattService = services.get(serviceUuid);
        if (gattService == null) {
            gattService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.put(serviceUuid, gattService);
        }
        UUID uuid = UUID.fromString(characteristic);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        gattService.addCharacteristic(c);
        characteristics.put(uuid, c);
        values.put(uuid, value);
    }

    protected static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    public BluetoothDevice device() {
        return device;
    }

    /** The connection the app opened last (null before any); for shadow settings in tests. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The value the device holds now. */
    public byte[] value(String characteristic) {
        byte[] value = values.get(UUID.fromString(characteristic));
        return value == null ? null : value.clone();
    }

    /** Every value the app wrote to this characteristic, oldest first. */
    public List<byte[]> writes(String characteristic) {
        List<byte[]> list = writes.get(UUID.fromString(characteristic));
        return list == null ? new ArrayList<byte[]>() : new ArrayList<>(list);
    }

    /** The last value the app wrote to this characteristic, or null. */
    public byte[] lastWrite(String characteristic) {
        List<byte[]> list = writes(characteristic);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The device changes a value by itself; notified to the app when it subscribed. */
    public void change(String characteristic, byte[] value) {
        UUID uuid = UUID.fromString(characteristic);
        values.put(uuid, value.clone());
        if (connected && subscribed.contains(uuid)) {
            BluetoothGattCharacteristic c = characteristics.get(uuid);
            c.setValue(value.clone());
            appCallback.onCharacteristicChanged(gatt, c, value.clone());
        }
    }

    public void change(String characteristic, int value) {
        change(characteristic, bytes(value));
    }

    /** Takes a characteristic away (before connecting), as a device without it would be. */
    public void remove(String characteristic) {
        UUID uuid = UUID.fromString(characteristic);
        BluetoothGattCharacteristic c = characteristics.remove(uuid);
        values.remove(uuid);
        if (c != null) {
            c.getService().getCharacteristics().remove(c);
        }
    }

    /** The link drops without the app asking (out of range, switched off). */
    public void dropLink() {
        if (connected) {
            connected = false;
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void onNewGattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        subscribed.clear();
        for (BluetoothGattService service : services.values()) {
            shadow.addDiscoverableService(service);
        }
        for (Map.Entry<UUID, BluetoothGattCharacteristic> entry : characteristics.entrySet()) {
            entry.getValue().setValue(values.get(entry.getKey()).clone());
            if ((entry.getValue().getProperties() & NOTIFY) != 0) {
                shadow.allowCharacteristicNotification(entry.getValue());
            }
        }
        gatt = newGatt;
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Link(appCallback));
        handler.post(() -> {
            if (gatt == newGatt && !shadow.isClosed()) {
                connected = true;
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    /** What the device does after a write; by default a subscribed characteristic notifies it back. */
    protected void onWritten(UUID uuid, byte[] value) {
        if (subscribed.contains(uuid)) {
            change(uuid.toString(), value);
        }
    }

    /** Stands between the shadow and the app's callback: the device's side of each exchange. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                subscribed.clear();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] stored = values.get(c.getUuid());
            c.setValue(stored.clone());
            app.onCharacteristicRead(g, c, stored.clone(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            c.setValue(values.get(c.getUuid()).clone());
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            values.put(c.getUuid(), value);
            writes.computeIfAbsent(c.getUuid(), k -> new ArrayList<>()).add(value);
            StringBuilder hex = new StringBuilder();
            for (byte b : value) {
                hex.append(String.format(" %02x", b));
            }
            Log.i(StandInGattDevice.this.getClass().getSimpleName(), "received " + c.getUuid() + ":" + hex);
            app.onCharacteristicWrite(g, c, status);
            onWritten(c.getUuid(), value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CLIENT_CHARACTERISTIC_CONFIG.equals(d.getUuid())) {
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    subscribed.remove(d.getCharacteristic().getUuid());
                } else {
                    subscribed.add(d.getCharacteristic().getUuid());
                }
            }
            app.onDescriptorWrite(g, d, status);
        }
    }
}
