/*
 * Maps the neckloop state to 0 for Open and 1 for Close, and back.
 */
package com.dornevia.comdex.model;

public enum NeckloopStatus {
	Open (0),
	Close(1);
	
	private int value;
	
	private NeckloopStatus(int value){
		this.value = value;
	}
	
	public int getValue(){
		return this.value;
	}
	
	/**
	 * Any value other than 0 or 1 returns null.
	 */
	public static NeckloopStatus getStatusByValue(int nValue){
		for (NeckloopStatus item: values()){
			if (item.getValue() == nValue){
				return item;
			}
		}
		return null;
	}
}
