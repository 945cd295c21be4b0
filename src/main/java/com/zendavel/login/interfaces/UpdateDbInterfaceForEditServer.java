/*
 * Contract for deleting, inserting or updating a stored server entry and for reporting whether the
 * last save inserted.
 */
package com.zendavel.login.interfaces;

import java.util.HashMap;

public interface UpdateDbInterfaceForEditServer {
	public void delete(String oriServerName, String oriServerHost, String oriUsername);
	public void insertUpdate(HashMap<String, String> contentValues);
	public boolean getmAddServer();
}
