/*
 * Tests the logged-in part of the app against the NAS server run by the Nas rule: the home grid of
 * favourite links, the sliding menu and the screens it opens, the settings screen's download
 * folders, the tutorial pager, and links other apps hand to LoginActivity. Most tests log in with
 * Nas.loginToHome, click views, gather the intents started with startedInOrder, and open them with
 * Host so the next screen can be checked. tapEntry leaves its newest screen in lastOpened, which
 * callers read right away. Every settings screen goes into stopAtEnd for tearDown.
 */
package com.zendavel.qgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetpro.SettingActivity;
import com.zendavel.com.qgetpro.TeachActivity;
import com.zendavel.com.qgetpro.about.WelcomeQget;
import com.zendavel.com.qgetpro.addtaskurl.AddTaskUrlActivity;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.com.qgetprotablet.R;

import nasstandin.NasStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Home screen, slide menu, settings, tutorial and links handed over by other apps. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuSettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Screens that must get onStop after the test; openSettings and slideMenuOpensEveryScreen add
     * settings screens here.
     */
    private final List<Activity> stopAtEnd = new ArrayList<Activity>();
    /** The screen that tapEntry opened last. */
    private Activity lastOpened;

    /**
     * Supplies the NAS server the tests log into; settingsForOtherAdminUserAndFailures stops it
     * and starts another through Nas.standIn.
     */
    @Rule
    public final TestRule nas = Nas.running();

    @After
    public void tearDown() {
        // The settings screen refreshes from a Timer until onStop, which Robolectric does not call by itself.
        for (Activity a : stopAtEnd) {
            new Instrumentation().callActivityOnStop(a);
        }
        // outerFileLink is a static field, so it is cleared here rather than left for the next
        // test.
        Parameter.outerFileLink = null;
    }

    // first run seeds Google and YouTube; the home grid shows both with picture and title, a tap
    // opens the browser, a long press deletes after asking and the grid follows
    @Test
    public void homeGridShowsOpensAndDeletesFavourites() throws Exception {
        // The welcome screen's go button is what writes the two first-run favourites; the intro it
        // starts is taken off the queue so later startedInOrder calls do not see it.
        Activity welcome = Host.open(new Intent(app, WelcomeQget.class));
        welcome.findViewById(R.id.goButton).performClick();
        Host.nextStarted(100); // the intro, not needed here
        // The rows are written after the click, so this polls for up to 10 s.
        Host.waitFor("first-run favourites", 10000, () -> DBUtilityAP.getFavoriteLink(app).size() == 2);
        GuideActivity home = Nas.loginToHome();

        final GridView grid = (GridView) home.findViewById(R.id.guide_FavoriteGridView);
        assertEquals(2, grid.getCount());
        // columns lays the grid out first: portrait gives 2 columns, and after the landscape
        // change the next layout gives 4.
        assertEquals(2, columns(grid));
        Configuration land = new Configuration(home.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        home.onConfigurationChanged(land);
        assertEquals(4, columns(grid));

        // tile lays the grid out and checks that both tiles are child views, so position 0 is
        // Google and position 1 is YouTube.
        View google = tile(grid, 0), youtube = tile(grid, 1);
        assertEquals("Google", ((TextView) google.findViewById(R.id.favorite_text)).getText().toString());
        assertEquals("Youtube", ((TextView) youtube.findViewById(R.id.favorite_text)).getText().toString());

        // The click starts WebViewActivity with curView Browser and the language-dependent Google
        // address in webLink.
        grid.performItemClick(google, 0, grid.getItemIdAtPosition(0));
        Intent browser = Host.nextStarted(1000);
        assertEquals("WebViewActivity/Browser", describe(browser));
        assertEquals(GuideActivity.getGoogleUrlByLanguage(), browser.getStringExtra("webLink"));
        Host.open(browser);

        // The long-press listener is called directly; it asks with the confirmDelete message, and
        // the positive button deletes the YouTube row.
        grid.getOnItemLongClickListener().onItemLongClick(grid, youtube, 1, grid.getItemIdAtPosition(1));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.confrimDelete), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The grid follows the delete after it is made, so this polls until one tile is left,
        // which must be Google.
        Host.waitFor("grid follows the delete", 5000, () -> grid.getCount() == 1);
        assertEquals("Google", ((TextView) tile(grid, 0).findViewById(R.id.favorite_text)).getText().toString());
        // The newest dialog is the spinner shown during the delete, and it must be closed by now.
        assertFalse("deleting spinner closed", ShadowDialog.getLatestDialog().isShowing());
    }

    // the home screen, once closed, leaves no observer on the favourites and closes their cursor
    @Test
    public void homeReleasesTheFavouritesWhenClosed() throws Exception {
        GuideActivity home = Nas.loginToHome();
        CursorAdapter tiles = (CursorAdapter) ((GridView) home.findViewById(R.id.guide_FavoriteGridView)).getAdapter();
        // Pause, stop and destroy run in the order Android uses; afterwards no observer is left on
        // the favourites URI and the adapter's cursor is closed.
        new Instrumentation().callActivityOnPause(home);
        new Instrumentation().callActivityOnStop(home);
        new Instrumentation().callActivityOnDestroy(home);
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(QGProvider.uriFavoriteweb).isEmpty());
        assertTrue(tiles.getCursor().isClosed());
    }

    // the menu button opens the menu with the NAS name, section titles fold their groups, each
    // entry opens its screen (or none where the user already is) and closes the menu (logout: LogoutTest)
    @Test
    public void slideMenuOpensEveryScreen() throws Exception {
        GuideActivity home = Nas.loginToHome();
        assertFalse(home.getSlidingMenu().isMenuShowing());
        home.findViewById(R.id.guide_slide_btn).performClick();
        assertTrue(home.getSlidingMenu().isMenuShowing());
        assertEquals(Nas.NAME, ((TextView) home.findViewById(R.id.nas_name)).getText().toString());
        // Each row pairs a section title with the group it folds; the first click hides the group
        // and the second shows it again, so every section is open for the entry taps below.
        int[][] sections = {{R.id.slide_dw_tittle, R.id.slide_dw_layout}, {R.id.slide_setting_tittle, R.id.slide_settings_layout},
                {R.id.slide_other, R.id.slide_other_layout}};
        for (int[] s : sections) {
            home.findViewById(s[0]).performClick();
            assertEquals(View.GONE, home.findViewById(s[1]).getVisibility());
            home.findViewById(s[0]).performClick();
            assertEquals(View.VISIBLE, home.findViewById(s[1]).getVisibility());
        }

        // tapEntry joins each started screen as class and curView, oldest first; the upload entry
        // starts WebViewActivity with curView Ds and then BtUploadActivity with no curView, giving
        // "WebViewActivity/Ds BtUploadActivity/null".
        assertEquals("WebViewActivity/Browser", tapEntry(home, R.id.guide_slide_btn, R.id.btn_browser));
        assertEquals("WebViewActivity/Ds", tapEntry(home, R.id.guide_slide_btn, R.id.btn_downloads));
        assertEquals("BtSearchActivity/BTSearch", tapEntry(home, R.id.guide_slide_btn, R.id.btn_btsearch));
        assertEquals("WebViewActivity/Ds BtUploadActivity/null", tapEntry(home, R.id.guide_slide_btn, R.id.btn_bt_upload));
        assertEquals("WebViewActivity/Ds AddTaskUrlActivity/null", tapEntry(home, R.id.guide_slide_btn, R.id.btn_add_task));
        // An empty string means nothing started, as when the entry is for the screen already
        // shown.
        assertEquals("", tapEntry(home, R.id.guide_slide_btn, R.id.btn_guide));
        assertEquals("TeachActivity/null", tapEntry(home, R.id.guide_slide_btn, R.id.btn_teach));
        // Kept here because the next tapEntry call replaces lastOpened.
        TeachActivity teach = (TeachActivity) lastOpened;
        assertEquals("SettingActivity/null", tapEntry(home, R.id.guide_slide_btn, R.id.btn_settings));

        SettingActivity settings = (SettingActivity) lastOpened;
        // This settings screen starts its refresh timer, so it needs the same onStop in tearDown
        // as those opened by openSettings.
        stopAtEnd.add(settings);
        assertEquals(Nas.NAME, ((TextView) settings.findViewById(R.id.nas_name)).getText().toString());
        assertEquals("", tapEntry(settings, R.id.setting_slide_btn, R.id.btn_settings));
        assertEquals("GuideActivity/null", tapEntry(settings, R.id.setting_slide_btn, R.id.btn_guide));
        assertEquals("", tapEntry(teach, R.id.teach_slide_btn, R.id.btn_teach));
    }

    // the settings screen shows the DS and HG shares and current folders from the NAS, saves a
    // changed choice to both and sums up in a dialog
    @Test
    public void settingsShowAndSaveDownloadFolders() throws Exception {
        GuideActivity home = Nas.loginToHome();
        SettingActivity settings = openSettings(home);
        // Paths and share lists come from the NAS; both current folders start as Download.
        assertEquals("/Download", Host.text(settings.findViewById(R.id.dsPathTextView)));
        assertEquals("/Download/HappyGet", Host.text(settings.findViewById(R.id.hgPathTextView)));
        assertEquals("[Download, Multimedia, Public, homes, Qsync]", items(settings, R.id.ds_folder_spinner));
        assertEquals("[Download, Multimedia, Public, home]", items(settings, R.id.hg_folder_spinner));
        assertEquals("Download", spinner(settings, R.id.ds_folder_spinner).getSelectedItem());
        assertEquals("Download", spinner(settings, R.id.hg_folder_spinner).getSelectedItem());

        // Picks Multimedia for DS at index 1 and Public for HG at index 2, which the reopened
        // screen shows as /Multimedia and /Public/HappyGet.
        spinner(settings, R.id.ds_folder_spinner).setSelection(1);
        spinner(settings, R.id.hg_folder_spinner).setSelection(2);
        // The summary has one line per saved part, joined by a newline, and is matched exactly,
        // double spaces included.
        assertEquals("Download Station  setting saved\nHappyGet  setting saved", saveAndSummary(settings));
        // Closing the summary finishes the settings screen.
        assertTrue(settings.isFinishing());

        SettingActivity again = openSettings(home);
        assertEquals("/Multimedia", Host.text(again.findViewById(R.id.dsPathTextView)));
        assertEquals("/Public/HappyGet", Host.text(again.findViewById(R.id.hgPathTextView)));
    }

    // the settings screen's branches: an admin-group user not named "admin" sees only the current HG folder (and home);
    // with the DS list failing, "home" is saved to HG alone; an HG failure shows its hint, and a DS-only
    // save sums up without leaving the progress dialog open
    @Test
    public void settingsForOtherAdminUserAndFailures() throws Exception {
        // Replaces the rule's server with one whose account is boss with password pw, saved to the
        // server list and logged into.
        Nas.stop();
        Nas.standIn = new NasStandIn("boss", "pw", 0, 0, 0, 0);
        Nas.standIn.start();
        Nas.saveServer("boss", "pw", true);
        Nas.tapFirstServer(Nas.openServerList());
        GuideActivity home = Nas.followToHome(30000);

        // With DownloadStation disabled the DS spinner stays empty, the HG list holds only the
        // current folder and home, and choosing index 1 saves HG alone.
        Nas.standIn.setPackageEnabled("DownloadStation", false);
        SettingActivity settings = openSettings(home);
        assertEquals("[Download, home]", items(settings, R.id.hg_folder_spinner));
        assertEquals(0, spinner(settings, R.id.ds_folder_spinner).getCount());
        spinner(settings, R.id.hg_folder_spinner).setSelection(1);
        assertEquals("HappyGet  setting saved", saveAndSummary(settings));

        // Re-enabled, the reopened screen shows the home folder saved above and no HG hint.
        Nas.standIn.setPackageEnabled("DownloadStation", true);
        SettingActivity again = openSettings(home);
        assertEquals("/home/HappyGet", Host.text(again.findViewById(R.id.hgPathTextView)));
        assertEquals(View.GONE, again.findViewById(R.id.hgRemindTextView).getVisibility());

        Nas.standIn.setPackageEnabled("HappyGet2", false);
        SettingActivity noHg = openSettings(home);
        // openSettings can return as soon as the DS spinner is enabled, so the HG hint needs its
        // own wait.
        Host.waitFor("HG hint", 10000, () -> noHg.findViewById(R.id.hgRemindTextView).getVisibility() == View.VISIBLE);
        assertEquals(0, spinner(noHg, R.id.hg_folder_spinner).getCount());
        // The DS-only summary uses a single space and ends with a newline.
        assertEquals("Download Station setting saved\n", saveAndSummary(noHg));
        // Every dialog shown so far is checked, so a progress dialog left open behind the summary
        // fails the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("progress dialog closed", d instanceof ProgressDialog && d.isShowing());
        }
    }

    // with HG's session ended, a failed HG login from the settings screen says so, after an earlier login succeeded
    @Test
    public void settingsShowAFailedHgLogin() throws Exception {
        GuideActivity home = Nas.loginToHome();
        // Both session values are replaced and the stored password changed, so the settings
        // screen's HG login must run again, and it fails.
        Parameter.HG2 = Parameter.PHPSESSIONID = "ended";
        ((GlobalSettingsApplication) app).setPasswd("outdated"); // changed on the NAS since
        openSettings(home);
        Host.waitFor("the HG login's toast", 10000, () -> ShadowToast.showedToast(app.getString(R.string.loginFail)));
        // A success toast as well would mean a login had passed after all.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.loginOK)));
    }

    // the settings screen: a pause and resume without a stop (a dialog over the screen) leaves one refresh timer
    @Test
    public void settingsKeepOneRefreshTimerOverPauseAndResume() throws Exception {
        GuideActivity home = Nas.loginToHome();
        // Timer threads already running are taken away afterwards, so the set holds only those the
        // settings screen started, which must be exactly one.
        Set<Thread> before = timerThreads();
        SettingActivity settings = openSettings(home);
        Set<Thread> timers = timerThreads();
        timers.removeAll(before);
        assertEquals(1, timers.size());
        // Pause and resume without a stop; the first timer's thread must then end within 5 s.
        resume(settings);
        Thread first = timers.iterator().next();
        Host.waitFor("the first timer's end", 5000, () -> !first.isAlive());
    }

    // the tutorial from the menu shows five pages, and its dots follow the page
    @Test
    public void tutorialShowsFivePagesWithDots() throws Exception {
        GuideActivity home = Nas.loginToHome();
        assertEquals("TeachActivity/null", tapEntry(home, R.id.guide_slide_btn, R.id.btn_teach));
        TeachActivity teach = (TeachActivity) lastOpened;
        ViewPager pager = (ViewPager) teach.findViewById(R.id.image_slide_page);
        ViewGroup dots = (ViewGroup) teach.findViewById(R.id.mybottomviewgroup);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, dots.getChildCount());
        assertEquals(0, litDot(teach, dots));
        // setCurrentItem scrolls smoothly here; idling lets the page change reach the dots before
        // litDot reads them.
        pager.setCurrentItem(4);
        Host.idle();
        assertEquals(4, litDot(teach, dots));
        pager.setCurrentItem(1);
        Host.idle();
        assertEquals(1, litDot(teach, dots));
    }

    // a link handed to the server list by another app opens, after the login, in the add-task
    // screen (ftp) or in the browser (anything else), once
    @Test
    public void linkFromAnotherAppOpensOnceAfterLogin() throws Exception {
        // The saved server is the one that loginFrom taps first.
        Nas.saveServer(Nas.USER, Nas.PASSWORD, true);
        // The link points at the NAS server's admin port.
        String ftp = "ftp://127.0.0.1:" + Nas.standIn.getAdminPort() + "/files/a.iso";
        // ACTION_VIEW carries the link as its data, aimed at LoginActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(ftp)).setClass(app, LoginActivity.class);
        GuideActivity home = loginFrom(view);
        // After the login, home starts the DS web view first, then the add-task screen with the
        // link in webLink.
        List<Intent> started = startedInOrder();
        assertEquals(2, started.size());
        Intent ds = started.get(0), add = started.get(1);
        assertEquals("WebViewActivity/Ds", describe(ds));
        assertEquals("AddTaskUrlActivity/null", describe(add));
        assertEquals(ftp, add.getStringExtra("webLink"));
        Host.open(ds);
        Activity addTask = Host.open(add);
        assertEquals(ftp, Host.text(addTask.findViewById(R.id.edit_url)));
        // The handed-over link sits in Parameter.outerFileLink until used, and must be null once
        // the add-task screen has opened.
        assertNull(Parameter.outerFileLink);
        // A pause and resume of home that starts nothing within 300 ms shows the link is not
        // opened a second time.
        resume(home);
        assertNull("opened once", Host.nextStarted(300));

        String http = "http://127.0.0.1:" + Nas.standIn.getAdminPort() + "/files/b.zip";
        // ACTION_SEND carries the link inside other text; the browser must get only the address.
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, LoginActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Have a look: " + http);
        home = loginFrom(send);
        started = startedInOrder();
        // A non-ftp link starts only the browser, with no DS web view before it.
        assertEquals(1, started.size());
        Intent browser = started.get(0);
        assertEquals("WebViewActivity/Browser", describe(browser));
        assertEquals(http, browser.getStringExtra("webLink"));
        Host.open(browser);
        assertNull(Parameter.outerFileLink);
        resume(home);
        assertNull("opened once", Host.nextStarted(300));
    }

    /**
     * Opens LoginActivity with the handed-over intent, taps the first saved server and waits up to
     * 30 s for the home screen.
     */
    private GuideActivity loginFrom(Intent handedOver) throws Exception {
        LoginActivity list = Host.open(handedOver);
        Nas.tapFirstServer(list);
        return Nas.followToHome(30000);
    }

    /**
     * Pause then resume with no stop between, as when a dialog covers the screen; idling lets
     * posted work run.
     */
    private static void resume(Activity a) {
        new Instrumentation().callActivityOnPause(a);
        new Instrumentation().callActivityOnResume(a);
        Host.idle();
    }

    /** Opens the menu with its button, taps the entry, checks that the menu closed and opens each started screen. */
    private String tapEntry(SlidingFragmentActivity screen, int menuButton, int entry) throws Exception {
        // The button is clicked only when the menu is closed, since slideMenuOpensEveryScreen
        // leaves it open after the section checks.
        if (!screen.getSlidingMenu().isMenuShowing()) {
            screen.findViewById(menuButton).performClick();
        }
        assertTrue(screen.getSlidingMenu().isMenuShowing());
        screen.findViewById(entry).performClick();
        assertFalse(screen.getSlidingMenu().isMenuShowing());
        StringBuilder sb = new StringBuilder();
        // Each started screen is opened in order, so lastOpened ends as the newest, and its class
        // must match the intent.
        for (Intent next : startedInOrder()) {
            sb.append(' ').append(describe(next));
            lastOpened = Host.open(next);
            assertEquals(next.getComponent().getClassName(), lastOpened.getClass().getName());
        }
        // trim drops the leading space; with nothing started the result is "".
        return sb.toString().trim();
    }

    /** The intents started so far, oldest first (Robolectric hands out the newest first). */
    private static List<Intent> startedInOrder() {
        List<Intent> l = new ArrayList<Intent>();
        Intent next;
        while ((next = Host.nextStarted(300)) != null) {
            // Inserting at the front turns the intents round, and the loop ends at the first null
            // from a 300 ms wait.
            l.add(0, next);
        }
        return l;
    }

    private static String describe(Intent i) {
        String cls = i.getComponent().getClassName();
        // Simple class name, a slash and the curView extra; an intent with no extra gives
        // "TeachActivity/null", since string concatenation writes null as "null".
        return cls.substring(cls.lastIndexOf('.') + 1) + "/" + i.getStringExtra("curView");
    }

    private SettingActivity openSettings(GuideActivity home) throws Exception {
        assertEquals("SettingActivity/null", tapEntry(home, R.id.guide_slide_btn, R.id.btn_settings));
        final SettingActivity s = (SettingActivity) lastOpened;
        stopAtEnd.add(s);
        // Returns once either spinner is enabled or the HG hint shows, then gives the screen a
        // further 500 ms through Host.run.
        Host.waitFor("folder lists", 10000, () -> spinner(s, R.id.ds_folder_spinner).isEnabled()
                || spinner(s, R.id.hg_folder_spinner).isEnabled() || s.findViewById(R.id.hgRemindTextView).getVisibility() == View.VISIBLE);
        Host.run(500);
        return s;
    }

    /** Taps Done and returns the summary dialog's message. */
    private static String saveAndSummary(SettingActivity s) throws Exception {
        // Kept so the wait below needs a new dialog; ProgressDialog is a subclass of AlertDialog,
        // so the saving spinner is excluded.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        s.findViewById(R.id.done_btn).performClick();
        Host.waitFor("summary dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(summary).getMessage().toString();
        // The neutral button closes the summary, and idling lets the close and what follows it
        // run.
        summary.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        return message;
    }

    private static Spinner spinner(Activity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    private static String items(Activity a, int id) {
        List<Object> l = new ArrayList<Object>();
        Spinner s = spinner(a, id);
        for (int i = 0; i < s.getCount(); i++) {
            l.add(s.getItemAtPosition(i));
        }
        // List.toString gives the items as "[Download, home]".
        return l.toString();
    }


    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" followed by a number when no name is
            // given.
            if (t.getName().startsWith("Timer-")) {
                timers.add(t);
            }
        }
        return timers;
    }

    /** Lays the grid out at 800x800 px, as a window would (the host draws no frames). */
    private static void layOut(GridView grid) {
        // EXACTLY fixes both sides at 800 px; layout then places the children, so the column count
        // and child views are set.
        int spec = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        grid.measure(spec, spec);
        grid.layout(0, 0, 800, 800);
    }

    private static int columns(GridView grid) {
        layOut(grid);
        return grid.getNumColumns();
    }

    private static View tile(GridView grid, int position) {
        layOut(grid);
        // With every tile a child view, a position equals its child index.
        assertEquals("tiles laid out", grid.getCount(), grid.getChildCount());
        return grid.getChildAt(position);
    }

    private static int litDot(Activity a, ViewGroup dots) {
        int lit = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = ((ViewGroup) dots.getChildAt(i)).getChildAt(0);
            // Drawables loaded from the same resource share their constant state, so this finds
            // the dots built from btn_s; the result is -1 when none is lit, and a second lit dot
            // fails.
            if (dot.getBackground().getConstantState() == a.getResources().getDrawable(R.drawable.btn_s).getConstantState()) {
                assertEquals("one dot lit", -1, lit);
                lit = i;
            }
        }
        return lit;
    }
}
