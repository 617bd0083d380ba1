/*
 * Holds the app's shared color palette and factory helpers for drawables, text views, buttons,
 * loading and empty states, and two custom views. init reads the stored theme choice and the
 * system night flag, then assigns every public color field. The builders read those fields when
 * they are called, so init must run before any view is built, and views built earlier keep their
 * old colors. setMode only stores the choice, so a new theme takes effect at the next init. Field
 * swaps its frame on focus, and Bar redraws while dragged and reports the value only when the
 * finger lifts.
 */
package com.elnobex.store;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** Shared UI styling helpers so every screen has the same look & palette. */
public final class UI {
    /**
     * Only static helpers and nested view classes live here, so the class is never instantiated.
     */
    private UI() {}

    /**
     * Theme selection. AUTO follows the system setting, LIGHT/DARK are explicit user
     * overrides. The choice is persisted in shared preferences.
     */
    public static final int AUTO = 0, LIGHT = 1, DARK = 2;

    /** True when the resolved theme is dark; set in {@link #init}. */
    public static boolean dark = false;

    /** The user's stored preference (AUTO, LIGHT or DARK). */
    public static int mode = LIGHT;

    /** Gradient pairs picked per name by {@link #palette}. */
    private static final int[][] PALETTE = {
            {0xFF7C5CFF, 0xFF4F8BFF}, {0xFFFF6B9D, 0xFFFF9A5C}, {0xFF14B8A6, 0xFF22D3EE},
            {0xFFF59E0B, 0xFFEF4444}, {0xFF8B5CF6, 0xFFEC4899}, {0xFF10B981, 0xFF84CC16},
            {0xFF3B82F6, 0xFF06B6D4}, {0xFFEF4444, 0xFFF97316}};

    /** Read the saved preference, defaulting to LIGHT. */
    public static int savedMode(Context ctx) {
        // Uses the same preferences file and key that setMode writes. With nothing stored this
        // returns LIGHT, so AUTO applies only after it has been saved explicitly.
        return ctx.getSharedPreferences("zchat_ui", Context.MODE_PRIVATE).getInt("theme", LIGHT);
    }

