/*
 * Writes debug lines to the Android log under the tag GamePlus.
 */
package com.nornetia.gameplus.log;

import android.util.Log;

public class LogDebugger {
	public static void println(String msg) {
		Log.d("GamePlus", msg);
	}
}
