package com.elnobex.store;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The shared Zex mark shown as a footer strip (points model and animation live in
 * {@link ZexBadge}). Tapping it opens the Zex site.
 */
public final class Zex {

    /** Site opened when the footer is tapped. */
    public static final String SITE = "https://footer-site.example";

    /** Mark height in dp. */
    public static final int HEIGHT_DP = 28;

    /**
     * Holds only static members and is never instantiated.
     */
    private Zex() {}

    /** Build the footer strip. */
    public static Footer footer(MainActivity activity, int backdrop) {
        return new Footer(activity, backdrop);
    }

    /**
     * The 48dp minimum height keeps the strip a full-size touch target even though the mark itself
     * is only 28dp tall.
     */
    public static final class Footer extends LinearLayout {

        private final ZexBadge badge;

        Footer(MainActivity activity, int backdrop) {
            super(activity);
            setGravity(Gravity.CENTER);
            setMinimumHeight(UI.dp(activity, 48));
            setPadding(UI.dp(activity, 16), 0, UI.dp(activity, 16), 0);

            badge = new ZexBadge(activity, HEIGHT_DP, backdrop,
                    UI.DIM,
                    UI.TEXT,
                    // accent color differs on the dark theme
                    UI.dark ? UI.ACCENT_TEXT : UI.ACCENT,
                    UI.ACCENT2);
            addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Supplies the pressed-state feedback for the whole strip.
            UI.tap(this, null, UI.box(activity, 0xFF000000, 12));
            // Spoken label for accessibility services, since the strip carries no text of its own.
            setContentDescription(activity.getString(R.string.zex_site));

            Runnable open = new Runnable() {
                @Override public void run() {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE)));
                    } catch (ActivityNotFoundException e) {
                        activity.toast(SITE);
                    }
                }
            };
            setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { open.run(); } });
        }

        /** Starts the badge animation; {@link #done()} settles it. */
        public void play(long delayMs) { badge.play(delayMs); }

        /** Settles the badge at full progress. */
        public void done() { badge.setProgress(1f); }
    }
}
