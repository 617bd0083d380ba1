package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Admin area: the intel hub (health, big static files, data copy, maintenance jobs, export, backup,
 * ID check, static-folder upload) and staff roles. Admins only; anyone else gets an error, not a 401.
 * The outside services (Google Sheets, Dropbox) are not rebuilt: exports and backups are written into
 * the stand-in's data folder (setting data; default the uploads folder's path + "-data"), which also
 * holds the static folder; "static/uploads/…" is the uploads folder.
 */
final class Admin {
    private static final String DENIED = "ليست لديك صلاحية للوصول إلى أدوات الإدارة";
    private static final long MB = 1024 * 1024, BIG = 3 * MB, MAX_UP = 25 * MB, LOW_MB = 500;

    private final StoreServer srv;
    private final Db db;
    private final File data, stat;
    /** Last backup run: when, and the sizes of the data copy and the static copy. */
    private long backupAt;
    private double dbMb, imgMb;

    Admin(StoreServer srv) {
        this.srv = srv; this.db = srv.db;
        data = new File(StoreServer.setting("data", srv.uploads.getPath() + "-data"));
        stat = new File(data, "static");
        stat.mkdirs();
    }

    void routes() {
        // ───── intel: health report ─────
        srv.route("GET", "/api/n/admin/intel", q -> {
            admin(q);
            long free = data.getUsableSpace() / MB;
            JSONObject dbB = Req.json("ok", backupAt > 0, "time", Db.time(backupAt), "size_mb", dbMb),
                    imgB = Req.json("ok", backupAt > 0, "time", Db.time(backupAt), "size_mb", imgMb);
            return Req.ok("low_space", free < LOW_MB, "free_mb", free, "static_mb", mb(size(stat) + size(srv.uploads)),
                    "db_size", human(dump().getBytes(StandardCharsets.UTF_8).length),
                    "db_backup", dbB, "img_backup", imgB, "files", bigFiles(),
                    "generated_at", Db.time(System.currentTimeMillis()));
        });

        srv.route("GET", "/api/n/admin/intel/db", q -> {
            admin(q);
            File f = new File(data, "Shop_Backup.sql");
            Files.writeString(f.toPath(), dump());
            q.sendFile(f);
            return null;
        });

        // ───── intel: big files ─────
        srv.route("POST", "/api/n/admin/intel/delete", q -> {
            admin(q);
            File f = at(q.str("path"));
            if (f == null || !f.isFile()) return Req.err("الملف غير موجود");
            if (!f.delete()) return Req.err("تعذّر حذف الملف");
            return Req.ok("message", "تم حذف " + f.getName());
        });
        srv.route("POST", "/api/n/admin/intel/rename", q -> {
            admin(q);
            File f = at(q.str("path"));
            String nn = q.str("new_name").trim();
            if (f == null || !f.isFile()) return Req.err("الملف غير موجود");
            if (!plainName(nn)) return Req.err("اسم الملف غير صالح");
            File t = new File(f.getParentFile(), nn);
            if (t.exists()) return Req.err("يوجد ملف بهذا الاسم");
            if (!f.renameTo(t)) return Req.err("تعذّر تغيير الاسم");
            return Req.ok("message", "تم تغيير الاسم إلى " + nn);
        });
        srv.route("POST", "/api/n/admin/intel/replace", q -> {
            admin(q);
            File f = at(q.str("path"));
            Req.Upload u = q.file("file");
            if (f == null || !f.isFile()) return Req.err("الملف غير موجود");
            if (u == null || u.data.length == 0) return Req.err("أرفق الملف البديل");
            if (u.data.length > MAX_UP) return Req.err("الملف أكبر من 25MB");
            Files.write(f.toPath(), u.data);
            return Req.ok("message", "تم استبدال " + f.getName() + " (" + human(u.data.length) + ")");
        });

        // ───── intel: maintenance ─────
        // Avatars whose uploaded file is gone go back to the default picture.
        srv.route("POST", "/api/n/admin/intel/sync/columns", q -> {
            admin(q);
            int fixed = 0;
            for (Db.User u : db.users.values())
                if (u.image.startsWith("/static/uploads/") && !new File(srv.uploads, u.image.substring(16)).isFile()) {
                    u.image = "أنثى".equals(u.gender) ? "/static/default2.jpg" : "/static/default.jpg";
                    fixed++;
                }
            return Req.ok("message", "✅ تم تحديث الأعمدة: فُحص " + db.users.size() + " حساب، وأُصلحت " + fixed + " صورة مفقودة");
        });
        // "Available now" needs an active upgrade: it is switched off for everyone without one.
        srv.route("POST", "/api/n/admin/intel/sync/availability", q -> {
            admin(q);
            int off = 0;
            for (Db.User u : db.users.values()) if (u.isAvailable && !u.upgraded()) { u.isAvailable = false; off++; }
            return Req.ok("message", "✅ تم تحديث التوفر: أُوقف «متاح الآن» عن " + off + " حساب بلا ترقية نشطة");
        });
        srv.route("POST", "/api/n/admin/intel/export", q -> {
            admin(q);
            StringBuilder b = new StringBuilder("id,name,phone,email,role,wilaya,baladiya,service_type,upgrade,created_at\n");
            for (Db.User u : db.users.values())
                b.append(u.id).append(',').append(csv(u.name)).append(',').append(csv(u.phone)).append(',')
                        .append(csv(u.email)).append(',').append(u.role).append(',').append(csv(u.wilaya)).append(',')
                        .append(csv(u.baladiya)).append(',').append(csv(u.serviceType)).append(',')
                        .append(u.upgradeStatus()).append(',').append(Db.time(u.created)).append('\n');
            File dir = new File(data, "exports");
            dir.mkdirs();
            String name = "users-" + stamp() + ".csv";
            Files.writeString(new File(dir, name).toPath(), b);
            return Req.ok("message", "✅ تم تصدير " + db.users.size() + " حساب إلى exports/" + name);
        });

        // ───── system tools: ID check, backup, static upload ─────
        // Each id sequence is raised to its table's highest id when it fell behind.
        srv.route("GET", "/api/n/admin/intel/ids", q -> {
            admin(q);
            Map<String, Long> max = new LinkedHashMap<>();
            max.put("users", db.users.keySet().stream().mapToLong(Long::longValue).max().orElse(0));
            max.put("sessions", db.sessions.values().stream().mapToLong(s -> s.id).max().orElse(0));
            max.put("notifs", db.notifs.stream().mapToLong(n -> n.id).max().orElse(0));
            JSONArray rep = new JSONArray();
            for (Map.Entry<String, Long> e : max.entrySet()) {
                // A sequence is only ever raised: with an old value of 12 and a real maximum of 15
                // it becomes 15 and reports fixed, while an old value of 20 stays 20 and reports
                // in sync.
                long old = db.seqs.getOrDefault(e.getKey(), 0L), nv = Math.max(old, e.getValue());
                db.seqs.put(e.getKey(), nv);
                rep.put(Req.json("table", e.getKey(), "status", nv == old ? "✅ متزامن" : "🔧 تم الإصلاح",
                        "real_max", e.getValue(), "old_val", old, "new_val", nv));
            }
            List<Db.User> all = new ArrayList<>(db.users.values());
            JSONArray users = new JSONArray();
            // Walks backwards over the last twenty users in the order db.users iterates; with 25
            // users it lists indexes 24 down to 5.
            for (int i = all.size() - 1; i >= Math.max(0, all.size() - 20); i--) {
                Db.User u = all.get(i);
                users.put(Req.json("id", u.id, "name", u.name, "phone", u.phone, "description", u.description));
            }
            return Req.ok("report", rep, "users", users);
        });

        srv.route("GET", "/api/n/admin/intel/backup", q -> { admin(q); return Req.ok("last_backup", Db.time(backupAt)); });
        // A copy of the data (SQL) and of the static folder (zip), kept in the data folder's backups.
        srv.route("POST", "/api/n/admin/intel/backup/run", q -> {
            admin(q);
            File dir = new File(data, "backups");
            dir.mkdirs();
            String st = stamp();
            File sql = new File(dir, "db-" + st + ".sql"), zip = new File(dir, "static-" + st + ".zip");
            Files.writeString(sql.toPath(), dump());
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
                for (File f : staticFiles()) {
                    z.putNextEntry(new ZipEntry(appPath(f)));
                    Files.copy(f.toPath(), z);
                    z.closeEntry();
                }
            }
            backupAt = System.currentTimeMillis();
            dbMb = mb(sql.length()); imgMb = mb(zip.length());
            return Req.ok("message", "✅ تم النسخ: القاعدة " + human(sql.length()) + " والصور " + human(zip.length())
                    + " في backups/", "last_backup", Db.time(backupAt));
        });

