/*
 * Contract for persisting a Server's preferences and a Session's connection details, and for
 * rebuilding a Server from the stored settings record.
 */
package com.zendavel.login.interfaces;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.vo.Server;

public interface UpdateDbInterface {
	public void writeServerDataToDB(Server server);
	public void writeSessionDataToDB(Session session,Server server, String[] serverHost);
	public Server createServer(GlobalSettingsApplication settings);
}
