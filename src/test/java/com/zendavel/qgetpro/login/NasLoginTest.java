/*
 * Drives the NAS login from the server list. The tests cover a saved server with no password,
 * three saved servers that each fail in their own way, and a server added through the search and
 * edit screens. Results are read from dialogs, toasts, started activities and the per-user stored
 * settings.
 */
package com.zendavel.qgetpro.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.zendavel.com.qgetpro.GuideActivity;
import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.servermanager.EditServer;
import com.zendavel.login.servermanager.SearchLocalServerList;
import com.zendavel.qgetpro.Host;
import com.zendavel.qgetpro.Nas;

import nasstandin.NasStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** Logging in to the NAS from the server list. */
@RunWith(RobolectricTestRunner.class)
public class NasLoginTest {

    @Rule
    public final TestRule nas = Nas.running();

    @Test
    public void serverWithoutPasswordAsksForItThenLogsIn() throws Exception {
        // With an empty saved password, tapping the server opens a dialog with the user name
        // filled in; the password typed there is the one later stored.
        Nas.saveServer(Nas.USER, "", false);
        LoginActivity list = Nas.openServerList();
        Nas.tapFirstServer(list);

        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Nas.USER, ((EditText) ask.findViewById(R.id.login_dialog_username)).getText().toString());
        ((EditText) ask.findViewById(R.id.login_dialog_password)).setText(Nas.PASSWORD);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Confirming replaces the password dialog with a ProgressDialog while the login runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        Nas.followToHome(20000);
        assertEquals(Nas.PASSWORD, Nas.setting(Nas.USER, "Settings_PWD"));
    }

    @Test
    public void refusedUnreachableAndNonAdminEndInTheirMessages() throws Exception {
        // Binding port 0 and closing the socket leaves a port that was free and now has nothing
        // listening.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Nas.saveServer("nobody", "x", true, closed.getLocalPort());
        Nas.saveServer(NasStandIn.GUEST_USER, NasStandIn.GUEST_PASSWORD, true);
        Nas.saveServer(Nas.USER, "wrong", true);
        // The list shows the servers newest first, so position 0 is the wrong password, 1 the
        // guest and 2 the closed port.
        LoginActivity list = Nas.openServerList();

        Nas.tapServer(list, 0);
        Host.waitFor("refusal", 10000, () -> Nas.lastDialog().contains("wrong user name or password"));
        // A refused login also shows the "Connection failed." toast.
        assertEquals("Connection failed.", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();

        Nas.tapServer(list, 1);
        Host.waitFor("not admin", 10000, () -> Nas.lastDialog().contains("Only an administrator"));
        ShadowDialog.getLatestDialog().dismiss();

        Nas.tapServer(list, 2);
        Host.waitFor("unreachable", 10000, () -> Nas.lastDialog().contains("Connection error"));
        // An unreachable server starts no activity.
        assertEquals(null, Host.nextStarted(500));
    }

    @Test
    public void serverAddedInEditServerLogsInByItself() throws Exception {
        LoginActivity list = Nas.openServerList();
        // The path to a new server runs from the server list to the search screen and then to
        // EditServer.
        list.findViewById(R.id.addServer).performClick();
        Intent toSearch = Host.nextStarted(2000);
        SearchLocalServerList search = Host.open(toSearch);
        search.findViewById(R.id.addServer_layout).performClick();
        Intent toEdit = Host.nextStarted(2000);
        EditServer edit = Host.open(toEdit);
        ((EditText) edit.findViewById(R.id.server_name_edit)).setText(Nas.NAME);
        ((EditText) edit.findViewById(R.id.server_host_edit)).setText("127.0.0.1");
        EditText password = (EditText) edit.findViewById(R.id.user_password_edit);
        // The password is appended one character at a time, so each character arrives as its own
        // edit.
        for (char typed : Nas.PASSWORD.toCharArray()) {
            password.append(String.valueOf(typed));
        }
        ((EditText) edit.findViewById(R.id.port_edit)).setText("" + Nas.standIn.getAdminPort());
        edit.findViewById(R.id.doneButton).performClick();
        // Done saves the server and finishes EditServer, so the test waits for that before reading
        // its result.
        Host.waitFor("saved", 5000, edit::isFinishing);

        ShadowActivity editShadow = shadowOf(edit);
        // Robolectric does not pass results between activities by itself, so EditServer's result
        // goes to the search screen, then the search screen's result goes to the server list, as a
        // back stack returns them.
        shadowOf(search).receiveResult(toEdit, editShadow.getResultCode(), editShadow.getResultIntent());
        ShadowActivity searchShadow = shadowOf(search);
        shadowOf(list).receiveResult(toSearch, searchShadow.getResultCode(), searchShadow.getResultIntent());

        GuideActivity home = Nas.followToHome(20000);
        // The server list logs in to the new server unaided, and home shows its name.
        assertEquals(Nas.NAME, Host.text(home.findViewById(R.id.nas_name)));
    }
}