        srv.route("POST", "/api/n/admin/intel/upload", q -> {
            admin(q);
            String folder = norm(q.str("folder_path").isBlank() ? "static" : q.str("folder_path"));
            File dir = at(folder);
            Req.Upload u = q.file("file");
            String name = q.str("custom_name").trim();
            if (name.isEmpty() && u != null) name = u.name;
            if (dir == null || dir.isFile()) return Req.err("المجلد يجب أن يكون داخل static");
            if (u == null || u.data.length == 0) return Req.err("اختر ملفاً أولاً");
            if (u.data.length > MAX_UP) return Req.err("الملف أكبر من 25MB");
            if (!plainName(name)) return Req.err("اسم الملف غير صالح");
            dir.mkdirs();
            Files.write(new File(dir, name).toPath(), u.data);
            return Req.ok("message", "✅ تم رفع الملف إلى " + folder + "/" + name);
        });
        // The static folder, served to everyone (uploads keep their own route in Core).
        srv.route("GET", "/static/{name}", q -> serve(q, "static/" + q.path("name")));
        srv.route("GET", "/static/{dir}/{name}", q -> serve(q, "static/" + q.path("dir") + "/" + q.path("name")));

        // ───── roles ─────
        srv.route("GET", "/api/n/admin/roles", q -> {
            Db.User me = admin(q);
            List<Db.User> team = new ArrayList<>(), out = new ArrayList<>();
            for (Db.User u : db.users.values()) {
                if (u.staff()) team.add(u);
                if (u.blockReason != null) out.add(u);
            }
            team.sort((a, b) -> Boolean.compare(b.isSuper, a.isSuper));
            out.sort((a, b) -> Long.compare(b.blockedAt, a.blockedAt));
            JSONArray staff = new JSONArray(), blocked = new JSONArray();
            for (Db.User u : team)
                staff.put(Req.json("id", u.id, "name", u.name, "image", u.image, "phone", u.phone, "email", u.email,
                        "role", u.role, "is_super", u.isSuper, "is_me", u.id == me.id));
            for (Db.User u : out)
                blocked.put(Req.json("id", u.id, "name", u.name, "image", u.image, "phone", u.phone, "email", u.email,
                        "reason", u.blockReason, "date", u.blockedAt > 0 ? Db.time(u.blockedAt) : ""));
            return Req.ok("staff", staff, "blocked", blocked);
        });
        // By user_id (team tab) or by phone or e-mail (assign tab); takes effect at once.
        srv.route("POST", "/api/n/admin/roles/set", q -> {
            Db.User me = admin(q);
            String role = q.str("new_role"), who = q.str("identifier").trim();
            if (!role.matches("admin|editor|user")) return Req.err("دور غير صالح");
            Db.User u = q.has("user_id") ? db.user(q.num("user_id"))
                    : who.isEmpty() ? null : who.contains("@") ? db.byEmail(who) : db.byPhone(who);
            if (u != null && !u.verified) u = null;
            String bad = refuse(me, u);
            if (bad != null) return Req.err(bad);
            u.role = role;
            return Req.ok("message", "user".equals(role) ? "أصبح " + u.name + " مستخدماً عادياً"
                    : "تم تعيين " + u.name + " " + ("admin".equals(role) ? "مشرفاً" : "محرراً"));
        });
        srv.route("POST", "/api/n/admin/roles/{id}/revoke", q -> {
            Db.User me = admin(q), u = db.user(q.pathId("id"));
            String bad = refuse(me, u);
            if (bad != null) return Req.err(bad);
            if (!u.staff()) return Req.err("لا يملك " + u.name + " أي صلاحية");
            u.role = "user";
            return Req.ok("message", "تم سحب صلاحيات " + u.name);
        });
        srv.route("POST", "/api/n/admin/roles/{id}/unblock", q -> {
            admin(q);
            Db.User u = db.user(q.pathId("id"));
            if (u == null || u.blockReason == null) return Req.err("الحساب غير محظور");
            u.blockReason = null; u.blockedAt = 0;
            return Req.ok("message", "تم رفع الحظر عن " + u.name);
        });
        srv.route("POST", "/api/n/admin/roles/{id}/delete", q -> {
            Db.User me = admin(q), u = db.user(q.pathId("id"));
            if (!q.bool("confirm")) return Req.err("أكّد الحذف أولاً");
            String bad = refuse(me, u);
            if (bad != null) return Req.err(bad);
            if (u.image.startsWith("/static/uploads/")) new File(srv.uploads, u.image.substring(16)).delete();
            db.deleteUser(u.id);
            return Req.ok("message", "تم حذف " + u.name + " نهائياً");
        });
    }

    /** The signed-in admin; editors and users are refused with a message (not a 401). */
    private Db.User admin(Req q) {
        Db.User u = q.user();
        if (!"admin".equals(u.role)) throw new Req.Halt(403, Req.err(DENIED));
        return u;
    }

    private static String refuse(Db.User me, Db.User u) {
        if (u == null) return "لا يوجد مستخدم بهذا المعرّف";
        if (u.isSuper) return "لا يمكن تعديل الأدمن الرئيسي";
        if (u.id == me.id) return "لا يمكنك تغيير حسابك بنفسك";
        return null;
    }

    // ───── static folder ─────

    private static String norm(String path) { return path.trim().replace('\\', '/').replaceAll("^/+|/+$", ""); }

    /** The file of an app path "static/…" ("static/uploads/…" = the uploads folder); null outside static. */
    private File at(String path) {
        String[] seg = norm(path).split("/+");
        if (!seg[0].equals("static")) return null;
        // Refusing empty segments and any segment that starts with a dot keeps the result under
        // stat or uploads: both "static/../x" and "static/.env" give null.
        for (String s : seg) if (s.isEmpty() || s.startsWith(".")) return null;
        boolean up = seg.length > 1 && seg[1].equals("uploads");
        File f = up ? srv.uploads : stat;
        for (int i = up ? 2 : 1; i < seg.length; i++) f = new File(f, seg[i]);
        return f;
    }

    /** The app path of a static file. */
    private String appPath(File f) {
        Path p = f.toPath(), up = srv.uploads.toPath();
        return (p.startsWith(up) ? "static/uploads/" + up.relativize(p) : "static/" + stat.toPath().relativize(p))
                .replace('\\', '/');
    }

    private static boolean plainName(String n) {
        return !n.isEmpty() && !n.startsWith(".") && !n.contains("/") && !n.contains("\\");
    }

    private List<File> staticFiles() throws Exception {
        List<File> l = new ArrayList<>();
        for (File root : new File[]{stat, srv.uploads})
            try (Stream<Path> s = Files.walk(root.toPath())) { s.map(Path::toFile).filter(File::isFile).forEach(l::add); }
        return l;
    }

    /** Files of 3 MB and more, largest first. */
    private JSONArray bigFiles() throws Exception {
        List<File> l = staticFiles();
        l.removeIf(f -> f.length() < BIG);
        l.sort((a, b) -> Long.compare(b.length(), a.length()));
        JSONArray a = new JSONArray();
        for (File f : l) a.put(Req.json("path", appPath(f), "size_mb", mb(f.length())));
        return a;
    }

    private static long size(File dir) throws Exception {
        try (Stream<Path> s = Files.walk(dir.toPath())) { return s.map(Path::toFile).filter(File::isFile).mapToLong(File::length).sum(); }
    }

    private JSONObject serve(Req q, String path) {
        File f = at(path);
        if (f == null || !f.isFile()) throw Req.halt(404, "الملف غير موجود");
        q.sendFile(f);
        return null;
    }

    // ───── the data copy ─────

    /** The stand-in's data as SQL: users, notifications and the id sequences. */
    private String dump() {
        StringBuilder b = new StringBuilder("-- store stand-in data, " + Db.time(System.currentTimeMillis()) + " UTC\n");
        b.append("CREATE TABLE users (id BIGINT PRIMARY KEY, name TEXT, phone TEXT, email TEXT, role TEXT, gender TEXT,"
                + " wilaya TEXT, baladiya TEXT, service_type TEXT, description TEXT, image TEXT, is_available BOOLEAN,"
                + " verified BOOLEAN, block_reason TEXT, created_at TIMESTAMP);\n");
        for (Db.User u : db.users.values())
            b.append("INSERT INTO users VALUES ").append(sql(u.id, u.name, u.phone, u.email, u.role, u.gender, u.wilaya,
                    u.baladiya, u.serviceType, u.description, u.image, u.isAvailable, u.verified, u.blockReason,
                    Db.time(u.created))).append(";\n");
        b.append("CREATE TABLE notifs (id BIGINT PRIMARY KEY, user_id BIGINT, type TEXT, title TEXT, body TEXT,"
                + " url TEXT, is_read BOOLEAN, created_at TIMESTAMP);\n");
        for (Db.Notif n : db.notifs)
            b.append("INSERT INTO notifs VALUES ").append(sql(n.id, n.userId, n.type, n.title, n.body, n.url, n.read,
                    Db.time(n.created))).append(";\n");
        for (Map.Entry<String, Long> e : db.seqs.entrySet())
            b.append("SELECT setval('").append(e.getKey()).append("_id_seq', ").append(e.getValue()).append(");\n");
        return b.toString();
    }

    private static String sql(Object... v) {
        StringBuilder b = new StringBuilder("(");
        for (int i = 0; i < v.length; i++) {
            if (i > 0) b.append(", ");
            b.append(v[i] == null ? "NULL" : v[i] instanceof String ? "'" + ((String) v[i]).replace("'", "''") + "'" : v[i]);
        }
        return b.append(')').toString();
    }

    private static String csv(String s) { return "\"" + s.replace("\"", "\"\"") + "\""; }

    /**
     * Rounds to one decimal: 3,670,016 bytes gives 3.5.
     */
    private static double mb(long bytes) { return Math.round(bytes * 10.0 / MB) / 10.0; }

    private static String human(long bytes) {
        return bytes < MB ? String.format(Locale.US, "%.1f KB", bytes / 1024.0) : String.format(Locale.US, "%.1f MB", bytes / (double) MB);
    }

    private static String stamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        return f.format(new Date());
    }
}
