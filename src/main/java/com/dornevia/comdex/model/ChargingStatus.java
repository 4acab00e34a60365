/*
 * Maps a charging code to a state: 0 means NotCharging and 1 means Charging.
 */
package com.dornevia.comdex.model;

public enum ChargingStatus {

    NotCharging(0),
    Charging(1);

    private int value;

    ChargingStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search by code; any other code, for example 2, returns null.
     */
    public static ChargingStatus getStatusByValue(int value){
        for (ChargingStatus status : ChargingStatus.values()) {
            if (status.getValue() == value) {
                return status;
            }
        }
        return null;
    }
}
