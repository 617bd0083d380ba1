package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Services area: provider verification (ID card, admin review), service tasks, the radar of new
 * tasks, and one negotiation thread per (task, provider). In an anonymous task the owner stays
 * hidden from providers, and in every thread both sides stay hidden until the owner accepts.
 */
final class Services {
    private static final String NEED = "وثّق حسابك كمقدّم خدمة أولاً";
    private static final String GONE = "هذا الطلب لم يعد موجوداً";

    /** A verification request: pending → approved | rejected. */
    private static final class Provider { long userId, created; String realName = "", image = "", state = "pending"; }
    private static final class Task {
        long id, ownerId, created; int budget; boolean anonymous;
        String title, description, institution, wilaya, status = "open";
    }
    private static final class Msg { long id, senderId, created; String text, price; }
    /** One provider's negotiation on one task. */
    private static final class Deal {
        long taskId, providerId; boolean accepted, closed;
        final List<Msg> msgs = new ArrayList<>();
    }

    private final StoreServer srv;
    private final Db db;
    private final Map<Long, Provider> providers = new LinkedHashMap<>();
    /** Radar mode per user: off | wilaya | all (default wilaya). */
    private final Map<Long, String> radar = new HashMap<>();
    private final Map<Long, Task> tasks = new LinkedHashMap<>();
    private final List<Deal> deals = new ArrayList<>();

    Services(StoreServer srv) {
        this.srv = srv; this.db = srv.db;
        db.onDelete.add(id -> {
            Provider p = providers.remove(id);
            if (p != null) drop(p.image);
            radar.remove(id);
            for (Iterator<Task> it = tasks.values().iterator(); it.hasNext(); ) {
                Task t = it.next();
                if (t.ownerId == id) { it.remove(); deals.removeIf(d -> d.taskId == t.id); }
            }
            deals.removeIf(d -> d.providerId == id);
        });
    }

