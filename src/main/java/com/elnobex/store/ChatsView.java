/*
 * Builds one native tab of the messaging screen from JSON API responses: conversations, friends or
 * blocked users, depending on the tab index. The constructor lays out a fixed header above an
 * empty body. load then fetches the tab's endpoint on a background job and passes the array to
 * render, which rebuilds the whole list inside the body. While the view is attached, a main-thread
 * Handler repeats load, and a signature of the last data lets unchanged polls skip the rebuild.
 * Search text, the online-only chip, sort order and open friend cards live in fields, so every
 * rebuild reproduces the same filtering and expanded cards.
 */
package com.elnobex.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * المحادثات — ثلاث تبويبات داخل تطبيق أصلي، كلها من الـAPI دون WebView:
 *   0 المحادثات  (/api/n/conversations)
 *   1 الأصدقاء   (/api/n/friends)
 *   2 المحظورون  (/api/n/blocked)
 */
public final class ChatsView extends FrameLayout {

    /**
     * ARGB colour constants. Some pass through Theme.bg or Theme.fg before use; others go straight
     * to the UI helpers as they are.
     */
    private static final int INK = 0xFF0F1117, BLUE = 0xFF2563EB, BLUE_DARK = 0xFF1D4ED8;
    private static final int BLUE_SOFT = 0xFFEFF6FF, BLUE_BORDER = 0xFFBFDBFE;
    private static final int INK_SOFT = 0xFF5A6070, INK_LIGHT = 0xFF9199A8;
    private static final int BORDER = 0xFFE2E6EE, BORDER_SOFT = 0xFFEDF0F7;
    private static final int SURFACE = 0xFFFFFFFF;
    private static final int SURFACE2 = 0xFFF4F6FA, SURFACE3 = 0xFFECEEF4;
    private static final int GREEN_ON = 0xFF22C55E, GRAY_OFF = 0xFF9CA3AF;
    private static final int RED = 0xFFEF4444;

    /**
     * Host used for context, navigation (showHome, openChat, showPublic, openUrl), dialogs and
     * toasts.
     */
    private final MainActivity activity;
    /**
     * Fixed for the view's life. It selects the endpoint, the JSON key, which header pieces
     * appear, the sort rule, the card type and the poll interval.
     */
    private final int tab;
    /**
     * Bound to the main looper so tick runs on the UI thread, where the views it rebuilds may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout body;
    /**
     * convs is filled only on tab 0. friends holds the friends list on tab 1 and the blocked list
     * on tab 2.
     */
    private JSONArray convs = new JSONArray(), friends = new JSONArray();
    /**
     * loaded turns true after the first successful response. From then on, neither the skeleton
     * nor the error screen replaces the list. newestFirst is shared by the sort bars of tabs 0 and
     * 2.
     */
    private boolean loaded = false, polling = false, newestFirst = true;
    /**
     * attached follows window attachment and stops tick from reloading a detached view. inFlight
     * blocks overlapping requests.
     */
    private boolean attached = false, inFlight = false;
    /**
     * Signature of the last rendered data. Setting it to empty or null makes the next response
     * rebuild even if the data is unchanged.
     */
    private String lastSig = "";
    /**
     * Set by the friends chips. When true, render drops offline friends after sorting.
     */
    private boolean onlineOnly = false;
    /**
     * Makes the fade-in happen only on the first render, so silent poll rebuilds don't flash.
     */
    private boolean rendered = false;
    /**
     * ScrollView from the previous render. render reads its offset before discarding it.
     */
    private ScrollView curSv;
    /**
     * Pull-to-refresh wrapper of the current list. Every finished load calls done() on it, success
     * or failure.
     */
    private PullRefresh ptr;
    /**
     * Trimmed, lowercased search text. Empty means no name filter.
     */
    private String query = "";
    /**
     * Ids of friend cards whose action bar is open. Being a field, it survives full rebuilds, so a
     * poll doesn't collapse an open card.
     */
    private final HashSet<Long> expanded = new HashSet<Long>();

    public ChatsView(final MainActivity a, int tab) {
        super(a);
        this.activity = a;
        this.tab = tab;
        setBackgroundColor(Theme.bg(SURFACE2));
        setClipChildren(false);

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);

