/*
 * Checks what the app does when its sessions on the NAS end after login. The polling ServiceNotify
 * and the add-URL screen log in to DS and HG again without asking, and a login restored from
 * storage keeps its DS sid. Repeated refused DS logins lead to a logout dialog and back to the
 * server list. Tests make a session stale by overwriting Parameter's static values and the
 * settings object, then either replay the login's service intent into a service built by hand or
 * press add on AddTaskUrlActivity.
 */
package com.zendavel.qgetpro.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetpro.ServiceNotify;
import com.zendavel.com.qgetpro.addtaskurl.AddTaskUrlActivity;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.loginagain.HttpInitialLoginAgainDownloadStation;
import com.zendavel.qgetpro.Host;
import com.zendavel.qgetpro.Nas;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Silent re-login, and the forced logout after four failures in a row. */
@RunWith(RobolectricTestRunner.class)
public class SilentReloginTest {

    @Rule
    public final TestRule nas = Nas.running();

    /**
     * This is the app's own application object, so values set here are the ones the code under
     * test reads.
     */
    private final GlobalSettingsApplication settings = (GlobalSettingsApplication) RuntimeEnvironment.getApplication();

    /** The NAS no longer knows the app's DS sid and HG cookie: the poller's 903 and -2 log in again. */
    @Test
    public void expiredDsAndHgSessionsLogInAgainSilently() throws Exception {
        Nas.loginToHome();
        // Robolectric records started services without running them, so the login's intent is kept
        // and replayed into a service built below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        expireDsSid();
        // Both HG values are overwritten too, so the poller meets a stale DS sid and a stale HG
        // cookie in the same run.
        Parameter.HG2 = "expired";
        Parameter.PHPSESSIONID = "expired";

        // create and then startCommand with flags 0 and start id 1 run the service's polling as a
        // real start would.
        ServiceController<ServiceNotify> service = Robolectric.buildService(ServiceNotify.class, started).create()
                .startCommand(0, 1);
        Host.waitFor("DS login again", 20000, () -> !"expired".equals(Parameter.authSid));
        Host.waitFor("HG login again", 20000, () -> Parameter.HG2.length() > 0 && !"expired".equals(Parameter.HG2));
        service.destroy();
        assertEquals(Parameter.authSid, settings.getAuthId());
        assertEquals(Parameter.authSid, Nas.setting(Nas.USER, "Settings_AuthSid"));
        // After the successful re-logins the DS retry counter is back at 0, and no logout dialog
        // was shown.
        assertEquals(0, settings.getServiceTryLoginDsTimes());
        assertFalse(Nas.lastDialog().contains("Log out"));
    }

    /** After a process restart the poller restores the login from the DB, the DS sid under both names. */
    @Test
    public void restoredLoginKeepsItsDsSid() throws Exception {
        Nas.loginToHome();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        String sid = Parameter.authSid;
        // Clearing the in-memory sid and NAS name makes the service restore the login; the wait
        // passes only if the same sid returns, not a fresh one.
        Parameter.authSid = null;
        settings.setNasName(null);

        ServiceController<ServiceNotify> service = Robolectric.buildService(ServiceNotify.class, started).create()
                .startCommand(0, 1);
        Host.waitFor("restored sid", 15000, () -> sid.equals(Parameter.authSid));
        service.destroy();
        assertEquals(sid, settings.getAuthId());
    }

    /**
     * From the add-URL screen: 907 asks to enable DS and logs in again; then, with a password the DS
     * refuses, the fourth failed login in a row shows LogoutDialog, which leads back to the server list.
     */
    @Test
    public void disabledDsIsEnabledAndFourthFailureLogsOut() throws Exception {
        GuideActivity home = Nas.loginToHome();
        home.findViewById(R.id.guide_slide_btn).performClick();
        home.findViewById(R.id.btn_add_task).performClick();
        // the menu starts the downloads view and the add-URL screen above it
        Intent next;
        // Started activities are skipped until the add-URL screen, passing over the downloads view
        // started before it.
        do {
            next = Host.nextStarted(2000);
        } while (!next.getComponent().getClassName().equals(AddTaskUrlActivity.class.getName()));
        AddTaskUrlActivity add = Host.open(next);
        ((EditText) add.findViewById(R.id.edit_url)).setText("http://127.0.0.1:" + Nas.standIn.getAdminPort() + "/files/a.bin");

        // Disabling DS before the add makes that request meet the 907 case and its dialog.
        Nas.standIn.setPackageEnabled("DownloadStation", false);
        add.findViewById(R.id.btn_add).performClick();
        Host.waitFor("DS dialog", 10000, () -> Nas.lastDialog().contains("Download Station is disabled"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("DS login again", 10000, () -> ShadowToast.showedToast("Download Station login succeeded"));
        // A successful re-login resets the retry counter to 0.
        assertEquals(0, settings.getServiceTryLoginDsTimes());

        // A stale sid plus a password DS refuses means every following add triggers a DS login
        // that fails.
        expireDsSid();
        settings.setPasswd("changed");
        // Each of the first three failures shows the wrong-password dialog, dismissed so the next
        // wait sees a new dialog.
        for (int attempt = 1; attempt <= 3; attempt++) {
            add.findViewById(R.id.btn_add).performClick();
            Host.waitFor("refused login " + attempt, 10000, () -> Nas.lastDialog().contains("Wrong user name or password."));
            ShadowDialog.getLatestDialog().dismiss();
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
            // the stops of the server list's onResume
        }
        // The fourth failure in a row shows the logout dialog and stops a service, which the
        // drained queue lets this check see.
        add.findViewById(R.id.btn_add).performClick();
        Host.waitFor("logout dialog", 10000, () -> Nas.lastDialog().contains("Log out"));
        assertNotEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent back = Host.nextStarted(2000);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(Host.open(back) instanceof LoginActivity);
    }

    /** A DS login that keeps answering "auth error" is tried again a few times, not endlessly. */
    @Test
    public void dsLoginAnsweringAuthErrorIsNotRetriedForever() throws Exception {
        Nas.loginToHome();
        Nas.standIn.setDsLoginAuthError(true);
        // The retry counter is raised once before the task runs.
        settings.addServiceTryLoginDsTimes();
        new HttpInitialLoginAgainDownloadStation(settings, settings.getQdownloadLoginURl(), settings)
                .execute(new PostDataType("admin", "1"));
        // The login count is taken after 3 s and again after one more second; equal counts show
        // the retries had already stopped.
        Host.run(3000);
        int logins = Nas.standIn.dsLogins();
        Host.run(1000);
        assertEquals(logins, Nas.standIn.dsLogins());
    }

    /**
     * Stales the sid in both places it is held, Parameter.authSid and the settings object, so no
     * code path still has the valid one.
     */
    private void expireDsSid() {
        Parameter.authSid = "expired";
        settings.setAuthId("expired");
    }
}
