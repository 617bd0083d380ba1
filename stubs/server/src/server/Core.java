package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Core routes: logout, push token and the push stand-in, uploaded files, the notifications inbox, public profiles. */
final class Core {
    /** Adds an area's fields to a public profile (/api/n/public/{id}), e.g. ratings or friend_status. */
    public interface PublicPart { void add(Db.User viewer, Db.User u, JSONObject out) throws Exception; }

    private final StoreServer srv;
    private final Db db;

    Core(StoreServer srv) { this.srv = srv; this.db = srv.db; }

    void routes() {
        // Ends the session named by the cookie; answered without a session too.
        srv.route("GET", "/logout", q -> {
            Db.Session s = q.session();
            if (s != null) db.sessions.remove(s.sid);
            q.setCookie(Db.COOKIE + "=; Max-Age=0; Path=/");
            return Req.ok();
        });

        // The device's FCM token belongs to this session only (a phone signs in to one account at a time).
        srv.route("POST", "/update_token", q -> {
            q.user();
            String t = q.str("token").trim();
            if (t.isEmpty()) return Req.err("رمز الجهاز مفقود");
            for (Db.Session o : db.sessions.values()) if (t.equals(o.token)) o.token = null;
            q.session().token = t;
            return Req.ok();
        });

        // Push stand-in: what FCM would deliver to this token, once.
        srv.route("GET", "/fcm/pull", q -> {
            JSONArray a = new JSONArray();
            List<Map<String, String>> l = db.queues.remove(q.str("token"));
            if (l != null) for (Map<String, String> m : l) a.put(new JSONObject(m));
            return Req.json("messages", a);
        });

        srv.route("GET", "/static/uploads/{name}", q -> {
            String n = q.path("name");
            File f = new File(srv.uploads, n);
            if (n.startsWith(".") || n.contains("/") || n.contains("\\") || !f.isFile()) throw Req.halt(404, "الملف غير موجود");
            q.sendFile(f);
            return null;
        });

        srv.route("GET", "/api/n/notifications", q -> {
            Db.User u = q.user();
            long limit = Math.max(1, Math.min(100, q.has("limit") ? q.num("limit") : 40));
            long before = q.num("before_id");
            List<Db.Notif> mine = new ArrayList<>();
            for (int i = db.notifs.size() - 1; i >= 0; i--) {
                Db.Notif n = db.notifs.get(i);
                if (n.userId == u.id && (before <= 0 || n.id < before)) mine.add(n);
            }
            JSONArray a = new JSONArray();
            for (Db.Notif n : mine.subList(0, (int) Math.min(limit, mine.size())))
                a.put(Req.json("id", n.id, "type", n.type, "title", n.title, "body", n.body, "url", n.url,
                        "image", n.image, "created_at", Db.time(n.created), "is_read", n.read));
            return Req.ok("notifications", a, "has_more", mine.size() > limit, "unread", unread(u.id));
        });
        srv.route("POST", "/api/n/notifications/{id}/read", q -> {
            Db.Notif n = mine(q);
            n.read = true;
            return Req.ok("unread", unread(n.userId));
        });
        srv.route("POST", "/api/n/notifications/read_all", q -> {
            Db.User u = q.user();
            for (Db.Notif n : db.notifs) if (n.userId == u.id) n.read = true;
            return Req.ok("unread", 0);
        });
        srv.route("POST", "/api/n/notifications/{id}/delete", q -> {
            Db.Notif n = mine(q);
            db.notifs.remove(n);
            return Req.ok("unread", unread(n.userId));
        });
        srv.route("POST", "/api/n/notifications/delete_all", q -> {
            Db.User u = q.user();
            db.notifs.removeIf(n -> n.userId == u.id);
            return Req.ok("unread", 0);
        });

        // Another user's public profile, as their privacy settings allow.
        srv.route("GET", "/api/n/public/{id}", q -> {
            Db.User me = q.user(), u = db.user(q.pathId("id"));
            if (u == null) throw Req.halt(404, "المستخدم غير موجود");
            if (u.id != me.id && db.blocked.test(me.id, u.id))
                return Req.json("status", "blocked", "message", "المحادثة غير متاحة",
                        "user", Req.json("id", u.id, "name", u.name, "image", u.image));
            boolean pres = db.seesPresence(me.id, u), loc = u.shareLocation || u.id == me.id;
            JSONObject o = Req.json("id", u.id, "name", u.name, "image", u.image, "gender", u.gender,
                    "service_type", u.serviceType, "wilaya", u.wilaya, "baladiya", u.baladiya,
                    "description", u.description, "is_available", u.isAvailable, "phone", db.phoneFor(me.id, u),
                    "lat", loc ? u.lat : null, "lng", loc ? u.lng : null,
                    "online", pres && db.online(u), "last_seen", pres ? Db.time(u.lastSeen) : null,
                    "seconds_ago", pres && u.lastSeen > 0 ? (System.currentTimeMillis() - u.lastSeen) / 1000 : null);
            for (PublicPart p : srv.publicParts) p.add(me, u, o);
            return Req.ok("user", o);
        });
    }

    private int unread(long userId) {
        int n = 0;
        for (Db.Notif x : db.notifs) if (x.userId == userId && !x.read) n++;
        return n;
    }

    /** The signed-in user's notification {id}. */
    private Db.Notif mine(Req q) {
        Db.User u = q.user();
        for (Db.Notif n : db.notifs) if (n.id == q.pathId("id") && n.userId == u.id) return n;
        throw Req.halt(404, "الإشعار غير موجود");
    }
}
