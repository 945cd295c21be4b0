package com.zendavel.common.debug;

import android.util.Log;

/**
 * Debug log switch. LoginActivity turns it on for debuggable builds; until then nothing is logged.
 */
public class DebugLog {
	private static final String TAG = "DebugLog";
	private static boolean enable = false;

	public static void setEnable(boolean isEnable) {
		enable = isEnable;
	}

	public static void log(String message) {
		if (enable) {
			Log.d(TAG, message);
		}
	}
}
