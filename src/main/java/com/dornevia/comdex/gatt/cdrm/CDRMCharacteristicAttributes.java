/*
 * Maps characteristic UUID strings to readable names for log text: a static table filled once at
 * class load is read by getName.
 */
package com.dornevia.comdex.gatt.cdrm;

import java.util.HashMap;

public class CDRMCharacteristicAttributes {
    /**
     * Keys are exact lowercase UUID strings, so lookups are case sensitive and an uppercase UUID
     * falls to the UNKNOWN form.
     */
    private static HashMap<String, String> attributes = new HashMap<String, String>();

    public static String UNKNOWN = "UNKNOWN";
    /**
     * The 00002axx strings are Bluetooth SIG characteristic numbers on the standard base UUID;
     * APPEARANCE has no table entry, so getName(APPEARANCE) returns UNKNOWN, a colon and that
     * UUID.
     */
    public static String APPEARANCE = "00002a01-0000-1000-8000-00805f9b34fb";
    public static String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
    public static String MANUFACTURER_NAME_STRING = "00002a29-0000-1000-8000-00805f9b34fb";
    public static String MODEL_NUMBER_STRING = "00002a24-0000-1000-8000-00805f9b34fb";
    public static String SERIAL_NUMBER_STRING = "00002a25-0000-1000-8000-00805f9b34fb";
    public static String SOFTWARE_REVISION_STRING = "00002a28-0000-1000-8000-00805f9b34fb";
    /**
     * The four vendor characteristics share one base and differ only in the final digit, 1 to 4.
     */
    public static String STREAM_STATUS = "95986f2d-d705-4421-9890-2d32bff71001";
    public static String MICROPHONE_GAIN = "95986f2d-d705-4421-9890-2d32bff71002";
    public static String CHARGING_STATUS = "95986f2d-d705-4421-9890-2d32bff71003";
    public static String LED_STATUS = "95986f2d-d705-4421-9890-2d32bff71004";

    static {
        attributes.put(STREAM_STATUS, "STREAM STATUS");
        attributes.put(MICROPHONE_GAIN, "MICROPHONE GAIN");
        attributes.put(CHARGING_STATUS, "CHARGING STATUS");
        attributes.put(LED_STATUS, "LED STATUS");

        attributes.put(BATTERY_LEVEL, "BATTERY LEVEL");
        attributes.put(MANUFACTURER_NAME_STRING, "MANUFACTURER NAME");
        attributes.put(MODEL_NUMBER_STRING, "MODEL NUMBER");
        attributes.put(SERIAL_NUMBER_STRING, "SERIAL NUMBER STRING");
        attributes.put(SOFTWARE_REVISION_STRING, "SOFTWARE REVISION");
        attributes.put(DEVICE_NAME, "DEVICE NAME");
    }

    /**
     * Method does not throw for unknown UUIDs;
     * it returns UNKNOWN followed by ":" and the UUID if there is no record with provided UUID
     * @param uuid - UUID for which human readable characteristic name should be found
     * @return human readable characteristic name
     */
    public static String getName(String uuid) {
        // Callers pass UUID.toString(), which Java renders in lowercase, so it matches these keys.
        String name = attributes.get(uuid);
        if (name == null) name = (UNKNOWN + ":" + uuid);
        return name;
    }
}
