package com.zendavel.login.interfaces;

import com.zendavel.login.vo.Server;

/**
 * Storage hook for the user name and password asked before a login: the server's row (found by
 * its stored name, host and user name) gets the new ones.
 */
public interface UpdateDbInterfaceForNasLoginHandle {
	public void writeServerDataToDB(Server server, String username, String password);
}
