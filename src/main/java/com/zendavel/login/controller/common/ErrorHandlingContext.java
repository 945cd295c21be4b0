package com.zendavel.login.controller.common;

/**
 * The outcome of a login attempt, filled by SessionManager: 0 when it succeeded, otherwise the
 * same code the login listener gets (51 the NAS refused the user or password, 52 the NAS could
 * not be reached).
 */
public class ErrorHandlingContext {
    private int errorCode = 0;

    public ErrorHandlingContext() {
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
