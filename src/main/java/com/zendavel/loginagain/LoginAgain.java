/*
 * Logs in again to the server recorded as the current login, off the UI thread, and reports the
 * outcome through a Handler. The constructor loads the saved now-login record into a Server and
 * registers a ServerController. login() starts a thread that gets a session, either from the
 * single stored host or from the saved address set. On success it writes the domains and session
 * data to the database and to the application settings. In every case it then sends a message
 * whose LoginStatus is 0 for success or 1 for failure.
 */
package com.zendavel.loginagain;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendavel.com.qgetpro.DBUtilityAP;
import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.login.common.SystemConfig;
import com.zendavel.login.common.component.IPInfoItem;
import com.zendavel.login.common.component.Session;
import com.zendavel.login.common.component.SessionManager;
import com.zendavel.login.controller.ListController;
import com.zendavel.login.controller.ServerController;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.login.vo.Server;

import java.util.HashMap;

public class LoginAgain {

	private Context 		m_context = null;
	private Server 			m_server = null;
	private Handler 		mHandler = null;
	private Session 		newSession = null;
	private String 			m_nasIP = null;
    private String 			m_userName;
	private GlobalSettingsApplication m_settings = null;
	/**
	 * A lowercase marker that login() looks for in the lowercased host name to choose how to
	 * connect.
	 */
	public final static String MYQNAPCLOUD_LOWER_CASE = "myqnapcloud";
	private ErrorHandlingContext    mErrorHandlingContext = new ErrorHandlingContext(); 
	/**
	 * 0 means success and 1 means failure; it is the value sent in the "LoginStatus" bundle entry.
	 */
	private int loginStatus = 0;
	/**
	 * When true, login() always takes the single-host path.
	 */
	private boolean bNewLogin = false;

	public LoginAgain(Context context, Handler mhandler)
	{
		m_context = context;
		mHandler = mhandler;
		m_server = new Server();
		
		try {
			// The context must be a Service or an Activity; any other type makes the fallback cast
			// throw ClassCastException out of the constructor.
			m_settings = (GlobalSettingsApplication) ((Service) context).getApplication();
		} catch (ClassCastException e) {
			m_settings = (GlobalSettingsApplication) ((Activity) context).getApplication();
		}
		setServer();
		CommonResource.setServerController(new ServerController(m_context));
	} 
	public void setServer()
	{
		HashMap<String, String> settingMap = DBUtilityAP.getNowLoginUser(m_context);

		// With no saved record, m_server keeps its defaults; a later login() that hits null fields
		// throws inside the thread and reports status 1.
		if (settingMap == null || settingMap.size() == 0) {
			return;
		}else {
			m_server.setName( settingMap.get("FIELD_SETTINGS_NAS_Name"));
			m_server.setHost( settingMap.get("FIELD_SETTINGS_IP"));
			m_server.setUsername( settingMap.get("FIELD_SETTINGS_UserID"));
			m_server.setPassword( settingMap.get("FIELD_SETTINGS_PWD"));
			m_server.setPort( settingMap.get("FIELD_SETTINGS_PORT"));
			m_server.setRememberPassword( settingMap.get("FIELD_SETTINGS_RememberPwd"));
			m_server.setSSL( settingMap.get("FIELD_SETTINGS_SSL"));
			m_server.setNasAuthSid(settingMap.get("FIELD_SETTINGS_NasAuthSid"));
			
			String lanIP = settingMap.get("FIELD_SETTINGS_Local_IP");
			
			m_server.setLocalIP(m_server.ConverStringToIPList(lanIP));
			m_server.setMycloudnas(settingMap.get("FIELD_SETTINGS_MyCloudNas"));
			m_server.setDDNS(settingMap.get("FIELD_SETTINGS_DDNS"));
			m_server.setExternalIP(settingMap.get("FIELD_SETTINGS_External_IP"));
			m_server.setID(settingMap.get("FIELD_SETTINGS_ServerID"));
			
			// parseInt throws NumberFormatException on a null or non-numeric value, and that
			// exception leaves the constructor.
			m_server.setLoginFirstPriority(Integer.parseInt(settingMap.get("FIELD_SETTINGS_LoginFirst")));
			m_server.setLastConnectType(Integer.parseInt(settingMap.get("FIELD_SETTINGS_LastConnectType")));
			m_server.setPortKeyInByUser(settingMap.get("FIELD_SETTINGS_PORT_KeyInByUser"));
			// A stored 0 means false, and any other number means true.
			if(Integer.parseInt(settingMap.get("FIELD_SETTINGS_RememberLoginFirst"))==0)
			{
				m_server.setRememberLoginFirstPriority(false);
			} else {
				m_server.setRememberLoginFirstPriority(true);
			}
		}
	}
	public void login() 
	{ 
		Log.v("LoginAgain", "m_server.getport:"+m_server.getPort());  
		// Each call starts a fresh session and clears the status, so a single instance can retry.
		newSession = new Session();
		loginStatus = 0;
		Thread thread = new Thread(){
			public void run() {
				try {
					if ( (!m_server.getHost().toLowerCase().contains(MYQNAPCLOUD_LOWER_CASE)
						&& (m_server.getLocalIP().size() == 0    && m_server.getExternalIP().equals("")
						&& m_server.getMycloudnas().equals("")   && m_server.getDDNS().equals("")) )
						|| bNewLogin )
					{
						Log.v("LoginAgain", "first");
						boolean useInitialHost =  true;
						IPInfoItem hostItem = new IPInfoItem(m_server.getHost(),m_server.getPort(), -1,0,1,useInitialHost);
						newSession = SessionManager.getSingletonObject().acquireSession(m_server,hostItem,mErrorHandlingContext);
					}
					else  
					{
						Log.v("LoginAgain", " m_server.getLocalIP().size() = "+m_server.getLocalIP().size()); 
						Log.v("LoginAgain", "m_server.getExternalIP() = "+m_server.getExternalIP());
						Log.v("LoginAgain", "m_server.getMycloudnas() = "+m_server.getMycloudnas());
						Log.v("LoginAgain", "m_server.getDDNS() = "+m_server.getDDNS());
						newSession = SessionManager.getSingletonObject().acquireSession(m_server,mErrorHandlingContext,true);
					} 
					Log.v("LoginAgain", "   newSession.getSid().length()= " +newSession.getSid().length());		
					Log.v("LoginAgain", "  mErrorHandlingContext.getErrorCode()= " +mErrorHandlingContext.getErrorCode());
					// Success needs a non-empty sid and error code 0; anything else reports status
					// 1.
					if ( newSession!= null &&
						 newSession.getSid().length() >0 &&
						 mErrorHandlingContext.getErrorCode() ==0 )
					{
						Log.v("LoginAgain", "success");
						// The database update runs first because it finds the row by the user and
						// NAS values in m_settings, which setSettings then overwrites.
						updateDBdata(newSession, m_server);
						setSettings(newSession, m_server);
					}
					else
					{
						Log.v("LoginAgain", "fail");
						loginStatus = 1;
					}
				} catch (Exception e) {  
					Log.v("LoginAgain", "fail2");
					loginStatus = 1;
				}
				

				// The message is sent on every path, including after an exception, so the handler
				// always gets an answer.
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("LoginStatus", loginStatus);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				
			} 
		 };
		 thread.start(); 
		 
		
	}
	public void loginHappyGetDownloadStation()
	{
		
	}
	
