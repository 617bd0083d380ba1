/*
 * Turns link strings and Uris into in-app screens or external apps. open() adds a scheme when none
 * is given. If the link's host is the app's own, it goes to route() in MainActivity, or to the
 * main app when called from the chat popup. Otherwise the APPS table can hand the link to a known
 * network's installed app, and if that doesn't start, a generic view intent takes it. route()
 * picks a MainActivity screen from the first path segment, plus a numeric id where needed, and
 * checks Me.role for admin pages. apply() turns web URLs in a TextView into clickable spans that
 * call open().
 */
package com.elnobex.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import java.util.List;

/**
 * يوجّه الروابط: رابط التطبيق يُفتح داخليّاً، روابط الشبكات المعروفة تُفتح
 * في تطبيقها، وأي رابط آخر يُفتح في المتصفح.
 */
public final class Links {
    private Links() {}

    // نطاق → باقة الأندرويد.
    private static final String[][] APPS = {
        {"facebook.com",   "com.facebook.katana"},
        {"fb.com",         "com.facebook.katana"},
        {"fb.watch",       "com.facebook.katana"},
        {"fb.me",          "com.facebook.katana"},
        {"instagram.com",  "com.instagram.android"},
        {"instagr.am",     "com.instagram.android"},
        {"youtube.com",    "com.google.android.youtube"},
        {"youtu.be",       "com.google.android.youtube"},
        {"tiktok.com",     "com.zhiliaoapp.musically"},
        {"twitter.com",    "com.twitter.android"},
        {"x.com",          "com.twitter.android"},
        {"t.me",           "org.telegram.messenger"},
        {"telegram.me",    "org.telegram.messenger"},
        {"wa.me",          "com.whatsapp"},
        {"whatsapp.com",   "com.whatsapp"},
        {"snapchat.com",   "com.snapchat.android"},
        {"linkedin.com",   "com.linkedin.android"},
        {"pinterest.com",  "com.pinterest"},
        {"maps.google.com","com.google.android.apps.maps"},
        {"maps.app.goo.gl","com.google.android.apps.maps"},
        {"open.spotify.com","com.spotify.music"},
    };

    /** مفاتيح الاستعلام التي قد تحمل المعرّف. */
    private static final String[] ID_KEYS = {
        "user", "user_id", "id", "with", "receiver_id", "sender_id",
        "contact_id", "chat", "chat_id", "friend_id", "to", "uid"
    };

    /** ما باقة الأندرويد لهذا المضيف؟ null لو ليست داخلها. */
    private static String pkgFor(String host) {
        if (host == null) return null;
        String h = host.toLowerCase();
        for (String[] a : APPS) {
            // Matches the exact host or any subdomain, and the first table row that fits wins.
            // Because a dot is required before the domain, a host like "m.x.com" matches "x.com"
            // but "box.com" does not.
            if (h.equals(a[0]) || h.endsWith("." + a[0])) return a[1];
        }
        return null;
    }

    /** هل هذا الرابط يخصّ تطبيقنا؟ */
    public static boolean isOwn(Uri u) {
        if (u == null || u.getHost() == null) return false;
        // Only the host of Net.BASE is compared, ignoring case, so links with another scheme, port
        // or path still count as the app's own when the host matches.
        Uri base = Uri.parse(Net.BASE);
        String bh = base.getHost();
        return bh != null && bh.equalsIgnoreCase(u.getHost());
    }

    private static long idAt(List<String> segs, int i) {
        // An index past the end or a non-numeric segment gives 0. A negative number parses as it
        // stands, which is why callers test id > 0.
        if (segs.size() <= i) return 0;
        try { return Long.parseLong(segs.get(i)); }
        catch (NumberFormatException e) { return 0; }
    }

