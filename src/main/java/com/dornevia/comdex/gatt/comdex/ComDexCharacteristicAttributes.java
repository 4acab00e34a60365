/*
 * Maps GATT characteristic UUID strings to readable labels for logging. The public constants hold
 * lowercase UUID text, and a static map filled once at class load pairs most of them with an
 * uppercase label. getName turns any UUID string into a label and falls back to an
 * UNKNOWN-prefixed form for strings the map lacks.
 */
package com.dornevia.comdex.gatt.comdex;

import java.util.HashMap;

public class ComDexCharacteristicAttributes {
    public static String UNKNOWN = "UNKNOWN";

    /**
     * Standard characteristics written in the Bluetooth base UUID form. The text is lowercase,
     * which matches what UUID.toString produces, so callers compare these strings directly with a
     * characteristic's UUID text.
     */
    public static String APPEARANCE = "00002a01-0000-1000-8000-00805f9b34fb";
    public static String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
    public static String MANUFACTURER_NAME_STRING = "00002a29-0000-1000-8000-00805f9b34fb";
    public static String MODEL_NUMBER_STRING = "00002a24-0000-1000-8000-00805f9b34fb";
    public static String SERIAL_NUMBER_STRING = "00002a25-0000-1000-8000-00805f9b34fb";
    public static String SOFTWARE_REVISION_STRING = "00002a28-0000-1000-8000-00805f9b34fb";

    /**
     * Vendor characteristics that share one prefix and differ only in the last group.
     */
    public static String ACTIVATE_APP = "95986f2d-d705-4421-9890-2d32bff70001";
    public static String SELECT_PROGRAM = "95986f2d-d705-4421-9890-2d32bff70002";
    public static String MICROPHONE_CONTROL = "95986f2d-d705-4421-9890-2d32bff70003";
    public static String NECKLOOP_STATUS = "95986f2d-d705-4421-9890-2d32bff70004";
    public static String CURRENT_PROFILE = "95986f2d-d705-4421-9890-2d32bff70005";
    public static String USAGE_COUNTERS = "95986f2d-d705-4421-9890-2d32bff70006";
    public static String CHARGING_STATUS = "95986f2d-d705-4421-9890-2d32bff70007";
    public static String PI_COMMAND = "95986f2d-d705-4421-9890-2d32bff70100";
    public static String PVT_OVERRIDE = "95986f2d-d705-4421-9890-2d32bff70101";
    public static String CDRM_CONNECTED_NAME_INFO = "95986f2d-d705-4421-9890-2d32bff70200";
    public static String CDRM_CONNECTED_MAC_INFO = "95986f2d-d705-4421-9890-2d32bff70201";
    public static String BOOST_MEDIA_VOLUME = "95986f2d-d705-4421-9890-2d32bff70202";
    public static String ENHANCE_SPEECH_PROGRAM = "95986f2d-d705-4421-9890-2d32bff70203";

    /**
     * Keys are the exact constant strings, so lookups are case-sensitive. Of the UUID constants,
     * only APPEARANCE has no entry.
     */
    private static HashMap<String,String> attributes = new HashMap<String, String>();

    static {
        attributes.put(ACTIVATE_APP, "ACTIVATE APP");
        attributes.put(SELECT_PROGRAM, "SELECT PROGRAM");
        attributes.put(MICROPHONE_CONTROL, "MICROPHONE CONTROL");
        attributes.put(NECKLOOP_STATUS, "NECKLOOP STATUS");
        attributes.put(CURRENT_PROFILE, "CURRENT PROFILE");
        attributes.put(USAGE_COUNTERS, "USAGE COUNTERS");
        attributes.put(CHARGING_STATUS, "CHARGING STATUS");
        attributes.put(PI_COMMAND, "PI COMMAND");
        attributes.put(PVT_OVERRIDE, "PVT OVERRIDE");
        attributes.put(BATTERY_LEVEL, "BATTERY LEVEL");
        attributes.put(MANUFACTURER_NAME_STRING, "MANUFACTURER NAME");
        attributes.put(MODEL_NUMBER_STRING, "MODEL NUMBER");
        attributes.put(SERIAL_NUMBER_STRING, "SERIAL NUMBER STRING");
        attributes.put(SOFTWARE_REVISION_STRING, "SOFTWARE REVISION");
        attributes.put(DEVICE_NAME, "DEVICE NAME");
        attributes.put(CDRM_CONNECTED_NAME_INFO, "CDRM CONNECTED NAME INFO");
        attributes.put(CDRM_CONNECTED_MAC_INFO, "CDRM CONNECTED MAC INFO");
        attributes.put(BOOST_MEDIA_VOLUME, "BOOST MEDIA VOLUME");
        attributes.put(ENHANCE_SPEECH_PROGRAM, "ENHANCE SPEECH PROGRAM");
    }

    /**
     * Never returns null. A miss yields UNKNOWN, a colon and the input, so getName(APPEARANCE)
     * gives "UNKNOWN:00002a01-0000-1000-8000-00805f9b34fb". An uppercase spelling of a known UUID
     * also misses. A null argument gives "UNKNOWN:null", because HashMap accepts a null key and
     * string concatenation prints null.
     */
    public static String getName(String uuid) {
        String name = attributes.get(uuid);
        if(name == null)
            name = UNKNOWN + ":" + uuid;
        return name;
    }
}
