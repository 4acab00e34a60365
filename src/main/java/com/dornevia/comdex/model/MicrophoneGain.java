/*
 * Three microphone gain levels, mapped to 0, 1 and 2 and back.
 */
package com.dornevia.comdex.model;

public enum MicrophoneGain {
	Low (0),
	Medium(1),
	High (2);
	
	private int value;
	
	private MicrophoneGain(int value) {
		this.value = value;
	}
	public int getValue() {
		return this.value;
	}
	
	/**
	 * A value outside 0 to 2, such as 3, returns null.
	 */
	public static MicrophoneGain getGainByValue(int nValue){
		for (MicrophoneGain item: values()){
			if(item.getValue() == nValue){
				return item;
			}
		}
		return null;
	}

}
