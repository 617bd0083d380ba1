/*
 * Builds the Store's Android views in code and holds the shared helpers they need: palette
 * constants, lookup of strings by resource name, money formatting, cards, chips, pill buttons,
 * inputs, dialogs, an avatar, a header bar and a Picker field. Text goes through s(), which rich()
 * also uses to turn [[...]] markers into bold spans; the help dialog then stacks those rich
 * strings into sections. Picker keeps its own items and selected index. Both of its dialog paths
 * end in select(int), which updates the label and fires the listener.
 */
package com.elnobex.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Shared UI kit and helpers for the Store. */
public final class ShopUI {
    /**
     * The private constructor stops instances from being made; every member is static or nested.
     */
    private ShopUI() {}

    public interface Screen { /** @return true if it consumed the back press */ boolean onBack(); }

    /** A screen that reports the action that opened it. */
    public interface Origin { Runnable origin(); }

    // Palette
    public static final int INDIGO = 0xFF4F46E5, VIOLET = 0xFF7C3AED, SKY = 0xFF3B82F6;
    /**
     * Every colour is a full ARGB int with alpha FF, so it is opaque wherever it is used.
     */
    public static final int RED = 0xFFEF4444, RED_L = 0xFFFEF2F2, GREEN = 0xFF10B981, GREEN_D = 0xFF059669;
    public static final int AMBER = 0xFFF59E0B, AMBER_L = 0xFFFFFBEB;
    public static final int INDIGO_L = 0xFFEEF2FF, BG = 0xFFF1F5F9, LINE = 0xFFE2E8F0, TEXT = 0xFF0F172A, MUTED = 0xFF64748B;
    public static final int GREEN_L = 0xFFECFDF5;
    /**
     * This is in dp, not pixels; navParams converts it and negates it for use as a top margin.
     */
    public static final int NAV_OVER = 26;

    /** A string resource looked up by name; falls back to the key itself. */
    public static String s(Context c, String key) {
        // getIdentifier returns 0 when no string of that name exists, so a missing key such as
        // "sh_cancel" is shown as the raw text "sh_cancel" and does not throw.
        int id = c.getResources().getIdentifier(key, "string", c.getPackageName());
        return id != 0 ? c.getString(id) : key;
    }

    /**
     * Locale.US fixes the grouping separator as a comma, and ".0f" drops the fraction by rounding
     * half-up, so 1234.5 becomes "1,235 DA" and -50 becomes "-50 DA".
     */
    public static String money(double v) { return String.format(java.util.Locale.US, "%,.0f", v) + " DA"; }

    // ── Cards & buttons ──────────────────────────────────────────────────────
    /** Brand gradient swatch. */
    public static GradientDrawable brand(Context c, int r) { return UI.grad(c, INDIGO, VIOLET, r); }
    /**
     * The green counterpart of brand(), running from GREEN to GREEN_D at radius r.
     */
    public static GradientDrawable green(Context c, int r) { return UI.grad(c, GREEN, GREEN_D, r); }

