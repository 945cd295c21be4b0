/*
 * Updates the stored settings row for a saved server through the app's content provider, replacing
 * that row's user ID, password and remember-password flag. The row is matched on the server's
 * name, host and user ID, each passed through DBUtilityAP.sqliteEscape and then quoted into the
 * where clause.
 */
package com.zendavel.login.onlyappmaintain;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.login.interfaces.UpdateDbInterfaceForNasLoginHandle;
import com.zendavel.login.vo.Server;

/**
 * This class will write the data to QGET local database.
 */
public class WriteToDBMachineForNasLoginHandle implements UpdateDbInterfaceForNasLoginHandle {

    private Context mContext;

    public WriteToDBMachineForNasLoginHandle(Context context) {
        mContext = context;
    }

    @Override
    public void writeServerDataToDB(Server server, String username, String password) {

        String sAccNAS = DBUtilityAP.sqliteEscape(server.getName());
        String sAccIP = DBUtilityAP.sqliteEscape(server.getHost());
        String sAccUser = DBUtilityAP.sqliteEscape(server.getUsername());
        // The row is found by the user ID already held on the server object, not by the new
        // username argument, so a login as another user rewrites that row's user ID instead of
        // adding a row.
        String sWhere = "Settings_NAS_Name = '" + sAccNAS + "' and Settings_IP = '" + sAccIP + "' and Settings_UserID = '" + sAccUser + "'";
        ContentValues cvSettings = new ContentValues();
        cvSettings.put("Settings_UserID", username);
        cvSettings.put("Settings_PWD", password);
        cvSettings.put("Settings_RememberPwd", server.getDoRememberPassword());
        // Selection arguments are null because the values are built into the where clause; the
        // returned row count is ignored, so a missed match writes nothing and raises no error.
        mContext.getContentResolver().update(QGProvider.uriSettings, cvSettings, sWhere, null);
        Log.v("getDoRememberPassword", "writeServerDataToDB:" + server.getDoRememberPassword());
    }
}
