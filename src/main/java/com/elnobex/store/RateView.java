/*
 * Shows a five-star rating picker with an optional comment for one target id and posts the rating
 * to the server. Tapping a star calls setValue, which stores the count in value and recolors the
 * stars and the label under them. The send button calls submit, which reads value and the comment
 * on the UI thread, posts them in the background through Bg and, on success, leaves through
 * onBack. submit and its callbacks share the busy flag so that only one request runs at a time.
 */
package com.elnobex.store;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Star rating + optional comment. */
public final class RateView extends FrameLayout implements ShopUI.Screen {

    private static final int GOLD = 0xFFF59E0B;
    private static final int GREY = 0xFFCBD5E1;
    /**
     * Indexed directly by the star count of 1 to 5 that setValue receives, which is why the array
     * has six entries.
     */
    private static final String[] WORDS = {"", "سيئ", "مقبول", "جيد", "جيد جدًا", "ممتاز"};

    private final MainActivity activity;
    private final Runnable back;
    private final long target;
    private final TextView[] stars = new TextView[5];
    private final TextView word;
    private final EditText comment;
    private final LinearLayout send;
    /**
     * Number of stars chosen; 0 means none has been picked yet, and submit rejects that.
     */
    private int value = 0;
    /**
     * True while a rating request is in flight; both the success and the failure callbacks clear
     * it, so the button works again after either outcome.
     */
    private boolean busy = false;

    public RateView(MainActivity activity, long target, Runnable back) {
        super(activity);
        this.activity = activity;
        this.target = target;
        this.back = back;
        setBackgroundColor(UI.BG);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(-1, -1));
        root.addView(SettingsHubView.header(activity, "تقييم", new Runnable() {
            @Override public void run() { onBack(); }
        }), new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(UI.dp(activity, 16), UI.dp(activity, 18), UI.dp(activity, 16), UI.dp(activity, 30));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll area take all the height left under the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout card = ShopUI.card(activity);
        LinearLayout starRow = new LinearLayout(activity);
        starRow.setGravity(Gravity.CENTER);
        // Forced left to right so star 1 stays leftmost even in a right-to-left layout, which
        // matches the order in which setValue fills the stars.
        starRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        for (int i = 0; i < 5; i++) {
            // Copied into a final per-iteration value so each listener captures its own star
            // count, 1 to 5, rather than the loop counter.
            final int n = i + 1;
            TextView star = UI.text(activity, "★", 40, GREY, true);
            star.setGravity(Gravity.CENTER);
            star.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { setValue(n); } });
            stars[i] = star;
            starRow.addView(star, new LinearLayout.LayoutParams(UI.dp(activity, 54), UI.dp(activity, 56)));
        }
        card.addView(starRow, new LinearLayout.LayoutParams(-1, -2));
        word = UI.text(activity, " ", 14, GOLD, true);
        word.setGravity(Gravity.CENTER);
        card.addView(word, UI.lp(activity, -1, -2, 6, 0));
        content.addView(card, new LinearLayout.LayoutParams(-1, -2));

        comment = ShopUI.input(activity, "اكتب تعليقك (اختياري)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        comment.setMinLines(4);
        comment.setGravity(Gravity.TOP | Gravity.START);
        content.addView(comment, UI.lp(activity, -1, -2, 14, 0));

        send = ShopUI.button(activity, null, "إرسال التقييم", UI.box(activity, GOLD, 16), 0xFFFFFFFF);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { submit(); }
        });
        content.addView(send, UI.lp(activity, -1, 52, 18, 0));
    }

    private void setValue(int value) {
        this.value = value;
        for (int i = 0; i < 5; i++) {
            // Stars before index value turn gold: for value 3, stars 0 to 2 are gold and stars 3
            // and 4 are grey.
            stars[i].setTextColor(Theme.fg(i < value ? GOLD : GREY));
        }
        word.setText(WORDS[value]);
    }

    private void submit() {
        if (busy) return;
        // The count and the comment are captured here on the UI thread, so the background job
        // sends the values as they were when the button was tapped.
        final int v = value;
        if (v < 1) { activity.toast("اختر عدد النجوم أولًا"); return; }
        busy = true;
        final String text = comment.getText().toString().trim();
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                JSONObject p = new JSONObject();
                p.put("worker_id", target);
                p.put("rating", v);
                p.put("comment", text);
                // The comment is sent even when it is empty after trimming, since it is optional.
                return Net.postJson("/api/n/rate", p);
            }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject r) {
                busy = false;
                // Only a status of success counts; any other reply keeps the screen open and shows
                // the server message, or a fallback text when there is none.
                if ("success".equals(r.optString("status"))) {
                    activity.toast("✅ تم إرسال التقييم");
                    // The screen is left first, and then the activity is asked to refresh its
                    // public view if one is showing.
                    onBack();
                    activity.refreshPublicIfShown();
                } else {
                    activity.toast("⚠ " + r.optString("message", "تعذّر الإرسال"));
                }
            }
        }, new Bg.Fail() {
            public void fail(String m) { busy = false; activity.toast(m); }
        });
    }

    @Override public boolean onBack() {
        // Returns true in every case, whether the caller's back action or the home screen is used.
        if (back != null) back.run(); else activity.showHome();
        return true;
    }
}
