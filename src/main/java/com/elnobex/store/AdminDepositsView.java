/*
 * Shows balance top-up requests for one status at a time. An admin can search them, change their
 * order and approve or reject pending ones. The constructor builds the header, the filter bar and
 * a pull-to-refresh list, then calls load. load fetches on a background job and passes success to
 * render, which filters items by query, orders them by sort and builds either single cards or one
 * grouped card per shared reference. The fields status, sort and query are shared: changing status
 * fetches again, while changing sort or query only re-renders once loaded is true. process posts
 * an approve or reject action and then reloads the list.
 */
package com.elnobex.store;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * طلبات شحن الأرصدة.
 *   • فلترة (قيد الانتظار / مقبولة / مرفوضة) + ترتيب + بحث.
 *   • بطاقة لكل طلب: الإيصال + الاسم + الولاية + تواصل + الرقم المرجعي
 *     + المبلغ + الرصيد الحالي + مبلغ الاعتماد المعدَّل.
 *   • المراجع المكررة: تنبيه داخل البطاقة، أو بطاقة جامعة للطلبات المعلقة.
 *   • رجوع، الرئيسية، وزر عائم → سجل الإيداع (للمشرف الأعلى).
 */
public final class AdminDepositsView extends FrameLayout
        implements ShopUI.Screen, ShopUI.Origin {

    /**
     * Host activity used to build every view, open sections, show toasts, open chats and PDFs, and
     * read depBack.
     */
    private final MainActivity activity;
    /**
     * Wraps the scroll view; done() is called at the end of every load attempt so the refresh
     * indicator stops.
     */
    private final PullRefresh ptr;
    /**
     * The only content container: show and render each clear it and refill it from scratch.
     */
    private final LinearLayout list;

    /**
     * Last successful server array for the current status, replaced as a whole on each successful
     * load; render and stats read it.
     */
    private JSONArray items = new JSONArray();
    /**
     * One of pending, approved or rejected; sent as the status query parameter and captured per
     * request in load.
     */
    private String status = "pending";
    /**
     * Trimmed, lowercased search text; empty means every loaded item matches.
     */
    private String query = "";
    /**
     * Either old or new; a status change resets it, and render reads it to choose the walk
     * direction over items.
     */
    private String sort = "old";
    /**
     * loaded turns true after the first successful fetch and is never cleared; loading guards
     * against starting a second fetch while one is in flight.
     */
    private boolean loaded, loading;
    /**
     * Server-reported pending count, appended to the pending chip label by styleChips when above
     * zero.
     */
    private int pending = 0;
    /**
     * Server is_super flag; decides whether the floating badge opens the history section or only
     * shows a toast.
     */
    private boolean isSuper = false;
    private TextView chipPending, chipOk, chipNo, sortOld, sortNew;
    /**
     * Floating badge holder, kept GONE until a load succeeds.
     */
    private View pill;
    /**
     * Infinite alpha animator on the badge dot; it is cancelled when the view leaves the window.
     */
    private ObjectAnimator pulse;

    /**
     * ARGB palette for chips, cards and panels; most uses go through Theme.bg or Theme.fg, while
     * drawable helpers get some values directly.
     */
    static final int INK        = 0xFF0F172A;
    static final int INK_SOFT   = 0xFF64748B;
    static final int INK_LIGHT  = 0xFF94A3B8;
    static final int SURFACE    = 0xFFFFFFFF;
    static final int SURFACE2   = 0xFFF8FAFC;
    static final int BORDER     = 0xFFE8ECF4;
    static final int BLUE       = 0xFF2563EB;
    static final int BLUE_L     = 0xFFEEF2FF;
    static final int GREEN      = 0xFF10B981;
    static final int GREEN_D    = 0xFF059669;
    static final int GREEN_L    = 0xFFECFDF5;
    static final int AMBER      = 0xFFD97706;
    static final int AMBER_L    = 0xFFFFFBEB;
    static final int RED        = 0xFFEF4444;
    static final int RED_L      = 0xFFFEF2F2;
    static final int VIOLET     = 0xFF4F46E5;

    /**
     * Every view must exist before the final load(true), because its callbacks touch list, ptr,
     * pill and the chips.
     */
    public AdminDepositsView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Theme.bg(0xFFF4F6FB));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        // Fixed 62dp header, followed by a 1px divider in the border colour.
        root.addView(header(), new LinearLayout.LayoutParams(-1, UI.dp(activity, 62)));

        View line = new View(activity);
        line.setBackgroundColor(Theme.bg(BORDER));
        root.addView(line, new LinearLayout.LayoutParams(-1, 1));

        root.addView(filters(), new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        // Fill-viewport stretches the list to at least the visible height, so the centered empty
        // or error box has room.
        scroll.setFillViewport(true);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // The 96dp bottom padding lets the last card scroll clear of the badge anchored at the
        // bottom end.
        list.setPadding(UI.dp(activity, 14), UI.dp(activity, 6),
                UI.dp(activity, 14), UI.dp(activity, 96));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // Pulling calls load(false), so existing cards stay visible during a refresh, and a
        // failure only toasts if data was already shown.
        ptr = new PullRefresh(activity, scroll, scroll, new Runnable() {
            public void run() { load(false); }
        });
        // Zero height with weight 1 gives the refresh area all the height left under the header
        // and filters.
        root.addView(ptr, new LinearLayout.LayoutParams(-1, 0, 1f));

        // شارة «السجل المالي» العائمة (تظهر بعد أول تحميل ناجح)
        pill = historyPill();
        pill.setVisibility(GONE);
        // END rather than RIGHT keeps the badge on the trailing side in both layout directions.
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        pp.setMarginEnd(UI.dp(activity, 16));
        pp.bottomMargin = UI.dp(activity, 20);
        addView(pill, pp);

        // First fetch for the default pending status; it puts a skeleton in the list until results
        // arrive.
        load(true);
    }

    /** شارة عائمة بأيقونة + نقطة نابضة → سجل الإيداع. */
    private View historyPill() {
        // The holder is larger than the badge because of the badge margins, so the small dot at
        // the top end can sit over the badge corner.
        FrameLayout holder = new FrameLayout(activity);
        FrameLayout badge = new FrameLayout(activity);
        badge.setBackground(UI.grad(activity, 0xFF334155, INK, 26));
        badge.setElevation(UI.dp(activity, 6));
        badge.addView(Icons.image(activity, "ic_incognito", 0xFFFFFFFF, 26),
                new FrameLayout.LayoutParams(UI.dp(activity, 26),
                        UI.dp(activity, 26), Gravity.CENTER));
        badge.setContentDescription("السجل المالي");
        badge.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only super admins navigate to the history section; everyone else gets an
                // informational toast.
                if (isSuper) activity.openSection("admin_deposit_history");
                else activity.toast("كل عملية قبول أو رفض تُسجَّل باسمك وتخضع للمراقبة");
            }
        });
        UI.press(badge);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                UI.dp(activity, 52), UI.dp(activity, 52));
        bp.setMargins(UI.dp(activity, 4), UI.dp(activity, 6),
                UI.dp(activity, 4), 0);
        holder.addView(badge, bp);
        View alert = new View(activity);
        alert.setBackground(UI.oval(0xFF22C55E));
        holder.addView(alert, new FrameLayout.LayoutParams(
                UI.dp(activity, 13), UI.dp(activity, 13), Gravity.END | Gravity.TOP));
        // Fades the dot from full to 0.15 alpha over 800 ms and back, so each visible blink cycle
        // lasts 1600 ms.
        pulse = ObjectAnimator.ofFloat(alert, "alpha", 1f, 0.15f);
        pulse.setDuration(800); pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.setRepeatMode(ObjectAnimator.REVERSE); pulse.start();
        return holder;
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the infinitely repeating animator so it does not keep running after the screen is
        // removed.
        if (pulse != null) pulse.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Returning true reports the back press as consumed after the activity's own deposits-back
     * handling runs.
     */
    public boolean onBack() { activity.backDeposits(); return true; }
    public Runnable origin() {
        // depBack is read now, so the returned runnable reopens this screen with the back target
        // of this moment, even if the field changes later.
        final Runnable back = activity.depBack;
        return new Runnable() { public void run() { activity.showDeposits(back); } };
    }

    // ── الإطار العلوي ─────────────────────────────────────────────────────
    private View header() {
        LinearLayout h = new LinearLayout(activity);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setBackgroundColor(Theme.bg(SURFACE));
        h.setPadding(UI.dp(activity, 14), 0, UI.dp(activity, 14), 0);

        // Only the back chevron passes the mirror flag to ImageViewHolder.add; the home icon
        // passes false.
        h.addView(round("ic_chevron_left", true, new Runnable() {
            public void run() { onBack(); }
        }, "رجوع"), new LinearLayout.LayoutParams(UI.dp(activity, 40),
                UI.dp(activity, 40)));

        LinearLayout mid = new LinearLayout(activity);
        mid.setGravity(Gravity.CENTER);
        mid.addView(Icons.image(activity, "ic_wallet", BLUE, 20),
                new LinearLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20)));
        TextView title = UI.text(activity, "طلبات الشحن", 17, INK, true);
        title.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        mid.addView(title);
        // Weight 1 gives the icon and title everything between the two 40dp round buttons, which
        // keeps them centered.
        h.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));

        h.addView(round("ic_home", false, new Runnable() {
            public void run() { activity.showHome(); }
        }, "الرئيسية"), new LinearLayout.LayoutParams(UI.dp(activity, 40),
                UI.dp(activity, 40)));
        return h;
    }

    /**
     * Builds a 40dp stroked button around an icon that runs go on click and carries desc for
     * accessibility.
     */
    private View round(String icon, boolean mirror, final Runnable go, String desc) {
        FrameLayout f = new FrameLayout(activity);
        f.setBackground(UI.boxStroke(activity, 0xFFF4F6FB, 20, BORDER, 1));
        DevicesView.ImageViewHolder.add(f, activity, icon, 0xFF1E293B, 20, mirror);
        f.setContentDescription(desc);
        f.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { go.run(); } });
        UI.press(f);
        return f;
    }

    // ── الفلاتر (البحث + الحالات + الترتيب) ───────────────────────────────
    private View filters() {
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackgroundColor(Theme.bg(SURFACE));
        wrap.setPadding(UI.dp(activity, 14), UI.dp(activity, 10),
                UI.dp(activity, 14), UI.dp(activity, 10));

        LinearLayout searchBox = new LinearLayout(activity);
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setPadding(UI.dp(activity, 12), 0, UI.dp(activity, 12), 0);
        searchBox.setBackground(UI.boxStroke(activity, SURFACE2, 14, BORDER, 1));
        searchBox.addView(Icons.image(activity, "ic_search", INK_LIGHT, 16),
                new LinearLayout.LayoutParams(UI.dp(activity, 16), UI.dp(activity, 16)));
        EditText find = new EditText(activity);
        find.setHint("ابحث بالاسم أو الهاتف أو المرجع");
        find.setHintTextColor(Theme.fg(INK_LIGHT));
        find.setTextColor(Theme.fg(INK));
        find.setTextSize(14);
        find.setTypeface(Fonts.regular);
        find.setSingleLine(true);
        find.setBackground(null);
        find.setPadding(UI.dp(activity, 8), 0, UI.dp(activity, 8), 0);
        // Only afterTextChanged acts; while nothing has loaded the skeleton or error view stays,
        // and the next successful load renders with the stored query.
        find.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                // Lowercased the same way as the haystack built in render, so matching ignores
                // case.
                query = s.toString().trim().toLowerCase();
                if (loaded) render();
            }
        });
        searchBox.addView(find, new LinearLayout.LayoutParams(0, UI.dp(activity, 42), 1));
        wrap.addView(searchBox, new LinearLayout.LayoutParams(-1, -2));

        // الحالات — العدّاد يظهر على «قيد الانتظار»
        LinearLayout row = new LinearLayout(activity);
        chipPending = chip("قيد الانتظار", "pending");
        chipOk = chip("مقبولة", "approved");
        chipNo = chip("مرفوضة", "rejected");
        // The pending chip gets weight 1.3 against 1 for the others, leaving room for its count
        // suffix.
        row.addView(chipPending, new LinearLayout.LayoutParams(0, -2, 1.3f));
        row.addView(chipOk, chipLp());
        row.addView(chipNo, chipLp());
        wrap.addView(row, UI.lp(activity, -1, -2, 10, 0));

        // ترتيب
        LinearLayout sortRow = new LinearLayout(activity);
        sortRow.setGravity(Gravity.CENTER_VERTICAL);
        sortRow.addView(UI.text(activity, "الترتيب:", 11, INK_SOFT, true));
        sortOld = sortChip("الأقدم أولاً", "old");
        sortNew = sortChip("الأحدث أولاً", "new");
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.setMarginStart(UI.dp(activity, 8));
        sortRow.addView(sortOld, sp);
        sortRow.addView(sortNew, sp);
        wrap.addView(sortRow, UI.lp(activity, -1, -2, 8, 0));
        // Runs after all five chips exist, because styleChips paints each one and sets the pending
        // label.
        styleChips();
        return wrap;
    }

    private LinearLayout.LayoutParams chipLp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
        p.setMarginStart(UI.dp(activity, 8));
        return p;
    }

    /**
     * Tapping the selected chip does nothing; another status resets sort, repaints and refetches
     * with a skeleton.
     */
    private TextView chip(String label, final String value) {
        TextView v = UI.text(activity, label, 12, INK, true);
        v.setGravity(Gravity.CENTER);
        v.setPadding(UI.dp(activity, 8), UI.dp(activity, 8),
                UI.dp(activity, 8), UI.dp(activity, 8));
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View w) {
                if (status.equals(value)) return;
                status = value;
                sort = "pending".equals(value) ? "old" : "new"; // المعلَّقة: الأقدم أولاً
                styleChips();
                // If a fetch is already running, load returns at once; that fetch's success
                // callback sees the changed status and starts the new one.
                load(true);
            }
        });
        UI.press(v);
        return v;
    }

    /**
     * A sort chip changes only the client-side order: no network call, and a re-render only if
     * data is loaded.
     */
    private TextView sortChip(String label, final String value) {
        TextView v = UI.text(activity, label, 11, INK, true);
        v.setPadding(UI.dp(activity, 12), UI.dp(activity, 5),
                UI.dp(activity, 12), UI.dp(activity, 5));
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View w) {
                if (sort.equals(value)) return;
                sort = value;
                styleChips();
                if (loaded) render();
            }
        });
        UI.press(v);
        return v;
    }

    /**
     * Repaints all five chips from status and sort, so it must run after any change to status,
     * sort or pending; for example, pending 3 adds "(3)" to the label, and 0 removes it.
     */
    private void styleChips() {
        paint(sortOld, "old".equals(sort), AMBER);
        paint(sortNew, "new".equals(sort), AMBER);
        paint(chipPending, "pending".equals(status), BLUE);
        paint(chipOk, "approved".equals(status), GREEN_D);
        paint(chipNo, "rejected".equals(status), RED);
        chipPending.setText(pending > 0 ? "قيد الانتظار (" + pending + ")" : "قيد الانتظار");
    }

    /**
     * A selected chip is filled and stroked in its accent colour with surface-coloured text; an
     * unselected one is white with a border stroke and soft ink.
     */
    private void paint(TextView v, boolean on, int color) {
        v.setBackground(UI.boxStroke(activity, on ? color : SURFACE, 20,
                on ? color : BORDER, 1));
        v.setTextColor(Theme.fg(on ? SURFACE : INK_SOFT));
    }

    // ── التحميل والعرض ────────────────────────────────────────────────────
    private void load(final boolean first) {
        // With a fetch in flight, this only stops a pull indicator and leaves the running request
        // to finish.
        if (loading) { ptr.done(); return; }
        loading = true;
        // A first or status-change load replaces the list with a four-row skeleton; refreshes keep
        // the current cards.
        if (first) {
            list.removeAllViews();
            list.addView(UI.skeleton(activity, 4));
        }
        // Snapshot of the status this request is for, used in the URL and compared when the result
        // arrives.
        final String requested = status;
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                return Net.get("/api/n/admin/deposits?status=" + requested);
            }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject result) {
                loading = false; ptr.done();
                // The result belongs to a tab that is no longer selected, so it is dropped and a
                // fresh fetch starts for the current status.
                if (!requested.equals(status)) { load(true); return; }
                // A response that is not ok replaces the list with the server message or a default
                // permission message; loaded keeps its earlier value.
                if (!ShopUI.ok(result)) {
                    show(result.optString("message", "ليست لديك صلاحية عرض طلبات الإيداع"), "ic_warning");
                    return;
                }
                JSONArray arr = result.optJSONArray("requests");
                // A missing requests array is treated as an empty list, which render turns into
                // its empty message.
                items = arr == null ? new JSONArray() : arr;
                pending = result.optInt("pending", 0);
                isSuper = result.optBoolean("is_super", false);
                pill.setVisibility(VISIBLE);
                loaded = true;
                // Repaints before render so the pending count label and the list update together.
                styleChips();
                render();
            }
        }, new Bg.Fail() {
            public void fail(String msg) {
                loading = false; ptr.done();
                // A refresh failure with data already on screen is a toast; a first or
                // status-change failure replaces the skeleton with an error box.
                if (loaded && !first) activity.toast(msg);
                else show(msg, "ic_warning");
            }
        });
    }

    /**
     * Clears the list and shows one centered box with an icon in a circle and a message; it serves
     * empty, no-result and error states.
     */
    private void show(String msg, String icon) {
        list.removeAllViews();
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(UI.dp(activity, 20), UI.dp(activity, 56),
                UI.dp(activity, 20), UI.dp(activity, 20));
        FrameLayout fr = new FrameLayout(activity);
        fr.setBackground(UI.oval(0xFFEEF2F7));
        fr.addView(Icons.image(activity, icon, INK_LIGHT, 30),
                new FrameLayout.LayoutParams(UI.dp(activity, 30),
                        UI.dp(activity, 30), Gravity.CENTER));
        box.addView(fr, new LinearLayout.LayoutParams(UI.dp(activity, 80),
                UI.dp(activity, 80)));
        TextView t = UI.text(activity, msg, 14, INK_SOFT, true);
        t.setGravity(Gravity.CENTER);
        box.addView(t, UI.lp(activity, -2, -2, 14, 0));
        list.addView(box, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Rebuilds the whole list from items, query and sort without any network call.
     */
    private void render() {
        list.removeAllViews();
        if (items.length() == 0) {
            // The empty message differs between the pending tab and the other two.
            show("pending".equals(status) ? "لا توجد طلبات جديدة حالياً" : "لا توجد طلبات", "ic_wallet");
            return;
        }
        if ("pending".equals(status)) {
            // The totals strip appears only on the pending tab.
            list.addView(stats(), UI.lp(activity, -1, -2, 6, 10));
        }
        int n = items.length();
        View last = null; int shown = 0;
        // تجميع الطلبات المعلَّقة المكررة حسب المرجع
        ArrayList<JSONObject> matches = new ArrayList<JSONObject>();
        HashMap<String, ArrayList<JSONObject>> dupPend =
                new HashMap<String, ArrayList<JSONObject>>();
        for (int k = 0; k < n; k++) {
            // Old order walks the array from its end: with n = 3, k = 0, 1, 2 visits indexes 2, 1,
            // 0, while new order visits 0, 1, 2.
            int i = "old".equals(sort) ? n - 1 - k : k;
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            // Matches the query as a substring of name, phone, transaction number and wilaya
            // joined by spaces, so a query containing a space can span two fields.
            if (query.length() > 0) {
                String hay = (it.optString("name") + " " + it.optString("phone") + " "
                        + it.optString("transaction_number") + " "
                        + it.optString("wilaya")).toLowerCase();
                if (hay.indexOf(query) < 0) continue;
            }
            // matches keeps display order; both the grouping map and the output loop rely on it.
            matches.add(it);
            JSONObject du = it.optJSONObject("dup");
            // Only matching items whose dup kind is pending are grouped, under their ref_key.
            if (du != null && "pending".equals(du.optString("kind"))) {
                String k2 = it.optString("ref_key");
                ArrayList<JSONObject> lst = dupPend.get(k2);
                if (lst == null) { lst = new ArrayList<JSONObject>(); dupPend.put(k2, lst); }
                lst.add(it);
            }
        }
        // Records each ref_key already emitted, so a group card appears once, at the position of
        // its first member in display order.
        HashSet<String> shownRef = new HashSet<String>();
        for (JSONObject it : matches) {
            View card;
            JSONObject du = it.optJSONObject("dup");
            // The map lookup cannot be null here, since the same condition added the item in the
            // first loop; a lone pending duplicate, for example when search hides its twin, falls
            // through to a normal card.
            if (du != null && "pending".equals(du.optString("kind"))
                    && dupPend.get(it.optString("ref_key")).size() > 1) {
                String rk = it.optString("ref_key");
                if (!shownRef.add(rk)) continue;   // بطاقة جامعة واحدة لكل مرجع
                // The group heading uses the transaction number of the first displayed member.
                card = group(dupPend.get(rk), it.optString("transaction_number"));
            } else {
                card = card(it);
            }
            last = card; shown++;
            list.addView(last, UI.lp(activity, -1, -2, 0, 12));
            UI.fadeIn(last);
        }
        // Non-empty items reach this point only when the search excluded every one of them.
        if (shown == 0)
            show("لا توجد نتائج", "ic_search");
    }

    /**
     * بطاقة جامعة (أفقية قابلة للسحب) للطلبات المعلقة التي تحمل نفس المرجع.
     * كل طلب فيها بطاقته الكاملة كما هي.
     */
    private View group(ArrayList<JSONObject> grp, final String refNum) {
        // Red-tinted container holding a warning heading and a horizontally scrolling row of full
        // cards for requests that share one reference.
        LinearLayout g = new LinearLayout(activity);
        g.setOrientation(LinearLayout.VERTICAL);
        g.setBackground(UI.boxStroke(activity, RED_L, 22, 0xFFFECACA, 2));
        g.setPadding(UI.dp(activity, 8), UI.dp(activity, 10),
                UI.dp(activity, 8), UI.dp(activity, 10));

        TextView head = UI.text(activity,
                "⚠ المرجع " + refNum + " مكرر في " + grp.size()
                        + " طلبات معلقة — اسحب أفقياً للمقارنة، واقبل واحداً فقط",
                12, 0xFF991B1B, true);
        head.setGravity(Gravity.CENTER);
        g.addView(head, UI.lp(activity, -1, -2, 0, 8));

        HorizontalScrollView hs = new HorizontalScrollView(activity);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        hs.addView(row, new FrameLayout.LayoutParams(-2, -2));
        // Each member is 90% of the screen width minus 48dp; on a 1080px, density-3 screen that is
        // (1080 − 144) × 0.9 = 842px, narrower than the row's visible width.
        int cardW = (int) ((activity.getResources().getDisplayMetrics().widthPixels
                - UI.dp(activity, 48)) * 0.90f);
        for (JSONObject it : grp) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardW, -2);
            lp.setMarginEnd(UI.dp(activity, 8));
            // Each member is a full card(), with its own amount field and approve and reject
            // controls.
            row.addView(card(it), lp);
        }
        g.addView(hs, new LinearLayout.LayoutParams(-1, -2));
        return g;
    }

    /**
     * Counts and sums every loaded item, not just the search matches; a missing amount adds 0.
     */
    private View stats() {
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null) total += it.optDouble("amount", 0);
        }
        LinearLayout st = new LinearLayout(activity);
        st.addView(tile("طلبات معلقة", String.valueOf(items.length()), BLUE, BLUE_L),
                new LinearLayout.LayoutParams(0, -2, 1));
        // The sum tile gets weight 1.5 against 1 for the count, since formatted totals run longer.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1.5f);
        p.setMarginStart(UI.dp(activity, 8));
        st.addView(tile("مجموع المبالغ", money(total), GREEN_D, GREEN_L), p);
        return st;
    }

    /**
     * Value above label; the value stays on one line and is cut with an ellipsis at the end.
     */
    private View tile(String label, String value, int strong, int bg) {
        LinearLayout t = new LinearLayout(activity);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.setPadding(UI.dp(activity, 6), UI.dp(activity, 10),
                UI.dp(activity, 6), UI.dp(activity, 10));
        t.setBackground(UI.box(activity, bg, 16));
        TextView v = UI.text(activity, value, 14, strong, true);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        t.addView(v);
        t.addView(UI.text(activity, label, 10, INK_SOFT, false),
                UI.lp(activity, -2, -2, 2, 0));
        return t;
    }

    /**
     * Rounds to whole units with US grouping: 1234567.5 becomes "1,234,568" before the currency
     * suffix.
     */
    static String money(double v) {
        return String.format(Locale.US, "%,.0f", v) + " دج";
    }

    /** تاريخ ISO → نص مختصر للعرض. */
    static String fmt(String raw) {
        if (raw == null || "null".equals(raw)) return "";
        String iso = raw.replace('T', ' ');
        if (iso.length() > 16) iso = iso.substring(0, 16);
        String t = ChatsView.clock(iso);
        return t.length() > 0 ? t : ChatsView.nice(iso);
    }

    /** أزرار التواصل: اتصال وواتساب (إن وُجد هاتف) ومراسلة. */
    static View contactRow(final MainActivity activity, final long userId, final String phone) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // An empty phone and the literal text "null" both count as no phone.
        final boolean hasPhone = phone != null && phone.length() > 0 && !"null".equals(phone);

        if (hasPhone) {
            row.addView(contactBtn(activity, "ic_phone", 0xFF2563EB, 0xFFEEF2FF, 0xFFC7D2FE, "اتصال",
                    new Runnable() { public void run() {
                        // If no app can handle the dial intent, the exception is swallowed and the
                        // tap does nothing.
                        try {
                            activity.startActivity(new Intent(
                                    Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + phone)));
                        } catch (Exception ignored) { }
                    } }, false));
            row.addView(contactBtn(activity, "ic_whatsapp", 0xFF128C7E, 0xFFECFDF3, 0xFFBBF0D0, "واتساب",
                    new Runnable() { public void run() {
                        // Strips spaces, dashes, plus signs and anything else that is not a digit,
                        // so a number already written with its country code keeps its digits.
                        String digits = phone.replaceAll("[^0-9]", "");
                        // رقم محلي → صيغة دولية (213)
                        if (digits.startsWith("0")) digits = "213" + digits.substring(1);
                        // Opens the WhatsApp chat web link with a view intent; a failure to start
                        // an activity is ignored.
                        try {
                            activity.startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://wa.me/" + digits)));
                        } catch (Exception ignored) { }
                    } }, true));
        }
        row.addView(contactBtn(activity, "ic_chat", 0xFF4F46E5, 0xFFEEF2FF, 0xFFC7D2FE, "مراسلة",
                new Runnable() { public void run() { activity.openChatWith(userId); } }, hasPhone));
        return row;
    }

    /**
     * Sets its own 38×34dp layout params, optionally with a start margin, so the caller's addView
     * keeps them.
     */
    private static View contactBtn(MainActivity activity, String ic, int ink, int bg, int border,
                                   String desc, final Runnable go, boolean startGap) {
        FrameLayout b = new FrameLayout(activity);
        b.setBackground(UI.boxStroke(activity, bg, 12, border, 1));
        b.addView(Icons.image(activity, ic, ink, 18),
                new FrameLayout.LayoutParams(UI.dp(activity, 18),
                        UI.dp(activity, 18), Gravity.CENTER));
        b.setContentDescription(desc);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { go.run(); } });
        UI.press(b);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                UI.dp(activity, 38), UI.dp(activity, 34));
        if (startGap) p.setMarginStart(UI.dp(activity, 8));
        b.setLayoutParams(p);
        return b;
    }

    private TextView pillText(String t, int color, int bg) {
        TextView v = UI.text(activity, t, 10, color, true);
        v.setPadding(UI.dp(activity, 8), UI.dp(activity, 3),
                UI.dp(activity, 8), UI.dp(activity, 3));
        v.setBackground(UI.box(activity, bg, 8));
        return v;
    }

    /**
     * When the last flag is true the value is forced left-to-right and made selectable, so
     * references read in order and can be copied.
     */
    private View infoBox(String label, String value, int strong, boolean mono) {
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);
        b.setPadding(UI.dp(activity, 8), UI.dp(activity, 9),
                UI.dp(activity, 8), UI.dp(activity, 9));
        b.setBackground(UI.box(activity, SURFACE2, 12));
        b.addView(UI.text(activity, label, 10, INK_LIGHT, false));
        TextView v = UI.text(activity, value, 13, strong, true);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        if (mono) v.setTextDirection(View.TEXT_DIRECTION_LTR);
        v.setTextIsSelectable(mono);
        b.addView(v, UI.lp(activity, -2, -2, 2, 0));
        return b;
    }

    /**
     * Builds one request card: top bar, optional duplicate banner, receipt with sender info,
     * reference and amount boxes, balance, then either the action panel or the final-state
     * summary.
     */
    private View card(final JSONObject it) {
        final long id = it.optLong("id");
        final long userId = it.optLong("user_id");
        final String name = it.optString("name");
        final double amount = it.optDouble("amount", 0);
        final double balance = it.optDouble("balance", 0);
        // These flags come from the item's own status field, not from the selected tab.
        boolean pending = "pending".equals(it.optString("status"));
        boolean approved = "approved".equals(it.optString("status"));

        final LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        final JSONObject dup = it.optJSONObject("dup");
        // Any duplicate marker, whatever its kind, gives the card a 2px red border.
        card.setBackground(dup != null
                ? UI.boxStroke(activity, SURFACE, 20, RED, 2)
                : UI.boxStroke(activity, SURFACE, 20, BORDER, 1));

        // شريط علوي: التاريخ + رقم الطلب وتنبيه
        FrameLayout top = new FrameLayout(activity);
        top.setPadding(UI.dp(activity, 14), UI.dp(activity, 10),
                UI.dp(activity, 14), UI.dp(activity, 10));
        TextView date = UI.text(activity, fmt(it.optString("created_at")),
                12, INK_SOFT, true);
        date.setGravity(Gravity.CENTER);
        top.addView(date, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        LinearLayout idwrap = new LinearLayout(activity);
        idwrap.setGravity(Gravity.CENTER_VERTICAL);
        idwrap.addView(pillText("#" + id, BLUE, BLUE_L));
        // The late pill needs a pending request with a non-null seconds_ago over 86400, which is
        // more than one day.
        if (pending && !it.isNull("seconds_ago") && it.optLong("seconds_ago") > 86400) {
            TextView warn = pillText("متأخر", RED, RED_L);
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(-2, -2);
            wp.setMarginStart(UI.dp(activity, 6));
            idwrap.addView(warn, wp);
        }
        top.addView(idwrap, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));
        card.addView(top, new LinearLayout.LayoutParams(-1, -2));

        // بانر المرجع المكرر (في طلب مقبول أو مرفوض)
        if (dup != null && !"pending".equals(dup.optString("kind"))) {
            boolean approvedDup = "approved".equals(dup.optString("kind"));
            String who = dup.optString("ref_name")
                    + (dup.optBoolean("same_user") ? " (نفس المستخدم)" : " (مستخدم آخر)");
            String warnTxt = approvedDup
                    ? "⚠ مرجع مكرر — هذا المرجع مقبول مسبقاً في الطلب #" + dup.optLong("ref_id")
                    + " لـ " + who + ". غالباً الوصل مغشوش أو أُعيد استعماله."
                    : "⚠ مرجع مكرر — سبق رفض هذا المرجع في الطلب #" + dup.optLong("ref_id")
                    + " لـ " + who + ". ربما كان الأول خطأ من المستخدم، قارن الوصلين قبل القبول.";
            TextView warn = UI.text(activity, warnTxt, 12, 0xFF991B1B, true);
            ReqLink.bind(activity, warn, warnTxt, 0xFF991B1B);
            warn.setBackground(UI.boxStroke(activity, RED_L, 12, 0xFFFECACA, 1));
            warn.setPadding(UI.dp(activity, 12), UI.dp(activity, 9),
                    UI.dp(activity, 12), UI.dp(activity, 9));
            LinearLayout.LayoutParams wl = new LinearLayout.LayoutParams(-1, -2);
            wl.setMargins(UI.dp(activity, 12), 0, UI.dp(activity, 12),
                    UI.dp(activity, 4));
            card.addView(warn, wl);
        }

        // الصف الأساسي: الإيصال + معلومات المرسل
        LinearLayout mid = new LinearLayout(activity);
        mid.setGravity(Gravity.CENTER_VERTICAL);
        mid.setPadding(UI.dp(activity, 14), UI.dp(activity, 12),
                UI.dp(activity, 14), UI.dp(activity, 4));

        final String receipt = it.optString("receipt");
        final boolean pdf = it.optBoolean("receipt_pdf");
        View rec;
        // PDF receipts and missing receipts get a file-icon placeholder; image receipts load into
        // a cropped thumbnail.
        if (pdf || receipt.length() == 0) {
            FrameLayout ph = new FrameLayout(activity);
            ph.setBackground(UI.boxStroke(activity, RED_L, 14, 0xFFFECACA, 1));
            ph.addView(Icons.image(activity, "ic_file", RED, 28),
                    new FrameLayout.LayoutParams(UI.dp(activity, 28),
                            UI.dp(activity, 28), Gravity.CENTER));
            rec = ph;
        } else {
            ImageView img = new ImageView(activity);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setBackground(UI.box(activity, 0xFFE5E7EB, 14));
            // Outline clipping makes the cropped image follow the rounded background.
            img.setClipToOutline(true);
            Img.load(activity, img, receipt, 400);
            rec = img;
        }
        rec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v2) {
                // A tap with no receipt does nothing; a PDF opens through the activity, and an
                // image opens in the fullscreen lightbox.
                if (receipt.length() == 0) return;
                if (pdf) activity.openPdf(receipt);
                else lightbox(activity, receipt);
            }
        });
        UI.press(rec);
        mid.addView(rec, new LinearLayout.LayoutParams(UI.dp(activity, 78),
                UI.dp(activity, 78)));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        LinearLayout uname = new LinearLayout(activity);
        uname.setGravity(Gravity.CENTER_VERTICAL);
        uname.addView(ChatsView.avatar(activity, it.optString("image"), 24),
                new LinearLayout.LayoutParams(UI.dp(activity, 24),
                        UI.dp(activity, 24)));
        TextView nm = UI.start(UI.text(activity, name, 15, INK, true));
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        nm.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        uname.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
        uname.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            activity.showPublic(userId);
        } });
        UI.press(uname); // يفتح ملف المُرسِل العام
        info.addView(uname);
        LinearLayout wilayaRow = new LinearLayout(activity);
        wilayaRow.setGravity(Gravity.CENTER_VERTICAL);
        String wil = it.optString("wilaya");
        // The wilaya row is added only if the wilaya pill went in, so no empty spacing appears.
        if (wil.length() > 0 && !"null".equals(wil))
            wilayaRow.addView(pillText(wil, VIOLET, BLUE_L));
        if (wilayaRow.getChildCount() > 0)
            info.addView(wilayaRow, UI.lp(activity, -2, -2, 6, 0));
        info.addView(contactRow(activity, userId, it.optString("phone")),
                UI.lp(activity, -2, -2, 8, 0));
        // Finished requests show when they were processed, with an accepted or rejected prefix; a
        // blank time adds nothing.
        if (!pending) {
            String when = fmt(it.optString("processed_at"));
            if (when.length() > 0)
                info.addView(UI.start(UI.text(activity,
                        (approved ? "قُبل: " : "رُفض: ") + when, 10, INK_LIGHT, false)),
                        UI.lp(activity, -2, -2, 5, 0));
        }
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, -2, 1);
        ip.setMarginStart(UI.dp(activity, 12));
        mid.addView(info, ip);
        card.addView(mid, new LinearLayout.LayoutParams(-1, -2));

        // صندوقان: المرجع + المبلغ المصرَّح
        LinearLayout stats = new LinearLayout(activity);
        stats.setPadding(UI.dp(activity, 14), UI.dp(activity, 8),
                UI.dp(activity, 14), 0);
        String tx = it.optString("transaction_number");
        // The label and colour mark the state: red for a duplicate, green for a present reference,
        // and soft ink with "---" when it is missing.
        stats.addView(infoBox(dup != null ? "المرجع المكرر" : "المرجع",
                tx.length() > 0 ? tx : "---",
                dup != null ? RED : (tx.length() > 0 ? GREEN_D : INK_SOFT), true),
                new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, -2, 1);
        sp.setMarginStart(UI.dp(activity, 8));
        stats.addView(infoBox("المبلغ المصرّح", money(amount), INK, false), sp);
        card.addView(stats, new LinearLayout.LayoutParams(-1, -2));

        // الرصيد الحالي
        LinearLayout bal = new LinearLayout(activity);
        bal.setPadding(UI.dp(activity, 14), UI.dp(activity, 8),
                UI.dp(activity, 14), UI.dp(activity, 12));
        bal.addView(infoBox("الرصيد الحالي للمستخدم في المنصة", money(balance), INK_SOFT, false),
                new LinearLayout.LayoutParams(-1, -2));
        card.addView(bal, new LinearLayout.LayoutParams(-1, -2));

        if (pending) {
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(UI.dp(activity, 14), UI.dp(activity, 12),
                    UI.dp(activity, 14), UI.dp(activity, 14));
            panel.setBackground(UI.box(activity, SURFACE2, 20));

            TextView lab = UI.text(activity, "المبلغ المعتمد للشحن", 11, INK_SOFT, true);
            lab.setGravity(Gravity.CENTER);
            panel.addView(lab, new LinearLayout.LayoutParams(-1, -2));
            final EditText amt = new EditText(activity);
            amt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // A whole amount is shown without a trailing ".0": 1500.0 becomes "1500", while 1500.5
            // stays "1500.5".
            String def = amount == Math.floor(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
            amt.setText(def);
            // Selecting everything on focus means typing replaces the suggested amount instead of
            // appending to it.
            amt.setSelectAllOnFocus(true);
            amt.setTextSize(20);
            amt.setTypeface(Fonts.bold);
            amt.setTextColor(Theme.fg(GREEN_D));
            amt.setGravity(Gravity.CENTER);
            amt.setTextDirection(View.TEXT_DIRECTION_LTR);
            amt.setBackground(UI.boxStroke(activity, SURFACE, 14, BORDER, 2));
            amt.setPadding(UI.dp(activity, 10), UI.dp(activity, 8),
                    UI.dp(activity, 10), UI.dp(activity, 8));
            panel.addView(amt, UI.lp(activity, -1, -2, 6, 0));

            final TextView after = UI.text(activity, "", 11, INK_SOFT, false);
            after.setGravity(Gravity.CENTER);
            panel.addView(after, UI.lp(activity, -1, -2, 6, 0));
            // Unparsable or empty input counts as 0. The amount counts as edited when it differs
            // by more than 1e-4; with balance 2000, amount 1500 and input 1200 the line shows
            // 3,200 in amber with the edited note.
            final Runnable upd = new Runnable() { public void run() {
                double v = 0;
                try { v = Double.parseDouble(amt.getText().toString().trim()); } catch (Exception ignored) { }
                boolean edited = Math.abs(v - amount) > 1e-4;
                after.setText("الرصيد بعد الشحن: " + money(balance + v)
                        + (edited ? "  •  تم تعديل المبلغ" : ""));
                after.setTextColor(Theme.fg(edited ? AMBER : INK_SOFT));
            } };
            // Runs once before any edit so the projected balance shows right away.
            upd.run();
            amt.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                public void onTextChanged(CharSequence s, int a, int b, int c) { }
                public void afterTextChanged(Editable s) { upd.run(); }
            });

            LinearLayout acts = new LinearLayout(activity);
            acts.setGravity(Gravity.CENTER_VERTICAL);
            // One-element holder filled by approveBtn, so the click listener can change the button
            // label once it exists.
            final TextView[] okTxt = new TextView[1];
            View ok = approveBtn(okTxt, new View.OnClickListener() {
                public void onClick(View v2) {
                    // The trimmed text is sent as typed, not the parsed double.
                    final String fv = amt.getText().toString().trim();
                    double fval = 0; try { fval = Double.parseDouble(fv); } catch (Exception ignored) { }
                    // Zero, negative and unparsable amounts stop here without a request.
                    if (fval <= 0) { activity.toast("أدخل مبلغاً صحيحاً"); return; }
                    // مرجع مكرر في طلب مقبول → تأكيد صريح قبل الاعتماد
                    if (dup != null && "approved".equals(dup.optString("kind"))) {
                        // Only duplicates of an approved request ask for confirmation; confirming
                        // sends the force flag, cancelling changes nothing.
                        new AlertDialog.Builder(activity)
                                .setMessage("هذا المرجع مقبول مسبقاً في الطلب #" + dup.optLong("ref_id")
                                        + " وقد يكون الوصل مغشوشاً.\nهل تريد القبول رغم ذلك؟")
                                .setNegativeButton("إلغاء", null)
                                .setPositiveButton("قبول رغم التكرار", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int w) {
                                        okTxt[0].setText("جارٍ المعالجة…");
                                        process(id, "approve", fv, card, true);
                                    } }).show();
                        return;
                    }
                    // The label changes right away; the card itself is dimmed and disabled inside
                    // process.
                    okTxt[0].setText("جارٍ المعالجة…");
                    process(id, "approve", fv, card);
                } });
            // Approve gets weight 3 against 1 for the 48dp-high reject button.
            acts.addView(ok, new LinearLayout.LayoutParams(0, -2, 3));

            FrameLayout rej = new FrameLayout(activity);
            rej.setBackground(UI.boxStroke(activity, RED_L, 14, 0xFFFECACA, 1));
            rej.addView(Icons.image(activity, "ic_trash", RED, 20),
                    new FrameLayout.LayoutParams(UI.dp(activity, 20),
                            UI.dp(activity, 20), Gravity.CENTER));
            rej.setContentDescription("رفض");
            rej.setOnClickListener(new View.OnClickListener() {
                // Rejection always goes through a confirmation dialog first.
                public void onClick(View v2) { askReject(id, name, card); }
            });
            UI.press(rej);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0,
                    UI.dp(activity, 48), 1);
            rp.setMarginStart(UI.dp(activity, 10));
            acts.addView(rej, rp);
            panel.addView(acts, UI.lp(activity, -1, -2, 12, 0));
            card.addView(panel, new LinearLayout.LayoutParams(-1, -2));
        } else {
            LinearLayout fin = new LinearLayout(activity);
            fin.setOrientation(LinearLayout.VERTICAL);
            fin.setGravity(Gravity.CENTER);
            fin.setPadding(UI.dp(activity, 14), UI.dp(activity, 12),
                    UI.dp(activity, 14), UI.dp(activity, 12));
            fin.setBackground(UI.box(activity, approved ? GREEN_L : RED_L, 20));
            // An approved request shows final_amount, falling back to the requested amount,
            // followed by a before and after balance line.
            fin.addView(UI.text(activity, approved
                            ? "تم الشحن  +" + money(it.optDouble("final_amount", amount))
                            : "طلب مرفوض", 14, approved ? GREEN_D : RED, true));
            if (approved) {
                fin.addView(UI.text(activity,
                        money(it.optDouble("balance_before", 0)) + "  ←  "
                                + money(it.optDouble("balance_after", 0)), 11, INK_SOFT, false),
                        UI.lp(activity, -2, -2, 3, 0));
            }
            String admin = it.optString("admin_name");
            // The admin pill is skipped for an empty name or the literal text "null".
            if (admin.length() > 0 && !"null".equals(admin))
                fin.addView(pillText("المسؤول: " + admin, VIOLET, SURFACE),
                        UI.lp(activity, -2, -2, 6, 0));
            card.addView(fin, new LinearLayout.LayoutParams(-1, -2));
        }
        return card;
    }

    /**
     * Builds the gradient confirm button and stores its label in out[0] before returning, so the
     * caller's listener can update it.
     */
    private View approveBtn(TextView[] out, View.OnClickListener go) {
        LinearLayout b = new LinearLayout(activity);
        b.setGravity(Gravity.CENTER);
        b.setPadding(UI.dp(activity, 10), UI.dp(activity, 13),
                UI.dp(activity, 10), UI.dp(activity, 13));
        b.setBackground(UI.grad(activity, GREEN, GREEN_D, 14));
        b.addView(Icons.image(activity, "ic_check", SURFACE, 18),
                new LinearLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18)));
        TextView v = UI.text(activity, "تأكيد الشحن", 14, SURFACE, true);
        v.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        b.addView(v);
        out[0] = v;
        b.setOnClickListener(go);
        UI.press(b);
        return b;
    }

    /**
     * Confirming sends a reject with an empty amount, so process posts no form fields.
     */
    private void askReject(final long id, final String name, final View card) {
        new AlertDialog.Builder(activity)
                .setMessage("حذف الطلب؟ لن يتمكن المستخدم من استرجاعه.\nرفض طلب الشحن الخاص بـ " + name + "؟")
                .setNegativeButton("إلغاء", null)
                .setPositiveButton("رفض الطلب", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        process(id, "reject", "", card);
                    } }).show();
    }

    /**
     * Default path without the force flag.
     */
    private void process(final long id, final String action, final String finalAmount, final View card) {
        process(id, action, finalAmount, card, false);
    }

    private void process(final long id, final String action, final String finalAmount,
                         final View card, final boolean force) {
        // A card that is already processing ignores further actions until the request ends.
        if (!card.isEnabled()) return;
        // Dimming and disabling mark the card as busy; the isEnabled check above relies on this
        // flag.
        card.setAlpha(0.45f);
        card.setEnabled(false);
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                // Approve with a non-empty amount sends final_amount, plus force=1 when confirmed;
                // reject sends an empty field array.
                String[][] fields = "approve".equals(action) && finalAmount.length() > 0
                        ? (force
                                ? new String[][]{{"final_amount", finalAmount}, {"force", "1"}}
                                : new String[][]{{"final_amount", finalAmount}})
                        : new String[0][];
                // The request id and the action word form the last two path segments.
                return Net.postFormJson("/api/n/admin/deposits/" + id + "/" + action, fields);
            }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject result) {
                // Shows the server message, or a generic success or error word based on the ok
                // flag; the list reloads in either case.
                activity.toast(result.optString("message",
                        ShopUI.ok(result) ? "تم" : "حدث خطأ"));
                // loading is cleared first so the guard in load does not turn this reload into a
                // no-op.
                loading = false;
                // A full reload with a skeleton replaces the dimmed card with fresh server state.
                load(true);
            }
        }, new Bg.Fail() {
            public void fail(String msg) {
                // Restores the card so the admin can retry, then refreshes quietly without a
                // skeleton.
                card.setAlpha(1f);
                card.setEnabled(true);
                activity.toast(msg);
                loading = false;
                load(false);
            }
        });
    }

    // ── مشاهدة إيصال بملء الشاشة ─────────────────────────────────────────
    static void lightbox(MainActivity activity, String url) {
        // A fullscreen black dialog holds the image fitted to the screen and a round close button.
        final Dialog dl = new Dialog(activity,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout f = new FrameLayout(activity);
        f.setBackgroundColor(Theme.bg(0xF2000000));
        ImageView big = new ImageView(activity);
        big.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Img.load(activity, big, url, 1600);
        f.addView(big, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout close = new FrameLayout(activity);
        close.setBackground(UI.oval(0x33FFFFFF));
        close.addView(Icons.image(activity, "ic_close", SURFACE, 18),
                new FrameLayout.LayoutParams(UI.dp(activity, 18),
                        UI.dp(activity, 18), Gravity.CENTER));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                UI.dp(activity, 40), UI.dp(activity, 40), Gravity.LEFT | Gravity.TOP);
        lp.setMargins(UI.dp(activity, 14), UI.dp(activity, 34), 0, 0);
        f.addView(close, lp);
        View.OnClickListener x = new View.OnClickListener() {
            public void onClick(View v) { dl.dismiss(); } };
        // Tapping the backdrop or the close button dismisses the dialog through the same listener.
        f.setOnClickListener(x);
        close.setOnClickListener(x);
        dl.setContentView(f);
        dl.show();
    }
}
