package com.elnobex.store;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wilaya / commune data, text normalization for matching,
 * and a bottom-sheet list picker (wilayas / communes / any choice list).
 */
final class Pickers {
    /** Prefix marking a section header entry in a picker item list. */
    static final String HDR = "\u0001";

    private Pickers() {}

    private static JSONObject cache;
    private static JSONObject all;

    private static JSONObject raw(Context ctx, int res) {
        try {
            InputStream in = ctx.getResources().openRawResource(res);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
            return new JSONObject(new String(bo.toByteArray(), "UTF-8"));
        } catch (Exception e) { return new JSONObject(); }
    }

    /** The full wilaya to commune map. */
    static synchronized JSONObject communesAll(Context ctx) {
        if (all == null) all = raw(ctx, R.raw.communes);
        return all;
    }

    /** Every wilaya name ("NN - name"), sorted. */
    static List<String> wilayas(Context ctx) {
        List<String> w = new ArrayList<>();
        java.util.Iterator<String> it = communesAll(ctx).keys();
        while (it.hasNext()) w.add(it.next());
        Collections.sort(w);
        return w;
    }

    /** The "NN - ..." key for a province code, or null. */
    static String wilayaKey(Context ctx, int code) {
        String prefix = String.format(Locale.US, "%02d - ", code);
        for (String w : wilayas(ctx)) if (w.startsWith(prefix)) return w;
        return null;
    }

    /** Search data: full wilaya list + full commune map. */
    static synchronized JSONObject data(Context ctx) {
        if (cache != null) return cache;
        JSONObject o = raw(ctx, R.raw.search_data);
        try {
            o.put("w", new JSONArray(wilayas(ctx)));
            o.put("b", communesAll(ctx));
        } catch (Exception ignored) { }
        cache = o;
        return o;
    }

    /** Communes of a wilaya ("NN - ...") from the bundled data, or null. */
    static JSONArray communes(Context ctx, String wilayaKey) {
        if (wilayaKey == null) return null;
        return communesAll(ctx).optJSONArray(wilayaKey);
    }

