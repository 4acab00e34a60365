/*
 * Mutable snapshot of one device, holding its name and address plus the latest status enums,
 * firmware strings and battery level that setters fill in over time. Two devices are equal when
 * their addresses are equal and hash by address, but they sort by name. A flag can freeze the
 * battery level so that incoming updates are dropped.
 */
package com.dornevia.comdex.model;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class ComDexDevice implements Comparable<ComDexDevice>, Serializable {

    private MicrophoneStatus microphoneStatus;

    private NeckloopStatus neckloopStatus;

    private ProfileStatus currentProfile;

    private ChargingStatus chargingStatus;

    private BoostMediaGain boostMediaGain;

    private EnhanceSpeechProgram enhanceSpeechProgram;


    private String name;

    private String address;

    /**
     * Starts at 100 until a reading is accepted through setBatteryLevel.
     */
    private int batteryLevel = 100;

    private String cdrmAddress;

    private FreeFocusStatus freeFocusStatus;

    private String serialNo;

    private String firmwareVersion;

    private String firmwareVersionNumber;

    /**
     * While false, setBatteryLevel discards every new value and the last accepted level is kept.
     */
    private boolean allowBatteryLevelUpdating = true;

    private boolean availableBLE = false;

    /**
     * Name and address are read once here, so later changes on the BluetoothDevice are not
     * reflected.
     */
    public ComDexDevice(final BluetoothDevice device) {
        this.name = device.getName();
        this.address = device.getAddress();
    }

    public ComDexDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public MicrophoneStatus getMicrophoneStatus() {
        return microphoneStatus;
    }

    public void setMicrophoneStatus(MicrophoneStatus microphoneStatus) {
        this.microphoneStatus = microphoneStatus;
    }

    public NeckloopStatus getNeckloopStatus() {
        return neckloopStatus;
    }

    public void setNeckloopStatus(NeckloopStatus neckloopStatus) {
        this.neckloopStatus = neckloopStatus;
    }

    public ProfileStatus getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(ProfileStatus currentProfile) {
        this.currentProfile = currentProfile;
    }

    public ChargingStatus getChargingStatus() {
        return chargingStatus;
    }

    public void setChargingStatus(ChargingStatus chargingStatus) {
        this.chargingStatus = chargingStatus;
    }

    public BoostMediaGain getBoostMediaGain() {
        return boostMediaGain;
    }

    public void setBoostMediaGain(BoostMediaGain boostMediaGain) {
        this.boostMediaGain = boostMediaGain;
    }

    public EnhanceSpeechProgram getEnhanceSpeechProgram() {
        return enhanceSpeechProgram;
    }

    public void setEnhanceSpeechProgram(EnhanceSpeechProgram enhanceSpeechProgram) {
        this.enhanceSpeechProgram = enhanceSpeechProgram;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersionNumber() {
        return firmwareVersionNumber;
    }

    public void setFirmwareVersionNumber(String firmwareVersionNumber) {
        this.firmwareVersionNumber = firmwareVersionNumber;
    }

    public String getCdrmAddress() {
        return cdrmAddress;
    }

    public void setCdrmAddress(String cdrmAddress) {
        this.cdrmAddress = cdrmAddress;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * This is a silent no-op while updating is disallowed, and the level is stored without any
     * range check.
     */
    public void setBatteryLevel(int level) {
        if (allowBatteryLevelUpdating) {
            this.batteryLevel = level;
        }
    }

    public FreeFocusStatus getFreeFocusStatus() {
        return freeFocusStatus;
    }

    public void setFreeFocusStatus(FreeFocusStatus freeFocusStatus) {
        this.freeFocusStatus = freeFocusStatus;
    }

    public void setAllowBatteryLevelUpdating(boolean allowBatteryLevelUpdating) {
        this.allowBatteryLevelUpdating = allowBatteryLevelUpdating;
    }

    public boolean isAvailableBLE() {
        return availableBLE;
    }

    public void setAvailableBLE(boolean availableBLE) {
        this.availableBLE = availableBLE;
    }

    /**
     * Only the address counts. A device whose address is null is never equal to anything, not even
     * to itself.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameDevice = false;

        if (object instanceof ComDexDevice) {
            ComDexDevice device = (ComDexDevice) object;
            if (this.address != null) {
                sameDevice = this.address.equals(device.getAddress());
            }
        }
        return sameDevice;
    }

    /**
     * Matches equals by hashing the address alone, and throws NullPointerException when the
     * address is null.
     */
    @Override
    public int hashCode() {
        return address.hashCode();
    }

    /**
     * Ordering is by name, not address, so two devices with the same name compare as 0 while still
     * being unequal; a null name throws NullPointerException.
     */
    @Override
    public int compareTo(final ComDexDevice other) {
        return this.name.compareTo(other.getName());
    }
}
