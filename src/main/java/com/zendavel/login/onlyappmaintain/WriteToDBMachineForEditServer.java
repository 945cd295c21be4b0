/*
 * Saves the result of the add/edit-server screen into the settings table through the content
 * provider. delete removes the row matching an original name, host and user. insertUpdate looks up
 * the row by the original keys, updates it if found or inserts a new one otherwise, and records
 * which happened for getmAddServer. Both methods build their where clause from escaped values, and
 * each save clears the stored auth sid.
 */
package com.zendavel.login.onlyappmaintain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.contentprovider.QGProvider;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.login.interfaces.UpdateDbInterfaceForEditServer;

import java.util.HashMap;

public class WriteToDBMachineForEditServer implements	UpdateDbInterfaceForEditServer {
	private Context m_context;
	private GlobalSettingsApplication m_settings;
	/**
	 * True after insertUpdate inserts, false after it updates, and false before any call.
	 */
	private boolean mAddServer = false;
	
	public WriteToDBMachineForEditServer(Context context, GlobalSettingsApplication settings){
		m_context = context;
		m_settings = settings;
	}
	
	@Override
	public void delete(String oriServerName, String oriServerHost,String oriUsername) {
		String whereClauseES;
		// Values are escaped before being placed between single quotes in the where clause.
		String name = DBUtilityAP.sqliteEscape(oriServerName);
		String host = DBUtilityAP.sqliteEscape(oriServerHost);
		String user = DBUtilityAP.sqliteEscape(oriUsername);
		whereClauseES = "Settings_NAS_Name = \'"+name
						+ "\' and Settings_IP = \'"+host
						+ "\' and Settings_UserID = \'"+user+"\'";
		Cursor settingCur = m_context.getContentResolver().query(QGProvider.uriSettings, null, whereClauseES, null, null);
		// The delete runs only when the query finds at least one matching row.
		if(settingCur.getCount()>0){
			m_context.getContentResolver().delete(QGProvider.uriSettings, whereClauseES, null);
		}
		settingCur.close();
	}

	@Override
	public void insertUpdate(HashMap<String, String> contentValues) {
		String oriServerName, oriServerHost, oriUsername, serverName, serverHost, userName, port, userPassword, useSSL, rememberPassword, formattedDate, ServerId, serverModelName;
		oriServerName = contentValues.get("oriServerName");
		oriServerHost = contentValues.get("oriServerHost");
		oriUsername = contentValues.get("oriUsername");
		
		serverName = contentValues.get("serverName");
		serverHost = contentValues.get("serverHost");
		userName = contentValues.get("userName");
		port = contentValues.get("port");
		userPassword = contentValues.get("userPassword");
		useSSL = contentValues.get("useSSL");
		rememberPassword = contentValues.get("rememberPassword");
		formattedDate = contentValues.get("formattedDate");
		ServerId = contentValues.get("ServerId");
		serverModelName = contentValues.get("ServerModelName");
		
		// If any original key is empty, the new name, host and user become the lookup keys. For
		// example, with all original keys empty and a new entry X, the lookup is by X: an existing
		// X row is updated, otherwise a row is inserted.
		if(oriServerHost.equals("") || oriUsername.equals("") || oriServerName.equals("")){
			oriServerHost = serverHost;
			oriUsername = userName;
			oriServerName = serverName;
		}
		if(!oriServerName.equals("")){
			oriServerName = DBUtilityAP.sqliteEscape(oriServerName);
		}
		String escapedHost = oriServerHost != null ? DBUtilityAP.sqliteEscape(oriServerHost) : oriServerHost;
		String escapedUser = oriUsername != null ? DBUtilityAP.sqliteEscape(oriUsername) : oriUsername;

		String whereClauseES = "Settings_NAS_Name = \'"+oriServerName
				+ "\' and Settings_IP = \'"+escapedHost
				+ "\' and Settings_UserID = \'"+escapedUser+"\'";

		Cursor settingCur = m_context.getContentResolver().query(QGProvider.uriSettings, null, whereClauseES, null, null);

		ContentValues settingsCV = new ContentValues();
		settingsCV.put("Settings_IP", serverHost);
		settingsCV.put("Settings_NAS_Name", serverName);
		settingsCV.put("Settings_PORT_KeyInByUser", port);
		settingsCV.put("Settings_PWD", userPassword);
		settingsCV.put("Settings_UserID", userName);
		settingsCV.put("Settings_HG_PLAYLIST","HappyGet");
		settingsCV.put("Settings_SSL", useSSL);
		settingsCV.put("Settings_RememberPwd", rememberPassword);
		settingsCV.put("Settings_LastMotifyTime", formattedDate);
		// Each save clears the auth sid in the row, in the settings object and in
		// Parameter.authSid, so no earlier sid survives the change.
		settingsCV.put("Settings_AuthSid", "");
		settingsCV.put("Settings_nas_modelName", serverModelName);
		
		Parameter.nasModelName = serverModelName;
		
		m_settings.setAuthId("");
		Parameter.authSid = "";
		
		// When no row matches the original keys, the save inserts: only then are the initial port,
		// a WebDAV port of 80 and the server ID added.
		if(settingCur.getCount() == 0){
			mAddServer = true;//add
			settingsCV.put("Settings_PORT", port);
			settingsCV.put("Settings_WebDavPort","80");
			settingsCV.put("Settings_ServerID", ServerId);
			DBUtilityAP.insertSettings(m_context,settingsCV);
		}else{
			// When the host changed, the addresses, link ID and model name stored for the old host
			// are blanked, both in the row and in Parameter.nasModelName.
			if(oriServerHost.equals(serverHost) == false){
				settingsCV.put("Settings_Local_IP", "");
				settingsCV.put("Settings_DDNS", "");
				settingsCV.put("Settings_MyCloudNas", "");
				settingsCV.put("Settings_External_IP", "");
				settingsCV.put("Settings_Vlink_ID", "");
				settingsCV.put("Settings_nas_modelName", "");
				Parameter.nasModelName = "";
			}
			m_context.getContentResolver().update(QGProvider.uriSettings, settingsCV, whereClauseES, null);
			mAddServer = false;//edit action
		}
		settingCur.close();
	}

	@Override
	public boolean getmAddServer() {
		return mAddServer;
	}

}
