/*
 * Builds the market screen: a top bar, a filter bar and a scrolling content area that shows a
 * skeleton while the product list is fetched once in the background and kept in memory. Each
 * filter change (search text, category, wilaya, price cap) updates a field and calls fill, which
 * rebuilds only the two-column grid from that stored list. After each successful fetch, render
 * rebuilds the whole content area and the category choices. Each product card holds a paged image
 * strip with position dots, and tapping the card or its images opens that product's landing screen
 * by id. fill does nothing until render has created the grid and the counter.
 */
package com.elnobex.store;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Market page: search + filters + a scrollable product grid.
 *  Filters (search, category, wilaya, price) are applied client-side
 *  over the full list that /api/n/market returns. */
public final class MarketView extends FrameLayout implements ShopUI.Screen {

    /**
     * Colour of the small dot shown before a product's wilaya.
     */
    private static final int ACCENT = 0xFF06B6D4;
    private final MainActivity activity;
    private final LinearLayout content;

    /**
     * Product array from the last successful fetch, or null before one arrives or when the
     * response has no "products" key; filtering only reads it.
     */
    private JSONArray all;
    private LinearLayout grid;
    private TextView count;
    /**
     * An empty string means that filter is off; query is kept trimmed and lower-cased.
     */
    private String query = "", cat = "", wil = "";
    /**
     * Price cap taken from PRICES; 0 means no cap.
     */
    private int maxPrice = 0;
    /**
     * Category names behind catPicker, offset by one because picker item 0 is the "all" entry.
     */
    private String[] cats = new String[0];
    private ShopUI.Picker catPicker;

    public MarketView(MainActivity a) {
        super(a);
        activity = a;
        setBackgroundColor(Theme.bg(0xFFF1F5F9));

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        addView(col, new LayoutParams(-1, -1));

        FrameLayout badge = UI.badge(a, "ic_basket", ShopUI.brand(a, 10), Color.WHITE, 36, 18);
        col.addView(ShopUI.topBar(a, ShopUI.s(a, "sec_market"),
                new Runnable() { public void run() { activity.marketBack(); } }, badge));
        // filters() creates catPicker, and render later calls setCats on it, so the filter bar
        // must be built before any data arrives.
        col.addView(filters());

        ScrollView sv = new ScrollView(a);
        sv.setFillViewport(true);
        content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(a, 10);
        content.setPadding(p, UI.dp(a, 4), p, UI.dp(a, 24));
        sv.addView(content, new LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll area take all the height left below the two
        // bars.
        col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // The fetch starts as soon as the screen is constructed.
        load();
    }

    @Override public boolean onBack() { activity.marketBack(); return true; }

    /* ── filter bar ──────────────────────────────────────────────── */
    private View filters() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Theme.bg(0xFFFFFFFF)); box.setElevation(UI.dp(activity, 2));
        int pad = UI.dp(activity, 16);
        box.setPadding(pad, UI.dp(activity, 12), pad, UI.dp(activity, 12));

