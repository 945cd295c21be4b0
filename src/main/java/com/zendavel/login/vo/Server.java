package com.zendavel.login.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One saved or discovered NAS. It travels between screens as the intent extra "server", so it is
 * Serializable. Text fields start as "" and the local IP map as empty, never null.
 */
public class Server implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Kinds of address a login can reach the NAS at, kept in lastConnectType. */
    public static final int CONNECT_TYPE_HOST = 0;
    public static final int CONNECT_TYPE_LOCAL_IP = 1;
    public static final int CONNECT_TYPE_MYCLOUDNAS = 2;
    public static final int CONNECT_TYPE_DDNS = 3;
    public static final int CONNECT_TYPE_EXTERNAL_IP = 4;
    private String name = "";
    private String host = "";
    private String username = "";
    private String password = "";
    private String port = "";
    private String portKeyInByUser = "";
    private String happyGetList = "";
    private String ID = "";
    private String SSL = "";
    private String webDavPort = "";
    private String dsAuthSid = "";
    private String nasAuthSid = "";
    private String mycloudnas = "";
    private String DDNS = "";
    private String externalIP = "";
    private String modelName = "";
    private String doRememberPassword = "";
    private String preamble = "";
    private int isConfigured = 0;
    private HashMap<String, String> localIP = new HashMap<String, String>();
    private int loginFirstPriority = 0;
    private int lastConnectType = CONNECT_TYPE_HOST;
    private boolean rememberLoginFirstPriority = false;
    /** The addresses a login is to try, in order. */
    private ArrayList<String> connectList = new ArrayList<String>();
    /** The addresses a login has already tried. */
    private ArrayList<String> alreadyConnectList = new ArrayList<String>();

    public Server() {
    }

    /**
     * A NAS found by the LAN search. preamble is the MAC-based key of its reply. Its admin port is
     * also the port that EditServer's form shows for it (getPortKeyInByUser).
     */
    public Server(String name, String host, int isConfigured, String port, String preamble, String modelName) {
        this.name = name;
        this.host = host;
        this.isConfigured = isConfigured;
        this.port = port;
        this.portKeyInByUser = port;
        this.preamble = preamble;
        this.modelName = modelName;
    }

    /** The name the user gave the NAS. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The address the user entered or the LAN search found. */
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The admin port, as text ("8080"). */
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /** The port as the user typed it in the server editor. */
    public String getPortKeyInByUser() {
        return portKeyInByUser;
    }

    public void setPortKeyInByUser(String portKeyInByUser) {
        this.portKeyInByUser = portKeyInByUser;
    }

    public String getHappyGetList() {
        return happyGetList;
    }

    public void setHappyGetList(String happyGetList) {
        this.happyGetList = happyGetList;
    }

    /** The server's UUID, the Settings_ServerID of its row. */
    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    /** "1" when the NAS is reached over https, else "0". */
    public String getSSL() {
        return SSL;
    }

    public void setSSL(String SSL) {
        this.SSL = SSL;
    }

    /** The web-server port, as text. */
    public String getWebDavPort() {
        return webDavPort;
    }

    public void setWebDavPort(String webDavPort) {
        this.webDavPort = webDavPort;
    }

    public String getDsAuthSid() {
        return dsAuthSid;
    }

    public void setDsAuthSid(String dsAuthSid) {
        this.dsAuthSid = dsAuthSid;
    }

    public String getNasAuthSid() {
        return nasAuthSid;
    }

    public void setNasAuthSid(String nasAuthSid) {
        this.nasAuthSid = nasAuthSid;
    }

    /** The NAS's host name under the maker's cloud service, from the last login. */
    public String getMycloudnas() {
        return mycloudnas;
    }

    public void setMycloudnas(String mycloudnas) {
        this.mycloudnas = mycloudnas;
    }

    /** The NAS's DDNS host name, from the last login. */
    public String getDDNS() {
        return DDNS;
    }

    public void setDDNS(String DDNS) {
        this.DDNS = DDNS;
    }

    /** The NAS's external IP, from the last login. */
    public String getExternalIP() {
        return externalIP;
    }

    public void setExternalIP(String externalIP) {
        this.externalIP = externalIP;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getPreamble() {
        return preamble;
    }

    /** "1" when the password is remembered, "0" when it is asked at each login. */
    public String getDoRememberPassword() {
        return doRememberPassword;
    }

    public void setRememberPassword(String doRememberPassword) {
        this.doRememberPassword = doRememberPassword;
    }

    public HashMap<String, String> getLocalIP() {
        return localIP;
    }

    public void setLocalIP(HashMap<String, String> localIP) {
        this.localIP = localIP;
    }

    /**
     * Turns the comma-separated local IP list of the Settings row into a map keyed "0", "1", ...
     * in list order. Null or empty gives an empty map; blank entries are skipped.
     */
    public HashMap<String, String> ConverStringToIPList(String ipList) {
        HashMap<String, String> map = new LinkedHashMap<String, String>();
        if (ipList == null) {
            return map;
        }
        int index = 0;
        for (String ip : ipList.split(",")) {
            if (ip.trim().length() > 0) {
                map.put(String.valueOf(index), ip.trim());
                index++;
            }
        }
        return map;
    }

    public int getLoginFirstPriority() {
        return loginFirstPriority;
    }

    public void setLoginFirstPriority(int loginFirstPriority) {
        this.loginFirstPriority = loginFirstPriority;
    }

    /** One of the CONNECT_TYPE_ values: the kind of address the last login reached the NAS at. */
    public int getLastConnectType() {
        return lastConnectType;
    }

    public void setLastConnectType(int lastConnectType) {
        this.lastConnectType = lastConnectType;
    }

    public boolean isRememberLoginFirstPriority() {
        return rememberLoginFirstPriority;
    }

    public void setRememberLoginFirstPriority(boolean rememberLoginFirstPriority) {
        this.rememberLoginFirstPriority = rememberLoginFirstPriority;
    }

    public ArrayList<String> getConnectList() {
        return connectList;
    }

    public ArrayList<String> getAlreadyConnectList() {
        return alreadyConnectList;
    }

    public void CleanConnectList() {
        connectList.clear();
    }

    public void CleanAlreadyConnectList() {
        alreadyConnectList.clear();
    }
}
