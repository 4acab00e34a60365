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

import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;

/**
 * STAND-IN, not a real device: the COM-DEX as Robolectric's shadows let it act (test source
 * root only). Paired, A2DP/HFP connected and BLE-advertising are set up by StandInDevices; this
 * class is its GATT side (StandInGattDevice): the vendor service (profile Idle, neckloop closed,
 * not charging, microphone on, boost and enhance speech off, the PI command channel and the
 * address of the CDRM it is paired with), device information (serial, firmware) and battery.
 *
 * For tests, besides StandInGattDevice's calls: reportCdrm(address or null), and the constants
 * ADDRESS, NAME, SERIAL, FIRMWARE, BATTERY.
 */
public class StandInComDex extends StandInGattDevice {

    public static final String ADDRESS = "C0:DE:C0:00:00:01";
    public static final String NAME = "COM-DEX 0001";
    public static final String SERIAL = "CDX0001";
    public static final String FIRMWARE = "1.4.7";
    public static final int BATTERY = 80;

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
}
