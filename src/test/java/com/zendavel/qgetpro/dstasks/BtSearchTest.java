/*
 * Tests BT search against the engines Nas.standIn lists, through BtSearchActivity opened from the
 * home screen after a login. A search first fetches the engine list and then asks each engine, on
 * AsyncTasks. searchPaused swaps in a PausedExecutorService, so a test can cancel or stop the
 * server between the engine-list step and the engine requests. Adding a result sends its torrent
 * URL to Download Station, and the searching tests first accept the disclaimer the first visit
 * shows. One test points SearchBtEngineListTask at a local HttpServer, and another runs the
 * DS-view polling service by hand.
 */
package com.zendavel.qgetpro.dstasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.ServiceNotifyForDLView;
import com.zendavel.com.qgetpro.dsbtsearch.BtSearchActivity;
import com.zendavel.com.qgetpro.httputil.dshttputil.SearchBtEngineListTask;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.qgetpro.Host;
import com.zendavel.qgetpro.Nas;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** BT search on every engine of the NAS, and a result added to Download Station. */
@RunWith(RobolectricTestRunner.class)
public class BtSearchTest {

    @Rule
    public final TestRule nas = Nas.running();

    @Test
    public void searchesEveryEngineAndAddsAResult() throws Exception {
        GuideActivity home = Nas.loginToHome();
        BtSearchActivity screen = open(home);
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        // The first visit shows the disclaimer; accepting it is remembered, as the end of this
        // test checks.
        assertEquals(screen.getString(R.string.bt_disclaimer_title), String.valueOf(shadowOf(disclaimer).getTitle()));
        disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ListView list = search(screen, "1080p");
        // The searching dialog closes once both engines have answered.
        Host.waitFor("the results of both engines", 10000, () -> !ShadowDialog.getLatestDialog().isShowing());
        // engineCount is static on BtSearchActivity and here counts the 2 engines asked, which
        // together give 5 rows.
        assertEquals(2, BtSearchActivity.engineCount);
        assertEquals(5, list.getAdapter().getCount());
        // Each row reads name|time|size|seeds|source, as the row helper builds it.
        assertEquals("Big Buck Bunny 1080p|2008-05-30|691.5 MB|412|OpenMirror", row(list, 0));
        assertEquals("Sintel 1080p|2010-09-27|1.2 GB|187|PublicTracker", row(list, 1));

        // Clicking a result adds its torrent; the first task's URL ends with /torrents/1.torrent.
        shadowOf(list).performItemClick(0);
        Host.waitFor("the add", 10000, () -> screen.getString(R.string.addTaskSuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(String.valueOf(Nas.standIn.dsTasks().get(0).get("url")).endsWith("/torrents/1.torrent"));
        // A second click on the same result is reported as taskExisted in a dialog, not a toast,
        // and adds nothing.
        shadowOf(list).performItemClick(0);
        Host.waitFor("the duplicate", 10000, () -> screen.getString(R.string.taskExisted)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(1, Nas.standIn.dsTasks().size());

        // agreed once: the next visit asks no more
        ShadowAlertDialog.reset();
        open(home);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void emptyKeywordSearchTurnedOffAndCancel() throws Exception {
        // With BT search turned off on the server, a search offers to turn it on.
        Nas.standIn.setBtSearchEnabled(false);
        GuideActivity home = Nas.loginToHome();
        BtSearchActivity screen = open(home);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A whitespace-only keyword counts as empty and is refused with a toast.
        ListView list = search(screen, "  ");
        assertEquals(screen.getString(R.string.bt_search_empty_keyword), ShadowToast.getTextOfLatestToast());

        search(screen, "ubuntu");
        // The btSearchDisable dialog's positive button turns BT search on, reported by
        // enableSuccess; the repeated search then lists two results.
        Host.dialogTitled(screen.getString(R.string.btSearchDisable)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("BT search on", 10000, () -> screen.getString(R.string.enableSuccess).equals(ShadowToast.getTextOfLatestToast()));
        search(screen, "ubuntu");
        Host.waitFor("two results", 10000, () -> list.getAdapter().getCount() == 2);

        // cancel while the engines are being asked: nothing more is listed
        PausedExecutorService executor = searchPaused(screen, "sintel");
        // The searching dialog is showing while the engine requests wait on the paused executor.
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(searching.isShowing());
        ((AlertDialog) searching).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Running the queued engine requests after the cancel must add nothing, leaving the list
        // empty with the no-result text.
        executor.runAll();
        Host.idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(screen.getString(R.string.bt_search_no_result), ((TextView) screen.findViewById(R.id.bt_search_empty)).getText().toString());
    }

    /** A NAS that lists no engine gets the message; engines that don't answer still end the search. */
    @Test
    public void searchEndsWithoutEnginesOrTheirAnswers() throws Exception {
        BtSearchActivity screen = open(Nas.loginToHome());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Port 0 takes any free port; every path answers the same JSON with BT search on and an
        // empty engine list.
        HttpServer noEngines = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noEngines.createContext("/", ex -> {
            byte[] body = "{\"btSearchEnable\":\"1\",\"engineList\":[]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        noEngines.start();
        // The task gets the local server's URL, keyword sintel and a new ProgressDialog, so its
        // engine list comes from that server.
        new SearchBtEngineListTask(screen, "http://127.0.0.1:" + noEngines.getAddress().getPort() + "/", "sintel", "",
                (GlobalSettingsApplication) screen.getApplication(), null, new ProgressDialog(screen)).execute();
        // With no engines the search ends on the btSearchEnableContext message.
        Host.waitFor("the message", 10000, () -> Nas.lastDialog().contains(screen.getString(R.string.btSearchEnableContext)));
        noEngines.stop(0);
        ShadowDialog.getLatestDialog().dismiss();

        PausedExecutorService executor = searchPaused(screen, "sintel");
        Dialog searching = ShadowDialog.getLatestDialog();
        // Stopping the server before the queued engine requests run makes them fail; the search
        // must still end and show the no-result text.
        Nas.stop();
        executor.runAll();
        Host.waitFor("the search to end", 10000, () -> !searching.isShowing());
        assertEquals(screen.getString(R.string.bt_search_no_result), ((TextView) screen.findViewById(R.id.bt_search_empty)).getText().toString());
    }

    /** The DS-view poller runs while this screen shows, and its DS state reaches the screen. */
    @Test
    public void pollerReportsTheDsConnectionHere() throws Exception {
        BtSearchActivity screen = open(Nas.loginToHome());
        Intent poller = null;
        // Keeps the last ServiceNotifyForDLView intent among the started services.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (ServiceNotifyForDLView.class.getName().equals(service.getComponent().getClassName())) {
                poller = service;
            }
        }
        TextView state = screen.findViewById(R.id.bt_search_conn_state);
        // The connection state line is hidden while DS is reachable.
        assertFalse(state.isShown());
        // With the DownloadStation package disabled on the server, the poll reports a DS error
        // that shows the state line.
        Nas.standIn.setPackageEnabled("DownloadStation", false);
        ServiceController<ServiceNotifyForDLView> service = Robolectric.buildService(ServiceNotifyForDLView.class, poller)
                .create().startCommand(0, 1);
        Host.waitFor("the DS connection error", 10000, state::isShown);
        // Destroying the service stops its polling after the check.
        service.destroy();
    }

    /** Starts a search whose engine requests wait on the returned executor; the engine list is in. */
    private static PausedExecutorService searchPaused(BtSearchActivity screen, String keyword) {
        PausedExecutorService executor = new PausedExecutorService();
        // AsyncTasks now queue on this executor until runAll. The first runAll runs the
        // engine-list fetch, and Host.idle delivers its result, which queues the engine requests
        // on the same executor for the caller to run.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        search(screen, keyword);
        executor.runAll();
        Host.idle();
        return executor;
    }

    private static BtSearchActivity open(GuideActivity home) throws Exception {
        home.findViewById(R.id.btn_btsearch).performClick();
        return Host.open(Host.nextStarted(5000));
    }

    /** Name, time, size, seeds and source of a result row. */
    private static String row(ListView list, int position) {
        // A fresh view from the adapter with no convert view needs no list layout; row 0 gives Big
        // Buck Bunny 1080p|2008-05-30|691.5 MB|412|OpenMirror.
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] {R.id.bt_item_name, R.id.bt_item_time, R.id.bt_item_size, R.id.bt_item_seeds, R.id.bt_item_src}) {
            // A separator goes before every field but the first.
            sb.append(sb.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
        }
        return sb.toString();
    }

    /**
     * Returns the result list so a caller can keep it across later searches.
     */
    private static ListView search(BtSearchActivity screen, String word) {
        ((EditText) screen.findViewById(R.id.bt_search_edit)).setText(word);
        screen.findViewById(R.id.bt_search_btn).performClick();
        return screen.findViewById(R.id.bt_search_list);
    }
}
