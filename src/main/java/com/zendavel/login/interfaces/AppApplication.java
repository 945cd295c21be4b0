/*
 * Forwards settings requests to the AppApplicationInterface passed to register. register must be
 * called before getApplication or setSettings, since both delegate to that stored implementation.
 */
package com.zendavel.login.interfaces;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.login.vo.Server;

public class AppApplication {
	private AppApplicationInterface mAppApplicationInterface;
	
	public void register(AppApplicationInterface appApplicationInterface){
		mAppApplicationInterface = appApplicationInterface;
	}
	
	public GlobalSettingsApplication getApplication(){
		return mAppApplicationInterface.getApplication();
	}
	
	public void setSettings(Server serverData){
		mAppApplicationInterface.setSettings(serverData);
	}
}
