/*
 * Shows what is being shared, either a file count or a text preview or both, and lets the user
 * pick a chat recipient. load fetches friends and conversations in the background and merges them
 * into `all`, conversations first, with duplicate ids removed. fill then renders one row per entry
 * whose name matches the search query. Typing in the search box only calls fill again on the
 * loaded list. A tapped row calls activity.finishShare with that entry's id, name and image, and
 * the top bar's back action calls activity.cancelShare.
 */
package com.elnobex.store;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks a chat recipient for content shared from another app: recent conversations first, then
 * friends, with a search. Tapping a row finishes the share; the back action cancels it.
 */
public final class ShareView extends FrameLayout {
    private final MainActivity activity;
    private final LinearLayout list;
    /**
     * Merged recipients in display order, filled by add after a successful load and read by every
     * fill.
     */
    private final ArrayList<JSONObject> all = new ArrayList<JSONObject>();
    /**
     * Lower-cased and trimmed search text. When it is empty, every entry is shown.
     */
    private String query = "";

    public ShareView(MainActivity a, MainActivity.Share share) {
        super(a);
        this.activity = a;
        setBackgroundColor(Theme.bg(UI.BG));

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        root.addView(ShopUI.topBar(a, "إرسال إلى…", new Runnable() { @Override public void run() { activity.cancelShare(); } }, null));

        // What is being shared: files count + text preview.
        LinearLayout card = new LinearLayout(a);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(UI.boxStroke(a, 0xFFEFF6FF, 14, 0xFFDBEAFE, 1));
        card.setPadding(UI.dp(a, 14), UI.dp(a, 10), UI.dp(a, 14), UI.dp(a, 10));
        // For example, three files give "📎 3 ملفات" and one file gives the singular form. Text is
        // added after a line break only when a file count is already present.
        String meta = share.uris.size() > 0 ? ("📎 " + share.uris.size() + (share.uris.size() == 1 ? " ملف" : " ملفات")) : "";
        if (share.text != null && share.text.length() > 0) meta += (meta.length() > 0 ? "\n" : "") + share.text;
        TextView preview = UI.start(UI.text(a, meta, 13, 0xFF1E40AF, true));
        preview.setMaxLines(3); preview.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(preview, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams cLp = UI.lp(a, -1, -2, 12, 8);
        cLp.leftMargin = cLp.rightMargin = UI.dp(a, 14);
        root.addView(card, cLp);

        // Search.
        EditText search = ShopUI.input(a, "ابحث عن صديق…", InputType.TYPE_CLASS_TEXT);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a2) { }
            @Override public void onTextChanged(CharSequence s, int st, int b2, int c) { }
            @Override public void afterTextChanged(Editable s) { query = s.toString().trim().toLowerCase(); fill(); }
        });
        LinearLayout.LayoutParams sLp = UI.lp(a, -1, -2, 0, 8);
        sLp.leftMargin = sLp.rightMargin = UI.dp(a, 14);
        root.addView(search, sLp);

        ScrollView scroll = new ScrollView(a);
        list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, 0, 0, UI.dp(a, 30));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // The skeleton placeholder stays until fill or the failure state replaces the list's
        // contents.
        list.addView(UI.skeleton(a, 6));
        load();
    }

    private void load() {
        Bg.go(activity, new Bg.Job<JSONObject[]>() {
            public JSONObject[] run() throws Exception {
                // A failure here fails the whole job and leads to Fail, while a conversations
                // failure is swallowed and leaves co null.
                JSONObject fr = Net.get("/api/n/friends");
                JSONObject co = null;
                try { co = Net.get("/api/n/conversations"); } catch (Exception ignore) { }
                return new JSONObject[]{ fr, co };
            }
        }, new Bg.Ok<JSONObject[]>() {
            public void ok(JSONObject[] r) {
                HashSet<Long> seen = new HashSet<Long>();
                // Conversations are added first so their entries take the seen ids. For example,
                // id 7 found in both lists keeps the conversation object and skips the friend.
                add(r[1] == null ? null : r[1].optJSONArray("conversations"), seen); // recent first
                add(r[0].optJSONArray("friends"), seen);
                fill();
            }
        }, new Bg.Fail() {
            public void fail(String m) {
                list.removeAllViews();
                list.addView(UI.state(activity, "ic_error", m, new android.view.View.OnClickListener() {
                    // Retry puts the skeleton back and runs the same load again.
                    @Override public void onClick(android.view.View v) { list.removeAllViews(); list.addView(UI.skeleton(activity, 6)); load(); }
                }));
            }
        });
    }

    private void add(JSONArray arr, HashSet<Long> seen) {
        // A null array is allowed; the loop condition simply ends at once.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            long id = o.optLong("id");
            // optLong yields 0 when "id" is missing, so such entries share id 0 and only the first
            // one is kept.
            if (id == 999999999 || id == 999999998 || id == Me.id) continue; // two fixed ids and the current user
            if (seen.add(id)) all.add(o);
        }
    }

    private void fill() {
        list.removeAllViews();
        int shown = 0;
        for (final JSONObject o : all) {
            final String name = o.optString("name");
            // The match is a case-insensitive substring of the name. Other fields such as the
            // image are not searched.
            if (query.length() > 0 && !name.toLowerCase().contains(query)) continue;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UI.dp(activity, 18), UI.dp(activity, 10), UI.dp(activity, 18), UI.dp(activity, 10));
            row.addView(ChatsView.avatar(activity, o.optString("image"), 46));
            TextView nm = UI.start(UI.text(activity, name, 15, UI.TEXT, true));
            nm.setPaddingRelative(UI.dp(activity, 12), 0, 0, 0);
            row.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
            row.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) { activity.finishShare(o.optLong("id"), name, o.optString("image")); }
            });
            UI.press(row);
            list.addView(row);
            shown++;
        }
        // Covers both an empty recipient list and a query that matches nothing.
        if (shown == 0) list.addView(UI.state(activity, "ic_people", "لا توجد نتائج", null));
    }
}
