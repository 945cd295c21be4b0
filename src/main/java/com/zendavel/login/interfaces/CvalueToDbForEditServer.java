/*
 * Passes edit-server requests to the registered UpdateDbInterfaceForEditServer: deleting a stored
 * entry by name, host and user, or inserting or updating one from a map of values. It then reports
 * whether the last save added a server.
 */
package com.zendavel.login.interfaces;

import java.util.HashMap;

public class CvalueToDbForEditServer {
	private UpdateDbInterfaceForEditServer mUpdateDbInterface;
	    
	public void register(UpdateDbInterfaceForEditServer updateDBInterface){
	    mUpdateDbInterface = updateDBInterface;
	}
	
	public void deleteSettings(String nasName, String host, String userName){
		mUpdateDbInterface.delete(nasName, host, userName);
	}
	
	public void insertUpdateSettings(HashMap<String, String> contentValues){
		mUpdateDbInterface.insertUpdate(contentValues);
	}
	
	public boolean getmAddServer(){
		return mUpdateDbInterface.getmAddServer();
	}
}
