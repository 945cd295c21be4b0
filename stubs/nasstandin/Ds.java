/*
 * STAND-IN, not product code: the NAS's Download Station add-on (dsReq.cgi, dsSearch.cgi) for nasstandin.NasStandIn.
 * URL tasks (http/https/ftp) really download into a share folder; torrent and magnet tasks stay waiting.
 * BT search runs over bt_catalogue.txt; each result's torrent is served at /torrents/<n>.torrent.
 */
package nasstandin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Handles two request endpoints. dsReq first checks that the add-on package is installed and
 * enabled, then dispatches on the operation parameter; every operation except login and logout
 * also needs a sid mapped to a logged-in user. dsSearch filters the catalogue by engine and by
 * lower-cased words. Tasks are kept in one map in id order, and worker threads from nas.pool()
 * also use it. Each worker captures the task's gen counter when it starts and abandons its work
 * once gen changes, which is how stop, delete and stopAll cancel it. URL tasks download in the
 * background, resuming with a Range request when an HTTP server answers 206. Their status goes
 * from 1 to 3 to 5, or to 9 on error. Torrent tasks fetched by URL are parsed by Torrent and left
 * at status 8. Duplicate tasks are refused when a URL or info-hash key matches. Workers update
 * task fields inside synchronized (nas) blocks.
 */
final class Ds {

    static final class Task {
        int id, status = 1, gen;
        String type, name, url, user, folder, srcUser, srcPwd, errCode = "0";
        final Set<String> keys = new HashSet<String>();
        boolean paused;
        long size = -1, done, rate, finish;
        File file;
    }

    private final NasStandIn nas;
    String dlFolder = "Download", mvFolder = "Download";
    boolean btSearchEnable = true, loginAuthError;
    int logins;
    final Map<String, String> services = new LinkedHashMap<String, String>();
    private final Map<String, NasStandIn.User> sessions = new LinkedHashMap<String, NasStandIn.User>();
    private final Map<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
    private int nextId = 1;
    /** name, time, category, size in bytes, engine, seeds, peers */
    private final List<String[]> catalogue = NasStandIn.readCatalogue("bt_catalogue.txt");

    Ds(NasStandIn nas) {
        this.nas = nas;
        services.put("bt", "1");
        services.put("http", "1");
        services.put("ftp", "1");
    }

    private static Map<String, Object> fail(String code) { return NasStandIn.obj("result", "failure", "errCode", code); }

    private static Map<String, Object> ok() { return NasStandIn.obj("result", "success", "errCode", "0"); }

    // ---- dsReq.cgi --------------------------------------------------------------------------------

