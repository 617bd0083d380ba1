/*
 * Shows a header and a scrolling list of privacy settings, filling the list from a background
 * fetch. The list shows a skeleton first, then one card per setting, or an error state with a
 * retry. Tapping a pill that is not selected calls save. Save writes the value into the shared
 * priv object at once and re-renders. It then replaces priv with the server's copy, or puts the
 * previous value back and shows a toast. Cards are always rebuilt from priv, so both load and save
 * end by calling render.
 */
package com.elnobex.store;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Profile → إعدادات الحساب. Loads the user's privacy settings from /api/n/privacy and
 * posts each changed option back to the same endpoint.
 */
public final class ProfilePrivacyView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {
    private final MainActivity activity;
    private final Runnable back;
    private final LinearLayout list;
    /**
     * Holds the server's privacy object. Load and save replace it as a whole, and every card reads
     * from it.
     */
    private JSONObject priv = new JSONObject();

    public ProfilePrivacyView(MainActivity activity, Runnable backToSettings) {
        super(activity);
        this.activity = activity;
        this.back = backToSettings;
        setBackgroundColor(UI.BG);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        addView(page, new FrameLayout.LayoutParams(-1, -1));
        page.addView(SettingsHubView.header(activity, "إعدادات الحساب",
                new Runnable() { @Override public void run() { onBack(); } }), new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(UI.dp(activity, 16), UI.dp(activity, 18), UI.dp(activity, 16), UI.dp(activity, 30));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Runs last, because load clears and fills list, which must already be attached to the
        // scroll view.
        load();
    }

    private void load() {
        list.removeAllViews();
        // The five skeleton rows only hold the space until render or the error state replaces
        // them.
        list.addView(UI.skeleton(activity, 5), new LinearLayout.LayoutParams(-1, -2));
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.get("/api/n/privacy"); }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject json) {
                JSONObject p = json.optJSONObject("privacy");
                // If the response has no privacy object, the old priv is kept, but the cards are
                // still rendered.
                if (p != null) priv = p;
                render();
            }
        }, new Bg.Fail() {
            public void fail(final String message) {
                list.removeAllViews();
                // The retry tap runs load again, which clears this error view and puts the
                // skeleton back.
                list.addView(UI.state(activity, "ic_error", message, new View.OnClickListener() {
                    @Override public void onClick(View v) { load(); }
                }), new LinearLayout.LayoutParams(-1, UI.dp(activity, 300)));
            }
        });
    }

    private void render() {
        list.removeAllViews();
        // Two-choice toggles: "1" = on, "0" = off.
        String[] two = {"1", "0"};
        list.addView(item("show_phone", "ic_phone", 0xFF0F766E, 0xFFF0FDFA,
                "إظهار رقم الهاتف للزوار", two, new String[]{"تشغيل", "إطفاء"}), UI.lp(activity, -1, -2, 0, 12));
        list.addView(item("share_location", "ic_pin", 0xFFDC2626, 0xFFFEF2F2,
                "إظهار الموقع الجغرافي", two, new String[]{"تشغيل", "إطفاء"}), UI.lp(activity, -1, -2, 0, 12));
        list.addView(item("msg_privacy", "ic_chat", 0xFF2563EB, 0xFFEFF6FF,
                "من يمكنه مراسلتك", new String[]{"friends", "all"}, new String[]{"الأصدقاء فقط", "الجميع"}),
                UI.lp(activity, -1, -2, 0, 12));
        list.addView(item("online_privacy", "ic_bolt", 0xFF16A34A, 0xFFF0FDF4,
                "من يراك متصلًا", new String[]{"all", "friends", "none"}, new String[]{"الجميع", "الأصدقاء", "لا أحد"}),
                UI.lp(activity, -1, -2, 0, 12));
        list.addView(item("friends_privacy", "ic_people", 0xFF7C3AED, 0xFFF5F3FF,
                "من يمكنه رؤية أصدقائك", new String[]{"none", "friends", "all"}, new String[]{"لا أحد", "الأصدقاء", "الجميع"}),
                UI.lp(activity, -1, -2, 0, 0));
    }

    /**
     * Turns a stored value into a string that can be matched against a pill. Boolean true becomes
     * "1", so it matches the first pill of a two-choice card. A number 0 becomes "0". A missing
     * field becomes "", which matches no pill, so nothing is shown as selected.
     */
    private String cur(String field) {
        Object v = priv.opt(field);
        if (v instanceof Boolean) return ((Boolean) v) ? "1" : "0";
        return v == null ? "" : String.valueOf(v);
    }

    /** Applies one field locally, posts it to the server and reverts it on failure. */
    private void save(final String field, final String value, final String prev) {
        // Stores "1" or "0" as a Boolean and any other value as a String, so cur reads it back
        // unchanged. Rendering right away shows the new selection before the request ends.
        try { priv.put(field, "1".equals(value) || "0".equals(value) ? "1".equals(value) : (Object) value); } catch (Exception ignore) {}
        render();
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                JSONObject body = new JSONObject();
                // The server gets 1 or 0 as integers for on/off fields, and other choices as plain
                // strings.
                if ("1".equals(value) || "0".equals(value)) body.put(field, Integer.parseInt(value));
                else body.put(field, value);
                return Net.postJson("/api/n/privacy", body);
            }
        }, new Bg.Ok<JSONObject>() {
            // Without a privacy object in the reply, the value set optimistically stays in place.
            public void ok(JSONObject json) { JSONObject p = json.optJSONObject("privacy"); if (p != null) { priv = p; render(); } }
        }, new Bg.Fail() {
            public void fail(String message) {
                // Restores prev using the same Boolean or String rule. If prev was "", the pills
                // go back to showing no selection.
                try { priv.put(field, "1".equals(prev) || "0".equals(prev) ? "1".equals(prev) : (Object) prev); } catch (Exception ignore) {}
                render();
                activity.toast(message);
            }
        });
    }

    /** One setting: icon and label, then a row of pills, one per option. */
    private View item(final String field, String icon, int accent, int bg, String title, final String[] values, final String[] labels) {
        LinearLayout card = ShopUI.card(activity);
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout chip = new FrameLayout(activity);
        chip.setBackground(UI.box(activity, bg, 12));
        chip.addView(Icons.image(activity, icon, accent, 20), new FrameLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20), Gravity.CENTER));
        LinearLayout.LayoutParams cp = UI.lp(activity, 40, 40);
        cp.setMarginEnd(UI.dp(activity, 12));
        head.addView(chip, cp);
        head.addView(UI.text(activity, title, 14, UI.TEXT, true), new LinearLayout.LayoutParams(0, -2, 1f));
        card.addView(head, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout pills = new LinearLayout(activity);
        // Each pill keeps the value that was current when the card was built. This stays correct
        // because every change rebuilds all cards. Tapping the selected pill does nothing.
        final String now = cur(field);
        for (int i = 0; i < values.length; i++) {
            final String v = values[i];
            final boolean on = v.equals(now);
            // The selected pill gets white text on the card's accent colour. The others get dim
            // text on a light outlined box.
            TextView pill = UI.text(activity, labels[i], 12, on ? 0xFFFFFFFF : UI.DIM, true);
            pill.setGravity(Gravity.CENTER);
            pill.setBackground(on ? UI.box(activity, accent, 12) : UI.boxStroke(activity, 0xFFF8FAFC, 12, 0xFFE2E8F0, 1));
            pill.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View x) { if (!v.equals(now)) save(field, v, now); } });
            UI.press(pill);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, UI.dp(activity, 40), 1f);
            // Margin goes only between pills, so the row stays flush with both card edges.
            if (i > 0) pp.setMarginStart(UI.dp(activity, 8));
            pills.addView(pill, pp);
        }
        card.addView(pills, UI.lp(activity, -1, -2, 12, 0));
        return card;
    }

    /**
     * With no back action, it falls back to the main settings screen. Either way it returns true.
     */
    @Override public boolean onBack() { if (back != null) back.run(); else activity.showSettings(null); return true; }
    /**
     * Gives a runnable that reopens the profile settings with the same back action.
     */
    @Override public Runnable origin() { return new Runnable() { @Override public void run() { activity.showProfileSettings(back); } }; }
}
