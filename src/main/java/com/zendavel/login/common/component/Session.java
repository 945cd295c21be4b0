package com.zendavel.login.common.component;

import com.zendavel.login.vo.Server;

/**
 * The result of a NAS login. An empty sid means the login failed. The NAS's URLs are built as
 * getSSL() + getServerHost() + getPort() + "/cgi-bin/...".
 */
public class Session {
    private Server server = null;
    private String sid = "";
    private String serverHost = "";
    private int port = 0;
    private String SSL = "http://";
    private boolean admin = false;
    /** Set only by a login through the relay tunnel, which is not available here. */
    private String vlinkId = "";
    /** 0: the NAS was reached directly at serverHost. */
    private int loginMethod = 0;

    public Session() {
    }

    public Server getServer() {
        return server;
    }

    void setServer(Server server) {
        this.server = server;
    }

    public String getSid() {
        return sid;
    }

    void setSid(String sid) {
        this.sid = sid;
    }

    /** The host the login reached the NAS at. */
    public String getServerHost() {
        return serverHost;
    }

    void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    /** The port with its colon, ":8080". */
    public String getPort() {
        return ":" + port;
    }

    public int getPortInt() {
        return port;
    }

    void setPort(int port) {
        this.port = port;
    }

    /** "https://" or "http://". */
    public String getSSL() {
        return SSL;
    }

    void setSSL(String SSL) {
        this.SSL = SSL;
    }

    public boolean isAdmin() {
        return admin;
    }

    void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getVlinkId() {
        return vlinkId;
    }

    public int getLoginMethod() {
        return loginMethod;
    }
}
