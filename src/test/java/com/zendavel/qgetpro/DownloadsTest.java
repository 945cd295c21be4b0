package com.zendavel.qgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.ServiceNotifyForDLView;
import com.zendavel.com.qgetpro.WebViewActivity;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.dsbtsearch.BtSearchActivity;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The downloads view (DownloadStatusView in WebViewActivity), its task control, and the two polling
 * services, from the home screen against the NAS stand-in. Robolectric neither runs started services nor
 * advances the main looper's clock by itself: the tests create and destroy the services the app starts
 * and stops, and move the clock for the view's 10-second polls.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Holds one controller per service class name, so a second start of the same class reuses the
     * running instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Set by openDownloads and by the notification test, which pause, stop or destroy the view
     * through it.
     */
    private ActivityController<WebViewActivity> downloads;

    @Rule
    public final TestRule nas = Nas.running();

    /** Two apps answer the folder intent: a file manager signed as this app is, and another app. */
    @Before
    public void installFileManagers() {
        // The app's own package is given signature "0a", so that "com.zendavel.files", also signed
        // "0a", counts as signed the same way.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] {new Signature("0a")};
        // Both packages get a Browse activity that answers BROWSE_FOLDER in the default category.
        // The tests expect the folder intent to go only to "com.zendavel.files".
        for (String app : new String[] {"org.other.files", "com.zendavel.files"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.signatures = new Signature[] {new Signature(app.startsWith("org") ? "0b" : "0a")};
            pm.installPackage(info);
            IntentFilter filter = new IntentFilter("com.zendavel.common.intent.action.BROWSE_FOLDER");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The activity is registered before its filter is added to it.
            pm.addActivityIfNotPresent(new ComponentName(app, app + ".Browse"));
            pm.addIntentFilterForActivity(new ComponentName(app, app + ".Browse"), filter);
        }
    }

    @After
    public void tearDown() {
        // Destroys every service still in the map, so none carries over into the next test.
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
    }

    /** Both tabs and pages, each list kept current from its table, the empty-list text. */
    @Test
    public void downloadsViewShowsTheDsAndHgPages() throws Exception {
        Activity home = Nas.loginToHome();
        // 4,000,000 bytes at 40,000 bytes a second takes about 100 seconds, so this task is still
        // downloading throughout the test.
        addDs("first.bin", 4000000, 40000);
        WebViewActivity view = openDownloads(home);
        ListView ds = (ListView) view.findViewById(R.id.DownloadstationlistView);
        ListView hg = (ListView) view.findViewById(R.id.HappyGetlistView);
        // waitRows requires the adapter count and the laid-out children to agree, so that row()
        // can read a row by child index.
        waitRows(ds, 1);
        assertEquals("first.bin", Host.text(row(ds, 0).findViewById(R.id.downloadtitle)));
        // There is no HG task yet, so the HG page shows its empty-list text.
        assertEquals(View.VISIBLE, view.findViewById(R.id.hg_no_task).getVisibility());

        // 1000 bytes with no rate limit, so it completes quickly.
        addDs("second.bin", 1000, 0);
        addHg("Xk3v9QpL2aB", "Big Buck Bunny", "360P");
        // The new tasks show only after poll moves the clock past the view's 10-second poll.
        poll();
        waitRows(ds, 2);
        waitRows(hg, 1);
        // The newer task is at position 0: the list puts the latest added first.
        assertEquals("second.bin", Host.text(row(ds, 0).findViewById(R.id.downloadtitle)));
        assertEquals("Big Buck Bunny", Host.text(row(hg, 0).findViewById(R.id.hgdownloadtitle)));
        assertFalse(view.findViewById(R.id.hg_no_task).isShown());

        // Robolectric's TabHost keeps the tabs in its shadow, without indicator views: a tap is setCurrentTab.
        TabHost tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // The tab's label is read through the shadow's indicator view.
        assertEquals("HappyGet", Host.text(((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(tabHost).getSpecByTag("HappyGet"))).getIndicatorAsView().findViewById(R.id.tab_text)));
        ViewPager pager = (ViewPager) view.findViewById(R.id.statusviewpager);
        // Tab 1 is HappyGet. The pager must follow it, and the HG toolbar must replace the DS
        // toolbar.
        tabHost.setCurrentTab(1);
        Host.idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(view.findViewById(R.id.hg_tool_layout).isShown());
        assertFalse(view.findViewById(R.id.ds_tool_layout).isShown());

        // the closed view leaves no observer on either table
        downloads.pause().stop().destroy();
        for (Uri table : new Uri[] {QGProvider.uriTaskInfo, QGProvider.uriHGTaskInfo}) {
            for (ContentObserver o : shadowOf(view.getContentResolver()).getContentObservers(table)) {
                assertFalse(o.getClass().getName(), o.getClass().getName().contains("DownloadStatusView"));
            }
        }
    }

    /** The DS filter menu, a row's details and its folder opened in the file manager signed as this app is (or the toast). */
    @Test
    public void dsListFiltersShowsDetailsAndOpensTheFolder() throws Exception {
        Activity home = Nas.loginToHome();
        addDs("slow.bin", 4000000, 40000);
        addDs("done.bin", 1000, 0);
        waitDs("done.bin", 5);
        WebViewActivity view = openDownloads(home);
        ListView ds = (ListView) view.findViewById(R.id.DownloadstationlistView);
        waitRows(ds, 2);

        // Each filter must leave only its match: complete gives done.bin, downloading gives
        // slow.bin, paused gives none (shown by the empty text), and all gives both rows again.
        chooseMenuItem(view.findViewById(R.id.btn_filter), R.id.item_complete);
        waitRows(ds, 1);
        assertEquals("done.bin", Host.text(row(ds, 0).findViewById(R.id.downloadtitle)));
        chooseMenuItem(view.findViewById(R.id.btn_filter), R.id.item_downloading);
        waitRows(ds, 1);
        assertEquals("slow.bin", Host.text(row(ds, 0).findViewById(R.id.downloadtitle)));
        chooseMenuItem(view.findViewById(R.id.btn_filter), R.id.item_paused);
        assertEquals(View.VISIBLE, view.findViewById(R.id.ds_no_task).getVisibility());
        chooseMenuItem(view.findViewById(R.id.btn_filter), R.id.item_allTask);
        waitRows(ds, 2);

        // Row 0 is done.bin. In its dialog the negative button must open the details popup, and
        // the positive button the folder.
        tap(ds, 0);
        answer(AlertDialog.BUTTON_NEGATIVE);
        View detail = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("done.bin", Host.text(detail.findViewById(R.id.TaskName_content)));
        // The progress reads "100 %", with a space before the sign.
        assertEquals("100 %", Host.text(detail.findViewById(R.id.TaskProgress_content)));
        assertEquals(Nas.USER, Host.text(detail.findViewById(R.id.TaskOwner_content)));

        tap(ds, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The folder intent must go to the file manager signed as the app, with the task's folder
        // and the NAS host as extras.
        Intent browse = Host.nextStarted(10000);
        assertEquals("com.zendavel.common.intent.action.BROWSE_FOLDER", browse.getAction());
        assertEquals("com.zendavel.files", browse.getComponent().getPackageName());
        assertEquals("/Download", browse.getStringExtra("nas_folder_path"));
        assertEquals("127.0.0.1", browse.getStringExtra("server_host"));
        // The row's dialog has closed once the folder is opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // with only the other app answering, the password stays here
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).clearIntentFilterForActivity(new ComponentName("com.zendavel.files", "com.zendavel.files.Browse"));
        tap(ds, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        Host.waitFor("the toast", 10000, () -> view.getString(R.string.unInstall_qfile).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The folder lookup meets an expired DS session: its spinner goes, DS is logged in again, the next tap opens the folder. */
    @Test
    public void openFolderAfterTheDsSessionExpired() throws Exception {
        Activity home = Nas.loginToHome();
        addDs("done.bin", 1000, 0);
        WebViewActivity view = openDownloads(home);
        ListView ds = (ListView) view.findViewById(R.id.DownloadstationlistView);
        waitRows(ds, 1);
        final String expired = Parameter.authSid;
        get("/cgi-bin/Qdownload/dsReq.cgi?subfun=task&operation=logout&sid=" + expired, null);

        tap(ds, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The spinner is captured right after the tap, before the lookup returns.
        final Dialog spinner = ShadowDialog.getLatestDialog();
        Host.waitFor("the spinner to go", 10000, () -> !spinner.isShowing());
        Host.waitFor("a new DS session", 10000, () -> !expired.equals(Parameter.authSid));
        // The lookup that met the expired session opens nothing. Only the tap after the new login
        // does.
        assertNull(Host.nextStarted(0));
        tap(ds, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("/Download", Host.nextStarted(10000).getStringExtra("nas_folder_path"));
    }

    /** The row's status button, the long-press popup, the All menu and edit mode; rows busy, then refreshed. */
    @Test
    public void dsTaskControl() throws Exception {
        Activity home = Nas.loginToHome();
        addDs("slow.bin", 4000000, 40000);
        addDs("done.bin", 1000, 0);
        waitDs("done.bin", 5);
        WebViewActivity view = openDownloads(home);
        final ListView ds = (ListView) view.findViewById(R.id.DownloadstationlistView);
        waitRows(ds, 2);

        // Row 1 is slow.bin, because done.bin was added later and sits at row 0. While the pause
        // request is pending, the row shows its spinner in place of the button.
        View button = row(ds, 1).findViewById(R.id.ds_status_btn);
        button.performClick();
        assertEquals(View.VISIBLE, row(ds, 1).findViewById(R.id.ds_status_progress).getVisibility());
        assertEquals(View.GONE, row(ds, 1).findViewById(R.id.ds_status_btn).getVisibility());
        waitRowText(ds, 1, R.id.ds_statustext, view.getString(R.string.ds_status_pause));
        assertEquals(1, dsTask("slow.bin").get("isPaused"));
        assertEquals(View.VISIBLE, row(ds, 1).findViewById(R.id.ds_status_btn).getVisibility());

        longPress(ds, 1);
        // Popup entry 0 resumes the task, so the row goes back to downloading.
        choosePopupItem(0);
        waitRowText(ds, 1, R.id.ds_statustext, view.getString(R.string.downloading));
        assertEquals(0, dsTask("slow.bin").get("isPaused"));

        chooseMenuItem(view.findViewById(R.id.btn_all), R.id.item_pauseAll);
        waitRowText(ds, 1, R.id.ds_statustext, view.getString(R.string.ds_status_pause));
        // After the confirmation, only done.bin is removed, leaving one task.
        chooseMenuItem(view.findViewById(R.id.btn_all), R.id.item_removeAllComplete);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitRows(ds, 1);
        assertEquals(1, Nas.standIn.dsTasks().size());

        // Edit mode, then select all with btn_checked, then delete with confirmation: the list
        // must end empty on both sides.
        view.findViewById(R.id.btn_edit).performClick();
        assertTrue(view.findViewById(R.id.ds_toolbar_edit).isShown());
        view.findViewById(R.id.btn_checked).performClick();
        assertTrue(((CheckBox) row(ds, 0).findViewById(R.id.ds_status_checkbox)).isChecked());
        view.findViewById(R.id.btn_delete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Host.waitFor("the empty list", 20000, () -> ds.getCount() == 0 && view.findViewById(R.id.ds_no_task).isShown());
        assertTrue(Nas.standIn.dsTasks().isEmpty());
    }

    /** The HG filter, folder, row button, edit mode, long-press popup and All menu. */
    @Test
    public void hgListAndTaskControl() throws Exception {
        Activity home = Nas.loginToHome();
        // Two HG tasks: Elephants Dream ends in status 5, which the row shows as failed, and Big
        // Buck Bunny in status 4. Big Buck Bunny was added last, so it sits at row 0 and Elephants
        // Dream at row 1.
        addHg("pF2dK6gVx9T", "Elephants Dream", "1080P");
        addHg("Xk3v9QpL2aB", "Big Buck Bunny", "360P");
        waitHg("Big Buck Bunny", 4);
        waitHg("Elephants Dream", 5);
        WebViewActivity view = openDownloads(home);
        ((TabHost) view.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        final ListView hg = (ListView) view.findViewById(R.id.HappyGetlistView);
        waitRows(hg, 2);

        chooseMenuItem(view.findViewById(R.id.btn_filter_hg), R.id.item_hg_failed);
        waitRows(hg, 1);
        assertEquals("Elephants Dream", Host.text(row(hg, 0).findViewById(R.id.hgdownloadtitle)));
        assertEquals(view.getString(R.string.download_fail), Host.text(row(hg, 0).findViewById(R.id.statustext)));
        chooseMenuItem(view.findViewById(R.id.btn_filter_hg), R.id.item_hg_allTask);
        waitRows(hg, 2);

        tap(hg, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent browse = Host.nextStarted(10000);
        assertEquals("com.zendavel.common.intent.action.BROWSE_FOLDER", browse.getAction());
        assertEquals("com.zendavel.files", browse.getComponent().getPackageName());
        assertEquals("/Download", browse.getStringExtra("nas_folder_path"));

        view.findViewById(R.id.btn_edit_hg).performClick();
        // In edit mode, tapping row 1 selects Elephants Dream.
        tap(hg, 1);
        // a refused request frees its row again
        Nas.standIn.setPackageEnabled("HappyGet2", false);
        view.findViewById(R.id.btn_stop_hg).performClick();
        Host.waitFor("the row free", 10000, () -> row(hg, 1).findViewById(R.id.hg_status_progress).getVisibility() != View.VISIBLE);
        Nas.standIn.setPackageEnabled("HappyGet2", true);
        tap(hg, 1);
        view.findViewById(R.id.btn_stop_hg).performClick();
        // The spinner shows as soon as the request is sent. waitRowText then waits for it to go
        // along with the new text.
        assertEquals(View.VISIBLE, row(hg, 1).findViewById(R.id.hg_status_progress).getVisibility());
        waitRowText(hg, 1, R.id.statustext, view.getString(R.string.stopped));
        assertEquals(1, hgTask("Elephants Dream").get("status"));
        view.findViewById(R.id.btn_back_hg).performClick();

        row(hg, 1).findViewById(R.id.hg_status_btn).performClick();
        waitHg("Elephants Dream", 5);
        waitRowText(hg, 1, R.id.statustext, view.getString(R.string.download_fail));

        longPress(hg, 1);
        // Popup entry 2 deletes the task after confirmation, leaving one row.
        choosePopupItem(2);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitRows(hg, 1);
        // Deleting all complete tasks removes Big Buck Bunny, the status 4 task, so the list
        // empties.
        chooseMenuItem(view.findViewById(R.id.btn_all_hg), R.id.item_hg_deleteAllComplete);
        answer(AlertDialog.BUTTON_POSITIVE);
        Host.waitFor("the empty list", 30000, () -> hg.getCount() == 0 && view.findViewById(R.id.hg_no_task).isShown());
        assertTrue(Nas.standIn.hgTasks().isEmpty());
    }

    /**
     * After the login ServiceNotify polls DS and HG into the DB and posts "download complete" once a
     * task; the notification opens the downloads view on its tab.
     */
    @Test
    public void serviceNotifyPostsDownloadCompleteOnceATask() throws Exception {
        Nas.loginToHome();
        addDs("done.bin", 1000, 0);
        waitDs("done.bin", 5);
        // Creates the services that the login started, so their polling runs under the test.
        followServices();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, since the service posts once for the completed task.
        Host.waitFor("the DS notification", 20000, () -> shadowOf(manager).size() == 1);
        Notification ds = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Download complete:done.bin", ds.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The service wrote the task into the app's database: the raw query finds done.bin with
        // status 5.
        assertEquals("done.bin", column("SELECT Task_Name FROM TaskInfo WHERE Task_Status = 5"));
        assertEquals("1", DBUtilityAP.getDSEnvironmentBTStatus(RuntimeEnvironment.getApplication()));

        // Cleared, so the wait below counts only the HG notification.
        manager.cancelAll();
        addHg("Xk3v9QpL2aB", "Big Buck Bunny", "360P");
        waitHg("Big Buck Bunny", 4);
        // The DS notification's intent opens the downloads view on tab 0.
        downloads = Robolectric.buildActivity(WebViewActivity.class, shadowOf(ds.contentIntent).getSavedIntent()).setup();
        ViewPager pager = (ViewPager) downloads.get().findViewById(R.id.statusviewpager);
        assertEquals(0, pager.getCurrentItem());
        // Runs any service starts queued since the view opened.
        followServices();
        Host.waitFor("the HG notification", 20000, () -> shadowOf(manager).size() == 1);
        Notification hg = shadowOf(manager).getAllNotifications().get(0);
        // This text differs from the DS one: a leading space, and spaces around the colon.
        assertEquals(" Download complete :Big Buck Bunny", hg.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(hgTask("Big Buck Bunny").get("srcUrl"), column("SELECT HGTask_srcUrl FROM HGTaskInfo"));
        // The HG notification's intent, sent to the open view, must switch it to tab 1.
        downloads.newIntent(shadowOf(hg.contentIntent).getSavedIntent());
        Host.idle();
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * ServiceNotifyForDLView runs while the downloads view shows and stops when it closes; its
     * broadcasts show the connection state in the view.
     */
    @Test
    public void dlViewServiceRunsWhileTheViewShowsAndReportsTheConnection() throws Exception {
        Activity home = Nas.loginToHome();
        WebViewActivity view = openDownloads(home);
        // Opening the view started ServiceNotifyForDLView, and followServices created it.
        assertTrue(services.containsKey(ServiceNotifyForDLView.class.getName()));
        final TextView state = (TextView) view.findViewById(R.id.webview_conn_state);
        // While DS answers, the connection line is hidden.
        assertFalse(state.isShown());

        Nas.standIn.setPackageEnabled("DownloadStation", false);
        poll();
        // The error text is built as the ds_status_title string, ": ", then the connect_error
        // string.
        Host.waitFor("the connection error", 20000, () -> state.isShown()
                && state.getText().toString().equals(view.getString(R.string.ds_status_title) + ": " + view.getString(R.string.connect_error)));
        boolean bt = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Any one matching broadcast among all those sent is enough.
            bt |= sent.getAction().equals("tw.android.BT_DS_VIEW_BROADCAST") && sent.getIntExtra("status", -1) == 0;
        }
        assertTrue(bt);
        Nas.standIn.setPackageEnabled("DownloadStation", true);
        poll();
        Host.waitFor("the connection back", 20000, () -> !state.isShown());

        // BT search from the slide menu, then Back, in Android's order: the screen left pauses, the
        // other one starts and resumes, then the first one stops
        view.findViewById(R.id.btn_btsearch).performClick();
        Intent toSearch = Host.nextStarted(5000);
        // Each lifecycle step is followed by followServices, so the map reflects what the app
        // started or stopped at that step. Pausing the view stops the service.
        downloads.pause();
        followServices();
        assertFalse(services.containsKey(ServiceNotifyForDLView.class.getName()));
        ActivityController<BtSearchActivity> search = Robolectric.buildActivity(BtSearchActivity.class, toSearch).setup();
        followServices();
        downloads.stop();
        followServices();
        // After the view stops, the service is running again while the search screen shows.
        assertTrue(services.containsKey(ServiceNotifyForDLView.class.getName()));
        search.pause();
        followServices();
        downloads.restart().resume();
        followServices();
        search.stop().destroy();
        followServices();
        // After Back, the view is resumed and the service is running.
        assertTrue(services.containsKey(ServiceNotifyForDLView.class.getName()));
        view.findViewById(R.id.btn_browser).performClick();
        followServices();
        // Leaving for the browser stops the service.
        assertFalse(services.containsKey(ServiceNotifyForDLView.class.getName()));
    }

    // ---- helpers ----------------------------------------------------------------------------------

    /** Taps Downloads in the home screen's slide menu and opens the downloads view it starts. */
    private WebViewActivity openDownloads(Activity home) throws Exception {
        home.findViewById(R.id.btn_downloads).performClick();
        // setup runs the activity from the started intent up to resumed.
        downloads = Robolectric.buildActivity(WebViewActivity.class, Host.nextStarted(5000)).setup();
        Host.idle();
        followServices();
        return downloads.get();
    }

    /** Creates the services that the app started and destroys those it stopped, as Android would. */
    private void followServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Stops are handled before starts. A service that was stopped and then started again gets
        // its old controller destroyed and a new one created.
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
                    // The class named in the intent is created only once; a later start of the
                    // same class reuses its controller.
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, c);
            }
            // Each started intent is delivered through startCommand with flags 0 and start id 1.
            c.withIntent(intent).startCommand(0, 1);
        }
        // Runs the work the services posted on the main looper.
        Host.idle();
    }

    /** Moves the main looper's clock past the view's 10-second poll and lets the replies arrive. */
    private static void poll() {
        // The clock only moves when moved here: 10 seconds is what makes the view's poll fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Host.run(500);
    }

    /** Lets a frame pass, so that views that changed are laid out. */
    private static void frame() {
        // Moves the main looper 50 ms, which is the frame the helpers let pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void waitRows(final ListView list, final int count) throws Exception {
        Host.waitFor(count + " rows", 20000, () -> {
            frame();
            // The count, isShown and the laid-out children must all agree. An adapter count alone
            // could hold rows that are not laid out yet.
            return list.getCount() == count && list.isShown() && list.getChildCount() == count;
        });
    }

    private static View row(ListView list, int position) {
        frame();
        // The child index is the position minus the first visible position: position 1 with
        // position 0 first visible is child 1. The result is null if that row is not laid out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    private static void longPress(ListView list, int position) {
        // The long-click listener is called directly with the row's view, position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, list.getItemIdAtPosition(position));
        Host.idle();
    }

    /** Taps a toolbar button and picks an item of the popup menu it shows. */
    private static void chooseMenuItem(View button, int itemId) {
        button.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item is picked through the listener the shadow holds, not through a tap on the menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        Host.idle();
    }

    /** Picks an entry of the long-press popup. */
    private static void choosePopupItem(int position) {
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_listview);
        // A new view for the entry is built and clicked, with the position also used as its id.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        Host.idle();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle();
    }

    private static void waitRowText(final ListView list, final int position, final int id, final String expected) throws Exception {
        Host.waitFor(expected + " in row " + position, 30000, () -> {
            View row = row(list, position);
            // The row counts as done only when the text matches and its spinner is hidden. An id
            // of statustext means an HG row (hg_status_progress); any other id means a DS row
            // (ds_status_progress).
            return row != null && expected.equals(Host.text(row.findViewById(id))) && row.findViewById(id == R.id.statustext
                    ? R.id.hg_status_progress : R.id.ds_status_progress).getVisibility() != View.VISIBLE;
        });
    }

    private Map<String, Object> dsTask(String name) {
        for (Map<String, Object> task : Nas.standIn.dsTasks()) {
            if (name.equals(task.get("name"))) {
                return task;
            }
        }
        // null when no task has that name, which waitDs and waitHg check for first.
        return null;
    }

    private Map<String, Object> hgTask(String name) {
        for (Map<String, Object> task : Nas.standIn.hgTasks()) {
            if (name.equals(task.get("name"))) {
                return task;
            }
        }
        return null;
    }

    private void waitDs(final String name, final int status) throws Exception {
        // The status is a boxed Integer, so it only equals a stored Integer.
        Host.waitFor(name + " in status " + status, 20000, () -> dsTask(name) != null && dsTask(name).get("status").equals(status));
    }

    private void waitHg(final String name, final int status) throws Exception {
        Host.waitFor(name + " in status " + status, 20000, () -> hgTask(name) != null && hgTask(name).get("status").equals(status));
    }

    /** The first column of the first row of a query on the app's database. */
    private static String column(String sql) {
        // The SQL is appended to the raw-query URI, for example uriRawQuery + "SELECT Task_Name
        // FROM TaskInfo WHERE Task_Status = 5".
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(QGProvider.uriRawQuery + sql), null, null, null, null);
        // Expects at least one row; moveToFirst's result is not checked.
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }


    private static GlobalSettingsApplication settings() {
        return (GlobalSettingsApplication) RuntimeEnvironment.getApplication();
    }

    /** Adds a DS task for one of the stand-in's generated files (rate in bytes a second, 0 = unlimited). */
    private void addDs(String name, long size, long rate) throws Exception {
        // addDs("slow.bin", 4000000, 40000) gives ".../files/slow.bin?size=4000000&rate=40000". A
        // rate of 0 leaves the rate out.
        String file = "http://127.0.0.1:" + Nas.standIn.getAdminPort() + "/files/" + name + "?size=" + size + (rate > 0 ? "&rate=" + rate : "");
        get("/cgi-bin/Qdownload/dsReq.cgi?subfun=task&operation=addTaskUrl&ver=3.0&type=all&sid=" + settings().getAuthId()
                + "&url=" + URLEncoder.encode(file, "UTF-8"), null);
    }

    /** Adds an HG task for one of the stand-in's videos, in one quality. */
    private void addHg(String video, String title, String quality) throws Exception {
        get("/hg2/api2/add_task.php?" + URLEncoder.encode("items[0][id]", "UTF-8") + "=" + video
                + "&" + URLEncoder.encode("items[0][title]", "UTF-8") + "=" + URLEncoder.encode(title, "UTF-8")
                + "&" + URLEncoder.encode("items[0][quality][]", "UTF-8") + "=" + quality, "hg2=" + Parameter.HG2);
    }

    /** A GET on the stand-in that it answers with success ("0"). */
    private static void get(String path, String cookie) throws Exception {
        String body = new String(Nas.get(path, cookie), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("\"0\""));
    }
}
