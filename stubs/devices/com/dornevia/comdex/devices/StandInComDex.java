package com.dornevia.comdex.devices;

import static com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes.ACTIVATE_APP;
import static com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes.BATTERY_LEVEL;
import static com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes.BOOST_MEDIA_VOLUME;
import static com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes.CDRM_CONNECTED_MAC_INFO;
import static com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes.CDRM_CONNECTED_NAME_INFO;
import static com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes.CHARGING_STATUS;
import static com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes.CURRENT_PROFILE;
import static com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes.ENHANCE_SPEECH_PROGRAM;
import static com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes.MICROPHONE_CONTROL;
import static com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes.NECKLOOP_STATUS;
import static com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes.PI_COMMAND;
import static com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes.SERIAL_NUMBER_STRING;
import static com.dornevia.comdex.gatt.comdex.ComDexCharacteristicAttributes.SOFTWARE_REVISION_STRING;
import static com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes.BATTERY_SERVICE;
import static com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes.DEVICE_INFORMATION;
import static com.dornevia.comdex.gatt.comdex.ComDexServiceAttributes.DORNEVIA_COMDEX;
import static com.dornevia.comdex.model.DeviceModeRequest.BLE;
import static com.dornevia.comdex.model.DeviceModeRequest.BLE_Reb;
import static com.dornevia.comdex.model.DeviceModeRequest.BR_EDR;
import static com.dornevia.comdex.model.DeviceModeRequest.BR_EDR_Reb;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN, not a real device: the COM-DEX as Robolectric's shadows let it act (test source
 * root only). Paired, A2DP/HFP connected and BLE-advertising are set up by StandInDevices; this
 * class is its GATT side (StandInGattDevice): the vendor service (profile Idle, neckloop closed,
 * not charging, microphone on, boost and enhance speech off, the PI command channel and the
 * address of the CDRM it is paired with), device information (serial, firmware) and battery.
 * Its GATT side answers over LE and BR/EDR alike. It also answers the app's connection-mode
 * requests over the headset profile (StandInHeadset) and keeps its mode: BLE (the start), where
 * it advertises over BLE, or BR/EDR, where it does not.
 *
 * For tests, besides StandInGattDevice's calls: reportCdrm(address or null), setBrEdrMode(on),
 * isInBrEdrMode(), modeRequests(), and the constants ADDRESS, NAME, SERIAL, FIRMWARE, BATTERY.
 */
public class StandInComDex extends StandInGattDevice {

    public static final String ADDRESS = "C0:DE:C0:00:00:01";
    public static final String NAME = "COM-DEX 0001";
    public static final String SERIAL = "CDX0001";
    public static final String FIRMWARE = "1.4.7";
    public static final int BATTERY = 80;

    private final List<String> modeRequests = new ArrayList<>();
    private boolean brEdrMode;

    public StandInComDex(String cdrmAddress) {
        super(ADDRESS, NAME, BluetoothDevice.DEVICE_TYPE_DUAL);
        add(DORNEVIA_COMDEX, ACTIVATE_APP, NOTIFY, bytes(0));
        add(DORNEVIA_COMDEX, MICROPHONE_CONTROL, WRITE | NOTIFY, bytes(1));
        add(DORNEVIA_COMDEX, NECKLOOP_STATUS, READ | NOTIFY, bytes(1));
        add(DORNEVIA_COMDEX, CURRENT_PROFILE, READ | NOTIFY, bytes(1));
        add(DORNEVIA_COMDEX, CHARGING_STATUS, READ | NOTIFY, bytes(0));
        add(DORNEVIA_COMDEX, PI_COMMAND, WRITE, new byte[0]);
        add(DORNEVIA_COMDEX, CDRM_CONNECTED_NAME_INFO, READ | NOTIFY, new byte[0]);
        add(DORNEVIA_COMDEX, CDRM_CONNECTED_MAC_INFO, READ | NOTIFY, new byte[0]);
        add(DORNEVIA_COMDEX, BOOST_MEDIA_VOLUME, READ | WRITE | NOTIFY, bytes(0));
        add(DORNEVIA_COMDEX, ENHANCE_SPEECH_PROGRAM, READ | WRITE, bytes(0));
        add(DEVICE_INFORMATION, SERIAL_NUMBER_STRING, READ, SERIAL.getBytes(StandardCharsets.UTF_8));
        add(DEVICE_INFORMATION, SOFTWARE_REVISION_STRING, READ, FIRMWARE.getBytes(StandardCharsets.UTF_8));
        add(BATTERY_SERVICE, BATTERY_LEVEL, READ, bytes(BATTERY));
        reportCdrm(cdrmAddress);
    }

    /** The CDRM the COM-DEX is paired with now (six address bytes), or none (null: empty value). */
    public void reportCdrm(String cdrmAddress) {
        byte[] mac = new byte[0];
        String name = "";
        if (cdrmAddress != null) {
            String[] parts = cdrmAddress.split(":");
            mac = new byte[parts.length];
            for (int i = 0; i < parts.length; i++) {
                mac[i] = (byte) Integer.parseInt(parts[i], 16);
            }
            name = StandInCdrm.NAME;
        }
        change(CDRM_CONNECTED_NAME_INFO, name.getBytes(StandardCharsets.UTF_8));
        change(CDRM_CONNECTED_MAC_INFO, mac);
    }

    /**
     * A result code from the app over the headset profile: "+ANDROID" with "WDXAPP:0" to
     * "WDXAPP:4" (BLE, BR_EDR, BLE_Reb, BR_EDR_Reb, BLE_Adv). It is logged; while bonded the
     * device takes the mode asked for (BLE_Adv changes nothing) and confirms with "+WDXAPP" "CMR"
     * under its company id (0x55).
     */
    void receiveResultCode(String command, String arg) {
        Log.i(getClass().getSimpleName(), "received " + command + " " + arg);
        modeRequests.add(arg);
        if (device().getBondState() != BluetoothDevice.BOND_BONDED) {
            return;
        }
        if (BR_EDR.getValue().equals(arg) || BR_EDR_Reb.getValue().equals(arg)) {
            setBrEdrMode(true);
        } else if (BLE.getValue().equals(arg) || BLE_Reb.getValue().equals(arg)) {
            setBrEdrMode(false);
        }
        handler.post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                        .addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "." + 0x55)
                        .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD, "+WDXAPP")
                        .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, "CMR")
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device())));
    }

    /** BR/EDR mode (true): it stops advertising over BLE; BLE mode (false): it advertises again. */
    public void setBrEdrMode(boolean on) {
        brEdrMode = on;
        StandInDevices.advertise(!on);
    }

    public boolean isInBrEdrMode() {
        return brEdrMode;
    }

    /** The mode arguments ("WDXAPP:n") the app sent, oldest first. */
    public List<String> modeRequests() {
        return new ArrayList<>(modeRequests);
    }
}
