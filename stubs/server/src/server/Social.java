package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Social area: posts with likes and comments, friend requests and friends, worker search, ratings. */
final class Social {
    static final int POST_PAGE = 10, SEARCH_PAGE = 10, MAX_IMAGES = 4;
    /** Distinct reports after which a post or comment is removed. */
    static final int REPORTS_DELETE = 3;

    static final class Post {
        long id, userId, created;
        String content = "";
        final List<String> images = new ArrayList<>();
        /** Likers, newest first. */
        final List<Long> likes = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
        final Set<Long> reports = new HashSet<>();
    }

    static final class Comment {
        long id, userId, created;
        Post post;
        String content;
        boolean edited;
        final Set<Long> reports = new HashSet<>();
    }

    static final class FriendReq { long id, from, to, created; }

    static final class Rating { int stars; String comment; long time; }

    private final StoreServer srv;
    private final Db db;
    private final Map<Long, Post> posts = new LinkedHashMap<>();
    private final Map<Long, FriendReq> requests = new LinkedHashMap<>();
    /** Friends of each user, in the order they became friends. */
    private final Map<Long, Set<Long>> friends = new HashMap<>();
    /** Ratings a worker received, by rater. */
    private final Map<Long, Map<Long, Rating>> ratings = new HashMap<>();

    Social(StoreServer srv) { this.srv = srv; this.db = srv.db; }

