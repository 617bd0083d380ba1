package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend, which can't be had: a small HTTP server with its state in memory
 * (Db) and uploads in a folder, served back under /static/uploads/. Each area is a module class
 * that registers its routes here. Settings (command line key=value or system properties store.KEY):
 * port (8080; 0 = free), admin.phone, admin.password, admin.key (the super admin created at start),
 * uploads (folder; default a temp dir), services (the service catalogue, the app's search_data.json),
 * communes (the wilayas, the app's communes.json), data (the admin's static folder, exports and
 * backups; default the uploads folder's path plus -data).
 */
public final class StoreServer {
    /** A route's body: returns the JSON reply (null after sendFile), or throws Req.Halt. */
    public interface Handler { JSONObject handle(Req q) throws Exception; }

    private static final class Route {
        final String method; final String[] parts; final Handler h; final int params;
        Route(String method, String pattern, Handler h) {
            this.method = method; this.parts = pattern.split("/"); this.h = h;
            int n = 0; for (String p : parts) if (p.startsWith("{")) n++;
            params = n;
        }
    }

    public final Db db = new Db();
    public final File uploads;
    final String adminKey;
    /** Areas add their fields to public profiles here (see Core). */
    public final List<Core.PublicPart> publicParts = new ArrayList<>();
    /** The wallet area: balances and the store plans (Wallet.activePlan). */
    public Wallet wallet;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;
    private ExecutorService pool;

    private StoreServer(File uploads, String adminKey) { this.uploads = uploads; this.adminKey = adminKey; }

    /** Starts the server (port 0 = a free one) with its super admin; every area registers its routes. */
    public static StoreServer start(int port, String adminPhone, String adminPassword, String adminKey, File uploadDir)
            throws Exception {
        uploadDir.mkdirs();
        StoreServer s = new StoreServer(uploadDir, adminKey);
        Db.User a = s.db.addUser();
        a.phone = adminPhone; a.name = "المشرف العام"; a.role = "admin"; a.isSuper = true; a.verified = true;
        a.image = "/static/default.jpg"; a.setPassword(adminPassword);
        new Core(s).routes();
        new Account(s).routes();
        new Chat(s).routes();
        new Admin(s).routes();
        (s.wallet = new Wallet(s)).routes();
        new Upgrades(s).routes();
        new Social(s).routes();
        new Shop(s).routes();
        new Services(s).routes();
        new Calls(s).routes();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::serve);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Registers a handler; a pattern segment {name} matches any one segment (Req.path(name)). */
    public void route(String method, String pattern, Handler h) { routes.add(new Route(method, pattern, h)); }

    /** Keeps an uploaded file and returns its URL path /static/uploads/NAME (a new name each time). */
    public String saveUpload(byte[] data, String fileName) throws Exception {
        String ext = fileName == null ? "" : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        if (!ext.matches("[a-z0-9]{1,5}")) ext = "bin";
        String name = db.next("uploads") + "_" + Db.hex(Db.random(6)) + "." + ext;
        Files.write(new File(uploads, name).toPath(), data);
        return "/static/uploads/" + name;
    }

    private void serve(HttpExchange ex) {
        try {
            Req q = new Req(this, ex);
            JSONObject out;
            try {
                synchronized (db) { out = dispatch(q); }
            } catch (Req.Halt h) {
                q.code = h.code; out = h.body;
            } catch (Exception e) {
                e.printStackTrace();
                q.code = 500; out = Req.err("حدث خطأ في الخادم");
            }
            for (String c : q.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
            if (out == null && q.sendFile != null) {
                String type = URLConnection.guessContentTypeFromName(q.sendFile.getName());
                ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                ex.sendResponseHeaders(200, q.sendFile.length());
                try (OutputStream os = ex.getResponseBody()) { Files.copy(q.sendFile.toPath(), os); }
                return;
            }
            byte[] b = (out == null ? Req.ok() : out).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(q.code, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** Picks the matching route with the fewest parameters, so fixed segments win. */
    private JSONObject dispatch(Req q) throws Exception {
        String[] parts = q.path.split("/");
        Route best = null;
        for (Route r : routes) {
            if (!r.method.equals(q.method) || r.parts.length != parts.length) continue;
            boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) ok = r.parts[i].startsWith("{") || r.parts[i].equals(parts[i]);
            if (ok && (best == null || r.params < best.params)) best = r;
        }
        if (best == null) throw Req.halt(404, "غير موجود");
        for (int i = 0; i < parts.length; i++)
            if (best.parts[i].startsWith("{"))
                q.pathParams.put(best.parts[i].substring(1, best.parts[i].length() - 1),
                        URLDecoder.decode(parts[i], StandardCharsets.UTF_8));
        q.session();        // a signed-in request counts as presence
        return best.h.handle(q);
    }

    public static void main(String[] args) throws Exception {
        for (String a : args) {     // key=value arguments become the same settings as -Dstore.key=value
            String[] kv = a.replaceFirst("^-+", "").split("=", 2);
            if (kv.length == 2) System.setProperty("store." + kv[0], kv[1]);
        }
        int port = Integer.parseInt(setting("port", "8080"));
        String phone = setting("admin.phone", "0550000000");
        String pass = setting("admin.password", "admin1234");
        String key = setting("admin.key", "admin-key");
        String dir = setting("uploads", "");
        File up = dir.isEmpty() ? Files.createTempDirectory("store-uploads").toFile() : new File(dir);
        StoreServer s = start(port, phone, pass, key, up);
        System.out.println("[server] http://127.0.0.1:" + s.port() + "  super admin " + phone + " / " + pass
                + "  admin key " + key + "  uploads " + up.getAbsolutePath());
        Thread.currentThread().join();
    }

    /** A setting: system property store.KEY, or def. */
    public static String setting(String key, String def) { return System.getProperty("store." + key, def); }
}
