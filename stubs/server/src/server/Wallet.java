package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToIntFunction;

/** Wallet area: balance and operations, deposit requests with receipts and their review, store plans. */
public final class Wallet {
    /** A store plan of the catalogue; as an active plan (activePlan) it also carries its end. */
    public static final class Plan {
        public final long id; public final String name; public final double price;
        public final int days, maxProducts, maxStaff;
        /** End of the active plan (ms); 0 in the catalogue. */
        public long until;
        Plan(long id, String name, double price, int days, int maxProducts, int maxStaff) {
            this.id = id; this.name = name; this.price = price; this.days = days;
            this.maxProducts = maxProducts; this.maxStaff = maxStaff;
        }
        /** Whole days left, the started day counted. */
        public int daysLeft() { return (int) Math.ceil((until - System.currentTimeMillis()) / 86_400_000.0); }
    }

    /** Adds an area's fields to a user's /api/n/wallet reply. */
    public interface Part { void add(Db.User u, JSONObject out) throws Exception; }

    static final class Deposit {
        long id, userId, created, processed, adminId;
        double amount, finalAmount, before, after;
        String ref, receipt, status = "pending", adminName;
        boolean pdf;
    }

    private static final class Tx {
        String type, title; double amount; long time;
    }

    /** The plans on sale: the platform's price list. */
    static final List<Plan> PLANS = List.of(
            new Plan(1, "الباقة الأساسية", 1000, 30, 20, 1),
            new Plan(2, "الباقة الذهبية", 2500, 30, 100, 3),
            new Plan(3, "الباقة الماسية", 6000, 90, 500, 10));

    /** Set by the upgrades module: the user's own pending upgrades in the wallet reply. */
    public Part pendingUpgrades = (u, out) -> { };
    /** Set by the store module: how many products / staff a store owner has now. */
    public ToIntFunction<Long> products = id -> 0, staff = id -> 0;

    private final StoreServer srv;
    private final Db db;
    private final Map<Long, Double> balances = new HashMap<>();
    private final Map<Long, List<Tx>> txs = new HashMap<>();
    private final Map<Long, Plan> active = new HashMap<>();
    private final List<Deposit> deposits = new ArrayList<>();

    Wallet(StoreServer srv) {
        this.srv = srv; this.db = srv.db;
        db.onDelete.add(id -> {
            balances.remove(id); txs.remove(id); active.remove(id);
            for (Deposit d : deposits) if (d.userId == id) new File(srv.uploads, d.receipt.substring(8)).delete();
            deposits.removeIf(d -> d.userId == id);
        });
    }

    /** The user's active store plan with its limits and end, or null. */
    public Plan activePlan(long userId) {
        Plan p = active.get(userId);
        return p != null && p.until > System.currentTimeMillis() ? p : null;
    }

    public double balance(long userId) { return balances.getOrDefault(userId, 0.0); }