    /** Resolve the active theme and apply it to the palette below. */
    public static void init(Context ctx) {
        // Reloaded on every init, so a value saved by setMode is picked up the next time init
        // runs.
        mode = savedMode(ctx);
        // Keeps only the night bits of uiMode and compares them with UI_MODE_NIGHT_YES; an
        // undefined or "no" night state counts as light.
        boolean night = (ctx.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Worked cases: DARK gives dark; AUTO with system night gives dark; AUTO by day gives
        // light; LIGHT ignores the system setting.
        dark = mode == DARK || (mode == AUTO && night);
        // Both branches assign the same sixteen fields, so after init none keeps the default of 0,
        // which as ARGB is fully transparent.
        if (dark) {
            BG = 0xFF0B1220;
            SURFACE = 0xFF141E33;     // cards
            ELEV = 0xFF1B2740;
            LINE = 0xFF26324A;
            ACCENT = 0xFF2563EB;
            ACCENT2 = 0xFF1D4ED8;
            ACCENT_TEXT = 0xFF7AA7FF; // accent for text/icons
            ACCENT_SOFT = 0xFF16264A;
            ON_ACCENT = 0xFFFFFFFF;   // white on the accent fills
            TEXT = 0xFFE6EAF2;
            DIM = 0xFF94A3B8;
            SUCCESS = 0xFF34D399;
            ERROR = 0xFFF87171;
            BADGE = 0xFFEF4444;
            AMBER = 0xFFFBBF24;
            HINT = 0xFF8FA0B8;
        } else {
            BG = 0xFFF8FAFC;
            SURFACE = 0xFFFFFFFF;     // cards
            ELEV = 0xFFEAF0F7;
            LINE = 0xFFE2E8F0;
            ACCENT = 0xFF1A56DB;
            ACCENT2 = 0xFF1241A0;
            ACCENT_TEXT = 0xFF1A56DB; // accent for text/icons
            ACCENT_SOFT = 0xFFE8F0FE;
            ON_ACCENT = 0xFFFFFFFF;
            TEXT = 0xFF0F172A;        // near-black
            DIM = 0xFF64748B;         // secondary
            SUCCESS = 0xFF10B981;
            ERROR = 0xFFEF4444;
            BADGE = 0xFFEF4444;
            AMBER = 0xFFF59E0B;
            HINT = 0xFFB0BCCC;
        }
    }

    /** Persist a new preference. */
    public static void setMode(Context ctx, int m) {
        // apply() writes in the background and changes neither mode nor dark in memory; call init
        // and rebuild views to see the new theme.
        ctx.getSharedPreferences("zchat_ui", Context.MODE_PRIVATE).edit().putInt("theme", m).apply();
    }

    /**
     * Mutable palette assigned by init; the helpers below read these at call time rather than
     * caching them.
     */
    public static int BG, SURFACE, ELEV, LINE;
    public static int ACCENT, ACCENT2, ACCENT_TEXT, ACCENT_SOFT, ON_ACCENT;
    public static int TEXT, DIM, SUCCESS, ERROR, BADGE, AMBER, HINT;

    /**
     * Converts density-independent pixels to pixels by delegating to Icons.dp, so the whole UI
     * shares one conversion.
     */
    public static int dp(Context c, int v) { return Icons.dp(c, v); }

    public static LinearLayout.LayoutParams lp(Context c, int w, int h) {
        // Non-negative sizes are dp and get converted; negative ones pass through as raw layout
        // constants, e.g. lp(c, -1, -2) gives MATCH_PARENT by WRAP_CONTENT, while lp(c, 52, 52)
        // gives 52dp square.
        int W = w >= 0 ? dp(c, w) : w, H = h >= 0 ? dp(c, h) : h;
        return new LinearLayout.LayoutParams(W, H);
    }

    public static LinearLayout.LayoutParams lp(Context c, int w, int h, int topDp, int bottomDp) {
        LinearLayout.LayoutParams p = lp(c, w, h);
        // Only the vertical margins are set, in dp; the start and end margins stay at 0.
        p.topMargin = dp(c, topDp);
        p.bottomMargin = dp(c, bottomDp);
        return p;
    }

    public static GradientDrawable box(Context c, int color, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        // The fill color is passed through Theme.bg before use, like every fill and stroke color
        // in this class.
        g.setColor(Theme.bg(color));
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    public static GradientDrawable boxStroke(Context c, int color, int radiusDp) {
        GradientDrawable g = box(c, color, radiusDp);
        // A fixed 1dp stroke in the current LINE color.
        g.setStroke(dp(c, 1), Theme.bg(LINE));
        return g;
    }

    public static GradientDrawable boxStroke(Context c, int color, int radiusDp, int stroke, int strokeW) {
        GradientDrawable g = box(c, color, radiusDp);
        // Here the caller picks the stroke color and its width in dp.
        g.setStroke(dp(c, strokeW), Theme.bg(stroke));
        return g;
    }

    public static GradientDrawable oval(int color) {
        // No size is set, so the oval fills whatever bounds the view gives the drawable.
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(Theme.bg(color));
        return g;
    }

    public static GradientDrawable grad(Context c, int a, int b, int radiusDp) {
        // A diagonal gradient from a at the top-left corner to b at the bottom-right.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Theme.bg(a), Theme.bg(b)});
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    public static GradientDrawable gradOval(int a, int b) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Theme.bg(a), Theme.bg(b)});
        g.setShape(GradientDrawable.OVAL);
        return g;
    }

    public static GradientDrawable brand(Context c, int radiusDp) {
        // Uses the accent pair as it stands at call time, so it follows whichever theme init last
        // applied.
        return grad(c, ACCENT, ACCENT2, radiusDp);
    }

