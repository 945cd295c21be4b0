package com.zendavel.login.common;

import android.content.Context;
import android.os.PowerManager;

/**
 * One wake lock for the login screens, which take it in onResume and give it back in onPause so
 * the screen stays on while one of them is in front. Needs the WAKE_LOCK permission.
 */
public class CommonFunctions {
    private static final String WAKE_LOCK_TAG = "qget:login";
    private static PowerManager.WakeLock wakeLock = null;

    public static void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, WAKE_LOCK_TAG);
            // One screen at a time holds it, so a second acquire must not need a second release.
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
