/*
 * Shows another user's public profile, fetched from the public endpoint for uid, and lets the
 * viewer message, call, rate or befriend that user. The constructor builds a fixed top bar over an
 * empty body and calls load(), which shows a skeleton until the first reply arrives. Each reply is
 * kept in data and handed to render(), which rebuilds the body as either a blocked or error state,
 * or a scrolling column of cards: hero, actions, optional details and optional friends.
 * Pull-to-refresh and every friend action end in refresh(), which refetches and re-renders in
 * place, while busy keeps friend requests from overlapping.
 */
package com.elnobex.store;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * الملف العام لمستخدم آخر (/api/n/public/<id>): الصورة والاسم والتقييم والخدمة والموقع،
 * مع المراسلة والمكالمات والصداقة والتقييم ومنشوراته. Kept alive by MainActivity while the user
 * visits other screens from it, so it keeps its state across detach/attach.
 */
public final class PublicUserView extends FrameLayout {

    /**
     * Fixed ARGB colours: PAGE, and WHITE for the online-dot ring, pass through Theme.bg; every
     * other use takes the raw value.
     */
    private static final int PAGE = 0xFFEEF2F7, WHITE = 0xFFFFFFFF, TXT = 0xFF0F172A, MUTED = 0xFF64748B;
    private static final int BORDER = 0xFFE2E8F0, PRI = 0xFF4F46E5, PRI2 = 0xFF7C3AED, BLUE = 0xFF2563EB;
    private static final int GREEN = 0xFF10B981, GOLD = 0xFFF59E0B, RED = 0xFFEF4444;

    private final MainActivity activity;
    /**
     * A value of zero or below means there is no user: load() then shows a not-found state and
     * refresh() does nothing.
     */
    private final long uid;
    private final FrameLayout body;
    /**
     * Stays null until the first successful render, and each render replaces it; the failure path
     * of refresh() calls done() on it so the pull spinner stops.
     */
    private PullRefresh ptr;
    /**
     * Last successful reply from the server, which render() reads; a failed fetch never overwrites
     * it.
     */
    private JSONObject data;
    /**
     * True while a friend request is in flight, so further taps are ignored; it is cleared on both
     * success and failure.
     */
    private boolean busy;

    public PublicUserView(MainActivity a, long userId) {
        super(a);
        activity = a; uid = userId;
        setBackgroundColor(Theme.bg(PAGE));

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(topBar(), new LinearLayout.LayoutParams(-1, dp(60)));
        body = new FrameLayout(a);
        col.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        addView(col, new LayoutParams(-1, -1));
        // The fetch starts as soon as the view is constructed, so the skeleton is visible at once.
        load();
    }

    /** Reloads in place (after a rating or a friend action). */
    public void refresh() {
        // Unlike load(), this keeps the current cards on screen until the reply comes, and a
        // failure only shows a toast instead of replacing the body with an error state.
        if (uid <= 0) return;
        Bg.go(activity,
                () -> Net.get("/api/n/public/" + uid),
                d -> { data = d; render(); },
                m -> { if (ptr != null) ptr.done(); activity.toast(m); });
    }

    /** No inner layers: back goes to MainActivity's trail. */
    public boolean onBack() { return false; }

    private int dp(int v) { return UI.dp(activity, v); }