    void routes() {
        srv.route("GET", "/api/n/wallet", q -> {
            Db.User u = q.user();
            JSONArray items = new JSONArray(), mine = new JSONArray();
            List<Tx> l = txs.getOrDefault(u.id, List.of());
            for (int i = l.size() - 1; i >= 0; i--)
                items.put(Req.json("type", l.get(i).type, "title", l.get(i).title, "amount", l.get(i).amount,
                        "date", Db.time(l.get(i).time)));
            double sum = 0;
            for (int i = deposits.size() - 1; i >= 0; i--) {
                Deposit d = deposits.get(i);
                if (d.userId != u.id || !"pending".equals(d.status)) continue;
                sum += d.amount;
                mine.put(Req.json("ref", d.ref, "amount", d.amount, "date", Db.time(d.created),
                        "receipt", d.receipt, "receipt_pdf", d.pdf));
            }
            JSONObject out = Req.ok("balance", balance(u.id), "pending", mine.length() > 0 ? sum : null,
                    "items", items, "pending_items", mine);
            pendingUpgrades.add(u, out);
            return out;
        });

        // A top-up request: the transferred amount, the transfer's reference and its receipt (image or PDF).
        srv.route("POST", "/api/n/deposit", q -> {
            Db.User u = q.user();
            double amount = q.dbl("amount");
            String ref = q.str("transaction_number").trim();
            Req.Upload f = q.file("receipt");
            if (!(amount > 0)) return Req.err("يرجى إدخال المبلغ المحول!");
            if (ref.isEmpty()) return Req.err("يرجى إدخال رقم المرجع الموجود في الوصل!");
            if (f == null || f.data.length == 0) return Req.err("يرجى رفع صورة الوصل أو ملف الـ PDF!");
            if (f.data.length > 15 * 1024 * 1024 + 16384) return Req.err("الملف كبير جداً (الحد 15 ميغا)");
            String ext = kind(f.data);
            if (ext == null) return Req.err("الوصل يجب أن يكون صورة أو ملف PDF");
            Deposit d = new Deposit();
            d.id = db.next("deposits"); d.userId = u.id; d.created = System.currentTimeMillis();
            d.amount = amount; d.ref = ref; d.pdf = ext.equals("pdf");
            d.receipt = keep("receipts", f.data, ext);
            deposits.add(d);
            for (Db.User a : db.users.values())
                if ("admin".equals(a.role))
                    db.notify(a.id, "deposit_request", "طلب إيداع جديد",
                            u.name + " أرسل طلب شحن بقيمة " + money(amount) + " دج", "/admin/deposits", u.image);
            return Req.ok("message", "تم إرسال طلب الشحن للمراجعة");
        });

        // Receipts: to their owner and the admins only.
        srv.route("GET", "/static/receipts/{name}", q -> {
            Db.User u = q.userOrNull();
            String url = "/static/receipts/" + q.path("name");
            for (Deposit d : deposits)
                if (d.receipt.equals(url) && u != null && (u.id == d.userId || "admin".equals(u.role))) {
                    q.sendFile(new File(srv.uploads, d.receipt.substring(8)));
                    return null;
                }
            throw Req.halt(404, "الملف غير موجود");
        });

        srv.route("GET", "/api/n/admin/deposits", q -> {
            Db.User me = admin(q);
            String st = q.str("status", "pending");
            JSONArray a = new JSONArray();
            int pending = 0;
            for (int i = deposits.size() - 1; i >= 0; i--) {
                Deposit d = deposits.get(i);
                if ("pending".equals(d.status)) pending++;
                if (d.status.equals(st)) a.put(queueRow(d));
            }
            return Req.ok("pending", pending, "is_super", me.isSuper, "requests", a);
        });

        srv.route("GET", "/api/n/admin/deposits/history", q -> {
            Db.User me = q.user();
            if (!me.isSuper) return Req.err("هذه الصفحة محصورة للمدير العام فقط");
            JSONArray a = new JSONArray();
            for (int i = deposits.size() - 1; i >= 0; i--) a.put(historyRow(deposits.get(i)));
            return Req.ok("requests", a);
        });

        srv.route("GET", "/api/n/admin/deposits/{id}", q -> {
            admin(q);
            return Req.ok("request", historyRow(find(q)));
        });

        // Credits the amount the admin typed; a reference already approved elsewhere needs force=1.
        srv.route("POST", "/api/n/admin/deposits/{id}/approve", q -> {
            Db.User me = admin(q);
            Deposit d = find(q);
            if (!"pending".equals(d.status)) return Req.err("تمت معالجة هذا الطلب مسبقاً");
            double fa = q.has("final_amount") ? q.dbl("final_amount") : d.amount;
            if (!(fa > 0)) return Req.err("أدخل مبلغاً صحيحاً");
            Deposit prior = approvedBefore(d);
            if (prior != null && !q.bool("force"))
                return Req.err("هذا المرجع مقبول مسبقاً في الطلب #" + prior.id + "، أكّد القبول رغم التكرار");
            d.status = "approved"; d.processed = System.currentTimeMillis(); d.adminId = me.id; d.adminName = me.name;
            d.finalAmount = fa; d.before = balance(d.userId); d.after = d.before + fa;
            balances.put(d.userId, d.after);
            add(d.userId, "deposit", "شحن رصيد", fa);
            db.notify(d.userId, "deposit", "تم قبول طلب الشحن", "أُضيف " + money(fa) + " دج إلى رصيدك", "/wallet");
            Db.User u = db.user(d.userId);
            return Req.ok("message", "تم شحن " + money(fa) + " دج لحساب " + (u == null ? "" : u.name));
        });

        srv.route("POST", "/api/n/admin/deposits/{id}/reject", q -> {
            Db.User me = admin(q);
            Deposit d = find(q);
            if (!"pending".equals(d.status)) return Req.err("تمت معالجة هذا الطلب مسبقاً");
            d.status = "rejected"; d.processed = System.currentTimeMillis(); d.adminId = me.id; d.adminName = me.name;
            db.notify(d.userId, "deposit_rejected", "تم رفض طلب الشحن",
                    "طلب الشحن بقيمة " + money(d.amount) + " دج (المرجع " + d.ref + ") لم يُقبل", "/wallet");
            return Req.ok("message", "تم رفض الطلب");
        });

        srv.route("GET", "/api/n/plans", q -> {
            Db.User u = q.user();
            JSONArray a = new JSONArray();
            for (Plan p : PLANS)
                a.put(Req.json("id", p.id, "name", p.name, "price", p.price, "duration", p.days,
                        "max_products", p.maxProducts, "max_staff", p.maxStaff, "description", "", "tip", ""));
            JSONObject out = Req.ok("balance", balance(u.id), "plans", a);
            Plan p = activePlan(u.id);
            if (p != null)
                out.put("active", Req.json("plan_name", p.name, "days_left", p.daysLeft(),
                        "current_products", products.applyAsInt(u.id), "max_products", p.maxProducts,
                        "current_staff", staff.applyAsInt(u.id), "max_staff", p.maxStaff));
            return out;
        });

        // Paid from the balance; a running plan is extended and takes the new plan's limits.
        srv.route("POST", "/api/n/plans/{id}/subscribe", q -> {
            Db.User u = q.user();
            Plan p = null;
            for (Plan x : PLANS) if (x.id == q.pathId("id")) p = x;
            if (p == null) return Req.err("الباقة غير موجودة");
            if (balance(u.id) < p.price) return Req.err("رصيدك غير كافٍ لهذه الباقة، اشحن محفظتك أولاً");
            balances.put(u.id, balance(u.id) - p.price);
            add(u.id, "plan", "اشتراك " + p.name, p.price);
            Plan cur = activePlan(u.id), now = new Plan(p.id, p.name, p.price, p.days, p.maxProducts, p.maxStaff);
            now.until = Math.max(System.currentTimeMillis(), cur == null ? 0 : cur.until) + p.days * 86_400_000L;
            active.put(u.id, now);
            return Req.ok("message", "تم تفعيل " + p.name + " لمدة " + now.daysLeft() + " يوم");
        });
    }

