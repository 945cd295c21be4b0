/*
 * Exercises LoginActivity's saved-server list with rows that saveServer writes straight into the
 * Settings table, so no server has to answer. Rows are inserted before LoginActivity opens; a
 * later change shows only after a reload, as the login-event test does through the refresh
 * handler. row lays the ListView out so its child views exist, and icon reads which drawable
 * resource a row's icon came from. The assertions show the list sorted by Settings_LastMotifyTime,
 * newest first, with the icon picked from the model name.
 */
package com.zendavel.qgetpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.LoginActivity;
import com.zendavel.com.qgetpro.about.AboutQget;
import com.zendavel.com.qgetprotablet.R;
import com.zendavel.login.onlyappmaintain.AfterLoginNasMachine;
import com.zendavel.login.servermanager.EditServer;
import com.zendavel.login.servermanager.SearchLocalServerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity's list of saved servers and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A Settings row as EditServer writes it. */
    static void saveServer(String name, String host, String user, String model, String time) {
        // Fills every column EditServer writes. The fixed password, ports, SSL 0 and remember flag
        // match a freshly saved server; ServerID id-<name> lets a test check which row an edit
        // opens; time sets the list order.
        ContentValues cv = new ContentValues();
        cv.put("Settings_NAS_Name", name);
        cv.put("Settings_IP", host);
        cv.put("Settings_UserID", user);
        cv.put("Settings_PWD", "pw");
        cv.put("Settings_PORT", "8080");
        cv.put("Settings_PORT_KeyInByUser", "8080");
        cv.put("Settings_HG_PLAYLIST", "HappyGet");
        cv.put("Settings_ServerID", "id-" + name);
        cv.put("Settings_SSL", "0");
        cv.put("Settings_WebDavPort", "80");
        cv.put("Settings_RememberPwd", "1");
        cv.put("Settings_LastMotifyTime", time);
        cv.put("Settings_AuthSid", "");
        cv.put("Settings_nas_modelName", model);
        DBUtilityAP.insertSettings(RuntimeEnvironment.getApplication(), cv);
    }

    /** The shown row at a position, laid out as the screen would. */
    static View row(ListView list, int position) {
        // A ListView has no child views until it is measured and laid out, so an exact 800 by 1200
        // pass runs when the wanted position has no child yet; a position past what fits in 1200
        // pixels still gives null.
        if (list.getChildCount() <= position) {
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 1200);
        }
        return list.getChildAt(position);
    }

    static int icon(View row, int id) {
        // Returns the resource id the row's ImageView background was loaded from, for comparison
        // with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void withNoServersTheHintShowsAndTheButtonsOpenTheLanSearchAndAbout() throws Exception {
        LoginActivity screen = Host.open(new Intent(app, LoginActivity.class));
        // With an empty table the hint layout shows and the list is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.remindLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.realServerListView).getVisibility());

        screen.findViewById(R.id.addServer).performClick();
        ShadowActivity.IntentForResult search = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SearchLocalServerList.class.getName(), search.intent.getComponent().getClassName());
        // The add button starts the LAN search for a result under AUTO_SEARCH, while the info
        // button starts AboutQget.
        assertEquals(LoginActivity.AUTO_SEARCH, search.requestCode);

        screen.findViewById(R.id.btn_info).performClick();
        assertEquals(AboutQget.class.getName(), Host.nextStarted(0).getComponent().getClassName());
    }

    @Test
    public void savedServersAreListedMostRecentFirstAndTheLongPressDialogEditsAndDeletes() throws Exception {
        saveServer("Old", "127.0.0.2", "admin", "XY-451", "2020-01-01 10:00:00");
        saveServer("New", "127.0.0.3", "guest", "XY-1079", "2021-06-01 09:00:00");
        LoginActivity screen = Host.open(new Intent(app, LoginActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.realServerListView);
        assertEquals(View.GONE, screen.findViewById(R.id.remindLayout).getVisibility());
        // New has the later Settings_LastMotifyTime, so it is row 0; the row shows name, host and
        // user.
        assertEquals("| New | 127.0.0.3 | guest", Host.texts(row(list, 0)));
        // Model XY-1079 maps to ic_nas_10, and XY-451 below maps to ic_nas_4.
        assertEquals(R.drawable.ic_nas_10, icon(row(list, 0), R.id.iv_server_icon));
        assertEquals("| Old | 127.0.0.2 | admin", Host.texts(row(list, 1)));
        assertEquals(R.drawable.ic_nas_4, icon(row(list, 1), R.id.iv_server_icon));

        row(list, 1).performLongClick();
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The long-press menu is titled with the server's name and offers edit and remove at
        // LoginActivity's item positions.
        assertEquals("Old", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(LoginActivity.ITEM_EDIT);
        Intent edit = Host.nextStarted(0);
        assertEquals(EditServer.class.getName(), edit.getComponent().getClassName());
        // Edit starts EditServer with the row's Settings_ServerID as the serverID extra.
        assertEquals("id-Old", edit.getStringExtra("serverID"));

        row(list, 1).performLongClick();
        Host.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(LoginActivity.ITEM_REMOVE);
        Host.idle();
        // Remove asks again; after the positive button the row leaves both the table and the list,
        // and the wait covers the list's later refresh down to New alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the row deleted", 5000, () -> list.getAdapter().getCount() == 1);
        assertEquals("| New | 127.0.0.3 | guest", Host.texts(row(list, 0)));
        assertEquals(screen.getString(R.string.deleteDone), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DBUtilityAP.getAllSettingsCursor(app).getCount());
    }

    /** Short model names get the unknown icon, or their one-digit icon, and the list still shows. */
    @Test
    public void shortModelNamesGetAnIcon() throws Exception {
        saveServer("One", "127.0.0.2", "admin", "XY-4", "2020-01-01 10:00:00");
        saveServer("Rack", "127.0.0.3", "admin", "XY-U", "2020-01-02 10:00:00");
        saveServer("Ec", "127.0.0.4", "admin", "XY-EC1", "2020-01-03 10:00:00");
        ListView list = (ListView) Host.open(new Intent(app, LoginActivity.class)).findViewById(R.id.realServerListView);
        // Newest first, Ec (XY-EC1) and Rack (XY-U) get ic_nas_unknown, while One (XY-4), with its
        // single digit, gets ic_nas_4; the list still builds all three rows.
        assertEquals(R.drawable.ic_nas_unknown, icon(row(list, 0), R.id.iv_server_icon));
        assertEquals(R.drawable.ic_nas_unknown, icon(row(list, 1), R.id.iv_server_icon));
        assertEquals(R.drawable.ic_nas_4, icon(row(list, 2), R.id.iv_server_icon));
    }

    @Test
    public void aLoginEventReloadsTheList() throws Exception {
        saveServer("A", "127.0.0.2", "admin", "XY-451", "2020-01-01 10:00:00");
        saveServer("B", "127.0.0.3", "admin", "XY-451", "2021-01-01 10:00:00");
        LoginActivity screen = Host.open(new Intent(app, LoginActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.realServerListView);
        assertEquals("| B | 127.0.0.3 | admin", Host.texts(row(list, 0)));

        // A login to A stamps its row, then the login result reaches the list's refresh handler.
        DBUtilityAP.updateSettingsMotifyTime(app, "A", "127.0.0.2", "admin");
        // Passing the screen's refreshServerListHandler lets processAfterLoginNas reach the list;
        // with 51 and a null result the list still reloads, putting A first, and the
        // connection-failed toast shows.
        new AfterLoginNasMachine(screen, (GlobalSettingsApplication) app, screen.refreshServerListHandler)
                .processAfterLoginNas(51, null);
        Host.idle();
        assertEquals("| A | 127.0.0.2 | admin", Host.texts(row(list, 0)));
        assertEquals(screen.getString(R.string.str_connection_failed), ShadowToast.getTextOfLatestToast());
    }
}
