/*
 * Connection or streaming profile states, numbered 0 to 6, with a lookup from the number back to
 * the state.
 */
package com.dornevia.comdex.model;

public enum ProfileStatus {
	NotConnected (0),
	Idle (1),
	HFP (2),
	A2DP(3),
	CDRM_STREAMING(4),
	CDRM_Idle(5),
	DEMO(6);
	
	private int value;
	
	private ProfileStatus(int value) {
		this.value = value;
	}
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Values outside 0 to 6 return null.
	 */
	public static ProfileStatus getStatusByValue(int nValue){
		for (ProfileStatus item: values()){
			if (item.getValue() == nValue){
				return item;
			}
		}
		return null;
	}

}
