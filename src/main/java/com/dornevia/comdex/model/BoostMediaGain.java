/*
 * Maps a boost media gain code to a state: 2 means Enable and 0 means Disable.
 */
package com.dornevia.comdex.model;

public enum BoostMediaGain {

    Enable(2),
    Disable(0);

    private int value;

    BoostMediaGain(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search by code; any other code, for example 1, returns null, so callers must handle
     * null.
     */
    public static BoostMediaGain getStatusByValue(int value) {
        for (BoostMediaGain status : BoostMediaGain.values()) {
            if (status.getValue() == value) {
                return status;
            }
        }
        return null;
    }
}
