/*
 * Tabs of the main screen, each with an id, a string resource for its label and a drawable for its
 * icon.
 */
package com.dornevia.comdex.model;

import com.dornevia.comdex.R;

public enum TabEnum {
	/**
	 * The ids 0 to 3 follow the order in which the constants are declared, and SOUND is labelled
	 * with R.string.remote.
	 */
	SOUND (0, R.string.remote, R.drawable.remote_icons), PROGRAM (1, R.string.program, R.drawable.program_icons), MICROPHONE(2, R.string.microphone, R.drawable.microphone_icons), MORE (3, R.string.more, R.drawable.more_icons);
	
    private int id;
	private int translation;
	private int icon;
	private TabEnum(int id, int translation, int icon) {
        this.id = id;
		this.translation = translation;
		this.icon = icon;
	}

    public int getId() {return id;}

	public int getTranslation() {
		return translation;
	}

	public int getIcon() {
		return icon;
	}

}
