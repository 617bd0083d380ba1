package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Store area: the merchant dashboard, products with their images, orders, the team, the delivery
 * company link and delivery prices; the public market, product landing and cash-on-delivery orders.
 * A store is its owner's user id; it opens with an active plan (sold by the wallet area).
 */
final class Shop {
    static final List<String> STATUS = Arrays.asList("pending", "confirmed", "shipped", "delivered", "cancelled");
    static final List<String> ROLES = Arrays.asList("store_manager", "order_handler");
    static final List<String> COMPANIES = Arrays.asList("yalidine", "guepex", "procolis", "colis_prive", "maystro");
    static final int MAX_IMAGES = 5;
    /** Default delivery prices (DA) of a new price table. */
    static final double HOME = 600, DESK = 400;
    private static final String NO_PLAN = "تحتاج اشتراكاً فعّالاً لإدارة متجرك";

    static final class Product {
        long id, owner, created;
        String name = "", description = "", category = "", colors = "", sizes = "", types = "";
        double price;
        /** {image id, url} in display order; the first is the main image. */
        final List<Object[]> images = new ArrayList<>();
    }

    static final class Order {
        long id, product, created;
        String status = "pending", name, phone, wilaya, commune, delivery, color, size, type, lat, lng;
        double shipping, total;
        int qty;
    }

    static final class Rate { double home = HOME, desk = DESK; boolean on = true; }

    private final StoreServer srv;
    private final Db db;
    private final Map<Long, Product> products = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    /** Per store: member user id → role. */
    private final Map<Long, Map<Long, String>> staff = new HashMap<>();
    /** Per store: the connected delivery company {company, api_key, centre_id}. */
    private final Map<Long, String[]> shipping = new HashMap<>();
    /** Per store: delivery prices by wilaya code. */
    private final Map<Long, TreeMap<Integer, Rate>> rates = new HashMap<>();
    /** Wilaya code → name, from the app's communes list. */
    private final Map<Integer, String> wilayas = wilayas();

    Shop(StoreServer srv) { this.srv = srv; this.db = srv.db; }

