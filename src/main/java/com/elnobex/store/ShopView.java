/*
 * Builds the store screen and keeps it in step with the server. The screen has a header with the
 * wallet balance, a pull-to-refresh list and a floating add-product button. load fetches the shop
 * response for the current merchant filter into data, and render rebuilds the whole content column
 * from it. That column holds the plan card, stat tiles, an optional store picker, search, product
 * cards, and foldable staff and shipping sections. Typing in search only re-runs fillProducts over
 * the cached data. Deletes, leaving a store, staff changes and shipping setup each hit the server
 * and then call load again so the screen re-renders from fresh data.
 */
package com.elnobex.store;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** لوحة المتجر. */
public final class ShopView extends FrameLayout implements ShopUI.Screen {

    /**
     * Host activity, used for navigation (product form, orders, landing, sections), for toasts and
     * for string lookup.
     */
    private final MainActivity activity;
    /**
     * Stacks the pull-to-refresh list and the floating button, so the button stays above the
     * scrolling content.
     */
    private final FrameLayout host;
    /**
     * The single vertical column inside the scroll view; render and fail clear it and fill it
     * again from scratch.
     */
    private final LinearLayout content;
    /**
     * Ended with done() after every load result, whether success or failure, so the refresh
     * spinner does not stay up.
     */
    private PullRefresh ptr;

    /**
     * Sent as merchant_id on every load. It is "all" or one of the merchant ids from the picker,
     * and it decides isOwnerView and whether the leave button is shown.
     */
    private String filter = "all";      // "all" أو merchant id
    /**
     * Trimmed search text. It survives re-renders because render writes it back into the new
     * search box.
     */
    private String query = "";
    /**
     * Stays null until the first successful load. onAttachedToWindow uses that null as "not loaded
     * yet", and every builder below reads from this object.
     */
    private JSONObject data;            // آخر استجابة
    /**
     * Replaced on every render; fillProducts returns early while it is still null.
     */
    private LinearLayout productsBox;   // صندوق قائمة المنتجات القابل للفلترة
    /**
     * Set to true by render and cleared at the end of fillProducts. Only the first fill after each
     * render animates, so refills caused by typing in search appear at once.
     */
    private boolean introAnim = true;   // تحريك ظهور البطاقات عند أول عرض فقط
    /**
     * Set by post while its request is running. Any other post call made in that time is dropped
     * until ok or fail clears the flag.
     */
    private boolean sending;
    /**
     * Kept so fetchBalance can update the header text after its request returns.
     */
    private TextView balTop;            // رصيد الشريط العلوي

