package com.zendavel.qgetpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.login.onlyappmaintain.WriteToDBMachineForEditServer;

import nasstandin.NasStandIn;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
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

    /** The stand-in around each test of a class: {@code @Rule public final TestRule nas = Nas.running();} */
    public static TestRule running() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                start();
            }

            @Override
            protected void after() {
                stop();
            }
        };
    }

    /** The body of a GET of a path on the stand-in's admin port, sent with the cookie unless it is null. */
    public static byte[] get(String path, String cookie) throws Exception {
        URLConnection c = new URL("http://127.0.0.1:" + standIn.getAdminPort() + path).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    private static int saved = 0;

    /**
     * Saves a server row for the stand-in as EditServer does (admin port; SSL ticked for the HTTPS
     * port), with the given user and password; the last one saved is the server list's first row.
     */
    public static void saveServer(String user, String password, boolean remember) {
        saveServer(user, password, remember, standIn.getAdminPort());
    }

    public static void saveServer(String user, String password, boolean remember, int port) {
        saveServer(NAME, user, password, remember, port);
    }

    public static void saveServer(String name, String user, String password, boolean remember, int port) {
        HashMap<String, String> row = new HashMap<String, String>();
        row.put("oriServerName", "");
        row.put("oriServerHost", "");
        row.put("oriUsername", "");
        row.put("serverName", name);
        row.put("serverHost", "127.0.0.1");
        row.put("userName", user);
        row.put("port", "" + port);
        row.put("userPassword", password);
        row.put("useSSL", port == standIn.getHttpsPort() ? "1" : "0");
        row.put("rememberPassword", remember ? "1" : "0");
        row.put("formattedDate", String.format("2024-01-01 00:%02d:%02d", saved / 60, saved++ % 60));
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
        tapServer(list, 0);
    }

    /** Taps a row of the server list (0 = the server saved last). */
    public static void tapServer(LoginActivity list, int position) {
        ListView rows = (ListView) list.findViewById(com.zendavel.com.qgetprotablet.R.id.realServerListView);
        View row = rows.getChildCount() > position ? rows.getChildAt(position) : rows.getAdapter().getView(position, null, rows);
        row.performClick();
        Host.idle();
    }

    /** A column of the Settings row of the given user (the row saveServer wrote), or null. */
    public static String setting(String user, String column) {
        Cursor c = DBUtilityAP.getSettings(RuntimeEnvironment.getApplication(), "127.0.0.1", user, NAME);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        } finally {
            c.close();
        }
    }

    /** The visible texts of the dialog shown last, or "". */
    public static String lastDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : Host.texts(d.getWindow().getDecorView());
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
        throw new AssertionError("home screen did not open; last dialog: " + lastDialog());
    }

    /** Saves a server for the stand-in, taps it in the server list and follows the login up to the home screen. */
    public static GuideActivity loginToHome() throws Exception {
        saveServer(USER, PASSWORD, true);
        LoginActivity list = openServerList();
        tapFirstServer(list);
        return followToHome(30000);
    }
}
