/*
 * Turns every #number in a text into a tappable link and, on tap, loads the deposit request with
 * that number from the server and shows it in a dialog. bind builds the spans and wires each one
 * to open. open fetches the request in the background through Bg and passes it to show, which
 * builds the dialog around the card that DepositHistoryView makes.
 */
package com.elnobex.store;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Makes #ID references clickable; a click opens the request they point at. */
final class ReqLink {

    /**
     * Matches a hash followed by one or more digits; group 1 holds the digits alone.
     */
    private static final Pattern P = Pattern.compile("#(\\d+)");

    private ReqLink() {}

    static void bind(final MainActivity activity, TextView t, String text, final int color) {
        SpannableString s = new SpannableString(text);
        Matcher m = P.matcher(text);
        // Example: for "see #42 and #7" two spans are set, one over "#42" and one over "#7", and
        // tapping them opens ids 42 and 7.
        while (m.find()) {
            // A digit run too long for a long is left as plain text.
            final long id;
            try {
                id = Long.parseLong(m.group(1));
            } catch (NumberFormatException e) {
                continue;
            }
            ClickableSpan cs = new ClickableSpan() {
                public void onClick(View w) { open(activity, id); }
                public void updateDrawState(TextPaint ds) {
                    // The link color passes through Theme.bg before use, and each link is also
                    // underlined and drawn bold.
                    ds.setColor(Theme.bg(color));
                    ds.setUnderlineText(true);
                    ds.setFakeBoldText(true);
                }
            };
            s.setSpan(cs, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        t.setText(s);
        // Without a link movement method the spans are drawn, but taps do not reach their onClick.
        t.setMovementMethod(LinkMovementMethod.getInstance());
        // A highlight color of zero hides the press highlight on a tapped link.
        t.setHighlightColor(0);
    }

    static void open(final MainActivity activity, final long id) {
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                return Net.get("/api/n/admin/deposits/" + id);
            }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject res) {
                JSONObject r = res.optJSONObject("request");
                // A reply without a request object is ignored and shows no message.
                if (r != null) show(activity, r);
            }
        }, new Bg.Fail() {
            public void fail(String m) { activity.toast(m); }
        });
    }

    private static void show(final MainActivity activity, JSONObject r) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackground(UI.box(activity, 0xFFF4F6FB, 22));
        root.setPadding(UI.dp(activity, 12), UI.dp(activity, 12),
                        UI.dp(activity, 12), UI.dp(activity, 12));

        ScrollView sv = new ScrollView(activity);
        sv.addView(DepositHistoryView.requestCard(activity, r), new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll area fill the dialog, while the close button
        // below keeps its own height.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout close = ShopUI.button(activity, null, "إغلاق",
                UI.grad(activity, 0xFF334155, 0xFF334155, 12), 0xFFFFFFFF);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dialog.dismiss(); }
        });
        root.addView(close, UI.lp(activity, -1, -2, 10, 0));

        dialog.setContentView(root);
        Window w = dialog.getWindow();
        // A transparent window background lets the rounded root box show its own corners.
        w.setBackgroundDrawable(new ColorDrawable(0));
        int screenH = activity.getResources().getDisplayMetrics().heightPixels;
        // The dialog is 20dp narrower than the screen and 86% of its height; on a screen 2400
        // pixels high that is 2064 pixels.
        w.setLayout(activity.getResources().getDisplayMetrics().widthPixels - UI.dp(activity, 20),
                    (int) (screenH * 0.86f));
        dialog.show();
    }
}