    /**
     * Builds the layout, then starts the balance request and the first load, which shows a
     * skeleton.
     */
    public ShopView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Theme.bg(0xFFF1F5F9));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new LayoutParams(-1, -1));

        root.addView(header(), new LinearLayout.LayoutParams(-1, -2));

        host = new FrameLayout(activity);
        // Height 0 with weight 1 lets the host fill all the space below the header.
        root.addView(host, new LinearLayout.LayoutParams(-1, 0, 1));

        ScrollView sv = new ScrollView(activity);
        sv.setFillViewport(true);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // The 90dp bottom padding lets the last card scroll clear of the floating button, which
        // takes 52dp plus a 20dp margin, so 72dp.
        content.setPadding(UI.dp(activity, 14), UI.dp(activity, 14),
                UI.dp(activity, 14), UI.dp(activity, 90));
        sv.addView(content, new LayoutParams(-1, -2));
        // A pull refreshes without a skeleton, so the old content stays visible until the new
        // response replaces it. The balance is refreshed as well.
        ptr = new PullRefresh(activity, sv, sv, new Runnable() {
            public void run() { load(false); fetchBalance(); }
        });
        host.addView(ptr, new FrameLayout.LayoutParams(-1, -1));

        // زر عائم «إضافة منتج»
        LinearLayout fab = new LinearLayout(activity);
        fab.setGravity(Gravity.CENTER);
        fab.setBackground(ShopUI.brand(activity, 28));
        fab.setElevation(UI.dp(activity, 8));
        fab.setPaddingRelative(UI.dp(activity, 14), 0, UI.dp(activity, 20), 0);
        fab.addView(Icons.image(activity, "ic_add_circle", 0xFFFFFFFF, 22));
        TextView ft = UI.text(activity, ShopUI.s(activity, "sh_add_product"), 14, 0xFFFFFFFF, true);
        ft.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        fab.addView(ft);
        fab.setOnClickListener(new View.OnClickListener() {
            // Opens the product form with 0, where the edit menu entry passes the real product id.
            public void onClick(View v) { ShopView.this.activity.showProductForm(0); }
        });
        UI.press(fab);
        // Uses absolute LEFT rather than start, so the button stays on the left in both RTL and
        // LTR layouts.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(-2,
                UI.dp(activity, 52), Gravity.LEFT | Gravity.BOTTOM);
        fl.leftMargin = UI.dp(activity, 16);
        fl.bottomMargin = UI.dp(activity, 20);
        host.addView(fab, fl);

        fetchBalance();
        load(true);
    }

    /** رأس مخصص مع رصيد ظاهر + زر شحن */
    private View header() {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(ShopUI.brand(activity, 22));
        bar.setPaddingRelative(UI.dp(activity, 14), UI.dp(activity, 4),
                UI.dp(activity, 4), UI.dp(activity, 4));
        // Shows the cached StoreDrawer.balance when it is zero or more, otherwise dots. A negative
        // value counts as not yet known until fetchBalance answers.
        balTop = UI.text(activity,
                StoreDrawer.balance >= 0 ? AdminDepositsView.money(StoreDrawer.balance) : "••••", 13, 0xFFFFFFFF, true);
        bar.addView(balTop);
        FrameLayout topUp = UI.badge(activity, "ic_add_circle", UI.oval(0xFFFFFFFF), 0xFF4F46E5, 32, 26);
        // The top-up badge has its own click listener, so a tap on it opens deposit and does not
        // also trigger the bar's wallet click below.
        topUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { ShopView.this.activity.openSection("deposit"); }
        });
        UI.press(topUp);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                UI.dp(activity, 32), UI.dp(activity, 32));
        tp.setMarginStart(UI.dp(activity, 10));
        bar.addView(topUp, tp);
        bar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { ShopView.this.activity.openSection("wallet"); }
        });
        UI.press(bar);
        bar.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        return ShopUI.header(activity, ShopUI.s(activity, "sh_title"), null, bar);
    }

    /** رصيد حي لشريط المتجر */
    private void fetchBalance() {
        // GETs the wallet and writes the amount into the shared StoreDrawer.balance, so other
        // screens reading it see the new value. A missing "balance" key gives 0. A failure is
        // ignored and the old text stays.
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.get("/api/n/wallet"); }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject b) {
                StoreDrawer.balance = b.optDouble("balance", 0);
                if (balTop != null) balTop.setText(AdminDepositsView.money(StoreDrawer.balance));
            }
        }, new Bg.Fail() { public void fail(String m) { } });
    }

    /**
     * Sends the whole task to the background instead of closing this screen. Returning true tells
     * the caller that back was handled.
     */
    @Override public boolean onBack() { activity.moveTaskToBack(true); return true; }

    /** Back from another screen (a product's orders, the form): counts and plan may have changed. */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor starts a load before attachment, so data is usually still null on the
        // first attach and no second request is made. Later attaches, such as returning from the
        // orders or form screen, reload quietly without a skeleton.
        if (data != null) { load(false); fetchBalance(); }
    }

    private void load(boolean showSkeleton) {
        // With a skeleton the current content is wiped at once and five placeholder rows are
        // shown. Without one the old content stays until render or fail replaces it.
        if (showSkeleton) {
            content.removeAllViews();
            content.addView(UI.skeleton(activity, 5));
        }
        // The filter is copied into a final local so the request uses the value from the moment
        // load was called, even if the field changes before the job runs.
        final String f = filter;
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.get("/api/n/shop?merchant_id=" + f); }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject d) {
                // A response that is not ok goes to fail with its message. data keeps its previous
                // value, but the content shows the error state.
                if (!ShopUI.ok(d)) { ShopView.this.fail(d.optString("message")); return; }
                data = d;
                if (ptr != null) ptr.done();
                render();
            }
        }, new Bg.Fail() {
            public void fail(String m) { ShopView.this.fail(m); }
        });
    }

    /**
     * Replaces everything with a warning state. Its retry button calls load(true) with a skeleton.
     * This also ends the refresh spinner for both failure paths in load.
     */
    private void fail(String message) {
        if (ptr != null) ptr.done();
        content.removeAllViews();
        content.addView(UI.state(activity, "ic_warning", message, new View.OnClickListener() {
            public void onClick(View v) { load(true); }
        }));
    }

    /**
     * Only called after a successful load, so data is non-null here. The order in which views are
     * added is the on-screen order.
     */
    private void render() {
        content.removeAllViews();
        JSONArray merchants = data.optJSONArray("merchants");
        JSONObject activePlan = data.optJSONObject("shop");

        // بطاقة الاشتراك
        content.addView(planCard(activePlan), UI.lp(activity, -1, -2, 0, 12));

        // إحصائيات (ثلاثة أعمدة)
        content.addView(statCards(), UI.lp(activity, -1, -2, 0, 12));

        // اختيار العرض (متجري/متاجر أخرى/الكل)
        if (merchants != null && merchants.length() > 1) {
            LinearLayout sel = ShopUI.card(activity);
            sel.setOrientation(LinearLayout.HORIZONTAL);
            sel.setGravity(Gravity.CENTER_VERTICAL);
            sel.addView(Icons.image(activity, "ic_store", 0xFF4F46E5, 18));
            TextView st = UI.text(activity, ShopUI.s(activity, "sh_show"), 13, 0xFF64748B, true);
            st.setPaddingRelative(UI.dp(activity, 8), 0, UI.dp(activity, 8), 0);
            sel.addView(st);
            final ShopUI.Picker pick = new ShopUI.Picker(activity, "ic_store", ShopUI.s(activity, "sh_all_stores"));
            // labels and ids are parallel arrays, with slot 0 reserved for "all". Merchant i sits
            // at i+1. For example, merchants [{id:7,mine:true},{id:9,name:"Ali"}] give ids
            // ["all","7","9"] and labels [all stores, my store, store of Ali].
            final String[] labels = new String[merchants.length() + 1];
            final String[] ids = new String[merchants.length() + 1];
            labels[0] = ShopUI.s(activity, "sh_all_stores");
            ids[0] = "all";
            for (int i = 0; i < merchants.length(); i++) {
                JSONObject m = merchants.optJSONObject(i);
                labels[i + 1] = m.optBoolean("mine") ? ShopUI.s(activity, "sh_my_store") :
                        activity.getString(res("sh_store_of"), m.optString("name"));
                ids[i + 1] = String.valueOf(m.optLong("id"));
            }
            pick.setItems(labels);
            // Selects the entry matching the current filter. If none matches, select is never
            // called and the picker keeps its default label.
            for (int i = 0; i < ids.length; i++) if (ids[i].equals(filter)) pick.select(i);
            pick.setOn(new ShopUI.Picker.On() {
                public void picked(int index, String label) {
                    // Picking the entry already shown does nothing. Any other pick changes filter
                    // and reloads with a skeleton, which rebuilds this picker too.
                    if (ids[index].equals(filter)) return;
                    filter = ids[index];
                    load(true);
                }
            });
            sel.addView(pick, new LinearLayout.LayoutParams(0, -2, 1));
            content.addView(sel, UI.lp(activity, -1, -2, 0, 12));

            // الموظف يغادر متجر الآخرين
            if (!"all".equals(filter) && !String.valueOf(Me.id).equals(filter)) {
                LinearLayout leave = ShopUI.button(activity, "ic_logout", ShopUI.s(activity, "sh_leave"),
                        UI.box(activity, 0xFFFEF2F2, 12), 0xFFEF4444);
                leave.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ShopUI.confirm(activity, ShopUI.s(activity, "sh_leave_q"),
                                ShopUI.s(activity, "sh_ok"), new Runnable() {
                                    // The leave request is sent only after the user confirms.
                                    public void run() { leave(); }
                                });
                    }
                });
                content.addView(leave, UI.lp(activity, -1, -2, 0, 12));
            }
        }

        // بحث (يفلتر القائمة دون إعادة جلب)
        EditText search = ShopUI.input(activity, ShopUI.s(activity, "sh_search_hint"), InputType.TYPE_CLASS_TEXT);
        // The text is set before the watcher is attached, so restoring the saved query does not
        // fire an extra fillProducts.
        search.setText(query);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable e) {
                // Each edit re-filters the cached products in place; no network request is made.
                query = e.toString().trim();
                fillProducts();
            }
        });
        content.addView(search, UI.lp(activity, -1, -2, 0, 12));

        // قائمة المنتجات
        productsBox = new LinearLayout(activity);
        productsBox.setOrientation(LinearLayout.VERTICAL);
        content.addView(productsBox, UI.lp(activity, -1, -2, 0, 0));
        // Re-armed so the freshly built list animates in once.
        introAnim = true;
        fillProducts();

        // الأقسام الإدارية (للمدير أو متجره) — مطوية افتراضياً
        if (isOwnerView()) {
            content.addView(staffSection(), UI.lp(activity, -1, -2, 18, 0));
            content.addView(shippingSection(), UI.lp(activity, -1, -2, 14, 0));
        }
    }

    // ── بطاقة الاشتراك (داخل شاشة المتجر) ─────────────────────────────────

    private int res(String name) { return activity.getResources().getIdentifier(name, "string", activity.getPackageName()); }
    /**
     * True for the combined view and for the user's own store, both compared as strings against
     * filter.
     */
    private boolean isOwnerView() { return "all".equals(filter) || String.valueOf(Me.id).equals(filter); }

    /** شريط اشتراك مختصر */
    private View planBanner(JSONObject plan) {
        LinearLayout b = new LinearLayout(activity);
        b.setGravity(Gravity.CENTER_VERTICAL);
        boolean act = plan != null && plan.optBoolean("active");
        b.setBackground(UI.grad(activity,
                act ? 0xFF4F46E5 : 0xFFF59E0B, act ? 0xFF7C3AED : 0xFFEA580C, 16));
        b.setPadding(UI.dp(activity, 14), UI.dp(activity, 12), UI.dp(activity, 14), UI.dp(activity, 12));
        b.addView(Icons.image(activity, "ic_crown", 0xFFFFFFFF, 22));
        // The Unicode isolates keep the mixed-direction parts in order inside RTL text. U+2066
        // wraps the plan name as left-to-right, U+2067 wraps the day and product counts as
        // right-to-left, and U+2069 closes each part. For example, plan "Pro" with 12 days and
        // 3/10 products reads as three separate segments.
        String text = act
                ? "اشتراك \u2066" + plan.optString("plan_name") + "\u2069 · \u2067" + plan.optInt("days_left")
                    + " يوم\u2069 · \u2067" + plan.optInt("current_products") + "/" + plan.optInt("max_products") + " منتج\u2069"
                : ShopUI.s(activity, "sh_plan_none");
        TextView tv = UI.text(activity, text, 12, 0xFFFFFFFF, true);
        // Forces RTL direction so the Arabic sentence lays out correctly even where the device
        // locale is LTR.
        tv.setTextDirection(View.TEXT_DIRECTION_RTL);
        tv.setPaddingRelative(UI.dp(activity, 10), 0, UI.dp(activity, 10), 0);
        b.addView(tv, new LinearLayout.LayoutParams(0, -2, 1));
        TextView go = UI.text(activity, ShopUI.s(activity, "sh_plan_renew"), 12,
                act ? 0xFF4F46E5 : 0xFFF59E0B, true);
        go.setBackground(UI.box(activity, 0xFFFFFFFF, 14));
        go.setPadding(UI.dp(activity, 12), UI.dp(activity, 5), UI.dp(activity, 12), UI.dp(activity, 5));
        b.addView(go);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { activity.openSection("plans"); }
        });
        UI.press(b);
        return b;
    }

    /** بطاقة الاشتراك: الحالة واسم الخطة وزر التجديد، وشرائح الأيام/المنتجات/الموظفين */
    private View planCard(JSONObject p) {
        boolean active = p != null && p.optBoolean("active");
        LinearLayout card = ShopUI.card(activity);

        // الصف العلوي: أيقونة + حالة/اسم الخطة + زر تجديد
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout circle = UI.badge(activity, "ic_crown",
                active ? ShopUI.brand(activity, 14)
                        : UI.grad(activity, 0xFFF59E0B, 0xFFEA580C, 14), 0xFFFFFFFF, 44, 22);
        top.addView(circle, UI.lp(activity, 44, 44));
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPaddingRelative(UI.dp(activity, 12), 0, UI.dp(activity, 8), 0);
        col.addView(UI.start(UI.text(activity,
                ShopUI.s(activity, active ? "pl_active" : "pl_sub"), 11, 0xFF64748B, true)),
                new LinearLayout.LayoutParams(-1, -2));
        col.addView(UI.start(UI.text(activity,
                active ? p.optString("plan_name") : ShopUI.s(activity, "sh_plan_none"),
                active ? 17 : 13, active ? 0xFF0F172A : 0xFFF59E0B, true)),
                new LinearLayout.LayoutParams(-1, -2));
        top.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        TextView renew = UI.text(activity, ShopUI.s(activity, "sh_plan_renew"), 13, 0xFFFFFFFF, true);
        renew.setBackground(active ? ShopUI.brand(activity, 18)
                : UI.grad(activity, 0xFFF59E0B, 0xFFEA580C, 18));
        renew.setPadding(UI.dp(activity, 18), UI.dp(activity, 9), UI.dp(activity, 18), UI.dp(activity, 9));
        renew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { activity.openSection("plans"); }
        });
        UI.press(renew);
        top.addView(renew, new LinearLayout.LayoutParams(-2, -2));
        card.addView(top);

        if (active) {
            int pc = p.optInt("current_products"), pm = p.optInt("max_products");
            JSONArray staff = data.optJSONArray("staff");
            // Staff figures come from the plan when it carries them. Otherwise the count falls
            // back to the length of the top-level staff array and the maximum to top-level
            // max_staff. The same fallback is not used for products.
            int sc = p.has("current_staff") ? p.optInt("current_staff") : (staff == null ? 0 : staff.length());
            int sm = p.has("max_staff") ? p.optInt("max_staff") :
                    data.optInt("max_staff");
            LinearLayout chips = new LinearLayout(activity);
            // chipLp gives all three chips weight 1, so they split the row width equally, and fit
            // shrinks their text so each stays on one line.
            chips.addView(fit(ShopUI.chip(activity, "🕒 " + activity.getString(res("pl_days"), p.optInt("days_left")), 0xFF7C3AED, 0xFFF3E8FF)), chipLp(true));
            chips.addView(fit(ShopUI.chip(activity, "📦 " + activity.getString(res("pl_prods"), pc, pm), 0xFF059669, 0xFFECFDF5)), chipLp(false));
            chips.addView(fit(ShopUI.chip(activity, "👥 " + activity.getString(res("pl_staff"), sc, sm), 0xFF4F46E5, 0xFFEEF2FF)), chipLp(false));
            card.addView(chips, UI.lp(activity, -1, -2, 12, 0));
            // Shows a full warning once the product count reaches the limit, for example 10/10. A
            // missing max_products reads as 0, which also meets the condition.
            if (pc >= pm) {
                card.addView(ShopUI.chip(activity, "⚠ " + ShopUI.s(activity, "pl_full"), 0xFFEF4444, 0xFFFEF2F2),
                        UI.lp(activity, -2, -2, 8, 0));
            }
        }
        return card;
    }

    /**
     * Reduces a chip to 10sp, single-line, centred text with tight padding so three chips fit one
     * row on narrow screens.
     */
    private TextView fit(TextView t) {
        t.setTextSize(10);
        t.setSingleLine(true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(UI.dp(activity, 4), UI.dp(activity, 5),
                UI.dp(activity, 4), UI.dp(activity, 5));
        return t;
    }

    /**
     * Equal-width cell for the chip row. Only cells after the first get the 5dp start gap.
     */
    private LinearLayout.LayoutParams chipLp(boolean first) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        if (!first) lp.setMarginStart(UI.dp(activity, 5));
        return lp;
    }

    /** ثلاث بطاقات إحصائية — كل بطاقة عمود بنفس العرض */
    private View statCards() {
        JSONArray products = data.optJSONArray("products");
        int prodN = products == null ? 0 : products.length();
        int orders = 0, pending = 0;
        for (int i = 0; i < prodN; i++) {
            orders += products.optJSONObject(i).optInt("orders");
            pending += products.optJSONObject(i).optInt("pending");
        }
        LinearLayout row = new LinearLayout(activity);
        row.addView(statTile(String.valueOf(prodN), "sh_stat_products", "ic_basket", 0xFF3B82F6, 0xFF4F46E5),
                new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(statTile(String.valueOf(orders), "sh_stat_orders", "ic_clipboard", 0xFF10B981, 0xFF059669), cell());
        row.addView(statTile(String.valueOf(pending), "sh_stat_pending", "ic_clock", 0xFFF59E0B, 0xFFEA580C), cell());
        return row;
    }

    /** بطاقة متدرجة بأيقونة بيضاء شفافة + قيمة + عنوان */
    private View statTile(String value, String labelKey, String icon, int c1, int c2) {
        LinearLayout tile = new LinearLayout(activity);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setBackground(UI.grad(activity, c1, c2, 16));
        tile.setElevation(UI.dp(activity, 2));
        tile.setPadding(UI.dp(activity, 8), UI.dp(activity, 9), UI.dp(activity, 8), UI.dp(activity, 9));
        tile.addView(UI.badge(activity, icon, UI.box(activity, 0x33FFFFFF, 10), 0xFFFFFFFF, 28, 16),
                new LinearLayout.LayoutParams(UI.dp(activity, 28), UI.dp(activity, 28)));
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        col.addView(UI.start(UI.text(activity, value, 17, 0xFFFFFFFF, true)));
        TextView lb = UI.start(UI.text(activity, ShopUI.s(activity, labelKey), 10, 0xDDFFFFFF, true));
        lb.setSingleLine(true);
        col.addView(lb);
        tile.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        return tile;
    }

    /**
     * Computes the same three totals as statCards but lays them out as outlined white tiles with a
     * tinted icon badge.
     */
    private View stats() {
        JSONArray products = data.optJSONArray("products");
        int prodN = products == null ? 0 : products.length();
        int orders = 0, pending = 0;
        for (int i = 0; i < prodN; i++) {
            orders += products.optJSONObject(i).optInt("orders");
            pending += products.optJSONObject(i).optInt("pending");
        }
        LinearLayout row = new LinearLayout(activity);
        row.addView(stat(String.valueOf(prodN), "sh_stat_products", 0xFF4F46E5, 0xFFEEF2FF, "ic_basket"),
                new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(stat(String.valueOf(orders), "sh_stat_orders", 0xFF10B981, 0xFFECFDF5, "ic_clipboard"), cell());
        row.addView(stat(String.valueOf(pending), "sh_stat_pending", 0xFFF59E0B, 0xFFFFFBEB, "ic_clock"), cell());
        return row;
    }

    /**
     * Equal-width column with an 8dp start gap, used for the second and third tiles. The first
     * tile gets plain weight-1 params.
     */
    private LinearLayout.LayoutParams cell() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.setMarginStart(UI.dp(activity, 8));
        return lp;
    }

    /**
     * Vertical outlined tile: a 30dp icon badge, then the value in 20sp and the label in 10sp, all
     * centred.
     */
    private View stat(String value, String labelKey, int color, int bg, String icon) {
        LinearLayout s = new LinearLayout(activity);
        s.setOrientation(LinearLayout.VERTICAL);
        s.setGravity(Gravity.CENTER);
        s.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 14, 0xFFE2E8F0, 1));
        s.setPadding(UI.dp(activity, 6), UI.dp(activity, 12), UI.dp(activity, 6), UI.dp(activity, 12));
        FrameLayout circle = UI.badge(activity, icon, UI.box(activity, bg, 10), color, 30, 16);
        s.addView(circle, UI.lp(activity, 30, 30, 0, 6));
        s.addView(UI.center(UI.text(activity, value, 20, 0xFF0F172A, true)));
        s.addView(UI.center(UI.text(activity, ShopUI.s(activity, labelKey), 10, 0xFF64748B, true)));
        return s;
    }

    /**
     * Rebuilds productsBox from the cached products, keeping those whose name contains the query.
     * Case is ignored because both sides are lowercased with the default locale. An empty query
     * keeps every product.
     */
    private void fillProducts() {
        if (productsBox == null) return;
        productsBox.removeAllViews();
        JSONArray products = data.optJSONArray("products");
        String q = query.toLowerCase();
        int shown = 0;
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject p = products.optJSONObject(i);
            if (q.length() > 0 && !p.optString("name").toLowerCase().contains(q)) continue;
            View card = productCard(p);
            if (introAnim) {
                // ظهور متدرج — التأخير محدود حتى لا يطول مع القوائم الكبيرة
                card.setAlpha(0);
                card.setTranslationY(UI.dp(activity, 16));
                // The stagger delay is min(shown, 8) × 60ms. Cards 0 to 8 start at 0 to 480ms, and
                // every later card also starts at 480ms, so long lists finish within about 800ms.
                card.animate().alpha(1).translationY(0).setDuration(320)
                        .setStartDelay(Math.min(shown, 8) * 60L).start();
            }
            productsBox.addView(card, UI.lp(activity, -1, -2, 0, 12));
            shown++;
        }
        if (shown == 0) {
            // Tells "no products at all" (a title plus a hint) apart from "nothing matches the
            // search" (a single message).
            boolean empty = products == null || products.length() == 0;
            productsBox.addView(UI.state(activity, "ic_basket",
                    ShopUI.s(activity, empty ? "sh_empty_t" : "sh_empty_search") +
                            (empty ? "\n" + ShopUI.s(activity, "sh_empty_s") : ""), null));
        }
        // Cleared after the first fill so later search refills show cards without animation.
        introAnim = false;
    }

    /**
     * Builds one product card: image, name and price, and an action menu, then the order and
     * pending chips, then an orders button.
     */
    private View productCard(final JSONObject p) {
        final long id = p.optLong("id");
        final String name = p.optString("name");
        LinearLayout card = ShopUI.card(activity);

        // الرأس: صورة + الاسم والسعر + قائمة الإجراءات
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        final ImageView img = new ImageView(activity);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackground(UI.boxStroke(activity, 0xFFF1F5F9, 18, 0xFFE2E8F0, 2));
        img.setClipToOutline(true);
        img.setImageDrawable(Icons.get(activity, "ic_image", 0xFF64748B, 24));
        img.setPadding(UI.dp(activity, 2), UI.dp(activity, 2),
                UI.dp(activity, 2), UI.dp(activity, 2));
        // A real image is loaded only when the image string is longer than 4 characters. Otherwise
        // the placeholder icon keeps its 2dp inset; the inset is removed so a loaded picture fills
        // the rounded frame.
        if (p.optString("image").length() > 4) {
            img.setPadding(0, 0, 0, 0);
            Img.load(activity, img, p.optString("image"), 300);
        }
        final String imageUrl = p.optString("image");
        img.setOnClickListener(new View.OnClickListener() {
            // The full-size viewer uses the same length rule, so tapping a placeholder does
            // nothing.
            public void onClick(View v) { if (imageUrl.length() > 4) ShopView.this.activity.showImage(imageUrl); }
        });
        head.addView(img, UI.lp(activity, 84, 84));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPaddingRelative(UI.dp(activity, 12), 0, UI.dp(activity, 8), 0);
        TextView nameTv = UI.start(UI.text(activity, name, 15, 0xFF4F46E5, true));
        nameTv.setMaxLines(2);
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        nameTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { ShopView.this.activity.showLanding(id); }
        });
        info.addView(nameTv, new LinearLayout.LayoutParams(-1, -2));
        TextView price = UI.text(activity, ShopUI.money(p.optDouble("price")), 15, 0xFF059669, true);
        price.setBackground(UI.box(activity, 0xFFECFDF5, 12));
        price.setPadding(UI.dp(activity, 10), UI.dp(activity, 4), UI.dp(activity, 10), UI.dp(activity, 4));
        info.addView(price, UI.lp(activity, -2, -2, 6, 0));
        head.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

        // زر قائمة يحوي كل الإجراءات (عرض / تعديل / نسخ / مشاركة / حذف)
        final FrameLayout menuBtn = UI.roundIcon(activity, "ic_menu", 0, 0xFF64748B);
        menuBtn.setContentDescription(activity.getString(R.string.sh_more, name));
        menuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { productMenu(menuBtn, p); }
        });
        head.addView(menuBtn, UI.lp(activity, 40, 40));
        card.addView(head);

        // شارات + زر الطلبات
        LinearLayout foot = new LinearLayout(activity);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.addView(ShopUI.chip(activity,
                "🛍 " + activity.getString(res("sh_orders_n"), p.optInt("orders")), 0xFF4F46E5, 0xFFEEF2FF));
        // The pending chip is added only when the product has pending orders, so the row holds one
        // or two chips.
        if (p.optInt("pending") > 0) {
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, -2);
            plp.setMarginStart(UI.dp(activity, 6));
            foot.addView(ShopUI.chip(activity,
                    activity.getString(res("sh_pending_n"), p.optInt("pending")), 0xFFF59E0B, 0xFFFFFBEB), plp);
        }
        card.addView(foot, UI.lp(activity, -1, -2, 10, 10));

        LinearLayout orders = ShopUI.button(activity, "ic_clipboard",
                ShopUI.s(activity, "sh_open_orders"), ShopUI.green(activity, 12), 0xFFFFFFFF);
        orders.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { ShopView.this.activity.showOrders(id, name); }
        });
        card.addView(orders, UI.lp(activity, -1, -2));
        return card;
    }

    // ── قائمة إجراءات المنتج ───────────────────────────────────────────────

    private void productMenu(View anchor, final JSONObject p) {
        final long id = p.optLong("id");
        PopupMenu pm = new PopupMenu(activity, anchor);
        Menu m = pm.getMenu();
        m.add(0, 1, 0, ShopUI.s(activity, "sh_view"));
        if (p.optBoolean("can_edit"))
            m.add(0, 2, 1, ShopUI.s(activity, "sh_edit"));
        m.add(0, 3, 2, ShopUI.s(activity, "sh_copy_link"));
        m.add(0, 4, 3, ShopUI.s(activity, "sh_share"));
        if (p.optBoolean("can_delete"))
            m.add(0, 5, 4, ShopUI.s(activity, "sh_del_product"));
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem it) {
                switch (it.getItemId()) {
                    case 1: activity.showLanding(id); break;
                    case 2: activity.showProductForm(id); break;
                    case 3: copy(link(id)); activity.toast(ShopUI.s(activity, "sh_copied_link")); break;
                    case 4: share(link(id)); break;
                    case 5: deleteProduct(p); break;
                }
                // Returning true marks every tap as handled, including ids that match no case.
                return true;
            }
        });
        pm.show();
    }

    /**
     * Public product link, for example id 42 gives Net.BASE + "/p/42". It is package-visible and
     * static, so it can be called without a ShopView.
     */
    static String link(long id) { return Net.BASE + "/p/" + id; }

    private void copy(String s) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // When the clipboard service is unavailable, nothing is copied.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("link", s));
    }

    private void share(String link) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, link);
        // Wraps the share intent in a chooser titled with the share label, so the user picks the
        // target app each time.
        activity.startActivity(Intent.createChooser(i, ShopUI.s(activity, "sh_share")));
    }

    /**
     * Asks for confirmation naming the product, then POSTs an empty form to its delete endpoint.
     * This bypasses post, so the sending flag does not gate it. The screen reloads only when the
     * response is ok; otherwise the server message is toasted with a cross.
     */
    private void deleteProduct(final JSONObject p) {
        ShopUI.confirm(activity, activity.getString(res("sh_del_product_q"), p.optString("name")),
                ShopUI.s(activity, "sh_delete"), new Runnable() {
            public void run() {
                final long id = p.optLong("id");
                Bg.go(activity, new Bg.Job<JSONObject>() {
                    public JSONObject run() throws Exception {
                        return Net.postFormJson("/api/n/shop/product/" + id + "/delete", new String[0][]);
                    }
                }, new Bg.Ok<JSONObject>() {
                    public void ok(JSONObject r) {
                        activity.toast(ShopUI.ok(r) ? ShopUI.s(activity, "sh_deleted")
                                : "❌ " + r.optString("message"));
                        if (ShopUI.ok(r)) load(false);
                    }
                }, new Bg.Fail() {
                    public void fail(String m) { activity.toast(m); }
                });
            }
        });
    }

    /**
     * Asks the server to drop the user from the merchant currently in filter. On success the view
     * returns to "all" and reloads with a skeleton, since the old merchant may no longer be
     * listed.
     */
    private void leave() {
        post("/api/n/shop/leave", new String[][] {{"merchant_id", filter}}, new Runnable() {
            public void run() { filter = "all"; load(true); }
        });
    }

    /**
     * Shared form POST used for leaving, staff changes and saving shipping. An ok response toasts
     * any non-empty server message and then runs onOk. A failed one toasts the server message, or
     * the sh_ship_fill text when no message is given. sending is cleared in both callbacks.
     */
    private void post(final String path, final String[][] fields, final Runnable onOk) {
        if (sending) return;
        sending = true;
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.postFormJson(path, fields); }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject r) {
                sending = false;
                if (ShopUI.ok(r)) {
                    if (r.optString("message").length() > 0) activity.toast(r.optString("message"));
                    onOk.run();
                } else {
                    activity.toast("❌ " + r.optString("message",
                            ShopUI.s(activity, "sh_ship_fill")));
                }
            }
        }, new Bg.Fail() {
            public void fail(String m) { sending = false; activity.toast(m); }
        });
    }

    // ── أقسام مطوية ──────────────────────────────────────────────────────

    private LinearLayout foldHead(String icon, int tint, int bg, String title) {
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout badge = UI.badge(activity, icon, UI.box(activity, bg, 12), tint, 38, 20);
        head.addView(badge, new LinearLayout.LayoutParams(UI.dp(activity, 38), UI.dp(activity, 38)));
        TextView t = UI.text(activity, title, 15, 0xFF0F172A, true);
        t.setPaddingRelative(UI.dp(activity, 10), 0, UI.dp(activity, 8), 0);
        head.addView(UI.start(t), new LinearLayout.LayoutParams(0, -2, 1));
        return head;
    }

    /** رأس مطوي يفتح الجسم عند الضغط ويدير السهم */
    private View foldWrap(LinearLayout card, final LinearLayout head, final LinearLayout body) {
        final ImageView chev = Icons.image(activity, "ic_chevron_left", 0xFF64748B, 22);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                UI.dp(activity, 22), UI.dp(activity, 22));
        clp.setMarginStart(UI.dp(activity, 8));
        head.addView(chev, clp);
        body.setVisibility(View.GONE);
        body.setPadding(0, UI.dp(activity, 12), 0, 0);
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));
        card.addView(body, new LinearLayout.LayoutParams(-1, -2));
        head.setMinimumHeight(UI.dp(activity, 48));
        UI.press(head);
        head.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap flips the body's visibility. The chevron rotates to -90° when the
                // section opens and back to 0° when it closes.
                boolean open = body.getVisibility() != View.VISIBLE;
                body.setVisibility(open ? View.VISIBLE : View.GONE);
                chev.animate().rotation(open ? -90f : 0f).setDuration(200).start();
            }
        });
        return card;
    }

    // ── فريق العمل (تعيين + حذف بتأكيد) ─────────────────────────────────

    private View staffSection() {
        LinearLayout card = ShopUI.card(activity);
        final LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);

        LinearLayout head = foldHead("ic_people", 0xFF4F46E5, 0xFFEEF2FF,
                ShopUI.s(activity, "sh_staff_title"));
        JSONArray staff = data.optJSONArray("staff");
        // The cast relies on foldHead putting the title TextView at child index 1.
        TextView title = (TextView) head.getChildAt(1);
        // The title's weight is swapped for wrap size so the help button sits right after it, and
        // the spacer added below takes the free space instead.
        title.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        // زر «؟» لفتح الدليل
        title.setPaddingRelative(UI.dp(activity, 10), 0, 0, 0);
        FrameLayout helpBtn = new FrameLayout(activity);
        helpBtn.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 15, 0xFF4F46E5, 2));
        helpBtn.addView(UI.text(activity, "؟", 15, 0xFF4F46E5, true),
                new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        helpBtn.setContentDescription(ShopUI.s(activity, "dr_help"));
        helpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { ShopUI.showHelp(activity); }
        });
        UI.press(helpBtn);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                UI.dp(activity, 30), UI.dp(activity, 30));
        hlp.setMarginStart(UI.dp(activity, 8));
        head.addView(helpBtn, hlp);
        // The weight-1 spacer pushes the count chip to the far end of the header, after which
        // foldWrap appends the chevron.
        head.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1)); // دفع العداد إلى الطرف الآخر
        // Shows the number of listed staff against the top-level max_staff, for example "2 / 5".
        head.addView(ShopUI.chip(activity, (staff == null ? 0 : staff.length()) + " / " + data.optInt("max_staff"),
                0xFF4F46E5, 0xFFEEF2FF));
        foldWrap(card, head, body);

        // تعيين موظف
        final EditText who = ShopUI.input(activity, ShopUI.s(activity, "sh_staff_hint"),
                InputType.TYPE_CLASS_TEXT);
        body.addView(who, UI.lp(activity, -1, -2, 0, 8));
        LinearLayout row = new LinearLayout(activity);
        final ShopUI.Picker role = new ShopUI.Picker(activity, "ic_shield",
                ShopUI.s(activity, "sh_role_handler"));
        role.setItems(new String[] { ShopUI.s(activity, "sh_role_handler"),
                ShopUI.s(activity, "sh_role_manager") });
        role.select(0);
        row.addView(role, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout add = ShopUI.button(activity, "ic_add_circle",
                ShopUI.s(activity, "sh_add"), ShopUI.brand(activity, 12), 0xFFFFFFFF);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The trimmed identifier is sent as typed. An empty field is ignored without a
                // message.
                final String id = who.getText().toString().trim();
                if (id.length() == 0) return;
                post("/api/n/shop/assistant", new String[][] {
                        {"identifier", id},
                        {"role", role.index() == 1 ? "store_manager" : "order_handler"}}, new Runnable() {
                    public void run() { load(false); }
                });
            }
        });
        LinearLayout.LayoutParams albp = new LinearLayout.LayoutParams(-2, -2);
        albp.setMarginStart(UI.dp(activity, 8));
        row.addView(add, albp);
        body.addView(row, UI.lp(activity, -1, -2, 0, 8));

        // قائمة الفريق
        for (int i = 0; staff != null && i < staff.length(); i++) {
            final JSONObject s = staff.optJSONObject(i);
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, UI.dp(activity, 8), 0, UI.dp(activity, 8));
            String sn = s.optString("name");
            line.addView(ShopUI.avatar(activity, sn, s.optString("image"), 38, 0xFF4F46E5, 0xFF7C3AED, 15),
                    UI.lp(activity, 38, 38));
            LinearLayout info = new LinearLayout(activity);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setPaddingRelative(UI.dp(activity, 10), 0, UI.dp(activity, 6), 0);
            TextView nm = UI.start(UI.text(activity, sn, 13, 0xFF0F172A, true));
            final long sid = s.optLong("id");
            nm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { activity.showPublic(sid); }
            });
            info.addView(nm, new LinearLayout.LayoutParams(-1, -2));
            info.addView(UI.start(UI.text(activity, s.optString("phone"), 11, 0xFF64748B, false)),
                    new LinearLayout.LayoutParams(-1, -2));
            line.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            boolean mgr = "store_manager".equals(s.optString("role"));
            line.addView(ShopUI.chip(activity, ShopUI.s(activity, mgr ? "sh_role_manager" : "sh_role_handler"),
                    mgr ? 0xFF4F46E5 : 0xFF10B981, mgr ? 0xFFEEF2FF : 0xFFECFDF5));
            FrameLayout del = UI.roundIcon(activity, "ic_trash", 0, 0xFFEF4444);
            del.setContentDescription(activity.getString(R.string.sh_remove_of, sn));
            del.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ShopUI.confirm(activity, ShopUI.s(activity, "sh_remove_staff_q"),
                            ShopUI.s(activity, "sh_delete"), new Runnable() {
                        public void run() {
                            // The member id is read from the JSON when the user confirms, and a
                            // success reloads the screen so the row and count update.
                            post("/api/n/shop/assistant/" + s.optLong("id") + "/remove",
                                    new String[][] {}, new Runnable() {
                                public void run() { load(false); }
                            });
                        }
                    });
                }
            });
            line.addView(del, UI.lp(activity, 40, 40));
            View divider = new View(activity);
            divider.setBackgroundColor(Theme.bg(0xFFE2E8F0));
            body.addView(divider, new LinearLayout.LayoutParams(-1, 1));
            body.addView(line);
        }
        return card;
    }

    // ── الشحن ─────────────────────────────────────────────────────────────

    private static final String[] COMPANIES = {"yalidine", "guepex", "procolis", "colis_prive", "maystro"};
    private static final String[] COMPANY_NAMES = {"Yalidine", "Guepex", "Procolis",
            "Colis Privé (الأشونج)", "Maystro"};

    /**
     * Foldable shipping section. When the response says connected, it shows the carrier and a
     * disconnect button. Otherwise it shows a form to test and save carrier credentials.
     */
    private View shippingSection() {
        JSONObject ship = data.optJSONObject("shipping");
        final boolean connected = ship != null && ship.optBoolean("connected");
        LinearLayout card = ShopUI.card(activity);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);

        LinearLayout head = foldHead("ic_f_truck", 0xFF3B82F6, 0xFFEFF6FF,
                ShopUI.s(activity, "sh_ship_title"));
        head.addView(ShopUI.chip(activity,
                ShopUI.s(activity, connected ? "sh_ship_on" : "sh_ship_off"),
                connected ? 0xFF16A34A : 0xFFF59E0B, connected ? 0xFFECFDF5 : 0xFFFFFBEB));
        foldWrap(card, head, body);

        if (connected) {
            // The stored carrier key is upper-cased for display in the connected message.
            String comp = ship.optString("company").toUpperCase();
            body.addView(UI.text(activity,
                    activity.getString(res("sh_ship_connected"), comp), 13, 0xFF0F172A, true),
                    UI.lp(activity, -2, -2, 0, 10));
            LinearLayout del = ShopUI.button(activity, "ic_trash",
                    ShopUI.s(activity, "sh_ship_del"), UI.box(activity, 0xFFFEF2F2, 12), 0xFFEF4444);
            del.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ShopUI.confirm(activity, ShopUI.s(activity, "sh_ship_del_q"),
                            ShopUI.s(activity, "sh_delete"), new Runnable() {
                        public void run() {
                            // Disconnects with a DELETE request. Any successful response reloads
                            // the screen, which then shows the connect form.
                            Bg.go(activity, new Bg.Job<JSONObject>() {
                                public JSONObject run() throws Exception {
                                    return Net.deleteJson("/api/n/shop/shipping");
                                }
                            }, new Bg.Ok<JSONObject>() {
                                public void ok(JSONObject r) { load(false); }
                            }, new Bg.Fail() {
                                public void fail(String m) { activity.toast(m); }
                            });
                        }
                    });
                }
            });
            body.addView(del, UI.lp(activity, -1, -2));
            // Returns early so the connect form is built only when no carrier is linked.
            return card;
        }

        // الربط — نختبر ثم نحفظ
        final ShopUI.Picker company = new ShopUI.Picker(activity, "ic_apps",
                ShopUI.s(activity, "sh_ship_company"));
        company.setItems(COMPANY_NAMES);
        body.addView(company, UI.lp(activity, -1, -2, 0, 8));
        final EditText key = ShopUI.input(activity, "API Key", InputType.TYPE_CLASS_TEXT);
        final EditText centre = ShopUI.input(activity, "Centre ID", InputType.TYPE_CLASS_TEXT);
        body.addView(key, UI.lp(activity, -1, -2, 0, 8));
        body.addView(centre, UI.lp(activity, -1, -2, 0, 10));
        LinearLayout row = new LinearLayout(activity);
        LinearLayout test = ShopUI.button(activity, "ic_bolt",
                ShopUI.s(activity, "sh_ship_test"), UI.box(activity, 0xFFEEF2FF, 12), 0xFF4F46E5);
        LinearLayout save = ShopUI.button(activity, "ic_check",
                ShopUI.s(activity, "sh_save"), ShopUI.green(activity, 12), 0xFFFFFFFF);
        row.addView(test, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, -2, 1);
        slp.setMarginStart(UI.dp(activity, 8));
        row.addView(save, slp);
        body.addView(row);

        test.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Validates first; shipFields has already shown a toast when it returns null. The
                // test call posts to a separate endpoint and parses the body itself. A body that
                // is not JSON is turned into a Bg.Msg carrying the sh_ship_fill text.
                final String[][] f = shipFields(company, key, centre);
                if (f == null) return;
                Bg.go(activity, new Bg.Job<JSONObject>() {
                    public JSONObject run() throws Exception {
                        Net.Result r = Net.postForm("/admin/test-shipping-api", f);
                        try { return new JSONObject(r.body); }
                        catch (Exception e) { throw new Bg.Msg(
                                ShopUI.s(activity, "sh_ship_fill")); }
                    }
                }, new Bg.Ok<JSONObject>() {
                    public void ok(JSONObject r) {
                        // A true success flag shows the ok message. Otherwise the response's error
                        // field is shown after a cross.
                        activity.toast(r.optBoolean("success") ? ShopUI.s(activity, "sh_ship_ok")
                                : "❌ " + r.optString("error"));
                    }
                }, new Bg.Fail() {
                    public void fail(String m) { activity.toast(m); }
                });
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String[][] f = shipFields(company, key, centre);
                if (f == null) return;
                // Saving goes through post, so the sending flag blocks double taps. The reload
                // then switches the section to its connected state.
                post("/api/n/shop/shipping", f, new Runnable() {
                    public void run() {
                        activity.toast(ShopUI.s(activity, "sh_ship_saved"));
                        load(false);
                    }
                });
            }
        });
        return card;
    }

    /**
     * Returns null after a toast when no carrier is picked (index below 0) or when the key or
     * centre is blank after trimming. For example, index 1, key " abc " and centre "16" give
     * company=COMPANIES[1], api_key=abc and centre_id=16.
     */
    private String[][] shipFields(ShopUI.Picker company, EditText key, EditText centre) {
        String k = key.getText().toString().trim(), c = centre.getText().toString().trim();
        if (company.index() < 0 || k.length() == 0 || c.length() == 0) {
            activity.toast("❌ " + ShopUI.s(activity, "sh_ship_fill"));
            return null;
        }
        return new String[][] {{"company", COMPANIES[company.index()]}, {"api_key", k}, {"centre_id", c}};
    }
}
