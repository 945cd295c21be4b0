/*
 * Contract for supplying the shared GlobalSettingsApplication and for copying a Server's
 * connection values into it.
 */
package com.zendavel.login.interfaces;

import com.zendavel.com.qgetpro.GlobalSettingsApplication;
import com.zendavel.login.vo.Server;

public interface AppApplicationInterface {
	public GlobalSettingsApplication getApplication();
	public void setSettings(Server serverData);
}
