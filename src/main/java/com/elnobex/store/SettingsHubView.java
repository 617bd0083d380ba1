/*
 * Builds a full-screen settings hub with a header and a scrollable column of three tappable rows,
 * each opening another settings page through the activity. Each row hands that page a Runnable
 * from origin(), which rebuilds this hub with the same back target so the page can return here.
 * The back target stays fixed for the life of the view, and a null target sends the user home
 * instead. The static helpers header, cardIcon and link are package-visible so the other settings
 * pages can reuse the same look.
 */
package com.elnobex.store;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Settings hub: a list linking to the two settings sub-pages, App settings and
 * Privacy & security. Returns to where it was opened from.
 */
public final class SettingsHubView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {
    private final MainActivity activity;
    /**
     * May be null, in which case onBack falls back to the home screen.
     */
    private final Runnable back;

    public SettingsHubView(final MainActivity a, Runnable backTo) {
        super(a);
        this.activity = a;
        this.back = backTo;
        setBackgroundColor(UI.BG);

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        // The header's back arrow goes through onBack so it behaves exactly like the system back
        // action.
        root.addView(header(a, "الإعدادات", new Runnable() { @Override public void run() { onBack(); } }),
                new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UI.dp(a, 16), UI.dp(a, 18), UI.dp(a, 16), UI.dp(a, 30));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the scroll area take all space left under the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Captured once and shared by all three rows; running it builds a fresh hub rather than
        // reusing this instance.
        final Runnable me = origin();
        body.addView(link(a, "ic_gear", 0xFF2563EB, 0xFFEFF6FF, "إعدادات التطبيق",
                new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { activity.showAppSettings(me); }
        }), UI.lp(a, -1, -2, 0, 12));
        body.addView(link(a, "ic_shield", 0xFF7C3AED, 0xFFF5F3FF, "الحماية والأمان",
                new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { activity.showSecurity(me); }
        }), UI.lp(a, -1, -2, 0, 12));
        body.addView(link(a, "ic_person", 0xFF0891B2, 0xFFECFEFF, "إعدادات الحساب",
                new android.view.View.OnClickListener() {
            // The last row gets no bottom margin, while the two rows above it get 12.
            @Override public void onClick(android.view.View v) { activity.showProfileSettings(me); }
        }), UI.lp(a, -1, -2, 0, 0));
    }

    /** The shared topbar from {@link ShopUI}, kept exposed for the other settings sub-pages. */
    static View header(MainActivity a, String title, Runnable back) { return ShopUI.header(a, title, back, null); }

    /** A tinted round icon badge used by the setting rows. */
    static View cardIcon(MainActivity a, String icon) {
        FrameLayout b = new FrameLayout(a);
        b.setBackground(UI.oval(0xFFF1F5F9));
        // The 18-unit icon sits centred in a 34dp neutral circle; colours are fixed, unlike link's
        // per-row tint.
        b.addView(Icons.image(a, icon, 0xFF475569, 18), new FrameLayout.LayoutParams(UI.dp(a, 18), UI.dp(a, 18), Gravity.CENTER));
        b.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(a, 34), UI.dp(a, 34)));
        return b;
    }

    /** A full-width hub row: icon badge + label + chevron. */
    static View link(MainActivity a, String icon, int fg, int bg, String label, android.view.View.OnClickListener click) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(UI.dp(a, 14), UI.dp(a, 14), UI.dp(a, 14), UI.dp(a, 14));
        row.setBackground(UI.boxStroke(a, 0xFFFFFFFF, 18));
        row.setElevation(UI.dp(a, 1));
        FrameLayout badge = new FrameLayout(a);
        badge.setBackground(UI.box(a, bg, 14));
        badge.addView(Icons.image(a, icon, fg, 24), new FrameLayout.LayoutParams(UI.dp(a, 24), UI.dp(a, 24), Gravity.CENTER));
        LinearLayout.LayoutParams bLp = UI.lp(a, 48, 48); bLp.setMarginEnd(UI.dp(a, 14));
        row.addView(badge, bLp);
        row.addView(UI.text(a, label, 15, UI.TEXT, true), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(Icons.image(a, "ic_chevron_left", 0xFF94A3B8, 22), UI.lp(a, 22, 22));
        row.setOnClickListener(click);
        UI.press(row);
        return row;
    }

    /**
     * Always returns true, so the back event is consumed here whichever branch runs.
     */
    @Override public boolean onBack() { if (back != null) back.run(); else activity.showHome(); return true; }
    /**
     * Copies back into a final local so the anonymous Runnable can capture it.
     */
    @Override public Runnable origin() { final Runnable b = back; return new Runnable() {
        @Override public void run() { activity.showSettings(b); }
    }; }
}
