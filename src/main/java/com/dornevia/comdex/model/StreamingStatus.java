/*
 * Maps streaming to 2 for Enable and 1 for Disable, and back.
 */
package com.dornevia.comdex.model;

public enum StreamingStatus {
	Enable (2),
	Disable(1);
	
	private int value;
	
	private StreamingStatus(int value){
		this.value = value;
	}
	
	public int getValue(){
		return this.value;
	}
	
	/**
	 * Note that 0 is not a valid value, so 0 and any number besides 1 or 2 return null.
	 */
	public static StreamingStatus getStatusByValue(int nValue){
		for (StreamingStatus item: values()){
			if (item.getValue() == nValue){
				return item;
			}
		}
		return null;
	}
}
