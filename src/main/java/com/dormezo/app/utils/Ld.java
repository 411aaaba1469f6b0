/*
 * Passes each debug message unchanged to Log.d with the caller's tag.
 */
package com.dormezo.app.utils;

import android.util.Log;

public class Ld {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
