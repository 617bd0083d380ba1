/*
 * Builds the admin screen for paid upgrades, with four tabs: pending upgrade requests, currently
 * upgraded users, upgrade codes, and manual or bulk grants. On open it shows a skeleton and
 * fetches a summary that sets the tab badge counts and the admin flag. It then shows the selected
 * tab from a per-tab cache of the last JSON reply, or fetches that tab's list when the cache is
 * empty. Every changing action goes through post(), which allows one request at a time and dims
 * the view that started it. On success post() runs reloadRun, which drops all caches and starts
 * again from the summary. Server timestamps are read as UTC and shown in Algiers time.
 */
package com.elnobex.store;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * As a ShopUI.Screen it answers the back action, and as a ShopUI.Origin it hands out a Runnable
 * that rebuilds it on the same tab. The caches, counts, sort order, filter and query fields below
 * are shared by all render methods, so each redraw reflects whatever they hold at that moment.
 */
public final class AdminUpgradesView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {
    private static final int AMBER = -2525434;
    private static final int AMBER_L = -1045;
    /**
     * Prefix for every GET and POST path on this screen, for example BASE + "/summary" and BASE +
     * "/requests/accept".
     */
    private static final String BASE = "/api/n/admin/upgrades";
    private static final int BLUE = -14326805;
    private static final int BLUE_L = -1117441;
    private static final int BORDER = -1512204;
    private static final int GREEN = -15681151;
    private static final int GREEN_D = -16411031;
    private static final int GREEN_L = -1245707;
    private static final int INDIGO = -11581723;
    private static final int INK = -15788246;
    private static final int LIGHT = -7035976;
    private static final int RED = -1096636;
    private static final int RED_L = -68878;
    private static final int SOFT = -10193781;
    private static final int SURFACE = -1;
    private static final int SURFACE2 = -460036;
    static final String T_CODES = "codes";
    static final String T_GRANT = "grant";
    static final String T_REQ = "req";
    static final String T_USERS = "users";
    private static final int VIOLET = -11581723;
    private static final int VIOLET2 = -8635667;

    private final MainActivity a;
    private final Runnable back;
    /**
     * Key of the visible tab, one of the KEYS entries. showTab() writes it; styleTabs(), render()
     * and the fetch callbacks read it to decide what to paint.
     */
    private String tab;

    private final LinearLayout list;
    /**
     * Indexed in parallel with KEYS and NAMES, so tabs[0] is the requests tab and tabs[3] is the
     * grant tab; styleTabs() relies on this order.
     */
    private final TextView[] tabs = new TextView[4];
    private final PullRefresh ptr;

    /**
     * A null entry means the tab is not loaded or reload() has cleared it. The grant tab has no
     * cache of its own: has() treats it as loaded when usersData is present, and renderGrant()
     * reads its custom count from usersData.
     */
    private JSONObject reqData, usersData, codesData;   // آخر ردّ لكل لسان — يُعرض فوراً عند الرجوع
    /**
     * Badge counts for the first three tabs. loadSummary() seeds them, and each successful fetch()
     * overwrites the matching one from its own reply.
     */
    private int cReq, cUsers, cCodes;
    /**
     * acting is true while a post() is in flight and blocks any second action. ready becomes true
     * after the first successful summary, and styleTabs() only shows badge numbers once it is set.
     */
    private boolean acting, ready;

    /**
     * Passed as the after-callback of every post(), so a successful change always triggers a full
     * reload from the summary.
     */
    private final Runnable reloadRun = new Runnable() {
        public void run() { reload(); }
    };

    /**
     * Index order must match NAMES, the tabs array and the count array built in styleTabs(), which
     * all use the same index i.
     */
    private static final String[] KEYS = {"req", "users", "codes", "grant"};
    private static final String[] NAMES = {"الطلبات", "المرقّون", "الأكواد", "المنح"};
    private static final String[] MONTHS = {"جانفي", "فيفري", "مارس", "أفريل", "ماي", "جوان",
            "جويلية", "أوت", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    public AdminUpgradesView(final MainActivity activity, final Runnable back, String tab) {
        super(activity);
        this.a = activity;
        this.back = back;
        // A null tab argument opens the requests tab.
        this.tab = (tab == null) ? "req" : tab;
        setBackgroundColor(Theme.bg(0xFFF4F6FB));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        root.addView(header(), new LinearLayout.LayoutParams(-1, UI.dp(activity, 62)));
        View line = new View(activity);
        line.setBackgroundColor(Theme.bg(BORDER));
        root.addView(line, new LinearLayout.LayoutParams(-1, 1));

        // أربع ألسنة.
        root.addView(tabBar(), new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(activity);
        sv.setVerticalScrollBarEnabled(false);
        sv.setFillViewport(true);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(UI.dp(activity, 14), UI.dp(activity, 8), UI.dp(activity, 14), UI.dp(activity, 40));
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));

        // PullRefresh wraps the scroll view and calls reload() when the user pulls down. Every
        // load path, whether it succeeds, fails or returns a refused reply, ends with ptr.done()
        // so the refresh indicator stops.
        ptr = new PullRefresh(activity, sv, sv, new Runnable() {
            public void run() { reload(); }
        });
        root.addView(ptr, new LinearLayout.LayoutParams(-1, 0, 1f));
        styleTabs();

        // The skeleton stays until loadSummary() replaces the list. The sort, filter and query
        // fields declared further down are already set at this point, because Java runs field
        // initializers before the constructor body.
        list.addView(UI.skeleton(activity, 4));
        loadSummary();
    }

    public boolean onBack() {
        // Always consumes the back press. It uses the caller's back action when one was given, and
        // otherwise returns home.
        if (back != null) back.run(); else a.showHome();
        return true;
    }

    // يعيد فتح الشاشة على اللسان الحالي.
    public Runnable origin() {
        // Copies back and the current tab at the moment of the call. A screen rebuilt from this
        // Runnable opens on the tab that was showing, not on the tab passed to the constructor.
        final Runnable b = back;
        final String th = tab;
        return new Runnable() {
            public void run() { a.showAdminUpgrades(b, th); }
        };
    }

    // ── الترويسة + شريط الألسنة + الملخّص ──────────────────