	public void updateDBdata(Session session, Server server)
	{
		Log.v("LoginAgain", "updateDBdata");
		// This reads the field newSession, not the parameter; they are the same object when called
		// from login(). The array needs at least 4 entries.
		String [] domains = ListController.getDomainList(newSession);
		SystemConfig.domainNames = domains;
		
		ContentValues cv = new ContentValues();
		cv.put("Settings_Local_IP", domains[0]);
		cv.put("Settings_MyCloudNas", domains[1]);
		cv.put("Settings_DDNS", domains[2]);
		cv.put("Settings_External_IP", domains[3]);
		cv.put("Settings_PORT",  String.valueOf(session.getPortInt()));
		// The WebDAV port comes from the static Parameter.webServerPort, not from the session.
		cv.put("Settings_WebDavPort", String.valueOf(Parameter.webServerPort));
		cv.put("Settings_LastConnectType", server.getLastConnectType());
		cv.put("Settings_NasAuthSid", session.getSid());
		cv.put("Settings_LoginUseHost", session.getServerHost());
		
		DBUtilityAP.updateSettings(m_context,m_settings.getNasIP(),m_settings.getUserName(),m_settings.getNasName(), cv);
	}
	
	public void setSettings(Session session,Server server){
		m_settings.setRememberPwd(server.getDoRememberPassword());
		m_settings.setportNum(String.valueOf(session.getPortInt()));
		m_settings.setWebServerPort(String.valueOf(Parameter.webServerPort));
		m_settings.setNasSid(session.getSid());
		m_settings.setUserName(server.getUsername());
		m_settings.setPasswd(server.getPassword());
		// The session's host is preferred when non-empty; otherwise the stored host is kept.
		if(session.getServerHost() !=null && !session.getServerHost().equals(""))
		{
			m_settings.setNasUrl(session.getServerHost());
		}
		else
		{
			m_settings.setNasUrl(server.getHost());
		}
		
	}
}
