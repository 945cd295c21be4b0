/*
 * Drives the server form with Robolectric, opening it in two ways: as a new-server form, with an
 * empty serverID extra as the LAN search's manual add does, or for a saved server from
 * LoginActivity's list row. Fields are filled with setText, or with type where each keystroke
 * counts. The done button is then pressed and the Settings row is read back through DBUtilityAP.
 * The second test chains save, edit, login and delete on one row, so each step needs the one
 * before it, and the login step needs the server that the Nas rule keeps up.
 */
package com.zendavel.qgetpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.servermanager.EditServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** EditServer adds, edits and deletes a saved server (a Settings row). */
@RunWith(RobolectricTestRunner.class)
public class ServerEditorTest {

    /**
     * JUnit applies this rule around each test, so every test here runs with what Nas.running()
     * sets up.
     */
    @Rule
    public final TestRule nas = Nas.running();

    private final Application app = RuntimeEnvironment.getApplication();

    /** EditServer for a new server, as the LAN search's "add manually" starts it. */
    private EditServer openNewServerForm() throws Exception {
        Intent intent = new Intent(app, EditServer.class);
        // An empty serverID opens the form for a new server; ServerListTest shows the edit path
        // passing the row's Settings_ServerID instead.
        intent.putExtra("serverID", "");
        return Host.open(intent);
    }

    private static void type(EditServer form, int id, String text) {
        // Appends one character per call, so each key reaches the field as a separate edit; the
        // edit test relies on this, because its first typed key replaces the stored password.
        for (char ch : text.toCharArray()) {
            ((EditText) form.findViewById(id)).append(String.valueOf(ch));
        }
    }

    private static void setText(EditServer form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Fails unless exactly one Settings row exists, and returns the cursor moved onto that row;
     * the caller closes it.
     */
    private Cursor onlyRow() {
        Cursor c = DBUtilityAP.getAllSettingsCursor(app);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c;
    }

    private static String col(Cursor c, String name) {
        // Reads a column of the cursor's current row by name as a string, so flags compare as text
        // such as "0" or "1".
        return c.getString(c.getColumnIndex(name));
    }

    /** Opens the form for the only saved server from the server list's row edit button. */
    private EditServer editFromTheList() throws Exception {
        LoginActivity screen = Host.open(new Intent(app, LoginActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.realServerListView);
        // ServerListTest.row lays the list out so row 0 exists before its edit button is clicked;
        // idling lets the click start EditServer, whose intent is then opened.
        ServerListTest.row(list, 0).findViewById(R.id.btn_server_more_edit).performClick();
        Host.idle();
        return Host.open(Host.nextStarted(0));
    }

    @Test
    public void anEmptyNameHostUserOrPortIsNamedInOneMessage() throws Exception {
        EditServer form = openNewServerForm();
        // The new form starts with user admin and port 8080, so both are cleared to make all four
        // checks fail.
        assertEquals("admin", Host.text(form.findViewById(R.id.user_name_edit)));
        assertEquals("8080", Host.text(form.findViewById(R.id.port_edit)));
        setText(form, R.id.user_name_edit, "");
        setText(form, R.id.port_edit, "");
        form.findViewById(R.id.doneButton).performClick();

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(form.getString(R.string.app_name), dialog.getTitle().toString());
        // All four missing fields are reported in one dialog titled with the app name, in name,
        // host, user, port order, each message followed by a newline.
        assertEquals(form.getString(R.string.noServerName) + "\n" + form.getString(R.string.noServerHost) + "\n"
                + form.getString(R.string.noUsername) + "\n" + form.getString(R.string.noPort) + "\n",
                dialog.getMessage().toString());
        // A failed check keeps the form open and writes no row.
        assertFalse(form.isFinishing());
        assertEquals(0, DBUtilityAP.getAllSettingsCursor(app).getCount());
    }

    @Test
    public void aNewServerIsSavedThenEditedAndDeleted() throws Exception {
        EditServer form = openNewServerForm();
        setText(form, R.id.server_name_edit, "Home NAS");
        // The padded host tests trimming: the row and the result extra both hold 127.0.0.1.
        setText(form, R.id.server_host_edit, " 127.0.0.1 ");
        type(form, R.id.user_password_edit, "pw");
        form.findViewById(R.id.doneButton).performClick();
        Host.waitFor("the server saved", 5000, form::isFinishing);
        // A new server ends with RESULT_FIRST_USER, while the later edit ends with RESULT_OK.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());
        assertEquals("127.0.0.1", shadowOf(form).getResultIntent().getStringExtra("FIELD_SETTINGS_IP"));
        Cursor row = onlyRow();
        // Fields left alone keep the form's defaults: user admin, 8080 in both port columns, SSL
        // 0, remember password 1 and WebDAV port 80.
        assertEquals("Home NAS|127.0.0.1|admin|pw|8080|8080|0|1|80", col(row, "Settings_NAS_Name") + "|"
                + col(row, "Settings_IP") + "|" + col(row, "Settings_UserID") + "|" + col(row, "Settings_PWD") + "|"
                + col(row, "Settings_PORT") + "|" + col(row, "Settings_PORT_KeyInByUser") + "|"
                + col(row, "Settings_SSL") + "|" + col(row, "Settings_RememberPwd") + "|"
                + col(row, "Settings_WebDavPort"));
        row.close();

        EditServer edit = editFromTheList();
        assertEquals("Home NAS", Host.text(edit.findViewById(R.id.server_name_edit)));
        assertEquals("pw", Host.text(edit.findViewById(R.id.user_password_edit)));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.button_DeleteServer).getVisibility());
        setText(edit, R.id.server_host_edit, "localhost");
        type(edit, R.id.user_password_edit, Nas.PASSWORD); // the first key replaces the stored password
        // Ticking the SSL checkbox (safe_connection_checkbox) sets the port field to 443; the test
        // then enters the HTTPS port Nas.standIn serves, so the later login can reach it.
        edit.findViewById(R.id.safe_connection_checkbox).performClick();
        assertEquals("443", Host.text(edit.findViewById(R.id.port_edit)));
        String port = "" + Nas.standIn.getHttpsPort();
        setText(edit, R.id.port_edit, port);
        edit.findViewById(R.id.doneButton).performClick();
        Host.waitFor("the server updated", 5000, edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        row = onlyRow();
        // Right after the edit, the new port is in Settings_PORT_KeyInByUser and Settings_SSL is
        // 1.
        assertEquals("Home NAS|localhost|" + Nas.PASSWORD + "|" + port + "|1", col(row, "Settings_NAS_Name") + "|"
                + col(row, "Settings_IP") + "|" + col(row, "Settings_PWD") + "|" + col(row, "Settings_PORT_KeyInByUser")
                + "|" + col(row, "Settings_SSL"));
        row.close();

        // the login from the list goes to the port typed last (Settings_PORT still holds the first one)
        Nas.tapFirstServer(Nas.openServerList());
        Nas.followToHome(30000);
        row = onlyRow();
        // The finished login has written the typed port into Settings_PORT as well.
        assertEquals(port, col(row, "Settings_PORT"));
        row.close();

        EditServer delete = editFromTheList();
        assertEquals("localhost", Host.text(delete.findViewById(R.id.server_host_edit)));
        // Deleting asks for confirmation; the positive button removes the row, then a deleteDone
        // toast shows and the form ends with RESULT_OK.
        delete.findViewById(R.id.button_DeleteServer).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, DBUtilityAP.getAllSettingsCursor(app).getCount());
        assertEquals(delete.getString(R.string.deleteDone), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
    }
}
