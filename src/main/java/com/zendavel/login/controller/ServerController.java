package com.zendavel.login.controller;

import android.content.ContentValues;
import android.content.Context;

import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.login.vo.Server;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the servers logged in to since the login screen opened, and writes them back with
 * updateServerList (LoginActivity.onDestroy): each server's kind of address of its last login
 * into its Settings row (found by Settings_ServerID).
 */
public class ServerController {
    private Context mContext;
    private HashMap<String, Server> mServers = new HashMap<String, Server>();

    public ServerController(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void updateServer(String serverID, Server server) {
        if (serverID != null && server != null) {
            mServers.put(serverID, server);
        }
    }

    /**
     * The app has no auto-login: nothing reads the server named here, so it is not kept.
     */
    public synchronized void setAutoLoginServerByServerID(String serverID) {
    }

    public synchronized void updateServerList() {
        for (Map.Entry<String, Server> entry : mServers.entrySet()) {
            ContentValues cv = new ContentValues();
            cv.put("Settings_LastConnectType", entry.getValue().getLastConnectType());
            mContext.getContentResolver().update(QGProvider.uriSettings, cv,
                    "Settings_ServerID = ?", new String[] { entry.getKey() });
        }
    }
}
