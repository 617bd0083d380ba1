package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Account area: login, registration, my profile, password, devices, privacy, support team. */
final class Account {
    /** After this many failed logins for one phone, /login answers 429 for LOCK_MS (the app's pre-check counts too). */
    static final int MAX_FAILS = 10;
    static final long LOCK_MS = 5 * 60_000;
    private static final String RATE = "محاولات كثيرة، انتظر قليلاً ثم أعد المحاولة";
    private static final String BAD_LOGIN = "رقم الهاتف أو كلمة المرور غير صحيحة";
    private static final String BAD_PASS = "كلمة المرور غير صحيحة";
    private static final String WEAK = "كلمة المرور: 8 أحرف على الأقل وتحتوي حروفاً وأرقاماً";

    private final StoreServer srv;
    private final Db db;
    /** Failed logins per phone: {count, locked until}. */
    private final Map<String, long[]> fails = new HashMap<>();

    Account(StoreServer srv) { this.srv = srv; this.db = srv.db; }

    void routes() {
        // Tells the app to ask for the admin key; true only for an admin's right phone and password.
        srv.route("POST", "/check-admin-login", q -> {
            String phone = q.str("phone").trim();
            if (locked(phone)) { q.status(429); return Req.err(RATE, "is_admin", false); }
            Db.User u = db.byPhone(phone);
            if (u == null || !u.password(q.str("password"))) { failed(phone); return Req.json("is_admin", false); }
            return Req.json("is_admin", "admin".equals(u.role));
        });

        srv.route("POST", "/login", q -> {
            String phone = q.str("phone").trim();
            if (locked(phone)) { q.status(429); return Req.err(RATE); }
            Db.User u = db.byPhone(phone);
            if (u == null || !u.password(q.str("password"))) { failed(phone); return Req.err(BAD_LOGIN); }
            if ("admin".equals(u.role) && !MessageDigest.isEqual(q.str("admin_key").getBytes(StandardCharsets.UTF_8),
                    srv.adminKey.getBytes(StandardCharsets.UTF_8))) {
                failed(phone);
                return Req.err("مفتاح المشرف غير صحيح");
            }
            if (!u.verified) return Req.err("أكّد بريدك الإلكتروني أولاً");
            if (u.blockReason != null) return Req.err("هذا الحساب محظور: " + u.blockReason);
            fails.remove(phone);
            Db.Session s = db.login(u, q.header("User-Agent"), q.ip());
            q.setCookie(Db.COOKIE + "=" + s.sid + "; Path=/; HttpOnly");
            return Req.ok("message", "تم تسجيل الدخول");
        });

        srv.route("GET", "/api/n/me", q -> {
            Db.User u = q.user();
            return Req.ok("user", Req.json("id", u.id, "name", u.name, "role", u.role, "image", u.image, "email", u.email));
        });

        // A new account waits, unverified, for the code "e-mailed" (printed on this console).
        srv.route("POST", "/api/n/register", q -> {
            String name = q.str("name").trim(), phone = q.str("phone").trim(), email = q.str("email").trim(),
                    gender = q.str("gender"), pass = q.str("password"), wilaya = q.str("wilaya").trim(),
                    service = q.str("service_type").trim();
            if (name.isEmpty() || phone.isEmpty() || email.isEmpty() || pass.isEmpty())
                return Req.err("املأ الاسم والهاتف والبريد وكلمة المرور");
            if (!phone.matches("0[567][0-9]{8}")) return Req.err("رقم الهاتف غير صالح: 10 أرقام تبدأ بـ 05 أو 06 أو 07");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Req.err("البريد الإلكتروني غير صالح");
            if (!passOk(pass)) return Req.err(WEAK);
            if (!gender.equals("ذكر") && !gender.equals("أنثى")) return Req.err("اختر الجنس");
            if (wilaya.isEmpty() || service.isEmpty()) return Req.err("اختر الولاية ونوع الخدمة");
            Db.User byPhone = db.byPhone(phone), byMail = db.byEmail(email);
            if (byPhone != null && byPhone.verified) return Req.err("رقم الهاتف مسجّل مسبقاً");
            if (byMail != null && byMail.verified) return Req.err("البريد الإلكتروني مسجّل مسبقاً");
            if (byPhone != null) db.deleteUser(byPhone.id);           // an unconfirmed earlier try
            if (byMail != null && byMail != byPhone) db.deleteUser(byMail.id);
            Db.User u = db.addUser();
            u.name = name; u.phone = phone; u.email = email; u.gender = gender; u.setPassword(pass);
            u.wilaya = wilaya; u.baladiya = q.str("baladiya").trim(); u.serviceType = service;
            u.description = q.str("description").trim();
            u.image = gender.equals("أنثى") ? "/static/default2.jpg" : "/static/default.jpg";
            StringBuilder code = new StringBuilder();
            // Eight characters from a 32-letter alphabet, so Db.RND.nextInt(32) can reach every
            // index.
            for (int i = 0; i < 8; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(Db.RND.nextInt(32)));
            u.code = code.toString();
            System.out.println("[mail] code for " + email + ": " + u.code);
            return Req.ok("message", "أرسلنا رمز التحقق إلى " + email);
        });

        srv.route("POST", "/api/n/verify", q -> {
            Db.User u = db.byEmail(q.str("email").trim());
            if (u == null || u.code == null) return Req.err("لا يوجد حساب بانتظار التأكيد لهذا البريد");
            if (!u.code.equalsIgnoreCase(q.str("token").trim())) return Req.err("رمز التحقق غير صحيح");
            u.verified = true; u.code = null;
            return Req.ok("message", "تم تفعيل حسابك");
        });

        srv.route("GET", "/api/n/profile", q -> {
            Db.User u = q.user();
            return Req.ok("profile", Req.json("name", u.name, "phone", u.phone, "image", u.image,
                            "wilaya", u.wilaya, "baladiya", u.baladiya, "service_type", u.serviceType,
                            "description", u.description, "show_phone", u.showPhone,
                            "is_available", u.isAvailable, "share_location", u.shareLocation),
                    "upgrade", Upgrades.upgrade(u),
                    "options", Req.json("services", services()));
        });

        // Saved whole or not at all: "available now" needs an active upgrade.
        srv.route("POST", "/api/n/profile", q -> {
            Db.User u = q.user();
            String name = q.str("name").trim(), wilaya = q.str("wilaya").trim(), service = q.str("service_type").trim();
            if (name.isEmpty() || wilaya.isEmpty() || service.isEmpty()) return Req.err("أكمل الاسم والولاية ونوع الخدمة");
            boolean available = q.bool("is_available");
            if (available && !u.upgraded())
                return Req.err("ميزة «متاح الآن» تتطلب ترقية نشطة", "code", "upgrade_required");
            u.name = name; u.wilaya = wilaya; u.baladiya = q.str("baladiya").trim(); u.serviceType = service;
            u.description = q.str("description").trim(); u.isAvailable = available;
            u.showPhone = q.bool("show_phone"); u.shareLocation = q.bool("share_location");
            return Req.ok("message", "تم حفظ التغييرات");
        });

        // The raw JPEG body; a new file (and URL) for every upload.
        srv.route("POST", "/api/n/profile/avatar", q -> {
            Db.User u = q.user();
            if (q.body().length == 0 || !q.header("Content-Type").startsWith("image/")) return Req.err("الملف ليس صورة");
            dropUpload(u.image);
            u.image = srv.saveUpload(q.body(), q.header("Content-Type").contains("png") ? "a.png" : "a.jpg");
            return Req.ok("image", u.image);
        });

        srv.route("POST", "/update_location_privacy", q -> {
            Db.User u = q.user();
            double lat = q.json().optDouble("lat"), lng = q.json().optDouble("lng");
            if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) return Req.json("success", false, "message", "الموقع غير صالح");
            u.lat = lat; u.lng = lng; u.shareLocation = q.bool("share_location");
            return Req.json("success", true);
        });

