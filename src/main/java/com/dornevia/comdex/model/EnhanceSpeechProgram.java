/*
 * Maps the speech enhancement setting to the integer 1 or 0 and back.
 */
package com.dornevia.comdex.model;

public enum EnhanceSpeechProgram {
	Enable (1),
	Disable(0);
	
	private int value;
	
	private EnhanceSpeechProgram(int value) {
		this.value = value;
	}
	public int getValue() {
		return this.value;
	}

	/**
	 * Any value other than 1 or 0 returns null, so callers must handle null.
	 */
	public static EnhanceSpeechProgram getStatusByValue(int nValue) {
		for (EnhanceSpeechProgram item : values()) {
			if (item.getValue() == nValue) {
				return item;
			}
		}
		return null;
	}

}