    private View header() {
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Theme.bg(SURFACE));
        bar.setPadding(UI.dp(a, 14), 0, UI.dp(a, 14), 0);
        bar.addView(round("ic_chevron_left", true, new Runnable() {
            public void run() { onBack(); }
        }, "رجوع"), new LinearLayout.LayoutParams(UI.dp(a, 40), UI.dp(a, 40)));
        LinearLayout mid = new LinearLayout(a);
        mid.setGravity(Gravity.CENTER);
        mid.addView(Icons.image(a, "ic_arrow_up", GREEN_D, 20),
                new LinearLayout.LayoutParams(UI.dp(a, 20), UI.dp(a, 20)));
        TextView title = UI.text(a, "إدارة الترقيات", 17, INK, true);
        title.setPaddingRelative(UI.dp(a, 8), 0, 0, 0);
        mid.addView(title);
        bar.addView(mid, new LinearLayout.LayoutParams(0, -2, 1f));
        bar.addView(round("ic_home", false, new Runnable() {
            public void run() { a.showHome(); }
        }, "الرئيسية"), new LinearLayout.LayoutParams(UI.dp(a, 40), UI.dp(a, 40)));
        return bar;
    }

    // زر دائري بأيقونة في الترويسة.
    private View round(String icon, boolean mirror, final Runnable go, String desc) {
        FrameLayout box = new FrameLayout(a);
        box.setBackground(UI.boxStroke(a, 0xFFF4F6FB, 20, BORDER, 1));
        // The mirror flag is true only for the back chevron, passed through to
        // DevicesView.ImageViewHolder.add.
        DevicesView.ImageViewHolder.add(box, a, icon, 0xFF1E293B, 20, mirror);
        box.setContentDescription(desc);
        box.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { go.run(); }
        });
        UI.press(box);
        return box;
    }

    private View tabBar() {
        LinearLayout wrap = new LinearLayout(a);
        wrap.setBackgroundColor(Theme.bg(SURFACE));
        wrap.setPadding(UI.dp(a, 14), UI.dp(a, 10), UI.dp(a, 14), UI.dp(a, 10));
        LinearLayout seg = new LinearLayout(a);
        seg.setBackground(UI.box(a, 0xFFEEF2F7, 14));
        seg.setPadding(UI.dp(a, 4), UI.dp(a, 4), UI.dp(a, 4), UI.dp(a, 4));
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            TextView tv = UI.text(a, NAMES[i], 12, SOFT, true);
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            tv.setPadding(UI.dp(a, 4), UI.dp(a, 9), UI.dp(a, 4), UI.dp(a, 9));
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping the selected tab does nothing. Switching tabs resets the users
                    // search text and source filter, so the users tab always reopens unfiltered.
                    if (key.equals(tab)) return;
                    query = "";
                    filter = "all";
                    showTab(key);
                }
            });
            UI.press(tv);
            tabs[i] = tv;
            seg.addView(tv, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        wrap.addView(seg, new LinearLayout.LayoutParams(-1, -2));
        return wrap;
    }

    // لسان — نُلوّنه "تنبيهياً" عند وجود طلبات عالقة.
    private void styleTabs() {
        // Counts line up with KEYS, and the grant slot is fixed at 0, so that tab never shows a
        // badge. Example: with ready true and cReq = 3, the first tab reads its name plus " (3)".
        // When it is not selected it is tinted AMBER because pending requests exist; otherwise it
        // uses INDIGO when selected or SOFT.
        int[] n = {cReq, cUsers, cCodes, 0};
        for (int i = 0; i < KEYS.length; i++) {
            boolean sel = KEYS[i].equals(tab);
            tabs[i].setText(NAMES[i] + (ready && n[i] > 0 ? " (" + n[i] + ")" : ""));
            int tone = sel ? INDIGO : (i == 0 && cReq > 0 ? AMBER : SOFT);
            tabs[i].setTextColor(Theme.fg(tone));
            // Only the selected tab gets a framed background; the others get null so the segment
            // background shows through.
            tabs[i].setBackground(sel ? UI.boxStroke(a, 0xFFFFFFFF, 11, BORDER, 1) : null);
        }
    }

    /**
     * Any key other than req or codes falls into the last branch, so both users and grant count as
     * loaded once usersData is present.
     */
    private boolean has(String tabKey) {
        if ("req".equals(tabKey)) return reqData != null;
        if ("codes".equals(tabKey)) return codesData != null;
        return usersData != null;
    }

    /**
     * Runs on startup and on every reload(). A successful summary updates isAdmin and the three
     * counts, sets ready, and then continues into showTab() for the current tab.
     */
    private void loadSummary() {
        Bg.go(a,
                new Bg.Job<JSONObject>() {
                    public JSONObject run() throws Exception { return Net.get(BASE + "/summary"); }
                },
                new Bg.Ok<JSONObject>() {
                    public void ok(JSONObject r) {
                        // A refused summary shows its server message with no retry button, unlike
                        // a network failure, which offers a retry.
                        if (!ShopUI.ok(r)) {
                            ptr.done();
                            error(r.optString("message", "ليست لديك صلاحية عرض إدارة الترقيات"), false);
                            return;
                        }
                        isAdmin = r.optBoolean("is_admin", false);
                        cReq = r.optInt("requests", 0);
                        cUsers = r.optInt("users", 0);
                        cCodes = r.optInt("codes", 0);
                        ready = true;
                        styleTabs();
                        showTab(tab);
                    }
                },
                new Bg.Fail() {
                    public void fail(String message) { ptr.done(); error(message, true); }
                });
    }

    private void reload() {
        // Clearing all three caches makes the showTab() that follows loadSummary() fetch fresh
        // data instead of repainting old replies.
        reqData = usersData = codesData = null;   // إلغاء ذاكرة المؤقّت عند التحديث
        loadSummary();
    }

    /**
     * Sets the tab and restyles the bar first, so the highlight moves at once. It then paints from
     * cache when has() is true; otherwise it fetches, showing a skeleton until the reply arrives.
     */
    private void showTab(String tabKey) {
        tab = tabKey;
        styleTabs();
        if (has(tabKey)) { ptr.done(); render(); return; }
        fetch(tabKey);
    }

    /**
     * Shows a skeleton and requests the list for one tab. The requests path carries the current
     * sort order. The codes tab uses its own path, and both users and grant use the users path.
     * The reply is cached under the tab it belongs to even if the user has moved on, but it is
     * only painted when that tab is still showing.
     */
    private void fetch(final String tabKey) {
        list.removeAllViews();
        list.addView(UI.skeleton(a, 4));
        final String path;
        if ("req".equals(tabKey)) path = BASE + "/requests?sort=" + sort;
        else if ("codes".equals(tabKey)) path = BASE + "/codes";
        else path = BASE + "/users";

        Bg.go(a,
                new Bg.Job<JSONObject>() {
                    public JSONObject run() throws Exception { return Net.get(path); }
                },
                new Bg.Ok<JSONObject>() {
                    public void ok(JSONObject r) {
                        ptr.done();
                        if (!ShopUI.ok(r)) {
                            // A refused reply for a tab the user has already left is dropped
                            // silently, so it cannot overwrite another tab's content with an
                            // error.
                            if (tabKey.equals(tab)) {
                                error(r.optString("message", "تعذّر تحميل البيانات"), true);
                            }
                            return;
                        }
                        // الذاكرة المؤقّتة تُحدّث دائماً، أما الطلاء فلا ينتزع الشاشة من لسان آخر.
                        if ("req".equals(tabKey)) {
                            reqData = r;
                            // The requests reply carries its own total and admin flag. When a key
                            // is missing, the previous value is kept.
                            cReq = r.optInt("total", cReq);
                            isAdmin = r.optBoolean("is_admin", isAdmin);
                        } else if ("codes".equals(tabKey)) {
                            codesData = r;
                            org.json.JSONArray c = r.optJSONArray("codes");
                            // For codes and users, the badge count is the length of the returned
                            // array, and a missing array counts as 0.
                            cCodes = (c == null) ? 0 : c.length();
                        } else {
                            usersData = r;
                            org.json.JSONArray c = r.optJSONArray("users");
                            cUsers = (c == null) ? 0 : c.length();
                        }
                        styleTabs();
                        // A users reply also paints when the grant tab is showing, because grant
                        // depends on usersData for its custom-upgrade count.
                        if (tabKey.equals(tab) || ("users".equals(tabKey) && "grant".equals(tab))) {
                            render();
                        }
                    }
                },
                new Bg.Fail() {
                    public void fail(String message) {
                        ptr.done();
                        if (tabKey.equals(tab)) error(message, true);
                    }
                });
    }

    /**
     * Clears the list and redraws the tab named by tab. Any key that is not req, users or codes is
     * drawn as the grant tab.
     */
    private void render() {
        list.removeAllViews();
        if ("req".equals(tab)) renderReq();
        else if ("users".equals(tab)) renderUsers();
        else if ("codes".equals(tab)) renderCodes();
        else renderGrant();
    }

    /**
     * Replaces the list with a warning state. When retry is true, its button runs a full reload(),
     * not just the failed call.
     */
    private void error(String message, boolean retry) {
        list.removeAllViews();
        list.addView(UI.state(a, "ic_warning", message,
                retry ? new View.OnClickListener() { public void onClick(View v) { reload(); } } : null));
    }

    // ── 1. طلبات الترقية ────────────────────────────────────

    private String sort = "asc";
    /**
     * sort is sent as the sort parameter on the requests list. filter is one of all, manual, code
     * or custom, and query is the lowercased search text. isAdmin stays true until a summary or
     * requests reply says otherwise; when false, every accept, reject, remove, ban, unban and
     * grant control is hidden.
     */
    private String filter = "all";
    private String query = "";
    private boolean isAdmin = true;

    /**
     * Draws an optional view-only banner, then the sort chips, then one card per request. The sort
     * row is drawn even when the list is empty, so the order can still be changed.
     */
    private void renderReq() {
        org.json.JSONArray reqs = reqData.optJSONArray("requests");
        int n = reqs == null ? 0 : reqs.length();

        if (!isAdmin) {
            list.addView(banner("عرض فقط: قبول الطلبات ورفضها من صلاحيات المشرف.",
                    0xFF92400E, AMBER_L, 0xFFFDE68A), UI.lp(a, -1, -2, 4, 8));
        }

        // الفرز — الأقدم (انتظاراً أطول) أولاً أم الأحدث.
        LinearLayout srow = new LinearLayout(a);
        srow.setGravity(Gravity.CENTER_VERTICAL);
        srow.addView(UI.text(a, "الترتيب:", 11, SOFT, true));
        srow.addView(sortChip("الأقدم أولاً", "asc"), sortLp());
        srow.addView(sortChip("الأحدث أولاً", "desc"), sortLp());
        list.addView(srow, UI.lp(a, -1, -2, 4, 10));

        if (n == 0) {
            list.addView(empty("لا توجد طلبات ترقية معلقة", "ic_check"));
            return;
        }
        for (int i = 0; i < n; i++) {
            JSONObject r = reqs.optJSONObject(i);
            // Array entries that are not objects are skipped, not drawn as blank cards.
            if (r == null) continue;
            View c = reqCard(r);
            list.addView(c, UI.lp(a, -1, -2, 0, 12));
            UI.fadeIn(c);
        }
    }

    private LinearLayout.LayoutParams sortLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginStart(UI.dp(a, 8));
        return lp;
    }

    /**
     * Picking the order that is already active does nothing. Picking the other one clears only the
     * requests cache and refetches with the new sort value; the other tabs keep their caches.
     */
    private TextView sortChip(String label, final String key) {
        final TextView c = chip(label, sort.equals(key), AMBER);
        c.setTextSize(11);
        c.setPadding(UI.dp(a, 12), UI.dp(a, 5), UI.dp(a, 12), UI.dp(a, 5));
        c.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sort.equals(key)) return;
                sort = key;
                reqData = null;
                fetch("req");
            }
        });
        return c;
    }

    /**
     * Builds one request card: a header with the request date and waiting time, a body with the
     * receipt thumbnail and the requester, a footer with the requested plan and receipt reference,
     * and then either the actions or nothing for non-admins.
     */
    private View reqCard(JSONObject r) {
        final String ident = r.optString("identifier");
        final long uid = r.optLong("user_id");
        final String name = r.optString("name");
        final String createdAt = r.optString("created_at");

        final LinearLayout card = card();

        // ترويسة: التاريخ الثابت + عمر الانتظار.
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(UI.dp(a, 14), UI.dp(a, 12), UI.dp(a, 14), UI.dp(a, 2));
        head.addView(UI.start(UI.text(a, when(createdAt), 12, SOFT, true)),
                new LinearLayout.LayoutParams(0, -2, 1f));
        String waiting = ago(createdAt);
        if (waiting.length() > 0) {
            // ageMin returns minutes, so 24 * 60 = 1440. A request 1500 minutes old gets a red
            // pill, and one 600 minutes old an amber pill. Unparseable dates give an empty ago()
            // text, so no pill is drawn.
            boolean slow = ageMin(createdAt) > 24 * 60;   // أكثر من 24 ساعة ⇒ تنبيه
            head.addView(pill(waiting, slow ? RED : AMBER, slow ? RED_L : AMBER_L));
        }
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // الجسم: الوصل في البداية + بيانات المرقّي + الهاتف.
        LinearLayout body = new LinearLayout(a);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(UI.dp(a, 14), UI.dp(a, 10), UI.dp(a, 14), UI.dp(a, 4));

        final String receipt = r.optString("receipt");
        final boolean pdf = r.optBoolean("receipt_pdf");
        View thumb;
        // PDF receipts and missing receipts both show a file icon instead of an image. Only an
        // image receipt is loaded into the thumbnail.
        if (pdf || receipt.length() == 0) {
            FrameLayout f = new FrameLayout(a);
            f.setBackground(UI.boxStroke(a, RED_L, 14, 0xFFFECACA, 1));
            f.addView(Icons.image(a, "ic_file", RED, 28),
                    new FrameLayout.LayoutParams(UI.dp(a, 28), UI.dp(a, 28), Gravity.CENTER));
            thumb = f;
        } else {
            ImageView iv = new ImageView(a);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(UI.box(a, 0xFFE5E7EB, 14));
            iv.setClipToOutline(true);
            Img.load(a, iv, receipt, 400);
            thumb = iv;
        }
        // The tap handler checks for an empty receipt first, so a missing receipt gives a toast
        // instead of opening an empty PDF or lightbox.
        thumb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (receipt.length() == 0) { a.toast("لا يوجد وصل مرفق"); return; }
                if (pdf) a.openPdf(receipt);
                else AdminDepositsView.lightbox(a, receipt);
            }
        });
        UI.press(thumb);
        body.addView(thumb, new LinearLayout.LayoutParams(UI.dp(a, 78), UI.dp(a, 78)));

        LinearLayout who = new LinearLayout(a);
        who.setOrientation(LinearLayout.VERTICAL);

        // المرقّي: الاسم لفتح ملفّه، مع صفّ التواصل.
        LinearLayout wrow = new LinearLayout(a);
        wrow.setGravity(Gravity.CENTER_VERTICAL);
        // A user id of 0 or less is treated as no linked account. In that case there is no avatar,
        // the name row does not open a profile, and the phone is shown as plain selectable text
        // instead of a contact row.
        if (uid > 0) {
            wrow.addView(ChatsView.avatar(a, r.optString("image"), 24),
                    new LinearLayout.LayoutParams(UI.dp(a, 24), UI.dp(a, 24)));
        }
        TextView wname = UI.start(UI.text(a, name, 15, INK, true));
        wname.setSingleLine(true);
        wname.setEllipsize(TextUtils.TruncateAt.END);
        wname.setPaddingRelative(uid > 0 ? UI.dp(a, 8) : 0, 0, 0, 0);
        wrow.addView(wname, new LinearLayout.LayoutParams(0, -2, 1f));
        if (uid > 0) {
            wrow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { a.showPublic(uid); }
            });
            UI.press(wrow);
        }
        who.addView(wrow);

        String wilaya = r.optString("wilaya");
        // Skips both an empty wilaya and the literal text "null".
        if (wilaya.length() > 0 && !"null".equals(wilaya)) {
            who.addView(pill(wilaya, VIOLET, BLUE_L), UI.lp(a, -2, -2, 6, 0));
        }
        if (uid > 0) {
            who.addView(AdminDepositsView.contactRow(a, uid, r.optString("phone")),
                    UI.lp(a, -2, -2, 8, 0));
        } else {
            TextView ph = UI.start(UI.text(a, r.optString("phone"), 12, SOFT, true));
            ph.setTextDirection(View.TEXT_DIRECTION_LTR);
            ph.setTextIsSelectable(true);
            who.addView(ph, UI.lp(a, -2, -2, 8, 0));
        }
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0, -2, 1f);
        wlp.setMarginStart(UI.dp(a, 12));
        body.addView(who, wlp);
        card.addView(body, new LinearLayout.LayoutParams(-1, -2));

        // تذييل: خطة مطلوبة + مرجع الوصل.
        LinearLayout foot = new LinearLayout(a);
        foot.setPadding(UI.dp(a, 14), UI.dp(a, 8), UI.dp(a, 14), UI.dp(a, 12));
        String note = r.optString("note");
        foot.addView(infoBox("الخطة المطلوبة", note.length() > 0 ? note : "---", INK, false),
                new LinearLayout.LayoutParams(0, -2, 1f));
        String ref = r.optString("ref");
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0, -2, 1f);
        rlp.setMarginStart(UI.dp(a, 8));
        foot.addView(infoBox("المرجع", ref.length() > 0 ? ref : "---",
                ref.length() > 0 ? GREEN_D : SOFT, true), rlp);
        card.addView(foot, new LinearLayout.LayoutParams(-1, -2));

        // Non-admins get the information part of the card without any action area.
        if (!isAdmin) return card;   // القبول والرفض من صلاحيات المشرف

        // While the requester already holds an active upgrade, accepting is not offered. The card
        // shows the remaining days and only the reject button.
        if (r.optBoolean("active")) {
            // يملك ترقية سارية: لا قبول قبل انتهائها، ويبقى الرفض متاحاً.
            LinearLayout act = new LinearLayout(a);
            act.setOrientation(LinearLayout.VERTICAL);
            act.setPadding(UI.dp(a, 14), UI.dp(a, 4), UI.dp(a, 14), UI.dp(a, 14));
            act.addView(banner("لدى المستخدم ترقية نشطة (باقي " + days(r.optInt("days_left"))
                    + "). لا يمكن قبول الطلب قبل انتهائها.", 0xFF92400E, AMBER_L, 0xFFFDE68A));
            act.addView(outline("ic_trash", "رفض الطلب وحذف الوصل", RED, RED_L, 0xFFFECACA,
                    new View.OnClickListener() {
                        public void onClick(View v) { askReject(ident, name, card); }
                    }), UI.lp(a, -1, -2, 10, 0));
            card.addView(act, new LinearLayout.LayoutParams(-1, -2));
        } else {
            card.addView(acceptArea(r, ident, name, card), new LinearLayout.LayoutParams(-1, -2));
        }
        return card;
    }

    /**
     * Asks for confirmation, then posts the rejection. The card is dimmed while the request runs,
     * and the whole screen reloads on success.
     */
    private void askReject(final String ident, String name, final View card) {
        ask("رفض طلب الترقية الخاص بـ " + name + "؟ سيُحذف الوصل نهائياً ولا يمكن استرجاعه.",
                "رفض الطلب", new Runnable() {
                    public void run() {
                        post(BASE + "/requests/reject", new String[][]{{"identifier", ident}},
                                card, reloadRun);
                    }
                });
    }

    // منطقة القبول: اختيار المدة (خطط/مخصص) مع إبراز السعر عند التطابق.
    private View acceptArea(JSONObject r, final String ident, final String name, final View card) {
        // Builds the duration picker: one chip per plan from the requests reply, plus a final
        // custom chip that reveals a numeric field. State lives in one-element arrays so the click
        // listeners and the paint Runnable can change it. The pre-selected duration comes from
        // suggested_days, and a value of 0 or less starts in custom mode.
        org.json.JSONArray plans = reqData.optJSONArray("plans");
        final int np = (plans == null) ? 0 : plans.length();
        final int[] pDays = new int[np];
        final int[] pPrice = new int[np];
        final TextView[] pChips = new TextView[np + 1];   // +1 للخيار "مخصص"
        final int[] sel = {r.optInt("suggested_days", 0)};
        final boolean[] custom = {sel[0] <= 0};
        // Filled by solid() with the accept button's label, so paint can retitle the button. It
        // stays null until solid() runs, hence the null check inside paint.
        final TextView[] actLbl = new TextView[1];

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(UI.dp(a, 14), UI.dp(a, 12), UI.dp(a, 14), UI.dp(a, 14));
        box.setBackground(UI.box(a, SURFACE2, 20));

        box.addView(UI.start(UI.text(a, "مدة الترقية", 11, SOFT, true)),
                new LinearLayout.LayoutParams(-1, -2));
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout crow = new LinearLayout(a);
        hs.addView(crow, new FrameLayout.LayoutParams(-2, -2));
        box.addView(hs, UI.lp(a, -1, -2, 8, 0));

        final EditText di = field("عدد الأيام", InputType.TYPE_CLASS_NUMBER, true);
        di.setVisibility(View.GONE);

        final TextView summary = UI.start(UI.text(a, "", 12, SOFT, true));

        // Recomputes the whole picker from custom, sel and the field. It highlights the matching
        // plan chip or the custom chip, shows or hides the field, and rewrites the summary line
        // and the button label.
        final Runnable paint = new Runnable() {
            public void run() {
                int rows = np + 1;
                for (int i = 0; i < rows; i++) {
                    boolean on = (i == np) ? custom[0] : (!custom[0] && sel[0] == pDays[i]);
                    pChips[i].setBackground(UI.boxStroke(a, on ? VIOLET : 0xFFFFFFFF, 20,
                            on ? VIOLET : BORDER, 1));
                    pChips[i].setTextColor(Theme.fg(on ? 0xFFFFFFFF : SOFT));
                }
                di.setVisibility(custom[0] ? View.VISIBLE : View.GONE);
                // In custom mode the duration comes from the field, where blank or non-numeric
                // text counts as 0. Otherwise it is the selected plan's days.
                int d = custom[0] ? num(di) : sel[0];
                String priceTxt = "";
                // The price is shown only when a plan with exactly that many days has a positive
                // price. Example: plans of 30 days at 1000 and 90 days at 2500 with d = 90 show
                // the 90-day duration followed by money(2500). If two plans share the same day
                // count, the later one's price wins.
                for (int i = 0; i < np; i++) {
                    if (pDays[i] == d && pPrice[i] > 0) priceTxt = "  •  " + AdminDepositsView.money(pPrice[i]);
                }
                summary.setText(d > 0 ? "المدة: " + days(d) + priceTxt : "اختر مدة الترقية");
                if (actLbl[0] != null)
                    actLbl[0].setText(d > 0 ? "قبول الترقية" : "اختر المدة");
            }
        };

        // The loop runs np + 1 times. The last index is the custom chip, and it reads no plan
        // data. Plan entries that are not objects get an empty label and 0 days and 0 price.
        for (int i = 0; i <= np; i++) {
            String label;
            if (i < np) {
                JSONObject p = plans.optJSONObject(i);
                label = (p == null) ? "" : p.optString("label");
                pDays[i] = (p == null) ? 0 : p.optInt("days");
                pPrice[i] = (p == null) ? 0 : p.optInt("price");
            } else label = "مخصص";
            final int idx = i;
            TextView c = chip(label, false, VIOLET);
            c.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Choosing custom moves focus into the days field. Choosing a plan copies its
                    // days into sel and leaves custom mode.
                    if (idx == np) { custom[0] = true; di.requestFocus(); }
                    else { custom[0] = false; sel[0] = pDays[idx]; }
                    paint.run();
                }
            });
            pChips[i] = c;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) lp.setMarginStart(UI.dp(a, 8));
            crow.addView(c, lp);
        }
        // Every edit to the custom days field repaints, so the summary and the button label follow
        // the typed number.
        di.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int aa) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) { paint.run(); }
        });
        box.addView(di, UI.lp(a, -1, -2, 10, 0));
        box.addView(summary, UI.lp(a, -1, -2, 10, 0));

        LinearLayout arow = new LinearLayout(a);
        arow.setGravity(Gravity.CENTER_VERTICAL);
        arow.addView(solid("ic_check", "قبول الترقية", GREEN, GREEN_D, actLbl, new View.OnClickListener() {
            public void onClick(View v) {
                // The duration is read again at tap time, not taken from the last paint. A
                // duration of 0 or less stops with a toast and sends nothing.
                final int d = custom[0] ? num(di) : sel[0];
                if (d <= 0) { a.toast("اختر مدة الترقية"); return; }
                ask("ترقية " + name + " لمدة " + days(d) + "؟", "قبول", new Runnable() {
                    public void run() {
                        post(BASE + "/requests/accept",
                                new String[][]{{"identifier", ident}, {"days", String.valueOf(d)}},
                                card, reloadRun);
                    }
                });
            }
        }), new LinearLayout.LayoutParams(0, -2, 3f));

        FrameLayout rej = new FrameLayout(a);
        rej.setBackground(UI.boxStroke(a, RED_L, 14, 0xFFFECACA, 1));
        rej.addView(Icons.image(a, "ic_trash", RED, 20),
                new FrameLayout.LayoutParams(UI.dp(a, 20), UI.dp(a, 20), Gravity.CENTER));
        rej.setContentDescription("رفض");
        rej.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { askReject(ident, name, card); }
        });
        UI.press(rej);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0, UI.dp(a, 48), 1f);
        rlp.setMarginStart(UI.dp(a, 10));
        arow.addView(rej, rlp);

        box.addView(arow, UI.lp(a, -1, -2, 12, 0));
        // The first paint must run after the chips, the field and the accept label all exist,
        // because paint writes to every one of them.
        paint.run();
        return box;
    }

    // ── 2. المرقّون ─────────────────────────────────────────

    private void renderUsers() {
        // Draws the stats tiles, search box, source chips and a body container that fillUsers()
        // fills. Later typing in the search box refreshes only that body. Tapping a source chip
        // redraws the whole tab through render(), which keeps the search text because the box is
        // refilled from query.
        org.json.JSONArray users = usersData.optJSONArray("users");
        int total = users == null ? 0 : users.length();

        // ثلاث شرائح إحصائية: الكل + قريبو الانتهاء + المنتهية.
        int soon = 0, ended = 0;
        for (int i = 0; i < total; i++) {
            JSONObject u = users.optJSONObject(i);
            // Users without a days_left value count toward the total tile but are left out of both
            // the ending-soon and the ended tiles.
            if (u == null || u.isNull("days_left")) continue;
            int d = u.optInt("days_left");
            // A value of 0 or less counts as ended, and 1 to 7 counts as ending within 7 days.
            // Example: days_left values of -2, 0, 5 and 40 give ended = 2 and soon = 1.
            if (d <= 0) ended++; else if (d <= 7) soon++;
        }
        LinearLayout stats = new LinearLayout(a);
        stats.addView(tile("المرقّون", String.valueOf(total), GREEN_D, GREEN_L),
                new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(0, -2, 1f);
        sl.setMarginStart(UI.dp(a, 8));
        stats.addView(tile("تنتهي خلال 7 أيام", String.valueOf(soon), AMBER, AMBER_L), sl);
        stats.addView(tile("منتهية", String.valueOf(ended), RED, RED_L), sl);
        list.addView(stats, UI.lp(a, -1, -2, 6, 10));

        // بحث.
        LinearLayout sbox = new LinearLayout(a);
        sbox.setGravity(Gravity.CENTER_VERTICAL);
        sbox.setPadding(UI.dp(a, 12), 0, UI.dp(a, 12), 0);
        sbox.setBackground(UI.boxStroke(a, 0xFFFFFFFF, 14, BORDER, 1));
        sbox.addView(Icons.image(a, "ic_search", LIGHT, 16), new LinearLayout.LayoutParams(UI.dp(a, 16), UI.dp(a, 16)));
        final EditText search = new EditText(a);
        search.setHint("ابحث بالاسم أو الهاتف أو البريد أو الكود");
        search.setHintTextColor(Theme.fg(LIGHT));
        search.setTextColor(Theme.fg(INK));
        search.setTextSize(14);
        search.setTypeface(Fonts.regular);
        search.setSingleLine(true);
        search.setBackground(null);
        // The box is refilled from query before the text listener is attached, so restoring the
        // text does not trigger another fill.
        search.setText(query);
        search.setPadding(UI.dp(a, 8), 0, UI.dp(a, 8), 0);
        sbox.addView(search, new LinearLayout.LayoutParams(0, UI.dp(a, 42), 1f));
        list.addView(sbox, UI.lp(a, -1, -2, 0, 10));

        // شرائح المصدر.
        JSONObject counts = usersData.optJSONObject("counts");
        final String[] fk = {"all", "manual", "code", "custom"};
        final String[] fl = {"الكل", "يدوية", "بكود", "مخصّصة"};
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        final LinearLayout frow = new LinearLayout(a);
        hs.addView(frow, new FrameLayout.LayoutParams(-2, -2));
        for (int i = 0; i < fk.length; i++) {
            final String key = fk[i];
            // The all chip shows the length of the returned list. The other chips show the
            // server's counts for that source, or 0 when counts is missing.
            int n = "all".equals(key) ? total : (counts == null ? 0 : counts.optInt(key));
            TextView c = chip(fl[i] + " (" + n + ")", filter.equals(key), VIOLET);
            c.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { filter = key; render(); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) lp.setMarginStart(UI.dp(a, 8));
            frow.addView(c, lp);
        }
        list.addView(hs, UI.lp(a, -1, -2, 0, 12));

        final LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        list.addView(body, new LinearLayout.LayoutParams(-1, -2));

        // Fills the body once with the current filter and query, then attaches the listener that
        // refills it on every edit.
        fillUsers(body);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int aa) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // query is stored trimmed and lowercased so it matches the lowercased text built
                // in fillUsers().
                query = s.toString().trim().toLowerCase();
                fillUsers(body);
            }
        });
    }

    /**
     * Shows only the users whose source matches the filter (all matches every source) and whose
     * combined name, phone, email and code text contains query.
     */
    private void fillUsers(LinearLayout body) {
        body.removeAllViews();
        org.json.JSONArray users = usersData.optJSONArray("users");
        int shown = 0;
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u == null) continue;
            if (!"all".equals(filter) && !filter.equals(u.optString("source"))) continue;
            if (query.length() > 0) {
                String hay = (u.optString("name") + " " + u.optString("phone") + " "
                        + u.optString("email") + " " + u.optString("code")).toLowerCase();
                // This is a plain substring test on lowercased text. Example: query "055" matches
                // any user whose phone contains 055.
                if (hay.indexOf(query) < 0) continue;
            }
            body.addView(userCard(u), UI.lp(a, -1, -2, 0, 12));
            shown++;
        }
        // The empty message changes depending on whether a search is active or the list itself has
        // no users.
        if (shown == 0) {
            body.addView(empty(query.length() > 0 ? "لا توجد نتائج" : "لا يوجد مستخدمون مرقّون", "ic_people"));
        }
    }

    private View userCard(JSONObject u) {
        final long id = u.optLong("id");
        final String name = u.optString("name");
        final String source = u.optString("source");
        // hasDays separates a missing days_left from an actual 0. Without a value, no
        // remaining-time row or bar is drawn.
        final boolean hasDays = !u.isNull("days_left");
        final int left = u.optInt("days_left");
        final int total = u.optInt("duration");

        LinearLayout card = card();
        card.setPadding(UI.dp(a, 14), UI.dp(a, 14), UI.dp(a, 14), UI.dp(a, 14));

        // رأس: الصورة + الاسم/البريد (ينقل لملف العرض العام) + وسم المصدر.
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(ChatsView.avatar(a, u.optString("image"), 44),
                new LinearLayout.LayoutParams(UI.dp(a, 44), UI.dp(a, 44)));
        LinearLayout texts = new LinearLayout(a);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView nm = UI.start(UI.text(a, name, 15, INK, true));
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(nm);
        String email = u.optString("email");
        if (email.length() > 0) {
            TextView em = UI.start(UI.text(a, email, 11, LIGHT, false));
            em.setSingleLine(true);
            em.setEllipsize(TextUtils.TruncateAt.END);
            em.setTextDirection(View.TEXT_DIRECTION_LTR);
            texts.addView(em, UI.lp(a, -1, -2, 1, 0));
        }
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1f);
        tlp.setMarginStart(UI.dp(a, 10));
        head.addView(texts, tlp);
        if ("code".equals(source)) head.addView(pill("بكود", VIOLET, BLUE_L));
        else if ("custom".equals(source)) head.addView(pill("مخصّصة", AMBER, AMBER_L));
        else head.addView(pill("يدوية", BLUE, BLUE_L));
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));
        head.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { a.showPublic(id); }   // ملف العرض العام
        });
        UI.press(head);

        // صفّ التواصل بالهاتف.
        View phoneRow = AdminDepositsView.contactRow(a, id, u.optString("phone"));
        card.addView(phoneRow, UI.lp(a, -2, -2, 10, 0));

        if (hasDays) {
            // pct is the share of the upgrade left, clamped to 0–100. Example: left = 10 and total
            // = 30 give 1000 / 30 = 33. left = -5 gives a negative result that is clamped to 0. A
            // total of 0 or less also gives 0.
            int pct = total > 0 ? Math.max(0, Math.min(100, left * 100 / total)) : 0;
            // The color is red once expired, amber for 1 to 7 days left, and green otherwise.
            // Green text uses the darker GREEN_D so it stays readable.
            int tone = left <= 0 ? RED : (left <= 7 ? AMBER : GREEN);
            LinearLayout progRow = new LinearLayout(a);
            progRow.setGravity(Gravity.CENTER_VERTICAL);
            progRow.addView(UI.start(UI.text(a,
                    left <= 0 ? "انتهت منذ " + days(-left) : "باقي " + days(left), 13,
                    tone == GREEN ? GREEN_D : tone, true)),
                    new LinearLayout.LayoutParams(0, -2, 1f));
            if (total > 0) progRow.addView(UI.text(a, "من " + total + " يوم", 11, LIGHT, false));
            card.addView(progRow, UI.lp(a, -1, -2, 12, 6));

            // شريط المدة.
            LinearLayout bar = new LinearLayout(a);
            bar.setBackground(UI.box(a, BORDER, 4));
            View fill = new View(a);
            fill.setBackground(UI.box(a, tone, 4));
            // The filled and empty parts share the bar by weight, pct against 100 - pct, so the
            // filled width follows the percentage without any measuring.
            bar.addView(fill, new LinearLayout.LayoutParams(0, UI.dp(a, 7), pct));
            View rest = new View(a);
            bar.addView(rest, new LinearLayout.LayoutParams(0, UI.dp(a, 7), 100 - pct));
            card.addView(bar, new LinearLayout.LayoutParams(-1, UI.dp(a, 7)));
        }
        String start = when(u.optString("date"));
        if (start.length() > 0)
            card.addView(UI.start(UI.text(a, "بدأت: " + start, 11, LIGHT, false)),
                    UI.lp(a, -1, -2, 8, 0));
        String codeTxt = u.optString("code");
        if ("code".equals(source) && codeTxt.length() > 0) {
            TextView ct = UI.start(UI.text(a, "الكود: " + codeTxt, 11, VIOLET, true));
            ct.setTextIsSelectable(true);
            card.addView(ct, UI.lp(a, -1, -2, 4, 0));
        }

        // Non-admins see the card without the remove and ban actions.
        if (!isAdmin) return card;
        LinearLayout actions = new LinearLayout(a);
        actions.addView(outline("ic_trash", "إزالة الترقية", RED, RED_L, 0xFFFECACA, new View.OnClickListener() {
            public void onClick(View v) {
                ask("إزالة ترقية " + name + "؟", "إزالة", new Runnable() {
                    public void run() {
                        // Remove sends no form fields; the user id travels in the path.
                        post(BASE + "/users/" + id + "/remove", new String[0][], card, reloadRun);
                    }
                });
            }
        }), new LinearLayout.LayoutParams(0, -2, 1f));
        // The ban-from-codes action is offered only for users whose upgrade came from a code.
        if ("code".equals(source)) {
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(0, -2, 1f);
            alp.setMarginStart(UI.dp(a, 8));
            actions.addView(outline("ic_ban", "حظر من الأكواد", INK, SURFACE2, BORDER,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            ask("حظر " + name + " من استعمال أكواد الترقية؟ ستُسحب ترقيته الحالية.",
                                    "حظر", new Runnable() {
                                        public void run() {
                                            post(BASE + "/users/" + id + "/ban", new String[0][], card, reloadRun);
                                        }
                                    });
                        }
                    }), alp);
        }
        card.addView(actions, UI.lp(a, -1, -2, 12, 0));
        return card;
    }

    // ── 3. الأكواد ──────────────────────────────────────────

    private void renderCodes() {
        // إضافة كود.
        LinearLayout add = ShopUI.card(a);
        add.addView(sectionTitle("ic_key", "إضافة كود ترقية", VIOLET));
        final EditText code = field("أدخل كود الترقية", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, true);
        final EditText mail = field("مخصص لبريد (اختياري)", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, true);
        add.addView(code, UI.lp(a, -1, -2, 12, 0));
        add.addView(mail, UI.lp(a, -1, -2, 8, 0));
        // The button is held in a one-element array so its own click listener can pass it to
        // post() as the view to dim; the view only exists after solid() returns.
        final View[] addBtn = new View[1];
        add.addView(addBtn[0] = solid("ic_add_circle", "إضافة الكود", VIOLET, VIOLET2,
                null, new View.OnClickListener() {
                    public void onClick(View v) {
                        String c = code.getText().toString().trim();
                        if (c.length() == 0) { a.toast("أدخل كود الترقية"); return; }
                        // An empty code stops with a toast. The assignee email is optional and is
                        // sent as an empty string when left blank.
                        post(BASE + "/codes/add", new String[][]{
                                        {"code", c}, {"assigned_to", mail.getText().toString().trim()}},
                                addBtn[0], reloadRun);
                    }
                }), UI.lp(a, -1, -2, 12, 0));
        list.addView(add, UI.lp(a, -1, -2, 6, 14));

        // The code list heading always shows the count, including 0, and the empty-state box
        // follows it when there are no codes.
        org.json.JSONArray codes = codesData.optJSONArray("codes");
        int n = codes == null ? 0 : codes.length();
        list.addView(UI.start(UI.text(a, "الأكواد (" + n + ")", 13, SOFT, true)),
                UI.lp(a, -1, -2, 0, 8));
        if (n == 0) list.addView(empty("لا توجد أكواد بعد", "ic_key"));
        for (int i = 0; i < n; i++) {
            JSONObject c = codes.optJSONObject(i);
            if (c == null) continue;
            View cv = codeCard(c);
            list.addView(cv, UI.lp(a, -1, -2, 0, 10));
            UI.fadeIn(cv);
        }

        // The banned section appears only when the reply has at least one banned user.
        org.json.JSONArray banned = codesData.optJSONArray("banned");
        int nb = banned == null ? 0 : banned.length();
        if (nb > 0) {
            list.addView(UI.start(UI.text(a, "المحظورون من الأكواد (" + nb + ")", 13, SOFT, true)),
                    UI.lp(a, -1, -2, 10, 8));
            for (int i = 0; i < nb; i++) {
                JSONObject b = banned.optJSONObject(i);
                if (b == null) continue;
                list.addView(bannedCard(b), UI.lp(a, -1, -2, 0, 10));
            }
        }
    }

    private View codeCard(JSONObject c) {
        final String code = c.optString("code");
        final boolean used = c.optBoolean("used");
        final String assigned = c.optString("assigned_to");

        final LinearLayout card = card();
        card.setPadding(UI.dp(a, 14), UI.dp(a, 12), UI.dp(a, 14), UI.dp(a, 12));

        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView cd = UI.start(UI.text(a, code, 16, INK, true));
        cd.setTextDirection(View.TEXT_DIRECTION_LTR);
        cd.setSingleLine(true);
        // Long codes are cut in the middle, so both the start and the end stay visible.
        cd.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        top.addView(cd, new LinearLayout.LayoutParams(0, -2, 1f));
        top.addView(pill(used ? "مستعمل" : "غير مستعمل", used ? GREEN_D : BLUE,
                used ? GREEN_L : BLUE_L));
        card.addView(top, new LinearLayout.LayoutParams(-1, -2));

        if (assigned.length() > 0) {
            TextView as = UI.start(UI.text(a, "مخصص لـ " + assigned, 11, SOFT, false));
            as.setTextDirection(View.TEXT_DIRECTION_LTR);
            card.addView(as, UI.lp(a, -1, -2, 4, 0));
        }
        // Remaining time is shown only for used codes that carry a days_left value; a value of 0
        // or less shows the expired text in red.
        if (used && !c.isNull("days_left")) {
            int left = c.optInt("days_left");
            card.addView(UI.start(UI.text(a, left <= 0
                            ? "انتهت ترقية هذا الكود" : "باقي " + days(left), 12,
                    left <= 0 ? RED : GREEN_D, true)), UI.lp(a, -1, -2, 4, 0));
        }

        LinearLayout acts = new LinearLayout(a);
        acts.addView(outline("ic_copy", "نسخ", BLUE, BLUE_L, 0xFFC7D2FE, new View.OnClickListener() {
            public void onClick(View v) {
                // Any exception while getting the clipboard or setting the clip is caught and
                // reported with a toast.
                try {
                    ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("code", code));
                    a.toast("تم نسخ الكود");
                } catch (Exception e) { a.toast("تعذّر النسخ"); }
            }
        }), new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(0, -2, 1f);
        alp.setMarginStart(UI.dp(a, 8));
        acts.addView(outline("ic_trash", "حذف", RED, RED_L, 0xFFFECACA, new View.OnClickListener() {
            public void onClick(View v) {
                ask("حذف الكود " + code + "؟ ستُسحب الترقية من كل من استعمله.", "حذف الكود",
                        new Runnable() {
                            public void run() {
                                post(BASE + "/codes/delete", new String[][]{{"code", code}}, card, reloadRun);
                            }
                        });
            }
        }), alp);
        card.addView(acts, UI.lp(a, -1, -2, 10, 0));
        return card;
    }

    private View bannedCard(JSONObject b) {
        final long id = b.optLong("id");
        final String name = b.optString("name");
        final LinearLayout card = card();
        card.setPadding(UI.dp(a, 14), UI.dp(a, 12), UI.dp(a, 14), UI.dp(a, 12));
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(a);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(UI.start(UI.text(a, name, 14, INK, true)));
        TextView ph = UI.start(UI.text(a, b.optString("phone"), 11, SOFT, false));
        ph.setTextDirection(View.TEXT_DIRECTION_LTR);
        texts.addView(ph, UI.lp(a, -1, -2, 2, 0));
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        if (isAdmin) {
            row.addView(outline("ic_check", "رفع الحظر", GREEN_D, GREEN_L, 0xFFA7F3D0,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Unban posts immediately with no confirmation dialog, unlike remove,
                            // ban and delete.
                            post(BASE + "/users/" + id + "/unban", new String[0][], card, reloadRun);
                        }
                    }));
        }
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    // ── 4. المنح ────────────────────────────────────────────

    private void renderGrant() {
        // Non-admins see only a message on this tab, with no grant forms.
        if (!isAdmin) {
            list.addView(empty("منح الترقيات من صلاحيات المشرف فقط", "ic_lock"));
            return;
        }

        LinearLayout man = ShopUI.card(a);
        man.addView(sectionTitle("ic_person_add", "ترقية يدوية لمستخدم", BLUE));
        final EditText who = field("البريد الإلكتروني أو رقم الهاتف", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, true);
        final EditText days1 = field("عدد الأيام (مثلاً 30)", InputType.TYPE_CLASS_NUMBER, true);
        man.addView(who, UI.lp(a, -1, -2, 12, 0));
        man.addView(days1, UI.lp(a, -1, -2, 8, 0));
        // The quick chips only fill the days field. The request is sent when the upgrade button is
        // tapped.
        man.addView(quick(days1, new int[]{30, 90, 180, 270, 365}, " يوم"),
                UI.lp(a, -1, -2, 8, 0));
        final View[] manBtn = new View[1];
        man.addView(manBtn[0] = solid("ic_arrow_up", "ترقية المستخدم", BLUE, VIOLET,
                null, new View.OnClickListener() {
                    public void onClick(View v) {
                        String who1 = who.getText().toString().trim();
                        int d = num(days1);
                        if (who1.length() == 0) { a.toast("أدخل البريد الإلكتروني أو رقم الهاتف"); return; }
                        if (d <= 0) { a.toast("أدخل عدد أيام صحيحاً"); return; }
                        // Both fields are checked before sending: an empty identifier or a day
                        // count of 0 or less stops with a toast.
                        post(BASE + "/manual", new String[][]{{"identifier", who1}, {"days", String.valueOf(d)}},
                                manBtn[0], reloadRun);
                    }
                }), UI.lp(a, -1, -2, 12, 0));
        list.addView(man, UI.lp(a, -1, -2, 6, 14));

        LinearLayout all = ShopUI.card(a);
        all.addView(sectionTitle("ic_people", "منح ترقية للجميع", GREEN_D));
        all.addView(UI.start(UI.text(a, "يحصل كل مستخدم ليس لديه ترقية نشطة على ترقية مجانية، "
                        + "وتظهر كترقية مخصّصة يمكن نزعها لاحقاً.", 12, SOFT, false)),
                UI.lp(a, -1, -2, 8, 0));
        final EditText allDays = field("مدة الترقية بالأيام", InputType.TYPE_CLASS_NUMBER, true);
        all.addView(allDays, UI.lp(a, -1, -2, 12, 0));
        all.addView(quick(allDays, new int[]{1, 3, 7, 15, 30}, " يوم"), UI.lp(a, -1, -2, 8, 0));
        final View[] allBtn = new View[1];
        all.addView(allBtn[0] = solid("ic_bolt", "منح الترقية للجميع", GREEN, GREEN_D, null, new View.OnClickListener() {
            public void onClick(View v) {
                // The day count is read once and captured as final, so the confirmation text and
                // the posted value always agree.
                final int d = num(allDays);
                if (d <= 0) { a.toast("أدخل مدة صحيحة بالأيام"); return; }
                ask("سيحصل كل مستخدم ليس لديه ترقية نشطة على ترقية مجانية لمدة " + days(d)
                        + ". هل أنت متأكد؟", "منح للجميع", new Runnable() {
                    public void run() {
                        post(BASE + "/grant_all", new String[][]{{"days", String.valueOf(d)}},
                                allBtn[0], reloadRun);
                    }
                });
            }
        }), UI.lp(a, -1, -2, 12, 0));

        // نزع جماعي للترقيات المخصّصة.
        JSONObject counts = (usersData == null) ? null : usersData.optJSONObject("counts");
        // The custom count comes from the users reply's counts, or 0 when usersData or counts is
        // missing.
        int custom = counts == null ? 0 : counts.optInt("custom");
        View sep = new View(a);
        sep.setBackgroundColor(Theme.bg(BORDER));
        all.addView(sep, UI.lp(a, -1, 1, 16, 0));
        all.addView(UI.start(UI.text(a,
                        "الترقيات المخصّصة النشطة الآن: " + custom, 13, INK, true)),
                UI.lp(a, -1, -2, 14, 0));
        View rev = outline("ic_trash", "نزع كل الترقيات المخصّصة", RED, RED_L, 0xFFFECACA, new View.OnClickListener() {
            public void onClick(View v) {
                // custom is read from the value drawn at render time, not refetched. With 0 the
                // tap gives a toast and no dialog appears.
                if (custom <= 0) { a.toast("لا توجد ترقيات مخصّصة لنزعها"); return; }
                ask("نزع الترقية المخصّصة من " + custom + " مستخدم؟", "نزع الكل", new Runnable() {
                    public void run() {
                        // This action passes no lock view, so nothing is dimmed while it runs, but
                        // the acting flag still blocks other actions.
                        post(BASE + "/custom/remove", new String[0][], null, reloadRun);
                    }
                });
            }
        });
        // The button looks faded when there is nothing to remove but still takes taps, which lead
        // to the toast above.
        rev.setAlpha(custom > 0 ? 1f : 0.5f);
        all.addView(rev, UI.lp(a, -1, -2, 10, 0));
        list.addView(all, UI.lp(a, -1, -2, 0, 14));
    }

    // ── عناصر مساعدة ────────────────────────────────────────

    private LinearLayout card() {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(UI.boxStroke(a, 0xFFFFFFFF, 20, BORDER, 1));
        return card;
    }

    private TextView pill(String label, int tone, int bg) {
        TextView v = UI.text(a, label, 10, tone, true);
        v.setPadding(UI.dp(a, 8), UI.dp(a, 3), UI.dp(a, 8), UI.dp(a, 3));
        v.setBackground(UI.box(a, bg, 8));
        return v;
    }

    /**
     * When ltr is true the value is laid out left-to-right and becomes selectable, as for the
     * receipt reference; otherwise it cannot be selected.
     */
    private View infoBox(String label, String value, int tone, boolean ltr) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(UI.dp(a, 8), UI.dp(a, 9), UI.dp(a, 8), UI.dp(a, 9));
        box.setBackground(UI.box(a, SURFACE2, 12));
        box.addView(UI.text(a, label, 10, LIGHT, false));
        TextView vv = UI.text(a, value, 13, tone, true);
        vv.setSingleLine(true);
        vv.setEllipsize(TextUtils.TruncateAt.END);
        if (ltr) vv.setTextDirection(View.TEXT_DIRECTION_LTR);
        vv.setTextIsSelectable(ltr);
        box.addView(vv, UI.lp(a, -2, -2, 2, 0));
        return box;
    }

    /**
     * Stats tile with the number on top and its label below, both kept to one line.
     */
    private View tile(String label, String value, int tone, int bg) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(UI.dp(a, 6), UI.dp(a, 10), UI.dp(a, 6), UI.dp(a, 10));
        box.setBackground(UI.box(a, bg, 16));
        TextView vv = UI.text(a, value, 16, tone, true);
        vv.setSingleLine(true);
        box.addView(vv);
        TextView lv = UI.text(a, label, 10, SOFT, false);
        lv.setSingleLine(true);
        box.addView(lv, UI.lp(a, -2, -2, 2, 0));
        return box;
    }

    /**
     * Centered empty state with an icon in a round frame and a message, used by every tab when it
     * has nothing to list.
     */
    private View empty(String msg, String icon) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(UI.dp(a, 20), UI.dp(a, 48), UI.dp(a, 20), UI.dp(a, 20));
        FrameLayout medal = new FrameLayout(a);
        medal.setBackground(UI.oval(0xFFEEF2F7));
        medal.addView(Icons.image(a, icon, LIGHT, 30),
                new FrameLayout.LayoutParams(UI.dp(a, 30), UI.dp(a, 30), Gravity.CENTER));
        box.addView(medal, new LinearLayout.LayoutParams(UI.dp(a, 80), UI.dp(a, 80)));
        TextView mv = UI.text(a, msg, 14, SOFT, true);
        mv.setGravity(Gravity.CENTER);
        box.addView(mv, UI.lp(a, -2, -2, 14, 0));
        return box;
    }

    private View banner(String msg, int fg, int bg, int stroke) {
        TextView v = UI.text(a, msg, 12, fg, true);
        v.setBackground(UI.boxStroke(a, bg, 12, stroke, 1));
        v.setPadding(UI.dp(a, 12), UI.dp(a, 9), UI.dp(a, 12), UI.dp(a, 9));
        return v;
    }

    // زر ذو حدّ (إجراء ثانوي: نسخ/حذف/حظر).
    private View outline(String icon, String label, int fg, int bg, int stroke,
                         View.OnClickListener go) {
        // Used for secondary actions. The click listener is attached to the whole row, so tapping
        // the icon or the label both trigger it.
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER);
        row.setPadding(UI.dp(a, 12), UI.dp(a, 11), UI.dp(a, 12), UI.dp(a, 11));
        row.setBackground(UI.boxStroke(a, bg, 14, stroke, 1));
        row.addView(Icons.image(a, icon, fg, 16), new LinearLayout.LayoutParams(UI.dp(a, 16), UI.dp(a, 16)));
        TextView lv = UI.text(a, label, 13, fg, true);
        lv.setPaddingRelative(UI.dp(a, 6), 0, 0, 0);
        row.addView(lv);
        row.setOnClickListener(go);
        UI.press(row);
        return row;
    }

    // زر بتدرّج (إجراء أساسي: قبول/منح).
    private View solid(String icon, String label, int c1, int c2, final TextView[] sink,
                       View.OnClickListener go) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER);
        row.setPadding(UI.dp(a, 10), UI.dp(a, 13), UI.dp(a, 10), UI.dp(a, 13));
        row.setBackground(UI.grad(a, c1, c2, 14));
        row.addView(Icons.image(a, icon, 0xFFFFFFFF, 18), new LinearLayout.LayoutParams(UI.dp(a, 18), UI.dp(a, 18)));
        TextView lv = UI.text(a, label, 14, 0xFFFFFFFF, true);
        lv.setPaddingRelative(UI.dp(a, 6), 0, 0, 0);
        row.addView(lv);
        // When sink is given, it receives the label TextView so the caller can change the text
        // later. acceptArea uses this to switch between its two button labels.
        if (sink != null) sink[0] = lv;
        row.setOnClickListener(go);
        UI.press(row);
        return row;
    }

    private View sectionTitle(String icon, String label, int tone) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Icons.image(a, icon, tone, 20), new LinearLayout.LayoutParams(UI.dp(a, 20), UI.dp(a, 20)));
        TextView tv = UI.start(UI.text(a, label, 15, INK, true));
        tv.setPaddingRelative(UI.dp(a, 8), 0, 0, 0);
        row.addView(tv, new LinearLayout.LayoutParams(0, -2, 1f));
        return row;
    }

    /**
     * A selected chip is filled with tone and has white text; an unselected one is white with a
     * border and SOFT text. Callers set any click listener afterwards.
     */
    private TextView chip(String label, boolean sel, int tone) {
        TextView c = UI.text(a, label, 12, sel ? 0xFFFFFFFF : SOFT, true);
        c.setGravity(Gravity.CENTER);
        c.setSingleLine(true);
        c.setPadding(UI.dp(a, 14), UI.dp(a, 7), UI.dp(a, 14), UI.dp(a, 7));
        c.setBackground(UI.boxStroke(a, sel ? tone : 0xFFFFFFFF, 20, sel ? tone : BORDER, 1));
        UI.press(c);
        return c;
    }

    /**
     * Every field built here is single-line. ltr forces left-to-right direction, which keeps
     * emails, codes and numbers readable in the right-to-left layout.
     */
    private EditText field(String hint, int input, boolean ltr) {
        EditText e = ShopUI.input(a, hint, input);
        e.setSingleLine(true);
        if (ltr) e.setTextDirection(View.TEXT_DIRECTION_LTR);
        return e;
    }

    /**
     * Any text that does not parse as an int, including blank text, gives 0, and every caller
     * treats 0 or less as no valid duration.
     */
    private static int num(EditText e) {
        try { return Integer.parseInt(e.getText().toString().trim()); }
        catch (Exception ex) { return 0; }
    }

    // شريط أزرار سريعة تملأ حقل الأيام.
    private View quick(final EditText into, int[] vals, final String suffix) {
        // Each chip writes its number into the target field and moves the cursor to the end.
        // Setting the text fires that field's text listeners, so the accept picker's custom field
        // would repaint too.
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(a);
        hs.addView(row, new FrameLayout.LayoutParams(-2, -2));
        for (int i = 0; i < vals.length; i++) {
            final int v = vals[i];
            TextView c = chip(v + suffix, false, VIOLET);
            c.setOnClickListener(new View.OnClickListener() {
                public void onClick(View x) {
                    into.setText(String.valueOf(v));
                    into.setSelection(into.getText().length());
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) lp.setMarginStart(UI.dp(a, 8));
            row.addView(c, lp);
        }
        return hs;
    }

    /**
     * The action runs only when the positive button is tapped; cancelling just closes the dialog.
     */
    private void ask(String msg, String ok, final Runnable go) {
        new AlertDialog.Builder(a)
                .setMessage(msg)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton(ok, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int w) { go.run(); }
                }).show();
    }

    // ── اتصالات POST موحّدة ─────────────────────────────────

    private void post(final String path, final String[][] fields, final View lock,
                      final Runnable after) {
        // Only one POST runs at a time. A tap while another action is in flight is ignored without
        // any feedback.
        if (acting) return;
        acting = true;
        // The lock view is dimmed while the request runs and restored on both success and failure.
        // It may be null, as for bulk removal.
        if (lock != null) lock.setAlpha(0.5f);
        Bg.go(a,
                new Bg.Job<JSONObject>() {
                    public JSONObject run() throws Exception { return Net.postFormJson(path, fields); }
                },
                new Bg.Ok<JSONObject>() {
                    public void ok(JSONObject r) {
                        acting = false;
                        if (lock != null) lock.setAlpha(1f);
                        boolean ok = ShopUI.ok(r);
                        // The server's message is shown when present; otherwise a generic done or
                        // error text is chosen from the result.
                        a.toast(r.optString("message", ok ? "تم" : "حدث خطأ"));
                        // Only a successful reply triggers the follow-up. A refused action leaves
                        // the screen and its caches as they were.
                        if (ok && after != null) after.run();   // after يُعيد الجلب
                    }
                },
                new Bg.Fail() {
                    public void fail(String message) {
                        // A network failure clears the flag and restores the view but runs no
                        // follow-up, so the data on screen stays as it was.
                        acting = false;
                        if (lock != null) lock.setAlpha(1f);
                        a.toast(message);
                    }
                });
    }

    // ── التواريخ والمدد (توقيت الجزائر) ─────────────────────

    private static Date parseUtc(String s) {
        // Strings shorter than 10 characters, null, or the literal "null" give no date, and so
        // does any parse exception.
        if (s == null || s.length() < 10 || "null".equals(s)) return null;
        try {
            // Strings of 19 or more characters are read as date plus time, and shorter ones as a
            // date only. Example: "2020-01-05T08:30:00Z" is cut to its first 19 characters, the T
            // becomes a space, and the result is parsed as 08:30 UTC.
            boolean dt = s.length() >= 19;
            SimpleDateFormat f = new SimpleDateFormat(dt ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(dt ? s.substring(0, 19).replace('T', ' ') : s.substring(0, 10));
        } catch (Exception e) { return null; }
    }

    // تاريخ ثابت + الساعة عند توفّرها.
    private static String when(String raw) {
        Date d = parseUtc(raw);
        if (d == null) return "";
        // The UTC instant is converted to Algiers time before the day, month and time are read, so
        // the shown date can differ from the raw UTC date near midnight.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Algiers"), Locale.US);
        c.setTime(d);
        // The month name comes from MONTHS by Calendar.MONTH, which counts from 0 for the first
        // month.
        String out = c.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
        // The time is appended only when the raw string had a time part, in zero-padded 24-hour
        // HH:mm form.
        if (raw.length() >= 19) {
            out += "  •  " + String.format(Locale.US, "%02d:%02d",
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        }
        return out;
    }

    private static long ageMin(String raw) {
        Date d = parseUtc(raw);
        // Returns the whole minutes elapsed, or -1 when the date cannot be parsed. A future
        // timestamp is clamped to 0, not negative.
        return d == null ? -1 : Math.max(0, (System.currentTimeMillis() - d.getTime()) / 60000);
    }

    /**
     * Picks the word form for a count: the singular form for 1, the dual form for 2, the few form
     * after the number for 3 to 10, and the many form after the number for anything else,
     * including 0, negatives and 11 or more. Example: 5 gives the number followed by the few form,
     * and 11 gives it followed by the many form.
     */
    private static String unit(long n, String s, String du, String few, String many) {
        return n == 1 ? s : n == 2 ? du : (n >= 3 && n <= 10 ? n + " " + few : n + " " + many);
    }

    /**
     * An unparseable date gives an empty string. Ages under a minute get a fixed text, under an
     * hour are counted in minutes, and under a day in hours.
     */
    private static String ago(String raw) {
        long m = ageMin(raw);
        if (m < 0) return "";
        if (m < 1) return "الآن";
        if (m < 60) return "منذ " + unit(m, "دقيقة", "دقيقتين", "دقائق", "دقيقة");
        long h = m / 60;
        if (h < 24) return "منذ " + unit(h, "ساعة", "ساعتين", "ساعات", "ساعة");
        // Days are whole hours divided by 24, rounded down. Example: 1500 minutes give 25 hours
        // and therefore 1 day.
        return "منذ " + unit(h / 24, "يوم", "يومين", "أيام", "يوم");
    }

    /**
     * Formats a day count with the grammar rules of unit(). The days-left text passes positive
     * values, and the expired text negates the count first.
     */
    private static String days(long n) {
        return unit(n, "يوم واحد", "يومان", "أيام", "يوماً");
    }
}
