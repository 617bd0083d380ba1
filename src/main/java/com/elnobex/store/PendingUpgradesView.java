/*
 * Shows the user's upgrade requests that are still under review, loaded from the upgrade info
 * endpoint. The constructor builds a top bar and a scrolling list, adds a loading placeholder, and
 * calls load. load passes pending_items to render only when ShopUI.ok accepts the response, and
 * passes null otherwise or after a failure. render shows one card per request, each with a receipt
 * thumbnail, the request's note, its time and its reference, or an empty state, and always ends
 * with a support band. The back Runnable from construction drives onBack and is reused by origin.
 */
package com.elnobex.store;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * طلبات الترقية المعلقة: pending upgrade requests
 * (GET /api/n/upgrade/info → pending_items[], each {ref, note, date, receipt,
 * receipt_pdf}). These rows are never tappable (no chevron, no detail).
 */
public final class PendingUpgradesView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {
    private final MainActivity activity;
    /**
     * May be null, and then onBack falls back to the home screen. origin passes it on so a rebuilt
     * screen keeps the same exit.
     */
    private final Runnable back;
    private final LinearLayout list;

    public PendingUpgradesView(final MainActivity activity, Runnable back) {
        super(activity);
        this.activity = activity;
        this.back = back;
        setBackgroundColor(Theme.bg(0xFFF1F5F9));

        LinearLayout shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        addView(shell, new LayoutParams(-1, -1));
        shell.addView(ShopUI.topBar(activity, "\u0627\u0644\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u0645\u0639\u0644\u0642\u0629",
                new Runnable() { @Override public void run() { onBack(); } }, null),
                new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(activity);
        // Emptied and refilled by every render; at first it holds only the loading placeholder.
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(UI.dp(activity, 16), UI.dp(activity, 16),
                UI.dp(activity, 16), UI.dp(activity, 28));
        scroll.addView(list, new LayoutParams(-1, -2));
        // Zero height with weight 1 gives the scroll view all the space below the top bar.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Remains visible until render runs, on either the success path or the failure path.
        list.addView(UI.loading(activity));
        load();
    }

    private void load() {
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.get("/api/n/upgrade/info"); }
        }, new Bg.Ok<JSONObject>() {
            // A response that ShopUI.ok rejects is rendered as the empty state, with no toast,
            // exactly like a response with no pending items.
            public void ok(JSONObject data) { render(ShopUI.ok(data) ? data.optJSONArray("pending_items") : null); }
        }, new Bg.Fail() {
            // The message is toasted, and render(null) then replaces the placeholder with the
            // empty state and the support band.
            public void fail(String message) { activity.toast(message); render(null); }
        });
    }

    private void render(JSONArray items) {
        // Clears the placeholder or earlier rows so that repeated renders do not accumulate.
        list.removeAllViews();
        // Null and empty arrays both lead to the empty-state message.
        if (items == null || items.length() == 0) {
            LinearLayout empty = new LinearLayout(activity);
            empty.setOrientation(LinearLayout.VERTICAL);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, UI.dp(activity, 50), 0, UI.dp(activity, 30));
            empty.addView(Icons.image(activity, "ic_clock", 0xFFCBD5E1, 48));
            empty.addView(UI.text(activity, "لا توجد طلبات ترقية معلقة", 14, 0xFF64748B, true),
                    UI.lp(activity, -2, -2, 8, 0));
            list.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        } else {
            for (int i = 0; i < items.length(); i++)
                list.addView(card(items.optJSONObject(i)),
                        UI.lp(activity, -1, -2, 0, 10));
        }

        // Support note and contact button.
        LinearLayout band = new LinearLayout(activity);
        band.setOrientation(LinearLayout.VERTICAL);
        band.setBackground(UI.boxStroke(activity, 0xFFFFFBEB, 14, 0xFFFDE68A, 1));
        band.setPadding(UI.dp(activity, 14), UI.dp(activity, 12),
                UI.dp(activity, 14), UI.dp(activity, 12));
        band.addView(UI.text(activity,
                "\u0625\u0630\u0627 \u0637\u0627\u0644 \u0627\u0646\u062a\u0638\u0627\u0631\u0643 \u0623\u0648 \u0644\u062f\u064a\u0643 \u0627\u0633\u062a\u0641\u0633\u0627\u0631 \u0623\u0648 \u0645\u0634\u0627\u0643\u0644\u060c "
                + "\u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0641\u0631\u064a\u0642 \u0645\u062a\u062c\u0631\u064a.", 12, 0xFF92400E, true),
                UI.lp(activity, -1, -2, 0, 10));
        LinearLayout cta = ShopUI.button(activity, "ic_f_headset",
                "\u062a\u0648\u0627\u0635\u0644 \u0645\u0639 \u0641\u0631\u064a\u0642 \u0645\u062a\u062c\u0631\u064a",
                UI.grad(activity, 0xFFF59E0B, 0xFFD97706, 12), 0xFFFFFFFF);
        cta.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { activity.showSupport(activity.here()); }
        });
        band.addView(cta, new LinearLayout.LayoutParams(-1, -2));
        // Added below the cards or the empty state every time, even after a failed or rejected
        // load.
        list.addView(band, UI.lp(activity, -1, -2, 6, 0));

        UI.fadeIn(list);
    }

    private View card(JSONObject item) {
        // An absent receipt yields an empty string, which selects the file icon and makes the tap
        // handler do nothing.
        final String url = item.optString("receipt");
        // Defaults to false when the key is missing, so the receipt is then loaded as an image.
        final boolean pdf = item.optBoolean("receipt_pdf");
        LinearLayout card = ShopUI.card(activity);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));

        // وصل thumbnail (or file icon)
        FrameLayout shot = new FrameLayout(activity);
        shot.setBackground(UI.box(activity, 0xFFF1F5F9, 12));
        // Keeps the center-cropped image inside the outline taken from the background drawable.
        shot.setClipToOutline(true);
        // The icon branch covers both PDFs and a missing URL; only a non-PDF receipt with a URL
        // loads a picture.
        if (pdf || url.length() == 0) {
            shot.addView(Icons.image(activity, "ic_file", 0xFFEF4444, 30),
                    new FrameLayout.LayoutParams(UI.dp(activity, 30), UI.dp(activity, 30), Gravity.CENTER));
        } else {
            ImageView img = new ImageView(activity);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            shot.addView(img, new FrameLayout.LayoutParams(-1, -1));
            Img.load(activity, img, url, 300);
        }
        shot.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Returns early for the no-receipt case. Otherwise a PDF opens through
                // activity.openPdf and an image opens in the lightbox.
                if (url.length() == 0) return;
                if (pdf) activity.openPdf(url); else AdminDepositsView.lightbox(activity, url);
            }
        });
        LinearLayout.LayoutParams shotLp = UI.lp(activity, 72, 72);
        shotLp.setMarginEnd(UI.dp(activity, 12));
        row.addView(shot, shotLp);

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        // The request's note is the card's headline, shown as sent, and it is blank when the field
        // is missing.
        info.addView(UI.text(activity, item.optString("note"), 14, 0xFF0F172A, true));
        String when = ChatsView.clock(item.optString("date"));
        // Uses the raw time field when clock gives back an empty string for the date.
        if (when.length() == 0) when = item.optString("time");
        info.addView(UI.text(activity, when, 11, 0xFF9CA3AF, false),
                UI.lp(activity, -2, -2, 3, 0));
        TextView ref = UI.text(activity, "\u0627\u0644\u0645\u0631\u062c\u0639: " + item.optString("ref"), 12, 0xFF64748B, true);
        // The reference line is always laid out right to left, independent of its parent.
        ref.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        info.addView(ref, UI.lp(activity, -2, -2, 3, 0));
        // Weight 1 on a zero width lets the text column fill what is left of the row after the
        // thumbnail and its margin.
        row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

        card.addView(ShopUI.chip(activity, "\u25cf \u0642\u064a\u062f \u0627\u0644\u0645\u0631\u0627\u062c\u0639\u0629",
                0xFF92400E, 0xFFFFFBEB), UI.lp(activity, -2, -2, 10, 0));
        return card;
    }

    /**
     * Returns a Runnable that rebuilds this screen, which fetches its data again, and passes the
     * same back target.
     */
    @Override public Runnable origin() {
        return new Runnable() {
            @Override public void run() { activity.showPendingUpgrades(back); }
        };
    }

    @Override public boolean onBack() {
        // Runs the stored back when there is one and otherwise shows home; both cases report the
        // press as handled.
        if (back != null) back.run(); else activity.showHome();
        return true;
    }
}
