package com.zendavel.login.common.component;

import android.util.Base64;

import com.zendavel.com.qgetpro.utility.Parameter;
import com.zendavel.common.util.HttpRequestSSLUtil;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.vo.Server;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Logs in to a NAS: GET /cgi-bin/authLogin.cgi?user=...&pwd=<base64 password> on the server's
 * port, over https when the server's SSL flag is "1" (HttpsURLConnection that accepts the NAS's
 * certificate through HttpRequestSSLUtil.allowAllSSL). The reply's authPassed, authSid and
 * isAdmin elements give the session. An admin login then reads the NAS's web-server settings
 * (networkRequest.cgi?subfunc=web_srv) for the port the HG requests use: Parameter.webServerPort.
 *
 * Both acquireSession calls block: call them off the UI thread. They always return a Session; its
 * sid is "" unless the login succeeded, and the ErrorHandlingContext then holds 51 (the NAS
 * refused the user or password) or 52 (no address answered as a NAS), else 0.
 */
public class SessionManager {
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;

    private static final int RESULT_OK = 0;
    private static final int RESULT_REFUSED = 51;
    private static final int RESULT_UNREACHABLE = 52;

    private static SessionManager singletonObject = null;

    private SessionManager() {
    }

    public static synchronized SessionManager getSingletonObject() {
        if (singletonObject == null) {
            singletonObject = new SessionManager();
        }
        return singletonObject;
    }

    /**
     * Logs in at the item's host, on the item's port (the server's port when the item has none).
     */
    public Session acquireSession(Server server, IPInfoItem ipInfo, ErrorHandlingContext ehc) {
        server.CleanConnectList();
        ArrayList<Integer> types = new ArrayList<Integer>();
        addCandidate(server, types, ipInfo.getHost(), Server.CONNECT_TYPE_HOST);
        int port = parsePort(ipInfo.getPort(), server);
        return login(server, types, port, ehc);
    }

    /**
     * Logs in at the server's host, on the port the user typed last (Settings_PORT keeps the port of
     * the last login); with tryKnownAddresses, when the host does not answer, also at
     * the addresses the last login learnt (local IPs, cloud host name, DDNS, external IP), in that
     * order, until one answers.
     */
    public Session acquireSession(Server server, ErrorHandlingContext ehc, boolean tryKnownAddresses) {
        server.CleanConnectList();
        ArrayList<Integer> types = new ArrayList<Integer>();
        addCandidate(server, types, server.getHost(), Server.CONNECT_TYPE_HOST);
        if (tryKnownAddresses) {
            for (String ip : server.getLocalIP().values()) {
                addCandidate(server, types, ip, Server.CONNECT_TYPE_LOCAL_IP);
            }
            addCandidate(server, types, server.getMycloudnas(), Server.CONNECT_TYPE_MYCLOUDNAS);
            addCandidate(server, types, server.getDDNS(), Server.CONNECT_TYPE_DDNS);
            addCandidate(server, types, server.getExternalIP(), Server.CONNECT_TYPE_EXTERNAL_IP);
        }
        int port = parsePort(server.getPortKeyInByUser(), server);
        return login(server, types, port, ehc);
    }

    /**
     * Adds a host to the server's connect list, once, with the kind of address it is.
     */
    private void addCandidate(Server server, ArrayList<Integer> types, String host, int type) {
        if (host == null || host.trim().length() == 0 || server.getConnectList().contains(host.trim())) {
            return;
        }
        server.getConnectList().add(host.trim());
        types.add(Integer.valueOf(type));
    }

    /**
     * A port from text; else the port the user typed; else 443 for https and 8080 for http.
     */
    private int parsePort(String port, Server server) {
        try {
            return Integer.parseInt(port.trim());
        } catch (Exception e) {
        }
        try {
            return Integer.parseInt(server.getPortKeyInByUser().trim());
        } catch (Exception e) {
        }
        return "1".equals(server.getSSL()) ? 443 : 8080;
    }