    /** أول معرّف موجود: داخل المقاطع أولاً ثم في أسماء الاستعلام الشائعة. */
    private static long anyId(List<String> segs, Uri u) {
        // Starts at segment 1, past the route name. For /chat/abc/42, segment 1 gives 0 and
        // segment 2 gives 42, which is returned.
        for (int i = 1; i < segs.size(); i++) {
            long id = idAt(segs, i);
            if (id > 0) return id;
        }
        // Query keys are tried in ID_KEYS order, so "user" wins over "uid" when both are present.
        // A value that fails to parse moves on to the next key.
        for (String k : ID_KEYS) {
            try {
                String v = u.getQueryParameter(k);
                if (v != null) {
                    long id = Long.parseLong(v.trim());
                    if (id > 0) return id;
                }
            } catch (RuntimeException ignored) {}
        }
        return 0;
    }

    /**
     * يوجّه رابطنا إلى الإجراء المطابق.
     * يعيد false إن لم يكن الرابط لنا أو لم يُعرف مساره.
     */
    public static boolean route(MainActivity m, Uri u) {
        // Branches are tried in order and the first match returns true. Heads shared by several
        // branches, such as admin, depend on this order.
        if (!isOwn(u)) return false;
        List<String> segs = u.getPathSegments();
        if (segs.isEmpty()) { m.showHome(); return true; }
        String head = segs.get(0);
        // Parsed once from segment 1 and reused by every id-based branch below. It stays 0 when
        // there is no second segment.
        long id = idAt(segs, 1);

        // ملف شخصي عام — /user/<id> أو /public/<id>
        if (("user".equals(head) || "public".equals(head)) && id > 0) {
            m.showPublic(id);
            return true;
        }
        // منشورات مستخدم — /user_posts/<id>
        if ("user_posts".equals(head) && id > 0) {
            m.showPostsOf(id);
            return true;
        }
        // صفحة تعريف رقمية — landing/product/p/<id>
        if (("landing".equals(head) || "product".equals(head) || "p".equals(head)) && id > 0) {
            m.showLandingLink(id);
            return true;
        }
        // منشور بعينه — /post/<id>
        if ("post".equals(head) && id > 0) {
            m.showPost(id);
            return true;
        }
        // المنشورات — /posts?post=<id>
        if ("posts".equals(head)) {
            long postId = 0;
            try {
                // A missing "post" parameter becomes the string "null" through String.valueOf.
                // Parsing it throws, postId stays 0, and the posts list opens instead.
                postId = Long.parseLong(String.valueOf(u.getQueryParameter("post")));
            } catch (NumberFormatException ignored) {}
            if (postId > 0) m.showPost(postId);
            else m.showPosts(false);
            return true;
        }
        // مهمة خدماتية — /task/<id>
        if ("task".equals(head) && id > 0) {
            m.openServiceTask(id);
            return true;
        }
        // بوابة المزوّد — custom-services/(my-tasks|my-offers)
        if ("custom-services".equals(head)) {
            String sub = segs.size() > 1 ? segs.get(1) : "";
            // my-tasks gives tab 1 and my-offers gives tab 2. A missing or unknown sub-path gives
            // tab 0.
            int tab = "my-tasks".equals(sub) ? 1 : ("my-offers".equals(sub) ? 2 : 0);
            m.openServices(tab);
            return true;
        }
        // المتجر — /shop
        if ("shop".equals(head)) { m.showShop(); return true; }
        // سوق المتاجر — /market
        if ("market".equals(head)) { m.showMarket(); return true; }
        // خطط الباقات
        if ("plans".equals(head)) { m.showPlans(); return true; }
        // ترقية الحساب — /upgrade_page /upgrade /enter_upgrade_code
        if ("upgrade_page".equals(head) || "upgrade".equals(head) || "enter_upgrade_code".equals(head)) {
            m.openSection("upgrade");
            return true;
        }
        // ترقية الحساب ببريدي موب — /baridimob-upgrade
        if ("baridimob-upgrade".equals(head) || "baridimob_upgrade".equals(head)) {
            m.openSection("baridi_upgrade");
            return true;
        }
        // المحفظة — /wallet /deposit-pending
        if ("wallet".equals(head) || "deposit-pending".equals(head) || "deposit_pending".equals(head)) {
            m.openSection("wallet");
            return true;
        }
        // إيداع — /deposit
        if ("deposit".equals(head)) {
            m.openSection("deposit");
            return true;
        }
        // إدارة الشحن — /admin/shipping-management
        if ("admin".equals(head) && segs.size() > 1
                && "shipping-management".equals(segs.get(1))) {
            // Checked before the other /admin branches, so shipping-management never reaches the
            // role checks below.
            m.openSection("shipping");
            return true;
        }
        // طلبات الإيداع (الإدارة) — /admin/requests أو /admin/deposits
        if ("admin".equals(head) && segs.size() > 1
                && ("requests".equals(segs.get(1)) || "deposits".equals(segs.get(1)))) {
            // Only the admin role opens deposit requests. Other users get a toast, but the link
            // still counts as handled.
            if ("admin".equals(Me.role)) m.openSection("admin_deposits");
            else m.toast("ليست لديك صلاحية عرض طلبات الإيداع");
            return true;
        }
        // إدارة الترقيات (مدير/محرّر) — /admin/…
        if ("admin".equals(head) && (segs.size() == 1 || "upgrade_requests".equals(segs.get(1))
                || "upgraded_users".equals(segs.get(1)) || "active_upgrades".equals(segs.get(1))
                || "codes".equals(segs.get(1)) || "grant_upgrade_custom".equals(segs.get(1)))) {
            // Reached for a bare /admin or one of the listed sub-pages. Any other /admin/...
            // sub-path matches no later branch, so route returns false.
            if ("admin".equals(Me.role) || "editor".equals(Me.role)) {
                String s = segs.size() > 1 ? segs.get(1) : "";
                // upgrade_requests maps to "req", codes to "codes" and grant_upgrade_custom to
                // "grant". A bare /admin, upgraded_users and active_upgrades all map to "users".
                m.showAdminUpgrades(m.here(),
                    "upgrade_requests".equals(s) ? "req" : "codes".equals(s) ? "codes"
                    : "grant_upgrade_custom".equals(s) ? "grant" : "users");
            } else m.toast("ليست لديك صلاحية عرض إدارة الترقيات");
            return true;
        }
        // صلاحيات الإدارة (مدير) — /manage_roles
        if ("manage_roles".equals(head)) {
            if ("admin".equals(Me.role)) m.showAdminRoles(m.here(), "team");
            else m.toast("ليست لديك صلاحية إدارة الصلاحيات");
            return true;
        }
        // الأجهزة — /my_devices /devices
        if ("my_devices".equals(head) || "devices".equals(head)) {
            m.showDevices();
            return true;
        }
        // تغيير كلمة المرور — /change_password
        if ("change_password".equals(head)) {
            m.showPassword();
            return true;
        }
        // مسارات اسمية شائعة
        String h = head.toLowerCase();
        if (h.equals("chat") || h.equals("chats") || h.equals("messages") || h.equals("message")
                || h.equals("conversation") || h.equals("inbox") || h.equals("chat_with") || h.equals("direct")) {
            // Falls back to the chat list when neither the path nor the query holds a positive id.
            long peerId = anyId(segs, u);
            if (peerId > 0) m.openChatWith(peerId); else m.showChats(0);
            return true;
        }
        if (h.equals("app_notifications") || h.equals("notif_center") || h.equals("my_notifications")) {
            m.showNotifications(); return true;
        }
        // رقمي الدردشة: 999999998 = إشعارات، 999999999 = رسالة نظام
        if (h.equals("notifications") || h.equals("notification") || h.equals("notifs")) {
            // These heads open a fixed chat id, not the notification screen used by the branch
            // just above.
            m.openChatWith(999999998L); return true;
        }
        if (h.equals("system") || h.equals("announcements") || h.equals("broadcast")) {
            m.openChatWith(999999999L); return true;
        }
        // A top-level /requests lands here. /admin/requests was already taken by the admin branch
        // earlier.
        if (h.equals("friend_requests") || h.equals("requests") || h.equals("friend-requests")) {
            m.showFriendReqs(); return true;
        }
        if (h.equals("dashboard") || h.equals("orders") || h.equals("my_orders")) {
            m.showShop(); return true;
        }
        if (h.equals("home") || h.equals("index")) { m.showHome(); return true; }
        if (h.equals("settings") || h.equals("edit_profile") || h.equals("account")) {
            m.showProfile(); return true;
        }
        // المسار الأصلي المعروف
        if ("profile".equals(head)) {
            // /profile/7 opens the public page of user 7, unless Me.id is 7, in which case the own
            // profile opens. The same happens when there is no id.
            if (id > 0 && id != Me.id) m.showPublic(id); else m.showProfile();
            return true;
        }
        if ("search".equals(head))  { m.showSearch(); return true; }
        if ("friends".equals(head)) { m.showFriendReqs(); return true; }
        // An unknown head leaves the link unhandled, and open() then shows the not-in-app toast.
        return false;
    }

