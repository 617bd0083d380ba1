/*
 * Builds the services screen: a verification gate, then three tabs (the market, the user's own
 * tasks and the user's sent offers), plus a room view for a single task with its offer threads.
 * The constructor builds the header, the tab row and a pull-to-refresh scroll area, then calls
 * reload. reload fetches the status: an approved status leads to showTab, and any other status
 * leads to drawVerify. showTab fetches one list through get. openRoom fetches one task through
 * loadRoom and starts the 8-second poll. Every screen clears and refills the shared body
 * container. roomId, tab, soft and anim are shared state that the callbacks check so that late
 * responses are dropped instead of drawn over the wrong screen.
 */
package com.elnobex.store;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * شاشة «خدمات»: سوق + طلباتي + عروضي.
 */
public final class ServicesView extends FrameLayout implements ShopUI.Screen {
    /**
     * Request code passed with the identity-image chooser that drawVerify starts. It is public so
     * that code outside this view can match the returned result. onPicked is the public entry that
     * receives the chosen image URI.
     */
    public static final int REQ_ID = 7421;
    /**
     * ARGB colour constants used by all drawing helpers. Some uses pass through Theme.bg or
     * Theme.fg, but most gradients, boxes and pills take them unchanged.
     */
    private static final int PAGE = 0xFFF4F6FB, DARK = 0xFF0F172A, DARK2 = 0xFF1E1B4B, WHITE = 0xFFFFFFFF;
    private static final int PRIMARY = 0xFF4F46E5, PRIMARY2 = 0xFF6366F1, WARN = 0xFFF59E0B, WARN_D = 0xFFB45309;
    private static final int OK = 0xFF10B981, OK_D = 0xFF059669, BAD = 0xFFEF4444, GREY = 0xFFF1F5F9;
    private static final int LINE = 0xFFE8ECF8, MUTED = 0xFF64748B, TEXT = 0xFF1E293B, CHATBG = 0xFFF9FBFF;
    private static final int SOFT = 0xFFEEF2FF, OK_L = 0xFFECFDF5, WARN_L = 0xFFFEF3C7, BAD_L = 0xFFFEF2F2;
    /**
     * Parallel arrays indexed by tab number. Index 0 is the market, 1 is my tasks and 2 is my
     * offers, which matches the dispatch in showTab and the tab checks inside each list callback.
     */
    private static final String[] TAB_KEYS = {"sv_tab_market", "sv_tab_mine", "sv_tab_offers"};
    private static final String[] TAB_ICONS = {"ic_radar", "ic_clipboard", "ic_send_plane"};

    /**
     * The owning activity supplies the context and is also used for toasts, dialer and chooser
     * intents, chat, public profiles and the final back navigation.
     */
    private final MainActivity a;
    /**
     * body is the one content container. The skeleton, the error state, the verify form, the tab
     * lists and the room all clear it and draw into it.
     */
    private final LinearLayout tabsRow, body;
    private final LinearLayout[] tabs = new LinearLayout[3];
    /**
     * top holds the plus button. It is toggled between VISIBLE and INVISIBLE, never GONE, so its
     * 42dp slot stays reserved and the weighted title keeps the same width and centring.
     */
    private final FrameLayout top;
    private final TextView topTitle;
    private final ScrollView scroll;
    /**
     * Holds the identity image read by onPicked until a successful registration clears it.
     * drawVerify reads it both for its button label and for the check before sending.
     */
    private byte[] idBytes;
    /**
     * Recreated by every drawVerify. onPicked updates it only when a form has been drawn, so the
     * label can be null before that.
     */
    private TextView idBtnLabel;

