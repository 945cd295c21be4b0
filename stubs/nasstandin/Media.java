/*
 * STAND-IN, not product code: the two YouTube endpoints the app reads (GET /get_video_info?video_id=<id>, with
 * fmt_list, and the single-video feed GET /feeds/api/videos/<id>?v=2), the video bytes that HG fetches
 * (/videoplayback?v=<id>&q=<label>), and the generated files that test
 * download URLs point at (GET /files/<name>[?size=<bytes>&rate=<bytes per second>], with Range support).
 * Videos come from youtube_catalogue.txt. Part of nasstandin.NasStandIn.
 */
package nasstandin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class Media {

    private final NasStandIn nas;
    /** id, title, author, seconds, itags (best first), kilobytes of the 360p file */
    private final List<String[]> videos = NasStandIn.readCatalogue("youtube_catalogue.txt");

    Media(NasStandIn nas) { this.nas = nas; }

    private String[] video(String id) {
        for (String[] v : videos) if (v[0].equals(id)) return v;
        return null;
    }

    private static int itag(String label) {
        if (label == null) return -1;
        if (label.equalsIgnoreCase("360P")) return 18;
        if (label.equalsIgnoreCase("720P")) return 22;
        if (label.equalsIgnoreCase("1080P")) return 37;
        if (label.equalsIgnoreCase("Original")) return 38;
        return NasStandIn.parseInt(label, -1);
    }

    private static String resolution(int itag) {
        return itag == 18 ? "640x360" : itag == 22 ? "1280x720" : itag == 37 ? "1920x1080" : itag == 38 ? "4096x3072" : null;
    }

    /** Bytes of the video in that quality label ("360P", "720P", "1080P", "Original") or itag, -1 if not offered. */
    long size(String id, String label) {
        String[] v = video(id);
        int itag = itag(label);
        if (v == null || resolution(itag) == null || !("," + v[4] + ",").contains("," + itag + ",")) return -1;
        int factor = itag == 18 ? 1 : itag == 22 ? 2 : itag == 37 ? 3 : 4;
        return NasStandIn.parseLong(v[5], 100) * 1024 * factor;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET /get_video_info?video_id=<id>: url-encoded fields; fmt_list lists the itags this video has. */
    void videoInfo(NasStandIn.Req r) throws IOException {
        String id = r.p("video_id", "");
        String[] v = video(id);
        if (v == null) {
            r.send(200, "application/x-www-form-urlencoded",
                    ("status=fail&errorcode=100&reason=" + enc("This video does not exist.")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder fmt = new StringBuilder();
        for (String t : v[4].split(",")) {
            int itag = NasStandIn.parseInt(t, -1);
            fmt.append(itag).append('/').append(resolution(itag)).append("/9/0/115,");
        }
        // like the real list, it ends with low formats (not asked for by the app), the last one without a comma
        fmt.append("43/640x360/99/0/0,5/320x240/7/0/0");
        String body = "status=ok&video_id=" + enc(id) + "&fmt_list=" + enc(fmt.toString()) + "&token=" + nas.token();
        r.send(200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    /** GET /feeds/api/videos/<id>?v=2: an Atom entry with the title and media:thumbnail elements the app reads. */
    void videoFeed(NasStandIn.Req r) throws IOException {
        String id = r.path.substring("/feeds/api/videos/".length());
        String[] v = video(id);
        if (v == null) {
            r.text(404, "Video not found");
            return;
        }
        String vi = r.base() + "/vi/" + id + "/";
        StringBuilder x = new StringBuilder();
        x.append("<entry xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'>");
        x.append("<title>").append(NasStandIn.xmlEsc(v[1])).append("</title>");
        x.append("<media:group>");
        String[][] thumbs = {{"default", "120", "90"}, {"hqdefault", "480", "360"}};
        for (String[] t : thumbs) {
            x.append("<media:thumbnail url='").append(vi).append(t[0]).append(".jpg' height='").append(t[2]).append("' width='")
                    .append(t[1]).append("'/>");
        }
        x.append("</media:group></entry>");
        r.send(200, "application/atom+xml; charset=UTF-8",
                ("<?xml version='1.0' encoding='UTF-8'?>" + x).getBytes(StandardCharsets.UTF_8));
    }

    /** GET /videoplayback?v=<id>&q=<label> (or &itag=<n>)[&rate=]: the video file's bytes. */
    void videoPlayback(NasStandIn.Req r) throws IOException {
        String id = r.p("v", "");
        long size = size(id, r.p("q", r.p("itag")));
        if (size < 0) {
            r.text(404, "no such video or format");
            return;
        }
        sendGenerated(r, "video/mp4", size, NasStandIn.parseLong(r.p("rate"), 0), (id + r.p("q", r.p("itag"))).hashCode());
    }

    /** GET /files/<name>[?size=<bytes, default 1048576>&rate=<bytes per second, default unlimited>]. */
    void serveFile(NasStandIn.Req r) throws IOException {
        String name = r.path.substring("/files/".length());
        if (name.length() == 0) {
            r.text(404, "not found");
            return;
        }
        sendGenerated(r, "application/octet-stream", NasStandIn.parseLong(r.p("size"), 1048576),
                NasStandIn.parseLong(r.p("rate"), 0), name.hashCode());
    }

    /** Byte i of a generated file is a function of (seed, i); a "Range: bytes=N-" request gets a 206 from N. */
    static void sendGenerated(NasStandIn.Req r, String type, long size, long rate, long seed) throws IOException {
        long from = 0;
        int code = 200;
        String range = r.header("Range");
        if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6) {
            from = NasStandIn.parseLong(range.substring(6, range.indexOf('-')), 0);
            if (from >= size) {
                r.ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                r.text(416, "range not satisfiable");
                return;
            }
            code = 206;
            r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        }
        r.sent = true;
        r.ex.getResponseHeaders().set("Content-Type", type);
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long len = size - from;
        if ("HEAD".equals(r.method) || len == 0) {
            r.ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            r.ex.sendResponseHeaders(code, -1);
            return;
        }
        r.ex.sendResponseHeaders(code, len);
        OutputStream o = r.ex.getResponseBody();
        int chunk = rate > 0 ? (int) Math.max(1, Math.min(16384, rate / 10)) : 16384;
        byte[] buf = new byte[chunk];
        long t0 = System.currentTimeMillis(), sent = 0;
        for (long pos = from; pos < size; ) {
            int n = (int) Math.min(chunk, size - pos);
            for (int i = 0; i < n; i++) {
                long p = pos + i;
                buf[i] = (byte) ((p * 31 + seed) ^ (p >>> 9));
            }
            o.write(buf, 0, n);
            pos += n;
            sent += n;
            if (rate > 0) {
                long wait = sent * 1000 / rate - (System.currentTimeMillis() - t0);
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        o.close();
    }
}
