/*
 * STAND-IN, not product code: the NAS's HappyGet (HG) add-on (/hg2/api2/*.php, /hg2/api/dls5.php) for
 * nasstandin.NasStandIn. Login sets the PHPSESSID and hg2 cookies; added video tasks really download each quality
 * from the stand-in's own /videoplayback into <share>/<playlist>/, one task at a time.
 */
package nasstandin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Handles the add-on's info, login, settings, task-adding and task-control paths, and answers 404
 * when the package is not installed. Sessions are found by the hg2 cookie first and then by
 * PHPSESSID. Each added item becomes a task queued on a single daemon thread, so tasks run one
 * after another. work fetches each requested quality from the local /videoplayback endpoint into
 * dir(t), counting successes and failures, and ends at status 4 if any quality succeeded, else 5.
 * enqueue, cancel, delete and stopAll each bump the task's gen counter, so a running worker stops
 * at its next check.
 */
final class Hg {

    static final class Task {
        int tid, status = 2, gen, ok, fail;
        String srcType, owner, playlist, name, vid, srcUrl, cover, err = "";
        List<String> quality;
        long added, time, size, dlSize;
    }

    private final NasStandIn nas;
    private final Map<String, NasStandIn.User> sessions = new LinkedHashMap<String, NasStandIn.User>();
    private final Map<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
    private int nextTid = 1;
    private ExecutorService queue;
    private final Map<String, String> settings = new LinkedHashMap<String, String>();

    Hg(NasStandIn nas) {
        this.nas = nas;
        settings.put("save_to_home", "0");
        settings.put("playlist_name", "HappyGet");
        settings.put("default_path", "/share/Download");
        settings.put("output_root", "Download");
        settings.put("output_dir", "HappyGet");
    }

    private static Map<String, Object> code(String c) { return NasStandIn.obj("code", c); }

