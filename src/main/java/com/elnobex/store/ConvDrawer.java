/*
 * Builds a conversation list that slides in from the physical left edge over the open chat, with a
 * dimming scrim behind it. The constructor creates the scrim, the sheet, the header and an empty
 * body, and leaves the whole view GONE. open fades the scrim in, slides the sheet in and calls
 * load, which fetches the conversations in the background and hands them to render. render sorts
 * them and builds one row per conversation. Closing starts from the scrim, the header's close icon
 * or any row tap; the view goes back to GONE only when the slide-out animation ends.
 */
package com.elnobex.store;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * قائمة المحادثات تنزلق من الحافة اليسرى فوق المحادثة المفتوحة (/api/n/conversations).
 * Gone while closed, so it takes no touches; a tap on the scrim closes it.
 */
public final class ConvDrawer extends FrameLayout {

    /**
     * Design colours; the ones used for backgrounds and borders are passed through Theme.bg before
     * use.
     */
    private static final int INK = 0xFF0F1117, INK_LIGHT = 0xFF9199A8, BLUE = 0xFF2563EB;
    private static final int BLUE_SOFT = 0xFFEFF6FF, BORDER = 0xFFE2E6EE, BORDER_SOFT = 0xFFEDF0F7;
    private static final int SURFACE = 0xFFFFFFFF, SURFACE2 = 0xFFF4F6FA, RED = 0xFFEF4444;

    private final MainActivity activity;
    /**
     * Peer id of the chat under the drawer; its row is highlighted, shows no unread badge, and a
     * tap on it only closes the drawer.
     */
    private final long current;
    private final View scrim;
    private final LinearLayout sheet;
    private final FrameLayout body;
    /**
     * open tracks the visible state that open and close toggle; loading keeps a second request
     * from starting while one is still in flight.
     */
    private boolean open, loading;