    void routes() {
        srv.wallet.products = this::count;
        srv.wallet.staff = owner -> team(owner).size();
        db.onDelete.add(uid -> {
            for (Product p : new ArrayList<>(products.values())) if (p.owner == uid) drop(p);
            staff.remove(uid); shipping.remove(uid); rates.remove(uid);
            for (Map<Long, String> m : staff.values()) m.remove(uid);
        });

        // The dashboard: merchant_id=all (my store and those I work in) or one store's id.
        srv.route("GET", "/api/n/shop", q -> {
            Db.User me = q.user();
            List<Long> stores = new ArrayList<>();
            stores.add(me.id);
            for (Map.Entry<Long, Map<Long, String>> e : staff.entrySet())
                if (e.getValue().containsKey(me.id)) stores.add(e.getKey());
            String f = q.str("merchant_id", "all");
            boolean all = f.equals("all");
            long sid = all ? me.id : q.num("merchant_id");
            if (!stores.contains(sid)) return Req.err("لست عضواً في فريق هذا المتجر");
            JSONArray merchants = new JSONArray(), list = new JSONArray(), team = new JSONArray();
            for (long s : stores) merchants.put(Req.json("id", s, "name", db.user(s).name, "mine", s == me.id));
            List<Product> ps = new ArrayList<>(products.values());
            for (int i = ps.size() - 1; i >= 0; i--) {
                Product p = ps.get(i);
                if (all ? !stores.contains(p.owner) : p.owner != sid) continue;
                int n = 0, pending = 0;
                for (Order o : orders.values()) if (o.product == p.id) { n++; if (o.status.equals("pending")) pending++; }
                boolean edit = !"order_handler".equals(role(p.owner, me.id));
                list.put(Req.json("id", p.id, "name", p.name, "price", p.price, "image", mainImage(p), "orders", n,
                        "pending", pending, "can_edit", edit, "can_delete", edit));
            }
            for (Map.Entry<Long, String> e : team(sid).entrySet()) {
                Db.User u = db.user(e.getKey());
                team.put(Req.json("id", u.id, "name", u.name, "image", u.image, "phone", u.phone, "role", e.getValue()));
            }
            Wallet.Plan plan = plan(sid);
            JSONObject shop = plan == null ? null : Req.json("active", true, "plan_name", plan.name,
                    "days_left", plan.daysLeft(), "current_products", count(sid), "max_products", plan.maxProducts,
                    "current_staff", team.length(), "max_staff", plan.maxStaff);
            String[] ship = shipping.get(sid);
            return Req.ok("shop", shop, "merchants", merchants, "products", list, "staff", team,
                    "max_staff", plan == null ? 0 : plan.maxStaff,
                    "shipping", Req.json("connected", ship != null, "company", ship == null ? "" : ship[0]));
        });

        // ── products ──
        srv.route("GET", "/api/n/shop/product/{id}", q -> {
            Product p = editable(q);
            JSONArray imgs = new JSONArray();
            for (Object[] im : p.images) imgs.put(Req.json("id", im[0], "url", im[1]));
            return Req.ok("product", Req.json("id", p.id, "name", p.name, "price", p.price, "description", p.description,
                    "category", p.category, "colors", p.colors, "sizes", p.sizes, "types", p.types), "images", imgs);
        });
        // New products go to my own store, within my plan's limit.
        srv.route("POST", "/api/n/shop/product", q -> {
            Db.User me = q.user();
            Wallet.Plan plan = plan(me.id);
            if (plan == null) return Req.err(NO_PLAN);
            if (count(me.id) >= plan.maxProducts)
                return Req.err("بلغت الحد الأقصى لعدد المنتجات في باقتك (" + plan.maxProducts + ")");
            Product p = new Product();
            p.owner = me.id; p.created = System.currentTimeMillis();
            String bad = fill(q, p);
            if (bad != null) return Req.err(bad);
            p.id = db.next("products");
            products.put(p.id, p);
            return Req.ok("id", p.id, "message", "تم نشر المنتج");
        });
        srv.route("POST", "/api/n/shop/product/{id}", q -> {
            Product p = editable(q);
            String bad = fill(q, p);
            return bad == null ? Req.ok("id", p.id, "message", "تم حفظ المنتج") : Req.err(bad);
        });
        srv.route("POST", "/api/n/shop/product/{id}/delete", q -> {
            drop(editable(q));
            return Req.ok();
        });

        // ── orders (owner, manager and order handler) ──
        srv.route("GET", "/api/n/shop/product/{id}/orders", q -> {
            Db.User me = q.user();
            Product p = products.get(q.pathId("id"));
            if (p == null) throw Req.halt(404, "المنتج غير موجود");
            if (role(p.owner, me.id) == null) return Req.err("لا تملك صلاحية طلبات هذا المتجر");
            JSONArray a = new JSONArray();
            List<Order> os = new ArrayList<>(orders.values());
            for (int i = os.size() - 1; i >= 0; i--) {
                Order o = os.get(i);
                if (o.product != p.id) continue;
                a.put(Req.json("id", o.id, "created_at", Db.time(o.created), "status", o.status, "name", o.name,
                        "phone", o.phone, "wilaya", o.wilaya, "commune", o.commune, "delivery_type", o.delivery,
                        "color", o.color, "size", o.size, "type", o.type, "latitude", o.lat, "longitude", o.lng,
                        "shipping_price", o.shipping, "quantity", o.qty, "total_amount", o.total));
            }
            return Req.ok("product", Req.json("id", p.id, "name", p.name, "price", p.price, "image", mainImage(p)), "orders", a);
        });
        srv.route("POST", "/api/n/shop/order/{id}/status", q -> {
            Db.User me = q.user();
            Order o = orders.get(q.pathId("id"));
            if (o == null) throw Req.halt(404, "الطلب غير موجود");
            if (role(products.get(o.product).owner, me.id) == null) return Req.err("لا تملك صلاحية هذا الطلب");
            if (!STATUS.contains(q.str("status"))) return Req.err("حالة غير معروفة");
            o.status = q.str("status");
            return Req.ok();
        });

        // ── team ──
        srv.route("POST", "/api/n/shop/assistant", q -> {
            Db.User me = q.user();
            Wallet.Plan plan = plan(me.id);
            if (plan == null) return Req.err(NO_PLAN);
            Map<Long, String> t = team(me.id);
            if (t.size() >= plan.maxStaff) return Req.err("بلغت الحد الأقصى لعدد الموظفين في باقتك (" + plan.maxStaff + ")");
            String role = q.str("role");
            if (!ROLES.contains(role)) return Req.err("اختر دور الموظف");
            Db.User u = find(q.str("identifier").trim());
            if (u == null) return Req.err("لا يوجد مستخدم بهذا الرقم أو الاسم");
            if (u.id == me.id) return Req.err("لا يمكنك إضافة نفسك");
            if (t.containsKey(u.id)) return Req.err("هذا المستخدم في فريقك مسبقاً");
            staff.computeIfAbsent(me.id, k -> new LinkedHashMap<>()).put(u.id, role);
            db.notify(u.id, "staff_added", "انضممت إلى فريق متجر",
                    "أضافك " + me.name + " إلى فريق متجره بدور " + (role.equals("store_manager") ? "مدير المتجر" : "معالج الطلبات"),
                    "/shop");
            return Req.ok("message", "تمت إضافة " + u.name + " إلى الفريق");
        });
        srv.route("POST", "/api/n/shop/assistant/{id}/remove", q -> {
            Db.User me = q.user();
            if (team(me.id).remove(q.pathId("id")) == null) return Req.err("ليس هذا الموظف في فريقك");
            return Req.ok("message", "تمت إزالة الموظف");
        });
        srv.route("POST", "/api/n/shop/leave", q -> {
            Db.User me = q.user();
            long owner = q.num("merchant_id");
            if (team(owner).remove(me.id) == null) return Req.err("لست عضواً في فريق هذا المتجر");
            db.notify(owner, "staff_left", "غادر موظف فريقك", me.name + " غادر فريق متجرك", "/shop");
            return Req.ok("message", "غادرت المتجر");
        });

        // ── delivery company (its own service is not rebuilt: the stand-in checks what it is given) ──
        srv.route("POST", "/admin/test-shipping-api", q -> {
            q.user();
            String bad = shipCheck(q);
            return Req.json("success", bad == null, "error", bad == null ? "" : bad);
        });
        srv.route("POST", "/api/n/shop/shipping", q -> {
            Db.User me = q.user();
            String bad = shipCheck(q);
            if (bad != null) return Req.err(bad);
            shipping.put(me.id, new String[]{q.str("company"), q.str("api_key").trim(), q.str("centre_id").trim()});
            return Req.ok();
        });
        srv.route("DELETE", "/api/n/shop/shipping", q -> {
            shipping.remove(q.user().id);
            return Req.ok();
        });

        // ── delivery prices ──
        srv.route("GET", "/api/n/shipping", q -> {
            Db.User me = q.user();
            return Req.ok("active", plan(me.id) != null, "rates", rateRows(me.id, false));
        });
        srv.route("POST", "/api/n/shipping/save", q -> {
            Db.User me = q.user();
            if (plan(me.id) == null) return Req.err(NO_PLAN);
            JSONArray in = q.json().optJSONArray("rates");
            if (in == null || in.length() == 0) return Req.err("لا توجد أسعار للحفظ");
            for (int i = 0; i < in.length(); i++) {
                JSONObject o = in.optJSONObject(i);
                double h = o == null ? -1 : o.optDouble("home_price", -1), d = o == null ? -1 : o.optDouble("desk_price", -1);
                if (o == null || !wilayas.containsKey(o.optInt("wilaya_id")) || !(h >= 0 && h <= 1e6) || !(d >= 0 && d <= 1e6))
                    return Req.err("سعر أو ولاية غير صالحة");
            }
            TreeMap<Integer, Rate> t = rates.computeIfAbsent(me.id, k -> new TreeMap<>());
            for (int i = 0; i < in.length(); i++) {
                JSONObject o = in.getJSONObject(i);
                Rate r = t.computeIfAbsent(o.getInt("wilaya_id"), k -> new Rate());
                r.home = o.getDouble("home_price"); r.desk = o.getDouble("desk_price");
                r.on = o.optInt("is_available", 1) == 1;
            }
            return Req.ok("message", "تم الحفظ");
        });
        srv.route("POST", "/api/n/shipping/reset", q -> {
            Db.User me = q.user();
            if (plan(me.id) == null) return Req.err(NO_PLAN);
            TreeMap<Integer, Rate> t = new TreeMap<>();
            for (int w : wilayas.keySet()) t.put(w, new Rate());
            rates.put(me.id, t);
            return Req.ok("rates", rateRows(me.id, false));
        });

        // ── public: market, landing, order (no session needed) ──
        srv.route("GET", "/api/n/market", q -> {
            JSONArray a = new JSONArray();
            List<Product> ps = new ArrayList<>(products.values());
            for (int i = ps.size() - 1; i >= 0; i--) {
                Product p = ps.get(i);
                if (plan(p.owner) == null) continue;
                a.put(Req.json("id", p.id, "name", p.name, "price", p.price, "category", p.category,
                        "wilaya", db.user(p.owner).wilaya, "images", urls(p)));
            }
            return Req.ok("products", a);
        });
        srv.route("GET", "/api/n/landing/{id}", q -> {
            Product p = products.get(q.pathId("id"));
            if (p == null) throw Req.halt(404, "المنتج غير موجود");
            Db.User viewer = q.userOrNull();
            return Req.ok("product", Req.json("id", p.id, "name", p.name, "price", p.price, "description", p.description,
                            "seller", db.user(p.owner).name, "colors", p.colors, "sizes", p.sizes, "types", p.types),
                    "images", urls(p), "rates", rateRows(p.owner, true), "active", plan(p.owner) != null,
                    "is_owner", viewer != null && viewer.id == p.owner);
        });
        // Only the HTTP code is read by the app: refusals are 4xx. Prices come from the store's own data.
        srv.route("POST", "/place-order/{id}", q -> {
            Product p = products.get(q.pathId("id"));
            if (p == null) throw Req.halt(404, "المنتج غير موجود");
            if (plan(p.owner) == null) throw Req.halt(403, "هذا المتجر لا يستقبل الطلبات حالياً");
            Order o = new Order();
            o.name = q.str("name").trim(); o.phone = q.str("phone").trim(); o.commune = q.str("commune").trim();
            o.delivery = q.str("delivery_type"); o.wilaya = q.str("wilaya").trim();
            o.color = q.str("color").trim(); o.size = q.str("size").trim(); o.type = q.str("type").trim();
            o.lat = q.str("latitude").trim(); o.lng = q.str("longitude").trim();
            o.qty = (int) q.num("quantity");
            if (o.name.isEmpty() || !o.phone.matches("\\+?[0-9 ]{8,15}") || o.commune.isEmpty())
                throw Req.halt(400, "أدخل الاسم ورقم الهاتف والبلدية");
            if (o.qty < 1 || o.qty > 20 || !(o.delivery.equals("home") || o.delivery.equals("desk")))
                throw Req.halt(400, "الكمية أو طريقة التوصيل غير صالحة");
            if (!option(p.colors, o.color) || !option(p.sizes, o.size) || !option(p.types, o.type))
                throw Req.halt(400, "اختر خيارات المنتج");
            Rate r = null;
            for (Map.Entry<Integer, Rate> e : rates.getOrDefault(p.owner, new TreeMap<>()).entrySet())
                if (e.getValue().on && wilayas.get(e.getKey()).equals(o.wilaya)) r = e.getValue();
            if (r == null) throw Req.halt(400, "التوصيل غير متاح إلى هذه الولاية");
            o.shipping = o.delivery.equals("home") ? r.home : r.desk;
            o.total = p.price * o.qty + o.shipping;
            o.id = db.next("orders"); o.product = p.id; o.created = System.currentTimeMillis();
            orders.put(o.id, o);
            String body = o.name + " طلب «" + p.name + "» × " + o.qty + " — " + o.wilaya;
            db.notify(p.owner, "order", "طلب جديد", body, "/orders");
            for (long s : team(p.owner).keySet()) db.notify(s, "order", "طلب جديد", body, "/orders");
            return Req.ok("message", "تم استلام طلبك", "order_id", o.id);
        });
    }