    void dsReq(NasStandIn.Req r) throws IOException {
        String op = r.p("operation", "");
        if (!nas.pkg("DownloadStation").enabled || !nas.pkg("DownloadStation").installed) {
            r.json(fail("907"));
            return;
        }
        if (op.equals("login")) {
            logins++;
            if (loginAuthError) {
                r.json(NasStandIn.obj("result", "fail", "authMessage", "auth error"));
                return;
            }
            NasStandIn.User u = nas.checkUser(r.p("user"), NasStandIn.b64(r.p("pwd")));
            if (u == null) {
                r.json(NasStandIn.obj("result", "fail", "errorValue", "-1", "authMessage", "wrong user or password"));
                return;
            }
            String sid = nas.token().substring(0, 12);
            sessions.put(sid, u);
            r.json(NasStandIn.obj("result", "success", "errCode", "0", "authSid", sid, "isAdmin", u.admin ? "1" : "0"));
            return;
        }
        if (op.equals("logout")) {
            sessions.remove(r.p("sid"));
            r.json(ok());
            return;
        }
        NasStandIn.User u = sessions.get(r.p("sid"));
        if (u == null) {
            r.json(fail("903"));
            return;
        }
        if (op.equals("getDSStatus")) {
            List<Object> l = new ArrayList<Object>();
            for (Map.Entry<String, String> e : services.entrySet()) l.add(NasStandIn.obj("name", e.getKey(), "status", e.getValue()));
            Map<String, Object> m = ok();
            m.put("service", l);
            r.json(m);
        } else if (op.equals("getTaskListEx")) {
            String type = r.p("type", "all");
            List<Object> l = new ArrayList<Object>();
            for (Task t : visible(u)) if (type.equals("all") || type.equals(t.type)) l.add(row(t));
            Map<String, Object> m = ok();
            m.put("taskList", l);
            r.json(m);
        } else if (op.equals("getTaskInfo")) {
            Task t = tasks.get(NasStandIn.parseInt(r.p("id"), -1));
            if (t == null || !canSee(u, t)) {
                r.json(fail("-1"));
                return;
            }
            Map<String, Object> info = row(t);
            info.put("btData", NasStandIn.obj("dlFolder", t.folder));
            Map<String, Object> m = ok();
            m.put("taskInfo", info);
            r.json(m);
        } else if (op.equals("resumeTask") || op.equals("stopTask") || op.equals("delTask")) {
            List<Task> sel = new ArrayList<Task>();
            for (String ids : r.all("taskID")) {
                for (String id : ids.split(",")) {
                    Task t = tasks.get(NasStandIn.parseInt(id, -1));
                    if (t != null && canSee(u, t)) sel.add(t);
                }
            }
            if (sel.isEmpty()) {
                r.json(fail("-1"));
                return;
            }
            act(op, sel, "1".equals(r.p("delFile")));
            r.json(ok());
        } else if (op.equals("resumeAll") || op.equals("stopAll") || op.equals("delAll")) {
            List<Task> sel = new ArrayList<Task>();
            for (Task t : visible(u)) {
                if (!"completed".equals(r.p("status")) || t.status == 5 || t.status == 6) sel.add(t);
            }
            act(op.replace("All", "Task"), sel, "1".equals(r.p("delFile")));
            r.json(ok());
        } else if (op.equals("getFolderList")) {
            Map<String, Object> m = ok();
            m.put("shareName", new ArrayList<String>(NasStandIn.SHARES));
            m.put("dlFolder", dlFolder);
            m.put("mvFolder", mvFolder);
            r.json(m);
        } else if (op.equals("setConf")) {
            String f = r.p("dlFolder");
            if (f != null && !NasStandIn.SHARES.contains(f)) {
                r.json(fail("-1"));
                return;
            }
            if (f != null) dlFolder = mvFolder = f;
            if (r.p("btSearchEnable") != null) btSearchEnable = "1".equals(r.p("btSearchEnable"));
            r.json(ok());
        } else if (op.equals("addTaskUrl")) {
            addUrls(r, u);
        } else if (op.equals("addTaskFile")) {
            addFile(r, u);
        } else {
            r.json(fail("-1"));
        }
    }

    private boolean canSee(NasStandIn.User u, Task t) { return u.admin || u.name.equals(t.user); }

    private List<Task> visible(NasStandIn.User u) {
        List<Task> l = new ArrayList<Task>();
        for (Task t : tasks.values()) if (canSee(u, t)) l.add(t);
        return l;
    }

    private Map<String, Object> row(Task t) {
        int queue = 0;
        if (t.status != 5 && t.status != 9) {
            for (Task o : tasks.values()) {
                if (o.status != 5 && o.status != 9) queue++;
                if (o == t) break;
            }
        }
        long progress = t.size > 0 ? t.done * 100 / t.size : (t.status == 5 ? 100 : 0);
        return NasStandIn.obj("id", t.id, "typeID", t.type.equals("bt") ? 1 : t.type.equals("http") ? 2 : 3, "name", t.name,
                "status", t.status, "dlRate", t.rate, "ulRate", 0, "rating", 0, "size", kb(t.size), "downloadSize", kb(t.done),
                "progress", progress, "finishTime", t.finish > 0 ? String.valueOf(t.finish) : "", "isPaused", t.paused ? 1 : 0,
                "queuePosition", queue, "type", t.type, "errCode", t.errCode, "user", t.user);
    }

    private static long kb(long bytes) { return bytes <= 0 ? 0 : (bytes + 1023) / 1024; }