        srv.route("POST", "/api/n/password", q -> {
            Db.User u = q.user();
            if (!u.password(q.str("current_password"))) return Req.err("كلمة المرور الحالية غير صحيحة");
            String np = q.str("new_password");
            if (!passOk(np)) return Req.err(WEAK);
            u.setPassword(np);
            db.notify(u.id, "security", "تم تغيير كلمة المرور", "إن لم تكن أنت، راجع أجهزتك النشطة فوراً.", "/my_devices");
            return Req.ok("message", "تم تحديث كلمة المرور");
        });

        srv.route("POST", "/api/n/delete_account", q -> {
            Db.User u = confirmed(q);
            if (u.isSuper) return Req.err("لا يمكن حذف حساب المشرف العام");
            dropUpload(u.image);
            db.deleteUser(u.id);
            q.setCookie(Db.COOKIE + "=; Max-Age=0; Path=/");
            return Req.ok("message", "تم حذف الحساب");
        });

        srv.route("GET", "/api/n/devices", q -> {
            Db.User u = q.user();
            Db.Session cur = q.session();
            List<Db.Session> l = db.sessionsOf(u.id);
            l.sort((a, b) -> a == cur ? -1 : b == cur ? 1 : Long.compare(b.lastUsed, a.lastUsed));
            JSONArray a = new JSONArray();
            for (Db.Session s : l)
                a.put(Req.json("id", s.id, "name", s.name, "type", s.type, "is_app", s.app, "is_current", s == cur,
                        "created_at", Db.time(s.created), "last_used", Db.time(s.lastUsed)));
            return Req.ok("devices", a);
        });
        srv.route("POST", "/api/n/devices/kick", q -> {
            Db.User u = confirmed(q);
            long id = q.num("device_id");
            if (!db.sessions.values().removeIf(s -> s.userId == u.id && s.id == id)) return Req.err("الجهاز غير موجود");
            db.notify(u.id, "security", "تم تسجيل خروج جهاز", "أُنهيت جلسة أحد أجهزتك. إن لم تكن أنت فغيّر كلمة المرور.", "/change_password");
            return Req.ok("message", "تم تسجيل خروج الجهاز");
        });
        srv.route("POST", "/api/n/devices/kick_others", q -> {
            Db.User u = confirmed(q);
            Db.Session cur = q.session();
            db.sessions.values().removeIf(s -> s.userId == u.id && s != cur);
            return Req.ok("message", "تم تسجيل الخروج من الأجهزة الأخرى");
        });
        srv.route("POST", "/api/n/devices/kick_all", q -> {
            Db.User u = confirmed(q);
            db.sessions.values().removeIf(s -> s.userId == u.id);
            q.setCookie(Db.COOKIE + "=; Max-Age=0; Path=/");
            return Req.ok("message", "تم تسجيل الخروج من كل الأجهزة");
        });

