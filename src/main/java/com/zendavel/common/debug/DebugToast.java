package com.zendavel.common.debug;

/**
 * Debug toast switch, set by LoginActivity from the debuggable flag of the build.
 */
public class DebugToast {
	private static boolean enable = false;

	public static void setEnable(boolean isEnable) {
		enable = isEnable;
	}

	public static boolean getEnable() {
		return enable;
	}
}
