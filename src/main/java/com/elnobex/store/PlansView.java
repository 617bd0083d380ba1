/*
 * Shows the subscription plans screen and lets the user buy a plan. The constructor builds a
 * header, a stacked stage with the scrolling content, a floating support badge and a help button,
 * then calls load(), which fetches plans in the background. render() rebuilds the content with a
 * banner, an optional active-plan card, a note and one card per plan. Each plan card enables a
 * pulsing buy button only when the balance covers the price; it confirms first, then subscribe()
 * posts the request. The bob and pulses animators are shared by the constructor, render, pulse and
 * the attach/detach hooks, and the sending flag blocks overlapping purchase requests.
 */
package com.elnobex.store;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** منصّة الباقات مع أيقونة لكل ميزة. */
public final class PlansView extends FrameLayout implements ShopUI.Screen {
    private final MainActivity activity;
    private final LinearLayout content;
    /**
     * Set true when a subscribe request starts and reset in both the success and failure
     * callbacks; while it is true, further subscribe calls return at once, so a double tap sends
     * one request.
     */
    private boolean sending;

    /**
     * Pairs of icon name and string key; every plan card shows all of these rows after its product
     * and staff rows, and the row at index 2 gets the exclusive badge.
     */
    private static final String[][] FEAT = {
            {"ic_f_headset","pl_f1"}, {"ic_f_inf","pl_f2"}, {"ic_bolt","pl_f3"}, {"ic_pin","pl_f4"},
            {"ic_f_sheet","pl_f5"}, {"ic_f_truck","pl_f6"}, {"ic_bell","pl_f7"}, {"ic_f_ad","pl_f8"}
    };

