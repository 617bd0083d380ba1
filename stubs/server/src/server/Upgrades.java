package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Account upgrades: redeeming codes, BaridiMob transfer requests with receipts, and their
 * administration. An upgrade runs for its days (Db.User.upgradeUntil); a waiting request sets
 * Db.User.upgradePending. Admins review and grant; editors see the admin screens and manage codes only.
 */
final class Upgrades {
    private static final long DAY = 86_400_000L;
    /** Days a code grants (the admin's add form sends no length). */
    private static final int CODE_DAYS = 30;
    private static final String DENIED = "ليست لديك صلاحية عرض إدارة الترقيات";

    /** The price list: months, label, price, points; a plan's note is its identity. */
    private static final Object[][] PLANS = {
            {1, "شهر واحد", 500, 18.0}, {3, "3 أشهر", 1300, 21.9}, {6, "6 أشهر", 2500, 27.9},
            {9, "9 أشهر", 3600, 33.8}, {12, "سنة كاملة", 4500, 40.0}};

    /** A user's current or last upgrade: how it came, since when, and the code used. */
    private static final class Grant { String source, code = ""; long start; }

    private static final class Request {
        long userId, created; String note, ref, receipt; boolean pdf;
    }

    private static final class Code { String code, assignedTo; long usedBy; }

    private final StoreServer srv;
    private final Db db;
    private final Map<Long, Grant> grants = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final List<Code> codes = new ArrayList<>();
    private final Set<Long> banned = new LinkedHashSet<>();

    Upgrades(StoreServer srv) {
        this.srv = srv; this.db = srv.db;
        db.onDelete.add(id -> {
            grants.remove(id); banned.remove(id);
            for (Request r : new ArrayList<>(requests)) if (r.userId == id) drop(r);
        });
        // The wallet's pending list also holds the user's upgrade transfers under review.
        srv.wallet.pendingUpgrades = (u, out) -> {
            for (Request r : requests)
                if (r.userId == u.id)
                    out.getJSONArray("pending_items").put(Req.json("ref", r.ref, "amount", price(r.note),
                            "date", Db.time(r.created), "receipt", r.receipt, "receipt_pdf", r.pdf));
        };
    }