    private Session login(Server server, ArrayList<Integer> types, int port, ErrorHandlingContext ehc) {
        Session session = new Session();
        session.setServer(server);
        boolean useSSL = "1".equals(server.getSSL());
        session.setSSL(useSSL ? "https://" : "http://");
        session.setPort(port);

        ArrayList<String> hosts = server.getConnectList();
        for (int i = 0; i < hosts.size(); i++) {
            String host = hosts.get(i);
            server.getAlreadyConnectList().add(host);
            int result = tryLogin(session, host, server.getUsername(), server.getPassword());
            if (result == RESULT_OK) {
                session.setServerHost(host);
                if (session.isAdmin()) {
                    readWebServerPort(session, useSSL);
                }
                server.setLastConnectType(types.get(i).intValue());
                ehc.setErrorCode(RESULT_OK);
                return session;
            }
            if (result == RESULT_REFUSED) {
                // The NAS answered: another address of it would refuse the same password.
                ehc.setErrorCode(RESULT_REFUSED);
                return session;
            }
        }
        ehc.setErrorCode(RESULT_UNREACHABLE);
        return session;
    }

    /**
     * One authLogin.cgi request. On success the session gets the sid and the admin flag.
     */
    private int tryLogin(Session session, String host, String user, String password) {
        String reply;
        try {
            String url = session.getSSL() + host + session.getPort() + "/cgi-bin/authLogin.cgi?user="
                    + URLEncoder.encode(user == null ? "" : user, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(base64Password(password), "UTF-8");
            reply = get(url);
        } catch (IOException e) {
            e.printStackTrace();
            return RESULT_UNREACHABLE;
        }
        Document doc;
        try {
            doc = parse(reply);
        } catch (Exception e) {
            // Something answered, but not as a NAS.
            e.printStackTrace();
            return RESULT_UNREACHABLE;
        }
        String sid = elementText(doc, "authSid");
        if (!"1".equals(elementText(doc, "authPassed")) || sid.length() == 0) {
            return RESULT_REFUSED;
        }
        session.setSid(sid);
        session.setAdmin("1".equals(elementText(doc, "isAdmin")));
        return RESULT_OK;
    }

    /**
     * Sets Parameter.webServerPort to the web server's port (its SSL port for an SSL server), as
     * the NAS reports it; on no answer it is left as it is.
     */
    private void readWebServerPort(Session session, boolean useSSL) {
        try {
            String reply = get(session.getSSL() + session.getServerHost() + session.getPort()
                    + "/cgi-bin/net/networkRequest.cgi?sid=" + URLEncoder.encode(session.getSid(), "UTF-8")
                    + "&subfunc=web_srv");
            Document doc = parse(reply);
            String port = elementText(doc, useSSL ? "webServerSSLPort" : "webServerPort");
            if (port.length() > 0) {
                Parameter.webServerPort = Integer.parseInt(port);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The password as GlobalSettingsApplication.getBase64Pswd sends it.
     */
    private String base64Password(String password) {
        if (password == null) {
            password = "";
        }
        return Base64.encodeToString(password.getBytes(), Base64.DEFAULT).replace("\n", "");
    }

    private String get(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        if (con instanceof HttpsURLConnection) {
            HttpRequestSSLUtil.allowAllSSL((HttpsURLConnection) con);
        }
        try {
            con.setUseCaches(false);
            con.setRequestMethod("GET");
            con.setConnectTimeout(CONNECT_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                builder.append(line).append("\n");
            }
            rd.close();
            return builder.toString();
        } finally {
            con.disconnect();
        }
    }

    /**
     * The XML document of a reply, from its first '<' on; throws when there is none or it is not XML.
     */
    private Document parse(String reply) throws Exception {
        int start = reply.indexOf('<');
        if (start < 0) {
            throw new IllegalArgumentException("no XML in the reply");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setCoalescing(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(reply.substring(start))));
    }

    /**
     * The trimmed text of the first element with this name anywhere in the document, or "".
     */
    private String elementText(Document doc, String name) {
        NodeList list = doc.getElementsByTagName(name);
        if (list.getLength() == 0 || list.item(0).getTextContent() == null) {
            return "";
        }
        return list.item(0).getTextContent().trim();
    }
}
