/*
 * Logs in to home, opens the slide menu and taps log out. It then checks that ServiceNotify is
 * stopped and that the started server list shows the saved NAS name.
 */
package com.zendavel.qgetpro.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetpro.ServiceNotify;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.qgetpro.Host;
import com.zendavel.qgetpro.Nas;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logging out from the slide menu. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Rule
    public final TestRule nas = Nas.running();

    @Test
    public void logoutFromTheSlideMenuStopsPollingAndShowsTheServerList() throws Exception {
        GuideActivity home = Nas.loginToHome();
        Application app = RuntimeEnvironment.getApplication();
        // getNextStoppedService removes one record per call, so the empty loop drains earlier
        // stops until the next record read is the logout's own.
        while (shadowOf(app).getNextStoppedService() != null) {
            // the stops of the server list's onResume
        }
        home.findViewById(R.id.guide_slide_btn).performClick();
        home.findViewById(R.id.btn_logout).performClick();

        assertEquals(ServiceNotify.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent back = Host.nextStarted(2000);
        LoginActivity list = Host.open(back);
        // The server list's window must show the saved NAS name somewhere among its texts.
        assertEquals(true, Host.texts(list.getWindow().getDecorView()).contains(Nas.NAME));
    }
}
