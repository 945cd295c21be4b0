package com.zendavel.qgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.webview.TabView;
import com.zendavel.com.qgetprotablet.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The browser (WebViewActivity). Robolectric's WebView
 * renders nothing: the tests read what the app asks it to load and play the page's part through its
 * WebViewClient and DownloadListener.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Rule
    public final TestRule nas = Nas.running();

    private String site;

    @Before
    public void setUp() throws Exception {
        // The test pages are built as site plus a path, so each path starts with "/".
        site = "http://127.0.0.1:" + Nas.standIn.getAdminPort();
    }

    // typed addresses load, back and forward, new tab, switch, close, close the last, 8 at most
    @Test
    public void browsesWithTabs() throws Exception {
        Activity b = openBrowser(Nas.loginToHome());
        WebView first = page(b);
        go(b, "127.0.0.1:" + Nas.standIn.getAdminPort() + "/files/one.html");
        assertEquals(site + "/files/one.html", shadowOf(first).getLastLoadedUrl());
        // Each loaded page is pushed into the shadow's history, so that back and forward have two
        // entries to move between.
        shadowOf(first).pushEntryToHistory(site + "/files/one.html");
        go(b, site + "/files/two.html");
        shadowOf(first).pushEntryToHistory(site + "/files/two.html");

        // After Back, visited() reports the move to the app's client. The address bar must then
        // follow, which the next assert checks.
        b.findViewById(R.id.webview_back_btn).performClick();
        assertEquals(site + "/files/one.html", visited(first));
        assertEquals(site + "/files/one.html", address(b));
        b.findViewById(R.id.webview_forward_btn).performClick();
        assertEquals(site + "/files/two.html", visited(first));

        // A new tab gets its own WebView and starts on "about:blank".
        b.findViewById(R.id.webview_newtab_btn).performClick();
        WebView second = page(b);
        assertNotSame(first, second);
        assertEquals("about:blank", shadowOf(second).getLastLoadedUrl());

        b.findViewById(R.id.webview_tabs_btn).performClick();
        // backTabCount in the tab switcher counts the open tabs: 2 here.
        assertEquals("2", ((TextView) b.findViewById(R.id.backTabCount)).getText().toString());
        // Tapping the first tab's thumbnail switches back to it. Host.idle lets the switch run
        // before page(b) is read.
        tabPage(b, first).findViewById(R.id.imageView).performClick();
        Host.idle();
        assertSame(first, page(b));
        assertEquals(site + "/files/two.html", address(b));

        // close the shown tab, go back: the other one shows; close that too: a fresh blank tab
        b.findViewById(R.id.webview_tabs_btn).performClick();
        // The tab being closed is the one on screen. Leaving the switcher with backTab must then
        // show the remaining tab.
        tabPage(b, first).findViewById(R.id.deleteTabBtn).performClick();
        b.findViewById(R.id.backTab).performClick();
        Host.idle();
        assertSame(second, page(b));
        b.findViewById(R.id.webview_tabs_btn).performClick();
        // Closing the only tab left does not leave zero tabs. The list then holds exactly one new
        // WebView, which loads "about:blank".
        tabPage(b, second).findViewById(R.id.deleteTabBtn).performClick();
        Host.idle();
        WebView fresh = page(b);
        assertEquals(Arrays.asList(fresh), tabViews());
        assertEquals("about:blank", shadowOf(fresh).getLastLoadedUrl());

        // a disabled button takes no taps, which performClick would still deliver
        View newTab = b.findViewById(R.id.webview_newtab_btn);
        // The test starts from one tab, so seven taps reach the limit of 8. The isEnabled check
        // stops the loop as soon as the app disables the button, so no tap goes to a disabled
        // button.
        for (int i = 0; i < 8 && newTab.isEnabled(); i++) {
            newTab.performClick();
        }
        assertEquals(8, tabViews().size());
        assertEquals(b.getString(R.string.tab_limit), ShadowToast.getTextOfLatestToast());
        assertFalse(newTab.isEnabled());
    }

    // links to files (magnet, .torrent, ftp typed, a download the page starts) go to DS; a page link loads
    @Test
    public void sendsFileLinksToDownloadStation() throws Exception {
        Activity b = openBrowser(Nas.loginToHome());
        go(b, site + "/files/list.html");
        WebView web = page(b);
        // false means the app leaves an ordinary page link for the WebView to load itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site + "/files/next.html"));

        String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Demo";
        String torrent = site + "/torrents/1.torrent";
        String file = site + "/files/clip.mp4?size=1000";
        String ftp = "ftp://127.0.0.1:" + Nas.standIn.getAdminPort() + "/files/disk.iso";
        // The toast count is reset so that toasts(n) can count from zero. Each add reports
        // asynchronously, so each check waits for the n-th toast.
        ShadowToast.reset();
        // true means the app took the link itself instead of letting the page load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, magnet));
        toasts(1, R.string.addTaskSuccess, b);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, torrent));
        toasts(2, R.string.addTaskSuccess, b);
        // Acts as the page starting a download: the URL, an empty user agent and content
        // disposition, the mime type, and a length of 1000.
        shadowOf(web).getDownloadListener().onDownloadStart(file, "", "", "video/mp4", 1000);
        toasts(3, R.string.addTaskSuccess, b);
        go(b, ftp);
        toasts(4, R.string.addTaskSuccess, b);

        // dsTasks gives "url type" strings in the order they were added. Magnet and .torrent go as
        // bt, the page download as http, and the typed ftp address as ftp.
        assertEquals(Arrays.asList(magnet + " bt", torrent + " bt", file + " http", ftp + " ftp"), dsTasks());
        // None of the file links replaced the page, not even the typed ftp address: the last load
        // is still list.html.
        assertEquals(site + "/files/list.html", shadowOf(web).getLastLoadedUrl());
    }

    // the replies to a file link: a duplicate (8031 has no toast of its own in HttpPostAsyncTaskDownload: the failure
    // toast shows), a lost DS session (903: failure, new DS login) and a stopped DS (907: offer to enable)
    @Test
    public void duplicateLostSessionAndStoppedStation() throws Exception {
        Activity b = openBrowser(Nas.loginToHome());
        WebView web = page(b);
        String magnet = "magnet:?xt=urn:btih:89abcdef0123456789abcdef0123456789abcdef&dn=Twice";
        ShadowToast.reset();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, magnet);
        toasts(1, R.string.addTaskSuccess, b);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, magnet);
        toasts(2, R.string.addTaskFail, b);
        assertEquals(1, Nas.standIn.dsTasks().size());

        GlobalSettingsApplication settings = (GlobalSettingsApplication) b.getApplication();
        String oldSid = settings.getAuthId();
        Nas.get("/cgi-bin/Qdownload/dsReq.cgi?subfun=auth&operation=logout&sid=" + oldSid, null);
        go(b, site + "/torrents/2.torrent");
        Host.waitFor("a new DS session", 10000, () -> !oldSid.equals(settings.getAuthId()));
        assertTrue(ShadowToast.showedToast(b.getString(R.string.addTaskFail)));
        assertEquals(1, Nas.standIn.dsTasks().size());
        go(b, site + "/torrents/2.torrent");
        Host.waitFor("the add after the new login", 10000, () -> Nas.standIn.dsTasks().size() == 2);

        Nas.standIn.setPackageEnabled("DownloadStation", false);
        go(b, site + "/torrents/3.torrent");
        Host.dialogTitled(b.getString(R.string.downloadstationDisable));
    }

    // a watch page offers the video to HG; two qualities and a playlist chosen, the task is on the NAS
    @Test
    public void sendsYoutubeVideoToHappyGet() throws Exception {
        Activity b = openBrowser(Nas.loginToHome());
        View send = b.findViewById(R.id.webview_send_hg_btn);
        // The send-to-HG button stays hidden until a video watch page is loaded.
        assertEquals(View.GONE, send.getVisibility());
        // A mobile YouTube watch address, typed without a scheme, makes the button visible.
        go(b, "m.youtube.com/watch?v=Xk3v9QpL2aB&feature=share");
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();

        AlertDialog choice = Host.dialogTitled("Big Buck Bunny (open movie)");
        ListView qualities = choice.getListView();
        assertEquals(Arrays.asList("360P", "720P", "1080P"), items(qualities));
        // Position 2 is 1080P. The task must hold 360P and 1080P, so 360P is expected to be
        // checked already when the dialog opens.
        qualities.performItemClick(null, 2, 2);
        // The dialog's custom view is the playlist EditText.
        EditText playlist = (EditText) shadowOf(choice).getView();
        playlist.setText("Films");
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Host.waitFor("the HG task", 10000, () -> Nas.standIn.hgTasks().size() == 1);
        Map<String, Object> task = Nas.standIn.hgTasks().get(0);
        assertEquals("Big Buck Bunny (open movie)", task.get("name"));
        assertEquals(Arrays.asList("360P", "1080P"), task.get("quality"));
        assertEquals("Films", task.get("playlist"));
        // The stored source URL ends at the video id: the "&feature=share" parameter that was
        // typed is not part of it.
        assertTrue(String.valueOf(task.get("srcUrl")).endsWith("watch?v=Xk3v9QpL2aB"));
        Host.waitFor("the success toast", 5000, () -> b.getString(R.string.addTaskSuccess).equals(ShadowToast.getTextOfLatestToast()));
    }

    // a video refused: HG refuses the task: one failure toast, and the app offers to enable HG
    @Test
    public void refusedVideoShowsOneFailureToast() throws Exception {
        Activity b = openBrowser(Nas.loginToHome());
        go(b, "m.youtube.com/watch?v=M7tRw0zYc4E");
        b.findViewById(R.id.webview_send_hg_btn).performClick();
        AlertDialog choice = Host.dialogTitled("Sintel trailer");
        assertEquals(Arrays.asList("360P", "720P", "1080P", "Original"), items(choice.getListView()));
        // HG is disabled after the dialog is open and before OK is tapped, so only the send itself
        // is refused.
        Nas.standIn.setPackageEnabled("HappyGet2", false);
        ShadowToast.reset();
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.dialogTitled(b.getString(R.string.happygetDisable));
        // Exactly one toast since the reset, and it is the failure toast: the refusal is not
        // reported twice.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(b.getString(R.string.addTaskFail), ShadowToast.getTextOfLatestToast());
    }

    // the page goes to the favourites once (stored without its trailing "/"), shows on the home grid, and opens from there
    @Test
    public void addsPageToFavourites() throws Exception {
        GuideActivity home = Nas.loginToHome();
        final GridView grid = (GridView) home.findViewById(R.id.guide_FavoriteGridView);
        // The grid's size before the add; the new tile is expected at this index.
        int before = grid.getCount();
        Activity b = openBrowser(home);
        // Typed with a trailing slash. The reopened favourite loads site without it, as the last
        // assert shows.
        go(b, site + "/");
        b.findViewById(R.id.webview_favorite_btn).performClick();
        assertEquals(b.getString(R.string.webview_favorite_added), ShadowToast.getTextOfLatestToast());
        // A second tap on the same page gives the "exists" toast and adds no second tile.
        b.findViewById(R.id.webview_favorite_btn).performClick();
        assertEquals(b.getString(R.string.webview_favorite_exists), ShadowToast.getTextOfLatestToast());

        Host.waitFor("the new tile", 5000, () -> grid.getCount() == before + 1);
        View tile = grid.getAdapter().getView(before, null, grid);
        // The tile's label is the page's title.
        assertEquals(page(b).getTitle(), ((TextView) tile.findViewById(R.id.favorite_text)).getText().toString());
        // Tapping the tile must start the browser again on the stored address.
        grid.performItemClick(tile, before, grid.getItemIdAtPosition(before));
        Activity again = Host.open(Host.nextStarted(1000));
        assertEquals(site, shadowOf(page(again)).getLastLoadedUrl());
    }

    private static Activity openBrowser(GuideActivity home) throws Exception {
        home.findViewById(R.id.btn_browser).performClick();
        return Host.open(Host.nextStarted(5000));
    }

    private static WebView page(Activity b) {
        // Only the WebView that is shown is expected, as child 0 of webview_content.
        return (WebView) ((ViewGroup) b.findViewById(R.id.webview_content)).getChildAt(0);
    }

    private static void go(Activity b, String typed) {
        ((EditText) b.findViewById(R.id.webview_url_edit)).setText(typed);
        b.findViewById(R.id.webview_go_btn).performClick();
        // Runs the posted work, so the load has been issued before the caller reads
        // getLastLoadedUrl.
        Host.idle();
    }

    private static String address(Activity b) {
        return Host.text(b.findViewById(R.id.webview_url_edit));
    }

    /** The WebView tells its client of each move in its history, as a real one does. */
    private static String visited(WebView web) {
        // Calls the app's WebViewClient the way a real WebView does after a history move, so the
        // app updates its address bar.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, web.getUrl(), false);
        return web.getUrl();
    }

    /** The tab switcher's page that shows the given tab, after a layout pass. */
    private static View tabPage(Activity b, WebView tab) {
        View root = b.getWindow().getDecorView();
        // ViewPager adds its page views during measure and layout. Without this 1280 by 800 pass,
        // the loop below could find no children.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        ViewPager pager = (ViewPager) b.findViewById(R.id.listview);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each page's tag names the WebView it shows. The match is by identity, not by URL.
            TabView.ImageViewTag tag = (TabView.ImageViewTag) pager.getChildAt(i).getTag();
            if (tag.webView == tab) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page for the tab");
    }

    private static List<WebView> tabViews() {
        List<WebView> l = new ArrayList<WebView>();
        // The static list that TabView keeps, which the test compares in order against the
        // expected tabs.
        for (TabView.TabImage t : TabView.tabImageArrayList) {
            l.add(t.getWebview());
        }
        return l;
    }

    private static void toasts(int count, int text, Activity b) throws Exception {
        // Waits until at least count toasts have shown, then checks only the latest. A toast
        // beyond count still passes, as long as the last one matches.
        Host.waitFor(count + " toasts", 10000, () -> ShadowToast.shownToastCount() >= count);
        assertEquals(b.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static List<String> items(ListView list) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf turns a null item into "null" instead of throwing.
            l.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return l;
    }

    private List<String> dsTasks() {
        List<String> l = new ArrayList<String>();
        for (Map<String, Object> t : Nas.standIn.dsTasks()) {
            // For example, a magnet task becomes "magnet:?xt=... bt".
            l.add(t.get("url") + " " + t.get("type"));
        }
        return l;
    }
}
