package com.zendavel.login.interfaces;

import com.zendavel.login.common.component.Session;

/**
 * Forwards the end of a NAS login to the AfterLoginNasInterface last passed to register, which
 * must be called first.
 */
public class AfterLoginNas {
	private AfterLoginNasInterface mAfterLoginNasInterface;

	public AfterLoginNas(){}

	public void register(AfterLoginNasInterface afterLoginNasInterface){
		mAfterLoginNasInterface = afterLoginNasInterface;
	}

	public void process(int event, Session session){
		mAfterLoginNasInterface.processAfterLoginNas(event, session);
	}
}
