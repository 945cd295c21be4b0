package com.zendavel.login.common;

import android.util.Log;

/**
 * Log wrappers for the login screens.
 */
public class LogFlag {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
