/*
 * Modes that can be requested from the headset; each string is sent as the argument of the vendor
 * command.
 */
package com.dornevia.comdex.model;

public enum DeviceModeRequest {
	BLE("WDXAPP:0"),
	BR_EDR("WDXAPP:1"),
	BLE_Reb("WDXAPP:2"),
	BR_EDR_Reb("WDXAPP:3"),
	BLE_Adv("WDXAPP:4");

	private String value;

	private DeviceModeRequest(String value) {
		this.value = value;

	}

	public String getValue() {
		return value;
	}

}