    /** Normalizes text for matching: lowercase, strip harakat, map
     *  the arabic alefs/alef maqsura/teh marbuta. */
    static String norm(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u064B' && c <= '\u0652') continue; // harakat + sukun
            if (c == '\u0623' || c == '\u0625' || c == '\u0622') c = '\u0627'; // alef
            else if (c == '\u0629') c = '\u0647'; // teh marbuta -> heh
            else if (c == '\u0649') c = '\u064A'; // alef maqsura -> yah
            b.append(Character.toLowerCase(c));
        }
        return b.toString().trim();
    }

    interface Cb { void on(String value); }

    /** Optional per-row preview button. */
    interface Preview {
        boolean has(String value);
        void play(String value);
    }

    /** List-only picker (no preview). */
    static void pick(final MainActivity act, String title, final List<String> items,
            final String current, final boolean searchable, final Cb cb) {
        pick(act, title, items, current, searchable, cb, null);
    }

    static void pick(final MainActivity act, String title, final List<String> items,
            final String current, final boolean searchable, final Cb cb,
            final Preview pv) {
        final Dialog d = new Dialog(act);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int sheetR = UI.dp(act, 26);
        GradientDrawable rounded = new GradientDrawable();
        rounded.setColor(Theme.bg(UI.SURFACE));
        rounded.setCornerRadii(new float[]{sheetR, sheetR, sheetR, sheetR, 0, 0, 0, 0});
        root.setBackground(rounded);

        // grab handle
        View grab = new View(act);
        grab.setBackground(UI.box(act, UI.LINE, 3));
        LinearLayout.LayoutParams gp = UI.lp(act, 42, 5, 10, 6);
        gp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(grab, gp);

        int count = 0;
        for (String it : items) if (!it.startsWith(HDR)) count++;

        // header: bold title and a circular close button
        LinearLayout head = new LinearLayout(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(UI.dp(act, 20), UI.dp(act, 6),
                UI.dp(act, 14), UI.dp(act, 6));
        TextView tt = UI.start(UI.text(act, title, 17, UI.TEXT, true));
        head.addView(tt, new LinearLayout.LayoutParams(0, -2, 1));
        if (searchable) { // searchable pickers only: item count
            TextView cnt = UI.text(act, String.valueOf(count), 12, UI.ACCENT, true);
            cnt.setGravity(Gravity.CENTER);
            cnt.setPadding(UI.dp(act, 10), UI.dp(act, 3),
                    UI.dp(act, 10), UI.dp(act, 3));
            cnt.setBackground(UI.box(act, UI.ACCENT_SOFT, 20));
            head.addView(cnt);
        }
        FrameLayout x = UI.roundIcon(act, "ic_close", 0, UI.DIM);
        x.setContentDescription(act.getString(R.string.close));
        x.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { d.dismiss(); } });
        head.addView(x, new LinearLayout.LayoutParams(UI.dp(act, 40), UI.dp(act, 40)));
        root.addView(head, new LinearLayout.LayoutParams(-1, -2));

        final EditText search = new EditText(act);
        if (searchable) {
            LinearLayout sb = new LinearLayout(act);
            sb.setGravity(Gravity.CENTER_VERTICAL);
            sb.setPaddingRelative(UI.dp(act, 14), 0, UI.dp(act, 10), 0);
            sb.setBackground(UI.boxStroke(act, UI.BG, 14, UI.LINE, 1));
            sb.addView(Icons.image(act, "ic_search", UI.DIM, 16));
            search.setBackground(null);
            search.setSingleLine(true);
            search.setInputType(InputType.TYPE_CLASS_TEXT);
            search.setHint(act.getString(R.string.pk_search));
            search.setHintTextColor(Theme.fg(UI.HINT));
            search.setTextColor(Theme.fg(UI.TEXT));
            search.setTextSize(14);
            search.setTypeface(Fonts.regular);
            search.setPaddingRelative(UI.dp(act, 10), UI.dp(act, 12),
                    UI.dp(act, 6), UI.dp(act, 12));
            sb.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams sp = UI.lp(act, -1, -2, 4, 8);
            sp.setMargins(UI.dp(act, 16), UI.dp(act, 4),
                    UI.dp(act, 16), UI.dp(act, 8));
            root.addView(sb, sp);
        }

        final ScrollView scroll = new ScrollView(act);
        scroll.setVerticalScrollBarEnabled(false);
        final LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(UI.dp(act, 10), 0, UI.dp(act, 10),
                UI.dp(act, 18));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        final View[] selRow = new View[1];
        final String[] filter = new String[]{""};
        final boolean[] firstRun = new boolean[]{true};
        final Runnable[] fill = new Runnable[1];
        fill[0] = new Runnable() {
            public void run() {
                list.removeAllViews();
                selRow[0] = null;
                String head = null;
                int shown = 0;
                for (final String it : items) {
                    if (it.startsWith(HDR)) { head = it.substring(1); continue; }
                    if (filter[0].length() > 0
                            && !norm(it).contains(filter[0])) continue;
                    if (head != null) {
                        TextView h = UI.start(UI.text(act, head, 12, UI.ACCENT, true));
                        h.setPadding(UI.dp(act, 12), UI.dp(act, 14),
                                UI.dp(act, 12), UI.dp(act, 4));
                        list.addView(h);
                        head = null;
                    }
                    boolean sel = it.equals(current);
                    LinearLayout row = new LinearLayout(act);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(UI.dp(act, 14), UI.dp(act, 13),
                            UI.dp(act, 12), UI.dp(act, 13));
                    StateListDrawable row_bg = new StateListDrawable();
                    row_bg.addState(new int[]{android.R.attr.state_pressed},
                            UI.box(act, UI.ACCENT_SOFT, 12));
                    row_bg.addState(new int[]{}, UI.box(act,
                            sel ? UI.ACCENT_SOFT : 0x00FFFFFF, 12));
                    row.setBackground(row_bg);
                    TextView tv = UI.start(UI.text(act, it, 15,
                            sel ? UI.ACCENT : UI.TEXT, sel));
                    row.addView(tv, new LinearLayout.LayoutParams(0, -2, 1));
                    if (pv != null && pv.has(it)) {
                        FrameLayout pvb = new FrameLayout(act);
                        pvb.setBackground(UI.box(act, UI.ACCENT_SOFT, 18));
                        pvb.addView(Icons.image(act, "ic_play", UI.ACCENT, 16),
                                new FrameLayout.LayoutParams(UI.dp(act, 16), UI.dp(act, 16), Gravity.CENTER));
                        pvb.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) { pv.play(it); } });
                        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(UI.dp(act, 36), UI.dp(act, 36));
                        pp.setMarginEnd(UI.dp(act, 8));
                        row.addView(pvb, pp);
                    }
                    if (sel) {
                        row.addView(Icons.image(act, "ic_check", UI.ACCENT, 18));
                        selRow[0] = row;
                    }
                    row.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            d.dismiss();
                            cb.on(it);
                        }
                    });
                    list.addView(row, UI.lp(act, -1, -2, 1, 1));
                    shown++;
                }
                if (shown == 0) {
                    TextView em = UI.center(UI.text(act, act.getString(R.string.pk_none), 13, UI.DIM, true));
                    em.setPadding(0, UI.dp(act, 30), 0, UI.dp(act, 30));
                    list.addView(em, new LinearLayout.LayoutParams(-1, -2));
                }
                if (firstRun[0]) {
                    firstRun[0] = false;
                    scroll.post(new Runnable() { public void run() {
                        if (selRow[0] != null)
                            scroll.scrollTo(0, Math.max(0,
                                    selRow[0].getTop() - UI.dp(act, 90)));
                    }});
                }
            }
        };
        fill[0].run();

        if (searchable) search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence a, int b, int c, int e) {}
            public void onTextChanged(CharSequence a, int b, int c, int e) {}
            public void afterTextChanged(Editable e) {
                filter[0] = norm(e.toString());
                fill[0].run();
                scroll.scrollTo(0, 0);
            }
        });

        d.setContentView(root, new ViewGroup.LayoutParams(-1, -1));
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setGravity(Gravity.BOTTOM);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            w.setLayout(-1, (int) (0.80f
                    * act.getResources().getDisplayMetrics().heightPixels));
        }
        d.show();
    }
}