        // The header pieces are added once here and are never rebuilt. Only body is cleared and
        // refilled later.
        col.addView(topbar(), new LinearLayout.LayoutParams(-1, UI.dp(a, 62)));
        // شريط «إشعار للجميع» للمدير.
        if ("admin".equals(Me.role) && tab == 0) {
            col.addView(broadcastBar(), new LinearLayout.LayoutParams(-1, -2));
        }
        // رأس الأصدقاء/المحظورين: بحث + شرائح.
        if (tab >= 1) col.addView(friendsHead(), new LinearLayout.LayoutParams(-1, -2));
        // Weight 1 with zero height lets body take all height left under the header. Skeleton,
        // error, empty and list views all swap inside it.
        body = new FrameLayout(a);
        col.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        addView(col, new LayoutParams(-1, -1));
        // Starts the first fetch with a skeleton before the view is attached. The polling loop
        // only begins in onAttachedToWindow.
        load(true);
    }

    public int tabIndex() { return tab; }
    public boolean onBack() { return false; }

    // ── الشريط العلوي ──
    private View topbar() {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(UI.dp(activity, 18), 0, UI.dp(activity, 18), 0);
        bar.setBackground(UI.boxStroke(activity, SURFACE, 0, BORDER, 1));
        bar.setElevation(UI.dp(activity, 3));

        FrameLayout icon = new FrameLayout(activity);
        icon.setBackground(UI.box(activity, BLUE_SOFT, 8));
        icon.addView(Icons.image(activity, tabIcon(), BLUE, 18),
                new FrameLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18), Gravity.CENTER));
        bar.addView(icon, new LinearLayout.LayoutParams(UI.dp(activity, 36), UI.dp(activity, 36)));

        // The title follows the same tab mapping as tabIcon and empty.
        String title = tab == 0 ? "المحادثات" : tab == 1 ? "الأصدقاء" : "المحظورون";
        TextView label = UI.text(activity, title, 17, INK, true);
        label.setPaddingRelative(UI.dp(activity, 10), 0, 0, 0);
        bar.addView(label, new LinearLayout.LayoutParams(0, -2, 1));

        // زر الرئيسية — يعيدك للوحة الرئيسية.
        FrameLayout home = new FrameLayout(activity);
        UI.tap(home, UI.boxStroke(activity, SURFACE2, 19, BORDER, 1),
                UI.oval(0xFF000000));
        home.addView(Icons.image(activity, "ic_home", INK_SOFT, 16),
                new FrameLayout.LayoutParams(UI.dp(activity, 16), UI.dp(activity, 16), Gravity.CENTER));
        home.setContentDescription("الرئيسية");
        // Leaves this screen for the main dashboard through the host activity.
        home.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { activity.showHome(); }
        });
        bar.addView(home, new LinearLayout.LayoutParams(UI.dp(activity, 38), UI.dp(activity, 38)));
        return bar;
    }

    /**
     * شريط المدير لإرسال إشعار لجميع المستخدمين؛ يفتح /admin/send_broadcast.
     */
    private android.view.View broadcastBar() {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(UI.dp(activity, 18), UI.dp(activity, 10),
                UI.dp(activity, 18), UI.dp(activity, 10));
        // Left-to-right blue gradient, unlike the white top bar, so the admin-only strip stands
        // out.
        bar.setBackground(UI.grad(activity, 0xFF2563EB, 0xFF1D4ED8, 0));
        bar.setElevation(UI.dp(activity, 2));

        TextView txt = UI.text(activity, "إرسال إشعار لجميع المستخدمين", 13, 0xE6FFFFFF, true);
        bar.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout btn = new LinearLayout(activity);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(UI.dp(activity, 14), UI.dp(activity, 7),
                UI.dp(activity, 14), UI.dp(activity, 7));
        btn.setBackground(UI.boxStroke(activity, 0x2EFFFFFF, 20, 0x4DFFFFFF, 1));
        btn.addView(Icons.image(activity, "ic_send_plane", 0xFFFFFFFF, 13));
        TextView bt = UI.text(activity, "إرسال الآن", 12, 0xFFFFFFFF, true);
        bt.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        btn.addView(bt);
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                // Opens the broadcast form as a web path through openUrl, not as a native screen.
                activity.openUrl("/admin/send_broadcast");
            }
        });
        UI.press(btn);
        bar.addView(btn);
        return bar;
    }

    /**
     * The first tick fires 2 s after attachment. The constructor has already started the initial
     * fetch.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        handler.postDelayed(tick, 2000);
    }
    /**
     * Removing the callback ends the polling loop. Clearing attached also stops a tick that was
     * already dequeued.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        handler.removeCallbacks(tick);
    }
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Returning without re-posting ends the loop until the next attach.
            if (!attached) return;
            load(false);
            // Re-posts itself every 2 s for conversations and every 5 s otherwise. It reschedules
            // even when load returned early because a request was still pending.
            handler.postDelayed(this, tab == 0 ? 2000 : 5000);
        }
    };

    // ── تحميل ──
    private void load(final boolean first) {
        // Only one request runs at a time. A poll that arrives while a request is pending is
        // dropped, not queued.
        if (inFlight) return;
        inFlight = true;
        // The skeleton shows only before anything has loaded. Later reloads keep the current list
        // on screen until new data arrives.
        if (first && !loaded) {
            body.removeAllViews();
            body.addView(UI.skeleton(activity, 7));
        }
        Bg.go(activity, new Bg.Job<JSONObject[]>() {
            @Override public JSONObject[] run() throws Exception {
                // The first load leaves the quiet flag null and background polls set it to TRUE.
                // The finally block resets it so it never outlives this request.
                Net.QUIET.set(first ? null : Boolean.TRUE);
                try {
                    // Wrapped in a one-element array to fit the Job's array result type. ok reads
                    // element 0.
                    if (tab == 0) return new JSONObject[] { Net.get("/api/n/conversations") };
                    return new JSONObject[] { Net.get(tab == 1 ? "/api/n/friends" : "/api/n/blocked") };
                } finally { Net.QUIET.set(null); }
            }
        }, new Bg.Ok<JSONObject[]>() {
            @Override public void ok(JSONObject[] r) {
                // Flags are cleared before any early return, so the next poll can run and the
                // refresh spinner stops even when nothing changes.
                inFlight = false;
                if (ptr != null) ptr.done();
                // The key matches the tab. A missing key becomes an empty array, which renders the
                // empty state.
                JSONArray data = r[0].optJSONArray(tab == 0 ? "conversations"
                        : (tab == 1 ? "friends" : "blocked"));
                if (data == null) data = new JSONArray();
                // Conversations compare the whole array text. Friends and blocked compare only
                // what the cards display. For example, seconds_ago moving from 120 to 125 still
                // reads as the two-minute wording, so the signature stays the same and nothing is
                // rebuilt.
                String sig = tab == 0 ? data.toString()
                        : tab == 1 ? friendsSig(data) : blockedSig(data);
                // Identical data after the first load skips render, which keeps scroll position
                // and open views untouched.
                if (loaded && sig.equals(lastSig)) return;
                lastSig = sig;
                // The blocked list also lands in friends, since render reads friends for every tab
                // except 0.
                if (tab == 0) convs = data; else friends = data;
                loaded = true;
                render();
            }
        }, new Bg.Fail() {
            @Override public void fail(String err) {
                inFlight = false;
                if (ptr != null) ptr.done();
                // Once a list is shown, a failed poll is ignored and the last data stays. Only a
                // failure before the first success shows the error state, whose retry calls
                // load(true).
                if (loaded) return;
                body.removeAllViews();
                body.addView(UI.state(activity, "ic_error", err, new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) { load(true); }
                }));
            }
        });
    }

    /**
     * Rebuilds the entire list from the fields. It runs after data changes, sort changes, search
     * keystrokes and chip taps, and always shows the current query, chip and sort state.
     */
    private void render() {
        if (!loaded) return;
        // احفظ موضع التمرير كي لا يقفز للأعلى عند إعادة البناء بعد تحديثٍ صامت.
        final int keepY = curSv != null ? curSv.getScrollY() : 0;
        body.removeAllViews();

        // A fresh ScrollView each time. curSv points at it so the next render can read its offset.
        ScrollView sv = new ScrollView(activity);
        curSv = sv;
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // مساحة أسفل القائمة.
        list.setPadding(0, 0, 0, UI.dp(activity, 90));

        // Tabs 1 and 2 both read friends; only tab 0 reads convs.
        JSONArray arr = tab == 0 ? convs : friends;
        // Tabs 0 and 2 get the count and sort picker, and only tab 0 gets the retention hint. Tab
        // 1 uses the header chips instead.
        if (tab == 0 || tab == 2) list.addView(sortBar(arr.length()));
        if (tab == 0) list.addView(hint());

        LinearLayout rowsEl = new LinearLayout(activity);
        rowsEl.setOrientation(LinearLayout.VERTICAL);
        if (arr.length() == 0) {
            rowsEl.addView(empty());
        } else {
            // Non-object array entries are skipped, so a malformed element never reaches a card
            // builder.
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj != null) rows.add(obj);
            }
            if (tab == 0) {
                // last_time is compared as text, which orders equal-width timestamps
                // chronologically. With newest first, a missing value ("") sorts after every real
                // timestamp.
                Collections.sort(rows, new Comparator<JSONObject>() {
                    @Override public int compare(JSONObject a, JSONObject b) {
                        String ta = a.optString("last_time", "");
                        String tb = b.optString("last_time", "");
                        return newestFirst ? tb.compareTo(ta) : ta.compareTo(tb);
                    }
                });
                // The last row gets no separator below it.
                for (int i = 0; i < rows.size(); i++) rowsEl.addView(row(rows.get(i), i == rows.size() - 1));
            } else if (tab == 2) {
                Collections.sort(rows, new Comparator<JSONObject>() {
                    @Override public int compare(JSONObject a, JSONObject b) {
                        // A null seconds_ago counts as the largest value. Newest first puts the
                        // smallest elapsed time at the top and undated entries last; oldest first
                        // reverses that.
                        long wa = a.isNull("seconds_ago") ? Long.MAX_VALUE : a.optLong("seconds_ago");
                        long wb = b.isNull("seconds_ago") ? Long.MAX_VALUE : b.optLong("seconds_ago");
                        if (wa == wb) return 0;
                        // Ties already returned 0 above, so the >= only ever acts as a strict >
                        // here.
                        boolean lt = newestFirst ? wa < wb : wa >= wb;
                        return lt ? -1 : 1;
                    }
                });
                // Only names containing the query are shown. The sort bar's count still shows the
                // unfiltered total.
                int shown = 0;
                for (JSONObject o : rows) {
                    if (query.length() > 0 && o.optString("name", "").toLowerCase().indexOf(query) < 0) continue;
                    rowsEl.addView(blockedCard(o), fLp());
                    shown++;
                }
                // Shown when the list has entries but the search filters all of them out.
                if (shown == 0) rowsEl.addView(noMatch());
            } else {
                // المتصلون أولاً ثم الأحدث نشاطاً، ومن بلا بصمة في الأسفل، ثم أبجدياً.
                int onl = 0; for (JSONObject o : rows) if (isOnline(o)) onl++;
                // Counts come from the whole list before the chip and query filters. For example,
                // 5 friends with 2 online read "(5)" and "(2)" whatever the user has typed.
                updateChips(rows.size(), onl);
                Collections.sort(rows, new Comparator<JSONObject>() {
                    @Override public int compare(JSONObject a, JSONObject b) {
                        boolean oa = isOnline(a), ob = isOnline(b);
                        if (oa != ob) return oa ? -1 : 1;
                        // A missing key gets the default MAX_VALUE, and the isNull checks below
                        // also force an explicit JSON null to MAX_VALUE. Both sink below friends
                        // with a known time.
                        long wa = a.optLong("seconds_ago", Long.MAX_VALUE);
                        long wb = b.optLong("seconds_ago", Long.MAX_VALUE);
                        if (a.isNull("seconds_ago")) wa = Long.MAX_VALUE;
                        if (b.isNull("seconds_ago")) wb = Long.MAX_VALUE;
                        // Smaller elapsed seconds means more recent activity: 60 sorts before
                        // 3600. Equal times fall back to a case-insensitive name order.
                        if (wa != wb) return wa < wb ? -1 : 1;
                        return a.optString("name", "").compareToIgnoreCase(b.optString("name", ""));
                    }
                });
                int shown = 0;
                for (JSONObject o : rows) {
                    // The online-only chip is applied first, then the name search; both only hide
                    // rows after sorting.
                    if (onlineOnly && !isOnline(o)) continue;
                    if (query.length() > 0 && o.optString("name", "").toLowerCase().indexOf(query) < 0) continue;
                    rowsEl.addView(friendCard(o), fLp());
                    shown++;
                }
                if (shown == 0) rowsEl.addView(noMatch());
            }
        }
        list.addView(rowsEl);
        // Replaces the 90 dp bottom padding set earlier with smaller top and bottom padding for
        // tabs 1 and 2.
        if (tab >= 1) list.setPadding(0, UI.dp(activity, 6), 0, UI.dp(activity, 30));
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // سحب لأسفل لإعادة التحميل + إظهار المحتوى بلطف.
        ptr = new PullRefresh(activity, sv, sv, new Runnable() {
            @Override public void run() { lastSig = ""; load(false); }
        });
        body.addView(ptr, new FrameLayout.LayoutParams(-1, -1));
        // Fades in only once for the view's life, so later poll rebuilds don't blink.
        if (!rendered) UI.fadeIn(sv);
        rendered = true;
        // Posted to run after layout, when the new content has a height to scroll within.
        // ScrollView clamps the offset if the list has become shorter.
        if (keepY > 0) sv.post(new Runnable() { @Override public void run() { sv.scrollTo(0, keepY); } });
    }

    // شريط «N محادثة/محظور + منتقي الترتيب».
    private android.view.View sortBar(int total) {
        // Count on the start side and a sort pill on the end side. The pill reopens a two-item
        // menu each time it is tapped.
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(UI.dp(activity, 18), UI.dp(activity, 12),
                UI.dp(activity, 18), UI.dp(activity, 12));
        LinearLayout left = new LinearLayout(activity);
        left.setGravity(Gravity.CENTER_VERTICAL);
        left.addView(Icons.image(activity, tab == 2 ? "ic_ban" : "ic_comment", BLUE, 14));
        // total is the unfiltered array length passed by render.
        TextView cnt = UI.text(activity, total + (tab == 2 ? " محظور" : " محادثة"), 12, INK_LIGHT, true);
        cnt.setPaddingRelative(UI.dp(activity, 5), 0, 0, 0);
        left.addView(cnt);
        bar.addView(left, new LinearLayout.LayoutParams(0, -2, 1));

        final LinearLayout pill = new LinearLayout(activity);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(UI.dp(activity, 12), UI.dp(activity, 7),
                UI.dp(activity, 10), UI.dp(activity, 7));
        pill.setBackground(UI.boxStroke(activity, SURFACE, 20, BORDER, 1));
        pill.addView(UI.text(activity,
                newestFirst ? "الأحدث أولاً" : "الأقدم أولاً", 12, INK, true));
        ImageView chev = Icons.image(activity, "ic_chevron_down", INK_LIGHT, 14);
        chev.setPadding(UI.dp(activity, 4), 0, 0, 0);
        pill.addView(chev);
        pill.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                PopupMenu pm = new PopupMenu(activity, pill);
                pm.getMenu().add(0, 1, 1, "الأحدث أولاً");
                pm.getMenu().add(0, 2, 2, "الأقدم أولاً");
                pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override public boolean onMenuItemClick(MenuItem it) {
                        // Item 1 means newest first and any other item oldest first. render
                        // rebuilds this bar too, so the pill label follows the choice.
                        newestFirst = it.getItemId() == 1;
                        render();
                        return true;
                    }
                });
                pm.show();
            }
        });
        UI.press(pill);
        bar.addView(pill);
        return bar;
    }

    /**
     * Static info box shown above the conversation rows.
     */
    private android.view.View hint() {
        LinearLayout h = new LinearLayout(activity);
        h.setGravity(Gravity.TOP);
        h.setPadding(UI.dp(activity, 14), UI.dp(activity, 10),
                UI.dp(activity, 14), UI.dp(activity, 10));
        h.setBackground(UI.boxStroke(activity, SURFACE, 14, BORDER, 1));
        h.addView(Icons.image(activity, "ic_info", BLUE, 14), UI.lp(activity, 14, 14, 2, 0));
        TextView t = UI.text(activity,
                "يتم الاحتفاظ بآخر 50 رسالة لكل محادثة. احفظ الرسائل المهمة بلقطة شاشة.", 12, INK_SOFT, false);
        t.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        h.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(UI.dp(activity, 14), 0, UI.dp(activity, 14), UI.dp(activity, 6));
        // The margins are stored on the view's own LayoutParams because render adds it without
        // passing any.
        h.setLayoutParams(lp);
        return h;
    }

    /**
     * Placeholder for a tab with an empty array, reusing the tab's icon in a grey tile.
     */
    private android.view.View empty() {
        LinearLayout e = new LinearLayout(activity);
        e.setOrientation(LinearLayout.VERTICAL);
        e.setGravity(Gravity.CENTER_HORIZONTAL);
        e.setPadding(UI.dp(activity, 20), UI.dp(activity, 80),
                UI.dp(activity, 20), UI.dp(activity, 20));

        FrameLayout box = new FrameLayout(activity);
        box.setBackground(UI.boxStroke(activity, SURFACE3, 36, BORDER, 1));
        box.addView(Icons.image(activity, tabIcon(), INK_LIGHT, 26),
                new FrameLayout.LayoutParams(UI.dp(activity, 26), UI.dp(activity, 26), Gravity.CENTER));
        e.addView(box, new LinearLayout.LayoutParams(UI.dp(activity, 72), UI.dp(activity, 72)));

        String t1 = tab == 0 ? "لا توجد محادثات بعد" : tab == 1 ? "لا يوجد أصدقاء بعد" : "لا يوجد مستخدمون محظورون";
        e.addView(UI.text(activity, t1, 15, INK_LIGHT, true),
                UI.lp(activity, -2, -2, 14, 0));
        return e;
    }

    // ── مساعدات مشتركة للأصدقاء والمحظورين ──
    static FrameLayout back(MainActivity a, android.view.View.OnClickListener go) {
        // Doesn't use any instance state, so it can be called without a ChatsView.
        FrameLayout b = UI.roundIcon(a, "ic_back", 0x33FFFFFF, UI.ON_ACCENT);
        b.setScaleX(-1); // سهم للخلف يتحرك RTL
        b.setContentDescription(a.getString(R.string.close));
        b.setOnClickListener(go);
        return b;
    }

    /**
     * Builds a circular, center-cropped image on an oval background at a square size in dp. The
     * LinearLayout params set here are replaced wherever a caller passes its own params to
     * addView.
     */
    static ImageView avatar(MainActivity a, String img, int dp) {
        ImageView av = new ImageView(a);
        av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        av.setBackground(UI.oval(UI.ELEV));
        Img.circle(av);
        av.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(a, dp), UI.dp(a, dp)));
        Img.load(a, av, img, 200);
        return av;
    }

    // UTC → Africa/Algiers.
    private static final String[] MONTHS = {
        "جانفي", "فيفري", "مارس", "أفريل", "ماي", "جوان",
        "جويلية", "أوت", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    /**
     * Needs at least 16 characters. A value of 19 or more characters is parsed with seconds and
     * anything after the 19th character is dropped; a 16–18 character value uses the minute
     * pattern. Shorter input, null or the text "null" gives "". A parse failure returns the input
     * unchanged.
     */
    static String clock(String ts) {
        if (ts == null || ts.length() < 16 || "null".equals(ts)) return "";
        try {
            SimpleDateFormat in = new SimpleDateFormat(
                    ts.length() >= 19 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm", Locale.US);
            // Input is read as UTC, and the Calendar below turns the same instant into
            // Africa/Algiers fields, so the day can differ from the input's day near midnight.
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = in.parse(ts.length() >= 19 ? ts.substring(0, 19) : ts.substring(0, 16));
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Algiers"), Locale.US);
            c.setTime(d);
            int day = c.get(Calendar.DAY_OF_MONTH), yr = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which matches MONTHS starting at the first month.
            String mon = MONTHS[c.get(Calendar.MONTH)];
            String time = String.format(Locale.US, "%02d:%02d",
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            // Same day, month-name, year and time layout as nice, but after the time-zone
            // conversion.
            return "\uD83D\uDCC5 " + day + " " + mon + " " + yr + " - \u23F0 " + time;
        } catch (Exception e) { return ts; }
    }

    /**
     * يحوّل "yyyy-MM-dd" أو "yyyy-MM-dd HH:mm" إلى "📅 يوم شهر سنة" مع "- ⏰ الوقت" إن وُجد.
     * يعيد المُدخَل كما هو عند أي خطأ، و"" عند القيمة الغائبة.
     */
    static String nice(String ts) {
        // Unlike clock, no time-zone conversion is done: fields are read by fixed position. Input
        // shorter than 10 characters comes back as it is, except that null or "null" gives "".
        if (ts == null || ts.length() < 10 || "null".equals(ts)) {
            return ts == null || "null".equals(ts) ? "" : ts;
        }
        try {
            int y = Integer.parseInt(ts.substring(0, 4));
            int m = Integer.parseInt(ts.substring(5, 7));
            // A month outside 1..12 or a non-numeric field throws, and the catch returns the input
            // unchanged.
            int d = Integer.parseInt(ts.substring(8, 10));
            String date = "📅 " + d + " " + MONTHS[m - 1] + " " + y;
            // The time is appended only when position 13 holds a colon, the shape of "yyyy-MM-dd
            // HH:mm"; then characters 11–15 are copied as they are.
            if (ts.length() >= 16 && ts.charAt(13) == ':') {
                return date + " - ⏰ " + ts.substring(11, 16);
            }
            return date;
        } catch (Exception e) { return ts; }
    }

    /**
     * يحوّل يوماً بصيغة "yyyy-MM-dd" إلى "📅 يوم شهر سنة" بلا وقت.
     * يعيد المُدخَل كما هو عند أي شذوذ.
     */
    static String niceDay(String day) {
        // No length check: a null or short argument throws inside the try and is returned as it
        // was passed.
        try {
            int y = Integer.parseInt(day.substring(0, 4));
            int m = Integer.parseInt(day.substring(5, 7));
            int d = Integer.parseInt(day.substring(8, 10));
            return "📅 " + d + " " + MONTHS[m - 1] + " " + y;
        } catch (Exception e) { return day; }
    }

    // حالة الاتصال وأيقونة التبويب.
    private static boolean isOnline(JSONObject o) { return o.optBoolean("online"); }
    /**
     * The tab icon is shared by the top bar and the empty state.
     */
    private String tabIcon() { return tab == 0 ? "ic_chat" : tab == 1 ? "ic_people" : "ic_ban"; }

    /**
     * Without a block time the label is just "blocked"; otherwise it adds the elapsed wording from
     * agoWords.
     */
    private static String blockedText(JSONObject o) {
        if (o.isNull("seconds_ago")) return "محظور";
        return "محظور منذ " + agoWords(o.optLong("seconds_ago", 0));
    }
    /**
     * Joins only the fields a blocked card displays, so a poll rebuilds only when a name, image or
     * displayed duration wording changes.
     */
    private static String blockedSig(JSONArray d) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.length(); i++) {
            JSONObject o = d.optJSONObject(i); if (o == null) continue;
            sb.append(o.optLong("id")).append('|').append(o.optString("name")).append('|')
              .append(o.optString("image")).append('|').append(blockedText(o)).append(';');
        }
        return sb.toString();
    }

    // نص البصمة المشترك: "نشط منذ …" يتبعه الزمن، أو "" للقيم السالبة.
    static String agoText(long sec) {
        // A negative value gives "", which statusText turns into the offline text.
        return sec < 0 ? "" : "نشط منذ " + agoWords(sec);
    }
    /**
     * Picks the largest unit that fits, truncating at each step: under 60 s is "moments", then
     * minutes, hours under 24, days under 30, months as days/30 under 365 days, then years as
     * days/365. Example: 90000 s is 1500 min, 25 h, 1 day, so the singular day word comes back.
     * Another: 300 days is 10 months, giving "10" with the plural form.
     */
    static String agoWords(long sec) {
        if (sec < 60) return "لحظات";
        long min = sec / 60;
        if (min < 60) return unit(min, "دقيقة", "دقيقتين", "دقائق", "دقيقة");
        long h = min / 60;
        if (h < 24)   return unit(h, "ساعة", "ساعتين", "ساعات", "ساعة");
        long d = h / 24;
        if (d < 30)   return unit(d, "يوم", "يومين", "أيام", "يوماً");
        if (d < 365)  return unit(d / 30, "شهر", "شهرين", "أشهر", "شهراً");
        return unit(d / 365, "سنة", "سنتين", "سنوات", "سنة");
    }
    /**
     * 1 returns the bare singular word and 2 the dual word, both without a number. Values 3–10 use
     * the few form with the number, and 11 or more the many form, so 12 months reads as "12"
     * followed by the many form.
     */
    private static String unit(long n, String one, String two, String few, String many) {
        if (n == 1) return one;
        if (n == 2) return two;
        return (n <= 10 ? (n + " " + few) : (n + " " + many));
    }
    // حالة الصف: متصل / نشط منذ … / غير متصل.
    private static String statusText(JSONObject o) {
        // Online wins over any timestamp, and an explicit null seconds_ago means offline.
        if (isOnline(o)) return "متصل الآن";
        if (o.isNull("seconds_ago")) return "غير متصل";
        String ago = agoText(o.optLong("seconds_ago", -1));
        return ago.length() > 0 ? ago : "غير متصل";
    }
    /**
     * Includes statusText rather than raw seconds, so a rebuild happens when someone goes online
     * or offline or the elapsed wording crosses a unit. It also includes the phone and
     * mutual-block fields, which change the card's buttons.
     */
    private static String friendsSig(JSONArray d) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.length(); i++) {
            JSONObject o = d.optJSONObject(i); if (o == null) continue;
            sb.append(o.optLong("id")).append('|').append(o.optString("name")).append('|')
              .append(o.optString("image")).append('|').append(o.optString("service_type")).append('|')
              .append(o.isNull("phone") ? "" : o.optString("phone")).append('|')
              .append(o.optBoolean("is_blocked_mutually")).append('|')
              .append(statusText(o)).append(';');
        }
        return sb.toString();
    }
    /**
     * Margins shared by friend and blocked cards: 14 dp on each side and 8 dp below.
     */
    private LinearLayout.LayoutParams fLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(UI.dp(activity, 14), 0, UI.dp(activity, 14), UI.dp(activity, 8));
        return lp;
    }
    // رأس تبويبي الأصدقاء والمحظورين.
    private android.view.View friendsHead() {
        // A search row for tabs 1 and 2, plus All/Online chips that only the friends tab gets.
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(UI.dp(activity, 14), UI.dp(activity, 10),
                UI.dp(activity, 14), UI.dp(activity, 8));
        head.setBackgroundColor(Theme.bg(SURFACE));

        // صف البحث (رمادي ناعم + بوردر).
        LinearLayout search = new LinearLayout(activity);
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(UI.dp(activity, 12), 0, UI.dp(activity, 12), 0);
        search.setBackground(UI.boxStroke(activity, SURFACE2, 14, BORDER, 1));
        search.addView(Icons.image(activity, "ic_search", INK_LIGHT, 16));
        android.widget.EditText et = new android.widget.EditText(activity);
        et.setHint(tab == 2 ? "ابحث في المحظورين" : "ابحث عن صديق");
        et.setHintTextColor(Theme.fg(INK_LIGHT)); et.setTextColor(Theme.fg(INK));
        et.setTextSize(14); et.setTypeface(Fonts.regular); et.setSingleLine(true);
        // A null background removes the EditText's default underline so it blends into the rounded
        // search row.
        et.setBackground(null);
        et.setPadding(UI.dp(activity, 8), 0, UI.dp(activity, 8), 0);
        et.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(android.text.Editable s) {
                // Each keystroke stores the trimmed, lowercased text and rebuilds the list. render
                // matches it against lowercased names as a substring.
                query = s.toString().trim().toLowerCase(); render();
            }
        });
        search.addView(et, new LinearLayout.LayoutParams(0, UI.dp(activity, 42), 1));
        head.addView(search, new LinearLayout.LayoutParams(-1, -2));

        // The blocked tab stops here, so chipAll and chipOn stay null there.
        if (tab == 2) return head;

        // شرائح الكل / النشطون (الأصدقاء فقط).
        LinearLayout row = new LinearLayout(activity);
        // The chips are created before the first response arrives, so they already exist when
        // render first calls updateChips.
        chipAll = chip("الكل", false); chipOn = chip("النشطون", true);
        row.addView(chipAll, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-2, -2);
        op.setMarginStart(UI.dp(activity, 8));
        row.addView(chipOn, op);
        head.addView(row, UI.lp(activity, -2, -2, 10, 0));
        return head;
    }

    // شريحة اختيار (تُلوَّن حسب المُحدَّد).
    private TextView chip(String label, final boolean forOn) {
        // A tap only sets the filter and rebuilds. Colours and counts are applied later by
        // updateChips during render.
        TextView c = UI.text(activity, label, 12, INK, true);
        c.setPadding(UI.dp(activity, 14), UI.dp(activity, 6),
                UI.dp(activity, 14), UI.dp(activity, 6));
        c.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { onlineOnly = forOn; render(); }
        });
        UI.press(c); return c;
    }
    /**
     * Non-null only on the friends tab, after friendsHead has run.
     */
    private TextView chipAll, chipOn;
    // يُحدِّث الأعداد ولون المُحدَّد.
    private void updateChips(int total, int on) {
        // Skips silently when the chips were never built.
        if (chipAll == null || chipOn == null) return;
        chipAll.setText("الكل (" + total + ")");
        chipOn.setText("النشطون (" + on + ")");
        styleChip(chipAll, !onlineOnly);
        styleChip(chipOn, onlineOnly);
    }
    /**
     * The selected chip gets a blue fill and border with white text; the other gets a white fill,
     * grey border and soft ink text.
     */
    private void styleChip(TextView c, boolean on) {
        c.setBackground(UI.boxStroke(activity, on ? BLUE : SURFACE, 20, on ? BLUE : BORDER, 1));
        c.setTextColor(Theme.fg(on ? 0xFFFFFFFF : INK_SOFT));
    }
    /**
     * Placeholder shown when filters hide every row of a non-empty list.
     */
    private android.view.View noMatch() {
        LinearLayout n = new LinearLayout(activity);
        n.setGravity(Gravity.CENTER_HORIZONTAL);
        n.setPadding(UI.dp(activity, 20), UI.dp(activity, 60),
                UI.dp(activity, 20), UI.dp(activity, 20));
        n.addView(UI.text(activity, "لا توجد نتائج", 14, INK_LIGHT, true));
        return n;
    }
    // بطاقة صديق: صف رئيسي + شريط إجراءات قابل للطي بالضغط على البطاقة.
    // الإجراءات: رسالة · مكالمة صوتية · فيديو · هاتف (إن سُمح بإظهاره) — كل زر بلون مختلف.
    private android.view.View friendCard(final JSONObject o) {
        // The card body toggles the action bar, while the avatar opens the profile. Both listeners
        // are set separately.
        final long id = o.optLong("id");
        final String name = o.optString("name"), img = o.optString("image");
        final boolean blocked = o.optBoolean("is_blocked_mutually");
        final boolean on = isOnline(o);
        // An explicit JSON null phone becomes "", so showPhone below is false.
        final String phone = !o.isNull("phone") ? o.optString("phone", "") : "";
        boolean showPhone = o.optBoolean("show_phone") && phone.length() > 0
                && !"null".equals(phone) && !blocked; // لا هاتف عند الحظر المتبادل

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(UI.dp(activity, 12), UI.dp(activity, 10),
                UI.dp(activity, 12), UI.dp(activity, 10));
        UI.tap(card, UI.boxStroke(activity, SURFACE, 16, BORDER, 1),
                UI.box(activity, 0xFF000000, 16));

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout aw = new FrameLayout(activity);
        aw.addView(avatar(activity, img, 44), new FrameLayout.LayoutParams(
                UI.dp(activity, 44), UI.dp(activity, 44)));
        android.view.View dot = new android.view.View(activity);
        // Presence dot: green when online, grey otherwise, with a white ring so it stands out
        // against the avatar.
        dot.setBackground(UI.boxStroke(activity, on ? GREEN_ON : GRAY_OFF, 7, SURFACE, 2));
        aw.addView(dot, new FrameLayout.LayoutParams(UI.dp(activity, 14), UI.dp(activity, 14),
                Gravity.BOTTOM | Gravity.RIGHT));
        aw.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                // فتح الملف العام للصديق.
                activity.showPublic(id);
            }
        });
        row.addView(aw, new LinearLayout.LayoutParams(UI.dp(activity, 44), UI.dp(activity, 44)));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        TextView nm = UI.text(activity, name, 15, INK, true);
        nm.setSingleLine(true); nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
        nm.setTextDirection(View.TEXT_DIRECTION_RTL);
        nm.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        nm.setGravity(Gravity.START);
        info.addView(nm);
        // Online status uses green bold text; other states use light grey.
        TextView sub = UI.text(activity, statusText(o), 12,
                on ? 0xFF16A34A : INK_LIGHT, on);
        sub.setSingleLine(true); sub.setEllipsize(android.text.TextUtils.TruncateAt.END);
        info.addView(sub, UI.lp(activity, -2, -2, 1, 0));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, -2, 1);
        ilp.setMarginStart(UI.dp(activity, 12)); row.addView(info, ilp);
        card.addView(row);

        final LinearLayout acts = new LinearLayout(activity);
        acts.setGravity(Gravity.CENTER);
        // شريط الإجراءات: يظهر ويختفي بالضغط على البطاقة.
        acts.addView(actionBtn("ic_chat", "رسالة", BLUE, 0xFFEFF6FF, 0xFFBFDBFE, blocked,
                new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                // While mutually blocked, each call or chat button still receives taps but only
                // shows the blocked toast.
                if (blocked) activity.toast(activity.getString(R.string.ch_blocked));
                else activity.openChat(id, name, img);
            }
        }), actLp());
        // مكالمة صوتية.
        acts.addView(actionBtn("ic_call_net", "مكالمة صوتية", 0xFF7C3AED, 0xFFF5F3FF, 0xFFDDD6FE, blocked,
                new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                // The last argument to CallActivity.outgoing is false here and true in the video
                // button below.
                if (blocked) activity.toast(activity.getString(R.string.ch_blocked));
                else activity.startActivity(CallActivity.outgoing(activity, id, name, img, false));
            }
        }), actLp());
        // مكالمة فيديو.
        acts.addView(actionBtn("ic_videocam", "مكالمة فيديو", 0xFFDB2777, 0xFFFDF2F8, 0xFFFBCFE8, blocked,
                new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                if (blocked) activity.toast(activity.getString(R.string.ch_blocked));
                else activity.startActivity(CallActivity.outgoing(activity, id, name, img, true));
            }
        }), actLp());
        // Never dimmed, since showPhone is already false whenever a mutual block exists.
        if (showPhone) {
            acts.addView(actionBtn("ic_phone", "اتصال هاتفي", 0xFF059669, 0xFFECFDF5, 0xFFA7F3D0, false,
                    new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    // ACTION_DIAL only fills the dialer with the number and places no call. If no
                    // app handles it, the catch shows a toast instead.
                    try {
                        activity.startActivity(new android.content.Intent(
                                android.content.Intent.ACTION_DIAL, android.net.Uri.parse("tel:" + phone)));
                    } catch (Exception e) { activity.toast("تعذّر فتح تطبيق الهاتف"); }
                }
            }), actLp());
        }
        // Visibility is restored from expanded, so a card opened before a poll rebuild stays open
        // afterwards.
        acts.setVisibility(expanded.contains(id) ? android.view.View.VISIBLE : android.view.View.GONE);
        card.addView(acts, UI.lp(activity, -1, -2, 10, 0));

        card.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                // The toggle updates both the shared set and the bar directly, so no rebuild is
                // needed.
                if (expanded.contains(id)) { expanded.remove(id); acts.setVisibility(android.view.View.GONE); }
                else { expanded.add(id); acts.setVisibility(android.view.View.VISIBLE); }
            }
        });
        return card;
    }

    /**
     * Fixed 42 dp square buttons with 8 dp side margins.
     */
    private LinearLayout.LayoutParams actLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(activity, 42), UI.dp(activity, 42));
        lp.setMargins(UI.dp(activity, 8), 0, UI.dp(activity, 8), 0);
        return lp;
    }
    /**
     * disabled only lowers the alpha to 0.45. The listener stays attached, so the caller's onClick
     * must handle the disabled case itself.
     */
    private android.view.View actionBtn(String iconKey, final String title, int accent, int fill, int stroke,
                                        boolean disabled, android.view.View.OnClickListener click) {
        FrameLayout b = new FrameLayout(activity);
        b.setBackground(UI.boxStroke(activity, fill, 21, stroke, 1));
        b.addView(Icons.image(activity, iconKey, accent, 20),
                new FrameLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20), Gravity.CENTER));
        b.setOnClickListener(click);
        b.setAlpha(disabled ? 0.45f : 1f);
        b.setContentDescription(title);
        UI.press(b);
        return b;
    }

    // بطاقة محظور: الاسم + مدة الحظر + زر فك الحظر.
    private android.view.View blockedCard(final JSONObject o) {
        // A horizontal row: avatar, name with block duration, then an unblock button.
        final long id = o.optLong("id");
        final String name = o.optString("name");

        LinearLayout card = new LinearLayout(activity);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(UI.dp(activity, 12), UI.dp(activity, 10),
                UI.dp(activity, 12), UI.dp(activity, 10));
        card.setBackground(UI.boxStroke(activity, SURFACE, 16, BORDER, 1));

        FrameLayout aw = new FrameLayout(activity);
        ImageView av = avatar(activity, o.optString("image"), 44);
        av.setAlpha(0.75f); // صورة باهتة للمحظور
        aw.addView(av, new FrameLayout.LayoutParams(UI.dp(activity, 44), UI.dp(activity, 44)));
        // One listener shared by the avatar and the name, so both open the same public profile.
        android.view.View.OnClickListener go = new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { activity.showPublic(id); }
        };
        aw.setOnClickListener(go);
        card.addView(aw, new LinearLayout.LayoutParams(UI.dp(activity, 44), UI.dp(activity, 44)));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        TextView nm = UI.text(activity, name, 15, INK, true);
        nm.setSingleLine(true); nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
        nm.setTextDirection(View.TEXT_DIRECTION_RTL);
        nm.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        nm.setGravity(Gravity.START);
        nm.setOnClickListener(go); // الاسم يفتح الملف العام
        info.addView(nm);
        LinearLayout meta = new LinearLayout(activity);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        meta.addView(Icons.image(activity, "ic_ban", RED, 11));
        TextView cl = UI.text(activity, blockedText(o), 12, INK_LIGHT, false);
        cl.setSingleLine(true); cl.setPaddingRelative(UI.dp(activity, 4), 0, 0, 0);
        meta.addView(cl);
        info.addView(meta, UI.lp(activity, -2, -2, 1, 0));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, -2, 1);
        ilp.setMarginStart(UI.dp(activity, 12)); ilp.setMarginEnd(UI.dp(activity, 8));
        card.addView(info, ilp);

        LinearLayout btn = new LinearLayout(activity);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(UI.dp(activity, 12), UI.dp(activity, 7),
                UI.dp(activity, 12), UI.dp(activity, 7));
        btn.setBackground(UI.boxStroke(activity, BLUE_SOFT, 20, BLUE_BORDER, 1));
        btn.addView(Icons.image(activity, "ic_check", BLUE, 14));
        TextView t = UI.text(activity, "فك الحظر", 12, BLUE, true);
        t.setPaddingRelative(UI.dp(activity, 5), 0, 0, 0);
        btn.addView(t);
        // The card is passed along so doUnblock can dim it while the request runs.
        btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { confirmUnblock(id, name, card); }
        });
        UI.press(btn);
        card.addView(btn);
        return card;
    }

    private void confirmUnblock(final long id, final String name, final android.view.View card) {
        // Only the positive button starts the request; the negative one has no listener and just
        // closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage("هل تريد إلغاء حظر " + name + "؟")
                .setNegativeButton("إلغاء", null)
                .setPositiveButton("فك الحظر", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { doUnblock(id, card); }
                })
                .show();
    }

    private void doUnblock(final long id, final android.view.View card) {
        // Dimmed and disabled while the request runs. Both are restored on any failure, so the
        // card is usable again.
        card.setAlpha(0.4f);
        card.setEnabled(false);
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception {
                return Net.postFormJson("/api/n/unblock/" + id, new String[][] {});
            }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject r) {
                // A missing status counts as success, so failure means an error key or an explicit
                // non-success status.
                if (r.has("error") || !"success".equals(r.optString("status", "success"))) {
                    card.setAlpha(1f); card.setEnabled(true);
                    // The server's message is preferred, then its error text, then a generic
                    // fallback.
                    activity.toast(r.optString("message", r.optString("error", "حدث خطأ")));
                    return;
                }
                activity.toast("تم فك الحظر");
                // A null lastSig never equals a new signature, so the reloaded list always
                // rebuilds and replaces the dimmed card.
                lastSig = null; load(false); // إعادة تحميل المحظورين
            }
        }, new Bg.Fail() {
            @Override public void fail(String err) {
                card.setAlpha(1f); card.setEnabled(true);
                activity.toast(err);
            }
        });
    }

    /**
     * One conversation row: a ringed avatar with an unread dot, the name with its local time, and
     * a kind label with an unread count badge.
     */
    private android.view.View row(final JSONObject o, boolean isLast) {
        final long id = o.optLong("id");
        boolean isFriend = tab == 1;
        // معرّفان محجوزان: 999999999 النظام، 999999998 الإشعارات.
        final boolean isBot = id == 999999999L, isBell = id == 999999998L;
        // The two reserved ids get local images and fixed names instead of the server's fields.
        final String img = isBot ? "local:bot" : isBell ? "local:bell" : o.optString("image");
        final String name = isBot ? "النظام" : isBell ? "الإشعارات" : o.optString("name");
        // The unread count drives both the red dot on the avatar and the count badge. Zero or a
        // missing value hides both.
        int unread = isFriend ? 0 : o.optInt("unread");

        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);

        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(UI.dp(activity, 18), UI.dp(activity, 13),
                UI.dp(activity, 18), UI.dp(activity, 13));
        UI.tap(r, UI.box(activity, SURFACE, 0), UI.box(activity, 0xFF000000, 0));

        // أفاتار + نقطة غير المقروء.
        FrameLayout aw = new FrameLayout(activity);
        FrameLayout ring = new FrameLayout(activity);
        GradientDrawable rd = UI.oval(SURFACE);
        // A 2 dp border stroke plus 2 dp padding make a 52 dp ring around the 48 dp avatar.
        rd.setStroke(UI.dp(activity, 2), Theme.bg(BORDER));
        ring.setBackground(rd);
        ring.setPadding(UI.dp(activity, 2), UI.dp(activity, 2),
                UI.dp(activity, 2), UI.dp(activity, 2));
        ring.addView(avatar(activity, img, 48), new FrameLayout.LayoutParams(
                UI.dp(activity, 48), UI.dp(activity, 48)));
        aw.addView(ring, new FrameLayout.LayoutParams(UI.dp(activity, 52), UI.dp(activity, 52)));
        if (unread > 0) {
            android.view.View dot = new android.view.View(activity);
            dot.setBackground(UI.boxStroke(activity, RED, 7, SURFACE, 2));
            dot.setElevation(UI.dp(activity, 2));
            aw.addView(dot, new FrameLayout.LayoutParams(UI.dp(activity, 14), UI.dp(activity, 14),
                    Gravity.TOP | Gravity.LEFT));
        }
        r.addView(aw, new LinearLayout.LayoutParams(UI.dp(activity, 52), UI.dp(activity, 52)));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView nm = UI.text(activity, name, 15, INK, true);
        nm.setSingleLine(true);
        nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
        nm.setTextDirection(View.TEXT_DIRECTION_RTL);
        nm.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        nm.setGravity(Gravity.START);
        top.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
        // clock returns "" for a missing or short last_time, and then no time view is added.
        String ts = isFriend ? "" : clock(o.optString("last_time"));
        if (ts.length() > 0) {
            TextView time = UI.text(activity, ts, 11, INK_LIGHT, false);
            time.setSingleLine(true);
            time.setTextDirection(View.TEXT_DIRECTION_RTL);
            time.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
            top.addView(time);
        }
        info.addView(top);

        LinearLayout bot = new LinearLayout(activity);
        bot.setGravity(Gravity.CENTER_VERTICAL);
        // Reserved ids get a blue tag instead of the generic kind label.
        if (isBot || isBell) {
            // شارة النظام/الإشعارات.
            LinearLayout tag = new LinearLayout(activity);
            tag.setGravity(Gravity.CENTER_VERTICAL);
            tag.setPadding(UI.dp(activity, 8), UI.dp(activity, 2),
                    UI.dp(activity, 8), UI.dp(activity, 2));
            tag.setBackground(UI.boxStroke(activity, BLUE_SOFT, 20, BLUE_BORDER, 1));
            tag.addView(Icons.image(activity, isBot ? "ic_gear" : "ic_bell", BLUE, 11));
            TextView tt = UI.text(activity, isBot ? "النظام" : "إشعارات", 10, BLUE, true);
            tt.setPaddingRelative(UI.dp(activity, 4), 0, 0, 0);
            tag.addView(tt);
            bot.addView(tag, new LinearLayout.LayoutParams(-2, -2));
        } else {
            LinearLayout kind = new LinearLayout(activity);
            kind.setGravity(Gravity.CENTER_VERTICAL);
            kind.addView(Icons.image(activity, "ic_comment", INK_LIGHT, 11));
            String svc = isFriend ? o.optString("service_type", "") : "محادثة";
            if (isFriend && ("null".equals(svc) || svc.length() == 0)) svc = "صديق";
            TextView sb = UI.text(activity, svc, 12, INK_LIGHT, false);
            sb.setPaddingRelative(UI.dp(activity, 3), 0, 0, 0);
            kind.addView(sb);
            bot.addView(kind, new LinearLayout.LayoutParams(-2, -2));
        }
        // A weighted spacer pushes the unread badge to the row's end.
        bot.addView(new android.view.View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        if (unread > 0) {
            TextView b = UI.text(activity, String.valueOf(unread), 11, 0xFFFFFFFF, true);
            b.setGravity(Gravity.CENTER);
            b.setMinWidth(UI.dp(activity, 20)); b.setMinHeight(UI.dp(activity, 20));
            b.setPadding(UI.dp(activity, 5), 0, UI.dp(activity, 5), 0);
            b.setBackground(UI.box(activity, RED, 20));
            bot.addView(b);
        }
        info.addView(bot, UI.lp(activity, -1, -2, 3, 0));

        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, -2, 1);
        ilp.setMarginStart(UI.dp(activity, 13)); ilp.setMarginEnd(UI.dp(activity, 13));
        r.addView(info, ilp);
        r.addView(Icons.image(activity, "ic_chevron_left", INK_LIGHT, 14));

        r.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                // Ids at or above this threshold, which include both reserved ids, open the /chat
                // web path instead of the native chat.
                if (id >= 999999990L) activity.openUrl("/chat/" + id);  // بوت/إشعارات: وجهتهما /chat ذاتها
                else if (o.optBoolean("is_blocked_mutually")) activity.toast(activity.getString(R.string.ch_blocked));
                else activity.openChat(id, name, img);
            }
        });

        wrap.addView(r);
        // Every row except the last gets a 1 px separator below it.
        if (!isLast) {
            android.view.View sep = new android.view.View(activity);
            sep.setBackgroundColor(Theme.bg(BORDER_SOFT));
            wrap.addView(sep, new LinearLayout.LayoutParams(-1, 1));
        }
        return wrap;
    }

}