    List<Map<String, Object>> snapshot() {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Task t : tasks.values()) {
            Map<String, Object> m = row(t);
            m.put("url", t.url);
            m.put("folder", t.folder);
            m.put("srcUser", t.srcUser);
            m.put("srcPwd", t.srcPwd);
            m.put("file", t.file == null ? "" : t.file.getPath());
            m.put("bytes", t.done);
            l.add(m);
        }
        return l;
    }

    void stopAll() {
        for (Task t : tasks.values()) t.gen++;
    }

    private void act(String op, List<Task> sel, boolean delFile) {
        for (Task t : sel) {
            if (op.equals("stopTask")) {
                if (t.status != 5 && t.status != 9) {
                    t.paused = true;
                    t.gen++;
                    t.rate = 0;
                }
            } else if (op.equals("resumeTask")) {
                if (t.status == 5) continue;
                t.paused = false;
                t.errCode = "0";
                if (t.type.equals("bt") && t.status != 9) {
                    t.status = 8;
                } else {
                    t.status = 1;
                    start(t);
                }
            } else {
                t.gen++;
                tasks.remove(t.id);
                if (delFile && t.file != null) t.file.delete();
            }
        }
    }

    // ---- adding tasks -----------------------------------------------------------------------------

    private boolean duplicate(Set<String> keys) {
        for (Task t : tasks.values()) for (String k : keys) if (t.keys.contains(k)) return true;
        return false;
    }

    private String folder(NasStandIn.Req r) {
        String f = r.p("mvFolder");
        return f != null && NasStandIn.SHARES.contains(f) ? f : dlFolder;
    }

    private void addUrls(NasStandIn.Req r, NasStandIn.User u) throws IOException {
        List<String> urls = new ArrayList<String>();
        for (String s : r.all("url")) if (s.trim().length() > 0) urls.add(s.trim());
        if (urls.isEmpty()) {
            r.json(fail("906"));
            return;
        }
        boolean dup = false, bad = false;
        for (String url : urls) {
            Task t = new Task();
            t.url = url;
            t.keys.add(url);
            String lower = url.toLowerCase(Locale.ROOT);
            String path, host;
            try {
                URI uri = new URI(url.replace(" ", "%20"));
                path = uri.getRawPath();
                host = uri.getHost();
            } catch (Exception e) {
                path = host = null;
            }
            if (lower.startsWith("magnet:")) {
                t.type = "bt";
                t.name = "magnet";
                for (String kv : url.substring(url.indexOf('?') + 1).split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq < 0) continue;
                    String k = kv.substring(0, eq), v = URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
                    if (k.equals("dn")) t.name = v;
                    if (k.equals("xl")) t.size = NasStandIn.parseLong(v, -1);
                    if (k.equals("xt") && v.toLowerCase(Locale.ROOT).startsWith("urn:btih:")) {
                        t.keys.add("btih:" + v.substring(9).toLowerCase(Locale.ROOT));
                    }
                }
            } else if ((lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://")
                    || lower.startsWith("ftps://")) && path != null) {
                String seg = path.substring(path.lastIndexOf('/') + 1);
                seg = URLDecoder.decode(seg, "UTF-8");
                boolean torrent = seg.toLowerCase(Locale.ROOT).endsWith(".torrent");
                t.type = torrent ? "bt" : lower.startsWith("ftp") ? "ftp" : "http";
                t.name = seg.length() == 0 ? String.valueOf(host) : torrent
                        ? seg.substring(0, seg.length() - 8) : seg;
            } else {
                bad = true;
                continue;
            }
            if (duplicate(t.keys)) {
                dup = true;
                continue;
            }
            t.user = u.name;
            t.folder = folder(r);
            t.srcUser = r.p("user");
            t.srcPwd = r.p("pwd");
            t.id = nextId++;
            tasks.put(t.id, t);
            if (t.type.equals("bt")) {
                t.status = 8;
                if (!lower.startsWith("magnet:")) start(t);
            } else {
                t.file = uniqueFile(new File(new File(nas.getShareRoot(), t.folder), t.name));
                start(t);
            }
        }
        if (dup) r.json(fail("8031"));
        else if (bad) r.json(fail("906"));
        else r.json(NasStandIn.obj("result", "success", "errCode", "0", "function", "DownloadStation"));
    }

    private File uniqueFile(File f) {
        Set<String> used = new HashSet<String>();
        for (Task t : tasks.values()) if (t.file != null) used.add(t.file.getPath());
        String name = f.getName(), stem = name, ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            stem = name.substring(0, dot);
            ext = name.substring(dot);
        }
        File c = f;
        for (int i = 1; c.exists() || used.contains(c.getPath()); i++) c = new File(f.getParentFile(), stem + " (" + i + ")" + ext);
        return c;
    }

    private void addFile(NasStandIn.Req r, NasStandIn.User u) throws IOException {
        byte[][] part = filePart(r);
        Torrent tor = part == null ? null : Torrent.parse(part[1]);
        if (tor == null) {
            r.json(fail("906"));
            return;
        }
        Task t = new Task();
        t.keys.add("btih:" + tor.btih);
        if (duplicate(t.keys)) {
            r.json(fail("8031"));
            return;
        }
        String fileName = new String(part[0], StandardCharsets.UTF_8);
        t.type = "bt";
        t.url = fileName;
        t.name = tor.name != null ? tor.name : fileName.replaceAll("(?i)\\.torrent$", "");
        t.size = tor.length;
        t.status = 8;
        t.user = u.name;
        t.folder = folder(r);
        t.id = nextId++;
        tasks.put(t.id, t);
        r.json(ok());
    }

    /** The multipart part named "file": {filename bytes, content}. */
    private static byte[][] filePart(NasStandIn.Req r) {
        String ct = r.header("Content-Type");
        int bi = ct == null ? -1 : ct.indexOf("boundary=");
        if (bi < 0) return null;
        String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] b = r.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int hs = pos + delim.length + 2;
            int he = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), hs);
            if (he < 0) return null;
            int next = indexOf(b, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), he);
            if (next < 0) return null;
            String head = new String(b, hs, he - hs, StandardCharsets.UTF_8);
            if (head.matches("(?is).*content-disposition:[^\r\n]*name=\"file\".*")) {
                String fn = "upload.torrent";
                int fi = head.indexOf("filename=\"");
                if (fi >= 0) fn = head.substring(fi + 10, head.indexOf('"', fi + 10));
                byte[] data = new byte[next - he - 4];
                System.arraycopy(b, he + 4, data, 0, data.length);
                return new byte[][] {fn.getBytes(StandardCharsets.UTF_8), data};
            }
            pos = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- the work: downloads ----------------------------------------------------------------------

    private void start(final Task t) {
        final int gen = ++t.gen;
        nas.pool().execute(new Runnable() {
            public void run() {
                if (t.type.equals("bt")) fetchTorrent(t, gen);
                else download(t, gen);
            }
        });
    }

    private URLConnection open(String url, String user, String pwd) throws IOException {
        if (user != null && user.length() > 0 && url.toLowerCase(Locale.ROOT).startsWith("ftp")) {
            int s = url.indexOf("://") + 3;
            url = url.substring(0, s) + URLEncoder.encode(user, "UTF-8") + ":" + URLEncoder.encode(pwd == null ? "" : pwd, "UTF-8")
                    + "@" + url.substring(s);
        }
        URLConnection c = new URL(url.replace(" ", "%20")).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        if (c instanceof HttpsURLConnection) {
            ((HttpsURLConnection) c).setSSLSocketFactory(TRUST_ALL.getSocketFactory());
            ((HttpsURLConnection) c).setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String h, SSLSession s) { return true; }
            });
        }
        if (user != null && user.length() > 0 && c instanceof HttpURLConnection) {
            String cred = user + ":" + (pwd == null ? "" : pwd);
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(cred.getBytes(StandardCharsets.UTF_8)));
        }
        return c;
    }

    private void download(Task t, int gen) {
        InputStream in = null;
        OutputStream out = null;
        try {
            String url, su, sp;
            long from;
            synchronized (nas) {
                if (t.gen != gen) return;
                t.status = 3;
                url = t.url;
                su = t.srcUser;
                sp = t.srcPwd;
                from = t.file.exists() ? t.done : 0;
            }
            URLConnection c = open(url, su, sp);
            if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
            boolean append = false;
            if (c instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) c).getResponseCode();
                if (code >= 400) throw new IOException("HTTP " + code);
                append = from > 0 && code == 206;
            }
            long len = c.getContentLengthLong();
            in = c.getInputStream();
            synchronized (nas) {
                if (t.gen != gen) return;
                if (!append) from = 0;
                t.size = len < 0 ? -1 : from + len;
                t.done = from;
                t.file.getParentFile().mkdirs();
                out = new FileOutputStream(t.file, append);
            }
            byte[] buf = new byte[16384];
            long mark = System.currentTimeMillis(), markDone = from;
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (nas) {
                    if (t.gen != gen) return;
                    out.write(buf, 0, n);
                    t.done += n;
                    long now = System.currentTimeMillis();
                    if (now - mark >= 1000) {
                        t.rate = (t.done - markDone) * 1000 / (now - mark);
                        mark = now;
                        markDone = t.done;
                    }
                }
            }
            synchronized (nas) {
                if (t.gen != gen) return;
                if (t.size >= 0 && t.done < t.size) throw new IOException("connection closed early");
                t.size = t.done;
                t.status = 5;
                t.rate = 0;
                t.finish = System.currentTimeMillis() / 1000;
            }
        } catch (Exception e) {
            synchronized (nas) {
                if (t.gen == gen) {
                    t.status = 9;
                    t.rate = 0;
                    t.errCode = "-1";
                }
            }
        } finally {
            close(in);
            close(out);
        }
    }

    /** A .torrent URL: fetch it, take name, size and info hash from it, then wait (no peers here). */
    private void fetchTorrent(Task t, int gen) {
        InputStream in = null;
        try {
            URLConnection c = open(t.url, t.srcUser, t.srcPwd);
            if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400) throw new IOException("HTTP");
            in = c.getInputStream();
            Torrent tor = Torrent.parse(NasStandIn.readAll(in));
            synchronized (nas) {
                if (t.gen != gen) return;
                if (tor == null) throw new IOException("not a torrent");
                if (tor.name != null) t.name = tor.name;
                t.size = tor.length;
                t.keys.add("btih:" + tor.btih);
                t.status = 8;
            }
        } catch (Exception e) {
            synchronized (nas) {
                if (t.gen == gen) {
                    t.status = 9;
                    t.errCode = "-1";
                }
            }
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }

    private static final SSLContext TRUST_ALL;

    static {
        try {
            TRUST_ALL = SSLContext.getInstance("TLS");
            TRUST_ALL.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- BT search (dsSearch.cgi) and the catalogue's torrents ------------------------------------

    void dsSearch(NasStandIn.Req r) throws IOException {
        if (!nas.pkg("DownloadStation").enabled || !nas.pkg("DownloadStation").installed) {
            r.json(fail("907"));
            return;
        }
        if (sessions.get(r.p("sid")) == null) {
            r.json(fail("903"));
            return;
        }
        if (!"torrent".equals(r.p("operation"))) {
            Set<String> engines = new LinkedHashSet<String>();
            for (String[] c : catalogue) engines.add(c[4]);
            List<Object> l = new ArrayList<Object>();
            for (String e : engines) l.add(NasStandIn.obj("name", e, "version", "1.0", "checked", "1"));
            Map<String, Object> m = ok();
            m.put("btSearchEnable", btSearchEnable ? "1" : "0");
            m.put("engineList", l);
            r.json(m);
            return;
        }
        List<Object> l = new ArrayList<Object>();
        String engine = r.p("engine", "");
        String[] words = r.p("word", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        int limit = NasStandIn.parseInt(r.p("limit"), 15);
        for (int i = 0; btSearchEnable && i < catalogue.size() && l.size() < limit; i++) {
            String[] c = catalogue.get(i);
            if (engine.length() > 0 && !engine.equals(c[4])) continue;
            boolean match = true;
            for (String w : words) match &= c[0].toLowerCase(Locale.ROOT).contains(w);
            if (!match) continue;
            long bytes = NasStandIn.parseLong(c[3], 0);
            String size = bytes >= 1L << 30 ? String.format(Locale.ROOT, "%.1f GB", bytes / (double) (1L << 30))
                    : String.format(Locale.ROOT, "%.1f MB", bytes / (double) (1L << 20));
            l.add(NasStandIn.obj("name", c[0], "time", c[1], "category", c[2], "size", size, "src", c[4], "seeds", c[5],
                    "peers", c[6], "enclosure_url", r.base() + "/torrents/" + (i + 1) + ".torrent", "link",
                    r.base() + "/torrents/" + (i + 1)));
        }
        Map<String, Object> m = ok();
        m.put("retArray", l);
        r.json(m);
    }

    /** GET /torrents/<n>.torrent: the torrent of catalogue row n. */
    void serveTorrent(NasStandIn.Req r) throws IOException {
        String tail = r.path.substring("/torrents/".length());
        int n = tail.endsWith(".torrent") ? NasStandIn.parseInt(tail.substring(0, tail.length() - 8), 0) : 0;
        if (n < 1 || n > catalogue.size()) {
            r.text(404, "no such torrent");
            return;
        }
        String[] c = catalogue.get(n - 1);
        r.send(200, "application/x-bittorrent", Torrent.make(c[0], NasStandIn.parseLong(c[3], 1)));
    }

    /** Just enough bencoding to read a torrent's name, size and info hash, and to write one. */
    static final class Torrent {
        String name, btih;
        long length;

        static Torrent parse(byte[] b) {
            try {
                int[] pos = {0};
                int[] info = {-1, -1};
                Object top = decode(b, pos, info, 0);
                if (!(top instanceof Map) || info[0] < 0) return null;
                Map<?, ?> in = (Map<?, ?>) ((Map<?, ?>) top).get("info");
                Torrent t = new Torrent();
                Object nm = in.get("name");
                if (nm instanceof String) t.name = new String(((String) nm).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                if (in.get("length") instanceof Long) t.length = (Long) in.get("length");
                if (in.get("files") instanceof List) {
                    for (Object f : (List<?>) in.get("files")) {
                        if (f instanceof Map && ((Map<?, ?>) f).get("length") instanceof Long) t.length += (Long) ((Map<?, ?>) f).get("length");
                    }
                }
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                sha.update(b, info[0], info[1] - info[0]);
                StringBuilder hex = new StringBuilder();
                for (byte x : sha.digest()) hex.append(String.format("%02x", x & 0xff));
                t.btih = hex.toString();
                return t;
            } catch (Exception e) {
                return null;
            }
        }

        private static Object decode(byte[] b, int[] pos, int[] info, int depth) {
            char c = (char) b[pos[0]];
            if (c == 'i') {
                int e = pos[0] + 1;
                while (b[e] != 'e') e++;
                long v = Long.parseLong(new String(b, pos[0] + 1, e - pos[0] - 1, StandardCharsets.ISO_8859_1));
                pos[0] = e + 1;
                return v;
            }
            if (c == 'l') {
                pos[0]++;
                List<Object> l = new ArrayList<Object>();
                while (b[pos[0]] != 'e') l.add(decode(b, pos, info, depth + 1));
                pos[0]++;
                return l;
            }
            if (c == 'd') {
                pos[0]++;
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                while (b[pos[0]] != 'e') {
                    String k = (String) decode(b, pos, info, depth + 1);
                    int start = pos[0];
                    m.put(k, decode(b, pos, info, depth + 1));
                    if (depth == 0 && k.equals("info")) {
                        info[0] = start;
                        info[1] = pos[0];
                    }
                }
                pos[0]++;
                return m;
            }
            if (c >= '0' && c <= '9') {
                int colon = pos[0];
                while (b[colon] != ':') colon++;
                int len = Integer.parseInt(new String(b, pos[0], colon - pos[0], StandardCharsets.ISO_8859_1));
                String s = new String(b, colon + 1, len, StandardCharsets.ISO_8859_1);
                pos[0] = colon + 1 + len;
                return s;
            }
            throw new IllegalArgumentException("bad bencoding at " + pos[0]);
        }

        static byte[] make(String name, long length) {
            try {
                long pieceLen = 4L << 20;
                int pieces = (int) Math.max(1, (length + pieceLen - 1) / pieceLen);
                ByteArrayOutputStream p = new ByteArrayOutputStream();
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                for (int i = 0; i < pieces; i++) p.write(sha.digest((name + "#" + i).getBytes(StandardCharsets.UTF_8)));
                byte[] nm = name.getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                o.write(("d10:created by16:NAS stand-in 1.04:infod6:lengthi" + length + "e4:name" + nm.length + ":")
                        .getBytes(StandardCharsets.ISO_8859_1));
                o.write(nm);
                o.write(("12:piece lengthi" + pieceLen + "e6:pieces" + p.size() + ":").getBytes(StandardCharsets.ISO_8859_1));
                o.write(p.toByteArray());
                o.write("ee".getBytes(StandardCharsets.ISO_8859_1));
                return o.toByteArray();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