    private Db.User admin(Req q) {
        Db.User u = q.user();
        if (!"admin".equals(u.role)) throw new Req.Halt(200, Req.err("ليست لديك صلاحية عرض طلبات الإيداع"));
        return u;
    }

    private Deposit find(Req q) {
        for (Deposit d : deposits) if (d.id == q.pathId("id")) return d;
        throw Req.halt(404, "الطلب غير موجود");
    }

    private void add(long userId, String type, String title, double amount) {
        Tx t = new Tx();
        t.type = type; t.title = title; t.amount = amount; t.time = System.currentTimeMillis();
        txs.computeIfAbsent(userId, k -> new ArrayList<>()).add(t);
    }

    /** The reference as compared for duplicates: letters and digits only, upper case. */
    private static String key(String ref) { return ref.replaceAll("[^\\p{L}\\p{N}]", "").toUpperCase(Locale.ROOT); }

    /** Other requests with the same reference. */
    private List<Deposit> same(Deposit d) {
        List<Deposit> l = new ArrayList<>();
        for (Deposit o : deposits) if (o != d && key(o.ref).equals(key(d.ref))) l.add(o);
        return l;
    }

    /** The first other request with this reference and status, or null. */
    private Deposit first(Deposit d, String status) {
        for (Deposit o : same(d)) if (status.equals(o.status)) return o;
        return null;
    }

    /** The first other request with this reference approved before d was (or at all, while d is not approved). */
    private Deposit approvedBefore(Deposit d) {
        Deposit best = null;
        for (Deposit o : same(d))
            if ("approved".equals(o.status) && (!"approved".equals(d.status) || o.processed < d.processed
                    || (o.processed == d.processed && o.id < d.id)) && (best == null || o.processed < best.processed))
                best = o;
        return best;
    }