    void routes() {
        srv.route("GET", "/api/n/upgrade/info", q -> {
            Db.User u = q.user();
            JSONArray plans = new JSONArray(), mine = new JSONArray();
            for (Object[] p : PLANS) {
                int months = (int) p[0], price = (int) p[2];
                plans.put(Req.json("months", months, "label", p[1], "price", price, "points", p[3],
                        "per_month", Math.round((float) price / months), "note", note(p)));
            }
            for (Request r : requests)
                if (r.userId == u.id)
                    mine.put(Req.json("ref", r.ref, "note", r.note, "date", Db.time(r.created),
                            "receipt", r.receipt, "receipt_pdf", r.pdf));
            return Req.ok("upgrade", upgrade(u), "plans", plans, "pending_items", mine);
        });

        srv.route("POST", "/api/n/upgrade/code", q -> {
            Db.User u = q.user();
            String c = q.str("code").trim();
            if (c.isEmpty()) return Req.err("يرجى إدخال الكود!");
            if (banned.contains(u.id)) return Req.err("تم حظرك من استعمال أكواد الترقية");
            Code k = code(c);
            if (k == null) return Req.err("الكود غير صالح");
            if (k.usedBy > 0) return Req.err("هذا الكود مستعمل مسبقاً");
            if (!k.assignedTo.isEmpty() && !k.assignedTo.equalsIgnoreCase(u.email))
                return Req.err("هذا الكود مخصص لحساب آخر");
            k.usedBy = u.id;
            grant(u, "code", CODE_DAYS, k.code);
            return Req.ok("message", "تمت ترقية حسابك لمدة " + CODE_DAYS + " يوماً");
        });

        // A new request replaces the user's waiting one (e.g. to correct the receipt).
        srv.route("POST", "/api/n/upgrade/baridimob", q -> {
            Db.User u = q.user();
            String note = q.str("note").trim(), ref = q.str("reference").trim();
            Req.Upload f = q.file("payment_image");
            if (days(note) == 0) return Req.err("يرجى اختيار مدة الترقية!");
            if (ref.isEmpty()) return Req.err("يرجى إدخال رقم المرجع الموجود في الوصل!");
            if (f == null || f.data.length == 0) return Req.err("يرجى إرفاق صورة التحويل أو ملف PDF!");
            if (f.data.length > 15 * 1024 * 1024 + 16384) return Req.err("الملف كبير جداً (الحد 15 ميغا)");
            String ext = Wallet.kind(f.data);
            if (ext == null) return Req.err("الوصل يجب أن يكون صورة أو ملف PDF");
            Request old = pending(u.id);
            if (old != null) drop(old);
            Request r = new Request();
            r.userId = u.id; r.created = System.currentTimeMillis();
            r.note = note; r.ref = ref; r.pdf = ext.equals("pdf");
            r.receipt = srv.wallet.keep("upgrades", f.data, ext);
            requests.add(r);
            u.upgradePending = true;
            return Req.ok("message", "تم إرسال إثبات الدفع بنجاح");
        });

        // Receipts: to their owner and the staff only.
        srv.route("GET", "/static/upgrades/{name}", q -> {
            Db.User u = q.userOrNull();
            for (Request r : requests)
                if (r.receipt.equals("/static/upgrades/" + q.path("name")) && u != null && (u.id == r.userId || u.staff())) {
                    q.sendFile(new File(srv.uploads, r.receipt.substring(8)));
                    return null;
                }
            throw Req.halt(404, "الملف غير موجود");
        });

        // ───── administration ─────
        srv.route("GET", "/api/n/admin/upgrades/summary", q -> {
            Db.User me = staff(q);
            return Req.ok("is_admin", "admin".equals(me.role), "requests", requests.size(),
                    "users", grants.size(), "codes", codes.size());
        });

        srv.route("GET", "/api/n/admin/upgrades/requests", q -> {
            Db.User me = staff(q);
            JSONArray plans = new JSONArray(), a = new JSONArray();
            for (Object[] p : PLANS) plans.put(Req.json("label", p[1], "days", (int) p[0] * 30, "price", p[2]));
            boolean desc = "desc".equals(q.str("sort"));
            for (int i = 0; i < requests.size(); i++) {
                Request r = requests.get(desc ? requests.size() - 1 - i : i);
                Db.User u = db.user(r.userId);
                a.put(Req.json("identifier", ident(u), "user_id", u.id, "name", u.name, "image", u.image,
                        "phone", u.phone, "wilaya", u.wilaya, "created_at", Db.time(r.created),
                        "receipt", r.receipt, "receipt_pdf", r.pdf, "note", r.note, "ref", r.ref,
                        "active", u.upgraded(), "days_left", left(u), "suggested_days", days(r.note)));
            }
            return Req.ok("total", requests.size(), "is_admin", "admin".equals(me.role), "plans", plans, "requests", a);
        });

        srv.route("POST", "/api/n/admin/upgrades/requests/accept", q -> {
            admin(q);
            Db.User u = byIdent(q.str("identifier"));
            Request r = u == null ? null : pending(u.id);
            if (r == null) return Req.err("الطلب غير موجود");
            int d = (int) q.num("days");
            if (d <= 0) return Req.err("اختر مدة الترقية");
            if (u.upgraded()) return Req.err("لدى المستخدم ترقية نشطة، لا يمكن قبول الطلب قبل انتهائها");
            drop(r);
            grant(u, "manual", d, "");
            db.notify(u.id, "account", "تم قبول طلب الترقية", "تمت ترقية حسابك لمدة " + d + " يوماً", "/upgrade");
            return Req.ok("message", "تمت ترقية " + u.name + " لمدة " + d + " يوماً");
        });

        srv.route("POST", "/api/n/admin/upgrades/requests/reject", q -> {
            admin(q);
            Db.User u = byIdent(q.str("identifier"));
            Request r = u == null ? null : pending(u.id);
            if (r == null) return Req.err("الطلب غير موجود");
            drop(r);
            db.notify(u.id, "account", "تم رفض طلب الترقية",
                    "طلب الترقية (المرجع " + r.ref + ") لم يُقبل، تواصل مع الدعم إن كان لديك استفسار", "/upgrade");
            return Req.ok("message", "تم رفض الطلب وحذف الوصل");
        });

        // Everyone with a current or ended upgrade, the latest started first.
        srv.route("GET", "/api/n/admin/upgrades/users", q -> {
            staff(q);
            JSONArray a = new JSONArray();
            Map<String, Integer> counts = new LinkedHashMap<>(Map.of("manual", 0, "code", 0, "custom", 0));
            List<Long> ids = new ArrayList<>(grants.keySet());
            ids.sort((x, y) -> Long.compare(grants.get(y).start, grants.get(x).start));
            for (long id : ids) {
                Db.User u = db.user(id);
                Grant g = grants.get(id);
                if (u.upgraded()) counts.merge(g.source, 1, Integer::sum);
                a.put(Req.json("id", u.id, "name", u.name, "email", u.email, "phone", u.phone, "image", u.image,
                        "source", g.source, "days_left", left(u), "duration", Math.round((u.upgradeUntil - g.start) / (double) DAY),
                        "date", Db.time(g.start), "code", g.code));
            }
            return Req.ok("users", a, "counts", new JSONObject(counts));
        });

        srv.route("POST", "/api/n/admin/upgrades/users/{id}/remove", q -> {
            admin(q);
            Db.User u = db.user(q.pathId("id"));
            if (u == null || !grants.containsKey(u.id)) return Req.err("لا توجد ترقية لهذا المستخدم");
            remove(u);
            return Req.ok("message", "تمت إزالة ترقية " + u.name);
        });

        srv.route("POST", "/api/n/admin/upgrades/users/{id}/ban", q -> {
            admin(q);
            Db.User u = db.user(q.pathId("id"));
            if (u == null) return Req.err("المستخدم غير موجود");
            if (grants.containsKey(u.id)) remove(u);
            banned.add(u.id);
            return Req.ok("message", "تم حظر " + u.name + " من أكواد الترقية");
        });

        srv.route("POST", "/api/n/admin/upgrades/users/{id}/unban", q -> {
            admin(q);
            if (!banned.remove(q.pathId("id"))) return Req.err("المستخدم غير محظور");
            return Req.ok("message", "تم رفع الحظر");
        });

        srv.route("GET", "/api/n/admin/upgrades/codes", q -> {
            staff(q);
            JSONArray a = new JSONArray(), b = new JSONArray();
            for (int i = codes.size() - 1; i >= 0; i--) {
                Code k = codes.get(i);
                Db.User u = db.user(k.usedBy);
                Grant g = u == null ? null : grants.get(u.id);
                a.put(Req.json("code", k.code, "used", k.usedBy > 0, "assigned_to", k.assignedTo,
                        "days_left", g != null && k.code.equals(g.code) ? left(u) : null));
            }
            for (long id : banned) {
                Db.User u = db.user(id);
                b.put(Req.json("id", id, "name", u.name, "phone", u.phone));
            }
            return Req.ok("codes", a, "banned", b);
        });

        srv.route("POST", "/api/n/admin/upgrades/codes/add", q -> {
            staff(q);
            String c = q.str("code").trim();
            if (c.isEmpty()) return Req.err("أدخل كود الترقية");
            if (code(c) != null) return Req.err("هذا الكود موجود مسبقاً");
            Code k = new Code();
            k.code = c; k.assignedTo = q.str("assigned_to").trim();
            codes.add(k);
            return Req.ok("message", "تمت إضافة الكود");
        });

        // Withdraws the upgrade from whoever used the code.
        srv.route("POST", "/api/n/admin/upgrades/codes/delete", q -> {
            staff(q);
            Code k = code(q.str("code").trim());
            if (k == null) return Req.err("الكود غير موجود");
            codes.remove(k);
            Db.User u = db.user(k.usedBy);
            Grant g = u == null ? null : grants.get(u.id);
            if (g != null && k.code.equals(g.code)) remove(u);
            return Req.ok("message", "تم حذف الكود");
        });

        srv.route("POST", "/api/n/admin/upgrades/manual", q -> {
            admin(q);
            Db.User u = byIdent(q.str("identifier").trim());
            int d = (int) q.num("days");
            if (u == null) return Req.err("لا يوجد مستخدم بهذا البريد أو الرقم");
            if (d <= 0) return Req.err("أدخل عدد أيام صحيحاً");
            grant(u, "manual", d, "");
            db.notify(u.id, "account", "تمت ترقية حسابك", "حصلت على ترقية لمدة " + d + " يوماً", "/upgrade");
            return Req.ok("message", "تمت ترقية " + u.name + " لمدة " + d + " يوماً");
        });

        srv.route("POST", "/api/n/admin/upgrades/grant_all", q -> {
            admin(q);
            int d = (int) q.num("days"), n = 0;
            if (d <= 0) return Req.err("أدخل مدة صحيحة بالأيام");
            for (Db.User u : db.users.values())
                if (!u.upgraded()) {
                    grant(u, "custom", d, "");
                    db.notify(u.id, "account", "ترقية مجانية", "حصلت على ترقية مجانية لمدة " + d + " يوماً", "/upgrade");
                    n++;
                }
            return Req.ok("message", "تم منح الترقية لـ " + n + " مستخدم");
        });

        srv.route("POST", "/api/n/admin/upgrades/custom/remove", q -> {
            admin(q);
            int n = 0;
            for (long id : new ArrayList<>(grants.keySet()))
                if ("custom".equals(grants.get(id).source)) { remove(db.user(id)); n++; }
            return Req.ok("message", "تم نزع " + n + " ترقية مخصّصة");
        });
    }

