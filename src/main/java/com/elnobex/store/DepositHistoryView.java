/*
 * Shows the history of deposit requests fetched from the admin history endpoint, with totals,
 * per-admin results, filter chips and a text search. load fetches the list in the background and
 * stores it in items. On success, buildStats, buildAdminChips and renderList all redraw from that
 * one array. The filter fields status, date, sort, admin and query are the shared state: each chip
 * click or search edit changes one field and redraws from the cached items without another
 * request. row builds one request card and is also reached through requestCard, which uses a
 * reduced instance holding only what row needs.
 */
package com.elnobex.store;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** سجلّ طلبات الشحن: إحصائيات، أداء المسؤولين، وتصفية حسب
    الحالة/الفترة/الترتيب/المسؤول مع البحث. */
public final class DepositHistoryView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {

    /**
     * Palette as ARGB ints. Some uses pass them through Theme.bg or Theme.fg, and others hand them
     * raw to the UI helpers.
     */
    private static final int SURFACE = 0xFFFFFFFF;
    private static final int SURFACE2 = 0xFFF8FAFC;
    private static final int INK = 0xFF0F172A;
    private static final int SOFT = 0xFF64748B;
    private static final int LIGHT = 0xFF94A3B8;
    private static final int BORDER = 0xFFE8ECF4;
    private static final int GREEN = 0xFF059669;
    private static final int GREEN_L = 0xFFECFDF5;
    private static final int RED = 0xFFEF4444;
    private static final int RED_L = 0xFFFEF2F2;
    private static final int AMBER = 0xFFD97706;
    private static final int AMBER_L = 0xFFFFFBEB;
    private static final int BLUE = 0xFF2563EB;
    private static final int BLUE_L = 0xFFEEF2FF;
    private static final int VIOLET = 0xFF4F46E5;

    /**
     * Host activity: every view is built on it, and it handles navigation to profiles, the PDF
     * viewer, back history and toasts.
     */
    private final MainActivity activity;
    /**
     * Pull-to-refresh wrapper around the scroll view. load calls done() on each exit path so the
     * spinner stops. It is null in the card-only instance.
     */
    private final PullRefresh ptr;
    private final LinearLayout listBox;
    private final LinearLayout statsBox;
    /**
     * Wrapper returned by section for the performance box. buildStats hides it when no admin has
     * processed a request. It stays null in the card-only instance.
     */
    private View perfSec;
    private final LinearLayout perfBox;
    /**
     * Chip rows for status, period and order. buildStatic empties and refills them after each
     * change.
     */
    private final LinearLayout statusRow;
    private final LinearLayout dateRow;
    private final LinearLayout sortRow;
    /**
     * Admin chips, rebuilt from the loaded data by buildAdminChips.
     */
    private final LinearLayout adminChips;
    /**
     * Shows how many rows passed the filters in the last renderList.
     */
    private final TextView countTv;
    /**
     * Last successful list in server order. Every count, admin chip and card is derived from it.
     */
    private JSONArray items = new JSONArray();
    /**
     * True while a request is in flight. A second load call during that time is dropped.
     */
    private boolean loading;
    /**
     * Set after the first successful load and never cleared. It gates redraws from the search box
     * and chooses between a toast and an inline error when a fetch fails.
     */
    private boolean loaded;

    private String status = "all"; // all|approved|rejected|pending|dup
    private String date = "all"; // all|today|week|month
    private String admin = ""; // "" = الكل
    /**
     * Trimmed, lower-cased search text. Empty means no text filter.
     */
    private String query = "";
    private String sort = "new"; // new|old

