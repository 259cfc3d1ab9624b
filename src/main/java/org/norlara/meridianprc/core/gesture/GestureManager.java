package org.norlara.meridianprc.core.gesture;

import android.content.Context;

/**
 * Holds the gesture strings used for music control and the mode they apply to.
 */
public class GestureManager {
	
	/**
	 * Entries 0 and 11 are empty strings, so the index of a non-empty string is its position in
	 * this array, from 1 to 10.
	 */
	public static final String[] MUSIC_GESTURES = {"", "U", "D", "L", "R", "UU", "DD", "LL", "RR", "LU", "LD", ""};
	
	private Context ctx;
	private int mMode;
	
	public GestureManager(Context ctx, int mode) {
		this.ctx = ctx;
		mMode = mode;
	}
}