    /** Starts an upgrade of days, or extends the running one, now from source. */
    private void grant(Db.User u, String source, int days, String code) {
        long now = System.currentTimeMillis();
        Grant g = grants.get(u.id);
        if (g == null || !u.upgraded()) {
            grants.put(u.id, g = new Grant());
            g.start = now; u.upgradeUntil = now;
        }
        g.source = source; g.code = code;
        u.upgradeUntil += days * DAY;
    }

    private void remove(Db.User u) { grants.remove(u.id); u.upgradeUntil = 0; }

    /** Takes a request out of the queue and deletes its receipt. */
    private void drop(Request r) {
        requests.remove(r);
        new File(srv.uploads, r.receipt.substring(8)).delete();
        Db.User u = db.user(r.userId);
        if (u != null) u.upgradePending = pending(u.id) != null;
    }

    private Request pending(long userId) {
        for (Request r : requests) if (r.userId == userId) return r;
        return null;
    }

    private Code code(String c) {
        for (Code k : codes) if (k.code.equalsIgnoreCase(c)) return k;
        return null;
    }

    /** {status, days_left} as the app reads upgrade: whole days left, as the admin list counts them. */
    static JSONObject upgrade(Db.User u) {
        return Req.json("status", u.upgradeStatus(), "days_left", u.upgraded() ? left(u) : 0);
    }

