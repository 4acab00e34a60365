package com.dornevia.comdex.devices;

import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.BATTERY_LEVEL;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.CHARGING_STATUS;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.LED_STATUS;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.MICROPHONE_GAIN;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.SERIAL_NUMBER_STRING;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.SOFTWARE_REVISION_STRING;
import static com.dornevia.comdex.gatt.cdrm.CDRMCharacteristicAttributes.STREAM_STATUS;
import static com.dornevia.comdex.gatt.cdrm.CDRMServiceAttributes.BATTERY_SERVICE;
import static com.dornevia.comdex.gatt.cdrm.CDRMServiceAttributes.DEVICE_INFORMATION;
import static com.dornevia.comdex.gatt.cdrm.CDRMServiceAttributes.DORNEVIA_CDRM;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;

/**
 * STAND-IN, not a real device: the CDRM remote microphone as Robolectric's shadows let it act
 * (test source root only), a BLE-only peripheral paired with the phone. Its GATT side
 * (StandInGattDevice): the vendor service (stream off, gain medium, not charging, LED bright),
 * device information (serial, firmware) and battery. A written stream status or gain is notified
 * back once the app has subscribed.
 *
 * For tests: StandInGattDevice's calls and the constants ADDRESS, NAME, SERIAL, FIRMWARE, BATTERY.
 */
public class StandInCdrm extends StandInGattDevice {

    public static final String ADDRESS = "C0:DE:C0:00:00:02";
    public static final String NAME = "CDRM";
    public static final String SERIAL = "CDRM0002";
    public static final String FIRMWARE = "2.0.5";
    public static final int BATTERY = 70;

    public StandInCdrm() {
        super(ADDRESS, NAME, BluetoothDevice.DEVICE_TYPE_LE);
        add(DORNEVIA_CDRM, STREAM_STATUS, READ | WRITE | NOTIFY, bytes(1));
        add(DORNEVIA_CDRM, MICROPHONE_GAIN, READ | WRITE | NOTIFY, bytes(1));
        add(DORNEVIA_CDRM, CHARGING_STATUS, READ, bytes(0));
        add(DORNEVIA_CDRM, LED_STATUS, READ | WRITE, bytes(10));
        add(DEVICE_INFORMATION, SERIAL_NUMBER_STRING, READ, SERIAL.getBytes(StandardCharsets.UTF_8));
        add(DEVICE_INFORMATION, SOFTWARE_REVISION_STRING, READ, FIRMWARE.getBytes(StandardCharsets.UTF_8));
        add(BATTERY_SERVICE, BATTERY_LEVEL, READ | NOTIFY, bytes(BATTERY));
    }
}
