/*
 * Delegates persistence to the UpdateDbInterface given to register, which must be called first.
 * One writeDataToDB overload saves server preferences and the other saves session connection data.
 * createServerFromDB rebuilds a Server from the stored settings.
 */
package com.zendavel.login.interfaces;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.vo.Server;

public class CvalueToDB {
	private UpdateDbInterface mUpdateDbInterface;

	public CvalueToDB(){};	
	
	public void register(UpdateDbInterface updateDBInterface){
		mUpdateDbInterface = updateDBInterface;
	}
	
	public void writeDataToDB(Server server){
		mUpdateDbInterface.writeServerDataToDB(server);
	}
	
	public void writeDataToDB(Session session, Server server, String[] serverHost){
		mUpdateDbInterface.writeSessionDataToDB(session, server, serverHost);
	}
	
	public Server createServerFromDB(GlobalSettingsApplication settings){
		return mUpdateDbInterface.createServer(settings);
	}
}
