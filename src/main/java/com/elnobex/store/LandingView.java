/*
 * Shows one product's public order page. load() fetches the landing JSON through Bg.go, and
 * build() then fills a scrolling column with a gallery, the product info, the description, and
 * either the order form with its bottom total bar or a closed card. Every form control feeds
 * recalc(), which derives subtotal, shipping and total from the unit price, the quantity, the
 * home/desk choice and the selected rate row. submit() checks the form, posts it and swaps in a
 * thank-you card. One main-thread Handler drives the gallery's autoplay, and back, detach and
 * thanks all stop it.
 */
package com.elnobex.store;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public order landing page for one product: image gallery, title, price,
 * description, and either the order form with a sticky total bar or a
 * "closed" card. Owner-only tools are added when the server reports is_owner.
 */
public final class LandingView extends FrameLayout implements ShopUI.Screen {

    private static final int FIELD = 0xFFF5F7FF;
    private static final int FLINE = 0xFFE0E7FF;
    private static final int ACCENT = 0xFF6366F1;
    private static final int ACCENT_END = 0xFF8B5CF6;

    private final MainActivity activity;
    /**
     * Product id; it builds the landing URL, the order URL, the owner's share link and the product
     * form call.
     */
    private final long pid;
    private final FrameLayout stage;
    /**
     * Runs only the self-rescheduling autoplay runnable, so removing that callback stops all of
     * its work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * data is the last successful landing response. communes is loaded only while still null, so a
     * retry after an error does not reload it.
     */
    private JSONObject data, communes;
    /**
     * Rate rows with id, name, home and desk prices; row i matches item i of the wilaya picker.
     */
    private JSONArray rates;
    /**
     * Server flag; when false no form is built, and recalc and submit return at once.
     */
    private boolean active;
    private double base;

    // the order card
    private EditText name, phone;
    /**
     * color, size and type stay null when the product has no values for that option.
     */
    private ShopUI.Picker wilaya, commune, color, size, type;
    /**
     * Kept in 1..20 by the stepper buttons.
     */
    private int qty = 1;
    /**
     * true selects a rate row's "home" price, false its "desk" price.
     */
    private boolean home = true;
    private TextView qtyTv, subTv, shipTv, totalTv;
    private LinearLayout homeBtn, deskBtn, orderCard, barBtn;
    private TextView barTotal;
    private ScrollView sv;
    /**
     * formSeen decides what the bar button does. busy blocks a second submit while a request is
     * pending.
     */
    private boolean formSeen, busy;
    /**
     * Empty until a location fix arrives; they are sent as they are, so an order without a fix
     * carries empty strings.
     */
    private String lat = "", lng = "";
    private TextView gpsTv;

    private HorizontalScrollView pager;
    private LinearLayout dots, page;
    /**
     * pageW is the screen width in pixels and each gallery page is a pageW square. cur is the page
     * shown, and pages is at least 1.
     */
    private int pageW, cur, pages;

    public LandingView(MainActivity a, long pid) {
        super(a);
        this.activity = a;
        this.pid = pid;
        setBackgroundColor(Theme.bg(FIELD));

        stage = new FrameLayout(a);
        // stage holds whatever is current (spinner, error, page or thanks), so each of those can
        // replace it without touching the back button.
        addView(stage, new LayoutParams(-1, -1));
        stage.addView(UI.loading(a), new LayoutParams(-1, -1));

        // Exit is always reachable, even over the blocking spinner.
        addView(roundBtn("ic_back", this::onBack, Gravity.TOP | Gravity.START, true));
        // Loading starts as soon as the view exists; the spinner stays until build or err replaces
        // it.
        load();
    }

    @Override
    public boolean onBack() {
        // Autoplay reschedules itself forever, so it has to be removed before leaving.
        handler.removeCallbacks(auto);
        // shopReturn is one-shot: it is cleared before it runs, so it cannot fire twice.
        if (activity.shopReturn != null) {
            Runnable r = activity.shopReturn;
            activity.shopReturn = null;
            r.run();
            return true;
        }
        // With no return action, the target depends on whether the page was opened from the
        // market, then on sign-in state.
        if (activity.fromMarket) activity.showMarket();
        else if (!Me.in()) activity.showAuth();
        else activity.showShop();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detached view would otherwise keep posting autoplay ticks.
        handler.removeCallbacks(auto);
    }

