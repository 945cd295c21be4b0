/*
 * Covers adding Download Station tasks by URL against the server from Nas.running(). A login
 * reaches GuideActivity, the add screen opens from the home screen or the downloads toolbar, and
 * the checks read the tasks Nas.standIn recorded. The first test follows the added URLs into the
 * local TaskInfo table by running the downloads view's polling service by hand. The second adds
 * the same URL twice, ends the DS session on the server and finally stops the server, so its steps
 * must run in that order.
 */
package com.zendavel.qgetpro.dstasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.ServiceNotifyForDLView;
import com.zendavel.com.qgetpro.addtaskurl.AddTaskUrlActivity;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.qgetpro.Host;
import com.zendavel.qgetpro.Nas;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Adding download tasks by URL (AddTaskUrlActivity, AddTaskUrlAsyncTask). */
@RunWith(RobolectricTestRunner.class)
public class AddTaskUrlTest {

    @Rule
    public final TestRule nas = Nas.running();

    @Test
    public void addsUrlsWithCredentialsFromTheSlideMenu() throws Exception {
        // A file URL on the server's admin port and a magnet link, whose names report.pdf and Demo
        // are what TaskInfo is expected to list at the end.
        String file = "http://127.0.0.1:" + Nas.standIn.getAdminPort() + "/files/report.pdf";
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
        // The user field stays disabled until the verify checkbox is ticked.
        assertFalse(user.isEnabled());
        screen.findViewById(R.id.verify_checkbox).performClick();
        user.setText("reader");
        ((EditText) screen.findViewById(R.id.edit_pwd)).setText("p&ss word");
        // The password holds & and a space, so the check below shows both reach the server
        // unchanged.
        screen.findViewById(R.id.btn_add).performClick();

        Host.waitFor("the add screen to close", 10000, screen::isFinishing);
        assertEquals(screen.getString(R.string.addTaskSuccess), ShadowToast.getTextOfLatestToast());
        // Each URL becomes its own task carrying the same user and password.
        for (String url : new String[] {file, magnet}) {
            Map<String, Object> task = task(url);
            assertEquals(url, "reader p&ss word", task.get("srcUser") + " " + task.get("srcPwd"));
        }

        // the downloads view's polling (started again as the view comes back) fills TaskInfo
        Intent poll = null;
        // Drains every started service intent and keeps the last ServiceNotifyForDLView one, so
        // the service is built with the intent the app used.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(ServiceNotifyForDLView.class.getName())) {
                poll = i;
            }
        }
        // Robolectric only records started services, so the poller is created here and given one
        // start command.
        Robolectric.buildService(ServiceNotifyForDLView.class, poll).create().startCommand(0, 1);
        Host.waitFor("the tasks in TaskInfo", 10000, () -> taskNames().contains("report.pdf") && taskNames().contains("Demo"));
    }

    @Test
    public void duplicateAndLostSession() throws Exception {
        // This URL is added twice, then with suffixes 2 and 3 so that each later add is a new URL.
        String file = "ftp://127.0.0.1:1/pub/image.iso";
        GuideActivity home = Nas.loginToHome();
        home.findViewById(R.id.btn_downloads).performClick();
        Activity downloads = Host.open(Host.nextStarted(5000));
        AddTaskUrlActivity screen = add(downloads, file);
        Host.waitFor("the first add", 10000, screen::isFinishing);

        screen = add(downloads, file);
        Host.waitFor("the second add", 10000, screen::isFinishing);
        // A second add of the same URL still closes the screen, with the taskExisted toast.
        assertEquals(screen.getString(R.string.taskExisted), ShadowToast.getTextOfLatestToast());

        // the DS session ends on the NAS: the add fails, the app logs in to DS again, the screen stays
        GlobalSettingsApplication settings = (GlobalSettingsApplication) screen.getApplication();
        String oldSid = settings.getAuthId();
        // Logging the current sid out on the server makes the next add fail, after which a new
        // auth id must appear in the settings.
        Nas.get("/cgi-bin/Qdownload/dsReq.cgi?subfun=auth&operation=logout&sid=" + oldSid, null);
        screen = add(downloads, file + "2");
        Host.waitFor("a new DS session", 10000, () -> !oldSid.equals(settings.getAuthId()));
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.addTaskFail)));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.btn_add).performClick();
        Host.waitFor("the add after the new login", 10000, screen::isFinishing);
        // After the new login a second press adds image.iso2, so the server holds two tasks.
        assertEquals(2, Nas.standIn.dsTasks().size());

        // the NAS can't be reached: the screen closes with the failure toast
        Nas.stop();
        // Clearing toasts keeps the earlier addTaskFail toast from satisfying the check below.
        ShadowToast.reset();
        screen = add(downloads, file + "3");
        Host.waitFor("the failed add", 10000, screen::isFinishing);
        assertEquals(screen.getString(R.string.addTaskFail), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the add screen from the downloads toolbar and adds one URL. */
    private static AddTaskUrlActivity add(Activity downloads, String url) throws Exception {
        // Each call opens a fresh add screen from the toolbar; the caller waits for it to finish.
        downloads.findViewById(R.id.btn_add_task_url).performClick();
        AddTaskUrlActivity screen = Host.open(Host.nextStarted(5000));
        ((EditText) screen.findViewById(R.id.edit_url)).setText(url);
        screen.findViewById(R.id.btn_add).performClick();
        return screen;
    }

    private static Map<String, Object> task(String url) {
        // Finds the server's task by exact URL and fails the test if none matches.
        for (Map<String, Object> t : Nas.standIn.dsTasks()) {
            if (url.equals(t.get("url"))) {
                return t;
            }
        }
        throw new AssertionError("no task for " + url);
    }

    private static List<String> taskNames() {
        List<String> names = new ArrayList<String>();
        // Reads Task_Name from every TaskInfo row through QGProvider; try-with-resources closes
        // the cursor on each call made by the wait.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QGProvider.uriTaskInfo, null, null, null, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("Task_Name")));
            }
        }
        return names;
    }
}