    // ───── helpers ─────

    /** The store's active plan (the wallet area sells plans), or null. */
    private Wallet.Plan plan(long owner) { return srv.wallet.activePlan(owner); }

    private Map<Long, String> team(long owner) { return staff.getOrDefault(owner, new LinkedHashMap<>()); }

    /** "owner", the member's role, or null when u has no part in owner's store. */
    private String role(long owner, long u) { return owner == u ? "owner" : team(owner).get(u); }

    private int count(long owner) {
        int n = 0;
        for (Product p : products.values()) if (p.owner == owner) n++;
        return n;
    }

    private static String mainImage(Product p) { return p.images.isEmpty() ? "" : (String) p.images.get(0)[1]; }

    private static JSONArray urls(Product p) {
        JSONArray a = new JSONArray();
        for (Object[] im : p.images) a.put(im[1]);
        return a;
    }

    /** The product {id}, which the signed-in user may edit (owner or store manager). */
    private Product editable(Req q) {
        Db.User me = q.user();
        Product p = products.get(q.pathId("id"));
        if (p == null) throw Req.halt(404, "المنتج غير موجود");
        String r = role(p.owner, me.id);
        if (r == null || r.equals("order_handler")) throw new Req.Halt(200, Req.err("لا تملك صلاحية تعديل هذا المنتج"));
        return p;
    }