    /** A row of the admin queue; dup.kind: approved (check first) / rejected / pending. */
    private JSONObject queueRow(Deposit d) {
        Db.User u = user(d.userId);
        JSONObject r = Req.json("id", d.id, "user_id", d.userId, "name", u.name, "image", u.image, "phone", u.phone,
                "wilaya", u.wilaya, "amount", d.amount, "balance", balance(d.userId), "status", d.status,
                "created_at", Db.time(d.created), "seconds_ago", (System.currentTimeMillis() - d.created) / 1000,
                "processed_at", Db.time(d.processed), "transaction_number", d.ref, "ref_key", key(d.ref),
                "receipt", d.receipt, "receipt_pdf", d.pdf, "admin_name", d.adminName);
        if ("approved".equals(d.status))
            put(r, "final_amount", d.finalAmount, "balance_before", d.before, "balance_after", d.after);
        Deposit ref = approvedBefore(d);
        String kind = "approved";
        if (ref == null) { ref = first(d, "rejected"); kind = "rejected"; }
        if (ref == null) { ref = first(d, "pending"); kind = "pending"; }
        if (ref != null)
            put(r, "dup", Req.json("kind", kind, "ref_id", ref.id, "ref_name", user(ref.userId).name,
                    "same_user", ref.userId == d.userId));
        return r;
    }

    /** A row of the history (and of one request); dup.kind: passed / caught / warn, or shared with others. */
    private JSONObject historyRow(Deposit d) {
        Db.User u = user(d.userId);
        JSONObject r = Req.json("id", d.id, "status", d.status, "user_id", d.userId, "created_at", Db.time(d.created),
                "processed_at", Db.time(d.processed), "transaction_number", d.ref,
                "admin_id", d.adminId > 0 ? d.adminId : null, "admin_name", d.adminName, "image", u.image,
                "name", u.name, "phone", u.phone, "receipt", d.receipt, "receipt_pdf", d.pdf, "amount", d.amount);
        if ("approved".equals(d.status))
            put(r, "final_amount", d.finalAmount, "balance_before", d.before, "balance_after", d.after);
        Deposit ref = approvedBefore(d);
        if (ref != null) {
            put(r, "dup", Req.json("kind", "approved".equals(d.status) ? "passed" : "rejected".equals(d.status) ? "caught" : "warn",
                    "ref_id", ref.id, "ref_admin", ref.adminName));
        } else if (!same(d).isEmpty()) {
            JSONArray others = new JSONArray();
            for (Deposit o : same(d)) others.put(Req.json("id", o.id, "status", o.status));
            put(r, "dup", Req.json("kind", "shared", "others", others));
        }
        return r;
    }

    private Db.User user(long id) {
        Db.User u = db.user(id);
        return u != null ? u : new Db.User();
    }

    private static void put(JSONObject o, Object... kv) {
        try { for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    /** Keeps a receipt in its own folder of the uploads; returns its address under /static/. */
    String keep(String folder, byte[] data, String ext) throws java.io.IOException {
        File dir = new File(srv.uploads, folder);
        dir.mkdirs();
        String name = db.next("uploads") + "_" + Db.hex(Db.random(6)) + "." + ext;
        Files.write(new File(dir, name).toPath(), data);
        return "/static/" + folder + "/" + name;
    }

    /** The file's kind from its first bytes: an image extension, "pdf", or null. */
    static String kind(byte[] b) {
        String h = new String(b, 0, Math.min(12, b.length), java.nio.charset.StandardCharsets.ISO_8859_1);
        if (h.startsWith("%PDF-")) return "pdf";
        if (h.startsWith("\u0089PNG")) return "png";
        if (h.startsWith("\u00ff\u00d8\u00ff")) return "jpg";
        if (h.startsWith("GIF8")) return "gif";
        if (h.startsWith("RIFF") && h.length() >= 12 && h.startsWith("WEBP", 8)) return "webp";
        return null;
    }

    private static String money(double v) {
        return v == Math.floor(v) ? String.format(Locale.US, "%,.0f", v) : String.format(Locale.US, "%,.2f", v);
    }
}