        EditText search = ShopUI.input(activity, ShopUI.s(activity, "mk_search"), InputType.TYPE_CLASS_TEXT);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each edit re-filters the in-memory list without a network call; lower-casing here
            // matches the lower-cased name comparison in fill.
            public void afterTextChanged(Editable s) { query = s.toString().trim().toLowerCase(); fill(); }
        });
        box.addView(search, UI.lp(activity, -1, -2, 0, 10));

        HorizontalScrollView hs = new HorizontalScrollView(activity);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        hs.addView(row);
        box.addView(hs);

        catPicker = new ShopUI.Picker(activity, "ic_filter", ShopUI.s(activity, "mk_all_cat"));
        // With an empty array the picker starts with only the built-in categories until real data
        // arrives.
        setCats(new String[0]);
        row.addView(catPicker, UI.lp(activity, 150, -2, 0, 0));

        ShopUI.Picker wp = new ShopUI.Picker(activity, "ic_pin", ShopUI.s(activity, "mk_wilaya"));
        final List<String> wl = Pickers.wilayas(activity);
        final String[] wNames = new String[wl.size() + 1];
        wNames[0] = ShopUI.s(activity, "mk_all_wil");
        // Index 0 is the "all" entry, so picker index i maps to wl.get(i - 1); picking index 3
        // selects wl.get(2).
        for (int i = 0; i < wl.size(); i++) wNames[i + 1] = wl.get(i);
        wp.setItems(wNames);
        wp.setOn(new ShopUI.Picker.On() { public void picked(int i, String v) {
            wil = (i == 0) ? "" : wl.get(i - 1); fill();
        }});
        LinearLayout.LayoutParams wlp = UI.lp(activity, 150, -2, 0, 0);
        wlp.setMarginStart(UI.dp(activity, 8));
        row.addView(wp, wlp);

        ShopUI.Picker pp = new ShopUI.Picker(activity, "ic_wallet", ShopUI.s(activity, "mk_price"));
        pp.setItems(new String[]{ ShopUI.s(activity, "mk_price_all"),
                ShopUI.s(activity, "mk_lt1"), ShopUI.s(activity, "mk_lt5"),
                ShopUI.s(activity, "mk_lt10") });
        pp.setOn(new ShopUI.Picker.On() { public void picked(int i, String v) {
            // The picker index lines up with PRICES, so the first entry yields 0 and turns the cap
            // off.
            maxPrice = PRICES[i]; fill();
        }});
        LinearLayout.LayoutParams plp = UI.lp(activity, 150, -2, 0, 0);
        plp.setMarginStart(UI.dp(activity, 8));
        row.addView(pp, plp);
        return box;
    }

    /**
     * Price caps in the same order as the four price picker labels.
     */
    private static final int[] PRICES = { 0, 1000, 5000, 10000 };

    /**
     * Merges the built-in names with categories found in the data; the LinkedHashSet keeps
     * first-seen order and drops duplicates, so a data category equal to a built-in one appears
     * only once.
     */
    private void setCats(String[] real) {
        LinkedHashSet<String> all = new LinkedHashSet<String>();
        for (String s : new String[]{"إلكترونيات", "ملابس", "تجميل", "ألعاب"}) all.add(s);
        for (String s : real) all.add(s);
        cats = all.toArray(new String[0]);
        String[] names = new String[cats.length + 1];
        names[0] = ShopUI.s(activity, "mk_all_cat");
        System.arraycopy(cats, 0, names, 1, cats.length);
        catPicker.setItems(names);
        // The listener reads the cats field at pick time, so it maps against the list from the
        // latest setCats call.
        catPicker.setOn(new ShopUI.Picker.On() { public void picked(int i, String v) {
            cat = (i == 0) ? "" : cats[i - 1]; fill();
        }});
    }

    /* ── load + render ───────────────────────────────────────────── */
    private void load() {
        // Also serves the retry path, replacing any error state with the skeleton.
        content.removeAllViews();
        content.addView(UI.skeleton(activity, 5));
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.get("/api/n/market"); }
        }, new Bg.Ok<JSONObject>() { public void ok(JSONObject j) {
            // A response that ShopUI.ok rejects goes to the same error state as a network failure,
            // using the server's "message".
            if (!ShopUI.ok(j)) { MarketView.this.fail(j.optString("message")); return; }
            // A missing "products" key leaves all null; the loops in render and fill guard on that
            // and end with an empty grid and a count of 0.
            all = j.optJSONArray("products"); render();
        }}, new Bg.Fail() { public void fail(String m) { MarketView.this.fail(m); } });
    }

    private void fail(String m) {
        content.removeAllViews();
        // Tapping the error state runs load again.
        content.addView(UI.state(activity, "ic_warning", m, new View.OnClickListener() {
            public void onClick(View v) { load(); }
        }));
    }

    /**
     * Collects each distinct category in order of first appearance, skipping empty values and the
     * literal text "null", then rebuilds the item counter, a fresh grid and its contents.
     */
    private void render() {
        content.removeAllViews();
        ArrayList<String> seen = new ArrayList<String>();
        for (int i = 0; all != null && i < all.length(); i++) {
            String c = all.optJSONObject(i).optString("category");
            if (c.length() > 0 && !"null".equals(c) && !seen.contains(c)) seen.add(c);
        }
        setCats(seen.toArray(new String[0]));

        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(UI.dp(activity, 6), UI.dp(activity, 8), UI.dp(activity, 6), UI.dp(activity, 6));
        r.addView(UI.text(activity, ShopUI.s(activity, "mk_show"), 13, 0xFF64748B, false));
        // The counter is recreated on each render; fill writes the number of shown items into it.
        count = UI.text(activity, "0", 13, 0xFF4F46E5, true);
        count.setPaddingRelative(UI.dp(activity, 4), 0, UI.dp(activity, 4), 0);
        r.addView(count);
        r.addView(UI.text(activity, ShopUI.s(activity, "mk_item"), 13, 0xFF64748B, false));
        content.addView(r);

        grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        content.addView(grid);
        fill();
    }

    /**
     * All four filters must pass together. The search matches either part of the name or part of
     * the id's digits, so a query of "12" keeps both id 3120 and a product named "pack 12".
     */
    private void fill() {
        if (grid == null) return;
        grid.removeAllViews();
        int shown = 0;
        LinearLayout row = null;
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            if (cat.length() > 0 && !cat.equals(p.optString("category"))) continue;
            if (wil.length() > 0 && !wil.equals(p.optString("wilaya"))) continue;
            // optDouble gives NaN for a missing price, and NaN > maxPrice is false, so such
            // products are never removed by the price cap.
            if (maxPrice > 0 && p.optDouble("price") > maxPrice) continue;
            if (query.length() > 0
                    && !p.optString("name").toLowerCase().contains(query)
                    && !String.valueOf(p.optLong("id")).contains(query)) continue;

            // An even count starts a new row and an odd count joins it with a start margin; five
            // matches give rows of 2, 2 and 1.
            if (shown % 2 == 0) {
                row = new LinearLayout(activity);
                grid.addView(row, UI.lp(activity, -1, -2, 0, 10));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (shown % 2 == 1) lp.setMarginStart(UI.dp(activity, 10));
            row.addView(card(p), lp);
            shown++;
        }
        // A lone last card gets an empty weighted spacer so it keeps half the width instead of
        // stretching across the row.
        if (shown % 2 == 1 && row != null)
            row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));

        count.setText(String.valueOf(shown));
        // The empty state goes inside the grid, so the counter row above it still shows 0.
        if (shown == 0) {
            grid.addView(UI.state(activity, "ic_search", ShopUI.s(activity, "mk_none"), null));
        }
    }

    private View card(final JSONObject p) {
        // The id is captured here so both click listeners open the same landing screen.
        final long id = p.optLong("id");
        FrameLayout card = new FrameLayout(activity);
        card.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 20, 0xFFE2E8F0, 1));
        card.setClipToOutline(true); card.setElevation(UI.dp(activity, 2));
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        card.addView(col, new LayoutParams(-1, -2));

        FrameLayout media = new FrameLayout(activity);
        media.setBackgroundColor(Theme.bg(0xFFFFFFFF));
        JSONArray imgs = p.optJSONArray("images");
        int total = imgs == null ? 0 : imgs.length();
        // width of ONE page = card width (half the screen minus the
        // grid's side padding and spacing). Each page is exactly this wide.
        final int cw = (activity.getResources().getDisplayMetrics().widthPixels
                - UI.dp(activity, 30)) / 2;
        // Fixed height used by every image page and by the media frame that holds them.
        final int h = UI.dp(activity, 160);

        // A HorizontalScrollView with one page-child per image at
        // exactly cw. On release we snap to page*cw for whole-page alignment.
        final HorizontalScrollView hs = new HorizontalScrollView(activity);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setOverScrollMode(View.OVER_SCROLL_NEVER);
        final LinearLayout strip = new LinearLayout(activity);
        hs.addView(strip);

        // At least one page, so a product without images still gets a placeholder page.
        int n = Math.max(1, total);
        for (int mi = 0; mi < n; mi++) {
            ImageView img = new ImageView(activity);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setBackgroundColor(Theme.bg(0xFFFFFFFF));
            img.setPadding(UI.dp(activity, 4), UI.dp(activity, 4),
                           UI.dp(activity, 4), UI.dp(activity, 4));
            String path = (mi < total) ? imgs.optString(mi) : "";
            // Paths of four characters or fewer count as missing and get a centred placeholder
            // icon instead of a loaded image.
            if (path.length() > 4) Img.load(activity, img, path, 400);
            else {
                img.setImageDrawable(Icons.get(activity, "ic_image", 0xFF64748B, 40));
                img.setScaleType(ImageView.ScaleType.CENTER);
            }
            strip.addView(img, new LinearLayout.LayoutParams(cw, h));
        }

        // The scroll view handles touches itself, so single taps are detected here and turned into
        // a click on the strip, while drags still scroll.
        final GestureDetector tap = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapUp(MotionEvent e) { hs.performClick(); return true; }
        });

        // a dot per image — the current one wider/darker so the page
        // position is readable at a glance
        final LinearLayout dots = new LinearLayout(activity);
        dots.setGravity(Gravity.CENTER);
        // Paging and dots apply only with several images; with one image the dots row stays empty.
        if (n > 1) {
            // Snap to the nearest page on release.
            hs.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent e) {
                    tap.onTouchEvent(e);
                    if (e.getAction() == MotionEvent.ACTION_UP
                            || e.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Posted so it runs after the scroll view has processed this release,
                        // reading the scroll position that results from it.
                        hs.post(new Runnable() { @Override public void run() {
                            // Rounds to the nearest page and clamps it; with cw 500 and scrollX
                            // 780, 1.56 rounds to page 2, which clamps to 1 when there are only
                            // two images.
                            int page = Math.round((float) hs.getScrollX() / cw);
                            page = Math.max(0, Math.min(n - 1, page));
                            hs.smoothScrollTo(page * cw, 0);
                            paintDots(dots, n, page);
                        }});
                    }
                    return false; // never consume — the strip must keep scrolling
                }
            });
            // The first page is active until the user swipes.
            paintDots(dots, n, 0);
        } else {
            hs.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent e) { tap.onTouchEvent(e); return false; }
            });
        }
        media.addView(hs, new FrameLayout.LayoutParams(-1, h));
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dlp.bottomMargin = UI.dp(activity, 6);
        media.addView(dots, dlp);
        // Shows a category chip over the top-start corner of the image unless the category is
        // empty or the text "null".
        String c = p.optString("category");
        if (c.length() > 0 && !"null".equals(c)) {
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
            fp.setMargins(UI.dp(activity, 10), UI.dp(activity, 10), UI.dp(activity, 10), 0);
            media.addView(ShopUI.chip(activity, c, 0xFF4F46E5, 0xEBFFFFFF), fp);
        }
        col.addView(media, new LinearLayout.LayoutParams(-1, h));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        int ip = UI.dp(activity, 12);
        info.setPadding(ip, ip, ip, UI.dp(activity, 14));

        TextView name = UI.start(UI.text(activity, p.optString("name"), 13, 0xFF0F172A, true));
        // Exactly two lines, so every card's name block takes the same height.
        name.setLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name, new LinearLayout.LayoutParams(-1, -2));

        View div = new View(activity); div.setBackgroundColor(Theme.bg(0xFFE2E8F0));
        info.addView(div, UI.lp(activity, -1, 1, 8, 0));

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout price = new LinearLayout(activity);
        price.setGravity(Gravity.CENTER_VERTICAL);
        // Comma grouping with no decimals in US format; a price of 1234567 shows as "1,234,567".
        price.addView(UI.text(activity, String.format(Locale.US, "%,.0f", p.optDouble("price")), 15, 0xFF10B981, true));
        TextView cur = UI.text(activity, "DA", 10, 0xFF64748B, true);
        cur.setPaddingRelative(UI.dp(activity, 4), 0, 0, 0);
        price.addView(cur);
        row.addView(price, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(UI.badge(activity, "ic_basket", ShopUI.brand(activity, 15), Color.WHITE, 30, 15), UI.lp(activity, 30, 30));
        info.addView(row, UI.lp(activity, -1, -2, 8, 0));

        String wi = p.optString("wilaya");
        // The location row appears only when the wilaya is present and not the text "null".
        if (wi.length() > 0 && !"null".equals(wi)) {
            LinearLayout loc = new LinearLayout(activity);
            loc.setGravity(Gravity.CENTER_VERTICAL);
            View d = new View(activity); d.setBackground(UI.oval(ACCENT));
            loc.addView(d, UI.lp(activity, 6, 6));
            TextView wt = UI.text(activity, wi, 11, 0xFF64748B, true);
            wt.setPaddingRelative(UI.dp(activity, 4), 0, 0, 0);
            loc.addView(wt);
            info.addView(loc, UI.lp(activity, -1, -2, 7, 0));
        }
        col.addView(info, new LinearLayout.LayoutParams(-1, -2));

        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { activity.showLanding(id); }
        });
        // The strip needs its own listener because it takes touches away from the card; its click
        // comes from performClick in the tap detector.
        hs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { activity.showLanding(id); }
        });
        UI.press(card);
        return card;
    }

    /**
     * Rebuilds n dots: the active one is 14dp wide and fully coloured, the others are 5dp and
     * translucent, each with 2dp side margins.
     */
    private void paintDots(LinearLayout dots, int n, int active) {
        dots.removeAllViews();
        for (int i = 0; i < n; i++) {
            View d = new View(activity);
            d.setBackground(UI.box(activity, i == active ? 0xFF4F46E5 : 0x4D4F48E5, 3));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    UI.dp(activity, i == active ? 14 : 5), UI.dp(activity, 5));
            lp.setMargins(UI.dp(activity, 2), 0, UI.dp(activity, 2), 0);
            dots.addView(d, lp);
        }
    }
}