    /** Sets the product's fields and images from the form; an error message, or null. */
    private String fill(Req q, Product p) throws Exception {
        String name = q.str("name").trim();
        double price = q.dbl("price");
        if (name.isEmpty() || !(price > 0)) return "اسم المنتج والسعر مطلوبان";
        List<String> del = Arrays.asList(q.str("delete_images").split(","));
        List<Req.Upload> add = q.files("images");
        int kept = 0;
        for (Object[] im : p.images) if (!del.contains(String.valueOf(im[0]))) kept++;
        if (kept + add.size() > MAX_IMAGES) return "خمس صور على الأكثر للمنتج";
        for (Req.Upload u : add) if (!u.mime.startsWith("image/")) return "الملف ليس صورة";
        p.name = name; p.price = price;
        p.description = q.str("description").trim(); p.category = q.str("category").trim();
        p.colors = q.str("colors").trim(); p.sizes = q.str("sizes").trim(); p.types = q.str("types").trim();
        for (Iterator<Object[]> it = p.images.iterator(); it.hasNext(); ) {
            Object[] im = it.next();
            if (del.contains(String.valueOf(im[0]))) { dropUpload((String) im[1]); it.remove(); }
        }
        for (Req.Upload u : add) p.images.add(new Object[]{db.next("product_images"), srv.saveUpload(u.data, u.name)});
        return null;
    }

