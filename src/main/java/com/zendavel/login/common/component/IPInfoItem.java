package com.zendavel.login.common.component;

/**
 * The address a login is to use. The empty item means "no fixed address": the login tries the
 * server's host and then the addresses it learnt at its last login.
 */
public class IPInfoItem {
    private String host = "";
    private String port = "";
    private boolean useInitialHost = false;

    public IPInfoItem() {
    }

    /**
     * A fixed address. The three numbers are accepted as LoginAgain passes them (-1, 0, 1); the
     * login does not use them.
     */
    public IPInfoItem(String host, String port, int connectType, int retryCount, int priority, boolean useInitialHost) {
        this.host = host;
        this.port = port;
        this.useInitialHost = useInitialHost;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    /**
     * True when the login is to use this item's host instead of trying the server's addresses.
     */
    public boolean isUseInitialHost() {
        return useInitialHost && host != null && host.length() > 0;
    }
}