    void routes() {
        srv.route("GET", "/api/n/services/status", q -> {
            Provider p = providers.get(q.user().id);
            return Req.ok("state", p == null ? "none" : p.state, "real_name", p == null ? "" : p.realName);
        });

        srv.route("POST", "/api/n/services/register", q -> {
            Db.User u = q.user();
            Provider p = providers.get(u.id);
            if (p != null && p.state.equals("approved")) return Req.err("حسابك موثّق مسبقاً");
            if (p != null && p.state.equals("pending")) return Req.err("طلبك قيد المراجعة");
            String name = q.str("real_name").trim();
            Req.Upload f = q.file("id_card");
            if (name.isEmpty() || f == null || f.data.length == 0) return Req.err("أدخل اسمك واختر صورة الهوية");
            if (!f.mime.startsWith("image/")) return Req.err("الملف ليس صورة");
            p = new Provider();
            p.userId = u.id; p.created = System.currentTimeMillis(); p.realName = name;
            p.image = srv.saveUpload(f.data, f.name);
            providers.remove(u.id);
            providers.put(u.id, p);
            return Req.ok("message", "تم إرسال طلب التوثيق");
        });

        // Open tasks of one wilaya (default the user's own) or of all.
        srv.route("GET", "/api/n/services/market", q -> {
            Db.User u = provider(q);
            String w = q.str("wilaya", u.wilaya);
            JSONArray a = new JSONArray();
            for (Task t : newest())
                if (t.status.equals("open") && (w.equals("all") || w.equals(t.wilaya))) {
                    Db.User o = db.user(t.ownerId);
                    boolean mine = t.ownerId == u.id, shown = mine || !t.anonymous;
                    a.put(Req.json("id", t.id, "wilaya", t.wilaya, "date", Db.time(t.created), "anonymous", t.anonymous,
                            "mine", mine, "owner_id", shown ? t.ownerId : 0, "owner_name", shown ? o.name : "",
                            "owner_phone", shown ? db.phoneFor(u.id, o) : null, "title", t.title,
                            "institution", t.institution, "description", t.description, "budget", t.budget));
                }
            return Req.ok("home_wilaya", u.wilaya, "wilaya", w, "radar", radar.getOrDefault(u.id, "wilaya"), "tasks", a);
        });

        srv.route("POST", "/api/n/services/radar", q -> {
            Db.User u = provider(q);
            String m = q.str("mode");
            if (!m.matches("off|wilaya|all")) return Req.err("قيمة غير صالحة");
            radar.put(u.id, m);
            return Req.ok("message", "تم الحفظ");
        });

        srv.route("GET", "/api/n/services/my_tasks", q -> {
            Db.User u = provider(q);
            JSONArray a = new JSONArray();
            for (Task t : newest())
                if (t.ownerId == u.id) {
                    int n = 0;
                    for (Deal d : deals) if (d.taskId == t.id && !d.closed) n++;
                    a.put(Req.json("id", t.id, "status", t.status, "date", Db.time(t.created), "title", t.title,
                            "institution", t.institution, "wilaya", t.wilaya, "budget", t.budget, "offers", n));
                }
            return Req.ok("tasks", a);
        });

        // The task's wilaya is the owner's; providers whose radar covers it are alerted.
        srv.route("POST", "/api/n/services/task", q -> {
            Db.User u = provider(q);
            String title = q.str("title").trim(), desc = q.str("description").trim(), budget = q.str("budget").trim();
            if (title.isEmpty() || desc.isEmpty()) return Req.err("يرجى ملء الحقول المطلوبة");
            if (!budget.matches("[0-9]{0,9}")) return Req.err("الميزانية أرقام فقط");
            if (u.wilaya.isEmpty()) return Req.err("حدّد ولايتك في ملفك الشخصي أولاً");
            Task t = new Task();
            t.id = db.next("service_tasks"); t.ownerId = u.id; t.created = System.currentTimeMillis();
            t.title = title; t.description = desc; t.institution = q.str("institution").trim(); t.wilaya = u.wilaya;
            t.budget = budget.isEmpty() ? 0 : Integer.parseInt(budget); t.anonymous = q.bool("anonymous");
            tasks.put(t.id, t);
            for (Provider p : providers.values()) {
                String m = radar.getOrDefault(p.userId, "wilaya");
                Db.User x = db.user(p.userId);
                if (p.state.equals("approved") && p.userId != u.id
                        && (m.equals("all") || (m.equals("wilaya") && x.wilaya.equals(t.wilaya))))
                    db.notify(p.userId, "system", "طلب خدمة جديد في " + t.wilaya, t.title, "/task/" + t.id);
            }
            return Req.ok("message", "تم نشر طلبك", "id", t.id);
        });

        srv.route("POST", "/api/n/services/task/{id}/delete", q -> {
            Db.User u = q.user();
            Task t = tasks.get(q.pathId("id"));
            if (t == null || t.ownerId != u.id) return Req.err(GONE);
            tasks.remove(t.id);
            deals.removeIf(d -> d.taskId == t.id);
            return Req.ok("message", "تم حذف الطلب");
        });

        // The room: the owner sees every live thread, a provider only their own.
        srv.route("GET", "/api/n/services/task/{id}", q -> {
            Db.User u = q.user();
            Task t = tasks.get(q.pathId("id"));
            if (t == null) return Req.err(GONE);
            boolean owner = t.ownerId == u.id;
            Deal own = owner ? null : deal(t.id, u.id);
            JSONArray th = new JSONArray();
            for (Deal d : deals)
                if (d.taskId == t.id && !d.closed && (owner || d.providerId == u.id)) th.put(thread(d, u.id, owner ? d.providerId : t.ownerId));
            boolean ownerShown = owner || !t.anonymous || (own != null && own.accepted);
            return Req.ok("task", Req.json("title", t.title, "description", t.description, "institution", t.institution,
                            "wilaya", t.wilaya, "budget", t.budget, "status", t.status),
                    "is_owner", owner, "owner_id", ownerShown ? t.ownerId : 0,
                    "can_offer", !owner && own == null && t.status.equals("open") && approved(u.id), "threads", th);
        });

        // A provider's offer or reply (the thread is theirs), or the owner's reply to target_receiver.
        srv.route("POST", "/api/n/services/task/{id}/comment", q -> {
            Db.User u = q.user();
            Task t = tasks.get(q.pathId("id"));
            if (t == null) return Req.err(GONE);
            String text = q.str("comment_text").trim(), price = q.str("asked_price", "0").trim();
            if (text.isEmpty()) return Req.err("اكتب رسالتك");
            if (!price.matches("[0-9]{1,9}")) return Req.err("السعر أرقام فقط");
            Deal d;
            if (t.ownerId == u.id) {
                d = deal(t.id, q.num("target_receiver"));
                if (d == null || d.closed) return Req.err("هذه المحادثة لم تعد متاحة");
            } else {
                if (!approved(u.id)) return Req.err(NEED);
                d = deal(t.id, u.id);
                if (d != null && d.closed) return Req.err("هذه المحادثة لم تعد متاحة");
                if (d == null) {
                    if (!t.status.equals("open")) return Req.err("هذا الطلب مغلق");
                    d = new Deal(); d.taskId = t.id; d.providerId = u.id;
                    deals.add(d);
                }
            }
            Msg m = new Msg();
            m.id = db.next("service_msgs"); m.senderId = u.id; m.created = System.currentTimeMillis();
            m.text = text; m.price = String.valueOf(Long.parseLong(price));
            d.msgs.add(m);
            long other = t.ownerId == u.id ? d.providerId : t.ownerId;
            db.notify(other, "system", d.msgs.size() == 1 ? "عرض جديد على طلبك" : "رد جديد في غرفة الطلب", t.title, "/task/" + t.id);
            return Req.ok("message", "تم الإرسال");
        });

        srv.route("GET", "/api/n/services/my_offers", q -> {
            Db.User u = q.user();
            JSONArray a = new JSONArray();
            for (int i = deals.size() - 1; i >= 0; i--) {
                Deal d = deals.get(i);
                Task t = tasks.get(d.taskId);
                if (d.providerId != u.id || t == null) continue;
                Msg last = null;
                for (Msg m : d.msgs) if (m.senderId == u.id) last = m;
                a.put(Req.json("task_id", t.id, "title", t.title, "wilaya", t.wilaya,
                        "owner_name", !t.anonymous || d.accepted ? db.user(t.ownerId).name : "صاحب الطلب مخفي",
                        "budget", t.budget, "text", last == null ? "" : last.text, "price", last == null ? "0" : last.price,
                        "date", Db.time(last == null ? d.msgs.get(0).created : last.created),
                        "state", d.accepted ? "accepted" : d.closed || !t.status.equals("open") ? "closed" : "pending"));
            }
            return Req.ok("offers", a);
        });

        // The owner accepts a thread: identities show on both sides and the task closes.
        srv.route("POST", "/api/n/services/offer/{id}/accept", q -> {
            Db.User u = q.user();
            Deal d = byMsg(q.pathId("id"));
            Task t = d == null ? null : tasks.get(d.taskId);
            if (t == null || t.ownerId != u.id || d.closed) return Req.err("العرض غير موجود");
            if (!t.status.equals("open")) return Req.err("قبلت عرضاً آخر لهذا الطلب");
            d.accepted = true; t.status = "closed";
            db.notify(d.providerId, "system", "تم قبول عرضك", t.title, "/task/" + t.id);
            return Req.ok("message", "تم قبول العرض");
        });

        // Either side closes the thread (reject, exit, or cancel an accepted deal, which reopens the task).
        srv.route("POST", "/api/n/services/offer/{id}/reject", q -> {
            Db.User u = q.user();
            Deal d = byMsg(q.pathId("id"));
            Task t = d == null ? null : tasks.get(d.taskId);
            if (t == null || d.closed || (t.ownerId != u.id && d.providerId != u.id)) return Req.err("العرض غير موجود");
            if (d.accepted) t.status = "open";
            d.closed = true; d.accepted = false;
            return Req.ok("message", "تم");
        });

        // ───── admin: verification requests ─────

        srv.route("GET", "/api/n/admin/verify", q -> {
            admin(q);
            String s = q.str("search").trim();
            JSONArray a = new JSONArray();
            for (Provider p : providers.values()) {
                Db.User u = db.user(p.userId);
                boolean hit = s.isEmpty() ? p.state.equals("pending") : p.state.equals("approved")
                        && (u.name.contains(s) || p.realName.contains(s) || u.phone.contains(s));
                if (hit) a.put(Req.json("user_id", u.id, "image", p.image, "username", u.name,
                        "is_approved", p.state.equals("approved") ? 1 : 0, "real_name", p.realName, "phone", u.phone,
                        "wilaya", u.wilaya, "baladiya", u.baladiya, "service_type", u.serviceType, "gender", u.gender,
                        "latitude", u.lat, "longitude", u.lng));
            }
            return Req.ok("searching", !s.isEmpty(), "users", a);
        });

        srv.route("POST", "/api/n/admin/verify/{id}/approve", q -> {
            Provider p = review(q, "pending");
            p.state = "approved";
            db.notify(p.userId, "account", "تم توثيق حسابك", "يمكنك الآن استعمال سوق الخدمات", "/custom-services");
            return Req.ok("message", "تم توثيق الحساب");
        });

        // The ID data is deleted; the user sees the form again with a note.
        srv.route("POST", "/api/n/admin/verify/{id}/reject", q -> {
            Provider p = review(q, "pending");
            p.state = "rejected"; drop(p.image); p.image = "";
            db.notify(p.userId, "account", "رُفض طلب التوثيق", "أعد الإرسال ببيانات صحيحة", "/custom-services");
            return Req.ok("message", "تم رفض الطلب");
        });

        srv.route("POST", "/api/n/admin/verify/{id}/remove", q -> {
            Provider p = review(q, "approved");
            providers.remove(p.userId); drop(p.image);
            return Req.ok("message", "تم نزع التوثيق");
        });
    }

