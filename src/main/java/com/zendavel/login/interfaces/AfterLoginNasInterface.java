package com.zendavel.login.interfaces;

import com.zendavel.login.common.component.Session;

/**
 * What happens after a NAS login; event is the login code (50, 51 or 52).
 */
public interface AfterLoginNasInterface {
	public void processAfterLoginNas(int event, Session session);
}