    void handle(NasStandIn.Req r) throws IOException {
        String p = r.path;
        NasStandIn.Pkg pk = nas.pkg("HappyGet2");
        boolean on = pk.installed && pk.enabled;
        if (!pk.installed) {
            r.text(404, "not found: " + p);
        } else if (p.equals("/hg2/api2/info.php")) {
            if ("server".equals(r.p("it"))) r.json(NasStandIn.obj("server", NasStandIn.obj("qpkg_status", on ? "TRUE" : "FALSE", "version", pk.version)));
            else r.json(code("-1"));
        } else if (p.equals("/hg2/api2/login2.php") || p.equals("/hg2/api2/login4.php")) {
            boolean v4 = p.endsWith("login4.php");
            String user = r.p("user"), pwd = r.p("pwd");
            NasStandIn.User u = null;
            if (on) {
                u = v4 ? nas.checkUser(user, NasStandIn.b64(pwd)) : null;
                if (u == null) u = nas.checkUser(user, pwd);
            }
            if (u != null) {
                String tok = nas.token();
                sessions.put(tok, u);
                r.ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + tok + "; path=/");
                r.ex.getResponseHeaders().add("Set-Cookie", "hg2=" + tok + "; path=/");
            }
            if (v4) r.json(u != null ? NasStandIn.obj("code", "0", "value", u.name) : NasStandIn.obj("code", "-1", "value", "login failed"));
            else r.json(NasStandIn.obj("login", u != null ? "true" : "false"));
        } else if (p.equals("/hg2/api/dls5.php")) {
            NasStandIn.User u = session(r);
            if (!on) r.json(NasStandIn.obj("code", "-1", "value", "null"));
            else if (u == null) r.json(NasStandIn.obj("code", "-2", "value", "need to login."));
            else dls(r, u);
        } else if (p.equals("/hg2/api2/setting.php")) {
            NasStandIn.User u = session(r);
            if (!on || u == null) r.json(NasStandIn.obj("code", "-1", "value", "need to login."));
            else setting(r);
        } else if (p.equals("/hg2/api2/add_task.php")) {
            NasStandIn.User u = session(r);
            if (!on || u == null) r.json(NasStandIn.obj("code", "-1", "value", "need to login."));
            else addTask(r, u);
        } else {
            r.text(404, "not found: " + p);
        }
    }

    private NasStandIn.User session(NasStandIn.Req r) {
        Map<String, String> c = r.cookies();
        NasStandIn.User u = c.containsKey("hg2") ? sessions.get(c.get("hg2")) : null;
        return u != null ? u : c.containsKey("PHPSESSID") ? sessions.get(c.get("PHPSESSID")) : null;
    }

    private boolean canSee(NasStandIn.User u, Task t) { return u.admin || u.name.equals(t.owner); }

    // ---- dls5.php ---------------------------------------------------------------------------------

    private void dls(NasStandIn.Req r, NasStandIn.User u) throws IOException {
        String v = r.p("v", "");
        List<Task> sel = new ArrayList<Task>();
        if (r.p("tid") != null) {
            for (String id : r.p("tid").split(",")) {
                Task t = tasks.get(NasStandIn.parseInt(id, -1));
                if (t != null && canSee(u, t)) sel.add(t);
            }
        } else {
            for (Task t : tasks.values()) if (canSee(u, t)) sel.add(t);
        }
        if (v.equals("get_tasks")) {
            List<Object> l = new ArrayList<Object>();
            for (Task t : sel) l.add(row(t));
            r.json(NasStandIn.obj("code", "0", "value", l));
            return;
        }
        if (v.equals("redownload_task")) {
            for (Task t : sel) enqueue(t);
        } else if (v.equals("cancel_task")) {
            for (Task t : sel) {
                if (t.status != 4) {
                    t.gen++;
                    t.status = 1;
                }
            }
        } else if (v.equals("delete_tasks")) {
            for (Task t : sel) {
                t.gen++;
                tasks.remove(t.tid);
            }
        } else {
            r.json(NasStandIn.obj("code", "-1", "value", "unknown request"));
            return;
        }
        r.json(code("0"));
    }

    private Map<String, Object> row(Task t) {
        return NasStandIn.obj("tid", t.tid, "srcType", t.srcType, "owner", t.owner, "playlist", t.playlist, "name", t.name,
                "quality", t.quality, "srcUrl", t.srcUrl, "cover", t.cover, "added_time", t.added, "status", t.status,
                "size", t.size, "dlSize", t.dlSize, "time", t.time, "subTaskOk", t.ok, "subTaskFail", t.fail,
                "subTaskTotal", t.quality.size(), "percent", t.size > 0 ? t.dlSize * 100 / t.size : (t.status == 4 ? 100 : 0),
                "err_msg", t.err);
    }

    List<Map<String, Object>> snapshot() {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Task t : tasks.values()) l.add(row(t));
        return l;
    }

    void stopAll() {
        for (Task t : tasks.values()) t.gen++;
        if (queue != null) queue.shutdownNow();
        queue = null;
    }

    // ---- setting.php ------------------------------------------------------------------------------

    private void setting(NasStandIn.Req r) throws IOException {
        if ("write".equals(r.p("act"))) {
            Map<String, String> set = new LinkedHashMap<String, String>();
            for (String k : r.params.keySet()) {
                if (k.startsWith("set[") && k.endsWith("]")) set.put(k.substring(4, k.length() - 1), r.p(k));
            }
            for (Map.Entry<String, String> e : set.entrySet()) {
                String k = e.getKey(), v = e.getValue();
                boolean good = settings.containsKey(k) && v.length() > 0;
                if (k.equals("save_to_home")) good = v.equals("0") || v.equals("1");
                if (k.equals("default_path")) good = v.startsWith("/share/") && NasStandIn.SHARES.contains(v.substring(7));
                if (k.equals("output_root")) good = NasStandIn.SHARES.contains(v);
                if (!good) {
                    r.json(NasStandIn.obj("code", "-1", "value", "bad setting " + k));
                    return;
                }
            }
            for (Map.Entry<String, String> e : set.entrySet()) {
                settings.put(e.getKey(), e.getValue());
                if (e.getKey().equals("default_path")) settings.put("output_root", e.getValue().substring(7));
                if (e.getKey().equals("output_root")) settings.put("default_path", "/share/" + e.getValue());
            }
            r.json(code("0"));
            return;
        }
        r.json(NasStandIn.obj("code", "0", "value", NasStandIn.obj("sharefolders", new ArrayList<String>(NasStandIn.SHARES),
                "settings", new LinkedHashMap<String, String>(settings))));
    }

    // ---- add_task.php and the work ----------------------------------------------------------------

    private void addTask(NasStandIn.Req r, NasStandIn.User u) throws IOException {
        int added = 0;
        for (int i = 0; r.p("items[" + i + "][id]") != null; i++) {
            String pre = "items[" + i + "]";
            Task t = new Task();
            t.vid = r.p(pre + "[id]");
            t.srcType = r.p("sourceType", "youtube");
            t.owner = u.name;
            t.name = r.p(pre + "[title]", "");
            if (t.name.length() == 0) t.name = t.vid;
            t.playlist = r.p(pre + "[playlist]", "");
            if (t.playlist.length() == 0) t.playlist = settings.get("playlist_name");
            t.quality = new ArrayList<String>(r.all(pre + "[quality][]"));
            if (t.quality.isEmpty()) t.quality.add("360P");
            t.srcUrl = r.p(pre + "[url]", "");
            if (t.srcUrl.length() == 0) t.srcUrl = r.base() + "/watch?v=" + t.vid;
            t.cover = r.p(pre + "[bigthumb]", "");
            if (t.cover.length() == 0) t.cover = r.p(pre + "[thumb]", "");
            t.added = t.time = System.currentTimeMillis() / 1000;
            t.tid = nextTid++;
            tasks.put(t.tid, t);
            enqueue(t);
            added++;
        }
        r.json(added > 0 ? code("0") : NasStandIn.obj("code", "-1", "value", "no items"));
    }

    private void enqueue(final Task t) {
        final int gen = ++t.gen;
        t.status = 2;
        t.ok = t.fail = 0;
        t.dlSize = 0;
        t.err = "";
        if (queue == null) {
            queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable run) {
                    Thread th = new Thread(run, "nas-standin-hg");
                    th.setDaemon(true);
                    return th;
                }
            });
        }
        queue.execute(new Runnable() {
            public void run() { work(t, gen); }
        });
    }

    private File dir(Task t) {
        String root = settings.get("default_path").substring(7), sub = t.playlist;
        if ("2.2.92c".equals(nas.pkg("HappyGet2").version)) {
            root = settings.get("output_root");
            sub = settings.get("output_dir");
        }
        File base = "1".equals(settings.get("save_to_home")) ? new File(new File(nas.getShareRoot(), "homes"), t.owner)
                : new File(nas.getShareRoot(), root);
        return new File(base, sub);
    }

    private void work(Task t, int gen) {
        List<String> quality;
        File dir;
        String vid, name;
        synchronized (nas) {
            if (t.gen != gen) return;
            t.status = 3;
            quality = new ArrayList<String>(t.quality);
            dir = dir(t);
            vid = t.vid;
            name = t.name.replaceAll("[\\\\/:*?\"<>|]", "_");
            long total = 0;
            for (String q : quality) total += Math.max(0, nas.media.size(vid, q));
            t.size = total;
        }
        for (String q : quality) {
            String err = fetch(t, gen, vid, q, new File(dir, name + " [" + q + "].mp4"));
            synchronized (nas) {
                if (t.gen != gen) return;
                if (err == null) {
                    t.ok++;
                } else {
                    t.fail++;
                    t.err = err;
                }
            }
        }
        synchronized (nas) {
            if (t.gen != gen) return;
            t.status = t.ok > 0 ? 4 : 5;
            t.time = System.currentTimeMillis() / 1000;
        }
    }

    /** Downloads one quality of the video; null on success, else the error message. */
    private String fetch(Task t, int gen, String vid, String q, File f) {
        InputStream in = null;
        OutputStream out = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + nas.getAdminPort() + "/videoplayback?v="
                    + URLEncoder.encode(vid, "UTF-8") + "&q=" + URLEncoder.encode(q, "UTF-8")).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) return "video " + vid + " has no " + q + " (HTTP " + c.getResponseCode() + ")";
            in = c.getInputStream();
            synchronized (nas) {
                if (t.gen != gen) return "cancelled";
                f.getParentFile().mkdirs();
                out = new FileOutputStream(f);
            }
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (nas) {
                    if (t.gen != gen) return "cancelled";
                    out.write(buf, 0, n);
                    t.dlSize += n;
                }
            }
            return null;
        } catch (IOException e) {
            return e.toString();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
