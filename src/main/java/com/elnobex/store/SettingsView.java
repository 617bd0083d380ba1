/*
 * Builds the app settings page with three cards: a light, dark or automatic theme selector, an app
 * font spinner, and a notification sound picker. Theme and font changes go through setTheme and
 * setFont, which return early if nothing changed. Otherwise they store the new choice and call
 * activity.applyAppearance with this page's back target. The sound card is the only part rebuilt
 * in place: buildSounds clears and refills it after each pick. origin() reopens this page with the
 * same back target, matching the hub's pattern.
 */
package com.elnobex.store;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * App settings sub-page: appearance (theme) and app font. Returns to where it was opened from.
 */
public final class SettingsView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {
    private static final int BLUE = 0xFF2563EB;
    private final MainActivity activity;
    private final Runnable back;
    /**
     * Kept as a field so buildSounds can clear and refill the same card after every sound pick.
     */
    private LinearLayout soundCard;

    public SettingsView(final MainActivity a, Runnable backTo) {
        super(a);
        this.activity = a;
        this.back = backTo;
        setBackgroundColor(UI.BG);

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        root.addView(SettingsHubView.header(a, "إعدادات التطبيق", new Runnable() { @Override public void run() { onBack(); } }),
                new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(a);
        // Lets the body stretch to the viewport height when the cards are shorter than the screen.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UI.dp(a, 16), UI.dp(a, 18), UI.dp(a, 16), UI.dp(a, 30));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Theme: light / dark / automatic.
        LinearLayout c = ShopUI.card(a);
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(UI.dp(a, 48));
        LinearLayout.LayoutParams iLp = UI.lp(a, 34, 34); iLp.setMarginEnd(UI.dp(a, 10));
        row.addView(SettingsHubView.cardIcon(a, "ic_dark_mode"), iLp);
        // The segment row is forced left-to-right, so the order stays light, dark, automatic even
        // in a right-to-left layout.
        LinearLayout seg = row();
        // Read once while building. The highlighted option and the white icon on it come from this
        // value, so a change shows only after applyAppearance.
        int mode = UI.mode;
        seg.addView(opt(Icons.image(a, "ic_sun", mode == UI.LIGHT ? 0xFFFFFFFF : 0xFFD97706, 22), "فاتح", mode == UI.LIGHT, 0xFFD97706, new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { setTheme(UI.LIGHT); }
        }), cell());
        seg.addView(opt(Icons.image(a, "ic_dark_mode", mode == UI.DARK ? 0xFFFFFFFF : 0xFF4F46E5, 22), "داكن", mode == UI.DARK, 0xFF4F46E5, new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { setTheme(UI.DARK); }
        }), cell());
        seg.addView(opt(Icons.image(a, "ic_theme_auto", mode == UI.AUTO ? 0xFFFFFFFF : 0xFF475569, 22), "تلقائي", mode == UI.AUTO, 0xFF475569, new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { setTheme(UI.AUTO); }
        }), cell());
        row.addView(seg, new LinearLayout.LayoutParams(0, -2, 1));
        c.addView(row, new LinearLayout.LayoutParams(-1, -2));
        body.addView(c, new LinearLayout.LayoutParams(-1, -2));

        // App font
        LinearLayout fcard = ShopUI.card(a);
        LinearLayout frow = new LinearLayout(a);
        frow.setGravity(Gravity.CENTER_VERTICAL);
        frow.setMinimumHeight(UI.dp(a, 48));
        LinearLayout.LayoutParams fiLp = UI.lp(a, 34, 34); fiLp.setMarginEnd(UI.dp(a, 10));
        frow.addView(SettingsHubView.cardIcon(a, "ic_font"), fiLp);
        // Tagged "keepfont" like the spinner and its item views, and given the bold app font.
        TextView fl = new TextView(a); fl.setTag("keepfont"); fl.setText("أنت تستعمل خط"); fl.setTextSize(14); fl.setTextColor(Theme.fg(0xFF0F172A)); fl.setTypeface(Fonts.bold);
        frow.addView(fl, new LinearLayout.LayoutParams(0, -2, 1));
        // Captured once. The listener skips positions equal to it, so the spinner's initial
        // selection callback does not re-apply the font already in use.
        final int cur = Fonts.choice(a);
        final Spinner sp = new Spinner(a);
        sp.setTag("keepfont");
        sp.setAdapter(new android.widget.ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, Fonts.NAMES) {
            // Used for both the closed spinner and each dropdown row, so every font name is drawn
            // in its own typeface. If Fonts.face returns null, the adapter's default typeface is
            // kept.
            private View style(int position, View v) {
                TextView tv = (TextView) v; tv.setTag("keepfont"); tv.setTextSize(15);
                tv.setPadding(UI.dp(a, 12), UI.dp(a, 10), UI.dp(a, 12), UI.dp(a, 10));
                tv.setTextColor(UI.dark ? 0xFFE6EAF2 : 0xFF0F172A);
                Typeface tf = Fonts.face(a, position, false); if (tf != null) tv.setTypeface(tf); return tv;
            }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return style(position, super.getView(position, convertView, parent)); }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) { return style(position, super.getDropDownView(position, convertView, parent)); }
        });
        // Passing false selects the current font without animating the change.
        sp.setSelection(cur, false);
        sp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) { if (pos != cur) setFont(pos); }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) { }
        });
        // A fixed 150dp width keeps long font names from squeezing the label.
        frow.addView(sp, new LinearLayout.LayoutParams(UI.dp(a, 150), -2));
        fcard.addView(frow, new LinearLayout.LayoutParams(-1, -2));
        body.addView(fcard, UI.lp(a, -1, -2, 14, 0));

        // Notification sound
        soundCard = ShopUI.card(a);
        body.addView(soundCard, UI.lp(a, -1, -2, 14, 0));
        buildSounds();

    }

    private LinearLayout row() { LinearLayout r = new LinearLayout(activity); r.setGravity(Gravity.CENTER); r.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR); return r; }
    /**
     * Equal weight gives the three options the same width, each 40dp tall with 4dp on both sides.
     */
    private LinearLayout.LayoutParams cell() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, UI.dp(activity, 40), 1f); p.leftMargin = UI.dp(activity, 4); p.rightMargin = UI.dp(activity, 4); return p; }
    private android.view.View opt(android.view.View inner, String label, boolean sel, int color, android.view.View.OnClickListener click) {
        FrameLayout b = new FrameLayout(activity);
        // The selected option is filled with its own colour; the others are white with a thin grey
        // stroke.
        b.setBackground(sel ? UI.box(activity, color, 16) : UI.boxStroke(activity, 0xFFFFFFFF, 16, 0xFFE2E8F0, 1));
        // A TextView fills the whole cell, while any other view, such as an icon, is centred at
        // 22dp. The label is used only as the content description.
        b.addView(inner, inner instanceof TextView ? new FrameLayout.LayoutParams(-1, -1) : new FrameLayout.LayoutParams(UI.dp(activity, 22), UI.dp(activity, 22), Gravity.CENTER));
        b.setContentDescription(label);
        b.setOnClickListener(click); UI.press(b); return b;
    }
    /**
     * Returns early if the mode is unchanged, so tapping the selected option does nothing.
     */
    private void setTheme(int v) { if (UI.mode == v) return; UI.setMode(activity, v); activity.applyAppearance(back); }

    /** Notification sound picker: silent, vibrate, or one of the available sound files. */
    private void buildSounds() {
        // Clearing first lets this run again after each pick without stacking duplicate rows.
        soundCard.removeAllViews();
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(UI.dp(activity, 48));
        LinearLayout.LayoutParams iLp = UI.lp(activity, 34, 34); iLp.setMarginEnd(UI.dp(activity, 10));
        row.addView(SettingsHubView.cardIcon(activity, "ic_bell"), iLp);
        row.addView(UI.text(activity, activity.getString(R.string.notif_sound_title), 14, 0xFF0F172A, true), new LinearLayout.LayoutParams(0, -2, 1));
        soundCard.addView(row, new LinearLayout.LayoutParams(-1, -2));

        String[] tones = NotifSound.labels(activity);
        final java.util.List<String> labels = new java.util.ArrayList<String>();
        final java.util.List<String> values = new java.util.ArrayList<String>();
        // labels and values are parallel lists. The first two entries are the "@silent" and
        // "@vibrate" markers, and each tone after them uses its label as its value.
        labels.add(activity.getString(R.string.notif_sound_silent)); values.add("@silent");
        labels.add(activity.getString(R.string.notif_sound_vibrate)); values.add("@vibrate");
        for (String t : tones) { labels.add(t); values.add(t); }
        // indexOf gives -1 when the stored choice is not in the list, and the clamp turns that
        // into 0. For example, a tone that is no longer available is shown as the silent entry.
        int idx = Math.max(0, values.indexOf(NotifSound.choice(activity)));
        final String curLabel = labels.get(idx);
        View.OnClickListener pick = new View.OnClickListener() {
            @Override public void onClick(View v) {
                Pickers.pick(activity, activity.getString(R.string.notif_sound_title), labels, curLabel, false, new Pickers.Cb() {
                    @Override public void on(String picked) {
                        // The picked label is mapped back to its value by position, and an unknown
                        // label is ignored. The choice is then saved and played, and the card is
                        // rebuilt so the box and curLabel show the new selection.
                        int i = labels.indexOf(picked); if (i < 0) return;
                        NotifSound.setChoice(activity, values.get(i));
                        NotifSound.preview(activity, values.get(i));
                        buildSounds();
                    }
                }, new Pickers.Preview() {
                    // Every entry except index 0, the silent one, offers a preview.
                    @Override public boolean has(String label) { return labels.indexOf(label) != 0; }
                    @Override public void play(String label) { int i = labels.indexOf(label); if (i >= 0) NotifSound.preview(activity, values.get(i)); }
                });
            }
        };
        // A null face keeps the regular font, and centred text is requested.
        soundCard.addView(selectBox(curLabel, pick, null, true), UI.lp(activity, -1, -2, 6, 0));
    }

    /** A select-like box: label plus a down arrow. */
    private View selectBox(String label, android.view.View.OnClickListener click, android.graphics.Typeface face, boolean centered) {
        LinearLayout b = new LinearLayout(activity);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPaddingRelative(UI.dp(activity, 14), UI.dp(activity, 11), UI.dp(activity, 12), UI.dp(activity, 11));
        b.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 16, 0xFFE2E8F0, 1));
        TextView t = new TextView(activity); t.setTextSize(15); t.setTypeface(Fonts.regular);
        if (face != null) { t.setTag("keepfont"); t.setTypeface(face); }
        t.setText(label); t.setTextColor(Theme.fg(0xFF0F172A));
        // With centred text, a 16dp spacer before the label offsets the arrow at the other end.
        if (centered) { t.setGravity(Gravity.CENTER); b.addView(new View(activity), new LinearLayout.LayoutParams(UI.dp(activity, 16), 1)); }
        b.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        // The up arrow turned 180 degrees serves as the down indicator.
        ImageView v = Icons.image(activity, "ic_arrow_up", BLUE, 16); v.setRotation(180f); b.addView(v);
        b.setOnClickListener(click); UI.press(b);
        return b;
    }
    /**
     * Compares against the stored choice, not the spinner's start value, before saving and
     * re-applying the appearance.
     */
    private void setFont(int index) { if (Fonts.choice(activity) == index) return; Fonts.setChoice(activity, index); activity.applyAppearance(back); }

    @Override public boolean onBack() { if (back != null) back.run(); else activity.showHome(); return true; }
    @Override public Runnable origin() { final Runnable b = back; return new Runnable() {
        @Override public void run() { activity.showAppSettings(b); }
    }; }
}
