/*
 * Builds a link-preview JSON object for a URL by downloading the page, or a YouTube oEmbed
 * response, and reading its meta tags. fetch is the entry point. It fills default keys, tries
 * YouTube oEmbed, then walks an ordered list of URL and user-agent attempts through download and
 * metas under one 22-second deadline, keeping the first title, description and image it finds. For
 * Facebook hosts it first follows redirects by hand in resolveRedirect and adds m. and mbasic.
 * variants, and it gathers a numeric id or profile image from page HTML. After the loop, fbProfile
 * decides whether the link is a profile and supplies fallback image and title values.
 */
package com.elnobex.store;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Link-preview metadata scraper (no WebView). Handles YouTube (oEmbed title and thumbnail),
 * Facebook (crawler user agents with m./mbasic. fallbacks), and any generic page
 * (OpenGraph / Twitter / title meta tags).
 * Returns {status,kind,title,description,image,site,video} plus "profile" for Facebook profiles.
 */
public final class LinkScrape {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private LinkScrape() {}

    /**
     * fetch pairs these user agents with URLs in the order crawler, bot, then mobile browser.
     */
    private static final String UA_FB = "facebookexternalhit/1.1 (+http://www.facebook.com/externalhit_uatext.php)";
    private static final String UA_TG = "TelegramBot (like TwitterBot)";
    private static final String UA_CH =
        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    /**
     * The tag ends at the first '>', even when that character sits inside a quoted attribute
     * value.
     */
    private static final Pattern META  = Pattern.compile("<meta\\s+[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern KEY   = Pattern.compile("(?:property|name)\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern VAL   = Pattern.compile("content\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The match is lazy and DOTALL, so a title that spans several lines is captured only up to the
     * first closing tag.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The host is not anchored, and group 1 is the 11-character id; for example
     * "m.youtube.com/shorts/ABCDEFGHIJK" yields "ABCDEFGHIJK".
     */
    private static final Pattern YT    = Pattern.compile("(?:youtu\\.be/|youtube\\.com/(?:watch\\?v=|shorts/|embed/|live/))([\\w-]{11})");

    // Page titles of login walls rather than real content.
    private static final String[] GENERIC = {"facebook", "log in or sign up", "log into facebook", "instagram", "login • instagram"};

    private static boolean isGeneric(String t) {
        // Input must be non-null; fetch passes firstNonEmpty results, which are never null.
        String s = t.toLowerCase().trim();
        for (String g : GENERIC) {
            // Both prefix checks accept a hyphen or an en dash and do not depend on g.
            if (s.equals(g) || s.startsWith("facebook - log in") || s.startsWith("facebook – log in")) return true;
        }
        return false;
    }

    private static String clean(String s) {
        if (s == null) return "";
        // Html.fromHtml decodes entities and drops tags, and a null input becomes "", so callers
        // always get a string.
        return Html.fromHtml(s).toString().trim();
    }

    /** Returns {html, finalUrl, contentType}. */
    private static String[] download(String url, String ua, int maxBytes) throws Exception {
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", ua);
            conn.setRequestProperty("Accept-Language", "ar,en;q=0.8");
            conn.setRequestProperty("Accept", "text/html,application/json;q=0.9,*/*;q=0.5");
            // A status of 400 or above throws, and fetch treats the throw as a failed attempt and
            // moves to the next one.
            int code = conn.getResponseCode();
            if (code >= 400) throw new IOException("http " + code);
            String ct = conn.getContentType() == null ? "" : conn.getContentType();
            // This is read after the response, so it reflects where followed redirects ended;
            // fetch resolves relative image URLs against it.
            String finalUrl = conn.getURL().toString();
            // For image responses the body is skipped, and fetch uses finalUrl itself as the
            // preview image.
            if (ct.toLowerCase().startsWith("image/")) {
                return new String[]{"", finalUrl, ct};
            }
            String charset = "UTF-8";
            int i = ct.toLowerCase().indexOf("charset=");
            // Everything after "charset=" is used with quotes removed; for example 'text/html;
            // charset="ISO-8859-1"' gives ISO-8859-1.
            if (i >= 0) charset = ct.substring(i + 8).replace("\"", "").trim();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The size is checked before each write, so up to 8191 bytes past maxBytes can be
            // kept; with full reads and maxBytes 100000, reading stops at 106496.
            while ((n = in.read(buf)) > 0 && bo.size() < maxBytes) {
                bo.write(buf, 0, n);
            }
            in.close();
            String html;
            // If the charset name is unsupported, the bytes are decoded as UTF-8 instead.
            try { html = new String(bo.toByteArray(), charset); }
            catch (UnsupportedEncodingException e) { html = new String(bo.toByteArray(), "UTF-8"); }
            return new String[]{html, finalUrl, ct};
        } finally {
            // Runs on success and on every exception path, including the early image return.
            conn.disconnect();
        }
    }

    /**
     * The value is in group 2 when double-quoted and group 3 when single-quoted; unquoted values
     * do not match.
     */
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", Pattern.DOTALL);

    private static HashMap<String, String> metas(String html) {
        HashMap<String, String> map = new HashMap<>();
        // Find each "<meta ...>" tag, then pull out its key/content attributes individually,
        // in whatever order they appear.
        Matcher m = META.matcher(html);
        while (m.find()) {
            String tag = m.group();
            Matcher am = ATTR.matcher(tag);
            String k = null, v = null;
            while (am.find()) {
                String name = am.group(1).toLowerCase();
                String val = am.group(2) != null ? am.group(2) : am.group(3);
                // Only the first property or name attribute in a tag counts, lowercased so
                // "OG:Title" equals "og:title"; a later content attribute replaces an earlier one.
                if (name.equals("property") || name.equals("name")) { if (k == null) k = val.toLowerCase(); }
                else if (name.equals("content")) v = val;
            }
            // The first occurrence of a key wins, and tags lacking a key or content are skipped.
            if (k != null && v != null && !map.containsKey(k)) map.put(k, clean(v));
        }
        Matcher t = TITLE.matcher(html);
        // _title is put after the meta loop, so it replaces any meta tag keyed "_title".
        if (t.find()) map.put("_title", clean(t.group(1)));
        return map;
    }

    /**
     * Keys are checked in order and the first present non-empty value is returned, else ""; for
     * example an empty og:title with twitter:title "X" gives "X".
     */
    private static String firstNonEmpty(HashMap<String, String> m, String... keys) {
        for (String k : keys) {
            String v = m.get(k);
            if (v != null && v.length() > 0) return v;
        }
        return "";
    }

    private static String resolveRedirect(String url) {
        // Follows at most six hops with automatic redirects off, so each Location can be inspected
        // before it is taken.
        for (int i = 0; i < 6; i++) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try {
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestProperty("User-Agent", UA_CH);
                    int code = conn.getResponseCode();
                    String loc = conn.getHeaderField("Location");
                    if (code >= 300 && code < 400 && loc != null) {
                        // A relative Location is resolved against the current URL.
                        String next = new URL(new URL(url), loc).toString();
                        // A login hop is replaced by its decoded "next" target when that target
                        // starts with http; otherwise the URL before the login hop is returned.
                        if (next.contains("/login")) {
                            String q = Uri.parse(next).getQueryParameter("next");
                            if (q != null && q.startsWith("http")) next = q;
                            else return url;
                        }
                        url = next;
                    } else {
                        // A non-redirect status or a missing Location ends the walk at the current
                        // URL.
                        return url;
                    }
                } finally { conn.disconnect(); }
            } catch (Exception e) {
                // Any network or parse error returns the last URL reached, so fetch never fails
                // here.
                return url;
            }
        }
        return url;
    }

    /** Pull a Facebook profile slug if the URL clearly points at a profile (no exceptions). */
    public static String fbProfile(String raw) {
        // The host is not checked; fetch calls this only for Facebook hosts.
        try {
            Uri u = Uri.parse(raw);
            List<String> segs = u.getPathSegments();
            // For a single path segment, profile.php yields its id query value, reserved words
            // yield null, and anything else is the slug; for example "/some.name" gives
            // "some.name".
            if (segs.size() == 1) {
                String s = segs.get(0);
                if (s.equals("profile.php")) {
                    String id = u.getQueryParameter("id");
                    return (id != null && id.length() > 0) ? id : null;
                }
                String[] reserved = {"share","watch","reel","reels","login","groups","events","marketplace","stories","photo","photos","permalink.php","story.php","video","videos","hashtag","pages","plugins","dialog","sharer"};
                for (String r : reserved) {
                    if (r.equalsIgnoreCase(s)) return null;
                }
                return s;
            }
            // "/people/Name/12345" yields the third segment, "12345".
            if (segs.size() == 3 && segs.get(0).equals("people")) {
                return segs.get(2);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    /**
     * Each alternative captures an id of five or more digits, into group 1, 2 or 3 respectively.
     */
    private static final Pattern FB_ID = Pattern.compile(
        "fb://(?:profile|page|user)/(?:\\?id=)?(\\d{5,})|\"(?:userID|entity_id|profile_id|pageID)\"\\s*:\\s*\"(\\d{5,})\"|profile_id=(\\d{5,})");
    private static final Pattern IMG_TAG = Pattern.compile("<img\\s+[^>]*>", Pattern.CASE_INSENSITIVE);

    public static JSONObject fetch(String query) throws Exception {
        String url = query;
        if (!url.contains("://")) url = "https://" + url;
        // A malformed URL throws to the caller before any output exists.
        URL parsed = new URL(url);
        String host = parsed.getHost();
        if (host.startsWith("www.")) host = host.substring(4);

        // Defaults make every key present even when all attempts fail, and status stays "success"
        // either way.
        JSONObject out = new JSONObject();
        out.put("status", "success");
        out.put("kind", "web");
        out.put("title", "");
        out.put("description", "");
        out.put("image", "");
        out.put("site", host);
        out.put("video", false);

        // ---- YouTube: oEmbed title + thumbnail ----
        Matcher mm = YT.matcher(url);
        if (mm.find()) {
            String vid = mm.group(1);
            out.put("video", true);
            // The thumbnail is set from the id alone, before and regardless of oEmbed.
            out.put("image", "https://img.youtube.com/vi/" + vid + "/hqdefault.jpg");
            try {
                String oe = download("https://www.youtube.com/oembed?format=json&url="
                        + URLEncoder.encode(url, "UTF-8"), UA_CH, 100000)[0];
                JSONObject j = new JSONObject(oe);
                out.put("title", j.optString("title"));
                out.put("description", j.optString("author_name"));
            } catch (Exception ignored) {}
            // Without an oEmbed title, scraping continues; because image is already set, the loop
            // below never takes its image return for this link.
            if (out.optString("title").length() > 0) return out;
        }

        boolean isFb = host.toLowerCase().contains("facebook.com") || host.toLowerCase().equals("fb.watch")
                || host.toLowerCase().equals("fb.me") || host.toLowerCase().contains("fb.com");

        String fetchUrl = url;
        if (isFb) {
            // Redirects are resolved by hand only for Facebook hosts.
            fetchUrl = resolveRedirect(url);
        }

        ArrayList<String[]> tries = new ArrayList<>();
        tries.add(new String[]{fetchUrl, UA_FB});
        tries.add(new String[]{fetchUrl, UA_TG});
        tries.add(new String[]{fetchUrl, UA_CH});
        // If the redirect walk changed the URL, the original is also tried with the crawler agent.
        if (!fetchUrl.equals(url)) tries.add(new String[]{url, UA_FB});
        if (isFb) {
            String m = fetchUrl.replaceFirst("://(www\\.|web\\.)?facebook\\.com", "://m.facebook.com");
            String b = fetchUrl.replaceFirst("://(www\\.|web\\.|m\\.)?facebook\\.com", "://mbasic.facebook.com");
            if (!m.equals(fetchUrl)) { tries.add(new String[]{m, UA_FB}); tries.add(new String[]{m, UA_CH}); }
            if (!b.equals(fetchUrl)) { tries.add(new String[]{b, UA_CH}); tries.add(new String[]{b, UA_TG}); }
        }

        String profilePic = "";
        String fbUserId = "";
        // The deadline is checked only before each attempt starts, so an attempt begun near it can
        // still run up to its 8-second timeouts.
        long deadline = System.currentTimeMillis() + 22000L;
        for (int i = 0; i < tries.size() && System.currentTimeMillis() <= deadline; i++) {
            try {
                String[] res;
                try {
                    res = download(tries.get(i)[0], tries.get(i)[1], 600000);
                } catch (Exception e) { continue; }
                String ct = res[2];
                // An image response makes its final URL the preview, and fetch returns at once.
                if (ct.toLowerCase().startsWith("image/")) {
                    out.put("image", res[1]);
                    return out;
                }
                HashMap<String, String> m = metas(res[0]);
                String gtitle = firstNonEmpty(m, "og:title", "twitter:title", "_title");
                String gimage = firstNonEmpty(m, "og:image", "og:image:secure_url", "og:image:url", "twitter:image", "twitter:image:src");

                if (isFb) {
                    // The first id found in any attempt is kept, and later attempts do not replace
                    // it.
                    if (fbUserId.length() == 0) {
                        Matcher idm = FB_ID.matcher(res[0]);
                        if (idm.find()) {
                            if (idm.group(1) != null) fbUserId = idm.group(1);
                            else if (idm.group(2) != null) fbUserId = idm.group(2);
                            else fbUserId = idm.group(3);
                        }
                    }
                    if (profilePic.length() == 0) {
                        Matcher tm = IMG_TAG.matcher(res[0]);
                        while (tm.find()) {
                            String tag = tm.group();
                            String low = tag.toLowerCase();
                            // An img tag qualifies if its lowercase form contains "profile" or it
                            // contains the Arabic text here, and only a double-quoted src is read.
                            if (low.contains("profile") || tag.contains("الملف الشخصي") || low.contains("profile_pic")) {
                                Matcher sm = Pattern.compile("src\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE).matcher(tag);
                                if (sm.find()) {
                                    profilePic = clean(sm.group(1));
                                    break;
                                }
                            }
                        }
                    }
                }

                if (isGeneric(gtitle)) gtitle = "";
                // Facebook id and picture findings from this attempt are kept even when it is
                // skipped here.
                if (gtitle.length() == 0 && gimage.length() == 0) continue;
                // The first non-empty title wins and is cut to 160 characters; descriptions are
                // cut to 260.
                if (out.optString("title").length() == 0 && gtitle.length() > 0) {
                    if (gtitle.length() > 160) gtitle = gtitle.substring(0, 160);
                    out.put("title", gtitle);
                }
                String desc = firstNonEmpty(m, "og:description", "twitter:description", "description");
                if (out.optString("description").length() == 0 && desc.length() > 0) {
                    if (desc.length() > 260) desc = desc.substring(0, 260);
                    out.put("description", desc);
                }
                String site = firstNonEmpty(m, "og:site_name");
                // Unlike title and description, a later attempt's site name replaces an earlier
                // one, cut to 40 characters.
                if (site.length() > 0) {
                    if (site.length() > 40) site = site.substring(0, 40);
                    out.put("site", site);
                }
                if (firstNonEmpty(m, "og:type").toLowerCase().startsWith("video")
                        || m.containsKey("og:video") || m.containsKey("og:video:url")) {
                    out.put("video", true);
                }
                // Keep trying other sources until one yields an image.
                if (gimage.length() == 0 || out.optString("image").length() != 0) continue;
                try { gimage = new URL(new URL(res[1]), gimage).toString(); } catch (Exception ignored) {}
                out.put("image", gimage);
                return out;
            } catch (Exception e) { continue; }
        }

        if (isFb) {
            // The slug is read from the resolved URL first and from the original URL second.
            String slug = fbProfile(fetchUrl);
            if (slug == null) slug = fbProfile(url);
            if (slug != null) {
                // Mark the link as a profile rather than a video.
                out.put("video", false);
                out.put("profile", true);
                // Fallback order: a scraped absolute picture, then a graph URL built from the
                // numeric id, then one built from the URL-encoded slug.
                if (out.optString("image").length() == 0) {
                    if (profilePic.startsWith("http")) {
                        out.put("image", profilePic);
                    } else if (fbUserId.length() > 0) {
                        out.put("image", "https://graph.facebook.com/" + fbUserId + "/picture?type=large&width=480&height=480");
                    } else {
                        out.put("image", "https://graph.facebook.com/" + URLEncoder.encode(slug, "UTF-8") + "/picture?type=large&width=480&height=480");
                    }
                }
                // The slug stands in as the title when no page gave one.
                if (out.optString("title").length() == 0) out.put("title", slug);
            }
        }
        // The result may hold only the defaults when nothing could be scraped.
        return out;
    }
}
