package com.zendavel.qgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.zendavel.com.qgetpro.about.WelcomeQget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): runs the app from the launcher activity that the manifest names, creates each
 * activity that the app starts, and prints every screen that opens. On a first run the splash leads
 * to the welcome screen, which waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void startsFromTheLauncher() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("the manifest names a launcher activity", intent);
        Activity screen = null;
        int screens = 0;
        while (intent != null && screens < 10) {
            screen = Host.open(intent);
            screens++;
            System.out.println("screen " + screens + ": " + screen.getClass().getName() + " " + Host.texts(screen.getWindow().getDecorView()));
            intent = Host.nextStarted(5000);
        }
        assertEquals(WelcomeQget.class, screen.getClass());
    }
}
