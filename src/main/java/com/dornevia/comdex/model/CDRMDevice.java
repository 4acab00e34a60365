/*
 * Holds the connected CDRM's name and address plus the values it last reported (battery level,
 * firmware version, serial number, streaming status, microphone gain and LED status) as plain
 * fields. Each reported value has a getter and setter pair that stores or returns the field with
 * no checks or conversion. The object values stay null until their setters run.
 */
package com.dornevia.comdex.model;

/**
 * The connected CDRM as its last reported values; filled by CDRMManager.
 */
public class CDRMDevice {

    private String name;

    private String address;

    /**
     * Reads as full until a level is stored.
     */
    private int batteryLevel = 100;

    private String firmwareVersion;

    private String serialNumber;

    private StreamingStatus streamingStatus;

    private MicrophoneGain microphoneGain;

    private LedStatus ledStatus;

    /**
     * Name and address are set only here, because the class has no setters for them.
     */
    public CDRMDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Any int is stored as given, without clamping to 0–100, so a negative or over-range level
     * reads back unchanged.
     */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public StreamingStatus getStreamingStatus() {
        return streamingStatus;
    }

    public void setStreamingStatus(StreamingStatus streamingStatus) {
        this.streamingStatus = streamingStatus;
    }

    public MicrophoneGain getMicrophoneGain() {
        return microphoneGain;
    }

    public void setMicrophoneGain(MicrophoneGain microphoneGain) {
        this.microphoneGain = microphoneGain;
    }

    public LedStatus getLedStatus() {
        return ledStatus;
    }

    public void setLedStatus(LedStatus ledStatus) {
        this.ledStatus = ledStatus;
    }
}
