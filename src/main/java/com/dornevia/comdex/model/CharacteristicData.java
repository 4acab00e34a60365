/*
 * Holder for one characteristic target, identified by service and characteristic UUID strings,
 * carrying either no value, an int value with a format, or a byte array value.
 */
package com.dornevia.comdex.model;

public class CharacteristicData {
    private String serviceUUID;
    private String characteristicUUID;
    private int valueInt;
    /**
     * Kept as a boxed Integer so that null marks data built without a format; isValueFormated
     * tests exactly this.
     */
    private Integer format;
    private byte[] valueByte;

    public CharacteristicData(String serviceUUID, String characteristicUUID) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
    }

    public CharacteristicData(String serviceUUID, String characteristicUUID, int value, int format) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.valueInt = value;
        this.format = format;
    }

    public CharacteristicData(String serviceUUID, String characteristicUUID, byte[] value) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.valueByte = value;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public int getValueInt() {
        return valueInt;
    }

    public byte[] getValueByte() {
        return valueByte;
    }

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }

    /**
     * Call isValueFormated first, because when format is null the auto-unboxing throws
     * NullPointerException.
     */
    public int getFormat() {
        return format;
    }

    public boolean isValueFormated() {
        return format != null;
    }
}
