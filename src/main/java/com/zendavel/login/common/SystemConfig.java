package com.zendavel.login.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Process-wide state of the login: the network check and the NAS addresses of the last login.
 */
public class SystemConfig {

    /**
     * Set by updateNetworkInfo: true when the device has a connected network.
     */
    public static boolean CONNECTIVITY_HAS_ACTIVE_CONNECTION = false;

    /**
     * The NAS addresses from ListController.getDomainList after a login: [0] local IP list,
     * [1] cloud host name, [2] DDNS host name, [3] external IP, [4] local IP.
     */
    public static String[] domainNames = new String[5];

    public static void updateNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        CONNECTIVITY_HAS_ACTIVE_CONNECTION = info != null && info.isConnected();
    }
}