    private boolean approved(long userId) { Provider p = providers.get(userId); return p != null && p.state.equals("approved"); }

    /** The signed-in user if a verified provider, else the request ends with an error. */
    private Db.User provider(Req q) {
        Db.User u = q.user();
        if (!approved(u.id)) throw new Req.Halt(200, Req.err(NEED));
        return u;
    }

    private void admin(Req q) {
        if (!"admin".equals(q.user().role)) throw new Req.Halt(200, Req.err("ليست لديك صلاحية لهذه الصفحة"));
    }

    private Provider review(Req q, String state) {
        admin(q);
        Provider p = providers.get(q.pathId("id"));
        if (p == null || !p.state.equals(state)) throw new Req.Halt(200, Req.err("الطلب غير موجود"));
        return p;
    }

    private List<Task> newest() { List<Task> l = new ArrayList<>(tasks.values()); java.util.Collections.reverse(l); return l; }

    private Deal deal(long taskId, long providerId) {
        for (Deal d : deals) if (d.taskId == taskId && d.providerId == providerId) return d;
        return null;
    }

    private Deal byMsg(long msgId) {
        for (Deal d : deals) for (Msg m : d.msgs) if (m.id == msgId) return d;
        return null;
    }

    /** One thread as viewer sees it; partner is the other side (hidden as 0 from a provider until accepted). */
    private JSONObject thread(Deal d, long viewer, long partner) {
        Db.User p = db.user(partner);
        Task t = tasks.get(d.taskId);
        boolean idShown = d.accepted || viewer == t.ownerId || !t.anonymous;
        JSONArray ms = new JSONArray();
        long lastOffer = 0; String lastPrice = "0";
        for (Msg m : d.msgs) {
            ms.put(Req.json("mine", m.senderId == viewer, "price", m.price, "text", m.text, "date", Db.time(m.created)));
            if (!m.price.equals("0")) { lastOffer = m.id; lastPrice = m.price; }
        }
        long lastId = d.msgs.get(d.msgs.size() - 1).id;
        return Req.json("partner_id", idShown ? partner : 0, "accepted", d.accepted,
                "name", d.accepted ? (viewer == t.ownerId && providers.containsKey(partner) ? providers.get(partner).realName : p.name) : "",
                "image", d.accepted ? p.image : "", "phone", d.accepted ? p.phone : "",
                "last_id", lastId, "last_offer_id", lastOffer > 0 ? lastOffer : lastId, "last_price", lastPrice,
                "messages", ms);
    }

    private void drop(String url) {
        if (url.startsWith("/static/uploads/")) new File(srv.uploads, url.substring(16)).delete();
    }
}
