/*
 * Maps LED on or off to a value sent out and to a range for reading a value back.
 */
package com.dornevia.comdex.model;

public enum LedStatus {
	Disable(50,21, 100),
	Enable(10,0,20);
	
	private int value;
	private int valueMin;
	private int valueMax;
	
	private LedStatus(int value, int valueMin, int valueMax) {
		this.value = value;
		this.valueMin = valueMin;
		this.valueMax = valueMax;
	}
	public int getValue() {
		return this.value;
	}
	
	public int getValueMin(){
		return this.valueMin;
	}
	
	public int getValueMax(){
		return this.valueMax;
	}

	/**
	 * Enable covers 0 to 20 and Disable covers 21 to 100, so 20 gives Enable, 21 gives Disable and
	 * 50 gives Disable. Anything outside both ranges, such as -1 or 150, falls back to Enable.
	 */
	public static LedStatus getLedStatusByValue(int nValue) {
		for (LedStatus item : values()) {
			if (nValue >= item.getValueMin() && nValue <= item.getValueMax()) {
				return item;
			}
		}
		return Enable;
	}
		
}
