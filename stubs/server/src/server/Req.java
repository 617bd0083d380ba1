package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One request: its parameters (query, form, multipart, JSON), files, session, and the reply's code/cookies. */
public final class Req {
    /** One uploaded file of a multipart body. */
    public static final class Upload {
        public final String name, mime; public final byte[] data;
        Upload(String name, String mime, byte[] data) { this.name = name; this.mime = mime; this.data = data; }
    }

    /** Thrown to stop a handler with this HTTP code and JSON body. */
    public static final class Halt extends RuntimeException {
        final int code; final JSONObject body;
        public Halt(int code, JSONObject body) { super(body.toString()); this.code = code; this.body = body; }
    }

    public final StoreServer srv;
    public final String method, path;
    final HttpExchange ex;
    final Map<String, String> pathParams = new HashMap<>();
    private final Map<String, List<String>> params = new HashMap<>();
    private final Map<String, List<Upload>> uploads = new HashMap<>();
    private final byte[] body;
    private JSONObject json;
    private Db.Session session;
    private boolean looked;
    int code = 200;
    final List<String> cookies = new ArrayList<>();
    File sendFile;

    Req(StoreServer srv, HttpExchange ex) throws Exception {
        this.srv = srv; this.ex = ex;
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getRawPath();
        parseQuery(ex.getRequestURI().getRawQuery());
        // chunked bodies arrive already decoded by the JDK server
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        String ct = header("Content-Type").toLowerCase();
        if (ct.startsWith("application/x-www-form-urlencoded")) parseQuery(new String(body, StandardCharsets.UTF_8));
        else if (ct.startsWith("multipart/form-data")) parseMultipart(header("Content-Type").replaceAll("(?s).*boundary=\"?([^\";]+)\"?.*", "$1"));
        else if (ct.contains("json") || (body.length > 0 && body[0] == '{')) {
            try { json = new JSONObject(new String(body, StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        }
    }

    // ───── parameters ─────

    /** A query, form, multipart or JSON field as text ("" when absent). */
    public String str(String name) { return str(name, ""); }
    public String str(String name, String def) {
        List<String> v = params.get(name);
        if (v != null && !v.isEmpty()) return v.get(v.size() - 1);
        if (json != null && json.has(name) && !json.isNull(name)) return String.valueOf(json.opt(name));
        return def;
    }
    /** Every value sent under this name. */
    public List<String> strs(String name) { List<String> v = params.get(name); return v == null ? new ArrayList<>() : v; }
    public boolean has(String name) { return params.containsKey(name) || (json != null && json.has(name)); }
    /** A whole number, 0 when absent or not a number. */
    public long num(String name) { try { return Long.parseLong(str(name).trim()); } catch (Exception e) { return 0; } }
    public double dbl(String name) { try { return Double.parseDouble(str(name).trim()); } catch (Exception e) { return 0; } }
    /** "1", "true" and "on" are true. */
    public boolean bool(String name) { String v = str(name).trim(); return v.equals("1") || v.equalsIgnoreCase("true") || v.equals("on"); }
    /** The JSON body (empty when the body is not JSON). */
    public JSONObject json() { return json == null ? new JSONObject() : json; }
    /** The raw body. */
    public byte[] body() { return body; }
    /** A path parameter, e.g. {id} of "/api/n/public/{id}". */
    public String path(String name) { String v = pathParams.get(name); return v == null ? "" : v; }
    public long pathId(String name) { try { return Long.parseLong(path(name)); } catch (Exception e) { return 0; } }
    public Upload file(String name) { List<Upload> l = uploads.get(name); return l == null || l.isEmpty() ? null : l.get(0); }
    public List<Upload> files(String name) { List<Upload> l = uploads.get(name); return l == null ? new ArrayList<>() : l; }
    public String header(String name) { String v = ex.getRequestHeaders().getFirst(name); return v == null ? "" : v; }
    public String ip() { return ex.getRemoteAddress().getAddress().getHostAddress(); }

    // ───── session ─────

    /** This request's session, or null. */
    public Db.Session session() {
        if (!looked) {
            looked = true;
            for (String c : header("Cookie").split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(Db.COOKIE)) session = srv.db.sessions.get(kv[1]);
            }
            if (session != null) {
                session.lastUsed = System.currentTimeMillis();
                srv.db.user(session.userId).lastSeen = session.lastUsed;
            }
        }
        return session;
    }
    public Db.User userOrNull() { Db.Session s = session(); return s == null ? null : srv.db.user(s.userId); }
    /** The signed-in user; without a valid session the request ends with 401 (the app then logs out). */
    public Db.User user() {
        Db.User u = userOrNull();
        if (u == null) throw new Halt(401, err("انتهت الجلسة، سجّل الدخول من جديد", "success", false));
        return u;
    }

    // ───── reply ─────

    public void status(int code) { this.code = code; }
    void setCookie(String value) { cookies.add(value); }
    /** Reply with this file's bytes instead of JSON (the handler then returns null). */
    public void sendFile(File f) { sendFile = f; }

    /** A JSON object from name/value pairs; a null value becomes JSON null. */
    public static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
        return o;
    }
    /** {"status":"success", …pairs}. */
    public static JSONObject ok(Object... kv) { return json(cat(new Object[]{"status", "success"}, kv)); }
    /** {"status":"error","message":message, …pairs}. */
    public static JSONObject err(String message, Object... kv) { return json(cat(new Object[]{"status", "error", "message", message}, kv)); }
    /** Ends the request with this HTTP code and an error message, e.g. throw Req.halt(404, "غير موجود"). */
    public static Halt halt(int code, String message) { return new Halt(code, err(message)); }

    private static Object[] cat(Object[] a, Object[] b) {
        Object[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ───── parsing ─────

    private void add(String k, String v) { params.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }

    private void parseQuery(String q) {
        if (q == null || q.isEmpty()) return;
        for (String p : q.split("&")) {
            if (p.isEmpty()) continue;
            String[] kv = p.split("=", 2);
            add(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
        }
    }
    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static final Pattern NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
    private static final Pattern FILE = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?im)^content-type:\\s*(\\S+)");

    private void parseMultipart(String boundary) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) return;
        pos += first.length;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int start = pos + 2;                                   // after the CRLF
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, Math.max(start, head));
            if (head < 0 || next < 0) return;
            String h = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, head + 4, next);
            Matcher n = NAME.matcher(h), f = FILE.matcher(h), t = TYPE.matcher(h);
            if (n.find()) {
                if (f.find()) uploads.computeIfAbsent(n.group(1), x -> new ArrayList<>())
                        .add(new Upload(f.group(1), t.find() ? t.group(1) : "application/octet-stream", data));
                else add(n.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next + delim.length;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