    public ConvDrawer(MainActivity a, long currentPeerId) {
        super(a);
        this.activity = a;
        this.current = currentPeerId;
        // Starts GONE so the closed drawer takes no touches and draws nothing.
        setVisibility(GONE);

        scrim = new View(a);
        scrim.setBackgroundColor(0x66000000);
        scrim.setOnClickListener(new OnClickListener() { public void onClick(View v) { close(); } });
        addView(scrim, new LayoutParams(-1, -1));

        sheet = new LinearLayout(a);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Theme.bg(SURFACE2));
        sheet.setElevation(UI.dp(a, 16));
        sheet.setClickable(true);           // touches on the sheet stay in it
        sheet.addView(head(), new LinearLayout.LayoutParams(-1, UI.dp(a, 62)));
        body = new FrameLayout(a);
        sheet.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        // The sheet is 320dp wide, capped at 85% of the screen width. For example, at density 3 on
        // a 1080px-wide screen, 320dp is 960px and 85% is 918px, so the sheet is 918px wide.
        int w = Math.min(UI.dp(a, 320), (int) (a.getResources().getDisplayMetrics().widthPixels * 0.85f));
        // Gravity.LEFT, not START, keeps the sheet on the physical left even when the layout is
        // right-to-left.
        addView(sheet, new LayoutParams(w, -1, Gravity.LEFT));
    }

    public boolean isOpen() { return open; }

    /**
     * Calling open twice does nothing. Otherwise it restarts both animations from their hidden
     * positions and reloads the list on every open, so the counts are fresh each time.
     */
    public void open() {
        if (open) return;
        open = true;
        setVisibility(VISIBLE);
        scrim.setAlpha(0f);
        scrim.animate().alpha(1f).setDuration(200).start();
        // Uses the width set in the layout params, because the sheet may not be measured yet on
        // the first open and getWidth would then return 0.
        sheet.setTranslationX(-sheet.getLayoutParams().width);
        sheet.animate().translationX(0).setDuration(220).start();
        load();
    }

    /**
     * Only clears the flag and animates here; hiding the view waits for the end of the slide-out.
     */
    public void close() {
        if (!open) return;
        open = false;
        scrim.animate().alpha(0f).setDuration(180).start();
        sheet.animate().translationX(-sheet.getLayoutParams().width).setDuration(200)
                .withEndAction(new Runnable() { public void run() { if (!open) setVisibility(GONE); } }).start();
    }

    private View head() {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(UI.dp(activity, 16), 0, UI.dp(activity, 12), 0);
        bar.setBackground(UI.boxStroke(activity, SURFACE, 0, BORDER, 1));
        FrameLayout icon = new FrameLayout(activity);
        icon.setBackground(UI.box(activity, BLUE_SOFT, 8));
        icon.addView(Icons.image(activity, "ic_chat", BLUE, 18),
                new FrameLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18), Gravity.CENTER));
        bar.addView(icon, new LinearLayout.LayoutParams(UI.dp(activity, 36), UI.dp(activity, 36)));
        TextView t = UI.text(activity, "المحادثات", 17, INK, true);
        t.setPaddingRelative(UI.dp(activity, 10), 0, 0, 0);
        bar.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout x = UI.roundIcon(activity, "ic_close", SURFACE2, INK_LIGHT);
        x.setContentDescription(activity.getString(R.string.close));
        x.setOnClickListener(new OnClickListener() { public void onClick(View v) { close(); } });
        bar.addView(x, new LinearLayout.LayoutParams(UI.dp(activity, 38), UI.dp(activity, 38)));
        return bar;
    }

    /**
     * The skeleton is shown only while the body is empty. On a reopen, the previous list stays on
     * screen until render or fail replaces it.
     */
    private void load() {
        if (loading) return;
        loading = true;
        if (body.getChildCount() == 0) body.addView(UI.skeleton(activity, 6));
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception { return Net.get("/api/n/conversations"); }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject r) { loading = false; render(r.optJSONArray("conversations")); }
        }, new Bg.Fail() {
            // Any failure replaces the body with an error state; tapping it calls load again.
            @Override public void fail(String err) {
                loading = false;
                body.removeAllViews();
                body.addView(UI.state(activity, "ic_error", err, new OnClickListener() {
                    public void onClick(View v) { load(); }
                }));
            }
        });
    }

    /**
     * Null entries and a missing array are skipped. If nothing is left, a single empty-state
     * message is shown instead of a list.
     */
    private void render(JSONArray arr) {
        body.removeAllViews();
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) rows.add(o);
        }
        if (rows.isEmpty()) {
            body.addView(UI.state(activity, "ic_chat", "لا توجد محادثات بعد", null));
            return;
        }
        // Newest first; last_time is fixed-width UTC text.
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                // Compares b to a, so larger strings come first. A row with no last_time compares
                // as "" and sorts to the end.
                return b.optString("last_time", "").compareTo(a.optString("last_time", ""));
            }
        });
        ScrollView sv = new ScrollView(activity);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        for (JSONObject o : rows) list.addView(row(o));
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
        body.addView(sv, new FrameLayout.LayoutParams(-1, -1));
    }

    private View row(final JSONObject o) {
        final long id = o.optLong("id");
        // These two ids get a local avatar and a fixed name instead of the server's image and
        // name.
        final boolean isBot = id == 999999999L, isBell = id == 999999998L;
        final String img = isBot ? "local:bot" : isBell ? "local:bell" : o.optString("image");
        final String name = isBot ? "النظام" : isBell ? "الإشعارات" : o.optString("name");
        final boolean here = id == current;
        int unread = o.optInt("unread");

        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(UI.dp(activity, 14), UI.dp(activity, 11), UI.dp(activity, 14), UI.dp(activity, 11));
        int fill = here ? BLUE_SOFT : SURFACE;
        // Rows for the current chat use the soft blue fill; all other rows use the plain surface.
        UI.tap(r, UI.box(activity, fill, 0), UI.box(activity, 0xFF000000, 0));

        FrameLayout aw = new FrameLayout(activity);
        FrameLayout ring = new FrameLayout(activity);
        GradientDrawable rd = UI.oval(SURFACE);
        rd.setStroke(UI.dp(activity, 2), Theme.bg(here ? BLUE : BORDER));
        ring.setBackground(rd);
        ring.setPadding(UI.dp(activity, 2), UI.dp(activity, 2), UI.dp(activity, 2), UI.dp(activity, 2));
        ring.addView(ChatsView.avatar(activity, img, 42), new FrameLayout.LayoutParams(UI.dp(activity, 42), UI.dp(activity, 42)));
        aw.addView(ring, new FrameLayout.LayoutParams(UI.dp(activity, 46), UI.dp(activity, 46)));
        r.addView(aw, new LinearLayout.LayoutParams(UI.dp(activity, 46), UI.dp(activity, 46)));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        TextView nm = UI.start(UI.text(activity, name, 14, here ? BLUE : INK, true));
        nm.setSingleLine(true);
        nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
        info.addView(nm);
        String ts = ChatsView.clock(o.optString("last_time"));
        if (ts.length() > 0) {
            TextView time = UI.start(UI.text(activity, ts, 11, INK_LIGHT, false));
            time.setSingleLine(true);
            info.addView(time, UI.lp(activity, -2, -2, 2, 0));
        }
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, -2, 1);
        ilp.setMarginStart(UI.dp(activity, 11)); ilp.setMarginEnd(UI.dp(activity, 8));
        r.addView(info, ilp);

        // The unread badge appears only when the count is positive and the row is not the chat
        // already open.
        if (unread > 0 && !here) {
            TextView b = UI.text(activity, String.valueOf(unread), 11, 0xFFFFFFFF, true);
            b.setGravity(Gravity.CENTER);
            b.setMinWidth(UI.dp(activity, 20)); b.setMinHeight(UI.dp(activity, 20));
            b.setPadding(UI.dp(activity, 5), 0, UI.dp(activity, 5), 0);
            b.setBackground(UI.box(activity, RED, 20));
            r.addView(b);
        }

        r.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Every tap closes the drawer first, including a tap on the current chat's row.
                close();
                if (here) return;
                // The two system feeds go through /chat, as in the chats list.
                if (id >= 999999990L) activity.openUrl("/chat/" + id);
                else if (o.optBoolean("is_blocked_mutually")) activity.toast(activity.getString(R.string.ch_blocked));
                else activity.openChat(id, name, img);
            }
        });

        // Each row is wrapped together with a separator one pixel tall beneath it.
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(r);
        View sep = new View(activity);
        sep.setBackgroundColor(Theme.bg(BORDER_SOFT));
        wrap.addView(sep, new LinearLayout.LayoutParams(-1, 1));
        return wrap;
    }
}
