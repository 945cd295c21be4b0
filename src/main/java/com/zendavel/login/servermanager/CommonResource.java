/*
 * Holds one server controller and one server ID in static fields shared across the whole process,
 * set and read through plain accessors.
 */
package com.zendavel.login.servermanager;

import com.zendavel.login.controller.ServerController;

public class CommonResource {

    private static ServerController serverController;
    /**
     * Starts as an empty string rather than null, so getServerID returns "" before any set.
     */
    private static String serverID = "";

    public static void setServerController(ServerController serverController) {
        CommonResource.serverController = serverController;
    }

    public static ServerController getServerController() {
        return serverController;
    }

    public static void setServerID(String serverID) {
        CommonResource.serverID = serverID;
    }

    public static String getServerID() {
        return serverID;
    }
}