    /**
     * Builds a 40dp oval with a 20dp icon and 12dp top, start and end margins, placed by gravity
     * inside a FrameLayout.
     */
    private View roundBtn(String icon, Runnable r, int gravity, boolean filled) {
        FrameLayout b = new FrameLayout(activity);
        b.setBackground(UI.oval(0xF2FFFFFF));
        b.setElevation(UI.dp(activity, 4));
        b.addView(Icons.image(activity, icon, 0xFF0F172A, 20),
                new LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20), Gravity.CENTER));
        b.setOnClickListener(v -> r.run());
        UI.press(b);
        LayoutParams lp = new LayoutParams(UI.dp(activity, 40), UI.dp(activity, 40), gravity);
        lp.topMargin = UI.dp(activity, 12);
        lp.setMarginStart(UI.dp(activity, 12));
        lp.setMarginEnd(UI.dp(activity, 12));
        b.setLayoutParams(lp);
        return b;
    }

    private int res(String k) {
        // Looks up a string resource by name; it is used for strings that take format arguments.
        return activity.getResources().getIdentifier(k, "string", activity.getPackageName());
    }

    private void load() {
        Bg.go(activity,
                () -> {
                    // Runs inside the background work lambda before the landing request, so both
                    // results are ready when build runs.
                    if (communes == null) communes = Pickers.communesAll(activity);
                    return Net.get("/api/n/landing/" + pid);
                },
                (JSONObject o) -> {
                    // A response the server marks as failed shows its message through the same
                    // error screen as a network failure.
                    if (!ShopUI.ok(o)) { err(o.optString("message")); return; }
                    data = o;
                    build();
                },
                this::err);
    }

    private void err(String msg) {
        // Replaces the stage with a warning whose action shows the spinner again and repeats load;
        // the back button sits outside stage and stays.
        stage.removeAllViews();
        stage.addView(UI.state(activity, "ic_warning", msg, v -> {
            stage.removeAllViews();
            stage.addView(UI.loading(activity));
            load();
        }), new LayoutParams(-1, -1));
    }

    private void build() {
        stage.removeAllViews();
        // rates, base and active must be set here before orderForm and recalc read them.
        JSONObject p = data.optJSONObject("product");
        rates = data.optJSONArray("rates");
        base = p.optDouble("price");
        active = data.optBoolean("active");

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        stage.addView(col, new LayoutParams(-1, -1));

        sv = new ScrollView(activity);
        sv.setFillViewport(true);
        // Height 0 with weight 1 lets the scroller take the leftover space, so the bar added below
        // keeps its natural height.
        col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        sv.addView(page, new ScrollView.LayoutParams(-1, -2));

        page.addView(gallery(data.optJSONArray("images")));
        page.addView(info(p));
        page.addView(descSection(p));
        if (active) {
            orderCard = orderForm(p);
            page.addView(orderCard, UI.lp(activity, -1, -2, 6, 28));
        } else {
            page.addView(closedCard(), UI.lp(activity, -1, -2, 6, 28));
        }

        // Added after the scroller, so the bar sits fixed under the content.
        if (active) col.addView(bottomBar());
        // Owner buttons go into stage over the page, so they do not scroll with it.
        if (data.optBoolean("is_owner")) addOwnerTools();

        // The bar's button label follows whether the form is in view.
        sv.getViewTreeObserver().addOnScrollChangedListener(this::trackForm);
        // Fills the price texts once; before a wilaya is picked, shipping is 0 and the total is
        // the base price.
        recalc();
        // First autoplay step comes 3.5 seconds after the page appears.
        handler.postDelayed(auto, 3500);
    }

    /** Edit / copy / share — drawn only into the landing, only for an owner. */
    private void addOwnerTools() {
        // The three buttons share top-end gravity and sit apart by end margin: edit at 12dp, copy
        // at 60dp (12 + 40 wide + 8 gap), share at 108dp.
        final String link = ShopView.link(pid);
        View edit = roundBtn("ic_edit", () -> activity.showProductForm(pid),
                Gravity.TOP | Gravity.END, false);
        stage.addView(edit);

        View copy = roundBtn("ic_open", () -> {
            ClipboardManager cb =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The toast shows even when no clipboard service was returned.
            if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("link", link));
            activity.toast(ShopUI.s(activity, "sh_copied_link"));
        }, Gravity.TOP | Gravity.END, false);
        ((LayoutParams) copy.getLayoutParams()).setMarginEnd(UI.dp(activity, 60));
        stage.addView(copy);

        View share = roundBtn("ic_send_plane", () -> {
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("text/plain");
            it.putExtra(Intent.EXTRA_TEXT, link);
            // Sends the link through the system chooser as plain text.
            activity.startActivity(Intent.createChooser(it,
                    ShopUI.s(activity, "sh_share")));
        }, Gravity.TOP | Gravity.END, false);
        ((LayoutParams) share.getLayoutParams()).setMarginEnd(UI.dp(activity, 108));
        stage.addView(share);
    }

    // ── gallery ──────────────────────────────────────────────────────────

    private View gallery(JSONArray imgs) {
        // Screen width in pixels; the pages, the pager and the snap maths all use it.
        pageW = activity.getResources().getDisplayMetrics().widthPixels;
        FrameLayout wrap = new FrameLayout(activity);
        wrap.setBackground(UI.box(activity, 0xFFFFFFFF, 28));
        wrap.setClipToOutline(true);
        wrap.setElevation(UI.dp(activity, 4));

        pager = new HorizontalScrollView(activity);
        pager.setHorizontalScrollBarEnabled(false);
        // Forcing LTR keeps page i at scrollX = i * pageW in right-to-left locales too.
        pager.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);  // swipe forward = left

        LinearLayout row = new LinearLayout(activity);
        // A null or empty image list still gives one page, which shows a placeholder icon.
        pages = imgs == null || imgs.length() == 0 ? 1 : imgs.length();
        for (int i = 0; i < pages; i++) {
            ImageView im = new ImageView(activity);
            im.setScaleType(ImageView.ScaleType.FIT_CENTER);
            im.setPadding(dp(10), dp(10), dp(10), dp(10));
            im.setBackgroundColor(Theme.bg(0xFFFCFCFC));
            if (imgs == null || imgs.length() == 0) {
                im.setImageDrawable(com.elnobex.store.Icons.get(activity, "ic_image", 0xFFCBD5E1, 96));
                im.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                // u is fixed per iteration, so each page's tap opens its own image.
                String u = imgs.optString(i);
                Img.load(activity, im, u, 1200);
                im.setOnClickListener(v -> activity.showImage(u));
            }
            row.addView(im, new LinearLayout.LayoutParams(pageW, pageW));
        }
        pager.addView(row);
        // Any touch stops autoplay. On release or cancel, after 120ms the pager snaps to the
        // nearest page, e.g. pageW 1080 and scrollX 1700 give 1.57, which rounds to page 1, no
        // wait, to page 2, clamped to 0..pages-1. Autoplay resumes after 4.5s. Returning false
        // leaves scrolling to the pager.
        pager.setOnTouchListener((v, ev) -> {
            handler.removeCallbacks(auto);
            if (ev.getActionMasked() == MotionEvent.ACTION_UP
                    || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // Snap, then keep the rhythm running from the new, settled page.
                pager.getScrollX();
                pager.postDelayed(() -> go(Math.max(0,
                        Math.min(pages - 1, Math.round((float) pager.getScrollX() / pageW)))), 120);
                handler.postDelayed(auto, 4500);
            }
            return false;
        });
        wrap.addView(pager, new LayoutParams(pageW, pageW));

        dots = new LinearLayout(activity);
        dots.setGravity(Gravity.CENTER);
        LayoutParams dotsLp = new LayoutParams(-1, -2, Gravity.BOTTOM);
        dotsLp.bottomMargin = dp(12);
        wrap.addView(dots, dotsLp);
        drawDots();
        return wrap;
    }

    private final Runnable auto = new Runnable() {
        @Override public void run() {
            // Advances with wrap-around, e.g. pages 3 and cur 2 go to 0. Ticks are skipped while
            // the pager is hidden or there is only one page.
            if (pages > 1 && pager != null && pager.isShown()) go((cur + 1) % pages);
            // Reschedules even when it did not advance, so only removeCallbacks ends the loop.
            handler.postDelayed(this, 3500);
        }
    };

    private void go(int i) {
        // cur is set before drawDots so the wide dot follows the new page.
        cur = i;
        pager.smoothScrollTo(i * pageW, 0);
        drawDots();
    }

    private void drawDots() {
        // Dots are rebuilt in full on every page change; a single page shows none.
        dots.removeAllViews();
        if (pages < 2) return;
        for (int i = 0; i < pages; i++) {
            View d = new View(activity);
            d.setBackground(UI.box(activity, i == cur ? ACCENT : 0xFFC7C9F0, 6));
            // The current page's dot is 22dp wide, the others 8dp.
            LinearLayout.LayoutParams lp = UI.lp(activity, i == cur ? 22 : 8, 8);
            lp.setMargins(dp(3), 0, dp(3), 0);
            dots.addView(d, lp);
        }
    }

    private int dp(int v) { return UI.dp(activity, v); }

    // ── title + description ──────────────────────────────────────────────

    private View info(JSONObject p) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(16), dp(16), dp(4));

        LinearLayout chips = new LinearLayout(activity);
        chips.addView(ShopUI.chip(activity, ShopUI.s(activity, "lp_hot"), 0xFFC2410C, 0xFFFFF0EC));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
        cp.setMarginStart(dp(8));
        chips.addView(ShopUI.chip(activity, ShopUI.s(activity, "lp_cod"), 0xFF065F46, 0xFFECFDF5), cp);
        box.addView(chips, UI.lp(activity, -1, -2, 0, 10));

        // Title, then the price built from base, the same value the totals start from.
        box.addView(UI.text(activity, p.optString("name"), 22, 0xFF1E1B3A, true));

        TextView price = UI.text(activity, ShopUI.money(base), 32, ACCENT, true);
        box.addView(price, UI.lp(activity, -2, -2, 6, 0));

        // The seller line appears only when the server sends a non-empty seller, formatted through
        // the lp_seller string.
        if (p.optString("seller").length() > 0)
            box.addView(UI.text(activity, activity.getString(
                    res("lp_seller"), p.optString("seller")), 12, 0xFF6B7280, false),
                    UI.lp(activity, -2, -2, 2, 0));
        return box;
    }

    private View descSection(JSONObject p) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(10), dp(16), dp(10));

        LinearLayout h = new LinearLayout(activity);
        h.setGravity(Gravity.CENTER_VERTICAL);
        View bar = new View(activity);
        bar.setBackground(UI.box(activity, ACCENT, 4));
        h.addView(bar, UI.lp(activity, 4, 18));
        TextView t = UI.text(activity, ShopUI.s(activity, "lp_desc"), 15, 0xFF1E1B3A, true);
        t.setPaddingRelative(dp(8), 0, 0, 0);
        h.addView(t);
        box.addView(h, UI.lp(activity, -1, -2, 0, 8));

        // The description arrives as HTML and is rendered as styled text.
        TextView desc = UI.text(activity, "", 14, 0xFF4B5563, false);
        desc.setLineSpacing(dp(5), 1f);
        // Any markup in the description becomes styled spans rather than literal tags.
        desc.setText(Html.fromHtml(p.optString("description")));
        box.addView(desc);

        LinearLayout g1 = new LinearLayout(activity);
        LinearLayout g2 = new LinearLayout(activity);
        // Four feature tiles in two rows; weight 1 on both cells splits each row in half, with the
        // second cell inset by gap().
        g1.addView(feat("lp_f1"), new LinearLayout.LayoutParams(0, -2, 1));
        g1.addView(feat("lp_f2"), gap());
        g2.addView(feat("lp_f3"), new LinearLayout.LayoutParams(0, -2, 1));
        g2.addView(feat("lp_f4"), gap());
        box.addView(g1, UI.lp(activity, -1, -2, 12, 8));
        box.addView(g2);
        return box;
    }

    private LinearLayout.LayoutParams gap() {
        // Shares a row equally with a weight-1 sibling and keeps 8dp from it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.setMarginStart(dp(8));
        return lp;
    }

    private View feat(String key) {
        TextView t = UI.text(activity, ShopUI.s(activity, key), 12, 0xFF3730A3, true);
        t.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 12, FLINE, 2));
        t.setPadding(dp(10), dp(10), dp(10), dp(10));
        return t;
    }

    /**
     * Shown instead of the form when the product is not active; wrapMargin gives it the same 16dp
     * side insets as the form.
     */
    private View closedCard() {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 20, 0xFFE2E8F0, 2));
        c.setPadding(dp(20), dp(36), dp(20), dp(30));
        c.addView(UI.badge(activity, "ic_lock", UI.oval(0xFFF1F5F9), 0xFF64748B, 84, 40),
                UI.lp(activity, 84, 84, 0, 16));
        TextView t = UI.text(activity, ShopUI.s(activity, "lp_closed_t"), 18, 0xFF1E293B, true);
        t.setGravity(Gravity.CENTER);
        c.addView(t, UI.lp(activity, -2, -2, 0, 8));
        TextView s = UI.text(activity, ShopUI.s(activity, "lp_closed_s"), 13, 0xFF64748B, false);
        s.setGravity(Gravity.CENTER);
        c.addView(s);
        return wrapMargin(c);
    }

    private View wrapMargin(View v) {
        FrameLayout f = new FrameLayout(activity);
        f.setPadding(dp(16), 0, dp(16), 0);
        f.addView(v, new LayoutParams(-1, -2));
        return f;
    }

    // ── the order form ───────────────────────────────────────────────────

    private EditText field(String hint, int type) {
        EditText e = ShopUI.input(activity, hint, type);
        // bad() repaints this same background with a red or normal stroke, so the two must stay in
        // step.
        e.setBackground(UI.boxStroke(activity, FIELD, 12, FLINE, 2));
        return e;
    }

    /**
     * Assigns every control that recalc, trackForm and submit read; build calls it only when
     * active is true.
     */
    private LinearLayout orderForm(JSONObject p) {
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(16), 0, dp(16), 0);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 20, FLINE, 2));
        card.setPadding(dp(16), dp(18), dp(16), dp(18));
        wrap.addView(card, new LinearLayout.LayoutParams(-1, -2));

        TextView hdr = UI.text(activity, ShopUI.s(activity, "lp_form_t"), 16, 0xFF1E1B3A, true);
        hdr.setGravity(Gravity.CENTER);
        card.addView(hdr, UI.lp(activity, -1, -2, 0, 14));

        name = field("👤  " + ShopUI.s(activity, "lp_name"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        phone = field("📱  " + ShopUI.s(activity, "lp_phone"),
                InputType.TYPE_CLASS_PHONE);
        card.addView(name, UI.lp(activity, -1, -2, 0, 10));
        card.addView(phone, UI.lp(activity, -1, -2, 0, 10));

        wilaya = new ShopUI.Picker(activity, "ic_globe", ShopUI.s(activity, "lp_wilaya"));
        commune = new ShopUI.Picker(activity, "ic_home", ShopUI.s(activity, "lp_commune"));
        // Localized wilaya label when known, else "NN - name" from the rate row.
        String[] labels = new String[rates.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject r = rates.optJSONObject(i);
            String label = Pickers.wilayaKey(activity, r.optInt("id"));
            if (label == null)
                label = String.format(Locale.US, "%02d - %s", r.optInt("id"), r.optString("name"));
            labels[i] = label;
        }
        wilaya.setItems(labels);
        // Picking a wilaya refills the commune list first, then recalc picks up the new shipping
        // price.
        wilaya.setOn((i, v) -> { onWilaya(i); recalc(); });
        card.addView(wilaya, UI.lp(activity, -1, -2, 0, 10));
        card.addView(commune, UI.lp(activity, -1, -2, 0, 10));
        // With no rate rows the wilaya picker has no items, so submit always flags it and a
        // warning is shown here.
        if (rates.length() == 0)
            card.addView(UI.text(activity, ShopUI.s(activity, "lp_no_rates"),
                    12, 0xFFEF4444, true), UI.lp(activity, -2, -2, 0, 10));

        LinearLayout gps = ShopUI.button(activity, null, ShopUI.s(activity, "lp_gps"),
                ShopUI.green(activity, 12), 0xFFFFFFFF);
        gps.setOnClickListener(v -> locate());
        card.addView(gps, UI.lp(activity, -1, -2, 4, 4));
        gpsTv = UI.text(activity, "", 11, 0xFF059669, true);
        gpsTv.setGravity(Gravity.CENTER);
        gpsTv.setVisibility(View.GONE);
        card.addView(gpsTv, UI.lp(activity, -1, -2, 0, 10));

        // Options come as one string separated by Arabic commas.
        color = opt(card, p.optString("colors"), "lp_color", "ic_apps");
        size = opt(card, p.optString("sizes"), "lp_size", "ic_filter");
        type = opt(card, p.optString("types"), "lp_type", "ic_clipboard");

        LinearLayout qrow = new LinearLayout(activity);
        qrow.setGravity(Gravity.CENTER_VERTICAL);
        qrow.setBackground(UI.boxStroke(activity, FIELD, 12, FLINE, 2));
        TextView ql = UI.text(activity, ShopUI.s(activity, "lp_qty"), 13, 0xFF6B7280, true);
        ql.setPadding(dp(14), 0, dp(14), 0);
        qrow.addView(ql, new LinearLayout.LayoutParams(0, -2, 1));
        qrow.addView(stepper("−", -1), UI.lp(activity, 46, 46));
        qtyTv = UI.text(activity, "1", 16, 0xFF1E1B3A, true);
        qtyTv.setGravity(Gravity.CENTER);
        qrow.addView(qtyTv, UI.lp(activity, 34, -2));
        qrow.addView(stepper("+", 1), UI.lp(activity, 46, 46));
        card.addView(qrow, UI.lp(activity, -1, -2, 0, 12));

        LinearLayout seg = new LinearLayout(activity);
        homeBtn = seg(ShopUI.s(activity, "sh_home"), true);
        deskBtn = seg(ShopUI.s(activity, "sh_desk"), false);
        seg.addView(homeBtn, new LinearLayout.LayoutParams(0, -2, 1));
        // Home and desk segments share the row; recalc repaints the chosen one through paintSeg.
        seg.addView(deskBtn, gap());
        card.addView(seg, UI.lp(activity, -1, -2, 0, 8));

        shipTv = UI.text(activity, "", 13, 0xFF1A73E8, true);
        shipTv.setGravity(Gravity.CENTER);
        card.addView(shipTv, UI.lp(activity, -1, -2, 0, 10));

        LinearLayout summary = new LinearLayout(activity);
        summary.setOrientation(LinearLayout.VERTICAL);
        summary.setBackground(UI.box(activity, FIELD, 14));
        summary.setPadding(dp(14), dp(12), dp(14), dp(12));
        subTv = UI.text(activity, "", 13, 0xFF000000, false);
        totalTv = UI.text(activity, "", 17, 0xFF4F46E5, true);
        // row() makes the key emphasized and accent-colored only for sizes above 13, so the total
        // row stands out and the subtotal row does not.
        summary.addView(row(ShopUI.s(activity, "lp_sub"), subTv, 13));
        View sep = new View(activity);
        sep.setBackgroundColor(Theme.bg(0xFFC7D2FE));
        summary.addView(sep, UI.lp(activity, -1, 1, 8, 8));
        summary.addView(row(ShopUI.s(activity, "lp_total"), totalTv, 16));
        card.addView(summary, UI.lp(activity, -1, -2, 0, 14));

        // The in-card order button; the bottom bar button reaches the same submit once the form is
        // in view.
        LinearLayout go = ShopUI.button(activity, null, ShopUI.s(activity, "lp_order_now"),
                UI.grad(activity, ACCENT, ACCENT_END, 14), 0xFFFFFFFF);
        go.setMinimumHeight(dp(54));
        go.setOnClickListener(v -> submit());
        card.addView(go, UI.lp(activity, -1, -2));
        return wrap;
    }

    private View row(String k, TextView v, int ks) {
        LinearLayout r = new LinearLayout(activity);
        r.addView(UI.text(activity, k, ks, ks > 13 ? 0xFF4F46E5 : 0xFF000000, ks > 13),
                new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(v);
        return r;
    }

    private ShopUI.Picker opt(LinearLayout parent, String csv, String labelKey, String icon) {
        ArrayList<String> items = new ArrayList<>();
        // Splits on the Arabic comma, trims, and drops blanks, e.g. "Red، Blue، " gives [Red,
        // Blue]; a null string gives no items.
        for (String s : (csv == null ? new String[0] : csv.split("،")))
            if (s.trim().length() > 0) items.add(s.trim());
        if (items.isEmpty()) return null;
        ShopUI.Picker pk = new ShopUI.Picker(activity, icon, ShopUI.s(activity, labelKey));
        pk.setItems(items.toArray(new String[0]));
        parent.addView(pk, UI.lp(activity, -1, -2, 0, 10));
        return pk;
    }

    private View stepper(String label, int d) {
        FrameLayout b = new FrameLayout(activity);
        UI.tap(b, null, UI.oval(0xFF000000));
        b.addView(UI.text(activity, label, 22, ACCENT, true),
                new LayoutParams(-2, -2, Gravity.CENTER));
        b.setOnClickListener(v -> {
            // Clamped both ways: "−" at 1 and "+" at 20 leave qty unchanged but still refresh the
            // texts.
            qty = Math.max(1, Math.min(20, qty + d));
            recalc();
        });
        return b;
    }

    private LinearLayout seg(String label, boolean homeSeg) {
        LinearLayout b = ShopUI.button(activity, null, label,
                UI.box(activity, 0xFFFFFFFF, 12), ACCENT);
        // Each segment sets home to its own fixed value, so tapping the selected one again changes
        // nothing.
        b.setOnClickListener(v -> { home = homeSeg; recalc(); });
        return b;
    }

    private void paintSeg(LinearLayout b, boolean on) {
        // The selected segment gets the gradient and white label; the other gets an outline and
        // accent label, found through the child tagged "lbl".
        b.setBackground(on ? UI.grad(activity, ACCENT, ACCENT_END, 12)
                : UI.boxStroke(activity, 0xFFFFFFFF, 12, FLINE, 2));
        ((TextView) b.findViewWithTag("lbl")).setTextColor(Theme.fg(on ? 0xFFFFFFFF : ACCENT));
    }

    // ── pricing ──────────────────────────────────────────────────────────

    private void onWilaya(int i) {
        // Finds the communes key for the chosen rate row: first a key starting with the
        // zero-padded id, e.g. id 7 gives "07 - ", then any key containing the row's name. The
        // first match in iteration order wins.
        JSONObject w = rates.optJSONObject(i);
        String prefix = String.format(Locale.US, "%02d - ", w.optInt("id"));
        String match = null;
        for (Iterator<String> it = communes.keys(); it.hasNext();) {
            String k = it.next();
            if (k.startsWith(prefix)) { match = k; break; }
        }
        if (match == null)
            for (Iterator<String> it = communes.keys(); it.hasNext();) {
                String k = it.next();
                if (k.contains(w.optString("name"))) { match = k; break; }
            }
        JSONArray cs = match == null ? null : communes.optJSONArray(match);
        // No matching key leaves the commune picker with no items, so submit then flags the
        // commune.
        String[] out = new String[cs == null ? 0 : cs.length()];
        for (int j = 0; j < out.length; j++) out[j] = cs.optString(j);
        commune.setItems(out);
    }

    private double shipping() {
        // Shipping is 0 until a wilaya is chosen; after that it is the chosen row's home or desk
        // price.
        int i = wilaya == null ? -1 : wilaya.index();
        if (i < 0) return 0;
        JSONObject w = rates.optJSONObject(i);
        return w.optDouble(home ? "home" : "desk");
    }

    private void recalc() {
        // Returns early on a closed page or before the form exists, since the texts it writes are
        // then missing.
        if (!active || subTv == null) return;
        double ship = shipping();
        // For example base 2500, qty 2 and ship 600 give sub 5000 and total 5600; submit repeats
        // the same sum for total_amount.
        double sub = base * qty;
        double total = sub + ship;
        qtyTv.setText(String.valueOf(qty));
        // The price is wrapped by UI.ltr before it goes into the localized shipping sentence.
        shipTv.setText(activity.getString(res("lp_ship_price"), UI.ltr(ShopUI.money(ship))));
        subTv.setText(ShopUI.money(sub));
        totalTv.setText(ShopUI.money(total));
        paintSeg(homeBtn, home);
        paintSeg(deskBtn, !home);
        // The bar exists only when active and is built after the form, so the first recalc in
        // build finds it.
        if (barTotal != null) barTotal.setText(ShopUI.money(total));
    }

    /** Bottom bar with the running total and a scroll-to-form / order button. */
    private View bottomBar() {
        LinearLayout b = new LinearLayout(activity);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setBackgroundColor(Theme.bg(0xFFFFFFFF));
        b.setElevation(UI.dp(activity, 10));
        b.setPadding(dp(14), dp(10), dp(14), dp(10));

        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(LinearLayout.VERTICAL);
        left.addView(UI.start(UI.text(activity,
                ShopUI.s(activity, "lp_total"), 11, 0xFF6B7280, true)),
                new LinearLayout.LayoutParams(-1, -2));
        // Starts at the base price; recalc replaces it with the full total.
        barTotal = UI.start(UI.text(activity, ShopUI.money(base), 19, 0xFF4F46E5, true));
        left.addView(barTotal, new LinearLayout.LayoutParams(-1, -2));
        b.addView(left, new LinearLayout.LayoutParams(0, -2, 1));

        barBtn = ShopUI.button(activity, "ic_arrow_up", ShopUI.s(activity, "lp_scroll"),
                UI.grad(activity, ACCENT, ACCENT_END, 14), 0xFFFFFFFF);
        barBtn.setMinimumHeight(dp(48));
        barBtn.setOnClickListener(v -> {
            // Once the form is in view the bar submits; before that it scrolls to it.
            if (formSeen) submit();
            else sv.smoothScrollTo(0, orderCard.getTop() - dp(8));
        });
        b.addView(barBtn, new LinearLayout.LayoutParams(dp(170), -2));
        return b;
    }

    /** Swap the bar between "scroll" and "order" on where the form is. */
    private void trackForm() {
        if (orderCard == null || barBtn == null) return;
        // The form counts as seen once its top is above 70% of the viewport, e.g. scrollY 1000 and
        // height 2000 give a line at 2400.
        boolean seen = orderCard.getTop() < sv.getScrollY() + sv.getHeight() * 0.7f;
        // The label is rewritten only when the state flips, not on every scroll event.
        if (seen == formSeen) return;
        formSeen = seen;
        ShopUI.setLabel(barBtn, ShopUI.s(activity, seen ? "lp_order_now" : "lp_scroll"));
    }

    // ── gps ──────────────────────────────────────────────────────────────

    /** Request code for the location permission prompt. */
    public static final int REQ_LOC = 7313;

    private void locate() {
        // On API 23 and up without fine location, both permissions are requested and the flow
        // stops; onLoc restarts it.
        if (Build.VERSION.SDK_INT >= 23
                && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_LOC);
            return;
        }
        gpsTv.setVisibility(View.VISIBLE);
        gpsTv.setTextColor(Theme.fg(ACCENT));
        gpsTv.setText(ShopUI.s(activity, "lp_gps_wait"));

        // The newest last-known fix is used at once if it is under three
        // minutes old; otherwise one fresh update is requested.
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Picks the newest last-known fix among enabled providers; a SecurityException leaves
            // no candidate.
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            best = null;
        }
        // 180000 ms is three minutes.
        if (best != null && System.currentTimeMillis() - best.getTime() < 180000) {
            gotLoc(best);
            return;
        }
        // GPS is preferred over network. If neither is enabled, a stale fix is still used before
        // reporting failure.
        final String src = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER
                : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        ? LocationManager.NETWORK_PROVIDER : null;
        if (src == null) {
            if (best != null) gotLoc(best);
            else locFail();
            return;
        }
        try {
            // One update is delivered on the main looper, so gotLoc can touch views directly.
            lm.requestSingleUpdate(src, new LocationListener() {
                @Override public void onLocationChanged(Location l) { gotLoc(l); }
                @Override public void onStatusChanged(String p, int s, Bundle b) {}
                @Override public void onProviderEnabled(String p) {}
                @Override public void onProviderDisabled(String p) {}
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            locFail();
        }
    }

    /** Result of the location permission request. */
    public void onLoc(boolean granted) {
        // A grant runs locate from the start, including the fresh-fix check.
        if (granted) locate();
        else locFail();
    }

    private void gotLoc(Location l) {
        // Stored as decimal strings because the order is sent as form fields.
        lat = String.valueOf(l.getLatitude());
        lng = String.valueOf(l.getLongitude());
        gpsTv.setVisibility(View.VISIBLE);
        gpsTv.setTextColor(Theme.fg(0xFF059669));
        gpsTv.setText(ShopUI.s(activity, "lp_gps_ok"));
    }

    private void locFail() {
        gpsTv.setVisibility(View.VISIBLE);
        gpsTv.setTextColor(Theme.fg(0xFFEF4444));
        gpsTv.setText(ShopUI.s(activity, "lp_gps_fail"));
    }

    // ── submit ───────────────────────────────────────────────────────────

    private void bad(View v, boolean b) {
        // Pickers mark themselves; text fields get a red stroke when b is true and the normal one
        // otherwise, so a corrected field clears on the next submit.
        if (v instanceof ShopUI.Picker) ((ShopUI.Picker) v).mark(b);
        else v.setBackground(UI.boxStroke(activity, FIELD, 12, b ? 0xFFEF4444 : FLINE, 2));
    }

    private void submit() {
        // Ignored while a request is pending or when the page is closed.
        if (busy || !active) return;
        final String nm = name.getText().toString().trim();
        final String ph = phone.getText().toString().trim();
        // Every field is marked or cleared before the early return, so all missing fields show red
        // at once.
        bad(name, nm.length() == 0);
        bad(phone, ph.length() == 0);
        bad(wilaya, wilaya.index() < 0);
        bad(commune, commune.index() < 0);
        boolean miss = nm.length() == 0 || ph.length() == 0 || wilaya.index() < 0 || commune.index() < 0;
        // Option pickers are checked only when the product offered that option.
        if (color != null) { bad(color, color.index() < 0); miss |= color.index() < 0; }
        if (size != null) { bad(size, size.index() < 0); miss |= size.index() < 0; }
        if (type != null) { bad(type, type.index() < 0); miss |= type.index() < 0; }
        if (miss) {
            activity.toast(ShopUI.s(activity, "lp_fill"));
            // Brings the card's top into view so the marked fields can be seen.
            sv.smoothScrollTo(0, orderCard.getTop());
            return;
        }
        // busy and the "sending" label are set before the request; both callbacks reset them.
        busy = true;
        ShopUI.setLabel(barBtn, ShopUI.s(activity, "lp_sending"));

        final double ship = shipping();
        final String placeUrl = "/place-order/" + pid;
        // The wilaya goes as the rate row's name, not the shown label. Absent options and a
        // missing fix go as empty strings. The total uses the same base * qty + ship as recalc.
        final String[][] form = new String[][] {
            { "name", nm }, { "phone", ph },
            { "wilaya", rates.optJSONObject(wilaya.index()).optString("name") },
            { "commune", commune.value() },
            { "delivery_type", home ? "home" : "desk" },
            { "color", color == null ? "" : color.value() },
            { "size", size == null ? "" : size.value() },
            { "type", type == null ? "" : type.value() },
            { "latitude", lat }, { "longitude", lng },
            { "shipping_price", String.valueOf(ship) },
            { "quantity", String.valueOf(qty) },
            { "total_amount", String.valueOf(base * qty + ship) },
        };

        Bg.go(activity,
                () -> Net.postForm(placeUrl, form).code,
                (Integer code) -> {
                    busy = false;
                    ShopUI.setLabel(barBtn, ShopUI.s(activity, "lp_order_now"));
                    if (code >= 400) { activity.toast(activity.getString(R.string.err_generic)); return; }
                    thanks(nm);
                },
                (String msg) -> {
                    busy = false;
                    ShopUI.setLabel(barBtn, ShopUI.s(activity, "lp_order_now"));
                    activity.toast(msg);
                });
    }

    private void thanks(String who) {
        // Autoplay has to stop here because the gallery leaves the stage.
        handler.removeCallbacks(auto);
        // Clearing the stage also removes the owner buttons, while the top back button on this
        // view stays.
        stage.removeAllViews();
        LinearLayout t = new LinearLayout(activity);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(28), dp(28), dp(28), dp(28));
        t.addView(UI.badge(activity, "ic_check",
                        UI.gradOval(0xFF10B981, 0xFF059669), 0xFFFFFFFF, 96, 48),
                UI.lp(activity, 96, 96, 0, 18));
        TextView h = UI.text(activity,
                activity.getString(res("lp_thanks_t"), who), 22, 0xFF1E1B3A, true);
        h.setGravity(Gravity.CENTER);
        t.addView(h, UI.lp(activity, -2, -2, 0, 8));
        TextView s = UI.text(activity, ShopUI.s(activity, "lp_thanks_s"),
                14, 0xFF64748B, false);
        s.setGravity(Gravity.CENTER);
        t.addView(s, UI.lp(activity, -2, -2, 0, 22));
        LinearLayout go = ShopUI.button(activity, "ic_back",
                ShopUI.s(activity, "lp_thanks_back"),
                UI.grad(activity, ACCENT, ACCENT_END, 14), 0xFFFFFFFF);
        // Leaves through the same path as the back button, including a pending shopReturn.
        go.setOnClickListener(v -> onBack());
        t.addView(go, UI.lp(activity, 180, -2));
        stage.addView(t, new LayoutParams(-1, -1));
    }
}
