/*
 * Three connection modes each carry an int id; getConnectionModeById scans values() in declaration
 * order and returns the first match, or null when no mode has that id.
 */
package com.dornevia.comdex.model;

//-----------------------------------------------------------------------------------------------------------
public enum ConnectionMode {

	NONE(0),
	BLUE(1), 
	GREEN(2);

	private int id;

	public int getId() {
		return id;
	}

	public void setId(int pId) {
		id = pId;
	}

	private ConnectionMode(int pId) {
		id = pId;
	}

	public static ConnectionMode getConnectionModeById(int id) {
		ConnectionMode[] modes = ConnectionMode.values();

		for (ConnectionMode mode : modes) {
			if (mode.getId() == id)
				return mode;
		}
		
		return null;
	}

}
