/*
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics 1.x crash-report service, served by
 * no package registry). Reports nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}
