/*
 * Takes the GlobalSettingsApplication from the Activity it is built with and copies a Server's
 * connection values into it, so the rest of the app reads the chosen server from application-wide
 * settings.
 */
package com.zendavel.login.onlyappmaintain;

import android.app.Activity;
import android.content.Context;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.login.interfaces.AppApplicationInterface;
import com.zendavel.login.vo.Server;

public class AppApplicationMachine implements AppApplicationInterface {
	private Context m_context;
	private GlobalSettingsApplication settings;
	
	/**
	 * The context must be an Activity whose Application is a GlobalSettingsApplication, or the
	 * casts fail.
	 */
	public AppApplicationMachine(Context context){
		m_context = context;
		settings = (GlobalSettingsApplication) (((Activity)m_context).getApplication());
	}
	
	@Override
	public GlobalSettingsApplication getApplication() {
		return settings;
	}

	@Override
	public void setSettings(Server serverData) {
		settings.setNasUrl(serverData.getHost());
		settings.setUserName(serverData.getUsername());
		settings.setPasswd(serverData.getPassword());
		settings.setNasName(serverData.getName());
		settings.setportNum(serverData.getPort());
		settings.sethgplayList(serverData.getHappyGetList());
		settings.setWebServerPort(serverData.getWebDavPort());

		settings.setUseSSL(serverData.getSSL());
		settings.setRememberPwd(serverData.getDoRememberPassword());
		settings.setAuthId(serverData.getDsAuthSid());
		// The DS auth sid is also copied into the static Parameter.authSid, so code reading that
		// field sees the same value.
		Parameter.authSid = serverData.getDsAuthSid();
		settings.setNasSid(serverData.getNasAuthSid());
		
		// The host is stored both as the NAS URL and as the NAS IP.
		settings.setNasIP(serverData.getHost());
	}
}
