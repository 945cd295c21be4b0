package com.zendavel.qgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.servermanager.EditServer;
import com.zendavel.login.servermanager.SearchLocalServerList;

import nasstandin.NasStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

/** The LAN search screen, against the NAS stand-in's discovery responder. */
@RunWith(RobolectricTestRunner.class)
public class LanSearchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the second test creates this socket, so it stays null in the first, and tearDown checks
     * for that before closing.
     */
    private DatagramSocket silent;

    /**
     * These are the same JVM-wide properties that Nas.start sets, here aimed at a port that never
     * replies.
     */
    private static void pointDiscoveryAt(int port) {
        System.setProperty("qget.discovery.host", "127.0.0.1");
        System.setProperty("qget.discovery.port", String.valueOf(port));
    }

    @After
    public void tearDown() {
        Nas.stop();
        if (silent != null) {
            silent.close();
        }
        // Clearing both properties keeps a later test from sending its discovery request to a port
        // that is already closed.
        System.clearProperty("qget.discovery.host");
        System.clearProperty("qget.discovery.port");
    }

    @Test
    public void aNasThatAnswersIsListedAndPickingItFillsTheForm() throws Exception {
        NasStandIn nas = Nas.start();
        SearchLocalServerList search = Host.open(new Intent(app, SearchLocalServerList.class));
        ListView list = (ListView) search.findViewById(R.id.AutoSearchedServerListView);
        Host.waitFor("the NAS listed", 10000, () -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, search.findViewById(R.id.progressLayout).getVisibility());
        assertEquals(2, list.getAdapter().getCount()); // the NAS and the list's blank footer
        View row = ServerListTest.row(list, 0);
        assertEquals("| StandInNAS | 127.0.0.1", Host.texts(row));
        assertEquals(R.drawable.ic_nas_4, ServerListTest.icon(row, R.id.iv_icon_autoscan));

        // The click starts EditServer for a result, so the intent is read from the search
        // activity's shadow rather than from Host.nextStarted.
        row.performClick();
        Host.idle();
        ShadowActivity.IntentForResult pick = shadowOf(search).getNextStartedActivityForResult();
        assertEquals("UPNP", pick.intent.getStringExtra("serverID"));
        // Opening the picked intent itself passes its extras, such as serverID "UPNP", to the form
        // just as a real start would.
        EditServer form = Host.open(pick.intent);
        assertEquals("StandInNAS", Host.text(form.findViewById(R.id.server_name_edit)));
        assertEquals("127.0.0.1", Host.text(form.findViewById(R.id.server_host_edit)));
        assertEquals("admin", Host.text(form.findViewById(R.id.user_name_edit)));
        assertEquals(String.valueOf(nas.getAdminPort()), Host.text(form.findViewById(R.id.port_edit)));

        form.findViewById(R.id.doneButton).performClick();
        // Host.waitFor keeps idling the main looper until the done button has finished the form,
        // and only then is the database row read.
        Host.waitFor("the NAS saved", 5000, form::isFinishing);
        Cursor saved = DBUtilityAP.getSettings(app, "127.0.0.1", "admin", "StandInNAS");
        saved.moveToFirst();
        assertEquals(NasStandIn.DISPLAY_MODEL_NAME, saved.getString(saved.getColumnIndex("Settings_nas_modelName")));
        assertEquals(String.valueOf(nas.getAdminPort()), saved.getString(saved.getColumnIndex("Settings_PORT")));
        saved.close();
        // the new server goes back through the search to the server list, which logs in to it
        shadowOf(search).receiveResult(pick.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // The search screen is expected to pass the new server on with RESULT_FIRST_USER and then
        // finish.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(search).getResultCode());
        assertEquals("StandInNAS", shadowOf(search).getResultIntent().getStringExtra("FIELD_SETTINGS_NAS_Name"));
        assertTrue(search.isFinishing());
    }

    @Test
    public void withNoAnswerTheWarningShowsAfterTenSecondsAndAddManuallyOpensTheForm() throws Exception {
        silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The time-out makes receive throw SocketTimeoutException instead of blocking forever if
        // no discovery request arrives.
        silent.setSoTimeout(5000);
        pointDiscoveryAt(silent.getLocalPort());
        SearchLocalServerList search = Host.open(new Intent(app, SearchLocalServerList.class));
        // The buffer holds 64 bytes, but only the first four, read as ASCII, are checked.
        DatagramPacket request = new DatagramPacket(new byte[64], 64);
        silent.receive(request);
        assertEquals("NDSC", new String(request.getData(), 0, 4, "US-ASCII"));

        // idleFor moves the looper's clock forward without waiting in real time. The warning is
        // still hidden at 9 s and shows after one more second, so the time-out falls between 9 and
        // 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.GONE, search.findViewById(R.id.warningLayout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, search.findViewById(R.id.warningLayout).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.progressLayout).getVisibility());

        search.findViewById(R.id.addServer_layout).performClick();
        ShadowActivity.IntentForResult add = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(EditServer.class.getName(), add.intent.getComponent().getClassName());
        // An empty serverID marks a manual add, whereas a NAS picked from the list carries "UPNP".
        assertEquals("", add.intent.getStringExtra("serverID"));
        assertEquals(SearchLocalServerList.REQUESTCODE_ADDSERVERFROMSERVERSEARCH, add.requestCode);
    }

}