    /**
     * Floating animation of the support badge: created and started in the constructor, cancelled
     * on detach and restarted on reattach.
     */
    private ObjectAnimator bob;
    /**
     * One animator per affordable buy button, registered by pulse so that render and
     * onDetachedFromWindow can cancel them all; its size also sets the stagger delay of the next
     * pulse.
     */
    private final java.util.ArrayList<ObjectAnimator> pulses = new java.util.ArrayList<>();

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels these infinite animators, so reattaching must start them again; the
        // isStarted check keeps an animator that is already running from being restarted.
        if (bob != null && !bob.isStarted()) bob.start();
        for (ObjectAnimator an : pulses) if (!an.isStarted()) an.start();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling here stops infinite animations from running while the view is off screen.
        if (bob != null) bob.cancel();
        for (ObjectAnimator an : pulses) an.cancel();
    }

    /** نبض زمردي على زر الشراء: تضخيم + عمق + تدرّج لوني. */
    private void pulse(final View v, final GradientDrawable bg, long delay) {
        // Both values are pixels: the shadow rises from 3dp at rest to 14dp at the peak of each
        // pulse, in step with the scale.
        final float base = UI.dp(activity, 3), high = UI.dp(activity, 14);
        v.setElevation(base);
        ObjectAnimator p = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.08f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 1.08f),
                PropertyValuesHolder.ofFloat("elevation", base, high));
        p.setDuration(950);
        p.setStartDelay(delay);
        p.setRepeatCount(ObjectAnimator.INFINITE);
        p.setRepeatMode(ObjectAnimator.REVERSE);
        p.setInterpolator(new AccelerateDecelerateInterpolator());
        final ArgbEvaluator ev = new ArgbEvaluator();
        p.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                // The color progress comes from the current scaleX, so it must match the 1 to 1.08
                // range above: at scale 1.04, t is (1.04 - 1) / 0.08 = 0.5 and both gradient stops
                // sit halfway between their two colors. Changing the scale range needs a matching
                // divisor.
                float t = ((Float) a.getAnimatedValue("scaleX") - 1f) / 0.08f; // 0..1
                bg.setColors(new int[]{
                        (int) ev.evaluate(t, 0xFF10B981, 0xFF34D399),
                        (int) ev.evaluate(t, 0xFF059669, 0xFF10B981)});
            }
        });
        // The animator is registered before it starts, so a later render or detach can cancel it.
        pulses.add(p);
        p.start();
    }

    public PlansView(MainActivity a) {
        super(a);
        this.activity = a;
        setBackgroundColor(Theme.bg(0xFFF1F5F9));

        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 here and below are MATCH_PARENT and WRAP_CONTENT.
        addView(page, new LayoutParams(-1, -1));

        page.addView(header(), new LinearLayout.LayoutParams(-1, UI.dp(a, 62)));
        View sep = new View(a); sep.setBackgroundColor(Theme.bg(0xFFE8ECF8));
        page.addView(sep, new LinearLayout.LayoutParams(-1, 1));

        // مكدّس ثلاثي: المحتوى + شارة الدعم (يسار) + أيقونة الاستفسار (يمين)
        FrameLayout stage = new FrameLayout(a);
        // Zero height with weight 1 gives the stage all the height left under the 62dp header and
        // the 1px separator.
        page.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));

        ScrollView sv = new ScrollView(a); sv.setFillViewport(true); // يملأ الشاشة فلا تظهر مساحة فارغة
        content = new LinearLayout(a); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(UI.dp(a, 14), UI.dp(a, 14), UI.dp(a, 14), UI.dp(a, 30));
        // content is the only child of the scroll view; load, fail and render all replace its
        // children rather than the scroll view itself.
        sv.addView(content, new FrameLayout.LayoutParams(-1, -2));
        stage.addView(sv, new FrameLayout.LayoutParams(-1, -1));

        // شارة الدعم — أعلى اليسار، تفتح قسم الدعم
        FrameLayout cs = new FrameLayout(a);
        // Same color for both gradient stops, so the oval badge looks solid.
        cs.setBackground(UI.gradOval(0xFF10B981, 0xFF10B981));
        cs.setElevation(UI.dp(a, 5));
        cs.addView(Icons.image(a, "ic_f_headset", -1, 22),
                new FrameLayout.LayoutParams(UI.dp(a, 22), UI.dp(a, 22), Gravity.CENTER));
        cs.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { activity.openSection("support"); }
        });
        FrameLayout.LayoutParams csl = new FrameLayout.LayoutParams(
                UI.dp(a, 46), UI.dp(a, 46), Gravity.TOP | Gravity.LEFT);
        csl.leftMargin = UI.dp(a, 16); csl.topMargin = UI.dp(a, 14);
        stage.addView(cs, csl);

        // زر الاستفسار — أعلى اليمين: كرة بيضاء شبه شفافة بحاشية زرقاء وعلامة "؟"
        FrameLayout gq = new FrameLayout(a);
        gq.setBackground(UI.boxStroke(a, 0xEBFFFFFF, 21, 0xFF3B82F6, 2));
        gq.setElevation(UI.dp(a, 4));
        gq.addView(UI.text(a, "؟", 18, 0xFF3B82F6, true),
                new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        gq.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { guide(); }
        });
        FrameLayout.LayoutParams gql = new FrameLayout.LayoutParams(
                UI.dp(a, 42), UI.dp(a, 42), Gravity.TOP | Gravity.RIGHT);
        gql.rightMargin = UI.dp(a, 16); gql.topMargin = UI.dp(a, 14);
        stage.addView(gq, gql);

        // شارة الدعم الطافية — ترتفع 9dp وتعود بلطف
        bob = ObjectAnimator.ofFloat(cs, "translationY", 0f, -UI.dp(a, 9));
        bob.setDuration(650);
        bob.setRepeatCount(ObjectAnimator.INFINITE);
        bob.setRepeatMode(ObjectAnimator.REVERSE);
        bob.setInterpolator(new AccelerateDecelerateInterpolator());
        bob.start();

        // Called last because load writes into content, which must already exist.
        load();
    }

    /**
     * Returns true to report the back press as handled; goBack receives the action that picks the
     * market screen when activity.fromMarket is set and the shop screen otherwise.
     */
    @Override public boolean onBack() { activity.goBack(new Runnable() { @Override public void run() { if (activity.fromMarket) activity.showMarket(); else activity.showShop(); } }); return true; }

    private View header() {
        // The header's back arrow calls onBack, so it follows the same path as the system back
        // key.
        return ShopUI.header(activity, ShopUI.s(activity, "pl_title"),
                new Runnable() { @Override public void run() { onBack(); } }, null);
    }

    /**
     * Builds a rounded, bordered icon button with a content description for accessibility, running
     * r on click; UI.press adds the press feedback.
     */
    private View round(String icon, boolean accent, final Runnable r, String desc) {
        FrameLayout b = new FrameLayout(activity);
        b.setBackground(UI.boxStroke(activity, 0xFFF4F6FB, 20, 0xFFE8ECF8, 1));
        DevicesView.ImageViewHolder.add(b, activity, icon, 0xFF1E293B, 20, accent);
        b.setContentDescription(desc);
        b.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { r.run(); } });
        UI.press(b);
        return b;
    }

    private void load() {
        // A skeleton placeholder fills the content while the request runs; render or fail replaces
        // it.
        content.removeAllViews();
        content.addView(UI.skeleton(activity, 4));
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.get("/api/n/plans"); }
        }, new Bg.Ok<JSONObject>() {
            // A reply that ShopUI.ok rejects goes to the error state with the server's message;
            // otherwise the data is rendered.
            public void ok(JSONObject j) { if (!ShopUI.ok(j)) { PlansView.this.fail(j.optString("message")); return; } render(j); }
        }, new Bg.Fail() {
            public void fail(String m) { PlansView.this.fail(m); }
        });
    }

    /**
     * Replaces the content with a warning state whose click calls load again, so a retry shows the
     * skeleton and repeats the same request.
     */
    private void fail(String m) {
        content.removeAllViews();
        content.addView(UI.state(activity, "ic_warning", m, new View.OnClickListener() {
            public void onClick(View v) { load(); }
        }));
    }

    private String str(String key, Object... a) {
        // The string id is looked up by name at runtime and formatted with the given arguments;
        // getIdentifier returns 0 for an unknown key, and getString then throws.
        int id = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
        return activity.getString(id, a);
    }

    private void render(JSONObject data) {
        // The old buy buttons are about to be removed, so their pulses are cancelled; clearing the
        // list also resets the stagger so the first new button pulses without delay.
        for (ObjectAnimator an : pulses) an.cancel(); pulses.clear();
        content.removeAllViews();

        // شريط الترويسة بلون الهوية
        LinearLayout feat = new LinearLayout(activity); feat.setOrientation(LinearLayout.VERTICAL);
        feat.setGravity(Gravity.CENTER); feat.setBackground(ShopUI.brand(activity, 22));
        feat.setPadding(UI.dp(activity, 16), UI.dp(activity, 20), UI.dp(activity, 16), UI.dp(activity, 20));
        feat.addView(UI.center(UI.text(activity, "⚡ " + ShopUI.s(activity, "pl_title"), 11, 0xFFFFFFFF, true)));
        feat.addView(UI.center(UI.text(activity, ShopUI.s(activity, "pl_h1"), 22, 0xFFFFFFFF, true)),
                UI.lp(activity, -2, -2, 6, 0));
        feat.addView(UI.center(UI.text(activity, ShopUI.s(activity, "pl_h2"), 13, 0xE6FFFFFF, false)),
                UI.lp(activity, -2, -2, 4, 0));
        content.addView(feat, UI.lp(activity, -1, -2, 0, 12));

        // The active-plan card appears only when the reply carries an "active" object.
        JSONObject active = data.optJSONObject("active");
        if (active != null) content.addView(activeCard(active), UI.lp(activity, -1, -2, 0, 12));

        TextView note = UI.center(UI.text(activity, ShopUI.s(activity, "pl_tag"), 12, 0xFF059669, true));
        note.setBackground(UI.boxStroke(activity, 0xFFECFDF5, 14, 0xFFA7F3D0, 1));
        note.setPadding(UI.dp(activity, 12), UI.dp(activity, 10), UI.dp(activity, 12), UI.dp(activity, 10));
        content.addView(note, UI.lp(activity, -1, -2, 0, 12));

        JSONArray plans = data.optJSONArray("plans");
        // optDouble yields NaN when "balance" is missing; NaN >= price is false, so every card
        // then shows the low-balance button.
        double balance = data.optDouble("balance");
        // A missing "plans" array ends the loop at once and no plan cards are added.
        for (int i = 0; plans != null && i < plans.length(); i++)
            content.addView(planCard(plans.optJSONObject(i), balance), UI.lp(activity, -1, -2, 0, 12));
    }

    // بطاقة الباقة الحالية: رأس + شريط إحصاءات + تنبيه امتلاء المنتجات
    private View activeCard(JSONObject a) {
        LinearLayout c = ShopUI.card(activity);

        // رأس: شارة تاج + اسم الباقة
        LinearLayout head = new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(UI.badge(activity, "ic_crown", ShopUI.brand(activity, 14), 0xFFFFFFFF, 44, 22),
                UI.lp(activity, 44, 44));
        LinearLayout info = new LinearLayout(activity); info.setOrientation(LinearLayout.VERTICAL);
        info.setPaddingRelative(UI.dp(activity, 12), 0, 0, 0);
        info.addView(UI.start(UI.text(activity, ShopUI.s(activity, "pl_active"), 11, 0xFF64748B, true)),
                new LinearLayout.LayoutParams(-1, -2));
        info.addView(UI.start(UI.text(activity, a.optString("plan_name"), 17, 0xFF0F172A, true)),
                new LinearLayout.LayoutParams(-1, -2));
        head.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        c.addView(head);

        // شريط الإحصاءات الثلاثة: الأيام / المنتجات / الموظفين
        LinearLayout stats = new LinearLayout(activity);
        // Each chip has weight 1 and zero width, so the three share the row equally; only the
        // first has no start margin.
        stats.addView(fit(ShopUI.chip(activity, "🕒 " + str("pl_days", a.optInt("days_left")), 0xFF7C3AED, 0xFFF3E8FF)),
                chipLp(true));
        stats.addView(fit(ShopUI.chip(activity, "📦 " + str("pl_prods", a.optInt("current_products"), a.optInt("max_products")),
                0xFF059669, 0xFFECFDF5)), chipLp(false));
        stats.addView(fit(ShopUI.chip(activity, "👥 " + str("pl_staff", a.optInt("current_staff"), a.optInt("max_staff")),
                0xFF4F46E5, 0xFFEEF2FF)), chipLp(false));
        c.addView(stats, UI.lp(activity, -1, -2, 12, 0));

        // Warns when the product count has reached the limit; if both fields are missing, optInt
        // gives 0 >= 0 and the warning still shows.
        if (a.optInt("current_products") >= a.optInt("max_products"))
            c.addView(ShopUI.chip(activity, "⚠ " + ShopUI.s(activity, "pl_full"), 0xFFEF4444, 0xFFFEF2F2),
                    UI.lp(activity, -2, -2, 8, 0));
        return c;
    }

    /**
     * Shrinks a chip to 10sp single-line centered text with tight padding so three chips fit in
     * one row.
     */
    private TextView fit(TextView t) {
        t.setTextSize(10); t.setSingleLine(true); t.setGravity(Gravity.CENTER);
        t.setPadding(UI.dp(activity, 4), UI.dp(activity, 5), UI.dp(activity, 4), UI.dp(activity, 5));
        return t;
    }

    private LinearLayout.LayoutParams chipLp(boolean first) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        if (!first) lp.setMarginStart(UI.dp(activity, 5));
        return lp;
    }

    // بطاقة باقة بيضاء مستديرة وعمود سعر ضخم
    private View planCard(final JSONObject p, final double balance) {
        // optLong gives 0 if the plan has no id, and that 0 is what subscribe would send.
        final long id = p.optLong("id");
        final double price = p.optDouble("price");

        LinearLayout c = new LinearLayout(activity); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundDrawable(UI.boxStroke(activity, 0xFFFFFFFF, 28, 0xFFE2E8F0, 1));
        c.setElevation(UI.dp(activity, 2));
        c.setPadding(UI.dp(activity, 24), UI.dp(activity, 28), UI.dp(activity, 24), UI.dp(activity, 24));

        c.addView(UI.start(UI.text(activity, p.optString("name"), 22, 0xFF065F46, true)),
                new LinearLayout.LayoutParams(-1, -2));

        LinearLayout pr = new LinearLayout(activity); pr.setGravity(Gravity.BOTTOM);
        // Formatted with US grouping and no decimals: 1500 shows as "1,500" and 99.6 rounds to
        // "100".
        pr.addView(UI.text(activity, String.format(Locale.US, "%,.0f", price), 42, 0xFF0F172A, true));
        TextView cur = UI.text(activity, ShopUI.s(activity, "pl_cur"), 16, 0xFF10B981, true);
        cur.setPaddingRelative(UI.dp(activity, 6), 0, 0, UI.dp(activity, 6));
        pr.addView(cur);
        c.addView(pr, UI.lp(activity, -2, -2, 8, 4));

        LinearLayout val = new LinearLayout(activity); val.setGravity(Gravity.CENTER_VERTICAL);
        val.addView(Icons.image(activity, "ic_f_cal", 0xFF10B981, 16));
        TextView vt = UI.text(activity, str("pl_valid", p.optInt("duration")), 12, 0xFF4B5563, true);
        vt.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        val.addView(vt); c.addView(val, UI.lp(activity, -2, -2, 0, 20));

        View sep = new View(activity); sep.setBackgroundColor(Theme.bg(0xFFE2E8F0));
        c.addView(sep, UI.lp(activity, -1, 1, 0, 8));

        c.addView(feature("ic_f_box", str("pl_f_prod", p.optInt("max_products")), false));
        c.addView(feature("ic_people", str("pl_f_staff", p.optInt("max_staff")), false));
        // Fixed feature rows from FEAT, identical on every card; i == 2 sets the exclusive badge.
        for (int i = 0; i < FEAT.length; i++)
            c.addView(feature(FEAT[i][0], ShopUI.s(activity, FEAT[i][1]), i == 2));

        // خدمات إضافية (نص HTML)
        String extra = p.optString("description").trim();
        if (extra.length() > 0) {
            TextView ex = UI.start(UI.text(activity, "", 13, 0xFF4B5563, false));
            ex.setText(Html.fromHtml(extra));
            c.addView(ex, UI.lp(activity, -1, -2, 10, 0));
        }

        // ملاحظة مهمة (نص HTML) بشريط جانبي ملوّن
        String tip = p.optString("tip").trim();
        if (tip.length() > 0) {
            LinearLayout tipBox = new LinearLayout(activity);
            tipBox.setBackgroundColor(Theme.bg(0xFFF8F9FA));
            View bar = new View(activity);
            bar.setBackgroundColor(Theme.bg(0xFF27AE60));
            tipBox.addView(bar, new LinearLayout.LayoutParams(UI.dp(activity, 4), -1));
            TextView tt = UI.start(UI.text(activity, "", 13, 0xFF374151, false));
            tt.setText(Html.fromHtml(tip));
            tt.setLineSpacing(UI.dp(activity, 2), 1f);
            tt.setPadding(UI.dp(activity, 12), UI.dp(activity, 10),
                    UI.dp(activity, 12), UI.dp(activity, 10));
            tipBox.addView(tt, new LinearLayout.LayoutParams(0, -2, 1));
            c.addView(tipBox, UI.lp(activity, -1, -2, 14, 0));
        }

        // A balance equal to the price counts as enough: balance 100 and price 100 enable the
        // button.
        final boolean can = balance >= price;
        // زر الشراء — أخضر نابض بظل زمردي
        final GradientDrawable bg = ShopUI.green(activity, 28);
        // When affordable, the button uses bg itself, the same drawable whose colors pulse later
        // changes; otherwise it gets a flat grey box and grey text.
        final LinearLayout buy = ShopUI.button(activity,
                can ? "ic_bolt" : "ic_wallet",
                ShopUI.s(activity, can ? "pl_buy" : "pl_low"),
                can ? (GradientDrawable) bg : UI.box(activity, 0xFFEEF2F7, 28),
                can ? 0xFFFFFFFF : 0xFF94A3B8);
        buy.setMinimumHeight(UI.dp(activity, 46));
        buy.setPadding(UI.dp(activity, 34), UI.dp(activity, 10),
                UI.dp(activity, 34), UI.dp(activity, 10));
        // Only affordable buttons get a click action, which asks for confirmation and calls
        // subscribe with this card's id.
        if (can) buy.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                ShopUI.confirm(activity, ShopUI.s(activity, "pl_confirm"), ShopUI.s(activity, "pl_buy"),
                        new Runnable() { @Override public void run() { subscribe(id); } });
            }
        });
        LinearLayout.LayoutParams bp = UI.lp(activity, -2, -2, 22, 0); bp.gravity = Gravity.CENTER_HORIZONTAL;
        c.addView(buy, bp);
        // The delay is the number of pulses already registered times 150ms, so the third
        // affordable card starts after 300ms and the buttons pulse out of step.
        if (can) pulse(buy, bg, pulses.size() * 150L); // تأخير متدرّج لكل زر نابض
        return c;
    }

    /**
     * Builds one feature row with an icon, a label taking the remaining width and an optional
     * badge, wrapped with a 1px divider underneath.
     */
    private View feature(String icon, String label, boolean excl) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, UI.dp(activity, 12), 0, UI.dp(activity, 12));
        row.addView(Icons.image(activity, icon, 0xFF10B981, 18));
        TextView l = UI.start(UI.text(activity, label, 14, 0xFF4B5563, false));
        l.setPaddingRelative(UI.dp(activity, 12), 0, UI.dp(activity, 8), 0);
        row.addView(l, new LinearLayout.LayoutParams(0, -2, 1));
        if (excl) {
            TextView b = UI.text(activity, ShopUI.s(activity, "pl_excl"), 10, 0xFFFFFFFF, true);
            b.setBackgroundDrawable(UI.grad(activity, 0xFF27AE60, 0xFF2ECC71, 6));
            b.setPadding(UI.dp(activity, 8), UI.dp(activity, 2), UI.dp(activity, 8), UI.dp(activity, 2));
            row.addView(b);
        }
        LinearLayout wrap = new LinearLayout(activity); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(row);
        View line = new View(activity); line.setBackgroundColor(Theme.bg(0xFFEEF2F7));
        wrap.addView(line, new LinearLayout.LayoutParams(-1, 1));
        return wrap;
    }

    // بطاقة شرحية بإطار ملوّن
    private View guideSection(String titleRes, String bodyRes, int bg, int border, int accent, boolean accentText) {
        LinearLayout c = new LinearLayout(activity); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundDrawable(UI.boxStroke(activity, bg, 16, border, 1));
        c.setPadding(UI.dp(activity, 16), UI.dp(activity, 14), UI.dp(activity, 16), UI.dp(activity, 14));
        c.addView(UI.start(UI.text(activity, ShopUI.s(activity, titleRes), 14, accent, true)),
                new LinearLayout.LayoutParams(-1, -2));
        TextView b = UI.start(UI.text(activity, "", 13, 0xFF374151, false));
        String raw = ShopUI.s(activity, bodyRes);
        b.setText(accentText ? Html.fromHtml(raw) : raw);
        b.setLineSpacing(UI.dp(activity, 2), 1f);
        c.addView(b, UI.lp(activity, -1, -2, 6, 0));
        return c;
    }

    /** نافذة شرح الباقات. */
    private void guide() {
        // A one-element array lets the OK listener, built before the dialog exists, reach it
        // later; dlg[0] is set before show, so it is filled before any click can arrive.
        final AlertDialog[] dlg = new AlertDialog[1];
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(UI.dp(activity, 20), UI.dp(activity, 22),
                UI.dp(activity, 20), UI.dp(activity, 18));

        root.addView(UI.start(UI.text(activity, "🔄 " + ShopUI.s(activity, "pl_guide_t"), 17, 0xFF0F172A, true)),
                new LinearLayout.LayoutParams(-1, -2));
        TextView intro = UI.start(UI.text(activity, ShopUI.s(activity, "pl_guide_i"), 13, 0xFF4B5563, false));
        intro.setLineSpacing(UI.dp(activity, 2), 1f);
        root.addView(intro, UI.lp(activity, -1, -2, 8, 14));

        root.addView(guideSection("pl_g1t", "pl_g1", 0xFFEFF6FF, 0xFFDBEBFE, 0xFF1E40AF, true),
                UI.lp(activity, -1, -2, 0, 12));
        root.addView(guideSection("pl_g2t", "pl_g2", 0xFFECFDF5, 0xFFA7F3D0, 0xFF065F46, true),
                UI.lp(activity, -1, -2, 0, 12));
        root.addView(guideSection("pl_g3t", "pl_g3", 0xFFFFFBEB, 0xFFFDE68A, 0xFF92400E, false),
                UI.lp(activity, -1, -2, 0, 12));

        TextView tip = UI.start(UI.text(activity, "", 12, 0xFF374151, false));
        // The tip text is parsed as HTML, so its string resource may hold markup.
        tip.setText(Html.fromHtml(ShopUI.s(activity, "pl_g_tip")));
        tip.setBackgroundDrawable(UI.box(activity, 0xFFF8F9FA, 12));
        tip.setPadding(UI.dp(activity, 14), UI.dp(activity, 10),
                UI.dp(activity, 14), UI.dp(activity, 10));
        root.addView(tip, UI.lp(activity, -1, -2, 0, 14));

        LinearLayout ok = ShopUI.button(activity, null, ShopUI.s(activity, "pl_g_ok"),
                ShopUI.green(activity, 14), 0xFFFFFFFF);
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { dlg[0].dismiss(); }
        });
        root.addView(ok, new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(activity);
        sv.setBackgroundDrawable(UI.box(activity, 0xFFFFFFFF, 24));
        sv.addView(root);
        dlg[0] = new AlertDialog.Builder(activity).setView(sv).create();
        dlg[0].show();
        // A transparent window background leaves the scroll view's rounded white box as the
        // visible dialog shape.
        if (dlg[0].getWindow() != null) dlg[0].getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    private void subscribe(final long id) {
        // The flag is set before the background job starts, so a second confirmation made before
        // the reply comes back returns here.
        if (sending) return; sending = true;
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                // The plan id goes in the path, and the form body is empty.
                return Net.postFormJson("/api/n/plans/" + id + "/subscribe", new String[0][]);
            }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject j) {
                sending = false;
                // On success the server's message is shown and the wallet section opens; a refused
                // request shows the message prefixed with a cross and the screen stays.
                if (ShopUI.ok(j)) { activity.toast(j.optString("message")); activity.openSection("wallet"); }
                else activity.toast("❌ " + j.optString("message"));
            }
        }, new Bg.Fail() {
            // Transport or parsing failures also clear the flag, so the user can try again.
            public void fail(String m) { sending = false; activity.toast(m); }
        });
    }
}