        srv.route("GET", "/api/n/privacy", q -> Req.ok("privacy", privacy(q.user())));
        // One field a tap; a refused value answers the unchanged settings.
        srv.route("POST", "/api/n/privacy", q -> {
            Db.User u = q.user();
            JSONObject j = q.json();
            boolean bad = false;
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next(), v = String.valueOf(j.opt(k));
                boolean on = v.equals("1") || v.equals("true");
                switch (k) {
                    case "show_phone": u.showPhone = on; break;
                    case "share_location": u.shareLocation = on; break;
                    case "msg_privacy": if (v.matches("friends|all")) u.msgPrivacy = v; else bad = true; break;
                    case "online_privacy": if (v.matches("all|friends|none")) u.onlinePrivacy = v; else bad = true; break;
                    case "friends_privacy": if (v.matches("none|friends|all")) u.friendsPrivacy = v; else bad = true; break;
                    default: bad = true;
                }
            }
            return bad ? Req.err("قيمة غير صالحة", "privacy", privacy(u)) : Req.ok("privacy", privacy(u));
        });

        // The support team: admins and editors, online ones first.
        srv.route("GET", "/api/n/support", q -> {
            Db.User me = q.user();
            List<Db.User> team = new ArrayList<>();
            for (Db.User u : db.users.values()) if (u.staff() && u.blockReason == null) team.add(u);
            team.sort((a, b) -> a.name.compareTo(b.name));
            // List.sort is stable, so sorting by name first and then by visible online state puts
            // online members first, with each group still in name order.
            team.sort((a, b) -> Boolean.compare(shown(me, b), shown(me, a)));
            JSONArray a = new JSONArray();
            long now = System.currentTimeMillis();
            for (Db.User u : team) {
                boolean pres = db.seesPresence(me.id, u);
                a.put(Req.json("id", u.id, "name", u.name, "phone", u.phone, "email", u.email, "image", u.image,
                        "wilaya", u.wilaya, "online", shown(me, u),
                        "seconds_ago", pres && u.lastSeen > 0 ? (now - u.lastSeen) / 1000 : null));
            }
            return Req.ok("team", a);
        });
    }

    private boolean shown(Db.User viewer, Db.User u) { return db.seesPresence(viewer.id, u) && db.online(u); }

    static boolean passOk(String p) {
        return p.length() >= 8 && p.matches("(?s).*[a-zA-Z].*") && p.matches("(?s).*[0-9].*");
    }

    /** The signed-in user after the password field matched, else the request ends with an error. */
    private Db.User confirmed(Req q) {
        Db.User u = q.user();
        if (!u.password(q.str("password"))) throw new Req.Halt(200, Req.err(BAD_PASS));
        return u;
    }

    private boolean locked(String phone) {
        long[] f = fails.get(phone);
        return f != null && f[1] > System.currentTimeMillis();
    }
    private void failed(String phone) {
        long[] f = fails.computeIfAbsent(phone, k -> new long[2]);
        // Example: the tenth failure resets the count to 0 and locks the phone until now + 300000
        // ms. While the phone is locked, both login routes return 429 before failed() runs, so ten
        // more failures are needed for the next lock.
        if (++f[0] >= MAX_FAILS) { f[0] = 0; f[1] = System.currentTimeMillis() + LOCK_MS; }
    }

    private static JSONObject privacy(Db.User u) {
        return Req.json("show_phone", u.showPhone, "share_location", u.shareLocation, "msg_privacy", u.msgPrivacy,
                "online_privacy", u.onlinePrivacy, "friends_privacy", u.friendsPrivacy);
    }

    private void dropUpload(String url) {
        if (url.startsWith("/static/uploads/")) new File(srv.uploads, url.substring(16)).delete();
    }

    /** The service catalogue as the profile's options: the app's search_data.json ("s": [{g, i}]). */
    private static JSONArray services() {
        JSONArray out = new JSONArray();
        try {
            JSONArray s = new JSONObject(Files.readString(Path.of(StoreServer.setting("services",
                    "src/main/res/raw/search_data.json")))).optJSONArray("s");
            for (int i = 0; s != null && i < s.length(); i++) {
                JSONObject g = s.getJSONObject(i);
                out.put(Req.json("group", g.optString("g"), "items", g.has("i") ? g.getJSONArray("i") : new JSONArray()));
            }
        } catch (Exception e) { System.out.println("[server] no service catalogue: " + e.getMessage()); }
        return out;
    }
}