    /**
     * Builds the fixed layout from top to bottom: header, divider, then a pull-to-refresh scroll
     * holding the collapsible statistics, performance and filter sections, the result counter and
     * the list. The fixed-filter chips are made last, and then the first load starts with a
     * skeleton.
     */
    public DepositHistoryView(MainActivity a) {
        super(a);
        activity = a;
        setBackgroundColor(Theme.bg(0xFFF4F6FB));

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        root.addView(header(), new LinearLayout.LayoutParams(-1, UI.dp(a, 62)));
        View hr = new View(a);
        hr.setBackgroundColor(Theme.bg(BORDER));
        root.addView(hr, new LinearLayout.LayoutParams(-1, 1));

        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(UI.dp(a, 14), UI.dp(a, 12), UI.dp(a, 14), UI.dp(a, 30));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        statsBox = new LinearLayout(a);
        statsBox.setOrientation(LinearLayout.VERTICAL);
        perfBox = new LinearLayout(a);
        perfBox.setOrientation(LinearLayout.VERTICAL);
        // Both sections start collapsed because section hides its body. Their contents are filled
        // later by buildStats.
        content.addView(section("الإحصائيات", statsBox), new LinearLayout.LayoutParams(-1, -2));
        perfSec = section("أداء المسؤولين", perfBox);
        content.addView(perfSec, UI.lp(a, -1, -2, 8, 0));

        // كرت التصفية والبحث (لوح أبيض)
        LinearLayout filterCard = new LinearLayout(a);
        filterCard.setOrientation(LinearLayout.VERTICAL);
        filterCard.setPadding(UI.dp(a, 12), UI.dp(a, 12), UI.dp(a, 12), UI.dp(a, 12));
        filterCard.setBackground(UI.box(a, SURFACE, 16));

        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(UI.dp(a, 12), 0, UI.dp(a, 12), 0);
        row.setBackground(UI.boxStroke(a, SURFACE2, 14, BORDER, 1));
        row.addView(Icons.image(a, "ic_search", LIGHT, 16), new LinearLayout.LayoutParams(UI.dp(a, 16), UI.dp(a, 16)));
        EditText si = new EditText(a);
        si.setHint("اسم المستخدم أو الهاتف أو المرجع");
        si.setHintTextColor(Theme.fg(LIGHT));
        si.setTextColor(Theme.fg(INK));
        si.setTextSize(14);
        si.setTypeface(Fonts.regular);
        si.setSingleLine(true);
        si.setBackground(null);
        si.setPadding(UI.dp(a, 8), 0, UI.dp(a, 8), 0);
        si.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable e) {
                // Lower-cased here so renderList can match it against a lower-cased haystack,
                // making the search case-insensitive. Before the first load the list holds the
                // skeleton or an error, so it is left alone.
                query = e.toString().trim().toLowerCase();
                if (loaded) renderList();
            }
        });
        row.addView(si, new LinearLayout.LayoutParams(0, UI.dp(a, 42), 1));
        filterCard.addView(row, UI.lp(a, -1, -2, 10, 0));

        // Each label is followed by a horizontally scrolling row. The rows start empty and are
        // filled by buildStatic and buildAdminChips.
        filterCard.addView(small("الحالة"), UI.lp(a, -2, -2, 12, 4));
        statusRow = new LinearLayout(a);
        filterCard.addView(scroller(statusRow), new LinearLayout.LayoutParams(-1, -2));
        filterCard.addView(small("الفترة"), UI.lp(a, -2, -2, 10, 4));
        dateRow = new LinearLayout(a);
        filterCard.addView(scroller(dateRow), new LinearLayout.LayoutParams(-1, -2));
        filterCard.addView(small("الترتيب"), UI.lp(a, -2, -2, 10, 4));
        sortRow = new LinearLayout(a);
        filterCard.addView(scroller(sortRow), new LinearLayout.LayoutParams(-1, -2));
        filterCard.addView(small("بواسطة المسؤول"), UI.lp(a, -2, -2, 10, 4));
        adminChips = new LinearLayout(a);
        filterCard.addView(scroller(adminChips), new LinearLayout.LayoutParams(-1, -2));

        content.addView(section("التصفية والبحث", filterCard), UI.lp(a, -1, -2, 8, 0));

        // عدّاد النتائج
        LinearLayout cnt = new LinearLayout(a);
        cnt.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout cntBox = new FrameLayout(a);
        cntBox.setBackground(UI.box(a, BLUE_L, 12));
        cntBox.addView(Icons.image(a, "ic_clipboard", BLUE, 18),
                new FrameLayout.LayoutParams(UI.dp(a, 18), UI.dp(a, 18), Gravity.CENTER));
        cnt.addView(cntBox, new LinearLayout.LayoutParams(UI.dp(a, 36), UI.dp(a, 36)));
        // Flexible spacer that pushes the count badge to the opposite end from the icon.
        cnt.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        // Text is set by renderList after each redraw.
        countTv = UI.text(a, "", 12, BLUE, true);
        countTv.setPadding(UI.dp(a, 12), UI.dp(a, 5), UI.dp(a, 12), UI.dp(a, 5));
        countTv.setBackground(UI.box(a, BLUE_L, 10));
        cnt.addView(countTv);
        content.addView(cnt, UI.lp(a, -1, -2, 16, 8));

        listBox = new LinearLayout(a);
        listBox.setOrientation(LinearLayout.VERTICAL);
        content.addView(listBox, new LinearLayout.LayoutParams(-1, -2));

        // Pulling down reloads without the skeleton, so the current list stays visible until the
        // reply arrives.
        ptr = new PullRefresh(a, scroll, scroll, new Runnable() {
            public void run() {
                load(false);
            }
        });
        // Zero height with weight 1 lets the scroll area take all the space under the header.
        root.addView(ptr, new LinearLayout.LayoutParams(-1, 0, 1));

        // Order matters: the chips exist before load runs, and load(true) replaces the list with a
        // skeleton.
        buildStatic();
        load(true);
    }

    /**
     * Always reports the back press as handled and hands navigation to the activity's history.
     */
    @Override
    public boolean onBack() {
        activity.backHistory();
        return true;
    }

    @Override
    public Runnable origin() {
        // histBack is read now and captured, so reopening this screen later restores the same back
        // target even if the activity field changes in the meantime.
        final Runnable back = activity.histBack;
        return new Runnable() {
            public void run() {
                activity.showDepositHistory(back);
            }
        };
    }

    // ---------------- الرأس ----------------
    private View header() {
        // Header refresh button. It runs the same non-first load as pull-to-refresh.
        View r = round("ic_refresh", false, new Runnable() {
            public void run() {
                load(false);
            }
        });
        r.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(activity, 40), UI.dp(activity, 40)));
        return ShopUI.header(activity, "السجل المالي", new Runnable() {
            public void run() {
                onBack();
            }
        }, r);
    }

    /**
     * Round bordered icon button that runs go on click. flip is forwarded unchanged to the image
     * helper.
     */
    private View round(String ic, boolean flip, final Runnable go) {
        FrameLayout b = new FrameLayout(activity);
        b.setBackground(UI.boxStroke(activity, 0xFFF4F6FB, 20, BORDER, 1));
        DevicesView.ImageViewHolder.add(b, activity, ic, 0xFF1E293B, 20, flip);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                go.run();
            }
        });
        UI.press(b);
        return b;
    }

    /**
     * Collapsible block: a tappable title over body, which starts hidden. Each tap flips the
     * body's visibility and switches the title between blue styling when open and ink styling when
     * closed.
     */
    private View section(String t, final View body) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        final TextView h = UI.text(activity, t, 14, INK, true);
        h.setGravity(Gravity.CENTER);
        h.setPadding(UI.dp(activity, 14), UI.dp(activity, 13), UI.dp(activity, 14), UI.dp(activity, 13));
        h.setBackground(UI.boxStroke(activity, SURFACE, 16, BORDER, 1));
        box.addView(h, new LinearLayout.LayoutParams(-1, -2));
        body.setVisibility(View.GONE);
        box.addView(body, UI.lp(activity, -1, -2, 8, 0));
        h.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The open state is read from the body itself, so no separate flag is kept.
                boolean open = body.getVisibility() != View.VISIBLE;
                body.setVisibility(open ? View.VISIBLE : View.GONE);
                h.setTextColor(Theme.fg(open ? BLUE : INK));
                h.setBackground(UI.boxStroke(activity, open ? BLUE_L : SURFACE, 16, open ? 0xFFC7D2FE : BORDER, 1));
            }
        });
        UI.press(h);
        return box;
    }

    /**
     * Row with a small blue icon followed by a bold title.
     */
    private View sectionTitle(String ic, String t) {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.addView(Icons.image(activity, ic, BLUE, 15), new LinearLayout.LayoutParams(UI.dp(activity, 15), UI.dp(activity, 15)));
        TextView tv = UI.text(activity, t, 13, INK, true);
        tv.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        r.addView(tv);
        return r;
    }

    /**
     * Bold grey label aligned to the start edge, placed above each chip row.
     */
    private TextView small(String t) {
        return UI.start(UI.text(activity, t, 11, SOFT, true));
    }

    /**
     * Puts row inside a horizontal scroller so its chips can run past the screen edge and be
     * scrolled sideways.
     */
    private HorizontalScrollView scroller(LinearLayout row) {
        HorizontalScrollView s = new HorizontalScrollView(activity);
        s.setHorizontalScrollBarEnabled(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Wrap-content width is what lets the row grow wider than the scroller.
        s.addView(row, new FrameLayout.LayoutParams(-2, -2));
        return s;
    }

    /**
     * Pill-shaped filter chip. Active chips are filled with color and use white text; inactive
     * ones are white with a border. Every chip gets the same end margin so the rows are evenly
     * spaced.
     */
    private TextView chip(String t, boolean active, int color, View.OnClickListener oc) {
        TextView c = UI.text(activity, t, 12, active ? 0xFFFFFFFF : SOFT, true);
        c.setPadding(UI.dp(activity, 14), UI.dp(activity, 7), UI.dp(activity, 14), UI.dp(activity, 7));
        c.setBackground(UI.boxStroke(activity, active ? color : SURFACE, 20, active ? color : BORDER, 1));
        c.setOnClickListener(oc);
        UI.press(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginEnd(UI.dp(activity, 8));
        c.setLayoutParams(lp);
        return c;
    }

    /**
     * A chip's styling is fixed when it is made, so the status, order and period rows are rebuilt
     * from scratch after each change to mark the current choice. Admin chips depend on the data
     * and are rebuilt by buildAdminChips instead.
     */
    private void buildStatic() {
        statusRow.removeAllViews();
        statusRow.addView(chip("الجميع", "all".equals(status), INK, setStatus("all")));
        statusRow.addView(chip("مقبولة", "approved".equals(status), GREEN, setStatus("approved")));
        statusRow.addView(chip("مرفوضة", "rejected".equals(status), RED, setStatus("rejected")));
        statusRow.addView(chip("معلقة", "pending".equals(status), AMBER, setStatus("pending")));
        statusRow.addView(dupChip());

        sortRow.removeAllViews();
        sortRow.addView(chip("الأحدث أولاً", "new".equals(sort), AMBER, setSort("new")));
        sortRow.addView(chip("الأقدم أولاً", "old".equals(sort), AMBER, setSort("old")));

        dateRow.removeAllViews();
        dateRow.addView(chip("كل الفترات", "all".equals(date), INK, setDate("all")));
        dateRow.addView(chip("اليوم", "today".equals(date), BLUE, setDate("today")));
        dateRow.addView(chip("هذا الأسبوع", "week".equals(date), BLUE, setDate("week")));
        dateRow.addView(chip("هذا الشهر", "month".equals(date), BLUE, setDate("month")));
    }

    /**
     * Status chip for duplicate references, built separately to add an icon. It has a red outline
     * when idle and a red fill when status is dup.
     */
    private View dupChip() {
        boolean active = "dup".equals(status);
        LinearLayout c = new LinearLayout(activity);
        c.setGravity(Gravity.CENTER_VERTICAL);
        c.setPadding(UI.dp(activity, 12), UI.dp(activity, 6), UI.dp(activity, 14), UI.dp(activity, 6));
        c.setBackground(UI.boxStroke(activity, active ? RED : SURFACE, 20, active ? RED : 0xFFFECACA, 1));
        c.addView(Icons.image(activity, "ic_incognito", active ? 0xFFFFFFFF : RED, 18),
                new LinearLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18)));
        TextView tv = UI.text(activity, "مكررة", 12, active ? 0xFFFFFFFF : RED, true);
        tv.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        c.addView(tv);
        c.setOnClickListener(setStatus("dup"));
        UI.press(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginEnd(UI.dp(activity, 8));
        c.setLayoutParams(lp);
        return c;
    }

    /**
     * Returns a listener that sets status, refreshes the chip rows and redraws the list from
     * cached items. No request is sent.
     */
    private View.OnClickListener setStatus(final String s) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                status = s;
                buildStatic();
                renderList();
            }
        };
    }

    /**
     * Same pattern as setStatus, applied to the sort order.
     */
    private View.OnClickListener setSort(final String s) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                sort = s;
                buildStatic();
                renderList();
            }
        };
    }

    /**
     * Same pattern as setStatus, applied to the period.
     */
    private View.OnClickListener setDate(final String s) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                date = s;
                buildStatic();
                renderList();
            }
        };
    }

    // ---------------- التحميل ----------------
    private void load(final boolean first) {
        // Only one fetch runs at a time. A refresh started while loading just stops its spinner
        // and relies on the reply already on its way.
        if (loading) {
            ptr.done();
            return;
        }
        loading = true;
        // Only the first load shows the skeleton; refreshes keep the current rows visible.
        if (first) {
            listBox.removeAllViews();
            listBox.addView(UI.skeleton(activity, 4));
        }
        // Bg.go runs the GET job and reports the result through the ok or fail callback below.
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                return Net.get("/api/n/admin/deposits/history");
            }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject res) {
                // Both callbacks clear loading and stop the spinner first, so a later refresh is
                // not blocked.
                loading = false;
                ptr.done();
                // A reply that ShopUI.ok rejects replaces the list with the server message, or
                // with a fallback saying the page is for the general manager only. items and
                // loaded are left as they were.
                if (!ShopUI.ok(res)) {
                    listBox.removeAllViews();
                    TextView e = UI.text(activity, res.optString("message",
                            "هذه الصفحة محصورة للمدير العام فقط"), 14, SOFT, true);
                    e.setGravity(Gravity.CENTER);
                    e.setPadding(0, UI.dp(activity, 40), 0, 0);
                    listBox.addView(e, new LinearLayout.LayoutParams(-1, -2));
                    return;
                }
                // A missing requests array is treated as an empty list rather than an error.
                JSONArray arr = res.optJSONArray("requests");
                items = arr == null ? new JSONArray() : arr;
                loaded = true;
                // Stats and admin chips are rebuilt from the new items before the list is redrawn
                // with the current filters.
                buildStats();
                buildAdminChips();
                renderList();
            }
        }, new Bg.Fail() {
            public void fail(String err) {
                loading = false;
                ptr.done();
                // A failed refresh while data is on screen only shows a toast and keeps the rows.
                // A failure before any data has loaded replaces the list with the error text.
                if (loaded && !first) {
                    activity.toast(err);
                    return;
                }
                listBox.removeAllViews();
                TextView e = UI.text(activity, err, 14, SOFT, true);
                e.setGravity(Gravity.CENTER);
                e.setPadding(0, UI.dp(activity, 40), 0, 0);
                listBox.addView(e, new LinearLayout.LayoutParams(-1, -2));
            }
        });
    }

    // ---------------- الإحصائيات + الأداء ----------------
    private void buildStats() {
        // Makes one pass over items to tally overall counts and per-admin results, then redraws
        // both sections. Any status other than approved or rejected, including a missing one,
        // counts as pending. Only approved rows add final_amount (0 if absent) to the total.
        // Example: an approved 500 by X, a rejected one by X and an unassigned pending one give
        // total 3, approved 1, rejected 1, pending 1, amount 500, and X = [1, 1, 500].
        int n = items.length();
        double amt = 0;
        int ap = 0, rj = 0, pd = 0;
        // Per admin name, in first-seen order: [approved count, other processed count, approved
        // amount].
        LinkedHashMap<String, double[]> perf = new LinkedHashMap<String, double[]>();
        // Admin id taken from the first row seen for each name, used to open that admin's profile.
        HashMap<String, Long> aids = new HashMap<String, Long>();
        for (int i = 0; i < n; i++) {
            JSONObject r = items.optJSONObject(i);
            if (r == null) continue;
            String st = r.optString("status");
            if ("approved".equals(st)) {
                ap++;
                amt += r.optDouble("final_amount", 0);
            } else if ("rejected".equals(st)) rj++;
            else pd++;
            String adm = r.optString("admin_name");
            // Skips empty names and the text "null" that optString returns for a JSON null, and
            // leaves pending rows out of the performance figures. A non-pending row that is not
            // approved adds to the second slot.
            if (adm.length() > 0 && !"null".equals(adm) && !"pending".equals(st)) {
                double[] a = perf.get(adm);
                if (a == null) {
                    a = new double[3];
                    perf.put(adm, a);
                    aids.put(adm, r.optLong("admin_id"));
                }
                if ("approved".equals(st)) {
                    a[0]++;
                    a[2] += r.optDouble("final_amount", 0);
                } else a[1]++;
            }
        }
        statsBox.removeAllViews();
        LinearLayout r1 = new LinearLayout(activity);
        r1.addView(stat("إجمالي الطلبات", String.valueOf(n), BLUE, BLUE_L, "ic_clipboard"),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Weight 1.4 against 1 gives the amount tile more room than the count tile.
        LinearLayout.LayoutParams w = new LinearLayout.LayoutParams(0, -2, 1.4f);
        w.setMarginStart(UI.dp(activity, 8));
        r1.addView(stat("مجموع المبالغ المشحونة", AdminDepositsView.money(amt), GREEN, GREEN_L, "ic_wallet"), w);
        statsBox.addView(r1);
        LinearLayout r2 = new LinearLayout(activity);
        r2.addView(stat("مقبولة", String.valueOf(ap), GREEN, GREEN_L, "ic_check"),
                new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams w2 = new LinearLayout.LayoutParams(0, -2, 1);
        w2.setMarginStart(UI.dp(activity, 8));
        r2.addView(stat("مرفوضة", String.valueOf(rj), RED, RED_L, "ic_close"), w2);
        LinearLayout.LayoutParams w3 = new LinearLayout.LayoutParams(0, -2, 1);
        w3.setMarginStart(UI.dp(activity, 8));
        r2.addView(stat("معلقة", String.valueOf(pd), AMBER, AMBER_L, "ic_clock"), w3);
        statsBox.addView(r2, UI.lp(activity, -1, -2, 8, 0));

        perfBox.removeAllViews();
        // The performance section appears only if at least one admin has processed a request.
        perfSec.setVisibility(perf.size() > 0 ? View.VISIBLE : View.GONE);
        if (perf.size() > 0) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(UI.dp(activity, 12), UI.dp(activity, 12), UI.dp(activity, 12), UI.dp(activity, 8));
            card.setBackground(UI.box(activity, SURFACE, 16));
            for (Map.Entry<String, double[]> en : perf.entrySet()) {
                final String name = en.getKey();
                // aids is filled in the same step that adds a name to perf, so every key has an
                // id.
                final long aid = aids.get(name);
                double[] a = en.getValue();
                LinearLayout pr = new LinearLayout(activity);
                pr.setGravity(Gravity.CENTER_VERTICAL);
                pr.setPadding(0, UI.dp(activity, 9), 0, UI.dp(activity, 9));
                LinearLayout nm = new LinearLayout(activity);
                nm.setOrientation(LinearLayout.VERTICAL);
                TextView ntv = UI.start(UI.text(activity, name, 13, VIOLET, true));
                ntv.setSingleLine(true);
                ntv.setEllipsize(TextUtils.TruncateAt.END);
                nm.addView(ntv);
                nm.addView(UI.start(UI.text(activity, "شحن " + AdminDepositsView.money(a[2]), 10, SOFT, false)),
                        UI.lp(activity, -2, -2, 1, 0));
                nm.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // optLong returns 0 when admin_id is missing, and the tap then does
                        // nothing.
                        if (aid > 0) activity.showPublic(aid);
                    }
                });
                pr.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
                // Counts are held as doubles in the array and cast to int for display.
                pr.addView(badge("✓ " + (int) a[0], GREEN, GREEN_L));
                LinearLayout.LayoutParams bw = new LinearLayout.LayoutParams(-2, -2);
                bw.setMarginStart(UI.dp(activity, 6));
                pr.addView(badge("✕ " + (int) a[1], RED, RED_L), bw);
                View sep = new View(activity);
                sep.setBackgroundColor(Theme.bg(BORDER));
                // A separator goes above each row, including the first.
                card.addView(sep, new LinearLayout.LayoutParams(-1, 1));
                card.addView(pr);
            }
            perfBox.addView(card, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Small rounded label with colored text on a tinted background.
     */
    private TextView badge(String t, int c, int bg) {
        TextView b = UI.text(activity, t, 12, c, true);
        b.setPadding(UI.dp(activity, 10), UI.dp(activity, 4), UI.dp(activity, 10), UI.dp(activity, 4));
        b.setBackground(UI.box(activity, bg, 10));
        return b;
    }

    /**
     * Statistic tile: icon and grey label on one line, with a large colored value below. Both
     * lines ellipsize so long money strings do not wrap.
     */
    private View stat(String label, String value, int color, int bg, String ic) {
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(UI.dp(activity, 12), UI.dp(activity, 11), UI.dp(activity, 12), UI.dp(activity, 11));
        b.setBackground(UI.box(activity, bg, 16));
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(Icons.image(activity, ic, color, 14), new LinearLayout.LayoutParams(UI.dp(activity, 14), UI.dp(activity, 14)));
        TextView lt = UI.text(activity, label, 10, SOFT, true);
        lt.setPaddingRelative(UI.dp(activity, 5), 0, 0, 0);
        lt.setSingleLine(true);
        lt.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(lt);
        b.addView(top);
        TextView v = UI.start(UI.text(activity, value, 17, color, true));
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        b.addView(v, UI.lp(activity, -2, -2, 4, 0));
        return b;
    }

    // ---------------- شرائح المسؤولين ----------------
    private void buildAdminChips() {
        // Lists each distinct admin name found in items, pending rows included, after a leading
        // all-admins chip that is active when admin is empty. A selected name missing from newly
        // loaded data still filters the list, but no chip shows as active.
        adminChips.removeAllViews();
        adminChips.addView(chip("جميع المسؤولين", admin.length() == 0, INK, setAdmin("")));
        // The set drops repeated names and keeps the order in which they first appear.
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject r = items.optJSONObject(i);
            if (r == null) continue;
            String a = r.optString("admin_name");
            if (a.length() > 0 && !"null".equals(a)) names.add(a);
        }
        for (final String nm : names)
            adminChips.addView(chip(nm, nm.equals(admin), VIOLET, setAdmin(nm)));
    }

    /**
     * Sets the admin filter, rebuilds only the admin chips and redraws the list.
     */
    private View.OnClickListener setAdmin(final String a) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                admin = a;
                buildAdminChips();
                renderList();
            }
        };
    }

    // ---------------- التصفية وعرض القائمة ----------------
    private boolean dateOk(JSONObject r) {
        // Decides whether a row falls in the chosen period. It compares the first ten characters
        // of a timestamp, read as yyyy-MM-dd, with the current date formatted the same way in the
        // device's default time zone. Pending rows are dated by created_at. Other rows use
        // processed_at, falling back to created_at when processed_at is shorter than ten
        // characters or is the text "null".
        if ("all".equals(date)) return true;
        String st = r.optString("status");
        String key = "pending".equals(st) ? "created_at" : "processed_at";
        String dstr = r.optString(key).length() >= 10 && !"null".equals(r.optString(key))
                ? r.optString(key) : r.optString("created_at");
        // A row without a usable date never matches a specific period.
        if (dstr == null || dstr.length() < 10) return false;
        String ds = dstr.substring(0, 10);
        // Locale.US gives ASCII digits, so the formatted date compares correctly with the server
        // text.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long now = System.currentTimeMillis();
        String today = f.format(new Date(now));
        if ("today".equals(date)) return ds.equals(today);
        // Zero-padded year-month-day strings sort like dates, so comparing against the date seven
        // days ago keeps that day and every later one. Counting today, that covers eight calendar
        // days.
        if ("week".equals(date))
            return ds.compareTo(f.format(new Date(now - 7L * 24 * 60 * 60 * 1000))) >= 0;
        // The month filter compares only the year-month prefix, the first seven characters.
        return ds.substring(0, 7).equals(today.substring(0, 7)); // month
    }

    /**
     * Clears the list and walks items once, in server order or in reverse when sort is old.
     * Filters are applied in turn: status (or the presence of a dup object), admin name, period
     * and search text. Each row that passes gets a card and is counted. The count goes to countTv,
     * and an empty-state message fills the list when nothing passes.
     */
    private void renderList() {
        listBox.removeAllViews();
        int n = items.length(), shown = 0;
        for (int oi = 0; oi < n; oi++) {
            // Example with 3 items: oi 0, 1, 2 reads i 2, 1, 0 under old, and 0, 1, 2 otherwise.
            int i = "old".equals(sort) ? n - 1 - oi : oi;
            JSONObject r = items.optJSONObject(i);
            if (r == null) continue;
            // The dup filter ignores the row's status and keeps only rows that carry a dup object.
            if ("dup".equals(status)) {
                if (r.optJSONObject("dup") == null) continue;
            } else if (!"all".equals(status) && !status.equals(r.optString("status"))) continue;
            if (admin.length() > 0 && !admin.equals(r.optString("admin_name"))) continue;
            if (!dateOk(r)) continue;
            // Plain substring search over name, phone and reference joined with spaces. A query of
            // "12" matches any row whose name, phone or reference contains those digits.
            if (query.length() > 0) {
                String hay = (r.optString("name") + " " + r.optString("phone") + " "
                        + r.optString("transaction_number")).toLowerCase();
                if (hay.indexOf(query) < 0) continue;
            }
            listBox.addView(row(r), UI.lp(activity, -1, -2, 0, 10));
            shown++;
        }
        countTv.setText(String.valueOf(shown));
        // Nothing passed the filters, so a search icon and a no-results message take the list's
        // place.
        if (shown == 0) {
            LinearLayout e = new LinearLayout(activity);
            e.setOrientation(LinearLayout.VERTICAL);
            e.setGravity(Gravity.CENTER_HORIZONTAL);
            e.setPadding(0, UI.dp(activity, 36), 0, UI.dp(activity, 20));
            e.addView(Icons.image(activity, "ic_search", LIGHT, 36),
                    new LinearLayout.LayoutParams(UI.dp(activity, 36), UI.dp(activity, 36)));
            e.addView(UI.text(activity, "لا توجد نتائج مطابقة للبحث", 13, SOFT, true),
                    UI.lp(activity, -2, -2, 10, 0));
            listBox.addView(e, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    // ---------------- banner المكرر ----------------
    private View dupBanner(JSONObject dup, String status) {
        // Builds the warning strip for a duplicated reference. passed, caught and warn each have
        // their own wording pointing to the earlier approved request #ref_id. passed and warn are
        // red, caught is green, and any other kind is amber and lists the other requests that
        // share the reference. ref_admin is added in brackets when present and not "null".
        String kind = dup.optString("kind");
        long refId = dup.optLong("ref_id");
        String refAdmin = dup.optString("ref_admin");
        String adminTxt = refAdmin.length() > 0 && !"null".equals(refAdmin) ? " (قبله: " + refAdmin + ")" : "";
        String txt;
        int fg, bg, br;
        if ("passed".equals(kind)) {
            txt = "مرجع مكرر وقد قُبل! سبق قبوله في الطلب #" + refId + adminTxt + " — عملية مشبوهة مرّت.";
            fg = 0xFF991B1B;
            bg = RED_L;
            br = 0xFFFECACA;
        } else if ("caught".equals(kind)) {
            txt = "مرجع مكرر رُفض بفطنة — سبق قبوله في الطلب #" + refId + adminTxt + ".";
            fg = 0xFF065F46;
            bg = GREEN_L;
            br = 0xFFA7F3D0;
        } else if ("warn".equals(kind)) {
            txt = "مرجع مكرر لم يُعالج بعد — سبق قبوله في الطلب #" + refId + adminTxt + ".";
            fg = 0xFF991B1B;
            bg = RED_L;
            br = 0xFFFECACA;
        } else {
            StringBuilder sb = new StringBuilder("مرجع مكرر مع:");
            JSONArray others = dup.optJSONArray("others");
            if (others != null) {
                // Each other request appears as #id with its status label; anything not approved
                // or rejected is labelled pending. Without an others array only the heading is
                // shown.
                for (int j = 0; j < others.length(); j++) {
                    JSONObject o = others.optJSONObject(j);
                    if (o == null) continue;
                    String st = o.optString("status");
                    sb.append(" #").append(o.optLong("id")).append(" (")
                            .append("approved".equals(st) ? "مقبول"
                                    : "rejected".equals(st) ? "مرفوض" : "معلق").append(")");
                }
            }
            txt = sb.toString();
            fg = 0xFF92400E;
            bg = AMBER_L;
            br = 0xFFFDE68A;
        }
        LinearLayout b = new LinearLayout(activity);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setBackground(UI.boxStroke(activity, bg, 12, br, 1));
        b.setPadding(UI.dp(activity, 10), UI.dp(activity, 8), UI.dp(activity, 10), UI.dp(activity, 8));
        // The icon is green only for caught and red for every other kind.
        b.addView(Icons.image(activity, "ic_incognito", "caught".equals(kind) ? GREEN : RED, 22),
                new LinearLayout.LayoutParams(UI.dp(activity, 22), UI.dp(activity, 22)));
        TextView t = UI.text(activity, txt, 11, fg, true);
        ReqLink.bind(activity, t, txt, fg);
        t.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        b.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        return b;
    }

    /**
     * Compact tinted tag used for the status and the request id.
     */
    private TextView pill(String t, int fg, int bg) {
        TextView p = UI.text(activity, t, 10, fg, true);
        p.setPadding(UI.dp(activity, 8), UI.dp(activity, 3), UI.dp(activity, 8), UI.dp(activity, 3));
        p.setBackground(UI.box(activity, bg, 8));
        return p;
    }

    /**
     * Builds one request card. It holds a top bar with dates, status and id, an optional duplicate
     * banner, the user row with an optional receipt button, the amount block, the credited amount
     * for approved rows, and the reference with the handling admin. It reads only activity and r,
     * so it also works on the card-only instance.
     */
    private View row(final JSONObject r) {
        String st = r.optString("status");
        boolean appr = "approved".equals(st), rej = "rejected".equals(st);
        final long uid = r.optLong("user_id");
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(UI.dp(activity, 14), UI.dp(activity, 12),
                UI.dp(activity, 14), UI.dp(activity, 12));
        card.setBackground(UI.boxStroke(activity, SURFACE, 18, BORDER, 1));

        // شريط التاريخ/الحالة/رقم الطلب
        FrameLayout top = new FrameLayout(activity);
        String processedAt = r.optString("processed_at");
        // Processed rows with a real processed_at show that time first and the request time below
        // it. Other rows show only created_at.
        boolean showP = (appr || rej) && processedAt.length() > 0 && !"null".equals(processedAt);
        LinearLayout dt = new LinearLayout(activity);
        dt.setOrientation(LinearLayout.VERTICAL);
        dt.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView d1 = UI.text(activity, AdminDepositsView.fmt(showP ? processedAt : r.optString("created_at")),
                12, INK, true);
        d1.setGravity(Gravity.CENTER);
        dt.addView(d1);
        if (showP) {
            TextView d2 = UI.text(activity, "طلب: " + AdminDepositsView.fmt(r.optString("created_at")),
                    10, LIGHT, false);
            d2.setGravity(Gravity.CENTER);
            dt.addView(d2);
        }
        top.addView(dt, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // Any status other than approved or rejected is drawn as pending, matching how buildStats
        // counts it.
        top.addView(pill(appr ? "● مقبول" : rej ? "● مرفوض" : "● معلق",
                        appr ? GREEN : rej ? RED : AMBER,
                        appr ? GREEN_L : rej ? RED_L : AMBER_L),
                new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));
        top.addView(pill("#" + r.optLong("id"), BLUE, BLUE_L),
                new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL));
        card.addView(top);

        // d is kept because it is used again below to color and label the reference.
        JSONObject d = r.optJSONObject("dup");
        if (d != null)
            card.addView(dupBanner(d, st), UI.lp(activity, -1, -2, 8, 0));

        // صف المستخدم
        LinearLayout uRow = new LinearLayout(activity);
        uRow.setGravity(Gravity.CENTER_VERTICAL);
        uRow.addView(ChatsView.avatar(activity, r.optString("image"), 38),
                new LinearLayout.LayoutParams(UI.dp(activity, 38), UI.dp(activity, 38)));
        LinearLayout um = new LinearLayout(activity);
        um.setOrientation(LinearLayout.VERTICAL);
        TextView name = UI.start(UI.text(activity, r.optString("name"), 14, INK, true));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        um.addView(name);
        um.addView(AdminDepositsView.contactRow(activity, uid, r.optString("phone")),
                UI.lp(activity, -2, -2, 6, 0));
        LinearLayout.LayoutParams umlp = new LinearLayout.LayoutParams(0, -2, 1);
        umlp.setMarginStart(UI.dp(activity, 10));
        uRow.addView(um, umlp);
        uRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showPublic(uid);
            }
        });
        UI.press(uRow);

        final String receipt = r.optString("receipt");
        final boolean pdf = r.optBoolean("receipt_pdf");
        // The receipt button appears only when a receipt exists. receipt_pdf chooses between the
        // PDF viewer and the image lightbox.
        if (receipt.length() > 0) {
            FrameLayout ab = new FrameLayout(activity);
            ab.setBackground(UI.boxStroke(activity, BLUE_L, 12, 0xFFC7D2FE, 1));
            ab.addView(Icons.image(activity, pdf ? "ic_file" : "ic_image", BLUE, 18),
                    new FrameLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18), Gravity.CENTER));
            ab.setContentDescription("عرض الوصل");
            ab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (pdf) activity.openPdf(receipt);
                    else AdminDepositsView.lightbox(activity, receipt);
                }
            });
            UI.press(ab);
            uRow.addView(ab, new LinearLayout.LayoutParams(UI.dp(activity, 38), UI.dp(activity, 38)));
        }
        card.addView(uRow, UI.lp(activity, -1, -2, 10, 0));

        // كتلة المبلغ
        LinearLayout mb = new LinearLayout(activity);
        mb.setPadding(UI.dp(activity, 10), UI.dp(activity, 9),
                UI.dp(activity, 10), UI.dp(activity, 9));
        mb.setBackground(UI.box(activity, SURFACE2, 12));
        mb.addView(cell("المبلغ المطلوب", AdminDepositsView.money(r.optDouble("amount", 0)), INK),
                new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams wk = new LinearLayout.LayoutParams(0, -2, 1.3f);
        wk.setMarginStart(UI.dp(activity, 8));
        View bb;
        // Balances are shown only for approved rows, with the currency text removed from both
        // amounts so before and after fit on one line. Other rows show a dash in a lighter color.
        if (appr) {
            String bal = "الرصيد قبل ← بعد";
            bb = cell(bal, AdminDepositsView.money(r.optDouble("balance_before", 0)).replace(" دج", "")
                    + " ← " + AdminDepositsView.money(r.optDouble("balance_after", 0)).replace(" دج", ""), INK);
        } else bb = cell("الرصيد قبل ← بعد", "—", LIGHT);
        mb.addView(bb, wk);
        card.addView(mb, UI.lp(activity, -1, -2, 10, 0));

        // The credited amount uses final_amount and falls back to the requested amount when
        // final_amount is absent or not numeric.
        if (appr)
            card.addView(UI.start(UI.text(activity, "+" + AdminDepositsView.money(
                    r.optDouble("final_amount", r.optDouble("amount", 0))), 14, GREEN, true)),
                    UI.lp(activity, -2, -2, 8, 0));

        // رقم المرجع + المسؤول
        LinearLayout info = new LinearLayout(activity);
        info.setGravity(Gravity.CENTER_VERTICAL);
        String tx = r.optString("transaction_number");
        // Reference color: without a dup, green if a reference exists and blue if not; with a dup,
        // green only for caught and red otherwise.
        int txc = d == null ? (tx.length() > 0 ? GREEN : BLUE)
                : ("caught".equals(d.optString("kind")) ? GREEN : RED);
        boolean txRtl = d != null && tx.length() > 0;
        // An empty reference shows dashes. A duplicate reference follows an Arabic label and is
        // wrapped in Unicode left-to-right isolate marks so its characters keep their order inside
        // right-to-left text. A plain reference instead sets the whole view to left-to-right.
        String txShown = tx.length() == 0 ? "---" : txRtl ? "المرجع المكرر: \u2066" + tx + "\u2069" : tx;
        TextView ttx = UI.start(UI.text(activity, txShown, 12, txc, true));
        if (!txRtl) ttx.setTextDirection(View.TEXT_DIRECTION_LTR);
        // Selectable so the reference can be copied.
        ttx.setTextIsSelectable(true);
        info.addView(ttx, new LinearLayout.LayoutParams(0, -2, 1));
        final long aid = r.optLong("admin_id");
        final String an = r.optString("admin_name");
        // The admin badge appears only for a real name. Tapping it opens the admin's profile when
        // admin_id is positive.
        if (an.length() > 0 && !"null".equals(an)) {
            LinearLayout ab = new LinearLayout(activity);
            ab.setGravity(Gravity.CENTER_VERTICAL);
            ab.setPadding(UI.dp(activity, 10), UI.dp(activity, 4),
                    UI.dp(activity, 10), UI.dp(activity, 4));
            ab.setBackground(UI.box(activity, BLUE_L, 10));
            ab.addView(Icons.image(activity, "ic_shield", VIOLET, 12),
                    new LinearLayout.LayoutParams(UI.dp(activity, 12), UI.dp(activity, 12)));
            TextView nt = UI.text(activity, an, 11, VIOLET, true);
            nt.setPaddingRelative(UI.dp(activity, 5), 0, 0, 0);
            ab.addView(nt);
            ab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (aid > 0) activity.showPublic(aid);
                }
            });
            UI.press(ab);
            info.addView(ab);
        }
        card.addView(info, UI.lp(activity, -1, -2, 10, 0));
        return card;
    }

    /**
     * Grey label over a single-line value that ellipsizes when it is too long.
     */
    private View cell(String l, String v, int vc) {
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.addView(UI.start(UI.text(activity, l, 10, LIGHT, false)));
        TextView vt = UI.start(UI.text(activity, v, 13, vc, true));
        vt.setSingleLine(true);
        vt.setEllipsize(TextUtils.TruncateAt.END);
        b.addView(vt, UI.lp(activity, -2, -2, 2, 0));
        return b;
    }

    // بطاقة طلب واحدة بنفس منطق القائمة دون سحب للتحديث
    static View requestCard(MainActivity a, JSONObject r) {
        // Makes a card-only instance and returns one card built by row, with no loading or
        // pull-to-refresh.
        DepositHistoryView d = new DepositHistoryView(a, true);
        return d.row(r);
    }

    // منشئ للبطاقة فقط
    private DepositHistoryView(MainActivity a, boolean onlyRow) {
        // Skips the layout and the fetch. All final container fields point at one spare
        // LinearLayout, and countTv at a detached TextView, so the fields are assigned. ptr and
        // perfSec stay null; requestCard calls only row on this instance.
        super(a);
        activity = a;
        ptr = null;
        listBox = new LinearLayout(a);
        sortRow = dateRow = statusRow = adminChips = perfBox = statsBox = listBox;
        countTv = new TextView(a);
    }
}