    void routes() {
        db.friends = (a, b) -> friendsOf(a).contains(b);
        db.onDelete.add(this::drop);
        srv.publicParts.add(this::publicPart);

        // ───── posts ─────

        // The feed, one user's posts (user=), or one post (post=); the app's status word is "ok".
        srv.route("GET", "/api/n/posts", q -> {
            Db.User me = q.user();
            long one = q.num("post"), owner = q.num("user");
            Db.User ownerUser = db.user(owner);
            List<Post> l = new ArrayList<>();
            String wil = q.str("wilaya"), bal = q.str("baladiya"), svc = q.str("service");
            for (Post p : posts.values()) {
                Db.User a = db.user(p.userId);
                if (one > 0 ? p.id != one : owner > 0 && p.userId != owner) continue;
                if (p.userId != me.id && db.blocked.test(me.id, p.userId)) continue;
                if (!wil.isEmpty() && !wil.equals(a.wilaya) || !bal.isEmpty() && !bal.equals(a.baladiya)
                        || !svc.isEmpty() && !svc.equals(a.serviceType)) continue;
                l.add(p);
            }
            if (!"oldest".equals(q.str("sort"))) Collections.reverse(l);
            int pages = Math.max(1, (l.size() + POST_PAGE - 1) / POST_PAGE);
            int page = (int) Math.max(1, Math.min(pages, q.num("page")));
            JSONArray a = new JSONArray();
            for (Post p : l.subList((page - 1) * POST_PAGE, Math.min(l.size(), page * POST_PAGE))) a.put(post(p, me));
            JSONObject out = Req.json("status", "ok", "can_filter", me.upgraded() || me.staff(), "is_mod", me.staff(),
                    "me_id", me.id, "page", page, "total_pages", pages, "total", l.size(),
                    "can_create", one == 0 && (owner == 0 || owner == me.id), "posts", a);
            if (owner > 0) out.put("owner_id", owner).put("owner_name", ownerUser == null ? "" : ownerUser.name);
            return out;
        });

        srv.route("POST", "/api/n/posts/create", q -> {
            Db.User me = q.user();
            String text = q.str("content").trim();
            List<Req.Upload> files = q.files("images");
            if (text.isEmpty() && files.isEmpty()) return bad("اكتب نصاً أو أضف صورة");
            if (text.length() > 1000) return bad("النص أطول من 1000 حرف");
            if (files.size() > MAX_IMAGES) return bad("الحد الأقصى " + MAX_IMAGES + " صور");
            for (Req.Upload f : files) if (!f.mime.startsWith("image/")) return bad("الملف ليس صورة");
            Post p = new Post();
            p.id = db.next("posts"); p.userId = me.id; p.created = System.currentTimeMillis(); p.content = text;
            for (Req.Upload f : files) p.images.add(srv.saveUpload(f.data, f.name));
            posts.put(p.id, p);
            return ok();
        });

        srv.route("POST", "/api/n/posts/{id}/edit", q -> {
            Db.User me = q.user();
            Post p = post(q);
            String text = q.str("content").trim();
            if (p.userId != me.id) return bad("لا يمكنك تعديل منشور غيرك");
            if (text.isEmpty() && p.images.isEmpty()) return bad("اكتب نصاً أو أضف صورة");
            if (text.length() > 1000) return bad("النص أطول من 1000 حرف");
            p.content = text;
            return ok();
        });

        srv.route("POST", "/api/n/posts/{id}/delete", q -> {
            Db.User me = q.user();
            Post p = post(q);
            if (p.userId != me.id && !me.staff()) return bad("لا يمكنك حذف منشور غيرك");
            remove(p);
            return ok();
        });

        srv.route("POST", "/api/n/posts/{id}/report", q -> {
            Db.User me = q.user();
            Post p = post(q);
            if (p.userId == me.id) return bad("لا يمكنك الإبلاغ عن منشورك");
            boolean already = !p.reports.add(me.id);
            boolean gone = p.reports.size() >= REPORTS_DELETE;
            if (gone) remove(p);
            return ok("already", already, "deleted", gone);
        });

        // Toggles my like; a new like is pushed to the author.
        srv.route("POST", "/api/n/posts/{id}/like", q -> {
            Db.User me = q.user();
            Post p = post(q);
            boolean liked = !p.likes.remove(me.id);
            if (liked) {
                p.likes.add(0, me.id);
                postPush(p, me, "like", "❤️ " + me.name, "أعجب بمنشورك");
            }
            return ok("liked", liked, "likes_count", p.likes.size());
        });

        srv.route("POST", "/api/n/posts/{id}/comment", q -> {
            Db.User me = q.user();
            Post p = post(q);
            String text = q.str("comment").trim();
            if (text.isEmpty()) return bad("اكتب تعليقاً");
            if (text.length() > 500) return bad("التعليق أطول من 500 حرف");
            Comment c = new Comment();
            c.id = db.next("comments"); c.userId = me.id; c.post = p; c.content = text; c.created = System.currentTimeMillis();
            p.comments.add(c);
            postPush(p, me, "comment", "💬 " + me.name, text);
            return ok("comment", comment(c));
        });

        srv.route("POST", "/api/n/comments/{id}/edit", q -> {
            Db.User me = q.user();
            Comment c = comment(q);
            String text = q.str("comment").trim();
            if (c.userId != me.id) return bad("لا يمكنك تعديل تعليق غيرك");
            if (text.isEmpty()) return bad("اكتب تعليقاً");
            if (text.length() > 500) return bad("التعليق أطول من 500 حرف");
            c.content = text; c.edited = true;
            return ok();
        });

        srv.route("POST", "/api/n/comments/{id}/delete", q -> {
            Db.User me = q.user();
            Comment c = comment(q);
            if (c.userId != me.id && c.post.userId != me.id && !me.staff()) return bad("لا يمكنك حذف هذا التعليق");
            c.post.comments.remove(c);
            return ok();
        });

        srv.route("POST", "/api/n/comments/{id}/report", q -> {
            Db.User me = q.user();
            Comment c = comment(q);
            if (c.userId == me.id) return bad("لا يمكنك الإبلاغ عن تعليقك");
            boolean already = !c.reports.add(me.id);
            boolean gone = c.reports.size() >= REPORTS_DELETE;
            if (gone) c.post.comments.remove(c);
            return ok("already", already, "deleted", gone);
        });

        // ───── friends ─────

        // Incoming requests still waiting.
        srv.route("GET", "/api/n/friend_requests", q -> {
            Db.User me = q.user();
            JSONArray a = new JSONArray();
            for (FriendReq r : requests.values()) {
                Db.User s = db.user(r.from);
                if (r.to == me.id && !db.blocked.test(me.id, r.from))
                    a.put(Req.json("id", r.id, "sender_id", s.id, "name", s.name, "image", s.image,
                            "phone", db.phoneFor(me.id, s), "service_type", s.serviceType, "date_sent", Db.time(r.created)));
            }
            return Req.ok("requests", a);
        });

        // A request the other side already sent me is accepted instead.
        srv.route("POST", "/send_friend_request/{id}", q -> {
            Db.User me = q.user(), u = db.user(q.pathId("id"));
            if (u == null) return refuse("المستخدم غير موجود");
            if (u.id == me.id) return refuse("لا يمكنك مصادقة نفسك");
            if (db.blocked.test(me.id, u.id)) return refuse("لا يمكن إرسال الطلب");
            if (friendsOf(me.id).contains(u.id)) return refuse("أنتما صديقان بالفعل");
            if (request(me.id, u.id) != null) return refuse("أرسلت طلباً من قبل");
            FriendReq back = request(u.id, me.id);
            if (back != null) { accept(back); return Req.ok("message", "أصبحتما صديقين"); }
            FriendReq r = new FriendReq();
            r.id = db.next("friend_requests"); r.from = me.id; r.to = u.id; r.created = System.currentTimeMillis();
            requests.put(r.id, r);
            return Req.ok("message", "تم إرسال طلب الصداقة");
        });

        srv.route("POST", "/cancel_friend_request/{id}", q -> {
            Db.User me = q.user();
            FriendReq r = request(me.id, q.pathId("id"));
            if (r == null) return refuse("لا يوجد طلب لإلغائه");
            requests.remove(r.id);
            return Req.ok("message", "تم إلغاء الطلب");
        });

        srv.route("POST", "/accept_friend_request/{id}", q -> {
            FriendReq r = incoming(q);
            if (r == null) return refuse("الطلب غير موجود");
            accept(r);
            return Req.ok("message", "تم قبول طلب الصداقة");
        });

        srv.route("POST", "/reject_friend_request/{id}", q -> {
            FriendReq r = incoming(q);
            if (r == null) return refuse("الطلب غير موجود");
            requests.remove(r.id);
            return Req.ok("message", "تم رفض طلب الصداقة");
        });

        srv.route("GET", "/api/n/friends", q -> {
            Db.User me = q.user();
            JSONArray a = new JSONArray();
            long now = System.currentTimeMillis();
            for (long id : friendsOf(me.id)) {
                Db.User u = db.user(id);
                boolean pres = db.seesPresence(me.id, u);
                a.put(Req.json("id", u.id, "name", u.name, "image", u.image, "service_type", u.serviceType,
                        "phone", db.phoneFor(me.id, u), "show_phone", u.showPhone,
                        "is_blocked_mutually", db.blocked.test(me.id, u.id), "online", pres && db.online(u),
                        "seconds_ago", pres && u.lastSeen > 0 ? (now - u.lastSeen) / 1000 : null));
            }
            return Req.ok("friends", a);
        });

        // ───── workers and ratings ─────

        // Available workers of one service, best appearance score first; "available now" counts while the upgrade lasts.
        srv.route("POST", "/api/n/search", q -> {
            Db.User me = q.user();
            String svc = q.str("service_type").trim(), wil = q.str("wilaya", "all"), bal = q.str("baladiya", "all"),
                    gender = q.str("gender");
            if (svc.isEmpty()) return Req.err("اختر نوع الخدمة");
            List<Db.User> l = new ArrayList<>();
            for (Db.User u : db.users.values())
                if (u.isAvailable && u.upgraded() && u.blockReason == null && svc.equals(u.serviceType)
                        && ("all".equals(wil) || wil.equals(u.wilaya)) && ("all".equals(bal) || bal.equals(u.baladiya))
                        && (gender.isEmpty() || gender.equals(u.gender))) l.add(u);
            Map<Long, Double> score = new HashMap<>();
            for (Db.User u : l) score.put(u.id, score(u));
            l.sort((a, b) -> Double.compare(score.get(b.id), score.get(a.id)));
            int pages = Math.max(1, (l.size() + SEARCH_PAGE - 1) / SEARCH_PAGE);
            int page = (int) Math.max(1, q.num("page"));
            JSONArray a = new JSONArray();
            for (int i = (page - 1) * SEARCH_PAGE; i < Math.min(l.size(), page * SEARCH_PAGE); i++) {
                Db.User u = l.get(i);
                Map<Long, Rating> rs = ratingsOf(u.id);
                a.put(Req.json("id", u.id, "name", u.name, "image", u.image, "is_available", true,
                        "service_type", u.serviceType, "wilaya", u.wilaya, "baladiya", u.baladiya.isEmpty() ? null : u.baladiya,
                        "gender", u.gender, "average_rating", average(rs), "total_ratings", rs.size(),
                        "phone", db.phoneFor(me.id, u), "blocked", db.blocked.test(me.id, u.id),
                        "appearance_score", score.get(u.id)));
            }
            return Req.ok("results", a, "total", l.size(), "page", page, "total_pages", pages);
        });

        // One rating per rater and worker; rating again replaces it.
        srv.route("POST", "/api/n/rate", q -> {
            Db.User me = q.user(), u = db.user(q.num("worker_id"));
            long stars = q.num("rating");
            if (u == null) return Req.err("المستخدم غير موجود");
            if (u.id == me.id) return Req.err("لا يمكنك تقييم نفسك");
            if (db.blocked.test(me.id, u.id)) return Req.err("لا يمكنك تقييم هذا المستخدم");
            if (stars < 1 || stars > 5) return Req.err("اختر من 1 إلى 5 نجوم");
            Rating r = new Rating();
            r.stars = (int) stars; r.comment = q.str("comment").trim(); r.time = System.currentTimeMillis();
            ratings.computeIfAbsent(u.id, k -> new LinkedHashMap<>()).put(me.id, r);
            return Req.ok("message", "تم إرسال التقييم");
        });

        // An outside image the app could not load itself, fetched here.
        srv.route("GET", "/api/n/link_image", q -> {
            q.user();
            String u = q.str("u");
            if (!u.matches("(?i)https?://.+")) throw Req.halt(400, "رابط غير صالح");
            File f;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(15000);
                c.setRequestProperty("User-Agent", "Mozilla/5.0");
                String type = c.getContentType();
                if (c.getResponseCode() != 200 || type == null || !type.startsWith("image/")) throw new Exception();
                f = File.createTempFile("link", "." + type.substring(6).replaceAll("[^a-z0-9].*", ""));
                f.deleteOnExit();
                try (InputStream in = c.getInputStream()) { Files.write(f.toPath(), in.readNBytes(5_000_000)); }
            } catch (Exception e) { throw Req.halt(404, "تعذّر جلب الصورة"); }
            q.sendFile(f);
            return null;
        });
    }

    // ───── public profile ─────

    /** Rating, friendship with the viewer and the friends the user lets the viewer see. */
    private void publicPart(Db.User viewer, Db.User u, JSONObject o) throws Exception {
        Map<Long, Rating> rs = ratingsOf(u.id);
        FriendReq sent = request(viewer.id, u.id), got = request(u.id, viewer.id);
        o.put("average_rating", average(rs) == null ? JSONObject.NULL : average(rs)).put("total_ratings", rs.size());
        o.put("friend_status", friendsOf(viewer.id).contains(u.id) ? "friends"
                : sent != null ? "sent" : got != null ? "received" : "none");
        o.put("friend_request_id", got != null ? got.id : 0);
        if (viewer.id == u.id || "all".equals(u.friendsPrivacy)
                || "friends".equals(u.friendsPrivacy) && friendsOf(u.id).contains(viewer.id)) {
            JSONArray a = new JSONArray();
            for (long id : friendsOf(u.id)) {
                Db.User f = db.user(id);
                a.put(Req.json("id", f.id, "name", f.name, "image", f.image));
            }
            o.put("friends", a);
        }
    }

    // ───── helpers ─────

    private static JSONObject ok(Object... kv) {
        Object[] a = Arrays.copyOf(kv, kv.length + 2);
        a[kv.length] = "status"; a[kv.length + 1] = "ok";
        return Req.json(a);
    }
    private static JSONObject bad(String message) { return Req.json("status", "error", "message", message); }
    /** Friend actions: the app reads a refusal from the "error" key. */
    private static JSONObject refuse(String message) { return Req.err(message, "error", message); }

    private Post post(Req q) {
        Post p = posts.get(q.pathId("id"));
        if (p == null) throw new Req.Halt(200, bad("المنشور غير موجود"));
        return p;
    }
    private Comment comment(Req q) {
        long id = q.pathId("id");
        for (Post p : posts.values()) for (Comment c : p.comments) if (c.id == id) return c;
        throw new Req.Halt(200, bad("التعليق غير موجود"));
    }

    private JSONObject post(Post p, Db.User me) {
        Db.User a = db.user(p.userId);
        JSONArray likes = new JSONArray(), cs = new JSONArray();
        for (long id : p.likes) { Db.User u = db.user(id); likes.put(Req.json("id", u.id, "name", u.name, "image", u.image)); }
        for (Comment c : p.comments) cs.put(comment(c));
        return Req.json("id", p.id, "user_id", a.id, "name", a.name, "image", a.image, "time", Db.time(p.created),
                "service", a.serviceType, "wilaya", a.wilaya, "content", p.content, "images", new JSONArray(p.images),
                "liked", p.likes.contains(me.id), "likes_count", p.likes.size(), "likes", likes, "comments", cs);
    }
    private JSONObject comment(Comment c) {
        Db.User u = db.user(c.userId);
        return Req.json("id", c.id, "user_id", u.id, "name", u.name, "image", u.image, "content", c.content,
                "time", Db.time(c.created), "edited", c.edited);
    }

    /** Pushes a like or comment to the post's author (not to oneself), as MyFirebaseService reads it. */
    private void postPush(Post p, Db.User from, String type, String title, String body) {
        if (p.userId == from.id) return;
        Map<String, String> d = new LinkedHashMap<>();
        d.put("type", type); d.put("title", title); d.put("body", body);
        d.put("url", "/post/" + p.id); d.put("post_id", String.valueOf(p.id));
        db.push(p.userId, d);
    }

    private void remove(Post p) {
        posts.remove(p.id);
        for (String img : p.images) new File(srv.uploads, img.substring(img.lastIndexOf('/') + 1)).delete();
    }

    private Set<Long> friendsOf(long id) { return friends.getOrDefault(id, new LinkedHashSet<>()); }

    private FriendReq request(long from, long to) {
        for (FriendReq r : requests.values()) if (r.from == from && r.to == to) return r;
        return null;
    }
    private FriendReq incoming(Req q) {
        Db.User me = q.user();
        FriendReq r = requests.get(q.pathId("id"));
        return r != null && r.to == me.id ? r : null;
    }
    private void accept(FriendReq r) {
        requests.remove(r.id);
        friends.computeIfAbsent(r.from, k -> new LinkedHashSet<>()).add(r.to);
        friends.computeIfAbsent(r.to, k -> new LinkedHashSet<>()).add(r.from);
    }

    private Map<Long, Rating> ratingsOf(long id) { return ratings.getOrDefault(id, new LinkedHashMap<>()); }
    private static Double average(Map<Long, Rating> rs) {
        if (rs.isEmpty()) return null;
        double s = 0;
        for (Rating r : rs.values()) s += r.stars;
        return Math.round(s / rs.size() * 10) / 10.0;
    }

    /** 0–100: available (40), recent activity (20, fading over a week), ratings (30), active upgrade (10). */
    private double score(Db.User u) {
        Map<Long, Rating> rs = ratingsOf(u.id);
        double hours = (System.currentTimeMillis() - u.lastSeen) / 3_600_000.0;
        double s = 40 + 20 * Math.max(0, 1 - hours / 168);
        if (!rs.isEmpty()) s += 30 * average(rs) / 5 * Math.min(1, rs.size() / 5.0);
        if (u.upgraded()) s += 10;
        return Math.round(s * 10) / 10.0;
    }

    /** A deleted user's posts, comments, likes, requests, friendships and ratings go too. */
    private void drop(long id) {
        for (Post p : new ArrayList<>(posts.values())) {
            if (p.userId == id) { remove(p); continue; }
            p.likes.remove(id);
            p.comments.removeIf(c -> c.userId == id);
        }
        requests.values().removeIf(r -> r.from == id || r.to == id);
        friends.remove(id);
        for (Set<Long> s : friends.values()) s.remove(id);
        ratings.remove(id);
        for (Map<Long, Rating> m : ratings.values()) m.remove(id);
    }
}
