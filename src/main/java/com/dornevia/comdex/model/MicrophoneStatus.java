/*
 * Maps microphone on or off to 1 or 0 and back.
 */
package com.dornevia.comdex.model;

public enum MicrophoneStatus {
	Enable  (1),
	Disable (0);
	
	private int value;
	
	private MicrophoneStatus(int value) {
		this.value = value;
	}
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Any value other than 1 or 0 returns null.
	 */
	public static MicrophoneStatus getStatusByValue(int nValue){
		for (MicrophoneStatus item: values()){
			if(item.getValue() == nValue){
				return item;
			}
		}
		return null;
	}

}
