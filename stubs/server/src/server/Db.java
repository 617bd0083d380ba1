package server;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiPredicate;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The stand-in's whole state, in memory: users, sessions (devices), the notifications inbox and
 * the push queues. Handlers run one at a time under this object's lock, so no other locking is needed.
 */
public final class Db {
    public static final String COOKIE = "sid";
    /** Seen within this time counts as online. */
    public static final long ONLINE_MS = 90_000;
    static final SecureRandom RND = new SecureRandom();

    public static final class User {
        public long id, created, lastSeen;
        public String phone = "", email = "", name = "", gender = "", image = "";
        public String role = "user";                       // user | editor | admin
        public boolean isSuper, verified;
        /** The e-mailed verification code, until verified. */
        public String code;
        public String wilaya = "", baladiya = "", serviceType = "", description = "";
        public boolean showPhone = true, isAvailable, shareLocation;
        public String msgPrivacy = "all", onlinePrivacy = "all", friendsPrivacy = "friends";
        public Double lat, lng;
        /** End of the active upgrade (ms, 0 = none) and a waiting request: set by the upgrades module. */
        public long upgradeUntil; public boolean upgradePending;
        /** Platform block by an admin (null = not blocked). */
        public String blockReason; public long blockedAt;
        private String salt, hash;

        public void setPassword(String p) { salt = hex(random(16)); hash = pbkdf2(p, salt); }
        public boolean password(String p) {
            return hash != null && MessageDigest.isEqual(hash.getBytes(), pbkdf2(p, salt).getBytes());
        }
        public boolean staff() { return "admin".equals(role) || "editor".equals(role); }
        public boolean upgraded() { return upgradeUntil > System.currentTimeMillis(); }
        /** "active" | "pending" | "none", as the app reads upgrade.status. */
        public String upgradeStatus() { return upgraded() ? "active" : upgradePending ? "pending" : "none"; }
    }

    /** A signed-in device: one per login. */
    public static final class Session {
        public long id, userId, created, lastUsed;
        public String sid, name, type, ip, token;
        public boolean app;
    }

    public static final class Notif {
        public long id, userId, created;
        public String type, title, body, url, image;
        public boolean read;
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    /** By cookie value. */
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final List<Notif> notifs = new ArrayList<>();
    /** Push stand-in: queued FCM data messages per device token. */
    final Map<String, List<Map<String, String>>> queues = new HashMap<>();
    /** Id sequences by table (the admin ID check reads and raises them). */
    final Map<String, Long> seqs = new HashMap<>();

    /** Set by the social module: are these two users friends? */
    public BiPredicate<Long, Long> friends = (a, b) -> false;
    /** Set by the social/chat module: has either of these users blocked the other? */
    public BiPredicate<Long, Long> blocked = (a, b) -> false;
    /** Set by the shop module: a product's link card {name, image, price, seller}, or null. */
    public java.util.function.LongFunction<org.json.JSONObject> productCard = id -> null;
    /** Run when a user is deleted, so each area drops that user's data. */
    public final List<LongConsumer> onDelete = new ArrayList<>();

    /** The next id of a table (1, 2, 3…). */
    public long next(String table) { long n = seqs.getOrDefault(table, 0L) + 1; seqs.put(table, n); return n; }

    public User user(long id) { return users.get(id); }
    public User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }
    public User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }
    public User addUser() {
        User u = new User();
        u.id = next("users"); u.created = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }
    /** Removes the user, their sessions and notifications, then lets every area drop its part. */
    public void deleteUser(long id) {
        users.remove(id);
        sessions.values().removeIf(s -> s.userId == id);
        notifs.removeIf(n -> n.userId == id);
        for (LongConsumer c : onDelete) c.accept(id);
    }

    // ───── sessions ─────

    public Session login(User u, String userAgent, String ip) {
        Session s = new Session();
        s.id = next("sessions"); s.userId = u.id; s.sid = hex(random(24)); s.ip = ip;
        s.created = s.lastUsed = u.lastSeen = System.currentTimeMillis();
        s.app = userAgent.contains("ElnobexNative");
        Matcher m = ANDROID.matcher(userAgent);
        if (m.find()) { s.name = "Android " + m.group(1) + " · " + m.group(2).trim(); s.type = "mobile"; }
        else if (userAgent.contains("iPhone")) { s.name = "iPhone"; s.type = "mobile"; }
        else if (userAgent.matches(".*(Windows|Macintosh|X11).*")) {
            s.name = userAgent.contains("Windows") ? "Windows" : userAgent.contains("Macintosh") ? "Mac" : "Linux";
            s.type = "desktop";
        } else { s.name = userAgent.isEmpty() ? "متصفح" : userAgent.split(" ")[0]; s.type = "web"; }
        sessions.put(s.sid, s);
        return s;
    }
    private static final Pattern ANDROID = Pattern.compile("Android ([\\d.]+); ([^;)]+)");

    public List<Session> sessionsOf(long userId) {
        List<Session> l = new ArrayList<>();
        for (Session s : sessions.values()) if (s.userId == userId) l.add(s);
        return l;
    }

    // ───── presence and privacy ─────

    public boolean online(User u) { return System.currentTimeMillis() - u.lastSeen < ONLINE_MS; }
    /** Whether viewer may see u's online state (online_privacy). */
    public boolean seesPresence(long viewer, User u) {
        return viewer == u.id || "all".equals(u.onlinePrivacy)
                || ("friends".equals(u.onlinePrivacy) && friends.test(viewer, u.id));
    }
    /** u's phone as viewer may see it (show_phone), else null. */
    public String phoneFor(long viewer, User u) { return viewer == u.id || u.showPhone ? u.phone : null; }

    // ───── notifications and push ─────

    public Notif notify(long userId, String type, String title, String body, String url) {
        return notify(userId, type, title, body, url, "");
    }
    /** Adds to the user's inbox and pushes {type, id, title, body, url} to their devices. */
    public Notif notify(long userId, String type, String title, String body, String url, String image) {
        Notif n = new Notif();
        n.id = next("notifs"); n.userId = userId; n.created = System.currentTimeMillis();
        n.type = type; n.title = title; n.body = body; n.url = url; n.image = image;
        notifs.add(n);
        Map<String, String> d = new LinkedHashMap<>();
        d.put("type", type); d.put("id", String.valueOf(n.id));
        d.put("title", title); d.put("body", body); d.put("url", url);
        push(userId, d);
        return n;
    }

    /** Queues an FCM-style data message for each device token the user registered (/update_token). */
    public void push(long userId, Map<String, String> data) {
        for (Session s : sessions.values())
            if (s.userId == userId && s.token != null)
                queues.computeIfAbsent(s.token, t -> new ArrayList<>()).add(new LinkedHashMap<>(data));
    }

    // ───── helpers ─────

    /** UTC "yyyy-MM-dd HH:mm:ss"; null for 0. */
    public static String time(long ms) {
        if (ms <= 0) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static byte[] random(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
    private static String pbkdf2(String p, String salt) {
        try {
            return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(p.toCharArray(), salt.getBytes(), 10000, 256)).getEncoded());
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
