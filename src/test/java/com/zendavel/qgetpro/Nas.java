package com.zendavel.qgetpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.login.onlyappmaintain.WriteToDBMachineForEditServer;

import nasstandin.NasStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.UUID;

/**
 * Test fixture: the NAS stand-in started in-process, and a login through the app's own screens up to
 * the home screen.
 */
public final class Nas {

    public static final String USER = "admin";
    public static final String PASSWORD = "secret";
    public static final String NAME = "StandIn";

    public static NasStandIn standIn;

    private Nas() {
    }

    /** Starts the stand-in on free loopback ports and points the app's fixed addresses (discovery, video endpoints) at it. */
    public static NasStandIn start() throws Exception {
        stop();
        standIn = new NasStandIn(USER, PASSWORD, 0, 0, 0, 0);
        standIn.start();
        System.setProperty("qget.discovery.host", "127.0.0.1");
        System.setProperty("qget.discovery.port", "" + standIn.getUdpPort());
        System.setProperty(Parameter.YOUTUBE_BASE_PROPERTY, "http://127.0.0.1:" + standIn.getAdminPort());
        return standIn;
    }

    public static void stop() {
        if (standIn != null) {
            standIn.stop();
            standIn = null;
        }
    }

    /**
     * Saves a server row for the stand-in as EditServer does (remembered password, admin port, no SSL),
     * with the given user and password.
     */
    public static void saveServer(String user, String password, boolean remember) {
        HashMap<String, String> row = new HashMap<String, String>();
        row.put("oriServerName", "");
        row.put("oriServerHost", "");
        row.put("oriUsername", "");
        row.put("serverName", NAME);
        row.put("serverHost", "127.0.0.1");
        row.put("userName", user);
        row.put("port", "" + standIn.getAdminPort());
        row.put("userPassword", password);
        row.put("useSSL", "0");
        row.put("rememberPassword", remember ? "1" : "0");
        row.put("formattedDate", "2024-01-01 00:00:00");
        row.put("ServerId", UUID.randomUUID().toString());
        row.put("ServerModelName", NasStandIn.MODEL_NAME);
        new WriteToDBMachineForEditServer(RuntimeEnvironment.getApplication(),
                (GlobalSettingsApplication) RuntimeEnvironment.getApplication()).insertUpdate(row);
    }

    /** Opens the server list (LoginActivity). */
    public static LoginActivity openServerList() throws Exception {
        return Host.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /** Taps the server list's first row. */
    public static void tapFirstServer(LoginActivity list) {
        ListView rows = (ListView) list.findViewById(com.zendavel.com.qgetprotablet.R.id.realServerListView);
        View row = rows.getChildCount() > 0 ? rows.getChildAt(0) : rows.getAdapter().getView(0, null, rows);
        row.performClick();
        Host.idle();
    }

    /**
     * Follows started intents until the home screen opens; any dialog that asks (package or web server
     * disabled) is left to the caller: with the stand-in's defaults none shows.
     */
    public static GuideActivity followToHome(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Intent next = Host.nextStarted(200);
            if (next == null) {
                continue;
            }
            Activity opened = Host.open(next);
            if (opened instanceof GuideActivity) {
                return (GuideActivity) opened;
            }
        }
        throw new AssertionError("home screen did not open; last dialog: " + (ShadowDialog.getLatestDialog() == null
                ? "none" : Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())));
    }

    /** Saves a server for the stand-in, taps it in the server list and follows the login up to the home screen. */
    public static GuideActivity loginToHome() throws Exception {
        saveServer(USER, PASSWORD, true);
        LoginActivity list = openServerList();
        tapFirstServer(list);
        return followToHome(30000);
    }
}
