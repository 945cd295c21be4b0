package com.zendavel.qgetpro.dstasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetpro.ServiceNotifyForDLView;
import com.zendavel.com.qgetpro.addtaskurl.AddTaskUrlActivity;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.qgetpro.Host;
import com.zendavel.qgetpro.Nas;

import nasstandin.NasStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 20: add download tasks by URL (AddTaskUrlActivity, AddTaskUrlAsyncTask). */
@RunWith(RobolectricTestRunner.class)
public class AddTaskUrlTest {

    private NasStandIn nas;
    private HttpServer source;

    @Before
    public void setUp() throws Exception {
        nas = Nas.start();
    }

    @After
    public void tearDown() {
        if (source != null) {
            source.stop(0);
        }
        Nas.stop();
    }

    @Test
    public void addsUrlsWithCredentialsFromTheSlideMenu() throws Exception {
        // a file server that asks nothing but notes the credentials the NAS sends
        final List<String> auth = new CopyOnWriteArrayList<String>();
        source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        source.createContext("/", ex -> {
            auth.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            byte[] b = "file body".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        source.start();
        String file = "http://127.0.0.1:" + source.getAddress().getPort() + "/pub/report.pdf";
        String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Demo";

        GuideActivity home = Nas.loginToHome();
        home.findViewById(R.id.btn_add_task).performClick();
        // the downloads view, then the add screen above it (the host hands the later start first)
        Intent above = Host.nextStarted(5000);
        Host.open(Host.nextStarted(5000));
        AddTaskUrlActivity screen = Host.open(above);
        EditText urls = screen.findViewById(R.id.edit_url);
        TextView valid = screen.findViewById(R.id.valid_textview);
        TextView invalid = screen.findViewById(R.id.invalid_textview);

        urls.setText(file + "\nwww.example.org\n" + magnet);
        assertEquals("2 valid, 1 invalid", "2 1", valid.getText() + " " + invalid.getText());
        assertFalse(screen.findViewById(R.id.btn_add).isEnabled());
        urls.setText(file + "\n" + magnet);
        assertTrue(screen.findViewById(R.id.btn_add).isEnabled());

        EditText user = screen.findViewById(R.id.edit_name);
        assertFalse(user.isEnabled());
        screen.findViewById(R.id.verify_checkbox).performClick();
        user.setText("reader");
        ((EditText) screen.findViewById(R.id.edit_pwd)).setText("p&ss word");
        screen.findViewById(R.id.btn_add).performClick();

        Host.waitFor("the add screen to close", 10000, screen::isFinishing);
        assertEquals(screen.getString(R.string.addTaskSuccess), ShadowToast.getTextOfLatestToast());
        Host.waitFor("the file downloaded by the NAS", 10000, () -> status(file) == 5);
        assertEquals("Basic " + Base64.getEncoder().encodeToString("reader:p&ss word".getBytes(StandardCharsets.UTF_8)), auth.get(0));
        assertEquals(8, status(magnet));

        // the downloads view's polling (started again as the view comes back) fills TaskInfo
        Intent poll = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(ServiceNotifyForDLView.class.getName())) {
                poll = i;
            }
        }
        Robolectric.buildService(ServiceNotifyForDLView.class, poll).create().startCommand(0, 1);
        Host.waitFor("the tasks in TaskInfo", 10000, () -> taskNames().contains("report.pdf") && taskNames().contains("Demo"));
    }

    @Test
    public void handedOverFtpLinkDuplicateLostSessionAndStoppedStation() throws Exception {
        // another app hands over an ftp link: after the login the add screen opens with it, above the downloads view
        String file = "ftp://127.0.0.1:1/pub/image.iso";
        Nas.saveServer(Nas.USER, Nas.PASSWORD, true);
        Nas.tapFirstServer(Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(file))
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class)));
        Nas.followToHome(30000);
        Intent above = Host.nextStarted(5000);
        Activity downloads = Host.open(Host.nextStarted(5000));
        AddTaskUrlActivity screen = Host.open(above);
        assertEquals(file, ((EditText) screen.findViewById(R.id.edit_url)).getText().toString());
        assertNull(Parameter.outerFileLink);
        screen.findViewById(R.id.btn_add).performClick();
        Host.waitFor("the first add", 10000, screen::isFinishing);

        screen = add(downloads, file);
        Host.waitFor("the second add", 10000, screen::isFinishing);
        assertEquals(screen.getString(R.string.taskExisted), ShadowToast.getTextOfLatestToast());

        // the DS session ends on the NAS: the add fails, the app logs in to DS again, the screen stays
        GlobalSettingsApplication settings = (GlobalSettingsApplication) screen.getApplication();
        String oldSid = settings.getAuthId();
        get("/cgi-bin/Qdownload/dsReq.cgi?subfun=auth&operation=logout&sid=" + oldSid);
        screen = add(downloads, file + "2");
        Host.waitFor("a new DS session", 10000, () -> !oldSid.equals(settings.getAuthId()));
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.addTaskFail)));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.btn_add).performClick();
        Host.waitFor("the add after the new login", 10000, screen::isFinishing);
        assertEquals(2, nas.dsTasks().size());

        // Download Station stopped: the app offers to turn it on
        nas.setPackageEnabled("DownloadStation", false);
        screen = add(downloads, file + "3");
        String title = screen.getString(R.string.downloadstationDisable);
        Host.waitFor("the offer to enable Download Station", 10000, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        assertFalse(screen.isFinishing());
    }

    /** Opens the add screen from the downloads toolbar and adds one URL. */
    private static AddTaskUrlActivity add(Activity downloads, String url) throws Exception {
        downloads.findViewById(R.id.btn_add_task_url).performClick();
        AddTaskUrlActivity screen = Host.open(Host.nextStarted(5000));
        ((EditText) screen.findViewById(R.id.edit_url)).setText(url);
        screen.findViewById(R.id.btn_add).performClick();
        return screen;
    }

    private void get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + nas.getAdminPort() + path).openStream()) {
            while (in.read() >= 0) {
                // drain
            }
        }
    }

    private int status(String url) {
        for (Map<String, Object> t : nas.dsTasks()) {
            if (url.equals(t.get("url"))) {
                return ((Number) t.get("status")).intValue();
            }
        }
        return -1;
    }

    private static List<String> taskNames() {
        List<String> names = new ArrayList<String>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QGProvider.uriTaskInfo, null, null, null, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("Task_Name")));
            }
        }
        return names;
    }
}