    private View topBar() {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(14), 0, dp(14), 0);
        FrameLayout back = UI.roundIcon(activity, "ic_back", WHITE, TXT);
        // The horizontal flip mirrors the back icon.
        back.setScaleX(-1);
        back.setContentDescription("رجوع");
        back.setOnClickListener(v -> activity.onBackPressed());
        bar.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView t = UI.start(UI.text(activity, "الملف الشخصي", 17, TXT, true));
        t.setPaddingRelative(dp(12), 0, 0, 0);
        bar.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        return bar;
    }

    private void load() {
        body.removeAllViews();
        // With no valid id, nothing is fetched and the body shows a state with no retry action.
        if (uid <= 0) { body.addView(UI.state(activity, "ic_error", "المستخدم غير موجود", null)); return; }
        body.addView(UI.skeleton(activity, 6), new LayoutParams(-1, -2));
        // On failure the body becomes an error state whose retry calls load() again, which brings
        // the skeleton back first.
        Bg.go(activity,
                () -> Net.get("/api/n/public/" + uid),
                d -> { data = d; render(); },
                m -> { body.removeAllViews(); body.addView(UI.state(activity, "ic_error", m, v -> load()), new LayoutParams(-1, -1)); });
    }

    private void render() {
        // Stops the spinner when this render came from a pull.
        if (ptr != null) ptr.done();
        body.removeAllViews();
        // "blocked": either side blocked the other.
        if ("blocked".equals(data.optString("status"))) {
            body.addView(UI.state(activity, "ic_ban", data.optString("message", "هذا الملف غير متاح"), null));
            return;
        }
        // A reply that is neither blocked nor carries a user object shows the server message, or a
        // fallback, with a retry.
        JSONObject u = data.optJSONObject("user");
        if (u == null) {
            body.addView(UI.state(activity, "ic_error", data.optString("message", "تعذّر تحميل الملف"), v -> load()));
            return;
        }
        ScrollView sv = new ScrollView(activity); sv.setVerticalScrollBarEnabled(false);
        LinearLayout col = new LinearLayout(activity); col.setOrientation(LinearLayout.VERTICAL);
        // The large bottom padding leaves empty space below the last card.
        col.setPadding(dp(14), dp(6), dp(14), dp(90));
        sv.addView(col, new LayoutParams(-1, -2));

        // Cards appear in a fixed order; info() and friends() may return null, and those cards are
        // skipped.
        col.addView(hero(u), cardLp());
        col.addView(actions(u), cardLp());
        View info = info(u);
        if (info != null) col.addView(info, cardLp());
        View fr = friends(u.optJSONArray("friends"));
        if (fr != null) col.addView(fr, cardLp());

        // A new PullRefresh wraps the new ScrollView on every render, and pulling it calls
        // refresh(), which ends in another render.
        ptr = new PullRefresh(activity, sv, sv, () -> refresh());
        body.addView(ptr, new LayoutParams(-1, -1));
        UI.fadeIn(col);
    }

    private static String str(JSONObject o, String k) {
        // A JSON null reads as "".
        String s = o.isNull(k) ? "" : o.optString(k, "");
        // A literal "null" string is also treated as empty, and the rest is trimmed, so "  Sara "
        // becomes "Sara".
        return "null".equals(s) ? "" : s.trim();
    }

    private LinearLayout.LayoutParams cardLp() { return UI.lp(activity, -1, -2, 0, 12); }

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(activity); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(18), dp(18), dp(18), dp(18));
        c.setBackground(UI.boxStroke(activity, WHITE, 22, BORDER, 1));
        c.setElevation(dp(1));
        return c;
    }

    // ── avatar, name, status, rating ──
    private View hero(JSONObject u) {
        LinearLayout c = card();
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        // Kept final so the tap handler below can open the same URL.
        final String img = str(u, "image");

        FrameLayout aw = new FrameLayout(activity);
        FrameLayout ring = new FrameLayout(activity);
        ring.setBackground(UI.gradOval(PRI, PRI2));
        ring.setPadding(dp(3), dp(3), dp(3), dp(3));
        ImageView av = ChatsView.avatar(activity, img, 98);
        ring.addView(av, new FrameLayout.LayoutParams(-1, -1));
        aw.addView(ring, new FrameLayout.LayoutParams(dp(104), dp(104)));
        // The presence dot, like the status line further down, appears only when the reply has an
        // "online" key at all.
        if (u.has("online")) {
            View dot = new View(activity);
            GradientDrawable d = UI.oval(u.optBoolean("online") ? GREEN : 0xFF9CA3AF);
            d.setStroke(dp(3), Theme.bg(WHITE));
            dot.setBackground(d);
            // LEFT is an absolute gravity, so the dot sits at the bottom-left even in
            // right-to-left layouts.
            FrameLayout.LayoutParams dl = new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.BOTTOM | Gravity.LEFT);
            dl.leftMargin = dp(6); dl.bottomMargin = dp(6);
            aw.addView(dot, dl);
        }
        // The avatar opens the full image only when there is an image URL.
        if (img.length() > 0) av.setOnClickListener(v -> activity.showImage(img));
        c.addView(aw, new LinearLayout.LayoutParams(dp(104), dp(104)));

        TextView nm = UI.center(UI.text(activity, str(u, "name"), 19, TXT, true));
        c.addView(nm, UI.lp(activity, -1, -2, 10, 4));

        if (u.has("online")) {
            boolean on = u.optBoolean("online");
            // Online shows the "now" text; a null seconds_ago shows offline; otherwise the elapsed
            // text is used, with -1 passed when the key is missing.
            String st = on ? "متصل الآن" : u.isNull("seconds_ago") ? "غير متصل"
                    : ChatsView.agoText(u.optLong("seconds_ago", -1));
            // An empty elapsed text falls back to the offline label. The online text is green and
            // bold, while other states use the muted colour.
            c.addView(UI.text(activity, st.length() > 0 ? st : "غير متصل", 12, on ? 0xFF16A34A : MUTED, on),
                    UI.lp(activity, -2, -2, 0, 8));
        }

        LinearLayout chips = new LinearLayout(activity);
        chips.setGravity(Gravity.CENTER);
        String svc = str(u, "service_type");
        if (svc.length() > 0) chips.addView(ShopUI.chip(activity, svc, PRI, 0xFFEEF2FF));
        boolean avail = u.optBoolean("is_available");
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-2, -2);
        cl.setMarginStart(dp(6));
        // The start margin is applied only when a service chip already occupies the row, so a lone
        // availability chip stays centred with no gap.
        chips.addView(ShopUI.chip(activity, avail ? "متاح الآن" : "غير متاح",
                avail ? 0xFF059669 : MUTED, avail ? 0xFFECFDF5 : 0xFFF1F5F9), chips.getChildCount() > 0 ? cl : new LinearLayout.LayoutParams(-2, -2));
        c.addView(chips, UI.lp(activity, -1, -2, 0, 10));

        LinearLayout rate = new LinearLayout(activity);
        rate.setGravity(Gravity.CENTER);
        // A null or missing average becomes 0 and is shown as a dash; 4.26 is printed as "4.3",
        // and Locale.US keeps a dot and Latin digits.
        double avg = u.isNull("average_rating") ? 0 : u.optDouble("average_rating", 0);
        rate.addView(UI.text(activity, "★", 16, GOLD, true));
        TextView rv = UI.text(activity, avg > 0 ? String.format(Locale.US, "%.1f", avg) : "—", 15, TXT, true);
        rv.setPaddingRelative(dp(5), 0, dp(5), 0);
        rate.addView(rv);
        // total_ratings reads as 0 when it is absent.
        rate.addView(UI.text(activity, "(" + u.optInt("total_ratings") + " تقييم)", 12, MUTED, false));
        c.addView(rate, new LinearLayout.LayoutParams(-1, -2));
        return c;
    }

    // ── actions ──
    private View actions(JSONObject u) {
        LinearLayout c = card();
        final String name = str(u, "name"), img = str(u, "image");
        // On one's own profile, the message and friend buttons are replaced by a note, and the
        // voice, video, dial and rate tiles are dropped; the posts and location tiles remain.
        final boolean self = uid == Me.id;

        if (self) {
            TextView t = UI.center(UI.text(activity, "هذا ملفك كما يراه الآخرون", 13, MUTED, false));
            c.addView(t, UI.lp(activity, -1, -2, 0, 12));
        } else {
            LinearLayout top = new LinearLayout(activity);
            LinearLayout msg = ShopUI.button(activity, "ic_chat", "مراسلة", ShopUI.brand(activity, 14), WHITE);
            msg.setOnClickListener(v -> activity.openChat(uid, name, img));
            top.addView(msg, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(0, -2, 1);
            fl.setMarginStart(dp(8));
            top.addView(friendButton(u), fl);
            c.addView(top, UI.lp(activity, -1, -2, 0, 10));
        }

        List<View> tiles = new ArrayList<>();
        // Voice and video call tiles are offered only when the server reports the two users as
        // friends.
        boolean friends = "friends".equals(str(u, "friend_status"));
        if (!self && friends) {
            tiles.add(tile("ic_call_net", "صوتية", 0xFF7C3AED, 0xFFF5F3FF,
                    v -> activity.startActivity(CallActivity.outgoing(activity, uid, name, img, false))));
            tiles.add(tile("ic_videocam", "فيديو", 0xFFDB2777, 0xFFFDF2F8,
                    v -> activity.startActivity(CallActivity.outgoing(activity, uid, name, img, true))));
        }
        final String phone = str(u, "phone");
        if (!self && phone.length() > 0) {
            tiles.add(tile("ic_phone", "اتصال", 0xFF059669, 0xFFECFDF5, v -> {
                // startActivity throws when no app handles the dial intent, so the failure becomes
                // a toast instead of a crash.
                try { activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))); }
                catch (Exception e) { activity.toast("تعذّر فتح تطبيق الهاتف"); }
            }));
        }
        if (!self) tiles.add(tile(null, "تقييم", 0xFFB45309, 0xFFFFFBEB, v -> activity.showRate(uid)));
        tiles.add(tile("ic_article", "منشوراته", BLUE, 0xFFEFF6FF, v -> activity.showPostsOf(uid)));
        // Both coordinates are taken as strings and placed into the map query unchanged; the tile
        // appears only when both are non-empty.
        final String lat = str(u, "lat"), lng = str(u, "lng");
        if (lat.length() > 0 && lng.length() > 0) {
            tiles.add(tile("ic_pin", "الموقع", PRI, 0xFFEEF2FF, v -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.google.com/maps?q=" + lat + "," + lng)));
                } catch (Exception e) { activity.toast("تعذّر فتح الخريطة"); }
            }));
        }
        // Four tiles a row; the last row is padded so the tiles keep their width.
        for (int i = 0; i < tiles.size(); i += 4) {
            LinearLayout row = new LinearLayout(activity);
            // With six tiles, the first row holds tiles 0–3, and the second holds tiles 4 and 5
            // plus two empty Views that take the remaining weighted slots.
            for (int k = i; k < i + 4; k++)
                row.addView(k < tiles.size() ? tiles.get(k) : new View(activity), tileLp());
            // Only the rows after the first get a top margin.
            c.addView(row, UI.lp(activity, -1, -2, i > 0 ? 10 : 0, 0));
        }
        return c;
    }

    private LinearLayout.LayoutParams tileLp() {
        // Zero width with weight 1 gives every slot in a row an equal share of the width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.setMargins(dp(3), 0, dp(3), 0);
        return lp;
    }

    /** Icon in a tinted circle over a short label; a null icon shows a star. */
    private View tile(String icon, String label, int fg, int fill, View.OnClickListener click) {
        LinearLayout t = new LinearLayout(activity);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setPadding(0, dp(4), 0, dp(4));
        FrameLayout b = new FrameLayout(activity);
        b.setBackground(UI.oval(fill));
        if (icon != null) b.addView(Icons.image(activity, icon, fg, 20),
                new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        else b.addView(UI.center(UI.text(activity, "★", 18, fg, true)), new FrameLayout.LayoutParams(-1, -1));
        t.addView(b, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView l = UI.center(UI.text(activity, label, 11, TXT, true));
        l.setSingleLine(true);
        t.addView(l, UI.lp(activity, -2, -2, 5, 0));
        // The label doubles as the content description, so screen readers announce the tile.
        t.setContentDescription(label);
        t.setOnClickListener(click);
        UI.press(t);
        return t;
    }

    /**
     * friend_status: none → send a request; sent → cancel it; received → accept
     * (friend_request_id); friends → a plain mark.
     */
    private View friendButton(JSONObject u) {
        String fs = str(u, "friend_status");
        // Reads 0 when the key is absent.
        final long reqId = u.optLong("friend_request_id");
        if ("friends".equals(fs)) {
            LinearLayout b = ShopUI.button(activity, "ic_check", "صديق", UI.boxStroke(activity, 0xFFECFDF5, 14, 0xFFA7F3D0, 1), 0xFF059669);
            // The friends mark only reports the state and reacts to no taps.
            b.setClickable(false);
            return b;
        }
        if ("sent".equals(fs)) {
            LinearLayout b = ShopUI.button(activity, "ic_close", "إلغاء الطلب", UI.boxStroke(activity, 0xFFF1F5F9, 14, BORDER, 1), MUTED);
            b.setOnClickListener(v -> friendAct("/cancel_friend_request/" + uid, "تم إلغاء طلب الصداقة"));
            return b;
        }
        // A received request without a positive id falls through to the add-friend button.
        if ("received".equals(fs) && reqId > 0) {
            LinearLayout b = ShopUI.button(activity, "ic_check", "قبول الطلب", ShopUI.green(activity, 14), WHITE);
            b.setOnClickListener(v -> friendAct("/accept_friend_request/" + reqId, "✅ تم قبول طلب الصداقة بنجاح!"));
            return b;
        }
        // Covers "none", an empty status and any status not matched above.
        LinearLayout b = ShopUI.button(activity, "ic_people", "إضافة صديق", UI.boxStroke(activity, 0xFFEEF2FF, 14, 0xFFC7D2FE, 1), PRI);
        b.setOnClickListener(v -> friendAct("/send_friend_request/" + uid, "✅ تم إرسال طلب الصداقة"));
        return b;
    }

    /** Same reply rule as the friend-request screen: an "error" key (or status error) is a refusal. */
    private void friendAct(final String path, final String done) {
        if (busy) return;
        busy = true;
        Bg.go(activity,
                () -> Net.postFormJson(path, new String[0][]),
                r -> {
                    busy = false;
                    if (r.has("error") || "error".equals(r.optString("status"))) {
                        // The error text is taken from "error" first, then from "message", then
                        // from a generic fallback.
                        activity.toast(r.optString("error", r.optString("message", "حدث خطأ")));
                    } else activity.toast(done);
                    // Refetches after a refusal as well, so the button always reflects the
                    // server's state.
                    refresh();
                },
                m -> { busy = false; activity.toast(m); });
    }

    // ── details ──
    private View info(JSONObject u) {
        LinearLayout c = card();
        String wil = str(u, "wilaya"), bal = str(u, "baladiya");
        // With wilaya "A" and baladiya "B" the text is "A · B"; when only one of them is present,
        // that one is shown alone.
        String place = bal.length() > 0 ? (wil.length() > 0 ? wil + " · " + bal : bal) : wil;
        if (place.length() > 0) c.addView(line("ic_globe", "الولاية", place, null));
        String g = str(u, "gender");
        // Gender is shown only when it is one of the two expected values; anything else is
        // skipped.
        if ("ذكر".equals(g) || "أنثى".equals(g)) c.addView(line("ic_person", "الجنس", g, null));
        final String phone = str(u, "phone");
        // This row becomes tappable and dials the number, with the same toast fallback as the dial
        // tile.
        if (phone.length() > 0) c.addView(line("ic_phone", "الهاتف", UI.ltr(phone), v -> {
            try { activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))); }
            catch (Exception e) { activity.toast("تعذّر فتح تطبيق الهاتف"); }
        }));
        String desc = str(u, "description");
        if (desc.length() > 0) {
            c.addView(UI.start(UI.text(activity, "نبذة", 13, MUTED, true)), UI.lp(activity, -1, -2, 4, 4));
            TextView d = UI.start(UI.text(activity, desc, 14, TXT, false));
            d.setLineSpacing(dp(3), 1);
            c.addView(d, new LinearLayout.LayoutParams(-1, -2));
        }
        // Returns null when no detail was added, and render() then leaves out the card.
        return c.getChildCount() > 0 ? c : null;
    }

    private View line(String icon, String label, String value, View.OnClickListener click) {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(6), 0, dp(6));
        r.addView(Icons.image(activity, icon, PRI, 16));
        TextView l = UI.text(activity, label, 13, MUTED, false);
        l.setPaddingRelative(dp(8), 0, dp(8), 0);
        r.addView(l);
        // The value is coloured blue only when the row has a tap action.
        TextView v = UI.text(activity, value, 14, click != null ? BLUE : TXT, true);
        v.setGravity(Gravity.END);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        // The value takes the remaining width, ellipsized to one line and aligned to the end.
        r.addView(v, new LinearLayout.LayoutParams(0, -2, 1));
        if (click != null) { r.setOnClickListener(click); UI.press(r); }
        return r;
    }

    /** Friends the user lets others see; a tap opens that friend's profile. */
    private View friends(JSONArray a) {
        // An absent or empty friends array produces no card.
        if (a == null || a.length() == 0) return null;
        LinearLayout c = card();
        c.addView(UI.start(UI.text(activity, "الأصدقاء (" + a.length() + ")", 15, TXT, true)), UI.lp(activity, -1, -2, 0, 10));
        HorizontalScrollView hs = new HorizontalScrollView(activity);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        for (int i = 0; i < a.length(); i++) {
            JSONObject f = a.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (f == null) continue;
            final long fid = f.optLong("id");
            LinearLayout it = new LinearLayout(activity);
            it.setOrientation(LinearLayout.VERTICAL);
            it.setGravity(Gravity.CENTER_HORIZONTAL);
            it.addView(ChatsView.avatar(activity, str(f, "image"), 52));
            TextView n = UI.center(UI.text(activity, str(f, "name"), 11, TXT, false));
            n.setSingleLine(true); n.setEllipsize(TextUtils.TruncateAt.END);
            it.addView(n, new LinearLayout.LayoutParams(dp(68), -2));
            // fid reads as 0 when a friend entry has no id.
            it.setOnClickListener(v -> activity.showPublic(fid));
            UI.press(it);
            row.addView(it, new LinearLayout.LayoutParams(dp(72), -2));
        }
        hs.addView(row);
        c.addView(hs, new LinearLayout.LayoutParams(-1, -2));
        return c;
    }
}
