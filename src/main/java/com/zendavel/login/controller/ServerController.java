package com.zendavel.login.controller;

import android.content.ContentValues;
import android.content.Context;

import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.login.vo.Server;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the servers logged in to since the login screen opened and the one to log in to
 * automatically, and writes them back with updateServerList (LoginActivity.onDestroy): each
 * server's kind of address of its last login into its Settings row (found by Settings_ServerID),
 * and the auto-login server's ID into the preference "autoLoginServerID" of qfile_preferences.
 */
public class ServerController {
    private static final String PREFERENCES_NAME = "qfile_preferences";
    private static final String KEY_AUTO_LOGIN_SERVER_ID = "autoLoginServerID";

    private Context mContext;
    private HashMap<String, Server> mServers = new HashMap<String, Server>();
    private String mAutoLoginServerID = "";

    public ServerController(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void updateServer(String serverID, Server server) {
        if (serverID != null && server != null) {
            mServers.put(serverID, server);
        }
    }

    public synchronized void setAutoLoginServerByServerID(String serverID) {
        mAutoLoginServerID = (serverID == null) ? "" : serverID;
    }

    public synchronized void updateServerList() {
        for (Map.Entry<String, Server> entry : mServers.entrySet()) {
            ContentValues cv = new ContentValues();
            cv.put("Settings_LastConnectType", entry.getValue().getLastConnectType());
            mContext.getContentResolver().update(QGProvider.uriSettings, cv,
                    "Settings_ServerID = ?", new String[] { entry.getKey() });
        }
        if (mAutoLoginServerID.length() > 0) {
            mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_AUTO_LOGIN_SERVER_ID, mAutoLoginServerID).commit();
        }
    }
}
