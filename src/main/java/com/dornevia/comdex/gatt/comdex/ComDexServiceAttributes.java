package com.dornevia.comdex.gatt.comdex;

/**
 * Service UUIDs of the device, lowercase like UUID.toString() output. The vendor service shares
 * the 128-bit base of its characteristics (ComDexCharacteristicAttributes) with the last four hex
 * digits 0000.
 */
public class ComDexServiceAttributes {
    public static String DORNEVIA_COMDEX = "95986f2d-d705-4421-9890-2d32bff70000";
    public static String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb";
}