    /**
     * Builds the fixed chrome once, then hands control to reload. The tab row and the plus button
     * stay hidden until a status response says "approved".
     */
    public ServicesView(MainActivity a) {
        super(a); this.a = a;
        setBackgroundColor(Theme.bg(PAGE));
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT in both directions, so the vertical root fills the whole view.
        addView(root, new LayoutParams(-1, -1));

        // الرأس
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackground(UI.grad(a, DARK, DARK2, 0));
        head.setElevation(dp(4));
        head.setPadding(dp(10), dp(9), dp(10), dp(9));
        // The back icon goes through onBack, so it first leaves an open room before leaving the
        // screen.
        FrameLayout back = UI.roundIcon(a, "ic_back", 0x1fffffff, WHITE);
        back.setContentDescription(translate("sv_back"));
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onBack(); } });
        head.addView(back, UI.lp(a, 42, 42));
        topTitle = UI.center(txt(translate("sv_title"), 16, WHITE, true));
        head.addView(topTitle, new LinearLayout.LayoutParams(0, -2, 1));
        top = new FrameLayout(a);
        View plus = UI.roundIcon(a, "ic_add_circle", 0x1fffffff, WHITE);
        plus.setContentDescription(translate("sv_new_title"));
        plus.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { newDialog(); } });
        top.addView(plus, new FrameLayout.LayoutParams(-1, -1));
        // Hidden until reload or showTab confirms the approved state. Non-approved users cannot
        // create tasks from the header.
        top.setVisibility(View.INVISIBLE);
        head.addView(top, UI.lp(a, 42, 42));
        root.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // شريط التبويبات
        tabsRow = new LinearLayout(a);
        tabsRow.setPadding(dp(10), dp(8), dp(10), dp(8));
        tabsRow.setBackgroundColor(Theme.bg(WHITE));
        // Each tab button holds exactly two children: the icon first, then the label. paintTabs
        // depends on that order when it casts getChildAt(0) to ImageView and getChildAt(1) to
        // TextView.
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            LinearLayout b = new LinearLayout(a); b.setGravity(Gravity.CENTER); b.setPadding(dp(4), dp(10), dp(4), dp(10));
            b.addView(Icons.image(a, TAB_ICONS[i], MUTED, 16));
            TextView t = txt(translate(TAB_KEYS[i]), 13, MUTED, true);
            t.setPaddingRelative(dp(6), 0, 0, 0);
            b.addView(t);
            UI.press(b);
            // Taps are ignored unless the latest status was "approved". The check compares against
            // the field state, which starts as "" and so is never null.
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (state.equals("approved")) showTab(idx); } });
            tabs[i] = b;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins(dp(3), 0, dp(3), 0);
            tabsRow.addView(b, lp);
        }
        // Starts as GONE, so the tab row takes no space on the verification screen. reload and
        // showTab make it visible.
        tabsRow.setVisibility(View.GONE);
        root.addView(tabsRow, new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(14), dp(14), dp(14), dp(40));
        scroll.addView(body, new LayoutParams(-1, -2));
        // Assigns the ptr field, which is declared further down the class. A pull gesture runs
        // refresh.
        ptr = new PullRefresh(a, scroll, scroll, new Runnable() { public void run() { refresh(); } });
        // A height of 0 with weight 1 makes the pull-to-refresh area fill all the space left below
        // the header and the tab row.
        root.addView(ptr, new LinearLayout.LayoutParams(-1, 0, 1));
        // The first status request. It must come after ptr is assigned, because both outcomes of
        // get call ptr.done().
        reload();
    }
    /**
     * Looks up a localized string by key through ShopUI.s. Every user-visible label in this view
     * goes through it.
     */
    private String translate(String k) { return ShopUI.s(a, k); }

    private int dp(int v) { return UI.dp(a, v); }
    private TextView txt(String s, int sp, int c, boolean bold) { return UI.text(a, s, sp, c, bold); }

    /**
     * wila is the market filter: null before the first market response, then "all" or a wilaya
     * value taken from the server. state is the last status string, "" until the first fetch
     * finishes.
     */
    private String wila = null, state = "";
    /**
     * The selected tab index. It survives while a room is open, so closeRoom and pull refresh
     * return to it.
     */
    private int tab;
    /**
     * A task id requested through openTask before the status is known. -1 means none. reload uses
     * it only when it is positive and the state is approved, and then resets it.
     */
    private long pendingRoom = -1;
    /**
     * Only records the index. The tab is shown at the next showTab, which reload calls once
     * approved.
     */
    public void openTab(int t) { tab = t; }
    /** يفتح غرفة طلب بعينه بعد التحقّق من الحالة */
    public void openTask(long id) { pendingRoom = id; }
    /**
     * -1 means no room is open. A value of 0 or more is the open task id and steers onBack,
     * refresh, the poll and the stale-response checks in every load callback.
     */
    private long roomId = -1;
    /**
     * The radar mode, one of "off", "wilaya" or "all". Each market response overwrites it, and
     * setRadar changes it ahead of the server reply.
     */
    private String radar = "wilaya";
    private final Handler handler_ = new Handler(Looper.getMainLooper());
    /** تحديث صامت بالسحب: لا نمسح الشاشة بسكلتون */
    private boolean soft;
    private String roomSig = "";
    /**
     * Running index for the staggered entrance animations. showTab, openRoom and drawRoom reset it
     * to 0 so the first card of each screen appears without delay.
     */
    private int anim;
    // استطلاع الغرفة المفتوحة كل 8 ثوانٍ
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // The poll re-posts itself only while a room is open. Closing the room through showTab
            // or reload removes it. openRoom posts the first run 8000 ms after opening.
            if (roomId >= 0) { loadRoom(false); handler_.postDelayed(this, 8000); }
        }
    };

    /**
     * Stops the room poll when the view leaves the window. Otherwise the main-thread handler would
     * keep firing loadRoom for a screen that is no longer shown.
     */
    @Override protected void onDetachedFromWindow() { handler_.removeCallbacks(poll); super.onDetachedFromWindow(); }

    @Override
    public boolean onBack() {
        if (roomId >= 0) { closeRoom(); return true; }
        a.backOrHome(); return true;
    }

    private void setTitle(String t) { topTitle.setText(t); }

    private PullRefresh ptr;
    /**
     * Replaces the body with a 4-row skeleton. During a pull refresh (soft set) the old content
     * stays until the response redraws it, so the list does not flash.
     */
    private void busy() {
        if (soft) return;
        body.removeAllViews();
        body.addView(UI.skeleton(a, 4), new LinearLayout.LayoutParams(-1, -2));
    }
    /**
     * GET through Bg.go and Net.get. Both outcomes clear soft and end the pull indicator. Success
     * forwards the parsed object to ok. A failure shows an error state whose tap runs reload,
     * unless an already drawn room is open.
     */
    private void get(final String url, final Bg.Ok<JSONObject> ok) {
        Bg.go(a, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.get(url); }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject o) { soft = false; ptr.done(); ok.ok(o); }
        }, new Bg.Fail() {
            public void fail(String m) {
                soft = false; ptr.done();
                // فشل تحديث الغرفة والشاشة فيها بيانات → لا نمسحها
                if (roomId >= 0 && roomSig.length() > 0 && body.getChildCount() > 0) return;
                body.removeAllViews();
                body.addView(UI.state(a, "ic_error", m, new OnClickListener() { public void onClick(View v) { reload(); } }));
            }
        });
    }
    /**
     * Form POST through Net.postFormJson. done runs only when ShopUI.ok accepts the reply;
     * otherwise the server's "message" is toasted, or "error" if it is missing. Unlike get, it
     * never touches soft, ptr or body.
     */
    private void post(final String url, final String[][] kv, final Runnable done) {
        Bg.go(a, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.postFormJson(url, kv); }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject o) {
                if (ShopUI.ok(o)) done.run();
                else a.toast(o.optString("message", "error"));
            }
        }, new Bg.Fail() {
            public void fail(String m) { a.toast(m); }
        });
    }

    // ================= أدوات بصرية مشتركة =================
    private static String nice(String d) {
        if (d == null || d.length() < 10) return "";
        String s = d.replace('T', ' ');
        return s.length() > 16 ? s.substring(0, 16) : s;
    }
    private LinearLayout row() { LinearLayout r = new LinearLayout(a); r.setGravity(Gravity.CENTER_VERTICAL); return r; }
    /**
     * An empty view that callers add with weight 1 as a flexible spacer, pushing the views after
     * it to the far end of a row.
     */
    private View grow() { return new View(a); }
    /**
     * Treats null, the empty string and the literal text "null" as absent. The phone numbers,
     * names and prices read with optString are all checked through it.
     */
    private static boolean has(String s) { return s != null && s.length() > 0 && !"null".equals(s); }

    /**
     * Fades the view in and slides it up from 16dp. The start delay is 55 ms per index, capped at
     * index 8: index 3 waits 165 ms, and every index from 8 up waits 440 ms.
     */
    private void enter(final View v, int i) {
        v.setAlpha(0f); v.setTranslationY(dp(16));
        v.animate().alpha(1f).translationY(0).setStartDelay(Math.min(i, 8) * 55L).setDuration(300)
            .setInterpolator(new DecelerateInterpolator()).start();
    }
    /**
     * Loops a scale to 1.16 and a fade to 0.65 over 900 ms, reversing forever. The animators start
     * on attach and are cancelled on detach, for example when body.removeAllViews drops the card.
     * Call it before the view's tree is attached, or the attach callback never fires and nothing
     * runs.
     */
    private void pulse(View v) {
        final ObjectAnimator sx = ObjectAnimator.ofFloat(v, View.SCALE_X, 1f, 1.16f);
        final ObjectAnimator sy = ObjectAnimator.ofFloat(v, View.SCALE_Y, 1f, 1.16f);
        final ObjectAnimator al = ObjectAnimator.ofFloat(v, View.ALPHA, 1f, 0.65f);
        for (ObjectAnimator o : new ObjectAnimator[]{sx, sy, al}) {
            o.setDuration(900); o.setRepeatCount(ValueAnimator.INFINITE); o.setRepeatMode(ValueAnimator.REVERSE);
        }
        v.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View vv) { sx.start(); sy.start(); al.start(); }
            public void onViewDetachedFromWindow(View vv) { sx.cancel(); sy.cancel(); al.cancel(); }
        });
    }
    /**
     * A white rounded card with a 1px outline. Clipping to the outline makes child backgrounds,
     * such as the dark header in drawRoom and the grey thread header, follow the rounded corners.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(a); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(UI.boxStroke(a, WHITE, 20, LINE, 1));
        c.setClipToOutline(true); c.setElevation(dp(1)); return c;
    }
    /**
     * Full-width, wrap-height params with a top margin given in dp. The parameter shadows only the
     * name: dp(dp) still calls the method, because Java keeps method and variable names apart.
     */
    private LinearLayout.LayoutParams gap(int dp) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(dp); return lp; }

    /**
     * Rounded label chip. With a null icon the text gets no start padding, so text-only pills keep
     * even insets.
     */
    private View pill(final String icon, final String text, int tint, int bg) {
        LinearLayout p = new LinearLayout(a); p.setGravity(Gravity.CENTER_VERTICAL);
        p.setBackground(UI.box(a, bg, 20));
        p.setPadding(dp(10), dp(4), dp(10), dp(4));
        if (icon != null) p.addView(Icons.image(a, icon, tint, 12));
        TextView t = txt(text, 11, tint, true);
        t.setPaddingRelative(icon != null ? dp(5) : 0, 0, 0, 0);
        p.addView(t);
        return p;
    }
    /**
     * Gradient action button with an optional leading icon. It takes already translated text,
     * while the icon-only buttons below take translation keys.
     */
    private LinearLayout gbtn(String icon, String label, int c1, int c2, OnClickListener click) {
        LinearLayout b = new LinearLayout(a); b.setGravity(Gravity.CENTER);
        b.setBackground(UI.grad(a, c1, c2, 12));
        b.setPadding(dp(14), dp(11), dp(14), dp(11));
        if (icon != null) b.addView(Icons.image(a, icon, WHITE, 16));
        TextView t = txt(label, 13, WHITE, true);
        t.setPaddingRelative(icon != null ? dp(6) : 0, 0, 0, 0);
        b.addView(t);
        b.setOnClickListener(click);
        UI.press(b);
        return b;
    }
    /**
     * Icon-only gradient button. label is a translation key, used only as the content description
     * for accessibility services.
     */
    private View igbtn(String icon, int c1, int c2, String label, OnClickListener click) {
        FrameLayout f = new FrameLayout(a);
        f.setContentDescription(translate(label));
        f.setBackground(UI.grad(a, c1, c2, 12));
        f.addView(Icons.image(a, icon, WHITE, 20), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        f.setOnClickListener(click);
        UI.press(f);
        return f;
    }
    /**
     * Transparent button whose outline keeps the tint's RGB at alpha 0x55. For example, BAD
     * (0xFFEF4444) gives a 0x55EF4444 stroke.
     */
    private View ghost(String icon, int tint, String label, OnClickListener click) {
        FrameLayout f = new FrameLayout(a);
        f.setContentDescription(translate(label));
        f.setBackground(UI.boxStroke(a, 0, 12, 0x55000000 | (tint & 0xFFFFFF), 1));
        f.addView(Icons.image(a, icon, tint, 16), new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER));
        f.setOnClickListener(click);
        UI.press(f);
        return f;
    }
    /**
     * Icon button with a solid rounded background. label is a translation key used as the content
     * description.
     */
    private View iconBtn(String icon, int tint, int bg, String label, OnClickListener click) {
        FrameLayout f = new FrameLayout(a);
        f.setContentDescription(translate(label));
        f.setBackground(UI.box(a, bg, 12));
        f.addView(Icons.image(a, icon, tint, 18), new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        f.setOnClickListener(click);
        UI.press(f);
        return f;
    }
    /**
     * A positive "budget" is shown as the number plus the currency label. Zero, a negative value
     * or a missing field shows the negotiable label.
     */
    private String budget(JSONObject t) {
        int b = t.optInt("budget", 0);
        return b > 0 ? b + " " + translate("sv_da") : translate("sv_negotiable");
    }
    /**
     * Appends an empty-state block to body without clearing it, so headers or filters the caller
     * has already added stay above it.
     */
    private void empty(String icon, String title, String sub) {
        LinearLayout e = new LinearLayout(a); e.setOrientation(LinearLayout.VERTICAL); e.setGravity(Gravity.CENTER_HORIZONTAL);
        e.setPadding(dp(20), dp(40), dp(20), 0);
        FrameLayout ring = new FrameLayout(a);
        ring.setBackground(UI.oval(WHITE));
        ring.setElevation(dp(2));
        ring.addView(Icons.image(a, icon, 0xffcbd5e1, 44), new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        e.addView(ring, UI.lp(a, 100, 100));
        e.addView(UI.center(txt(title, 14, MUTED, true)), UI.lp(a, -1, -2, 14, 0));
        if (sub != null) e.addView(UI.center(txt(sub, 12, MUTED, false)), UI.lp(a, -1, -2, 4, 0));
        body.addView(e, new LinearLayout.LayoutParams(-1, -2));
        enter(e, 0);
    }

    // ================= مدخل =================
    private void refresh() {
        // السحب للتحديث: في التبويبات يبقى المحتوى بلا سكلتون
        if (roomId >= 0) { loadRoom(true); return; }
        if (!"approved".equals(state)) { reload(); return; }
        soft = true;
        showTab(tab);
    }

    /**
     * Full restart. It leaves any room and stops the poll, then shows the skeleton and fetches the
     * status. roomId is already -1 here, so a failure always shows the error state.
     */
    private void reload() {
        handler_.removeCallbacks(poll); roomId = -1;
        setTitle(translate("sv_title")); busy();
        get("/api/n/services/status", new Bg.Ok<JSONObject>() {
            public void ok(JSONObject o) {
                // A missing state counts as "none". Every state other than "approved" goes to
                // drawVerify, which treats "pending" and "rejected" specially and shows the plain
                // form for the rest.
                state = o.optString("state", "none");
                if ("approved".equals(state)) {
                    tabsRow.setVisibility(View.VISIBLE); top.setVisibility(View.VISIBLE);
                    // A queued room opens after the tab has started loading, so closing the room
                    // returns to that tab. The tab request still in flight is then dropped by its
                    // roomId check.
                    if (pendingRoom > 0) { long id = pendingRoom; pendingRoom = -1; showTab(tab); openRoom(id); }
                    else showTab(tab);
                } else { tabsRow.setVisibility(View.GONE); top.setVisibility(View.INVISIBLE); drawVerify(o); }
            }
        });
    }

    /**
     * The selected tab gets the indigo gradient and white content, and the others a transparent
     * box with MUTED content. Only the selected one bounces from 0.94 back to 1 with an overshoot.
     */
    private void paintTabs(int sel) {
        for (int i = 0; i < 3; i++) {
            LinearLayout b = tabs[i]; boolean on = i == sel; int c = on ? WHITE : MUTED;
            b.setBackground(on ? UI.grad(a, PRIMARY, PRIMARY2, 14) : UI.box(a, 0, 14));
            ((ImageView) b.getChildAt(0)).setImageDrawable(Icons.get(a, TAB_ICONS[i], c, 16));
            ((TextView) b.getChildAt(1)).setTextColor(Theme.fg(c));
            if (on) {
                b.setScaleX(0.94f); b.setScaleY(0.94f);
                b.animate().scaleX(1).scaleY(1).setDuration(260).setInterpolator(new OvershootInterpolator()).start();
            }
        }
    }

    /**
     * Leaves any room (roomId -1, poll removed), restores the chrome, then shows the skeleton
     * unless soft is set. Index 0 loads the market, 1 loads my tasks, and any other value loads my
     * offers.
     */
    private void showTab(int t) {
        tab = t; handler_.removeCallbacks(poll); roomId = -1; anim = 0;
        setTitle(translate("sv_title")); tabsRow.setVisibility(View.VISIBLE); top.setVisibility(View.VISIBLE);
        paintTabs(t); busy();
        if (t == 0) loadMarket(); else if (t == 1) loadMine(); else loadOffers();
    }

    // ================= التحقّق =================
    private void drawVerify(final JSONObject o) {
        body.removeAllViews();
        if ("pending".equals(state)) {
            LinearLayout c = card(); c.setGravity(Gravity.CENTER_HORIZONTAL); c.setPadding(dp(20), dp(28), dp(20), dp(24));
            FrameLayout clock = new FrameLayout(a);
            clock.setBackground(UI.gradOval(WARN_L, 0xFFFDE68A));
            clock.addView(Icons.image(a, "ic_clock", WARN_D, 36), new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
            c.addView(clock, UI.lp(a, 80, 80)); pulse(clock);
            c.addView(UI.center(txt(translate("sv_v_pending_t"), 16, TEXT, true)), UI.lp(a, -1, -2, 14, 0));
            c.addView(UI.center(txt(translate("sv_v_pending"), 13, MUTED, false)), UI.lp(a, -1, -2, 6, 0));
            // تحديث يدوي لمعرفة نتيجة الفحص
            c.addView(gbtn("ic_refresh", translate("sv_v_refresh"), PRIMARY, PRIMARY2, new OnClickListener() {
                public void onClick(View v) { reload(); }
            }), UI.lp(a, -2, -2, 16, 0));
            body.addView(c, new LinearLayout.LayoutParams(-1, -2)); enter(c, 0);
            return;
        }
        LinearLayout c = card(); c.setPadding(dp(18), dp(18), dp(18), dp(18));
        LinearLayout head = row();
        FrameLayout badge = new FrameLayout(a);
        badge.setBackground(UI.grad(a, PRIMARY, PRIMARY2, 14));
        badge.addView(Icons.image(a, "ic_verified", WHITE, 22), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        head.addView(badge, UI.lp(a, 44, 44));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, -2, 1);
        hp.setMarginStart(dp(12));
        head.addView(txt(translate("sv_v_title"), 16, TEXT, true), hp);
        c.addView(head);
        c.addView(txt(translate("sv_v_sub"), 12, MUTED, false), UI.lp(a, -1, -2, 10, 0));
        if ("rejected".equals(state)) {
            TextView r = txt(translate("sv_v_rejected"), 12, BAD, true);
            r.setBackground(UI.box(a, BAD_L, 12)); r.setPadding(dp(12), dp(10), dp(12), dp(10));
            c.addView(r, UI.lp(a, -1, -2, 12, 0));
        }
        // Prefilled with the real_name the status response returned, so a rejected user can
        // correct the earlier entry.
        final EditText name = ShopUI.input(a, translate("sv_v_name"), InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setText(o.optString("real_name", ""));
        c.addView(name, UI.lp(a, -1, -2, 14, 0));

        // The label comes from idBytes, so an image picked before a redraw (for example after a
        // failed send and reload) still shows as picked.
        idBtnLabel = UI.center(txt(idBytes == null ? translate("sv_v_pick") : translate("sv_v_picked"), 13, PRIMARY, true));
        idBtnLabel.setBackground(UI.boxStroke(a, SOFT, 12, PRIMARY2, 1));
        idBtnLabel.setPadding(dp(12), dp(13), dp(12), dp(13));
        UI.press(idBtnLabel);
        // Opens the system chooser for any image type under REQ_ID. The bytes come back later
        // through onPicked, not in this listener.
        idBtnLabel.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*");
            a.startActivityForResult(Intent.createChooser(i, translate("sv_v_pick")), REQ_ID);
        }});
        c.addView(idBtnLabel, UI.lp(a, -1, -2, 10, 0));

        c.addView(gbtn("ic_send_plane", translate("sv_v_send"), PRIMARY, PRIMARY2, new OnClickListener() { public void onClick(View v) {
            // The name must be non-empty after trimming and an image must already be loaded. The
            // bytes are captured into a final local so the background job sends what was valid at
            // the moment of the tap.
            final String n = name.getText().toString().trim();
            if (n.length() == 0 || idBytes == null) { a.toast(translate("sv_v_need")); return; }
            final byte[] bytes = idBytes;
            Bg.go(a, new Bg.Job<JSONObject>() {
                public JSONObject run() throws Exception {
                    // Multipart body: the text field real_name plus a file part id_card, always
                    // named id.jpg with type image/jpeg whatever format was picked.
                    return Net.postMultipartJson("/api/n/services/register",
                        new String[][]{{"real_name", n}}, "id_card", "id.jpg", "image/jpeg", bytes);
                }
            }, new Bg.Ok<JSONObject>() {
                public void ok(JSONObject o) {
                    // On success the stored image is dropped and the status is fetched again, so
                    // the screen follows whatever state the server now reports.
                    if (ShopUI.ok(o)) { a.toast(translate("sv_v_sent")); idBytes = null; reload(); }
                    else a.toast(o.optString("message", "error"));
                }
            }, new Bg.Fail() { public void fail(String m) { a.toast(m); } });
        }}), UI.lp(a, -1, -2, 14, 0));
        body.addView(c, new LinearLayout.LayoutParams(-1, -2)); enter(c, 0);
    }

    /** يقرأ صورة الهوية المختارة (حتى نحو 12 ميغابايت) */
    public void onPicked(final Uri uri) {
        // Copies the stream in 8 KiB chunks. Once the total passes 12 × 1024 × 1024 = 12,582,912
        // bytes it throws Bg.Msg with the translated size message, and the fail handler toasts the
        // message it receives.
        Bg.go(a, new Bg.Job<byte[]>() {
            public byte[] run() throws Exception {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[8192]; int r;
                try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                    // The loop ends when read returns -1 at end of stream; the condition stops on
                    // a 0-byte read as well.
                    while ((r = in.read(b)) > 0) {
                        out.write(b, 0, r);
                        if (out.size() > 12 * 1024 * 1024) throw new Bg.Msg(translate("sv_v_big"));
                    }
                }
                return out.toByteArray();
            }
        }, new Bg.Ok<byte[]>() {
            public void ok(byte[] data) {
                idBytes = data;
                // The bytes are kept even when no form is on screen; the label is updated only if
                // one was drawn.
                if (idBtnLabel != null) idBtnLabel.setText(translate("sv_v_picked"));
            }
        }, new Bg.Fail() { public void fail(String m) { a.toast(m); } });
    }

    // ================= السوق =================
    private void loadMarket() {
        String url = "/api/n/services/market";
        // An encoding exception is ignored, and the request goes out without the filter.
        try { if (wila != null) url += "?wilaya=" + URLEncoder.encode(wila, "UTF-8"); } catch (Exception e) { }
        get(url, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject o) {
                if (tab != 0 || roomId >= 0) return; // رجع أثناء التحميل
                // wila takes the response's "wilaya", falling back to home_wilaya, so after the
                // first load it is non-null and later requests repeat the same filter.
                String home = o.optString("home_wilaya", ""); wila = o.optString("wilaya", home);
                // Keeps the radar switch in step with the server's stored mode before radarCard
                // draws it.
                radar = o.optString("radar", "wilaya");
                body.removeAllViews();

                // رأس الرادار
                LinearLayout radarHead = new LinearLayout(a); radarHead.setGravity(Gravity.CENTER_VERTICAL);
                radarHead.setBackground(UI.grad(a, DARK, DARK2, 20));
                radarHead.setPadding(dp(18), dp(18), dp(18), dp(18));
                FrameLayout rb = new FrameLayout(a);
                rb.setBackground(UI.oval(0x26ffffff));
                rb.addView(Icons.image(a, "ic_radar", WHITE, 26), new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
                radarHead.addView(rb, UI.lp(a, 52, 52));
                pulse(rb);
                LinearLayout hb = new LinearLayout(a); hb.setOrientation(LinearLayout.VERTICAL);
                hb.addView(txt(translate("sv_radar"), 18, WHITE, true));
                hb.addView(txt(translate("sv_radar_sub"), 12, 0xb3ffffff, false), UI.lp(a, -1, -2, 3, 0));
                LinearLayout.LayoutParams hbp = new LinearLayout.LayoutParams(0, -2, 1);
                hbp.setMarginStart(dp(14)); radarHead.addView(hb, hbp);
                body.addView(radarHead, new LinearLayout.LayoutParams(-1, -2)); enter(radarHead, anim++);

                // فلتر الولاية
                LinearLayout filt = new LinearLayout(a);
                filt.setBackground(UI.boxStroke(a, WHITE, 16, LINE, 1));
                filt.setPadding(dp(4), dp(4), dp(4), dp(4));
                // The home chip counts as selected whenever wila is not "all". Tapping it sets
                // wila to home; tapping the second chip sets it to "all".
                filt.addView(filterChip("ic_pin", translate("sv_my_wilaya") + " (" + home + ")", !"all".equals(wila), home), new LinearLayout.LayoutParams(0, -2, 1));
                filt.addView(filterChip("ic_globe", translate("sv_all"), "all".equals(wila), "all"), new LinearLayout.LayoutParams(0, -2, 1));
                body.addView(filt, gap(12)); enter(filt, anim++);

                // radarCard reassigns the seg and radarHint fields, so drawSeg and setRadar always
                // work on the card currently on screen.
                View radarCard = radarCard();
                body.addView(radarCard, gap(12)); enter(radarCard, anim++);

                JSONArray tasks = o.optJSONArray("tasks");
                // A missing or empty task array still leaves the radar header, the filter and the
                // radar card above the empty state.
                if (tasks == null || tasks.length() == 0) {
                    empty("ic_search", translate("sv_empty_market"), translate("sv_empty_market_sub"));
                    return;
                }
                for (int i = 0; i < tasks.length(); i++) {
                    View t = marketCard(tasks.optJSONObject(i));
                    body.addView(t, gap(12)); enter(t, anim++);
                }
            }
        });
    }

    /**
     * Tapping the chip that is already selected does nothing. Any other tap stores the value and
     * reloads the market through showTab(0), with a skeleton and a new request.
     */
    private View filterChip(String icon, String text, boolean on, final String value) {
        LinearLayout b = new LinearLayout(a); b.setGravity(Gravity.CENTER);
        b.setPadding(dp(6), dp(11), dp(6), dp(11));
        b.setBackground(on ? UI.grad(a, PRIMARY, PRIMARY2, 12) : UI.box(a, 0, 12));
        int c = on ? WHITE : MUTED;
        b.addView(Icons.image(a, icon, c, 14));
        TextView t = txt(text, 12, c, true);
        t.setPaddingRelative(dp(6), 0, 0, 0); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        b.addView(t);
        UI.press(b);
        b.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            if (value.equals(wila)) return;
            wila = value; showTab(0);
        }});
        return b;
    }

    // رادار المهام: مفتاح الوضع
    private LinearLayout seg; private TextView radarHint;
    private View radarCard() {
        LinearLayout c = card(); c.setPadding(dp(14), dp(14), dp(14), dp(14));
        LinearLayout head = row();
        FrameLayout ib = new FrameLayout(a);
        ib.setBackground(UI.gradOval(SOFT, 0xffc7d2fe));
        ib.addView(Icons.image(a, "ic_bell", PRIMARY, 20), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        head.addView(ib, UI.lp(a, 42, 42));
        LinearLayout hb = new LinearLayout(a); hb.setOrientation(LinearLayout.VERTICAL);
        hb.addView(txt(translate("sv_radar_title"), 14, TEXT, true));
        hb.addView(txt(translate("sv_radar_sub2"), 11, MUTED, false), UI.lp(a, -1, -2, 2, 0));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, -2, 1);
        hp.setMarginStart(dp(12)); head.addView(hb, hp);
        c.addView(head);

        seg = new LinearLayout(a);
        seg.setBackground(UI.box(a, GREY, 14));
        seg.setPadding(dp(3), dp(3), dp(3), dp(3));
        c.addView(seg, UI.lp(a, -1, -2, 12, 0));

        radarHint = txt("", 11, MUTED, false);
        c.addView(radarHint, UI.lp(a, -1, -2, 8, 0));
        drawSeg();
        return c;
    }
    /**
     * Rebuilds the three mode buttons from radar in the order off, wilaya, all. The selected
     * button gets a gradient, grey for "off" and indigo otherwise. The hint below uses the same
     * mode, and any unknown mode falls back to the wilaya hint.
     */
    private void drawSeg() {
        if (seg == null) return;
        seg.removeAllViews();
        String[] keys = {"off", "wilaya", "all"};
        String[] icons = {"ic_ban", "ic_pin", "ic_globe"};
        String[] labels = {translate("sv_radar_off"), translate("sv_radar_wilaya"), translate("sv_radar_all")};
        for (int i = 0; i < 3; i++) {
            final String k = keys[i]; boolean on = k.equals(radar);
            LinearLayout b = new LinearLayout(a); b.setGravity(Gravity.CENTER); b.setPadding(dp(4), dp(10), dp(4), dp(10));
            int c = on ? WHITE : MUTED;
            if (on) b.setBackground("off".equals(k) ? UI.grad(a, MUTED, 0xFF475569, 11) : UI.grad(a, PRIMARY, PRIMARY2, 11));
            b.addView(Icons.image(a, icons[i], c, 14));
            TextView t = txt(labels[i], 12, c, true); t.setPaddingRelative(dp(5), 0, 0, 0);
            t.setSingleLine(true); b.addView(t);
            UI.press(b);
            b.setOnClickListener(new OnClickListener() { public void onClick(View v) { setRadar(k); } });
            seg.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
        }
        radarHint.setText(translate("off".equals(radar) ? "sv_radar_h_off" : "all".equals(radar) ? "sv_radar_h_all" : "sv_radar_h_wilaya"));
    }
    /**
     * Changes the mode before the server replies and redraws at once. A refusal or a failure
     * restores the previous mode and redraws; success toasts the hint for the new mode. Selecting
     * the current mode sends nothing.
     */
    private void setRadar(final String k) {
        if (k.equals(radar)) return;
        final String prev = radar; radar = k; drawSeg();
        Bg.go(a, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                return Net.postFormJson("/api/n/services/radar", new String[][]{{"mode", k}});
            }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject o) {
                if (ShopUI.ok(o)) a.toast(translate("off".equals(k) ? "sv_radar_h_off"
                    : "all".equals(k) ? "sv_radar_h_all" : "sv_radar_h_wilaya"));
                else { radar = prev; drawSeg(); a.toast(o.optString("message", "error")); }
            }
        }, new Bg.Fail() {
            public void fail(String m) { radar = prev; drawSeg(); a.toast(m); }
        });
    }

    /**
     * Market card. The footer depends on two flags: the user's own task gets a manage button that
     * opens its room; a named owner gets an optional dial button and a direct chat button; an
     * anonymous owner gets an enter-room button.
     */
    private View marketCard(final JSONObject t) {
        LinearLayout c = card(); c.setPadding(dp(16), dp(16), dp(16), dp(16));
        // optBoolean gives false when the field is missing, so a task counts as named and foreign
        // unless the server says otherwise.
        boolean anon = t.optBoolean("anonymous");
        boolean mine = t.optBoolean("mine");

        LinearLayout j = row();
        j.addView(pill("ic_pin", t.optString("wilaya"), PRIMARY, SOFT));
        j.addView(grow(), new LinearLayout.LayoutParams(0, 1, 1));
        j.addView(Icons.image(a, "ic_calendar", MUTED, 12));
        TextView date = txt(nice(t.optString("date", "")), 11, MUTED, false);
        date.setPaddingRelative(dp(4), 0, 0, 0); j.addView(date);
        c.addView(j);

        LinearLayout who = row();
        if (anon) {
            who.addView(pill("ic_incognito", translate("sv_hidden"), MUTED, GREY));
        } else {
            FrameLayout av = new FrameLayout(a);
            av.setBackground(UI.boxStroke(a, GREY, 16, LINE, 1));
            av.addView(Icons.image(a, "ic_person", PRIMARY, 14), new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER));
            who.addView(av, UI.lp(a, 32, 32));
            TextView nm = txt(t.optString("owner_name"), 13, TEXT, true);
            // Tapping the owner's name opens that owner's public profile by owner_id.
            nm.setPaddingRelative(dp(8), 0, 0, 0); nm.setOnClickListener(new OnClickListener() { public void onClick(View v) { a.showPublic(t.optLong("owner_id")); }});
            who.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
            who.addView(pill("ic_bolt", translate("sv_direct"), OK, OK_L));
        }
        c.addView(who, UI.lp(a, -1, -2, 12, 0));

        c.addView(txt(t.optString("title"), 16, TEXT, true), UI.lp(a, -1, -2, 12, 0));

        String inst = t.optString("institution");
        c.addView(pill("ic_building", inst.length() == 0 ? translate("sv_any_inst") : inst, MUTED, GREY),
            UI.lp(a, -2, -2, 8, 0));

        // الوصف يُختصر إلى 110 حرفاً، و«المزيد» يوسّعه ويطويه
        final String full = t.optString("description");
        // Text over 110 characters is cut: a 150-character description shows its first 110 plus
        // "…". A one-element array holds the open flag that the shared listener flips, and taps on
        // the text and on the "more" label both toggle it.
        final boolean cut = full.length() > 110;
        final String shown = cut ? full.substring(0, 110) + "…" : full;
        final TextView desc = txt(shown, 13, MUTED, false); desc.setLineSpacing(dp(3), 1f);
        c.addView(desc, UI.lp(a, -1, -2, 10, 0));
        if (cut) {
            final TextView more = txt(translate("sv_more"), 12, PRIMARY, true);
            c.addView(more, UI.lp(a, -2, -2, 4, 0));
            final boolean[] open = new boolean[1];
            final View.OnClickListener toggle = new View.OnClickListener() { public void onClick(View v) {
                open[0] = !open[0]; desc.setText(open[0] ? full : shown);
                more.setText(open[0] ? "▲" : translate("sv_more"));
            }};
            desc.setOnClickListener(toggle); more.setOnClickListener(toggle);
        }

        View line = new View(a); line.setBackgroundColor(Theme.bg(LINE));
        c.addView(line, UI.lp(a, -1, 1, 12, 0));

        LinearLayout foot = row();
        // A positive budget is drawn in TEXT on GREY. A negotiable one is drawn in OK on OK_L so
        // it stands out.
        TextView bud = txt(budget(t), 14, t.optInt("budget") > 0 ? TEXT : OK, true);
        bud.setBackground(UI.box(a, t.optInt("budget") > 0 ? GREY : OK_L, 12));
        bud.setPadding(dp(12), dp(9), dp(12), dp(9));
        foot.addView(bud, new LinearLayout.LayoutParams(0, -2, 1));

        if (mine) {
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2); mp.setMarginStart(dp(8));
            foot.addView(gbtn("ic_clipboard", translate("sv_manage"), PRIMARY, PRIMARY2, new OnClickListener() { public void onClick(View v) { openRoom(t.optLong("id")); }}), mp);
        } else if (!anon) {
            final String phone = t.optString("owner_phone", "");
            // The dial button appears only when has accepts the phone. ACTION_DIAL only opens the
            // dialer with the number filled in; it does not place the call.
            if (has(phone)) {
                LinearLayout.LayoutParams cp = UI.lp(a, 42, 42); cp.setMarginStart(dp(8));
                foot.addView(iconBtn("ic_phone", OK, OK_L, "sv_call", new OnClickListener() { public void onClick(View v) {
                    a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                }}), cp);
            }
            LinearLayout.LayoutParams cp = UI.lp(a, 42, 42); cp.setMarginStart(dp(8));
            foot.addView(iconBtn("ic_chat", PRIMARY, SOFT, "sv_chat", new OnClickListener() { public void onClick(View v) {
                a.openChat(t.optLong("owner_id"), t.optString("owner_name"), null);
            }}), cp);
        } else {
            LinearLayout.LayoutParams roomLp = new LinearLayout.LayoutParams(-2, -2); roomLp.setMarginStart(dp(8));
            foot.addView(gbtn("ic_door", translate("sv_enter_room"), PRIMARY, PRIMARY2, new OnClickListener() { public void onClick(View v) { openRoom(t.optLong("id")); }}), roomLp);
        }
        c.addView(foot, UI.lp(a, -1, -2, 12, 0));
        return c;
    }

    /**
     * A row with a title column (and an optional subtitle) on weight 1, followed by an optional
     * side view at the end.
     */
    private View sectionHead(String title, String sub, View side) {
        LinearLayout h = row();
        LinearLayout cl = new LinearLayout(a); cl.setOrientation(LinearLayout.VERTICAL);
        cl.addView(txt(title, 17, TEXT, true));
        if (sub != null) cl.addView(txt(sub, 11, MUTED, false), UI.lp(a, -1, -2, 2, 0));
        h.addView(cl, new LinearLayout.LayoutParams(0, -2, 1));
        if (side != null) h.addView(side);
        return h;
    }

    // ================= طلباتي =================
    private void loadMine() {
        get("/api/n/services/my_tasks", new Bg.Ok<JSONObject>() {
            public void ok(JSONObject o) {
                // The user switched tab or opened a room while the request was in flight, so the
                // response is dropped.
                if (tab != 1 || roomId >= 0) return;
                body.removeAllViews();
                View head = sectionHead(translate("sv_mine_title"), translate("sv_mine_sub"),
                    gbtn("ic_add_circle", translate("sv_new"), PRIMARY, PRIMARY2, new OnClickListener() { public void onClick(View v) { newDialog(); }}));
                body.addView(head, new LinearLayout.LayoutParams(-1, -2)); enter(head, anim++);
                JSONArray tasks = o.optJSONArray("tasks");
                if (tasks == null || tasks.length() == 0) { empty("ic_file", translate("sv_empty_mine"), null); return; }
                for (int i = 0; i < tasks.length(); i++) {
                    View tc = mineCard(tasks.optJSONObject(i));
                    body.addView(tc, gap(12)); enter(tc, anim++);
                }
            }
        });
    }

    /**
     * Own-task card. Status "open" shows the green open pill; any other status shows the locked
     * "done" pill.
     */
    private View mineCard(final JSONObject t) {
        LinearLayout c = card(); c.setPadding(dp(16), dp(16), dp(16), dp(16));
        boolean open_ = "open".equals(t.optString("status"));

        LinearLayout j = row();
        j.addView(pill(open_ ? "ic_check" : "ic_lock", translate(open_ ? "sv_st_open" : "sv_st_done"), open_ ? OK_D : MUTED, open_ ? OK_L : GREY));
        j.addView(grow(), new LinearLayout.LayoutParams(0, 1, 1));
        j.addView(txt(nice(t.optString("date", "")), 11, MUTED, true));
        c.addView(j);

        c.addView(txt(t.optString("title"), 17, TEXT, true), UI.lp(a, -1, -2, 12, 0));

        LinearLayout tags = row();
        String inst = t.optString("institution");
        tags.addView(pill("ic_building", inst.length() == 0 ? translate("sv_any_inst") : inst, MUTED, GREY));
        LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(-2, -2); w.setMarginStart(dp(6));
        tags.addView(pill("ic_pin", t.optString("wilaya"), MUTED, GREY), w);
        c.addView(tags, UI.lp(a, -1, -2, 10, 0));

        LinearLayout foot = row();
        LinearLayout bc = new LinearLayout(a); bc.setOrientation(LinearLayout.VERTICAL);
        bc.addView(txt(budget(t), 15, PRIMARY, true));
        // The translated pattern is formatted with the offer count as its single argument; a
        // missing count becomes 0.
        bc.addView(txt(String.format(translate("sv_offers_n"), t.optInt("offers")), 11, MUTED, true),
            UI.lp(a, -1, -2, 2, 0));
        foot.addView(bc, new LinearLayout.LayoutParams(0, -2, 1));
        // Deleting asks for confirmation, posts to the task's delete endpoint with no fields, then
        // toasts and redraws tab 1. Nothing changes if the server refuses.
        foot.addView(iconBtn("ic_trash", BAD, BAD_L, "sv_delete", new OnClickListener() { public void onClick(View v) {
            ShopUI.confirm(a, translate("sv_del_q"), translate("sv_del"), new Runnable() { public void run() {
                post("/api/n/services/task/" + t.optLong("id") + "/delete", new String[][]{}, new Runnable() {
                    public void run() { a.toast(translate("sv_deleted")); showTab(1); }});
            }});
        }}), UI.lp(a, 42, 42));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2); mp.setMarginStart(dp(8));
        foot.addView(gbtn("ic_chevron_left", translate("sv_manage"), PRIMARY, PRIMARY2, new OnClickListener() { public void onClick(View v) { openRoom(t.optLong("id")); }}), mp);
        c.addView(foot, UI.lp(a, -1, -2, 14, 0));
        return c;
    }

    // ================= عروضي =================
    private void loadOffers() {
        get("/api/n/services/my_offers", new Bg.Ok<JSONObject>() {
            public void ok(JSONObject o) {
                if (tab != 2 || roomId >= 0) return;
                body.removeAllViews();
                // A null array counts as 0, so the loop below never touches arr when it is null.
                JSONArray arr = o.optJSONArray("offers"); int n = arr == null ? 0 : arr.length();
                View head = sectionHead(translate("sv_offers_title"), null,
                    pill(null, String.format(translate("sv_offers_n"), n), PRIMARY, SOFT));
                body.addView(head, new LinearLayout.LayoutParams(-1, -2)); enter(head, anim++);
                if (n == 0) { empty("ic_send_plane", translate("sv_empty_offers"), null); return; }
                for (int i = 0; i < n; i++) {
                    View oc = offerCard(arr.optJSONObject(i));
                    body.addView(oc, gap(12)); enter(oc, anim++);
                }
            }
        });
    }

    /**
     * Card for one sent offer: the task's title and meta line, the user's offer text and price,
     * then its state with a button to open the task's room.
     */
    private View offerCard(final JSONObject x) {
        LinearLayout c = card(); c.setPadding(dp(16), dp(16), dp(16), dp(16));
        c.addView(txt(x.optString("title"), 15, TEXT, true));
        LinearLayout meta = row();
        meta.addView(Icons.image(a, "ic_pin", MUTED, 12));
        TextView p1 = txt(x.optString("wilaya"), 11, MUTED, true); p1.setPaddingRelative(dp(4), 0, dp(10), 0); meta.addView(p1);
        meta.addView(Icons.image(a, "ic_person", MUTED, 12));
        TextView p2 = txt(x.optString("owner_name"), 11, MUTED, true); p2.setPaddingRelative(dp(4), 0, dp(10), 0); meta.addView(p2);
        if (x.optInt("budget") > 0) {
            meta.addView(Icons.image(a, "ic_payments", MUTED, 12));
            TextView p3 = txt(x.optInt("budget") + " " + translate("sv_da"), 11, MUTED, true);
            p3.setPaddingRelative(dp(4), 0, 0, 0); meta.addView(p3);
        }
        c.addView(meta, UI.lp(a, -1, -2, 6, 0));

        View line = new View(a); line.setBackgroundColor(Theme.bg(LINE));
        c.addView(line, UI.lp(a, -1, 1, 12, 0));

        // عرضي
        TextView mine = txt(x.optString("text"), 13, TEXT, false);
        mine.setBackground(UI.box(a, GREY, 12)); mine.setPadding(dp(12), dp(10), dp(12), dp(10));
        c.addView(mine, UI.lp(a, -1, -2, 12, 0));
        LinearLayout price = row();
        String pr = x.optString("price", "0");
        // The price pill is hidden for "0" and for an empty value. "1500" is shown as "1500", the
        // currency label, "·" and the my-offer label.
        if (!"0".equals(pr) && pr.length() > 0) {
            price.addView(pill(null, pr + " " + translate("sv_da") + " · " + translate("sv_my_offer"), OK_D, OK_L));
        }
        price.addView(grow(), new LinearLayout.LayoutParams(0, 1, 1));
        price.addView(txt(nice(x.optString("date")), 11, MUTED, false));
        c.addView(price, UI.lp(a, -1, -2, 10, 0));

        // حالة العرض
        String s = x.optString("state");
        // "accepted" and "closed" get their own pills; every other state, including a missing one,
        // shows as pending.
        boolean accepted = "accepted".equals(s), closed = "closed".equals(s);
        LinearLayout foot = row();
        foot.addView(pill(null, translate(accepted ? "sv_o_accepted" : closed ? "sv_o_closed" : "sv_o_pending"),
            accepted ? OK_D : closed ? MUTED : WARN_D, accepted ? OK_L : closed ? GREY : WARN_L));
        foot.addView(grow(), new LinearLayout.LayoutParams(0, 1, 1));
        // Opens the room by the offer's task_id, the id that loadRoom uses in its URL.
        foot.addView(gbtn(null, translate("sv_view_task"), PRIMARY, PRIMARY2, new OnClickListener() { public void onClick(View v) { openRoom(x.optLong("task_id")); }}));
        c.addView(foot, UI.lp(a, -1, -2, 12, 0));
        return c;
    }

    // ================= حوار رئيسي + إنشاء =================
    private Dialog sheet(LinearLayout content) {
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView sv = new ScrollView(a); sv.setVerticalScrollBarEnabled(false);
        sv.addView(content);
        d.setContentView(sv);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (a.getResources().getDisplayMetrics().widthPixels * 0.94f), -2);
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        content.setAlpha(0f); content.setScaleX(0.92f); content.setScaleY(0.92f);
        content.animate().alpha(1f).scaleX(1).scaleY(1).setDuration(240).setInterpolator(new DecelerateInterpolator()).start();
        return d;
    }
    /**
     * Gradient dialog header: an icon in a translucent circle, a centred title, and a subtitle
     * only when sub is non-null.
     */
    private LinearLayout dialogHead(String icon, String title, String sub, int c1, int c2) {
        LinearLayout h = new LinearLayout(a); h.setOrientation(LinearLayout.VERTICAL); h.setGravity(Gravity.CENTER_HORIZONTAL);
        h.setBackground(UI.grad(a, c1, c2, 0));
        h.setPadding(dp(18), dp(20), dp(18), dp(18));
        FrameLayout ib = new FrameLayout(a); ib.setBackground(UI.oval(0x2effffff));
        ib.addView(Icons.image(a, icon, WHITE, 24), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        h.addView(ib, UI.lp(a, 52, 52));
        h.addView(UI.center(txt(title, 17, WHITE, true)), UI.lp(a, -1, -2, 10, 0));
        if (sub != null) h.addView(UI.center(txt(sub, 12, 0xccffffff, false)), UI.lp(a, -1, -2, 3, 0));
        return h;
    }

    /**
     * Dialog for publishing a new task. Anonymity starts switched on. The hint under the budget
     * field changes live as the user types.
     */
    private void newDialog() {
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(UI.box(a, WHITE, 22));
        root.setClipToOutline(true);
        root.addView(dialogHead("ic_send_plane", translate("sv_new_title"), translate("sv_new_sub"), PRIMARY, PRIMARY2));
        LinearLayout form = new LinearLayout(a); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(16), dp(14), dp(16), dp(16));
        final EditText title = ShopUI.input(a, translate("sv_f_title_h"), InputType.TYPE_CLASS_TEXT);
        final EditText inst = ShopUI.input(a, translate("sv_f_inst"), InputType.TYPE_CLASS_TEXT);
        final EditText desc = ShopUI.input(a, translate("sv_f_desc_h"), InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        desc.setMinLines(4); desc.setGravity(Gravity.TOP|Gravity.START);
        final EditText budget = ShopUI.input(a, "0", InputType.TYPE_CLASS_NUMBER);
        final TextView bHint = txt(translate("sv_status_neg"), 12, PRIMARY, true);
        budget.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                String v = s.toString().trim();
                // An empty field or any run of zeros ("0", "000") counts as negotiable. Any other
                // text is put into the budget pattern as typed.
                boolean neg = v.length() == 0 || v.matches("0+");
                bHint.setText(neg ? translate("sv_status_neg") : String.format(translate("sv_status_budget"), v));
            }
        });
        final Switch anon = new Switch(a); anon.setChecked(true);
        anon.setContentDescription(translate("sv_f_anon"));

        form.addView(txt(translate("sv_f_title"), 12, MUTED, true));
        form.addView(title, UI.lp(a, -1, -2, 4, 0));
        form.addView(txt(translate("sv_f_inst"), 12, MUTED, true), UI.lp(a, -1, -2, 12, 0));
        form.addView(inst, UI.lp(a, -1, -2, 4, 0));
        form.addView(txt(translate("sv_f_desc"), 12, MUTED, true), UI.lp(a, -1, -2, 12, 0));
        form.addView(desc, UI.lp(a, -1, -2, 4, 0));
        form.addView(txt(translate("sv_f_budget"), 12, MUTED, true), UI.lp(a, -1, -2, 12, 0));
        form.addView(budget, UI.lp(a, -1, -2, 4, 0));
        form.addView(bHint, UI.lp(a, -1, -2, 6, 0));

        LinearLayout anonWrap = row();
        anonWrap.setBackground(UI.boxStroke(a, SOFT, 14, 0xffc7d2fe, 1));
        anonWrap.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout ac = new LinearLayout(a); ac.setOrientation(LinearLayout.VERTICAL);
        ac.addView(txt(translate("sv_f_anon"), 12, TEXT, true));
        ac.addView(txt(translate("sv_anon_sub"), 11, MUTED, false), UI.lp(a, -1, -2, 2, 0));
        anonWrap.addView(ac, new LinearLayout.LayoutParams(0, -2, 1));
        anonWrap.addView(anon);
        form.addView(anonWrap, UI.lp(a, -1, -2, 14, 0));

        root.addView(form);
        // The sheet is built before the publish button exists because the button's listener must
        // dismiss it; the button is then appended to the form that is already inside the sheet.
        final Dialog d = sheet(root);
        form.addView(gbtn("ic_send_plane", translate("sv_publish"), PRIMARY, PRIMARY2, new OnClickListener() { public void onClick(View v) {
            String t = title.getText().toString().trim(), ds = desc.getText().toString().trim();
            // Title and description are required. Institution and budget may be empty, and
            // anonymity is sent as "1" or as an empty value.
            if (t.length() == 0 || ds.length() == 0) { a.toast(translate("sv_need")); return; }
            d.dismiss();
            // The dialog is already closed when the request starts, so a refused publish shows
            // only the error toast and the typed text is lost.
            post("/api/n/services/task", new String[][]{
                {"title", t}, {"description", ds}, {"institution", inst.getText().toString().trim()},
                {"budget", budget.getText().toString().trim()}, {"anonymous", anon.isChecked() ? "1" : ""}
            }, new Runnable() { public void run() { a.toast(translate("sv_published")); showTab(1); }});
        }}), UI.lp(a, -1, -2, 16, 0));
        d.show();
    }

    // ================= الغرفة =================
    private void openRoom(long id) {
        roomId = id; roomSig = ""; anim = 0;
        tabsRow.setVisibility(View.GONE); top.setVisibility(View.INVISIBLE);
        setTitle(translate("sv_room_title"));
        busy();
        loadRoom(true);
        handler_.removeCallbacks(poll); handler_.postDelayed(poll, 8000);
    }
    /**
     * Returns to the tab that was current before the room. showTab also resets roomId, which stops
     * the poll's self-rescheduling.
     */
    private void closeRoom() {
        handler_.removeCallbacks(poll);
        showTab(tab);
    }

    /**
     * The last room response that was drawn, stored together with roomSig.
     */
    private JSONObject roomJson;

    /**
     * Builds a compact fingerprint of the fields whose change should cause a redraw. For example,
     * an open task with one accepted thread for partner 12, last id 40 and 3 messages, where
     * offers are allowed, gives "open|12:1:40:3;1".
     */
    private String sig(JSONObject o) {
        StringBuilder s = new StringBuilder();
        JSONObject t = o.optJSONObject("task"); s.append(t == null ? "" : t.optString("status")).append('|');
        JSONArray th = o.optJSONArray("threads");
        for (int i = 0; th != null && i < th.length(); i++) {
            JSONObject x = th.optJSONObject(i);
            JSONArray msgs = x.optJSONArray("messages");
            s.append(x.optLong("partner_id")).append(':').append(x.optBoolean("accepted")?1:0)
             .append(':').append(x.optLong("last_id")).append(':')
             .append(msgs == null ? 0 : msgs.length()).append(';');
        }
        s.append(o.optBoolean("can_offer") ? 1 : 0);
        return s.toString();
    }

    /**
     * rid is captured so that a reply arriving after the user left or switched rooms is dropped.
     * first=true always redraws and stays at the top. A poll (false) skips the redraw when the
     * signature is unchanged, and otherwise keeps the reader's scroll offset.
     */
    private void loadRoom(final boolean first) {
        final long rid = roomId;
        get("/api/n/services/task/" + rid, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject o) {
                if (roomId != rid) return; // غادر الغرفة أثناء الرد
                String s = sig(o);
                if (!first && s.equals(roomSig)) return; // لم يتغيّر شيء → لا إعادة رسم
                roomSig = s; roomJson = o;
                // The offset is read before drawRoom clears the body. The restore is posted so
                // that it runs after the new children have been laid out.
                final int keep = first ? 0 : scroll.getScrollY();
                drawRoom(o);
                if (!first) scroll.post(new Runnable() { public void run() { scroll.scrollTo(0, keep); }});
            }
        });
    }

    /**
     * Draws the room: the task card, a thread-count header for the owner, one card per thread, an
     * empty state for an owner without threads, and the offer form when can_offer is true. A
     * missing task leaves the body empty.
     */
    private void drawRoom(JSONObject o) {
        body.removeAllViews(); anim = 0;
        JSONObject t = o.optJSONObject("task");
        if (t == null) return;
        boolean isOwner = o.optBoolean("is_owner");
        long ownerId = o.optLong("owner_id");

        // بطاقة المهمة
        LinearLayout task = card();
        LinearLayout head = new LinearLayout(a); head.setOrientation(LinearLayout.VERTICAL);
        head.setBackground(UI.grad(a, DARK, DARK2, 0));
        head.setPadding(dp(18), dp(18), dp(18), dp(18));
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(-2, -2);
        head.addView(pill("ic_pin", t.optString("wilaya"), 0xe6ffffff, 0x2effffff), wp);
        head.addView(txt(t.optString("title"), 18, WHITE, true), UI.lp(a, -1, -2, 10, 0));
        LinearLayout hb = row();
        hb.addView(txt(translate("sv_budget_l"), 11, 0x8cffffff, true));
        // A positive budget is shown larger in light green. A negotiable budget becomes a small
        // tinted chip in a smaller font.
        TextView bv = txt(budget(t), t.optInt("budget") > 0 ? 15 : 11, t.optInt("budget") > 0 ? 0xffA5F3C8 : 0xff6EE7B7, true);
        if (t.optInt("budget") <= 0) { bv.setBackground(UI.box(a, 0x3310B981, 20)); bv.setPadding(dp(10), dp(3), dp(10), dp(3)); }
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2); bp.setMarginStart(dp(8));
        hb.addView(bv, bp);
        head.addView(hb, UI.lp(a, -1, -2, 8, 0));
        task.addView(head);

        LinearLayout desc = new LinearLayout(a); desc.setOrientation(LinearLayout.VERTICAL);
        desc.setPadding(dp(16), dp(14), dp(16), dp(16));
        String inst = t.optString("institution");
        if (inst.length() > 0) {
            desc.addView(pill("ic_building", String.format(translate("sv_work_side"), inst), PRIMARY, SOFT), new LinearLayout.LayoutParams(-2, -2));
        }
        LinearLayout db = new LinearLayout(a); db.setOrientation(LinearLayout.VERTICAL);
        db.setBackground(UI.boxStroke(a, PAGE, 14, LINE, 1));
        db.setPadding(dp(14), dp(12), dp(14), dp(12));
        db.addView(txt(translate("sv_task_details"), 11, MUTED, true));
        TextView dv = txt(t.optString("description"), 14, TEXT, false); dv.setLineSpacing(dp(4), 1f);
        db.addView(dv, UI.lp(a, -1, -2, 6, 0));
        // The 12dp top margin is used only when the institution pill sits above the details box.
        desc.addView(db, UI.lp(a, -1, -2, inst.length() > 0 ? 12 : 0, 0));
        task.addView(desc);
        body.addView(task, new LinearLayout.LayoutParams(-1, -2)); enter(task, anim++);

        // المحادثات
        JSONArray threads = o.optJSONArray("threads");
        int n = threads == null ? 0 : threads.length();
        if (isOwner && n > 0) {
            TextView h = txt(String.format(translate("sv_threads_n"), n), 12, MUTED, true);
            body.addView(h, gap(16));
        }
        for (int i = 0; i < n; i++) {
            View th = threadCard(threads.optJSONObject(i), isOwner, ownerId);
            // The first thread sits 8dp under the owner's count header; all other threads, and
            // every thread for a non-owner, sit 14dp apart.
            body.addView(th, gap(isOwner && i == 0 ? 8 : 14)); enter(th, anim++);
        }
        if (isOwner && n == 0) empty("ic_send_plane", translate("sv_empty_threads"), null);

        // نموذج العرض إن سُمح به
        if (o.optBoolean("can_offer")) {
            View f = offerForm(ownerId);
            body.addView(f, gap(14)); enter(f, anim++);
        }
    }

    /**
     * One offer thread. The partner's real name and photo are shown only after acceptance and when
     * a name is present; before that a generic label picked by role and a lock avatar are used.
     * The action row has three forms: accepted deal, owner reviewing, or candidate.
     */
    private View threadCard(final JSONObject x, boolean isOwner, final long ownerId) {
        boolean accepted = x.optBoolean("accepted");
        final long part = x.optLong("partner_id");
        final String name = x.optString("name");
        LinearLayout c = card();
        if (accepted) c.setBackground(UI.boxStroke(a, WHITE, 20, OK, 2));

        // الرأس
        LinearLayout head = row();
        // Forces right-to-left order whatever the locale, so the name block comes first from the
        // right, followed by the avatar and then the spacer.
        head.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        head.setBackgroundColor(Theme.bg(PAGE));
        head.setPadding(dp(14), dp(12), dp(14), dp(12));
        String nm = accepted && has(name) ? name : translate(isOwner ? "sv_cand" : "sv_owner");
        LinearLayout ic = new LinearLayout(a); ic.setOrientation(LinearLayout.VERTICAL);
        TextView ntv = txt(nm, 15, TEXT, true);
        ntv.setGravity(Gravity.START);
        if (accepted) ntv.setOnClickListener(new OnClickListener() { public void onClick(View v) { a.showPublic(part); }});
        ic.addView(ntv);
        LinearLayout st = row();
        st.addView(Icons.image(a, accepted ? "ic_check" : "ic_lock", accepted ? OK : WARN, 11));
        TextView stt = txt(translate(accepted ? "sv_unlocked" : "sv_locked"), 11, accepted ? OK : WARN, true);
        stt.setPaddingRelative(dp(4), 0, 0, 0); st.addView(stt);
        ic.addView(st, UI.lp(a, -1, -2, 2, 0));
        head.addView(ic, new LinearLayout.LayoutParams(-2, -2));

        FrameLayout av;
        if (accepted) av = ShopUI.avatar(a, nm, x.optString("image"), 44, PRIMARY, PRIMARY2, 16);
        else {
            av = new FrameLayout(a);
            av.setBackground(UI.gradOval(SOFT, 0xffc7d2fe));
            av.addView(UI.center(txt("🔒", 20, TEXT, false)), new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        }
        LinearLayout.LayoutParams ap = UI.lp(a, 44, 44); ap.setMarginStart(dp(10));
        head.addView(av, ap);
        head.addView(grow(), new LinearLayout.LayoutParams(0, 1, 1));
        if (accepted) head.addView(pill("ic_check", translate("sv_accepted_badge"), WHITE, OK));
        c.addView(head);

        // المحادثة
        LinearLayout chat = new LinearLayout(a); chat.setOrientation(LinearLayout.VERTICAL);
        chat.setBackgroundColor(Theme.bg(CHATBG));
        chat.setPadding(dp(14), dp(14), dp(14), dp(14));
        JSONArray msgs = x.optJSONArray("messages");
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            View bubble = bubble(msgs.optJSONObject(i), accepted, nm);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
            bp.topMargin = i == 0 ? 0 : dp(10);
            // The user's own messages align to START and the other side's to END.
            bp.gravity = msgs.optJSONObject(i).optBoolean("mine") ? Gravity.START : Gravity.END;
            chat.addView(bubble, bp);
        }
        c.addView(chat);

        // أزرار الإجراءات
        LinearLayout btns = row();
        btns.setBackgroundColor(Theme.bg(WHITE));
        btns.setPadding(dp(14), dp(12), dp(14), dp(12));
        // last_id is the message that reject and cancel act on, last_offer_id is the one that
        // accept acts on, and last_price prefills the reply dialog.
        final long lastId = x.optLong("last_id"), lastOffer = x.optLong("last_offer_id");
        final String lastPrice = x.optString("last_price", "0");
        // Accepted deal: dial (only when a phone is present), direct chat with the partner, and a
        // cancel that rejects last_id after confirmation.
        if (accepted) {
            // اتصال + محادثة مباشرة
            final String ph = x.optString("phone");
            if (has(ph)) btns.addView(igbtn("ic_phone", OK, OK_D, "sv_call", new OnClickListener() { public void onClick(View v) {
                a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ph)));
            }}), UI.lp(a, 48, 44));
            LinearLayout.LayoutParams wap = UI.lp(a, 48, 44);
            // The margin is added only when the dial button exists, so the chat button sits flush
            // at the start when it stands alone.
            if (has(ph)) wap.setMarginStart(dp(8));
            btns.addView(igbtn("ic_chat", PRIMARY, PRIMARY2, "sv_chat", new OnClickListener() { public void onClick(View v) {
                a.openChat(part, name, null);
            }}), wap);
            btns.addView(grow(), new LinearLayout.LayoutParams(0, 1, 1));
            btns.addView(ghost("ic_trash", BAD, "sv_cancel_deal", new OnClickListener() { public void onClick(View v) {
                reject(lastId, translate("sv_cancel_deal_q"));
            }}), UI.lp(a, 44, 44));
        } else if (isOwner) {
            btns.addView(gbtn("ic_check", translate("sv_accept_short"), OK, OK_D, new OnClickListener() { public void onClick(View v) {
                ShopUI.confirm(a, translate("sv_accept_q"), translate("sv_accept_short"), new Runnable() { public void run() {
                    post("/api/n/services/offer/" + lastOffer + "/accept", new String[][]{}, new Runnable() {
                        public void run() { a.toast(translate("sv_done")); loadRoom(true); }});
                }});
            }}), new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -2, 1); rp.setMarginStart(dp(8));
            btns.addView(gbtn("ic_reply", translate("sv_reply"), PRIMARY, PRIMARY2, new OnClickListener() { public void onClick(View v) {
                replyDialog(part, lastPrice);
            }}), rp);
            LinearLayout.LayoutParams xp = UI.lp(a, 42, 42); xp.setMarginStart(dp(8));
            btns.addView(ghost("ic_close", BAD, "sv_reject", new OnClickListener() { public void onClick(View v) {
                reject(lastId, translate("sv_exit_q"));
            }}), xp);
        } else {
            btns.addView(gbtn("ic_reply", translate("sv_reply_offer"), PRIMARY, PRIMARY2, new OnClickListener() { public void onClick(View v) {
                replyDialog(ownerId, lastPrice);
            }}), new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams xp = UI.lp(a, 42, 42); xp.setMarginStart(dp(8));
            btns.addView(ghost("ic_door", MUTED, "sv_exit", new OnClickListener() { public void onClick(View v) {
                reject(lastId, translate("sv_exit_q"));
            }}), xp);
        }
        // فاصل قبل الأزرار
        View sep = new View(a); sep.setBackgroundColor(Theme.bg(LINE));
        c.addView(sep, new LinearLayout.LayoutParams(-1, 1));
        c.addView(btns);
        return c;
    }

    /** تأكيد ثم رفض العرض وإعادة تحميل الغرفة */
    private void reject(final long msgId, String title) {
        ShopUI.confirm(a, title, translate("sv_del"), new Runnable() { public void run() {
            post("/api/n/services/offer/" + msgId + "/reject", new String[][]{}, new Runnable() {
                public void run() { loadRoom(true); }});
        }});
    }

    /**
     * Chat bubble. The user's own messages get the indigo gradient and white text. The other side
     * is labelled ownerName only when ownerOk is set, and otherwise by the generic label. The
     * price tag is hidden for a missing price, "0" and "00".
     */
    private View bubble(JSONObject m, boolean ownerOk, String ownerName) {
        boolean mine = m.optBoolean("mine");
        LinearLayout b = new LinearLayout(a); b.setOrientation(LinearLayout.VERTICAL);
        b.setBackground(mine ? UI.grad(a, PRIMARY, PRIMARY2, 18) : UI.boxStroke(a, WHITE, 18, LINE, 1));
        b.setPadding(dp(14), dp(11), dp(14), dp(11));
        int c = mine ? WHITE : TEXT;
        LinearLayout head = row();
        TextView who = txt(mine ? translate("sv_me") : (ownerOk ? ownerName : translate("sv_other")), 11,
            mine ? 0xb3ffffff : PRIMARY, true);
        head.addView(who);
        String pr = m.optString("price", "0");
        if (has(pr) && !"0".equals(pr) && !"00".equals(pr)) {
            TextView prt = txt(pr + " " + translate("sv_da"), 11, mine ? WHITE : OK, true);
            prt.setBackground(UI.box(a, mine ? 0x33ffffff : OK_L, 8));
            prt.setPadding(dp(7), dp(2), dp(7), dp(2));
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2); pp.setMarginStart(dp(8));
            head.addView(prt, pp);
        }
        b.addView(head);
        TextView ct = txt(m.optString("text"), 14, c, false);
        // Limits bubble text to 62% of the screen width; on a 1080px-wide screen that is 669px,
        // after truncation to int.
        ct.setMaxWidth((int) (a.getResources().getDisplayMetrics().widthPixels * 0.62f));
        ct.setLineSpacing(dp(2), 1f);
        b.addView(ct, UI.lp(a, -2, -2, 5, 0));
        b.addView(txt(nice(m.optString("date")), 10, mine ? 0x99ffffff : MUTED, false), UI.lp(a, -2, -2, 5, 0));
        return b;
    }

    /**
     * Inline form for a first offer. Sending goes through sendMsg to the task owner; a successful
     * send reloads the room, which rebuilds the form empty.
     */
    private View offerForm(final long ownerId) {
        LinearLayout c = card(); c.setBackground(UI.boxStroke(a, WHITE, 20, PRIMARY2, 2));
        LinearLayout head = row();
        head.setBackground(UI.grad(a, SOFT, 0xffe0e8ff, 0));
        head.setPadding(dp(16), dp(14), dp(16), dp(14));
        FrameLayout ib = new FrameLayout(a); ib.setBackground(UI.grad(a, PRIMARY, PRIMARY2, 10));
        ib.addView(Icons.image(a, "ic_send_plane", WHITE, 18), new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        head.addView(ib, UI.lp(a, 36, 36));
        TextView ht = txt(translate("sv_offer_new"), 14, PRIMARY, true); ht.setPaddingRelative(dp(10), 0, 0, 0); head.addView(ht);
        c.addView(head);

        LinearLayout form = new LinearLayout(a); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(16), dp(14), dp(16), dp(16));
        final EditText price = ShopUI.input(a, "0", InputType.TYPE_CLASS_NUMBER);
        final EditText text = ShopUI.input(a, translate("sv_offer_details_h"), InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setMinLines(4); text.setGravity(Gravity.TOP|Gravity.START);
        form.addView(txt(translate("sv_offer_price") + " (" + translate("sv_da") + ")", 12, MUTED, true));
        form.addView(price, UI.lp(a, -1, -2, 4, 0));
        form.addView(txt(translate("sv_offer_details"), 12, MUTED, true), UI.lp(a, -1, -2, 12, 0));
        form.addView(text, UI.lp(a, -1, -2, 4, 0));
        form.addView(gbtn("ic_send_plane", translate("sv_offer_send"), PRIMARY, PRIMARY2, new OnClickListener() { public void onClick(View v) {
            sendMsg(ownerId, price.getText().toString().trim(), text.getText().toString().trim(), null);
        }}), UI.lp(a, -1, -2, 14, 0));
        c.addView(form);
        return c;
    }

    /**
     * Reply dialog. The price field is prefilled when currentPrice is present and not "0". An
     * empty message returns without any feedback and leaves the dialog open.
     */
    private void replyDialog(final long target, String currentPrice) {
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(UI.box(a, WHITE, 22));
        root.setClipToOutline(true);
        root.addView(dialogHead("ic_reply", translate("sv_reply_title"), null, PRIMARY, PRIMARY2));
        LinearLayout form = new LinearLayout(a); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(16), dp(14), dp(16), dp(16));
        final EditText price = ShopUI.input(a, "0", InputType.TYPE_CLASS_NUMBER);
        if (has(currentPrice) && !"0".equals(currentPrice)) price.setText(currentPrice);
        final EditText text = ShopUI.input(a, translate("sv_reply_msg_h"), InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        text.setMinLines(4); text.setGravity(Gravity.TOP|Gravity.START);
        form.addView(txt(translate("sv_offer_price") + " (" + translate("sv_da") + ")", 12, MUTED, true));
        form.addView(price, UI.lp(a, -1, -2, 4, 0));
        form.addView(txt(translate("sv_reply_msg"), 12, MUTED, true), UI.lp(a, -1, -2, 12, 0));
        form.addView(text, UI.lp(a, -1, -2, 4, 0));
        root.addView(form);
        final Dialog d = sheet(root);
        form.addView(gbtn("ic_send_plane", translate("sv_reply_send"), PRIMARY, PRIMARY2, new OnClickListener() { public void onClick(View v) {
            String t = text.getText().toString().trim();
            if (t.length() == 0) return;
            d.dismiss();
            sendMsg(target, price.getText().toString().trim(), t, null);
        }}), UI.lp(a, -1, -2, 16, 0));
        d.show();
    }

    /**
     * Common send path for offers and replies. Empty text, or no open room, gives the "need"
     * toast. An empty price becomes "0". On success it toasts and reloads the room from the top;
     * the after argument is not used in the steps shown.
     */
    private void sendMsg(long target, String price, String text, Runnable after) {
        if (text.length() == 0 || roomId < 0) { a.toast(translate("sv_need")); return; }
        if (price.length() == 0) price = "0";
        final long rid = roomId;
        // Form fields for the comment endpoint: the message text, the asked price as typed, and
        // the receiving user's id as decimal text.
        String[][] kv = {{"comment_text", text}, {"asked_price", price}, {"target_receiver", String.valueOf(target)}};
        post("/api/n/services/task/" + rid + "/comment", kv, new Runnable() {
            public void run() { a.toast(translate("sv_sent")); loadRoom(true); }});
    }
}