    /** Whole days left, the started day counted; 0 or less once ended; null without an upgrade. */
    private static Integer left(Db.User u) {
        return u.upgradeUntil == 0 ? null : (int) Math.ceil((u.upgradeUntil - System.currentTimeMillis()) / (double) DAY);
    }

    private static String note(Object[] p) { return p[1] + " (" + p[2] + " دج)"; }

    /** The days of the plan this note names, 0 when none. */
    private static int days(String note) {
        for (Object[] p : PLANS) if (note(p).equals(note)) return (int) p[0] * 30;
        return 0;
    }

    private static int price(String note) {
        for (Object[] p : PLANS) if (note(p).equals(note)) return (int) p[2];
        return 0;
    }

    /** The key the admin screens use for a user: e-mail, or the phone without one. */
    private static String ident(Db.User u) { return u.email.isEmpty() ? u.phone : u.email; }

    private Db.User byIdent(String s) {
        if (s.isEmpty()) return null;
        Db.User u = db.byEmail(s);
        return u != null ? u : db.byPhone(s);
    }

    private Db.User staff(Req q) {
        Db.User u = q.user();
        if (!u.staff()) throw new Req.Halt(403, Req.err(DENIED));
        return u;
    }

    private Db.User admin(Req q) {
        Db.User u = staff(q);
        if (!"admin".equals(u.role)) throw new Req.Halt(403, Req.err("هذا الإجراء من صلاحيات المشرف فقط"));
        return u;
    }
}
