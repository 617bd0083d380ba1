/*
 * Wraps every HTTP exchange with the store server and with outside image hosts. Each request is
 * built by open, which picks the address, timeouts, redirect rule and session cookie, and is then
 * read through read, while Set-Cookie values go back to Me. JSON GETs pass through getOrNull,
 * which pairs begin and end to drive the busy flag on watch and falls back to a per-account file
 * cache when the network fails. The upload and delete helpers end in parseResult, which turns a
 * 401 into a cleared session, an onExpired call and an Arabic message. init must run first, or
 * neither cache is used.
 */
package com.elnobex.store;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class Net {
    private Net() {}

    /** عند تفعيله في الخيط الحالي لا يُبلَّغ المراقب بالانشغال. */
    public static final ThreadLocal<Boolean> QUIET = new ThreadLocal<>();

    /**
     * Count of quiet-less getOrNull calls still running, so the busy flag turns on at the first
     * and off at the last, not once per request.
     */
    private static final AtomicInteger INFLIGHT = new AtomicInteger();
    /**
     * Read once into a local before each use, so a listener swapped from another thread is never
     * called after a null check on the old value.
     */
    public static volatile Watch watch;

    /**
     * Listener for the global network state; busy follows the in-flight count, and offline is
     * reported only by getOrNull.
     */
    public interface Watch {
        void busy(boolean on);
        /** true عند عرض الكاش بدل الشبكة، false عند نجاح الاتصال. */
        void offline(boolean on);
    }

    /**
     * Run after the session is cleared on a 401 from get or parseResult, before the error is
     * thrown to the caller.
     */
    public static volatile Runnable onExpired;

    /** عنوان خادم التطبيق وموقعه، واحد لكل الروابط؛ الخاصية store.base تغيّره. */
    public static final String BASE = System.getProperty("store.base", "https://store.example");

    /**
     * Only the 0→1 transition reports busy(true); a second concurrent request just raises the
     * count.
     */
    private static synchronized void begin() {
        if (INFLIGHT.incrementAndGet() == 1) {
            Watch w = watch;
            if (w != null) w.busy(true);
        }
    }
    private static synchronized void end() {
        // The count is clamped back to 0, so an extra end() cannot leave it negative and block the
        // next busy(true).
        if (INFLIGHT.decrementAndGet() <= 0) {
            INFLIGHT.set(0);
            Watch w = watch;
            if (w != null) w.busy(false);
        }
    }
    private static void setOffline(boolean on) {
        Watch w = watch;
        if (w != null) w.offline(on);
    }

    /**
     * Image cache folder, left null until init runs; while null, imgFile returns null and bytes
     * always goes to the network.
     */
    private static File imgDir;

    // ───── الكاش ─────
    private static File cacheDir;
    /**
     * Maps a cache file name to the hashCode of the body last written there. It lives only in
     * memory, so the first save of each file in a process always writes.
     */
    private static final HashMap<String, Integer> LAST = new HashMap<>();

    /** يُهيّئ مجلد الكاش ويحذف القديم: أكثر من 30 يوم أو يتجاوز 120 ميقا إجمالًا (الأحدث يبقى). */
    public static void init(Context ctx) {
        // كاش JSON على التخزين الداخلي
        cacheDir = new File(ctx.getFilesDir(), "jcache");
        cacheDir.mkdirs();
        // كاش الصور (الشعارات والأغلفة) الأكبر حجمًا يبقى على الذاكرة المؤقتة
        imgDir = new File(ctx.getCacheDir(), "icache");
        imgDir.mkdirs();
        // Files are sorted newest first and their sizes summed in that order. Once the running
        // total passes 120 MiB, that file and every older one is deleted, since the total only
        // grows. For example, with files of 100, 30 and 10 MiB, the 30 and 10 MiB files go.
        File[] imgs = imgDir.listFiles();
        if (imgs != null) {
            Arrays.sort(imgs, new Comparator<File>() {
                @Override public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            long used = 0, cap = 120L * 1024 * 1024;
            for (File f : imgs) { used += f.length(); if (used > cap) f.delete(); }
        }
        // JSON cache files are pruned by age alone: anything last modified over 30 days ago is
        // deleted.
        long cutoff = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
        File[] keep = cacheDir.listFiles();
        if (keep != null) for (File f : keep) if (f.lastModified() < cutoff) f.delete();
    }

    /** ملف الكاش لنقطة نهاية معيّنة ضمن حساب العميل — لا يُكاش قبل تسجيل الدخول ولا الصفحات المكمّلة. */
    private static File cacheFile(String path) {
        // Absolute URLs are never cached, and neither is anything fetched while logged out. Only
        // server-relative paths for a signed-in user get a file.
        if (cacheDir == null || !Me.in() || path.startsWith("http")) return null;
        // صفحات التكملة (last_id غير صفري) لا تُكاش
        if (path.contains("last_id=") && !path.contains("last_id=0")) return null;
        try {
            // Prefixing the user id keeps two accounts from sharing a file for the same path. The
            // 16-byte digest becomes 32 hex characters plus ".json".
            byte[] h = MessageDigest.getInstance("MD5").digest(
                    (Me.id + ":" + path).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return new File(cacheDir, sb.append(".json").toString());
        } catch (Exception e) { return null; }
    }

    private static void saveCache(File f, String body) {
        try {
            // لا يُعاد الكتابة إن لم يتغيّر المحتوى منذ آخر حفظ
            Integer h;
            synchronized (LAST) { h = LAST.get(f.getName()); }
            // The same hash with the file still present is taken as the same content, so the write
            // is skipped; any failure is ignored, as the cache is only a fallback.
            if (h != null && h == body.hashCode() && f.exists()) return;
            FileOutputStream o = new FileOutputStream(f);
            o.write(body.getBytes("UTF-8"));
            o.close();
            synchronized (LAST) { LAST.put(f.getName(), body.hashCode()); }
        } catch (Exception ignored) {}
    }

    private static JSONObject loadCache(File f) {
        // Returns null on a missing file or on any read or parse failure, which getOrNull treats
        // as no cache.
        if (f == null || !f.exists()) return null;
        try {
            FileInputStream in = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
            return new JSONObject(bo.toString("UTF-8"));
        } catch (Exception e) { return null; }
    }

    /**
     * True for an address on the store's own server, the only host that gets the session cookie.
     * A host that merely begins with the same text, such as BASE + ".other.example", is not.
     */
    static boolean own(String url) {
        return url.startsWith(BASE) && (url.length() == BASE.length()
                || BASE.endsWith("/") || "/?#".indexOf(url.charAt(BASE.length())) >= 0);
    }

    private static HttpURLConnection open(String path, String method) throws IOException {
        // مسار عادي → خادم الخدمة؛ مسار http/https كامل لتحميل الصور من أي مصدر
        boolean img = path.startsWith("http") && !own(path);

        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : Net.BASE + path)
                .openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(20000);
        c.setReadTimeout(40000);
        // API calls do not follow redirects, so a 3xx comes back as its own response code.
        c.setInstanceFollowRedirects(img); // الصور تتبع إعادة التوجيه، الـ API لا
        c.setRequestProperty("Accept", img ? "image/*,*/*;q=0.8" : "application/json");
        c.setRequestProperty("User-Agent", img
                ? "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"
                : "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 ElnobexNative/2.0");
        // Only non-image requests carry the session cookie, so an outside image host never sees
        // it.
        String ck = img ? "" : Me.cookieHeader(); // جلسة الخدمة لا تُرسل لنطاقات أخرى
        if (ck.length() > 0) c.setRequestProperty("Cookie", ck);
        return c;
    }

    private static List<String> setCookies(HttpURLConnection c) {
        List<String> out = new ArrayList<>();
        // مطابقة اسم الترويسة دون اعتبار لحالة الأحرف
        for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key, which is skipped. Header
            // names are matched in any case, and every Set-Cookie value is kept.
            if (e.getKey() != null && e.getKey().equalsIgnoreCase("Set-Cookie") && e.getValue() != null) out.addAll(e.getValue());
        }
        return out;
    }

    private static String read(HttpURLConnection c) throws IOException {
        // A status of 400 or more is read from the error stream so the server's JSON error body
        // still reaches callers; a missing stream gives "".
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in == null) return "";
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096]; int n;
        // سقف مانع للأحجام الشاذة
        while ((n = r.read(buf)) > 0 && sb.length() < 400000) sb.append(buf, 0, n);
        r.close();
        return sb.toString();
    }

    /** طلب JSON يُرجع كائنًا، أو يرمي استثناءً برسالة عربية عند انتهاء الجلسة. */
    public static JSONObject get(String path) throws Exception {
        // getOrNull returns null only on a 401; every other failure it throws on its own.
        JSONObject r = getOrNull(path);
        if (r == null) { // 401 = انتهت الجلسة
            Me.clear();
            Runnable expired = onExpired;
            if (expired != null) expired.run();
            throw new Bg.Msg("انتهت الجلسة، سجّل الدخول من جديد");
        }
        return r;
    }

    /** طلب حي قصير بلا كاش ولا مؤشر انشغال. */
    public static JSONObject getLive(String path) throws Exception {
        HttpURLConnection con = open(path, "GET");
        con.setConnectTimeout(8000);
        con.setReadTimeout(15000);
        try {
            int code = con.getResponseCode();
            Me.absorb(setCookies(con));
            String raw = read(con).trim();
            // Unlike get, a 401 here throws without clearing the session or calling onExpired.
            if (code == 401) throw new Bg.Msg("انتهت الجلسة، سجّل الدخول من جديد");
            if (!raw.startsWith("{")) throw new IOException("bad response " + code);
            return new JSONObject(raw);
        } finally { con.disconnect(); }
    }

    /** 401 يُرجَع null دون رمي. */
    public static JSONObject getOrNull(String path) throws Exception {
        // QUIET set to TRUE on this thread skips both begin and end, keeping the busy count
        // balanced.
        boolean quiet = Boolean.TRUE.equals(QUIET.get());
        File cf = cacheFile(path);
        if (!quiet) begin();
        try {
            HttpURLConnection con = open(path, "GET");
            // مع وجود كاش: مهلة أقصر ثم يُعرض المحفوظ
            if (cf != null && cf.exists()) {
                // When a cached copy exists, the 20 s and 40 s defaults drop to 8 s and 15 s, so a
                // slow network falls back to the cache sooner.
                con.setConnectTimeout(8000);
                con.setReadTimeout(15000);
            }
            try {
                int code = con.getResponseCode();
                Me.absorb(setCookies(con));
                String raw = read(con).trim();
                // A 401 returns before any cache save or offline reset, and get treats the null as
                // an expired session.
                if (code == 401) return null;
                if (!raw.startsWith("{")) throw new IOException("bad response " + code);
                JSONObject parsed = new JSONObject(raw);
                // A body with status "error", or any non-200 code, is returned but never cached,
                // so the cache keeps the last good reply.
                if (cf != null && code == 200 && !"error".equals(parsed.optString("status"))) saveCache(cf, raw);
                setOffline(false);
                return parsed;
            } finally { con.disconnect(); }
        } catch (IOException e) {
            JSONObject c = loadCache(cf);
            if (c == null) throw e;
            setOffline(true);
            return c; // تعذر الاتصال + كاش محفوظ → يُعرض ويُبلَّغ بوضع عدم الاتصال
        } finally {
            if (!quiet) end();
        }
    }

    /**
     * code is the raw HTTP status, and body is the text from read, "" when there was no stream.
     */
    public static final class Result { public int code; public String body = ""; }

    /**
     * Each fields entry is a name/value pair, both URL-encoded and joined with '&'. The reply is
     * returned as is, with no 401 or JSON check.
     */
    public static Result postForm(String path, String[][] fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (String[] f : fields) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(f[0], "UTF-8")).append('=').append(URLEncoder.encode(f[1], "UTF-8"));
        }
        HttpURLConnection c = open(path, "POST");
        try {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = c.getOutputStream();
            os.write(form.toString().getBytes("UTF-8"));
            os.close();
            Result r = new Result();
            r.code = c.getResponseCode();
            Me.absorb(setCookies(c));
            r.body = read(c);
            return r;
        } finally { c.disconnect(); }
    }

    /** إرسال JSON واستقبال JSON. */
    public static JSONObject postJson(String path, JSONObject body) throws Exception {
        // This has no 401 handling: any reply whose body starts with '{' comes back as JSON,
        // whatever its status.
        HttpURLConnection con = open(path, "POST");
        try {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream os = con.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            int code = con.getResponseCode();
            Me.absorb(setCookies(con));
            String raw = read(con).trim();
            if (!raw.startsWith("{")) throw new IOException("bad response " + code);
            return new JSONObject(raw);
        } finally { con.disconnect(); }
    }

    /** طلب غير حَرِج (مثل تسجيل الزيارة): يُطلق وينسى — إن فشل لا ضرر. */
    public static void fire(String path, String cookie) {
        // Only the status code is awaited; the body is never read. The cookie is the one taken
        // before the local session was cleared.
        try { HttpURLConnection c = open(path, "GET"); c.setRequestProperty("Cookie", cookie); c.getResponseCode(); c.disconnect(); }
        catch (Exception ignored) {}
    }

    /** تحميل ملف إلى مسار محلي. */
    public static void download(String path, File out) throws Exception {
        HttpURLConnection c = open(path, "GET");
        try {
            // A status of 400 or more throws before the file is opened, so out is only created on
            // success.
            if (c.getResponseCode() >= 400) throw new IOException("http " + c.getResponseCode());
            InputStream in = c.getInputStream();
            FileOutputStream os = new FileOutputStream(out);
            try {
                byte[] b = new byte[16384]; int n; long total = 0;
                // The running total is checked after each write, so the throw comes once more than
                // 60 MiB has been written.
                while ((n = in.read(b)) > 0) { os.write(b, 0, n); total += n; if (total > 60L * 1024 * 1024) throw new IOException("too big"); }
            } finally { os.close(); in.close(); }
        } finally { c.disconnect(); }
    }

    /** تنزيل بايتات (للصور)، ويخزّن الناجحة على التخزين لجلسات أسرع. */
    public static byte[] bytes(String path) throws Exception {
        File cf = imgFile(path);
        if (cf != null && cf.exists() && cf.length() > 0) {
            try {
                FileInputStream in = new FileInputStream(cf);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                in.close();
                // Touching the file on each hit makes it newer, so init's newest-first pruning
                // keeps images that are still in use.
                cf.setLastModified(System.currentTimeMillis());
                return bo.toByteArray();
            } catch (Exception ignored) {}
        }
        HttpURLConnection c = open(path, "GET");
        try {
            if (c.getResponseCode() >= 400) throw new IOException("http " + c.getResponseCode());
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0 && bo.size() < 6_000_000) bo.write(b, 0, n);
            in.close();
            byte[] data = bo.toByteArray();
            // Only non-empty results under 3,000,000 bytes are written to disk. Larger images are
            // returned but fetched again each session.
            if (cf != null && data.length > 0 && data.length < 3_000_000) {
                try { FileOutputStream o = new FileOutputStream(cf); o.write(data); o.close(); } catch (Exception ignored) {}
            }
            return data;
        } finally {
            c.disconnect();
        }
    }

    private static File imgFile(String path) {
        if (imgDir == null) return null;
        try {
            // The key is the path alone with no user id, so images are shared across accounts and
            // stored without an extension.
            byte[] h = MessageDigest.getInstance("MD5")
                    .digest(path.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02x", b));
            return new File(imgDir, sb.toString());
        } catch (Exception e) { return null; }
    }

    /** نداء api مع منطق الجلسة (401 → يرمي خطأ عربي آمن). */
    public static JSONObject postFormJson(String path, String[][] fields) throws Exception {
        return parseResult(postForm(path, fields));
    }

    /** رفع ملف خام (بايتات مضغوطة جاهزة). */
    public static JSONObject postBytesJson(String path, byte[] data, String contentType) throws Exception {
        HttpURLConnection c = open(path, "POST");
        try {
            c.setDoOutput(true);
            // The body length is known up front, so it goes as one fixed-length stream.
            c.setFixedLengthStreamingMode(data.length);
            c.setRequestProperty("Content-Type", contentType);
            OutputStream os = c.getOutputStream();
            os.write(data);
            os.close();
            Result r = new Result();
            r.code = c.getResponseCode();
            Me.absorb(setCookies(c));
            r.body = read(c);
            return parseResult(r);
        } finally { c.disconnect(); }
    }

    /** طلب DELETE يُرجع JSON. */
    public static JSONObject deleteJson(String path) throws Exception {
        HttpURLConnection c = open(path, "DELETE");
        try {
            Result r = new Result();
            r.code = c.getResponseCode();
            Me.absorb(setCookies(c));
            r.body = read(c);
            return parseResult(r);
        } finally { c.disconnect(); }
    }

    /** رفع ملف واحد (multipart). */
    public static JSONObject postMultipartJson(String path, String[][] fields, String fileField,
            String fileName, String fileMime, byte[] fileBytes) throws Exception {
        // The boundary comes from the clock; each part opens with "--" plus it and the body ends
        // with the same plus "--".
        String boundary = "----Elnobex" + System.currentTimeMillis();
        HttpURLConnection c = open(path, "POST");
        try {
            c.setDoOutput(true);
            c.setChunkedStreamingMode(16384);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream os = c.getOutputStream();
            if (fields != null) for (String[] f : fields)
                os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes("UTF-8"));
            // Quotes become '_' and CR/LF are dropped so the name cannot break out of the
            // filename="..." header; null becomes "file".
            String fn = fileName == null ? "file" : fileName.replace("\"", "_").replace("\r", "").replace("\n", "");
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"" + fn + "\"\r\nContent-Type: "
                    + (fileMime == null ? "application/octet-stream" : fileMime) + "\r\n\r\n").getBytes("UTF-8"));
            os.write(fileBytes);
            os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            os.close();
            Result r = new Result();
            r.code = c.getResponseCode();
            Me.absorb(setCookies(c));
            r.body = read(c);
            return parseResult(r);
        } finally { c.disconnect(); }
    }

    /** رفع عدة صور JPEG تحت حقل واحد. */
    public static JSONObject postMultipartFilesJson(String path, String[][] fields, String fileField,
            List<byte[]> files) throws Exception {
        String boundary = "----Elnobex" + System.currentTimeMillis();
        HttpURLConnection c = open(path, "POST");
        try {
            c.setDoOutput(true);
            c.setChunkedStreamingMode(16384);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream os = c.getOutputStream();
            if (fields != null) for (String[] f : fields)
                os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes("UTF-8"));
            // Parts are named p0.jpg, p1.jpg and so on under the same field, all sent as
            // image/jpeg. The CRLF after each file is what lets the closing boundary follow
            // directly.
            for (int i = 0; i < files.size(); i++) {
                os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + fileField + "\"; filename=\"p" + i + ".jpg\"\r\n"
                        + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                os.write(files.get(i));
                os.write("\r\n".getBytes("UTF-8"));
            }
            os.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            os.close();
            Result r = new Result();
            r.code = c.getResponseCode();
            Me.absorb(setCookies(c));
            r.body = read(c);
            return parseResult(r);
        } finally { c.disconnect(); }
    }

    private static JSONObject parseResult(Result r) throws Exception {
        // The same 401 handling as get: the session is cleared and onExpired runs before the error
        // is thrown.
        if (r.code == 401) {
            Me.clear();
            Runnable expired = onExpired;
            if (expired != null) expired.run();
            throw new Bg.Msg("انتهت الجلسة، سجّل الدخول من جديد");
        }
        String raw = r.body == null ? "" : r.body.trim();
        // A null body counts as empty, so a blank or non-JSON reply throws IOException carrying
        // the status code.
        if (!raw.startsWith("{")) throw new IOException("bad response " + r.code);
        return new JSONObject(raw);
    }
}
