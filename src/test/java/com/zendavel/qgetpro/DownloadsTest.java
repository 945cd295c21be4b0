package com.zendavel.qgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.ServiceNotifyForDLView;
import com.zendavel.com.qgetpro.WebViewActivity;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;

import nasstandin.NasStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import android.database.Cursor;
import android.net.Uri;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The downloads view (DownloadStatusView in WebViewActivity), its task control, and the two polling
 * services, from the home screen against the NAS stand-in. Robolectric neither runs started services nor
 * advances the main looper's clock by itself: the tests create and destroy the services the app starts
 * and stops, and move the clock for the view's 10-second polls.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private ActivityController<WebViewActivity> downloads;
    private NasStandIn nas;

    @Before
    public void setUp() throws Exception {
        nas = Nas.start();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        Nas.stop();
    }

    /** Job 1: both tabs and pages, each list kept current from its table, the empty-list text. */
    @Test
    public void downloadsViewShowsTheDsAndHgPages() throws Exception {
        Activity home = Nas.loginToHome();
        addDs("first.bin", 4000000, 40000);
        WebViewActivity view = openDownloads(home);
        ListView ds = (ListView) view.findViewById(R.id.DownloadstationlistView);
        ListView hg = (ListView) view.findViewById(R.id.HappyGetlistView);
        waitRows(ds, 1);
        assertEquals("first.bin", text(row(ds, 0), R.id.downloadtitle));
        assertEquals(View.VISIBLE, view.findViewById(R.id.hg_no_task).getVisibility());

        addDs("second.bin", 1000, 0);
        addHg("Xk3v9QpL2aB", "360P");
        poll();
        waitRows(ds, 2);
        waitRows(hg, 1);
        assertEquals("second.bin", text(row(ds, 0), R.id.downloadtitle));
        assertEquals("Big Buck Bunny (open movie)", text(row(hg, 0), R.id.hgdownloadtitle));
        assertFalse(view.findViewById(R.id.hg_no_task).isShown());

        TabWidget tabs = (TabWidget) view.findViewById(android.R.id.tabs);
        assertEquals("Download Station", text(tabs.getChildTabViewAt(0), R.id.tab_text));
        assertEquals("HappyGet", text(tabs.getChildTabViewAt(1), R.id.tab_text));
        tabs.getChildTabViewAt(1).performClick();
        Host.idle();
        assertEquals(1, ((ViewPager) view.findViewById(R.id.statusviewpager)).getCurrentItem());
        assertTrue(view.findViewById(R.id.hg_tool_layout).isShown());
        assertFalse(view.findViewById(R.id.ds_tool_layout).isShown());
    }

    // ---- helpers ----------------------------------------------------------------------------------

    /** Taps Downloads in the home screen's slide menu and opens the downloads view it starts. */
    private WebViewActivity openDownloads(Activity home) throws Exception {
        home.findViewById(R.id.btn_downloads).performClick();
        downloads = Robolectric.buildActivity(WebViewActivity.class, Host.nextStarted(5000)).setup();
        Host.idle();
        followServices();
        return downloads.get();
    }

    /** Creates the services that the app started and destroys those it stopped, as Android would. */
    private void followServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
        }
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                try {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, 1);
        }
        Host.idle();
    }

    /** Moves the main looper's clock past the view's 10-second poll and lets the replies arrive. */
    private static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Host.run(500);
    }

    /** Lets a frame pass, so that views that changed are laid out. */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void waitRows(final ListView list, final int count) throws Exception {
        Host.waitFor(count + " rows", 20000, () -> {
            frame();
            return list.getCount() == count && list.isShown() && list.getChildCount() == count;
        });
    }

    private static View row(ListView list, int position) {
        frame();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static GlobalSettingsApplication settings() {
        return (GlobalSettingsApplication) RuntimeEnvironment.getApplication();
    }

    /** Adds a DS task for one of the stand-in's generated files (rate in bytes a second, 0 = unlimited). */
    private void addDs(String name, long size, long rate) throws Exception {
        String file = "http://127.0.0.1:" + nas.getAdminPort() + "/files/" + name + "?size=" + size + (rate > 0 ? "&rate=" + rate : "");
        get("/cgi-bin/Qdownload/dsReq.cgi?subfun=task&operation=addTaskUrl&ver=3.0&type=all&sid=" + settings().getAuthId()
                + "&url=" + URLEncoder.encode(file, "UTF-8"), null);
    }

    /** Adds an HG task for one of the stand-in's videos, in one quality. */
    private void addHg(String video, String quality) throws Exception {
        get("/hg2/api2/add_task.php?" + URLEncoder.encode("items[0][id]", "UTF-8") + "=" + video + "&"
                + URLEncoder.encode("items[0][quality][]", "UTF-8") + "=" + quality, "hg2=" + Parameter.HG2);
    }

    private String get(String path, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + nas.getAdminPort() + path).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        InputStream in = c.getInputStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(body, body.contains("\"0\""));
        return body;
    }
}
