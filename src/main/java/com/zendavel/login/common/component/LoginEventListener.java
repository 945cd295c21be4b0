package com.zendavel.login.common.component;

import com.zendavel.login.controller.common.ErrorHandlingContext;

/**
 * Told on the UI thread when a NAS login ends: errorCode 50 logged in, 51 the NAS refused the user
 * or password, 52 the NAS could not be reached or the login was given up.
 */
public interface LoginEventListener {
    public void loginFinished(int errorCode, Session updatedSession, ErrorHandlingContext ehc);
}
