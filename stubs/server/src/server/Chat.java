package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat area: one thread per pair of users (the last KEEP messages), typing and presence, sending text,
 * photos, files and voice notes, delete for everyone, blocks, the conversations and blocked lists,
 * chat downloads and link previews. A message queues a "chat" push for its receiver.
 */
final class Chat {
    static final int KEEP = 50;
    /** A typing ping counts this long. */
    static final long TYPING_MS = 8000;
    private static final String PRIVACY = "privacy";

    static final class Msg {
        long id, from, to, created;
        /** text | image | file | audio */
        String type = "text", text = "", image = "", file = "", fileName = "", fileExt = "", icon = "", vocal = "";
        boolean read;
    }

    private final StoreServer srv;
    private final Db db;
    private final List<Msg> msgs = new ArrayList<>();
    /** Blocker → (blocked user → when). */
    private final Map<Long, Map<Long, Long>> blocks = new HashMap<>();
    /** "from>to" → time of the last typing ping. */
    private final Map<String, Long> typing = new HashMap<>();

    Chat(StoreServer srv) { this.srv = srv; this.db = srv.db; }

    void routes() {
        java.util.function.BiPredicate<Long, Long> before = db.blocked;
        db.blocked = (a, b) -> before.test(a, b) || blocksOf(a).containsKey(b) || blocksOf(b).containsKey(a);
        db.onDelete.add(id -> {
            msgs.removeIf(m -> m.from == id || m.to == id);
            blocks.remove(id);
            for (Map<Long, Long> m : blocks.values()) m.remove(id);
        });

        // The thread after last_id, oldest first, own messages included; reading marks the peer's as read.
        srv.route("GET", "/chat/new_messages/{peer}", q -> {
            Db.User me = q.user();
            long peer = q.pathId("peer"), since = q.num("last_id"), lastRead = 0;
            JSONArray a = new JSONArray();
            for (Msg m : msgs) {
                if (!(m.from == me.id && m.to == peer || m.from == peer && m.to == me.id)) continue;
                if (m.to == me.id) m.read = true;
                else if (m.read) lastRead = m.id;
                if (m.id > since) a.put(json(m));
            }
            return Req.ok("messages", a, "last_read_id", lastRead);
        });

        srv.route("POST", "/chat/typing/{peer}", q -> {
            typing.put(q.user().id + ">" + q.pathId("peer"), System.currentTimeMillis());
            return Req.ok();
        });
        srv.route("GET", "/chat/check_typing/{peer}", q -> {
            Long t = typing.get(q.pathId("peer") + ">" + q.user().id);
            return Req.ok("is_typing", t != null && System.currentTimeMillis() - t < TYPING_MS);
        });

        // As the peer's online privacy allows; seconds_ago -1 = unknown.
        srv.route("GET", "/chat/online_status/{peer}", q -> {
            Db.User me = q.user(), u = db.user(q.pathId("peer"));
            boolean pres = u != null && db.seesPresence(me.id, u) && u.lastSeen > 0;
            return Req.ok("online", pres && db.online(u),
                    "seconds_ago", pres ? (System.currentTimeMillis() - u.lastSeen) / 1000 : -1);
        });

        // Text, or a recorded voice note (audio_file: m4a or 3gp whatever its name says).
        srv.route("POST", "/chat/send_message", q -> {
            Db.User me = q.user();
            Req.Upload v = q.file("audio_file");
            String text = q.str("message").trim();
            if (v == null && text.isEmpty()) return Req.err("الرسالة فارغة");
            if (v != null && v.data.length == 0) return Req.err("التسجيل فارغ");
            Msg m = newMsg(q, me);
            if (v == null) { m.text = text; return send(me, m, text); }
            boolean gp = new String(v.data, 0, Math.min(12, v.data.length), StandardCharsets.ISO_8859_1).contains("3gp");
            m.type = "audio";
            m.vocal = save(v.data, gp ? "voice.3gp" : "voice.m4a");
            return send(me, m, "🎙 رسالة صوتية");
        });

        srv.route("POST", "/chat/send_photo", q -> {
            Db.User me = q.user();
            Req.Upload f = q.file("photo");
            if (f == null || f.data.length == 0) return Req.err("اختر صورة");
            String ext = imageExt(f.data);
            if (ext == null) return Req.err("الملف ليس صورة");
            Msg m = newMsg(q, me);
            m.type = "image";
            m.image = save(f.data, "photo." + ext);
            m.text = q.str("caption").trim();
            return send(me, m, m.text.isEmpty() ? "🖼 صورة" : m.text);
        });

        srv.route("POST", "/chat/send_file", q -> {
            Db.User me = q.user();
            Req.Upload f = q.file("file");
            if (f == null || f.data.length == 0) return Req.err("اختر ملفاً");
            Msg m = newMsg(q, me);
            m.type = "file";
            m.fileName = f.name.isEmpty() ? "ملف" : f.name;
            int dot = m.fileName.lastIndexOf('.');
            m.fileExt = dot > 0 ? m.fileName.substring(dot + 1).toLowerCase() : "";
            m.icon = icon(m.fileExt);
            m.file = save(f.data, m.fileName);
            m.text = q.str("caption").trim();
            return send(me, m, m.icon + " " + m.fileName);
        });

        // Delete for everyone: the sender's own message only.
        srv.route("DELETE", "/chat/delete_message/{id}", q -> {
            Db.User me = q.user();
            for (Msg m : msgs) if (m.id == q.pathId("id")) {
                if (m.from != me.id) return Req.err("لا يمكنك حذف رسالة غيرك");
                msgs.remove(m);
                return Req.ok();
            }
            return Req.err("الرسالة غير موجودة");
        });

        srv.route("POST", "/toggle_block/{id}", q -> {
            Db.User me = q.user(), u = db.user(q.pathId("id"));
            if (u == null) return Req.json("success", false, "error", "المستخدم غير موجود");
            if (u.id == me.id) return Req.json("success", false, "error", "لا يمكنك حظر نفسك");
            Map<Long, Long> mine = blocks.computeIfAbsent(me.id, k -> new LinkedHashMap<>());
            if (mine.remove(u.id) != null) return Req.json("success", true, "message", "تم إلغاء الحظر");
            mine.put(u.id, System.currentTimeMillis());
            typing.remove(u.id + ">" + me.id);
            return Req.json("success", true, "message", "تم حظر المستخدم");
        });

        srv.route("POST", "/api/n/unblock/{id}", q -> {
            Db.User me = q.user();
            if (blocksOf(me.id).remove(q.pathId("id")) == null) return Req.err("هذا المستخدم غير محظور");
            return Req.ok("message", "تم فك الحظر");
        });

        // One row per peer: the newest message's time and the count I have not read.
        srv.route("GET", "/api/n/conversations", q -> {
            Db.User me = q.user();
            Map<Long, long[]> rows = new LinkedHashMap<>();      // peer → {last time, unread}
            for (Msg m : msgs) {
                if (m.from != me.id && m.to != me.id) continue;
                long[] r = rows.computeIfAbsent(m.from == me.id ? m.to : m.from, k -> new long[2]);
                r[0] = Math.max(r[0], m.created);
                if (m.to == me.id && !m.read) r[1]++;
            }
            List<Map.Entry<Long, long[]>> l = new ArrayList<>(rows.entrySet());
            l.sort((x, y) -> Long.compare(y.getValue()[0], x.getValue()[0]));
            JSONArray a = new JSONArray();
            for (Map.Entry<Long, long[]> e : l) {
                Db.User u = db.user(e.getKey());
                a.put(Req.json("id", u.id, "name", u.name, "image", u.image, "last_time", Db.time(e.getValue()[0]),
                        "unread", e.getValue()[1], "is_blocked_mutually", db.blocked.test(me.id, u.id)));
            }
            return Req.ok("conversations", a);
        });

        srv.route("GET", "/api/n/blocked", q -> {
            Db.User me = q.user();
            JSONArray a = new JSONArray();
            for (Map.Entry<Long, Long> e : blocksOf(me.id).entrySet()) {
                Db.User u = db.user(e.getKey());
                a.put(Req.json("id", u.id, "name", u.name, "image", u.image,
                        "seconds_ago", (System.currentTimeMillis() - e.getValue()) / 1000));
            }
            return Req.ok("blocked", a);
        });

        // A chat attachment's bytes; asked without a cookie by forward/share, like /static/uploads.
        srv.route("GET", "/chat/download_file/{name}", q -> {
            String n = q.path("name");
            File f = new File(srv.uploads, n);
            if (n.startsWith(".") || n.contains("/") || n.contains("\\") || !f.isFile()) throw Req.halt(404, "الملف غير موجود");
            q.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + n + "\"");
            q.sendFile(f);
            return null;
        });