    /**
     * The card stacks its children vertically, with 14dp of padding on all four sides and a 2dp
     * elevation over a white stroked box.
     */
    public static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(UI.boxStroke(c, 0xFFFFFFFF, 18, 0xFFE9EEF7, 1));
        l.setElevation(UI.dp(c, 2));
        int p = UI.dp(c, 14); l.setPadding(p, p, p, p);
        return l;
    }

    /**
     * Bold 11sp text on a rounded background; the horizontal padding of 10dp is wider than the
     * vertical 3dp, which gives the chip its pill shape.
     */
    public static TextView chip(Context c, String s, int fg, int bg) {
        TextView t = UI.text(c, s, 11, fg, true);
        t.setBackground(UI.box(c, bg, 20));
        t.setPadding(UI.dp(c, 10), UI.dp(c, 3), UI.dp(c, 10), UI.dp(c, 3));
        return t;
    }

    /** Pill button: background, optional icon and a label tagged "lbl". */
    public static LinearLayout button(Context c, String icon, String label, GradientDrawable bg, int fg) {
        LinearLayout b = new LinearLayout(c);
        b.setGravity(Gravity.CENTER);
        b.setMinimumHeight(UI.dp(c, 46));
        b.setPadding(UI.dp(c, 14), UI.dp(c, 10), UI.dp(c, 14), UI.dp(c, 10));
        UI.tap(b, bg, bg);
        if (icon != null) b.addView(Icons.image(c, icon, fg, 18));
        TextView t = UI.text(c, label, 14, fg, true);
        // The label is indented only when an icon comes before it, so a button without an icon
        // keeps its text centred with no stray gap.
        t.setPaddingRelative(icon != null ? UI.dp(c, 8) : 0, 0, 0, 0);
        // setLabel finds the text by this tag, so the two strings must match or label swaps
        // silently do nothing.
        t.setTag("lbl");
        b.addView(t);
        UI.press(b);
        return b;
    }

    /** Swap a pill button's label text. */
    public static void setLabel(View pill, String s) {
        // findViewWithTag searches the pill and its descendants; if a view has no child tagged
        // "lbl", t is null and the call is a no-op.
        TextView t = pill.findViewWithTag("lbl");
        if (t != null) t.setText(s);
    }

    /** The one EditText recipe; multi-line fields get at least three lines. */
    public static EditText input(Context c, String hint, int inputType) {
        EditText e = new EditText(c);
        e.setHint(hint); e.setInputType(inputType);
        e.setTextSize(14); e.setTextColor(Theme.fg(TEXT)); e.setHintTextColor(Theme.fg(0xFF94A3B8));
        e.setTypeface(Fonts.regular); e.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        e.setBackground(UI.boxStroke(c, 0xFFF8FAFF, 12, LINE, 1));
        int p = UI.dp(c, 14);
        e.setPadding(p, UI.dp(c, 12), p, UI.dp(c, 12));
        // The multi-line flag is tested bitwise because inputType combines a class with flags;
        // single-line types keep the default line count.
        if ((inputType & android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) e.setMinLines(3);
        return e;
    }

    // ── Confirm ─────────────────────────────────────────────────────────────
    public static void confirm(Context c, String message, String yes, Runnable then) {
        // The negative button has a null listener, so it only dismisses. `then` runs only from the
        // positive button and must be non-null by the time it is tapped.
        new AlertDialog.Builder(c).setMessage(message)
                .setPositiveButton(yes, (d, w) -> then.run())
                .setNegativeButton(s(c, "sh_cancel"), null).show();
    }

    // ── Initial avatar / shop logo ──────────────────────────────────────────
    public static FrameLayout avatar(MainActivity a, String name, String logo, int px, int c1, int c2, int textSp) {
        FrameLayout f = new FrameLayout(a);
        f.setBackground(UI.gradOval(c1, c2));
        // A null or blank name becomes "", which the next line turns into "?".
        String n = (name == null ? "" : name.trim());
        // Reading a whole code point keeps a surrogate pair, such as an emoji, intact rather than
        // taking half of it; toUpperCase then uses the default locale.
        String init = n.length() > 0 ? new String(Character.toChars(n.codePointAt(0))).toUpperCase() : "?";
        f.addView(UI.text(a, init, textSp, 0xFFFFFFFF, true),
                new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        // The logo is loaded only for strings longer than four characters. The ImageView is added
        // after the initial, so it is drawn on top of it and covers it at full size.
        if (logo != null && logo.length() > 4) {
            ImageView iv = new ImageView(a);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Img.circle(iv);
            f.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            Img.load(a, iv, logo, px * 3);
        }
        return f;
    }

    // ── Section header ──────────────────────────────────────────────────────
    /**
     * The Store's screen header. {@code onBack} is null on top-level screens, which then
     * get no back button.
     */
    public static LinearLayout header(MainActivity a, String title, Runnable onBack, View custom) {
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Theme.bg(0xFFFFFFFF));
        bar.setElevation(UI.dp(a, 3));
        bar.setMinimumHeight(UI.dp(a, 60));
        int p = UI.dp(a, 12); bar.setPadding(p, UI.dp(a, 8), p, UI.dp(a, 8));

        // Hamburger that opens the Store drawer.
        bar.addView(StoreDrawer.burger(a, INDIGO, 0xFFEEF2FF), UI.lp(a, 42, 42));

        TextView t = UI.start(UI.text(a, title, 18, TEXT, true));
        t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        t.setPaddingRelative(UI.dp(a, 12), 0, UI.dp(a, 8), 0);
        // A zero width with weight 1 gives the title all the space left over, so a long title
        // ellipsizes rather than pushing out the custom view or the back button.
        bar.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        if (custom != null) bar.addView(custom);

        // The back button is added last, so it sits after the title and any custom view, separated
        // by an 8dp start margin.
        if (onBack != null) {
            FrameLayout back = new FrameLayout(a);
            UI.tap(back, UI.box(a, 0xFFF1F5F9, 14), UI.box(a, 0xFF000000, 14));
            ImageView chev = Icons.image(a, "ic_back", TEXT, 20);
            // A scaleX of -1 flips the back icon horizontally without needing a second drawable.
            chev.setScaleX(-1f); // mirrored glyph
            back.addView(chev, new FrameLayout.LayoutParams(UI.dp(a, 20), UI.dp(a, 20), Gravity.CENTER));
            back.setContentDescription("رجوع");
            back.setOnClickListener(v -> onBack.run());
            UI.press(back);
            LinearLayout.LayoutParams pp = UI.lp(a, 42, 42);
            pp.setMarginStart(UI.dp(a, 8));
            bar.addView(back, pp);
        }
        return bar;
    }

    /** Same as {@link #header}. */
    public static LinearLayout topBar(MainActivity a, String title, Runnable onBack, View custom) {
        return header(a, title, onBack, custom);
    }

    /** Pulls a slab up over the bottom nav by NAV_OVER dp. */
    public static LinearLayout.LayoutParams navParams(Context c) {
        // The arguments -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the negative top margin makes
        // this view overlap the view laid out above it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = -UI.dp(c, NAV_OVER);
        return lp;
    }

    // ── Inline rich body ─────────────────────────────────────────────────────
    /** Renders a translation string with [[bold]] markers in the bold font. */
    public static CharSequence rich(Context c, String key) {
        String s = s(c, key);
        SpannableStringBuilder b = new SpannableStringBuilder();
        int i = 0;
        // Worked example: for "a [[b]] c", o=2 and cl=5, so "a " is appended, then "b" in bold,
        // and i moves to 7. The next pass finds no "[[" and appends " c". An unclosed "[[" is kept
        // literally, and markers do not nest.
        while (i < s.length()) {
            int o = s.indexOf("[[", i), cl = (o < 0) ? -1 : s.indexOf("]]", o + 2);
            if (o < 0 || cl < 0) { b.append(s.substring(i)); break; }
            b.append(s.substring(i, o));
            // st is taken after the plain text and before the marked text, so the span covers only
            // the text between the brackets.
            int st = b.length();
            b.append(s.substring(o + 2, cl));
            b.setSpan(new FontSpan(Fonts.bold), st, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            i = cl + 2;
        }
        return b;
    }

    /**
     * Extending MetricAffectingSpan applies the typeface both when text is measured and when it is
     * drawn, so line breaks account for the wider bold glyphs.
     */
    private static final class FontSpan extends android.text.style.MetricAffectingSpan {
        private final android.graphics.Typeface tf;
        FontSpan(android.graphics.Typeface tf) { this.tf = tf; }
        @Override public void updateDrawState(android.text.TextPaint p) { p.setTypeface(tf); }
        @Override public void updateMeasureState(android.text.TextPaint p) { p.setTypeface(tf); }
    }

    // ── Help dialog ──────────────────────────────────────────────────────────
    private static View helpSection(Context c, int color, String icon, String title, String[] lines) {
        LinearLayout s = new LinearLayout(c); s.setOrientation(LinearLayout.VERTICAL);
        s.setBackground(UI.boxStroke(c, 0xFFF1F5F9, 12, LINE, 1));
        s.setPadding(UI.dp(c, 14), UI.dp(c, 14), UI.dp(c, 14), UI.dp(c, 10));
        LinearLayout h = new LinearLayout(c); h.setGravity(Gravity.CENTER_VERTICAL);
        h.addView(Icons.image(c, icon, color, 18));
        TextView ht = UI.text(c, title, 14, color, true); ht.setPaddingRelative(UI.dp(c, 8), 0, 0, 0);
        h.addView(ht);
        s.addView(h, UI.lp(c, -1, -2, 0, 10));
        // Each entry is a resource key, not display text; it is resolved and formatted by rich(),
        // so [[...]] markers work in every help line.
        for (String k : lines) {
            TextView v = UI.start(UI.text(c, "", 13, 0xFF475569, false));
            v.setText(rich(c, k));
            v.setLineSpacing(UI.dp(c, 2), 1);
            s.addView(v, UI.lp(c, -1, -2, 0, 5));
        }
        return s;
    }

    public static void showHelp(Context c) {
        final Dialog d = new Dialog(c);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The outer container is the overlay: right-to-left, carrying the inset.
        FrameLayout ov = new FrameLayout(c);
        // RTL is set on the outermost view, so every child inherits it; relative paddings and
        // start gravity inside the card resolve right to left.
        ov.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int m = UI.dp(c, 20); ov.setPadding(m, m, m, m);

        FrameLayout card = new FrameLayout(c); card.setBackground(UI.box(c, 0xFFFFFFFF, 20));
        ScrollView sv = new ScrollView(c); sv.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(c); body.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(c, 22); body.setPadding(p, p, p, p);
        sv.addView(body, new FrameLayout.LayoutParams(-1, -2));
        card.addView(sv, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout head = new LinearLayout(c); head.setGravity(Gravity.CENTER_VERTICAL);
        // In RTL the end side is the left, so this 40dp end padding keeps the title clear of the
        // close button pinned at the top left.
        head.setPaddingRelative(0, 0, UI.dp(c, 40), 0);
        head.addView(Icons.image(c, "ic_shield", INDIGO, 20));
        TextView ht = UI.text(c, s(c, "sh_help_t"), 16, TEXT, true);
        ht.setPaddingRelative(UI.dp(c, 8), 0, 0, 0);
        head.addView(ht);
        body.addView(head, UI.lp(c, -1, -2, 0, 8));

        TextView intro = UI.start(UI.text(c, "", 13, 0xFF555555, false));
        intro.setText(rich(c, "sh_hp_intro"));
        intro.setLineSpacing(UI.dp(c, 3), 1);
        body.addView(intro, UI.lp(c, -1, -2, 0, 12));

        body.addView(helpSection(c, INDIGO, "ic_person", s(c, "sh_hp_mgr"),
                new String[]{"sh_hp_mgr1", "sh_hp_mgr2", "sh_hp_mgr3", "sh_hp_mgr4"}), UI.lp(c, -1, -2, 0, 12));
        body.addView(helpSection(c, GREEN, "ic_clipboard", s(c, "sh_hp_hdl"),
                new String[]{"sh_hp_hdl1", "sh_hp_hdl2", "sh_hp_hdl3", "sh_hp_hdl4"}), UI.lp(c, -1, -2, 0, 12));

        LinearLayout note = new LinearLayout(c);
        android.view.View bar = new android.view.View(c); bar.setBackgroundColor(Theme.bg(0xFFCBD5E1));
        note.addView(bar, new LinearLayout.LayoutParams(UI.dp(c, 3), -1));
        TextView nt = UI.start(UI.text(c, "", 12, 0xFF666666, false));
        nt.setText(rich(c, "sh_hp_note"));
        nt.setLineSpacing(UI.dp(c, 3), 1);
        nt.setPaddingRelative(UI.dp(c, 10), 0, 0, 0);
        note.addView(nt, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(note, UI.lp(c, -1, -2, 0, 0));

        // X — top-left corner, on a tonal circle.
        FrameLayout x = new FrameLayout(c);
        // The close button is a 34dp circle placed over the scroll view in the same FrameLayout,
        // so it stays fixed while the body scrolls.
        UI.tap(x, UI.oval(0xFFF1F5F9), UI.oval(0xFF000000));
        x.addView(Icons.image(c, "ic_close", MUTED, 16), new FrameLayout.LayoutParams(UI.dp(c, 16), UI.dp(c, 16), Gravity.CENTER));
        // The accessibility label comes straight from R.string.close rather than through s().
        x.setContentDescription(c.getString(R.string.close));
        x.setOnClickListener(v -> d.dismiss());
        // Gravity.LEFT is absolute, not START, so the button stays on the left even though the
        // overlay is RTL.
        FrameLayout.LayoutParams xp = new FrameLayout.LayoutParams(UI.dp(c, 34), UI.dp(c, 34), Gravity.TOP | Gravity.LEFT);
        xp.topMargin = UI.dp(c, 14); xp.leftMargin = UI.dp(c, 14);
        card.addView(x, xp);

        ov.addView(card, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        d.setContentView(ov);
        Window w = d.getWindow();
        // A transparent window background lets only the card's rounded shape show, with a 0.55 dim
        // behind it. Width is set to MATCH_PARENT after setContentView so the 20dp overlay padding
        // becomes the margin.
        if (w != null) { w.setBackgroundDrawable(new ColorDrawable(0)); w.setDimAmount(0.55f); w.setLayout(-1, -2); }
        d.show();
    }

    /** True when the response status is 'success' or 'ok'. */
    public static boolean ok(JSONObject j) { String s = j.optString("status"); return "success".equals(s) || "ok".equals(s); }

    // ── Picker ───────────────────────────────────────────────────────────────
    /**
     * A pickable field: icon, label and chevron. An empty list never opens. The label
     * switches from the placeholder colour to the text colour once a value is set.
     */
    public static final class Picker extends LinearLayout {
        public interface On { void picked(int i, String value); }
        private final Context ctx;
        private final TextView label;
        private final String placeholder;
        /**
         * The list starts empty, so a tap does nothing until setItems is called.
         */
        private String[] items = new String[0];
        /**
         * -1 means nothing is selected; value() maps that to "".
         */
        private int sel = -1;
        private On on;

        public Picker(Context c, String icon, String placeholder) {
            super(c); ctx = c; this.placeholder = placeholder;
            setGravity(Gravity.CENTER_VERTICAL);
            setBackground(UI.boxStroke(c, 0xFFF8FAFF, 12, LINE, 1));
            setPadding(UI.dp(c, 14), UI.dp(c, 12), UI.dp(c, 14), UI.dp(c, 12));
            setClickable(true);
            addView(Icons.image(c, icon, INDIGO, 18));
            label = UI.text(c, placeholder, 14, 0xFF94A3B8, false);
            label.setPaddingRelative(UI.dp(c, 10), 0, 0, 0);
            addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            addView(Icons.image(c, "ic_chevron_down", MUTED, 16));
            setOnClickListener(v -> show());
        }

        /**
         * This keeps the caller's array, clears the selection and restores the placeholder in its
         * grey colour, all without notifying the listener.
         */
        public void setItems(String[] a) { items = a; sel = -1; label.setText(placeholder); label.setTextColor(Theme.fg(0xFF94A3B8)); }
        public void setOn(On l) { on = l; }
        public int index() { return sel; }
        public String value() { return sel < 0 ? "" : items[sel]; }

        public void select(int i) {
            // Out-of-range indexes are ignored and leave the current selection and label
            // unchanged.
            if (i < 0 || i >= items.length) return;
            sel = i; label.setText(items[i]); label.setTextColor(Theme.fg(TEXT));
            // The listener fires on every successful select, whether it came from the user or from
            // code, even when the same index is chosen again.
            if (on != null) on.picked(i, items[i]);
        }

        /**
         * The first equal item wins. If no item matches, nothing changes and the listener does not
         * fire.
         */
        public void select(String v) { for (int i = 0; i < items.length; i++) if (items[i].equals(v)) { select(i); return; } }

        /** Red outline for an invalid field, the normal border otherwise. */
        public void mark(boolean bad) {
            // An invalid field gets a 2dp red stroke, and a valid one gets the normal 1dp LINE
            // stroke.
            setBackground(UI.boxStroke(ctx, 0xFFF8FAFF, 12, bad ? RED : LINE, bad ? 2 : 1));
        }

        final void show() {
            // This guard is what keeps an empty list from ever opening a dialog.
            if (items.length == 0) return;
            if (ctx instanceof MainActivity) {
                // Pickers.pick receives the current value ("" when nothing is selected) and a flag
                // that is true for more than eight items. It reports back through this::select, so
                // both dialog paths share the same selection logic.
                Pickers.pick((MainActivity) ctx, placeholder, java.util.Arrays.asList(items),
                        sel < 0 ? "" : items[sel], items.length > 8, this::select);
            } else {
                // Fallback without MainActivity: a plain list dialog.
                new AlertDialog.Builder(ctx).setTitle(placeholder)
                        .setItems(items, (d, w) -> select(w)).show();
            }
        }
    }
}