    /** Chat bubble: mine = brand gradient, theirs = surface card. Tail corner on the sender's side. */
    public static GradientDrawable bubble(Context c, boolean mine, boolean tailSide) {
        // Only the sender's own bubble is a gradient; the other side is a flat surface with a 1dp
        // LINE stroke, set just below.
        GradientDrawable g;
        if (mine) g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Theme.bg(ACCENT), Theme.bg(ACCENT2)});
        else g = new GradientDrawable();
        if (!mine) {
            g.setColor(Theme.bg(SURFACE));
            g.setStroke(dp(c, 1), Theme.bg(LINE));
        }
        // Radii come in x,y pairs ordered top-left, top-right, bottom-right, bottom-left. With
        // tailSide true, the bubble of mine gets a 4dp bottom-right corner and the other side a
        // 4dp bottom-left; all other corners are 16dp. These are physical sides and are not
        // mirrored for RTL.
        float big = dp(c, 16), small = dp(c, 4);
        g.setCornerRadii(mine
                ? new float[]{big, big, big, big, tailSide ? small : big, tailSide ? small : big, big, big}
                : new float[]{big, big, big, big, big, big, tailSide ? small : big, tailSide ? small : big});
        return g;
    }

    /** A stable gradient pair for a name; null maps to the first pair. */
    public static int[] palette(String s) {
        // The index is the hash magnitude modulo the eight pairs, so a given name always lands on
        // the same pair; for example, a magnitude of 13 gives 13 % 8 = 5, the sixth pair.
        int h = s == null ? 0 : Math.abs(s.hashCode());
        return PALETTE[h % PALETTE.length];
    }

    /* ── Palette-neutral ripple / press states ── */

    /** A touch ripple over {@code content}, tinted with the current text color. */
    public static void tap(View v, Drawable content, Drawable mask) {
        // A view only enters the pressed state that drives the ripple if it is clickable, even
        // before any listener is attached.
        v.setClickable(true);
        // Keeps the RGB bits of TEXT and sets the alpha byte to 0x22, giving a faint ripple that
        // contrasts with either theme.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf((TEXT & 0x00ffffff) | 0x22000000),
                content, mask));
    }

    /** Cheap, consistent press feedback for custom-drawn controls that keep their own background. */
    public static void press(View v) {
        // Replaces any touch listener already on the view; a view holds only one.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent e) {
                switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The press shrinks to 96% over 90ms, and release or cancel restores full size
                    // over 150ms, so an aborted touch never leaves the view shrunk.
                    view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                    break;
                }
                return false;                 // let onClick still fire
            }
        });
    }

    /**
     * setTextSize with a plain number uses sp units, and the color goes through Theme.fg.
     */
    public static android.widget.TextView text(Context c, String s, int sp, int color, boolean bold) {
        android.widget.TextView t = new android.widget.TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Theme.fg(color));
        t.setTypeface(bold ? Fonts.bold : Fonts.regular);
        return t;
    }

    /** {@link #text} resolving a string resource first. */
    public static android.widget.TextView text(Context c, int res, int sp, int color, boolean bold) {
        // Resolves the string once, when the view is built; a later locale change does not update
        // it.
        return text(c, c.getString(res), sp, color, bold);
    }

    /** Anchor a TextView to the start (right in RTL, left in LTR). */
    public static android.widget.TextView start(android.widget.TextView t) {
        // Sets both alignment and gravity. Gravity keeps its vertical bits and replaces the
        // horizontal ones, e.g. CENTER becomes CENTER_VERTICAL | START.
        t.setTextAlignment(android.view.View.TEXT_ALIGNMENT_VIEW_START);
        t.setGravity((t.getGravity() & android.view.Gravity.VERTICAL_GRAVITY_MASK)
                | android.view.Gravity.START);
        return t;
    }

    /** Lock a TextView to centre explicitly. */
    public static android.widget.TextView center(android.widget.TextView t) {
        t.setTextAlignment(android.view.View.TEXT_ALIGNMENT_CENTER);
        // Unlike start, this overwrites both axes of gravity.
        t.setGravity(android.view.Gravity.CENTER);
        return t;
    }

    /** Force a string to render LTR inside an RTL layout (Unicode LRI isolate). */
    public static String ltr(String s) {
        // U+2066 opens a left-to-right isolate and U+2069 closes it, so the text inside is laid
        // out LTR without reordering the surrounding text.
        return "\u2066" + s + "\u2069";
    }

    /** App-name wordmark — the name in the given foreground, a final dot in AMBER. */
    public static android.widget.TextView brandText(Context c, int sp, int color) {
        String name = c.getString(R.string.app_name);
        // A dot is appended to the app name, and the span below covers only that final character,
        // from end - 1 to end.
        android.text.SpannableString s = new android.text.SpannableString(name + ".");
        int end = s.length();
        // AMBER is applied directly to the span, while the rest of the text takes the color given
        // by Theme.fg.
        s.setSpan(new android.text.style.ForegroundColorSpan(AMBER), end - 1, end,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        android.widget.TextView t = new android.widget.TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Theme.fg(color));
        t.setTypeface(Fonts.bold);
        // Dropping the font padding keeps the wordmark tight against the surrounding layout.
        t.setIncludeFontPadding(false);
        return t;
    }

    /* ── Buttons ── */

    public static LinearLayout primary(Context c, String icon, String label) {
        // The background argument here is 0 because the line below replaces the background with a
        // ripple over a 10dp brand gradient.
        LinearLayout b = Icons.button(c, icon, label, 0, ON_ACCENT);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), brand(c, 10), null));
        press(b);
        return b;
    }

    public static LinearLayout secondary(Context c, String icon, String label, int fg) {
        // The ripple is tinted from fg with alpha 0x22, over a 12dp SURFACE box with the 1dp LINE
        // stroke.
        LinearLayout b = Icons.button(c, icon, label, SURFACE, fg);
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf((fg & 0x00ffffff) | 0x22000000), boxStroke(c, SURFACE, 12), null));
        press(b);
        return b;
    }

    /** A 24dp icon centred on a round, tappable surface. */
    public static FrameLayout roundIcon(Context c, String icon, int bg, int iconColor) {
        FrameLayout f = new FrameLayout(c);
        // Opaque oval mask keeps the ripple round.
        tap(f, oval(bg), oval(0xFF000000));
        // The icon is a fixed 24dp and centered; the outer size comes from whatever layout params
        // the caller supplies.
        f.addView(Icons.image(c, icon, iconColor, 24),
                new FrameLayout.LayoutParams(dp(c, 24), dp(c, 24), android.view.Gravity.CENTER));
        press(f);
        return f;
    }

    public static FrameLayout badge(Context c, String icon, Drawable bg, int fg, int box, int art) {
        // box is the outer square and art the icon size, both in dp.
        FrameLayout b = new FrameLayout(c);
        android.widget.ImageView iv = Icons.image(c, icon, fg, art);
        b.setBackground(bg);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(dp(c, art), dp(c, art),
                Gravity.CENTER);
        b.addView(iv, ip);
        // These LinearLayout params apply only if the caller adds the badge without its own
        // params; state passes its own.
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(c, box), dp(c, box)));
        return b;
    }

    /** A centred spinner tinted with the accent text color. */
    public static View loading(Context c) {
        // The 160dp minimum height keeps the 40dp spinner from collapsing the area while content
        // loads.
        FrameLayout f = new FrameLayout(c);
        android.widget.ProgressBar pb = new android.widget.ProgressBar(c);
        pb.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(ACCENT_TEXT));
        f.addView(pb, new FrameLayout.LayoutParams(dp(c, 40), dp(c, 40), Gravity.CENTER));
        f.setMinimumHeight(dp(c, 160));
        return f;
    }

    /** Placeholder rows that pulse while a list loads. */
    public static View skeleton(Context c, int rows) {
        // Each row imitates a list item: a 52dp circle plus two rounded bars in the ELEV color.
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < rows; i++) {
            LinearLayout r = new LinearLayout(c);
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
            android.view.View av = new android.view.View(c);
            av.setBackground(oval(ELEV));
            r.addView(av, lp(c, 52, 52));
            LinearLayout txt = new LinearLayout(c);
            txt.setOrientation(LinearLayout.VERTICAL);
            android.view.View l1 = new android.view.View(c); l1.setBackground(box(c, ELEV, 8));
            android.view.View l2 = new android.view.View(c); l2.setBackground(box(c, ELEV, 8));
            // Bar widths vary by row so the rows don't look identical: the first cycles 140, 120,
            // 100dp, and the second alternates 200 and 160dp. Row i = 4 gets 120dp (4 % 3 = 1) and
            // 200dp (4 % 2 = 0).
            txt.addView(l1, lp(c, 140 - (i % 3) * 20, 14, 0, 8));
            txt.addView(l2, lp(c, 200 - (i % 2) * 40, 12, 0, 0));
            // Zero width with weight 1 lets the text column take all the width left after the
            // circle.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1f);
            tp.setMarginStart(dp(c, 12));
            r.addView(txt, tp);
            col.addView(r, lp(c, -1, -2));
        }
        // The whole column fades between full and 45% alpha, reversing every 800ms with no end.
        final android.animation.ObjectAnimator pulse =
                android.animation.ObjectAnimator.ofFloat(col, android.view.View.ALPHA, 1f, 0.45f);
        pulse.setDuration(800);
        pulse.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        pulse.setRepeatMode(android.animation.ValueAnimator.REVERSE);
        // The infinite animator runs only while attached: it starts on attach and is cancelled on
        // detach, so it never starts for a view that is never shown.
        col.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(android.view.View v) { pulse.start(); }
            @Override public void onViewDetachedFromWindow(android.view.View v) { pulse.cancel(); }
        });
        return col;
    }

    /** A friendly empty/error state: icon, message, optional retry. */
    public static View state(Context c, String icon, String message, android.view.View.OnClickListener retry) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(c, 32), dp(c, 48), dp(c, 32), dp(c, 32));
        FrameLayout tile = badge(c, icon,
                gradOval((ACCENT & 0x00FFFFFF) | 0x55000000, (ACCENT2 & 0x00FFFFFF) | 0x33000000), ACCENT_TEXT, 96, 44);
        // These params override the ones badge set and add 16dp below the tile.
        LinearLayout.LayoutParams tp = lp(c, 96, 96, 0, 16);
        tp.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(tile, tp);
        android.widget.TextView t = text(c, message, 14, DIM, false);
        t.setGravity(Gravity.CENTER);
        col.addView(t, lp(c, -1, -2, 0, 16));
        // A null listener means a plain message with no retry button.
        if (retry != null) {
            LinearLayout b = secondary(c, "ic_refresh", c.getString(R.string.retry), ACCENT_TEXT);
            b.setOnClickListener(retry);
            col.addView(b, lp(c, -2, -2));
        }
        return col;
    }

    /** Brief fade-in from fully transparent. */
    public static void fadeIn(View v) {
        // Alpha is zeroed first, so the view is hidden right away even before the 200ms animation
        // starts.
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(200).start();
    }

    /** A decorative translucent-circle background for branded headers. */
    public static final class Deco extends View {
        /**
         * One paint is reused, and only its color changes between the three circles.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Deco(Context c) { super(c); }
        @Override protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            // Positions scale with width and height and radii with height alone, so circles
            // reaching past the edges are clipped to the view's bounds. Each is white at a
            // different low alpha.
            p.setColor(0x22FFFFFF); cv.drawCircle(w * 0.88f, h * 0.15f, h * 0.55f, p);
            p.setColor(0x18FFFFFF); cv.drawCircle(w * 0.08f, h * 0.95f, h * 0.7f, p);
            p.setColor(0x14FFFFFF); cv.drawCircle(w * 0.55f, h * 1.05f, h * 0.35f, p);
        }
    }

    /**
     * A labelled text field: a small icon + label above a rounded box
     * holding the EditText (and an eye toggle for password fields).
     */
    public static final class Field extends LinearLayout {
        /**
         * et is exposed so callers can read and configure the input; box is the framed row holding
         * et and, for passwords, the eye toggle.
         */
        public final EditText et;
        final Context cx;
        final LinearLayout box;

        public Field(Context context, String icon, int label, int hint, int inputType) {
            // A resource id of 0 means none: a label of 0 becomes null, which drops the header,
            // and a hint of 0 becomes an empty hint.
            this(context, icon, label == 0 ? null : context.getString(label),
                    hint == 0 ? "" : context.getString(hint), inputType);
        }

        public Field(Context context, String icon, String label, String hint, int inputType) {
            super(context);
            cx = context;
            setOrientation(VERTICAL);

            // The icon appears only in this header, so with a null label the icon argument goes
            // unused.
            if (label != null) {
                LinearLayout head = new LinearLayout(context);
                head.setOrientation(HORIZONTAL);
                head.setGravity(Gravity.CENTER_VERTICAL);
                android.widget.ImageView iv = Icons.image(context, icon, ACCENT, 14);
                head.addView(iv);
                android.widget.TextView lbl = text(context, label, 12, TEXT, true);
                lbl.setPaddingRelative(dp(context, 6), 0, 0, 0);
                head.addView(lbl);
                addView(head, lp(context, -1, -2, 0, 6));
            }

            box = new LinearLayout(context);
            box.setOrientation(HORIZONTAL);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setMinimumHeight(dp(context, 48));
            box.setPaddingRelative(dp(context, 14), 0, dp(context, 6), 0);
            // The unfocused frame is drawn first; the focus listener below swaps it on later
            // changes.
            box.setBackground(frame(false));

            et = new EditText(context);
            et.setBackground(null);
            et.setHint(hint);
            et.setHintTextColor(Theme.fg(HINT));
            et.setTextColor(Theme.fg(TEXT));
            et.setTextSize(14);
            et.setInputType(inputType);
            et.setTypeface(Fonts.regular);
            et.setPadding(0, dp(context, 12), dp(context, 8), dp(context, 12));
            box.addView(et, new LayoutParams(0, -2, 1f));

            // Only the plain text password variation gets the eye; for example, TYPE_CLASS_TEXT |
            // TYPE_TEXT_VARIATION_PASSWORD matches, but number or web password variations do not.
            boolean isPwd = (inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            if (isPwd) {
                // A one-element array, because the click lambda can only capture effectively final
                // locals.
                final boolean[] shown = {false};
                final FrameLayout eye = roundIcon(context, "ic_eye", 0, DIM);
                eye.setContentDescription(context.getString(R.string.hint_show));
                eye.setOnClickListener(v -> {
                    shown[0] = !shown[0];
                    // The new type is rebuilt from TYPE_CLASS_TEXT alone, so any other flags in
                    // the constructor's inputType are not carried over.
                    et.setInputType(InputType.TYPE_CLASS_TEXT
                            | (shown[0] ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                        : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    // The typeface is set again because changing the input type can reset it, and
                    // the selection moves the cursor to the end of the text.
                    et.setTypeface(Fonts.regular);
                    et.setSelection(et.getText().length());
                    ((android.widget.ImageView) eye.getChildAt(0)).setImageDrawable(Icons.get(cx,
                            shown[0] ? "ic_eye_off" : "ic_eye", DIM, 24));
                });
                // The icon swap above uses getChildAt(0), which relies on roundIcon adding its
                // image as the first child.
                box.addView(eye, new LayoutParams(dp(context, 44), dp(context, 44)));
            }

            // Focus alone chooses the frame, filled with SURFACE and stroked with ACCENT when
            // focused, or with BG and LINE otherwise.
            et.setOnFocusChangeListener((v, has) -> box.setBackground(frame(has)));
            addView(box, lp(context, -1, -2));
        }

        final GradientDrawable frame(boolean focused) {
            GradientDrawable g = box(cx, focused ? SURFACE : BG, 10);
            float density = cx.getResources().getDisplayMetrics().density;
            // The stroke is 1.5dp rounded to whole pixels, with a 1px floor: density 2 gives 3px,
            // and density 0.75 gives round(1.125) = 1.
            g.setStroke(Math.max(1, Math.round(1.5f * density)), Theme.bg(focused ? ACCENT : LINE));
            return g;
        }
    }

    /** A tappable & seekable bar: pass track/fill colors and whether to draw a thumb. */
    public static final class Bar extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * prog is kept within 0..1 by setProgress; track and fill are drawn as given, without
         * Theme.bg.
         */
        private float prog = 0f;
        private final int track, fill;
        private Seek seek;
        private boolean thumb;

        public Bar(Context c, int track, int fill, boolean withThumb) {
            super(c);
            this.track = track; this.fill = fill; this.thumb = withThumb;
        }

        public void setSeek(Seek s) { this.seek = s; }
        /**
         * Clamps before redrawing, e.g. 1.3 becomes 1 and -0.2 becomes 0.
         */
        public void setProgress(float v) { prog = Math.max(0, Math.min(1, v)); invalidate(); }

        private boolean rtl() { return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL; }

        @Override protected void onDraw(Canvas c) {
            // The bar is 4dp thick and centered vertically. With a thumb, 6dp is reserved at each
            // end so the 6dp-radius circle isn't clipped. At width 200px with a 12px pad, end is
            // 188, usable is 176, and prog 0.5 puts endFill at 12 + 88 = 100.
            float cy = getHeight() / 2f;
            float r = dp(getContext(), 4) / 2f;
            float pad = thumb ? dp(getContext(), 6) : 0;
            float end = getWidth() - pad;
            float usable = end - pad;
            float endFill = pad + prog * usable;

            p.setColor(track);
            c.drawRoundRect(pad, cy - r, end, cy + r, r, r, p);

            p.setColor(fill);
            if (rtl()) {
                // Fill grows from the right edge; the thumb sits at its left end.
                float fillStart = end - prog * usable;
                c.drawRoundRect(fillStart, cy - r, end, cy + r, r, r, p);
                if (thumb) c.drawCircle(fillStart, cy, dp(getContext(), 6), p);
            } else {
                c.drawRoundRect(pad, cy - r, endFill, cy + r, r, r, p);
                if (thumb) c.drawCircle(endFill, cy, dp(getContext(), 6), p);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Without a Seek listener the bar ignores touches and returns false, letting them
            // reach views below.
            if (seek == null) return false;
            float pad = thumb ? dp(getContext(), 6) : 0;
            // The floor of 1 avoids dividing by zero when the view is narrower than its padding.
            float usable = Math.max(1, getWidth() - pad * 2f);
            // Maps x to a fraction of the usable span, flipped for RTL, then clamped; with pad 12
            // and usable 176, x = 100 gives 0.5 in LTR and 0.5 in RTL.
            float v = (e.getX() - pad) / usable;
            if (rtl()) v = 1f - v;
            v = Math.max(0, Math.min(1, v));
            switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Stops a scrolling parent from taking over the drag once it has started on the
                // bar.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // Dragging only redraws the bar; the listener hears the value once, on release.
                setProgress(v);
                return true;
            case MotionEvent.ACTION_UP:
                seek.to(v);
                return true;
            // The touch is consumed but the listener is not called, so a cancelled drag reports
            // nothing.
            case MotionEvent.ACTION_CANCEL:
                return true;
            default: return false;
            }
        }

        /**
         * Receives the released position as a fraction from 0 to 1, already corrected for RTL.
         */
        public interface Seek { void to(float fraction); }
    }
}