    /**
     * يفتح رابطاً: رابط التطبيق داخليّاً، تطبيقات الشبكات المعروفة في تطبيقها،
     * وغيره في المتصفح.
     */
    public static void open(Context ctx, String raw) {
        if (raw == null || raw.length() == 0) return;
        String url = raw.contains("://") ? raw : ("https://" + raw);
        // Whether the host is the app's own decides between in-app handling and the external
        // branches below.
        Uri u = Uri.parse(url);

        // داخل فقاعة الدردشة: رابط التطبيق → افتح التطبيق الرئيسي.
        if (isOwn(u) && ctx instanceof ChatPopupActivity) {
            ((ChatPopupActivity) ctx).openApp(new Intent(Intent.ACTION_VIEW, u));
            return;
        } else if (isOwn(u)) {
            // An own link from a context that is neither the chat popup nor MainActivity is
            // dropped without any action.
            if (ctx instanceof MainActivity) {
                MainActivity m = (MainActivity) ctx;
                if (route(m, u)) return;       // رابط ذو معنى → رحلة في التطبيق
                m.toast(m.getString(R.string.lc_not_in_app));
            }
            return;
        }

        // افتح في تطبيق الشبكة إن عُرفت باقته
        String pkg = pkgFor(u.getHost());
        // Only hosts found in APPS get a package-targeted intent. All others go straight to the
        // generic intent below.
        if (pkg != null) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, u);
                i.setPackage(pkg);
                // NEW_TASK is needed because ctx may be a non-activity context, which cannot start
                // an activity without it.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                return;
            } catch (android.content.ActivityNotFoundException ignored) {
            } catch (RuntimeException ignored) {}
        }

        // الباقي يُفتح في المتصفح
        try {
            // Reached when no package is known or the targeted app could not be started. Without a
            // package the system chooses the handler, and any failure is silently ignored.
            Intent i = new Intent(Intent.ACTION_VIEW, u);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (RuntimeException ignored) {}
    }

    /**
     * يحوّل روابط الويب الظاهرة في النصّ إلى روابط قابلة للنقر مسطّرة
     * تُفتح عبر open().
     */
    public static void apply(android.widget.TextView tv, int linkColor) {
        CharSequence text = tv.getText();
        // Texts shorter than four characters are left untouched, as is a null text.
        if (text == null || text.length() < 4) return;
        android.text.SpannableString s = new android.text.SpannableString(text);
        // addLinks returns false when it finds no web URL, and the TextView then keeps its
        // original text and movement method.
        if (!android.text.util.Linkify.addLinks(s, android.text.util.Linkify.WEB_URLS)) return;
        int len = s.length();
        for (final URLSpan span : s.getSpans(0, len, URLSpan.class)) {
            int a = s.getSpanStart(span), b = s.getSpanEnd(span);
            // Each URLSpan is swapped for a ClickableSpan over the same range, so taps go through
            // open() and get its routing instead of the span's default handling.
            s.removeSpan(span);
            s.setSpan(new ClickableSpan() {
                @Override public void onClick(View w) { open(w.getContext(), span.getURL()); }
                @Override public void updateDrawState(android.text.TextPaint d) {
                    // The link color comes from passing the paint's linkColor through Theme.bg,
                    // and the underline is forced on.
                    d.setColor(Theme.bg(d.linkColor));
                    d.setUnderlineText(true);            // مسطّر واضح
                }
            }, a, b, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(s);
        // This sets the link color that the TextView copies into the paint's linkColor, which
        // updateDrawState reads.
        tv.setLinkTextColor(linkColor);
        // LinkMovementMethod is what delivers taps to the clickable spans. Without it, onClick
        // would never run.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