        // Own links: user and product cards; outside links: only what the address itself tells.
        srv.route("GET", "/api/n/link_preview", q -> {
            Db.User me = q.user();
            String raw = q.str("url").trim();
            URI u;
            try { u = URI.create(raw.contains("://") ? raw : "https://" + raw); }
            catch (Exception e) { return Req.err("رابط غير صالح"); }
            String host = u.getHost() == null ? "" : u.getHost(), path = u.getPath() == null ? "" : u.getPath();
            String[] seg = path.replaceAll("^/+", "").split("/");
            long id = 0;
            try { if (seg.length > 1) id = Long.parseLong(seg[1]); } catch (NumberFormatException ignored) { }
            if ((host + (u.getPort() > 0 ? ":" + u.getPort() : "")).equals(q.header("Host")) && id > 0) {
                Db.User p = seg[0].matches("user|public|profile") ? db.user(id) : null;
                if (p != null) {
                    JSONObject pub = new JSONObject();
                    for (Core.PublicPart part : srv.publicParts) part.add(me, p, pub);
                    return Req.ok("kind", "user", "id", p.id, "name", p.name, "image", p.image, "sub", p.serviceType,
                            "rating", pub.optDouble("average_rating", 0), "ratings", pub.optInt("total_ratings"),
                            "available", db.seesPresence(me.id, p) && db.online(p));
                }
                JSONObject card = seg[0].matches("landing|product|p") ? db.productCard.apply(id) : null;
                if (card != null) return Req.ok("kind", "product", "name", card.optString("name"),
                        "image", card.optString("image"), "price", card.optDouble("price"), "seller", card.optString("seller"));
                return Req.err("الرابط غير موجود");
            }
            boolean video = path.matches("(?i).*\\.(mp4|webm|mov)$") || host.matches("(?i)(www\\.|m\\.)?(youtube\\.com|youtu\\.be|vimeo\\.com)");
            return Req.ok("kind", "web", "title", "", "description", "", "image", "",
                    "site", host.replaceFirst("^www\\.", ""), "video", video);
        });
    }

    private Map<Long, Long> blocksOf(long id) { Map<Long, Long> m = blocks.get(id); return m == null ? new HashMap<>() : m; }

    /** A message from me to receiver_id, refused (code "privacy") across a block or the receiver's message privacy. */
    private Msg newMsg(Req q, Db.User me) {
        Db.User to = db.user(q.num("receiver_id"));
        if (to == null || to.id == me.id) throw new Req.Halt(200, Req.err("المستخدم غير موجود"));
        if (db.blocked.test(me.id, to.id))
            throw new Req.Halt(200, Req.err("لا يمكن المراسلة: يوجد حظر بينكما", "code", PRIVACY));
        if ("friends".equals(to.msgPrivacy) && !me.staff() && !db.friends.test(me.id, to.id))
            throw new Req.Halt(200, Req.err("هذا المستخدم يستقبل الرسائل من أصدقائه فقط", "code", PRIVACY));
        Msg m = new Msg();
        m.from = me.id; m.to = to.id;
        return m;
    }

    /** Stores the message, keeps the last KEEP of the thread, and pushes it to the receiver. */
    private JSONObject send(Db.User me, Msg m, String preview) {
        m.id = db.next("messages");
        m.created = System.currentTimeMillis();
        msgs.add(m);
        List<Msg> thread = new ArrayList<>();
        for (Msg x : msgs) if (x.from == m.from && x.to == m.to || x.from == m.to && x.to == m.from) thread.add(x);
        if (thread.size() > KEEP) msgs.removeAll(thread.subList(0, thread.size() - KEEP));
        typing.remove(me.id + ">" + m.to);
        Map<String, String> d = new LinkedHashMap<>();
        d.put("type", "chat"); d.put("from_id", String.valueOf(me.id));
        d.put("title", me.name); d.put("avatar", me.image); d.put("body", preview);
        db.push(m.to, d);
        return Req.ok("id", m.id);
    }

    /** Kept under a new name; the message stores the bare name (served at /static/uploads/NAME). */
    private String save(byte[] data, String name) throws Exception {
        return srv.saveUpload(data, name).substring("/static/uploads/".length());
    }

    private static JSONObject json(Msg m) {
        JSONObject o = Req.json("id", m.id, "sender_id", m.from, "receiver_id", m.to, "date_sent", Db.time(m.created),
                "message", m.text, "content_type", m.type, "is_read", m.read);
        try {
            if (m.type.equals("image")) o.put("content_data", Req.json("image_url", m.image));
            else if (m.type.equals("file")) o.put("content_data", Req.json("file_url", m.file, "file_name", m.fileName,
                    "file_ext", m.fileExt, "icon", m.icon));
            else if (m.type.equals("audio")) o.put("content_data", Req.json("vocal_url", m.vocal));
        } catch (Exception e) { throw new IllegalStateException(e); }
        return o;
    }

    /** png / jpg / gif / webp by their first bytes, else null. */
    private static String imageExt(byte[] b) {
        String h = new String(b, 0, Math.min(12, b.length), StandardCharsets.ISO_8859_1);
        if (h.startsWith("\u0089PNG")) return "png";
        if (h.startsWith("\u00FF\u00D8\u00FF")) return "jpg";
        if (h.startsWith("GIF8")) return "gif";
        if (h.startsWith("RIFF") && h.endsWith("WEBP")) return "webp";
        return null;
    }

    /** The file card's emoji by extension (the ones MyFirebaseService.previewOf knows). */
    private static String icon(String ext) {
        if (ext.matches("mp3|wav|ogg|flac|m4a|aac")) return "🎵";
        if (ext.matches("mp4|webm|mov|mkv|3gp")) return "🎬";
        if (ext.equals("pdf")) return "📄";
        if (ext.matches("docx?|txt|rtf|odt")) return "📝";
        if (ext.matches("xlsx?|csv|ods")) return "📊";
        if (ext.matches("pptx?|odp")) return "📃";
        if (ext.equals("py")) return "🐍";
        if (ext.matches("html?|css|js")) return "🌐";
        if (ext.matches("psd|ai|svg")) return "🎨";
        if (ext.matches("apk|exe")) return "⚡";
        if (ext.matches("json|xml|ya?ml")) return "🔧";
        if (ext.equals("md")) return "📋";
        if (ext.matches("zip|rar|7z|tar|gz")) return "🗜";
        return "📎";
    }
}
