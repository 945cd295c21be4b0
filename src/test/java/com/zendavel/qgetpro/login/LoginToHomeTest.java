/*
 * Checks the steps after the NAS login that lead to the home screen, against a NAS whose packages
 * and web server can be disabled, uninstalled or made to refuse logins. Most tests save a server,
 * tap it in the server list and follow the activity starts to home. They then read the shared
 * state the login leaves behind: GlobalSettingsApplication, the static values in Parameter and
 * settings stored per user. Other tests run the DS login and DS sid check tasks directly, or point
 * the NAS web server at a local HTTP server that answers 503, to show that these failures end in a
 * toast or dialog and start no activity.
 */
package com.zendavel.qgetpro.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetpro.ServiceNotify;
import com.zendavel.com.qgetpro.datatype.PostDataType;
import com.zendavel.com.qgetpro.httputil.dshttputil.CheckDsAuthIdAsyncTask;
import com.zendavel.com.qgetpro.httputil.dshttputil.HttpInitialLoginDownloadStation;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.qgetpro.Host;
import com.zendavel.qgetpro.Nas;

import nasstandin.NasStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** After the NAS login, HG and DS are checked and logged in to, up to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginToHomeTest {

    @Rule
    public final TestRule nas = Nas.running();

    @Test
    public void tapSavedServerReachesHome() throws Exception {
        GuideActivity home = Nas.loginToHome();
        GlobalSettingsApplication settings = (GlobalSettingsApplication) home.getApplication();

        // getNextStartedService removes the record it returns, so this reads the first service
        // started during the login.
        assertEquals(ServiceNotify.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // HG is reached on the NAS's web-server port, with its cookies; the DS sid is the same under both names
        String webPort = "" + Nas.standIn.getWebPort();
        assertEquals(webPort, settings.getWebServerPort());
        assertTrue(Parameter.HG2.length() > 0);
        // Each cookie pair ends in a semicolon with no space; with ids "abc" and "def" the string
        // is "PHPSESSID=abc;hg2=def;".
        assertEquals("PHPSESSID=" + Parameter.PHPSESSIONID + ";hg2=" + Parameter.HG2 + ";", Parameter.allCookies);
        assertEquals(settings.getAuthId(), Parameter.authSid);
        // The live sid must also be the one saved in the user's stored settings.
        assertEquals(Parameter.authSid, Nas.setting(Nas.USER, "Settings_AuthSid"));
        // The domain list is stored some time after home opens, so the test waits for the local
        // address before reading the other stored values.
        Host.waitFor("domain list stored", 5000, () -> "127.0.0.1".equals(Nas.setting(Nas.USER, "Settings_Local_IP")));
        // the reply has no cloud or DDNS name; the address after them is still read
        assertEquals("127.0.0.1", Nas.setting(Nas.USER, "Settings_External_IP"));
        // The stored WebDAV port is expected to equal the web-server port.
        assertEquals(webPort, Nas.setting(Nas.USER, "Settings_WebDavPort"));
    }

    /**
     * With SSL ticked, the NAS, HG and DS logins all go over HTTPS to the NAS's self-signed port; the
     * process's own HTTPS defaults stay as they were.
     */
    @Test
    public void sslServerReachesHomeOverHttps() throws Exception {
        // The process defaults are captured before any login so that assertSame can later show the
        // same objects are still installed after the HTTPS logins.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // The server is saved with the NAS's HTTPS port, so every login goes to the self-signed
        // endpoint.
        Nas.saveServer(Nas.USER, Nas.PASSWORD, true, Nas.standIn.getHttpsPort());
        Nas.tapFirstServer(Nas.openServerList());
        GuideActivity home = Nas.followToHome(20000);
        GlobalSettingsApplication settings = (GlobalSettingsApplication) home.getApplication();
        // The SSL setting is kept as the string "1", not as a boolean.
        assertEquals("1", settings.getUseSSL());
        assertEquals("" + Nas.standIn.getHttpsPort(), settings.getWebServerPort());
        assertTrue(Parameter.HG2.length() > 0);
        assertTrue(Parameter.authSid.length() > 0);
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void disabledPackagesAndWebServerAreEnabledOnRequest() throws Exception {
        // Both packages and the web server are turned off, so each login step meets a disabled
        // service.
        Nas.standIn.setPackageEnabled("HappyGet2", false);
        Nas.standIn.setPackageEnabled("DownloadStation", false);
        Nas.standIn.setWebServerEnabled(false, true);
        Nas.saveServer(Nas.USER, Nas.PASSWORD, true);
        Nas.tapFirstServer(Nas.openServerList());

        // The dialogs come in a fixed order, HG, then web server, then DS; each is awaited and
        // confirmed before the next one can appear.
        Host.waitFor("HG dialog", 10000, () -> Nas.lastDialog().contains("HappyGet is disabled"));
        AlertDialog hg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) hg.findViewById(R.id.remind_checkbox)).setChecked(true);
        ok(hg);
        Host.waitFor("web-server dialog", 10000, () -> Nas.lastDialog().contains("web server is not enabled"));
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        Host.waitFor("DS dialog", 10000, () -> Nas.lastDialog().contains("Download Station is disabled"));
        ok((AlertDialog) ShadowDialog.getLatestDialog());

        Nas.followToHome(20000);
        assertEquals("1", Nas.setting(Nas.USER, "Settings_NotRemindHgEnable"));
        // A non-empty HG2 shows that HG was logged in to after it was enabled on request.
        assertTrue("HG login after enabling", Parameter.HG2.length() > 0);
    }

    @Test
    public void packagesNotInstalledGiveTheirToastsAndTheFlowGoesOn() throws Exception {
        // Unlike the disabled case, packages that are not installed raise no dialogs, only toasts,
        // and the flow goes on to home.
        Nas.standIn.setPackageInstalled("HappyGet2", false);
        Nas.standIn.setPackageInstalled("DownloadStation", false);
        Nas.saveServer(Nas.USER, Nas.PASSWORD, true);
        LoginActivity list = Nas.openServerList();
        Nas.tapFirstServer(list);

        Nas.followToHome(20000);
        // showedToast matches any toast shown during the test, not only the latest, so both toasts
        // can be checked.
        assertTrue(ShadowToast.showedToast(list.getString(R.string.nas_check_hg)));
        assertTrue(ShadowToast.showedToast(list.getString(R.string.btSearchEnableContext)));
    }

    /** The DS sid check tests the sid stored for the server tapped, not the one of the last login. */
    @Test
    public void anotherServerForTheSameNasLogsInToDsItself() throws Exception {
        // A second server named "Other" points at the same NAS admin port, so both saved servers
        // reach one NAS.
        Nas.saveServer("Other", Nas.USER, Nas.PASSWORD, true, Nas.standIn.getAdminPort());
        Nas.loginToHome();
        LoginActivity list = Nas.openServerList();
        // Position 1 is the "Other" server, as the NAS name checked below shows.
        Nas.tapServer(list, 1);
        GuideActivity home = Nas.followToHome(20000);

        GlobalSettingsApplication settings = (GlobalSettingsApplication) home.getApplication();
        assertEquals("Other", settings.getNasName());
        // The tapped server gets its own DS sid, which is also copied into Parameter.authSid.
        assertTrue(settings.getAuthId().length() > 0);
        assertEquals(settings.getAuthId(), Parameter.authSid);
    }

    /** A DS login that the NAS refuses, and a DS check that gets no reply, open no home screen. */
    @Test
    public void failedDsLoginOrCheckOpensNoHome() throws Exception {
        GuideActivity home = Nas.loginToHome();
        GlobalSettingsApplication settings = (GlobalSettingsApplication) home.getApplication();
        // The tasks hold the home activity only through this weak reference.
        WeakReference<Activity> ref = new WeakReference<Activity>(home);
        // DS is disabled after the login, so the DS login sent next is refused.
        Nas.standIn.setPackageEnabled("DownloadStation", false);
        new HttpInitialLoginDownloadStation(home, settings.getQdownloadLoginURl(), settings, ref, Parameter.DOWNLOADSTATION, null)
                .execute(new PostDataType("admin", "1"));
        Host.waitFor("the failure", 10000, () -> ShadowToast.showedToast("Download Station login failed"));
        // Nothing is started within 500 ms, so the refused login opens no home screen.
        assertNull(Host.nextStarted(500));

        // With the NAS stopped, the sid check gets no reply and ends in the connect_error dialog.
        Nas.stop();
        new CheckDsAuthIdAsyncTask(home, settings.getCheckDSAuthIdUrl(), settings, ref).execute();
        Host.waitFor("the connection error", 10000, () -> Nas.lastDialog().contains(home.getString(R.string.connect_error)));
        assertNull(Host.nextStarted(500));
    }

    /** A user name with a '+' reaches DS as typed. */
    @Test
    public void userNameWithPlusReachesHome() throws Exception {
        Nas.stop();
        // The running NAS is replaced by one whose user name contains '+'.
        Nas.standIn = new NasStandIn("dl+admin", Nas.PASSWORD, 0, 0, 0, 0);
        Nas.standIn.start();
        Nas.saveServer("dl+admin", Nas.PASSWORD, true);
        Nas.tapFirstServer(Nas.openServerList());
        Nas.followToHome(30000);
        // The sid saved under "dl+admin" matching the live sid shows DS accepted the name; a raw
        // '+' in a form or query value is read as a space, so it must reach DS encoded.
        assertEquals(Parameter.authSid, Nas.setting("dl+admin", "Settings_AuthSid"));
    }

    /** A web server that answers HG's login with an error status ends the login in the connection error. */
    @Test
    public void hgLoginErrorStatusEndsInConnectionError() throws Exception {
        // Binding port 0 picks a free port; every path answers 503 with no body, which a content
        // length of -1 means.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", ex -> {
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        busy.start();
        // A direct login gets a sid, sending the password Base64-encoded in the query.
        String login = new String(Nas.get("/cgi-bin/authLogin.cgi?user=" + Nas.USER + "&pwd="
                + Base64.getEncoder().encodeToString(Nas.PASSWORD.getBytes()), null), StandardCharsets.UTF_8);
        // The regex takes the CDATA text inside authSid, with (?s) letting .* cross line breaks;
        // that sid lets the NAS move its web server to the busy server's port, where HG's login
        // then goes.
        Nas.get("/cgi-bin/net/networkRequest.cgi?subfunc=web_srv&apply=1&chk_webserver=1&chk_webserver_ssl=1&txt_webserver="
                + busy.getAddress().getPort() + "&sid=" + login.replaceAll("(?s).*<authSid><!\\[CDATA\\[(.*?)]]>.*", "$1"), null);
        Nas.saveServer(Nas.USER, Nas.PASSWORD, true);
        Nas.tapFirstServer(Nas.openServerList());
        Host.waitFor("connection error", 15000, () -> Nas.lastDialog().contains("Connection error"));
        // The HG error status starts no activity within one second.
        assertNull(Host.nextStarted(1000));
        busy.stop(0);
    }

    /**
     * Clicks the positive button, then idles so the dialog's handler and anything it posts run
     * before the next wait.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }
}
