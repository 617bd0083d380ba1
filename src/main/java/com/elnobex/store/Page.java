package com.elnobex.store;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The shared shell for sub-pages: a {@link SettingsHubView#header} with a back
 * arrow, a scrollable body, the {@link ShopUI.Origin} contract and a default
 * back that delegates to {@link MainActivity#goBack}.
 */
public abstract class Page extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {

    protected final MainActivity a;
    protected final LinearLayout content;

    /**
     * Subclasses fill content after this constructor returns, so it must already exist when
     * super() completes.
     */
    protected Page(MainActivity activity, String title) {
        super(activity);
        this.a = activity;
        setBackgroundColor(UI.BG);

        LinearLayout shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        // Both dimensions -1 (match parent) make the shell fill the page.
        addView(shell, new LayoutParams(-1, -1));

        shell.addView(SettingsHubView.header(activity, title, new Runnable() {
            @Override public void run() { onBack(); }
        }), new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(UI.dp(activity, 16), UI.dp(activity, 18),
                UI.dp(activity, 16), UI.dp(activity, 30));
        scroll.addView(content, new LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll all height left under the header, so only the
        // body scrolls.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /** Passed to {@link MainActivity#goBack} on back. Null by default; override to change. */
    protected Runnable fallback() { return null; }

    /** A fresh copy of this page, shown again by {@link #origin()}. */
    protected abstract Page recreate();

    /**
     * Always returns true, so back is always consumed here.
     */
    @Override public boolean onBack() {
        a.goBack(fallback());
        return true;
    }

    /**
     * Each run builds a fresh page through recreate(), never reusing this instance.
     */
    @Override public Runnable origin() {
        return new Runnable() {
            @Override public void run() { a.showPage(recreate()); }
        };
    }
}
