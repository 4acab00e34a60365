package com.dornevia.comdex.gatt.cdrm;

/**
 * Service UUIDs of the CDRM, lowercase like UUID.toString() output. The vendor service shares the
 * 128-bit base of its characteristics (CDRMCharacteristicAttributes, 1001 to 1004) and ends in
 * 1000.
 */
public class CDRMServiceAttributes {
    public static String DORNEVIA_CDRM = "95986f2d-d705-4421-9890-2d32bff71000";
    public static String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb";
}
