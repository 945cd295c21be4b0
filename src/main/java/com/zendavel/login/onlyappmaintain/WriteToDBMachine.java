/*
 * Reads and writes the stored settings row for a NAS, found by its NAS IP, user name and NAS name
 * from a GlobalSettingsApplication. writeServerDataToDB saves login preferences and the model
 * name. writeSessionDataToDB saves the addresses and session values gathered after connecting.
 * createServer rebuilds a Server from that row. All three find the row through DBUtilityAP with
 * the same three keys, so the settings must describe the target server before any of them is
 * called.
 */
package com.zendavel.login.onlyappmaintain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.interfaces.UpdateDbInterface;
import com.zendavel.login.vo.Server;

public class WriteToDBMachine implements UpdateDbInterface {
	private Context m_context;
	private GlobalSettingsApplication settings;

	public WriteToDBMachine(Context context, GlobalSettingsApplication setting){
		m_context = context;
		settings = setting;
	}

	@Override
	public void writeServerDataToDB(Server server) {
		ContentValues cv = new ContentValues();
		// The remember-password flag goes into the values only when it is non-null and non-empty.
		if(server.getDoRememberPassword() != null
			&& server.getDoRememberPassword().equals("") == false){
			cv.put("Settings_RememberPwd", server.getDoRememberPassword());
		}
		cv.put("Settings_LoginFirst", server.getLoginFirstPriority());
		cv.put("Settings_RememberLoginFirst", server.isRememberLoginFirstPriority());
		// The model name comes from the static Parameter.nasModelName, not from the Server.
		cv.put("Settings_nas_modelName", Parameter.nasModelName);

		DBUtilityAP.updateSettings(m_context,
				settings.getNasIP(),
				settings.getUserName(),
				settings.getNasName(),
				cv);
	}

	@Override
	public void writeSessionDataToDB(Session session, Server server,
			String[] domains) {
		// domains must have at least four entries, in the order local IP, MyCloudNas, DDNS and
		// external IP; each null entry is stored as an empty string.
		ContentValues cv = new ContentValues();
		if(domains[0] != null){
			cv.put("Settings_Local_IP", domains[0]);
		} else {
			cv.put("Settings_Local_IP", "");
		}
		
		if(domains[1] != null){
			cv.put("Settings_MyCloudNas", domains[1]);
		} else {
			cv.put("Settings_MyCloudNas", "");
		}
		
		if(domains[2] != null){
			cv.put("Settings_DDNS", domains[2]);
		} else {
			cv.put("Settings_DDNS", "");
		}
		
		if(domains[3] != null){
			cv.put("Settings_External_IP", domains[3]);
		} else {
			cv.put("Settings_External_IP", "");
		}
		
		cv.put("Settings_Vlink_ID", session.getVlinkId());
		// Ports are stored as strings, and the WebDAV port comes from the static
		// Parameter.webServerPort rather than from the session.
		cv.put("Settings_PORT", String.valueOf(session.getPortInt()));
		cv.put("Settings_WebDavPort", String.valueOf(Parameter.webServerPort));
		cv.put("Settings_LastConnectType", server.getLastConnectType());
		cv.put("Settings_NasAuthSid", session.getSid());
		cv.put("Settings_LoginMethod", session.getLoginMethod());
		cv.put("Settings_LoginUseHost", session.getServerHost());
		
		DBUtilityAP.updateSettings(m_context, settings.getNasIP()
				,settings.getUserName(),settings.getNasName(),cv);
	}

	@Override
	public Server createServer(GlobalSettingsApplication settings) {
		Server newServer = new Server();
		// Values are read from the first matching row, and each column is looked up by name, so
		// renaming a table column breaks the mapping here.
		Cursor settingCur = DBUtilityAP.getSettings(m_context, settings.getNasIP(), settings.getUserName(), settings.getNasName());
		settingCur.moveToFirst();
		newServer.setName(settingCur.getString(settingCur.getColumnIndex("Settings_NAS_Name")));
		newServer.setHost(settingCur.getString(settingCur.getColumnIndex("Settings_IP")));
		newServer.setUsername(settingCur.getString(settingCur.getColumnIndex("Settings_UserID")));
		newServer.setPassword(settingCur.getString(settingCur.getColumnIndex("Settings_PWD")));
		newServer.setPort(settingCur.getString(settingCur.getColumnIndex("Settings_PORT")));
		newServer.setHappyGetList(settingCur.getString(settingCur.getColumnIndex("Settings_HG_PLAYLIST")));
		newServer.setID(settingCur.getString(settingCur.getColumnIndex("Settings_ServerID")));
		newServer.setSSL(settingCur.getString(settingCur.getColumnIndex("Settings_SSL")));

		newServer.setWebDavPort(settingCur.getString(settingCur.getColumnIndex("Settings_WebDavPort")));
		newServer.setRememberPassword(settingCur.getString(settingCur.getColumnIndex("Settings_RememberPwd")));
		newServer.setDsAuthSid(settingCur.getString(settingCur.getColumnIndex("Settings_AuthSid")));
		newServer.setNasAuthSid(settingCur.getString(settingCur.getColumnIndex("Settings_NasAuthSid")));

		String lanIP = settingCur.getString(settingCur.getColumnIndex("Settings_Local_IP"));
		// A null local IP leaves the Server's local IP list unset; any other value is converted
		// into a list by ConverStringToIPList.
		if(lanIP != null){
			newServer.setLocalIP(newServer.ConverStringToIPList(lanIP));
		}

		newServer.setMycloudnas(settingCur.getString(settingCur.getColumnIndex("Settings_MyCloudNas")));
		newServer.setDDNS(settingCur.getString(settingCur.getColumnIndex("Settings_DDNS")));
		newServer.setExternalIP(settingCur.getString(settingCur.getColumnIndex("Settings_External_IP")));

		newServer.setLoginFirstPriority(settingCur.getInt(settingCur.getColumnIndex("Settings_LoginFirst")));
		newServer.setLastConnectType(settingCur.getInt(settingCur.getColumnIndex("Settings_LastConnectType")));
		// The stored integer flag maps 0 to false and any other value to true.
		if((settingCur.getInt(settingCur.getColumnIndex("Settings_RememberLoginFirst"))) == 0){
			newServer.setRememberLoginFirstPriority(false);
		}else{
			newServer.setRememberLoginFirstPriority(true);
		}

		newServer.setPortKeyInByUser(settingCur.getString(settingCur.getColumnIndex("Settings_PORT_KeyInByUser")));
		// The cursor is closed before returning, which releases the query's resources.
		settingCur.close();
		return newServer;
	}
}