    private void drop(Product p) {
        products.remove(p.id);
        orders.values().removeIf(o -> o.product == p.id);
        for (Object[] im : p.images) dropUpload((String) im[1]);
    }

    private void dropUpload(String url) {
        if (url.startsWith("/static/uploads/")) new File(srv.uploads, url.substring(16)).delete();
    }

    /** A user by phone, or by name when exactly one user has it. */
    private Db.User find(String who) {
        if (who.isEmpty()) return null;
        Db.User u = db.byPhone(who);
        if (u != null) return u;
        for (Db.User x : db.users.values()) if (x.name.equals(who)) { if (u != null) return null; u = x; }
        return u;
    }

    /** A chosen option must be one the product lists; none when it lists none. */
    private static boolean option(String list, String v) {
        if (list.isEmpty()) return v.isEmpty();
        for (String s : list.split("،")) if (s.trim().equals(v)) return !v.isEmpty();
        return false;
    }

    /** The delivery company's credentials as far as they can be checked here; an error, or null. */
    private static String shipCheck(Req q) {
        if (!COMPANIES.contains(q.str("company"))) return "اختر شركة توصيل معروفة";
        if (!q.str("api_key").trim().matches("[A-Za-z0-9_\\-]{8,}")) return "مفتاح API غير صالح";
        if (!q.str("centre_id").trim().matches("[0-9]{1,10}")) return "رقم المركز (Centre ID) غير صالح";
        return null;
    }

    /** The store's delivery prices: all rows, or only the available ones for customers. */
    private JSONArray rateRows(long owner, boolean available) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<Integer, Rate> e : rates.getOrDefault(owner, new TreeMap<>()).entrySet()) {
            Rate r = e.getValue();
            if (available && !r.on) continue;
            JSONObject o = Req.json("id", e.getKey(), "name", wilayas.get(e.getKey()), "home", r.home, "desk", r.desk);
            a.put(available ? o : o.put("on", r.on ? 1 : 0));
        }
        return a;
    }

    /** The 58 wilayas from the app's communes list ("NN - name" keys). */
    private static Map<Integer, String> wilayas() {
        Map<Integer, String> m = new TreeMap<>();
        try {
            JSONObject c = new JSONObject(Files.readString(Path.of(StoreServer.setting("communes", "src/main/res/raw/communes.json"))));
            for (Iterator<String> it = c.keys(); it.hasNext(); ) {
                String[] kv = it.next().split(" - ", 2);
                m.put(Integer.parseInt(kv[0].trim()), kv[1].trim());
            }
        } catch (Exception e) { System.out.println("[server] no wilaya list: " + e.getMessage()); }
        return m;
    }
}
