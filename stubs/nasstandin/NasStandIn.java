/*
 * STAND-IN, not product code. This is a small JDK-only replacement for the NAS the app remote-controls:
 * its login (/cgi-bin/authLogin.cgi), package centre, web-server and network settings, the Download Station
 * (DS) add-on (dsReq.cgi, dsSearch.cgi), the HappyGet (HG) add-on (/hg2/...), its LAN discovery responder
 * (UDP) and the two YouTube endpoints the app reads (get_video_info and the video feed). It keeps real state:
 * users, sessions, tasks, settings; URL tasks really download their URL into a share folder.
 *
 * Users: the admin user and password given on the command line (or to the constructor), and one fixed
 * non-admin user "guest" with password "guest".
 *
 * Command line:
 *   java -cp target/classes nasstandin.NasStandIn <adminUser> <adminPassword> <adminHttpPort> <webServerPort>
 *        [<httpsPort> [<udpPort>]]
 *   Port 0 picks a free port; httpsPort and udpPort default to 0 (free) and 8097; -1 switches them off.
 * In-process (tests):
 *   NasStandIn nas = new NasStandIn("admin", "secret", 0, 0, 0, 0); nas.start(); ... nas.stop();
 *   getAdminPort(), getWebPort(), getHttpsPort(), getUdpPort(), getShareRoot(), dsTasks(), hgTasks().
 * Every port serves every path (admin CGI, /hg2, YouTube, files); the HTTPS port uses a self-signed key
 * that the JDK's keytool makes at start. Served files: GET /files/<name>[?size=<bytes>&rate=<bytes/s>].
 * Data: bt_catalogue.txt (BT search) and youtube_catalogue.txt (videos), read as resources of this package.
 */
package nasstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NasStandIn {

    public static final String GUEST_USER = "guest";
    public static final String GUEST_PASSWORD = "guest";
    public static final int DEFAULT_UDP_PORT = 8097;
    public static final String SERVER_NAME = "StandInNAS";
    public static final String MODEL_NAME = "SI-420";
    public static final String DISPLAY_MODEL_NAME = "SI-420 Stand-In";
    /** Locally administered MAC of the stand-in's first network port; the second port has last byte + 1. */
    public static final byte[] MAC = {0x02, 0x53, 0x49, 0x4e, 0x41, 0x01};
    static final List<String> SHARES = Arrays.asList("Download", "Multimedia", "Public", "homes", "Qsync");

    // Discovery packet: "NDSC", command id (2), MAC (6), payload length (2), then tag (2) length (2) value.
    static final byte[] UDP_MAGIC = {'N', 'D', 'S', 'C'};
    static final int UDP_HEADER = 14;

    static final class User {
        final String name, pwd;
        final boolean admin;
        User(String name, String pwd, boolean admin) { this.name = name; this.pwd = pwd; this.admin = admin; }
    }

    static final class Pkg {
        String version;
        boolean installed = true, enabled = true;
        Pkg(String version) { this.version = version; }
    }

    private final int adminPortArg, webPortArg, httpsPortArg, udpPortArg;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, User> nasSessions = new HashMap<String, User>();
    final Map<String, Pkg> pkgs = new LinkedHashMap<String, Pkg>();
    boolean webEnabled = true, webSsl = true;
    int webPortSetting, sslPortSetting;
    final Ds ds;
    final Hg hg;
    final Media media;
    private File shareRoot, tlsDir;
    private HttpServer admin, web;
    private HttpsServer https;
    private DatagramSocket udp;
    private ExecutorService pool;
    private final SecureRandom random = new SecureRandom();

    public NasStandIn(String adminUser, String adminPassword, int adminPort, int webPort) {
        this(adminUser, adminPassword, adminPort, webPort, -1, -1);
    }

    /** Ports: 0 = pick a free one; httpsPort / udpPort -1 = off. */
    public NasStandIn(String adminUser, String adminPassword, int adminPort, int webPort, int httpsPort, int udpPort) {
        users.put(adminUser, new User(adminUser, adminPassword, true));
        if (!users.containsKey(GUEST_USER)) users.put(GUEST_USER, new User(GUEST_USER, GUEST_PASSWORD, false));
        adminPortArg = adminPort;
        webPortArg = webPort;
        httpsPortArg = httpsPort;
        udpPortArg = udpPort;
        pkgs.put("DownloadStation", new Pkg("4.2.0"));
        pkgs.put("HappyGet2", new Pkg("2.3.0"));
        ds = new Ds(this);
        hg = new Hg(this);
        media = new Media(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: java nasstandin.NasStandIn <adminUser> <adminPassword> <adminHttpPort> <webServerPort>"
                    + " [<httpsPort> [<udpPort>]]   (0 = free port, -1 = off; defaults 0 and " + DEFAULT_UDP_PORT + ")");
            System.exit(2);
        }
        int httpsPort = args.length > 4 ? Integer.parseInt(args[4]) : 0;
        int udpPort = args.length > 5 ? Integer.parseInt(args[5]) : DEFAULT_UDP_PORT;
        final NasStandIn nas = new NasStandIn(args[0], args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                httpsPort, udpPort);
        nas.start();
        System.out.println("NAS stand-in running. admin HTTP port " + nas.getAdminPort() + ", web server port "
                + nas.getWebPort() + ", HTTPS port " + nas.getHttpsPort() + ", UDP discovery port " + nas.getUdpPort());
        System.out.println("users: " + args[0] + " (admin), " + GUEST_USER + "/" + GUEST_PASSWORD + " (non-admin); shares in "
                + nas.getShareRoot());
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() { nas.stop(); }
        }));
        new CountDownLatch(1).await();
    }

    public synchronized void start() throws IOException {
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "nas-standin");
                t.setDaemon(true);
                return t;
            }
        });
        shareRoot = Files.createTempDirectory("nasstandin-shares").toFile();
        for (String s : SHARES) new File(shareRoot, s).mkdirs();
        for (String u : users.keySet()) new File(new File(shareRoot, "homes"), u).mkdirs();
        HttpHandler router = new HttpHandler() {
            public void handle(HttpExchange ex) { dispatch(ex); }
        };
        admin = HttpServer.create(new InetSocketAddress(adminPortArg), 64);
        admin.createContext("/", router);
        admin.setExecutor(pool);
        admin.start();
        if (webPortArg != 0 && webPortArg == adminPortArg) {
            web = admin;
        } else {
            web = HttpServer.create(new InetSocketAddress(webPortArg), 64);
            web.createContext("/", router);
            web.setExecutor(pool);
            web.start();
        }
        if (httpsPortArg >= 0) {
            https = HttpsServer.create(new InetSocketAddress(httpsPortArg), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            https.createContext("/", router);
            https.setExecutor(pool);
            https.start();
        }
        webPortSetting = getWebPort();
        sslPortSetting = https != null ? getHttpsPort() : 8081;
        if (udpPortArg >= 0) {
            udp = new DatagramSocket(udpPortArg);
            final DatagramSocket s = udp;
            pool.execute(new Runnable() {
                public void run() { discoveryLoop(s); }
            });
        }
    }

    public void stop() {
        HttpServer a, w;
        HttpsServer h;
        DatagramSocket u;
        synchronized (this) {
            a = admin; w = web; h = https; u = udp;
            admin = null; web = null; https = null; udp = null;
            ds.stopAll();
            hg.stopAll();
        }
        if (u != null) u.close();
        if (a != null) a.stop(0);
        if (w != null && w != a) w.stop(0);
        if (h != null) h.stop(0);
        if (pool != null) pool.shutdownNow();
        deleteTree(tlsDir);
        deleteTree(shareRoot);
    }

    public int getAdminPort() { return admin == null ? -1 : admin.getAddress().getPort(); }
    public int getWebPort() { return web == null ? -1 : web.getAddress().getPort(); }
    public int getHttpsPort() { return https == null ? -1 : https.getAddress().getPort(); }
    public int getUdpPort() { return udp == null ? -1 : udp.getLocalPort(); }
    /** Folder holding one sub-folder per share (Download, Multimedia, Public, homes/<user>, Qsync). */
    public File getShareRoot() { return shareRoot; }

    // ---- test hooks -------------------------------------------------------------------------------

    /** qname "DownloadStation" or "HappyGet2". */
    public synchronized void setPackageEnabled(String qname, boolean enabled) { pkgs.get(qname).enabled = enabled; }
    public synchronized void setPackageInstalled(String qname, boolean installed) { pkgs.get(qname).installed = installed; }
    public synchronized void setWebServerEnabled(boolean enabled, boolean ssl) { webEnabled = enabled; webSsl = ssl; }
    public synchronized void setBtSearchEnabled(boolean enabled) { ds.btSearchEnable = enabled; }
    /** DS logins answer "auth error" while this is on; dsLogins counts the DS login requests. */
    public synchronized void setDsLoginAuthError(boolean on) { ds.loginAuthError = on; }
    public synchronized int dsLogins() { return ds.logins; }
    /** Snapshot of the DS tasks, each as in getTaskListEx plus "url", "folder" and the source's "srcUser" and "srcPwd". */
    public synchronized List<Map<String, Object>> dsTasks() { return ds.snapshot(); }
    /** Snapshot of the HG tasks, each as in get_tasks. */
    public synchronized List<Map<String, Object>> hgTasks() { return hg.snapshot(); }

    // ---- HTTP plumbing ----------------------------------------------------------------------------

    private void dispatch(HttpExchange ex) {
        Req r = null;
        try {
            r = new Req(ex, ex instanceof HttpsExchange);
            route(r);
        } catch (IOException e) {
            // the client went away (e.g. a paused download closed its connection)
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                if (r != null && !r.sent) r.text(500, "error: " + t);
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/files/")) { media.serveFile(r); return; }
        if (p.equals("/videoplayback")) { media.videoPlayback(r); return; }
        if (p.startsWith("/torrents/")) { ds.serveTorrent(r); return; }
        if (p.equals("/get_video_info")) { media.videoInfo(r); return; }
        if (p.startsWith("/feeds/api/videos/")) { media.videoFeed(r); return; }
        synchronized (this) {
            if (p.equals("/cgi-bin/authLogin.cgi")) { authLogin(r); return; }
            if (p.equals("/cgi-bin/filemanager/utilRequest.cgi")) { domainIpList(r); return; }
            if (p.equals("/cgi-bin/application/appRequest.cgi")) { qpkg(r); return; }
            if (p.equals("/cgi-bin/net/networkRequest.cgi")) { webServer(r); return; }
            if (p.equals("/cgi-bin/Qdownload/dsReq.cgi")) { ds.dsReq(r); return; }
            if (p.equals("/cgi-bin/Qdownload/dsSearch.cgi")) { ds.dsSearch(r); return; }
            if (p.startsWith("/hg2/")) {
                if (!webEnabled) { r.text(503, "web server disabled"); return; }
                hg.handle(r);
                return;
            }
        }
        r.text(404, "not found: " + p);
    }

    // ---- NAS: login, domain/ip list, packages, web server -----------------------------------------

    User checkUser(String user, String pwd) {
        User u = user == null ? null : users.get(user);
        return u != null && pwd != null && u.pwd.equals(pwd) ? u : null;
    }

    private void authLogin(Req r) throws IOException {
        String user = r.p("user", "");
        User u = checkUser(user, b64(r.p("pwd")));
        String sid = "";
        if (u != null) {
            sid = token();
            nasSessions.put(sid, u);
        }
        r.xml("<QDocRoot><authPassed>" + cdata(u != null ? "1" : "0") + "</authPassed><authSid>" + cdata(sid)
                + "</authSid><isAdmin>" + cdata(u != null && u.admin ? "1" : "0") + "</isAdmin><username>"
                + cdata(user) + "</username></QDocRoot>");
    }

    private void domainIpList(Req r) throws IOException {
        if (nasSessions.get(r.p("sid")) == null || !"get_domain_ip_list".equals(r.p("func"))) {
            r.json(obj("authPassed", "0"));
            return;
        }
        String ip = r.hostName();
        // No cloud or DDNS name is set on this NAS: the reply leaves those keys out.
        r.json(obj("local_ip_list", ip, "local_ip", ip, "external_ip", ip));
    }

    private static final String NOT_AUTHED = "<QDocRoot><authPassed><![CDATA[0]]></authPassed></QDocRoot>";

    private void qpkg(Req r) throws IOException {
        User u = nasSessions.get(r.p("sid"));
        if (u == null || !u.admin || !"qpkg".equals(r.p("subfunc"))) {
            r.xml(NOT_AUTHED);
            return;
        }
        if ("3".equals(r.p("apply"))) {
            Pkg pk = pkgs.get(r.p("qname", ""));
            boolean ok = pk != null && pk.installed;
            if (ok) pk.enabled = true;
            r.xml("<QDocRoot><authPassed>" + cdata("1") + "</authPassed><result>" + cdata(ok ? "0" : "-1")
                    + "</result></QDocRoot>");
            return;
        }
        Pkg pk = pkgs.get(r.p("item_name", ""));
        r.xml("<QDocRoot><authPassed>" + cdata("1") + "</authPassed><func><name>" + cdata("qpkg")
                + "</name><ownContent><qItem><attr><name>" + cdata(r.p("item_name", "")) + "</name><version>"
                + cdata(pk != null && pk.installed ? pk.version : "") + "</version><installed>"
                + cdata(pk != null && pk.installed ? "1" : "0") + "</installed><enable>"
                + cdata(pk != null && pk.installed && pk.enabled ? "TRUE" : "FALSE")
                + "</enable></attr></qItem></ownContent></func></QDocRoot>");
    }

    private void webServer(Req r) throws IOException {
        User u = nasSessions.get(r.p("sid"));
        if (u == null || !u.admin || !"web_srv".equals(r.p("subfunc"))) {
            r.xml(NOT_AUTHED);
            return;
        }
        if ("1".equals(r.p("apply"))) {
            webEnabled = "1".equals(r.p("chk_webserver"));
            webSsl = "1".equals(r.p("chk_webserver_ssl"));
            webPortSetting = parseInt(r.p("txt_webserver"), webPortSetting);
            sslPortSetting = parseInt(r.p("txt_sslport"), sslPortSetting);
        }
        r.xml("<QDocRoot><authPassed>" + cdata("1") + "</authPassed><webServerEnabled>" + cdata(webEnabled ? "1" : "0")
                + "</webServerEnabled><webServerPort>" + cdata(String.valueOf(webPortSetting))
                + "</webServerPort><webServerSSL>" + cdata(webSsl ? "1" : "0") + "</webServerSSL><webServerSSLPort>"
                + cdata(String.valueOf(sslPortSetting)) + "</webServerSSLPort></QDocRoot>");
    }

    // ---- LAN discovery ----------------------------------------------------------------------------

    private void discoveryLoop(DatagramSocket s) {
        byte[] buf = new byte[2048];
        while (!s.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                s.receive(in);
                if (in.getLength() >= UDP_HEADER && buf[0] == UDP_MAGIC[0] && buf[1] == UDP_MAGIC[1]
                        && buf[2] == UDP_MAGIC[2] && buf[3] == UDP_MAGIC[3] && buf[4] == 0 && buf[5] == 0) {
                    byte[] out = discoveryReply();
                    s.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!s.isClosed()) e.printStackTrace();
            }
        }
    }

    private byte[] discoveryReply() {
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        tag(tags, 1, SERVER_NAME.getBytes(StandardCharsets.UTF_8));
        tag(tags, 73, DISPLAY_MODEL_NAME.getBytes(StandardCharsets.UTF_8));
        tag(tags, 40, MODEL_NAME.getBytes(StandardCharsets.UTF_8));
        tag(tags, 32, int4(1));
        tag(tags, 53, int4(getAdminPort()));
        byte[] second = MAC.clone();
        second[5]++;
        tag(tags, 2, MAC);
        tag(tags, 2, second);
        byte[] payload = tags.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(UDP_MAGIC, 0, 4);
        out.write(0);
        out.write(1);
        out.write(MAC, 0, 6);
        out.write(payload.length >> 8);
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    private static void tag(ByteArrayOutputStream o, int tag, byte[] v) {
        o.write(tag >> 8);
        o.write(tag);
        o.write(v.length >> 8);
        o.write(v.length);
        o.write(v, 0, v.length);
    }

    private static byte[] int4(int v) { return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }

    // ---- HTTPS key --------------------------------------------------------------------------------

    private SSLContext selfSignedContext() throws IOException {
        tlsDir = Files.createTempDirectory("nasstandin-tls").toFile();
        File ks = new File(tlsDir, "nas.p12");
        char[] pass = "standin".toCharArray();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "nas", "-keyalg", "RSA", "-keysize",
                "2048", "-validity", "3650", "-dname", "CN=localhost, O=NAS stand-in", "-ext",
                "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass",
                "standin", "-keypass", "standin").redirectErrorStream(true);
        try {
            Process pr = pb.start();
            String log = new String(readAll(pr.getInputStream()), StandardCharsets.UTF_8);
            if (pr.waitFor() != 0) throw new IOException("keytool failed: " + log);
            KeyStore store = KeyStore.getInstance("PKCS12");
            FileInputStream in = new FileInputStream(ks);
            try {
                store.load(in, pass);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot make the self-signed key", e);
        }
    }

    // ---- helpers ----------------------------------------------------------------------------------

    Pkg pkg(String name) { return pkgs.get(name); }

    String token() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 24; i++) b.append(abc.charAt(random.nextInt(abc.length())));
        return b.toString();
    }

    ExecutorService pool() { return pool; }

    /** Decodes the app's base64 password (a '+' left unencoded in a query arrives as a space). */
    static String b64(String s) {
        if (s == null) return null;
        try {
            return new String(Base64.getDecoder().decode(s.trim().replace(' ', '+')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static String cdata(String s) { return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>"; }

    static String xmlEsc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** JSON writer; every scalar is written as a string, as the app reads them with getString. */
    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        json(o, b);
        return b.toString();
    }

    private static void json(Object o, StringBuilder b) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) b.append(',');
                first = false;
                json(String.valueOf(e.getKey()), b);
                b.append(':');
                json(e.getValue(), b);
            }
            b.append('}');
        } else if (o instanceof Collection) {
            b.append('[');
            boolean first = true;
            for (Object x : (Collection<?>) o) {
                if (!first) b.append(',');
                first = false;
                json(x, b);
            }
            b.append(']');
        } else {
            String s = o.toString();
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        return o.toByteArray();
    }

    /** Reads a data file shipped next to this class ('#' lines and blank lines skipped, fields split on '|'). */
    static List<String[]> readCatalogue(String name) {
        List<String[]> rows = new ArrayList<String[]>();
        InputStream in = NasStandIn.class.getResourceAsStream(name);
        if (in == null) throw new IllegalStateException("data file nasstandin/" + name + " not on the class path");
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
                rows.add(f);
            }
            br.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    static void deleteTree(File f) {
        if (f == null) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** One HTTP request: path, query and form parameters merged (repeated keys kept), cookies, reply helpers. */
    static final class Req {
        final HttpExchange ex;
        final String path, method;
        final boolean https;
        final byte[] body;
        final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        boolean sent;

        Req(HttpExchange ex, boolean https) throws IOException {
            this.ex = ex;
            this.https = https;
            path = ex.getRequestURI().getPath();
            method = ex.getRequestMethod();
            parseForm(ex.getRequestURI().getRawQuery());
            body = readAll(ex.getRequestBody());
            String ct = header("Content-Type");
            if (body.length > 0 && (ct == null || ct.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
                parseForm(new String(body, StandardCharsets.ISO_8859_1));
            }
        }

        private void parseForm(String s) throws UnsupportedEncodingException {
            if (s == null) return;
            for (String pair : s.split("&")) {
                if (pair.length() == 0) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                k = decode(k);
                v = decode(v);
                List<String> l = params.get(k);
                if (l == null) params.put(k, l = new ArrayList<String>());
                l.add(v);
            }
        }

        private static String decode(String s) throws UnsupportedEncodingException {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        String p(String k) {
            List<String> l = params.get(k);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        String p(String k, String def) {
            String v = p(k);
            return v == null ? def : v;
        }

        List<String> all(String k) {
            List<String> l = params.get(k);
            return l == null ? Collections.<String>emptyList() : l;
        }

        String header(String k) { return ex.getRequestHeaders().getFirst(k); }

        String host() {
            String h = header("Host");
            return h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
        }

        String hostName() {
            String h = host();
            if (h.startsWith("[")) return h.substring(0, h.indexOf(']') + 1);
            int c = h.lastIndexOf(':');
            return c < 0 ? h : h.substring(0, c);
        }

        String base() { return (https ? "https://" : "http://") + host(); }

        /** Cookies from every Cookie header ("a=1; b=2"). */
        Map<String, String> cookies() {
            Map<String, String> m = new HashMap<String, String>();
            List<String> hs = ex.getRequestHeaders().get("Cookie");
            if (hs == null) return m;
            for (String h : hs) {
                for (String part : h.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) m.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
            return m;
        }

        void send(int code, String type, byte[] data) throws IOException {
            sent = true;
            ex.getResponseHeaders().set("Content-Type", type);
            boolean head = "HEAD".equals(method);
            ex.sendResponseHeaders(code, head || data.length == 0 ? -1 : data.length);
            if (!head && data.length > 0) {
                OutputStream o = ex.getResponseBody();
                o.write(data);
                o.close();
            }
        }

        void json(Object o) throws IOException {
            send(200, "application/json; charset=UTF-8", NasStandIn.json(o).getBytes(StandardCharsets.UTF_8));
        }

        void xml(String s) throws IOException {
            send(200, "text/xml; charset=UTF-8",
                    ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + s).getBytes(StandardCharsets.UTF_8));
        }

        void text(int code, String s) throws IOException {
            send(code, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }
}
