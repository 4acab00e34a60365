package com.dornevia.comdex.model;

/**
 * Directions between, OMNI, LEFT, RIGHT, FRONT BACK
 */
public enum FreeFocusStatus {
	/**
	 * Has no numeric codes, so ordinals follow declaration order and reordering changes them.
	 */
	OMNI, LEFT, RIGHT, FRONT, BACK
}
