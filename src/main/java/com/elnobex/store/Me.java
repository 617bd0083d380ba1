/*
 * Keeps the signed-in user and the server's session cookies in static fields, mirrored into a
 * private SharedPreferences file. load must be called first, because until then sp is null and
 * persist writes nothing. absorb merges Set-Cookie headers into the cookie map, and cookieHeader
 * joins that map for outgoing requests. setUser and clear change the user fields, and each change
 * is written back.
 */
package com.elnobex.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The logged-in session, persisted across restarts. Auth is a cookie
 * session: the cookies the server sets are mirrored into
 * SharedPreferences and handed back out as a request header.
 */
public final class Me {
    private Me() {}

    private static SharedPreferences sp;
    /**
     * Name-to-value map in insertion order, so the joined header keeps a stable order.
     */
    private static final LinkedHashMap<String, String> cookies = new LinkedHashMap<>();

    public static long id = 0;
    public static String name = "";
    public static String role = "user";
    /**
     * Counts as signed in only with both a positive id and at least one cookie.
     */
    public static boolean in() { return id > 0 && !cookies.isEmpty(); }

    public static void load(Context c) {
        sp = c.getSharedPreferences("kh_session", Context.MODE_PRIVATE);
        id = sp.getLong("id", 0);
        name = sp.getString("name", "");
        role = sp.getString("role", "user");
        cookies.clear();
        String raw = sp.getString("cookies", "");
        if (raw.length() > 0) {
            // Reverses the "k=v; k=v" string that persist saves through cookieHeader; splitting at
            // the first '=' keeps any '=' inside a value.
            for (String pair : raw.split("; ")) {
                int eq = pair.indexOf('=');
                if (eq > 0) cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    public static synchronized String cookieHeader() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** Pick up "Set-Cookie" headers from a response and remember them. */
    public static synchronized void absorb(List<String> setCookieHeaders) {
        if (setCookieHeaders == null) return;
        boolean changed = false;
        for (String raw : setCookieHeaders) {
            int semi = raw.indexOf(';');
            // Only the part before the first ';' holds name=value; "sid=abc; Path=/" gives key sid
            // and value abc.
            String first = semi < 0 ? raw : raw.substring(0, semi);
            int eq = first.indexOf('=');
            if (eq <= 0) continue;
            String k = first.substring(0, eq).trim(), v = first.substring(eq + 1).trim();
            // An empty value, or max-age=0 anywhere in the header, deletes the cookie.
            if (v.length() == 0 || raw.toLowerCase().contains("max-age=0")) {
                cookies.remove(k);
            } else {
                cookies.put(k, v);
            }
            changed = true;
        }
        if (changed) persist();
    }

    public static void setUser(long uid, String username, String r) {
        id = uid; name = username; role = r;
        persist();
    }

    public static synchronized void clear() {
        id = 0; name = ""; role = "user";
        cookies.clear();
        persist();
    }

    private static void persist() {
        if (sp == null) return;
        sp.edit().putLong("id", id).putString("name", name).putString("role", role)
                .putString("cookies", cookieHeader()).apply();
    }
}
