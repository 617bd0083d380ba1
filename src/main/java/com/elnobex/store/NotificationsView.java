/*
 * Displays server notifications as cards, grouped by time bucket, with tabs for all and unread,
 * header buttons to mark everything read or delete everything, and an options sheet for each card.
 * load() fetches the first page in the background and keeps only whitelisted types. It replaces
 * items, copies them into the static CACHE through remember(), and re-renders unless nothing
 * visible changed. loadMore() appends older pages by before_id, and render() rebuilds every card
 * from items. Card actions change the shared Item objects, report to NotifCenter and call
 * remember() before restyling or re-rendering. While attached, a 20-second tick reloads quietly,
 * and the loading flag lets only one request run at a time.
 */
package com.elnobex.store;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// شاشة الإشعارات من الخادم + إدارة العرض (تحديد الكل كمقروء/حذف الكل).
// القائمة لا تُخزَّن بالذاكرة الدائمة بل في ذاكرة حيّة تنتهي بإغلاق التطبيق.
public final class NotificationsView extends FrameLayout implements ShopUI.Screen, NotifCenter.Listener {

    private static final int PAGE_BG = 0xFFF4F6FB;

    /** ذاكرة حيّة فقط — لا تُكتَب بأي تفضيل/قاعدة (تنتهي بإغلاق التطبيق) */
    private static final ArrayList<Item> CACHE = new ArrayList<>();
    /**
     * Mirrors hasMore for the cached list, so a view rebuilt from CACHE restores the "show more"
     * button together with the items.
     */
    private static boolean cacheMore;

    /** يفرغ الذاكرة الحيّة */
    static void forget() { CACHE.clear(); cacheMore = false; }

    /**
     * One parsed notification. items and CACHE hold the same Item references, because addAll
     * copies references, so flipping read through one list is visible through the other.
     */
    static final class Item {
        long id;
        String type, title, body, url, image, created;
        /**
         * Set locally by markRead and markAll before NotifCenter is told; sig() includes it, so a
         * read change counts as a visible change on the next load.
         */
        boolean read;
    }

    private final MainActivity act;
    /**
     * Bound to the main looper; it only schedules the periodic tick.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView subtitle, tabAll, tabUnread;
    private final View btnReadAll, btnDeleteAll;
    private final FrameLayout host;
    private final ScrollView sv;
    private final LinearLayout list;
    /**
     * load() calls done() on success, on failure and when a non-quiet load is dropped because
     * another is running.
     */
    private PullRefresh ptr;

    private final ArrayList<Item> items = new ArrayList<>();
    /**
     * loading is shared by load and loadMore, so a second request of either kind is dropped, not
     * queued. loadedOnce becomes true after the first successful fetch or a cache restore.
     */
    private boolean onlyUnread, loading, hasMore, loadedOnce;
    /**
     * True at first and after a tab switch; render() consumes it and sets it back to false.
     */
    private boolean animateNext = true;
    /**
     * Stays empty until render() first runs; load only checks whether it is non-empty, so its
     * skip-render shortcut needs at least one render to have happened.
     */
    private String lastSig = "";

    // تحديث دوري خفيف ما دامت الشاشة معروضة
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // A reload replaces items with just the first page of up to 40, so once loadMore has
            // appended more, the tick stops reloading rather than drop the older pages.
            if (items.size() <= 40) load(true);
            // Reschedules itself whether or not it loaded; onDetachedFromWindow removes it.
            handler.postDelayed(this, 20_000);
        }
    };

    /**
     * Builds the header, the tabs bar and the pull-to-refresh list, then shows cached items or a
     * skeleton and starts a load.
     */
    public NotificationsView(MainActivity activity) {
        super(activity);
        this.act = activity;
        setBackgroundColor(Theme.bg(PAGE_BG));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 in layout params here and below are MATCH_PARENT and WRAP_CONTENT.
        addView(root, new LayoutParams(-1, -1));

        // إجراءات الهيدر: تحديد الكل كمقروءة + حذف الكل
        btnReadAll = headBtn("ic_check", "تحديد الكل كمقروء", false, new OnClickListener() {
            @Override public void onClick(View v) { markAll(); } });
        btnDeleteAll = headBtn("ic_trash", "حذف الكل", false, new OnClickListener() {
            @Override public void onClick(View v) { deleteAll(); } });
        LinearLayout acts = new LinearLayout(activity);
        acts.addView(btnReadAll, UI.lp(activity, 38, 38));
        LinearLayout.LayoutParams deleteLp = UI.lp(activity, 38, 38);
        deleteLp.setMarginStart(UI.dp(activity, 6));
        acts.addView(btnDeleteAll, deleteLp);
        // The header's back action goes through onBack, so the arrow and the system back key
        // behave the same.
        root.addView(ShopUI.header(activity, "الإشعارات", new Runnable() {
            @Override public void run() { onBack(); } }, acts),
                new LinearLayout.LayoutParams(-1, -2));

        // شريط يوضّح الوضع ويقدّم التبويبات (الكل / غير المقروءة)
        LinearLayout tabsBar = new LinearLayout(activity);
        tabsBar.setOrientation(LinearLayout.VERTICAL);
        tabsBar.setBackgroundColor(Theme.bg(0xFFFFFFFF));
        tabsBar.setPadding(UI.dp(activity, 14), UI.dp(activity, 10),
                UI.dp(activity, 14), UI.dp(activity, 12));
        subtitle = UI.start(UI.text(activity, "", 12, 0xFF64748B, false));
        tabsBar.addView(subtitle,
                UI.lp(activity, -1, -2, 0, 8));
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setBackground(UI.box(activity, 0xFFEEF2FF, 22));
        tabs.setPadding(UI.dp(activity, 4), UI.dp(activity, 4),
                UI.dp(activity, 4), UI.dp(activity, 4));
        tabAll = tab("الكل", new OnClickListener() { @Override public void onClick(View v) { setTab(false); } });
        tabUnread = tab("غير المقروءة", new OnClickListener() { @Override public void onClick(View v) { setTab(true); } });
        // Width 0 with weight 1 on both tabs splits the pill evenly.
        tabs.addView(tabAll, new LinearLayout.LayoutParams(0, UI.dp(activity, 38), 1));
        tabs.addView(tabUnread, new LinearLayout.LayoutParams(0, UI.dp(activity, 38), 1));
        tabsBar.addView(tabs, new LinearLayout.LayoutParams(-1, -2));
        root.addView(tabsBar, new LinearLayout.LayoutParams(-1, -2));

        host = new FrameLayout(activity);
        // Height 0 with weight 1 lets the list area take all the height left under the header and
        // the tabs bar.
        root.addView(host, new LinearLayout.LayoutParams(-1, 0, 1));

        sv = new ScrollView(activity);
        // Fill-viewport lets the skeleton or the empty/error state stretch to the full height even
        // when short.
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(UI.dp(activity, 14), UI.dp(activity, 14),
                UI.dp(activity, 14), UI.dp(activity, 40));
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // Pulling to refresh runs a non-quiet load, so a failure can show the error state when
        // nothing is listed.
        ptr = new PullRefresh(activity, sv, sv, new Runnable() {
            @Override public void run() { load(false); } });
        host.addView(ptr, new FrameLayout.LayoutParams(-1, -1));

        // Runs before any data arrives: with items empty the subtitle shows the no-new text and
        // both header buttons are hidden.
        styleTabs();
        refreshHeader();

        if (!CACHE.isEmpty()) {
            // A cache restore counts as loaded, so an identical first fetch can skip the second
            // render and its animation.
            items.addAll(CACHE); hasMore = cacheMore; loadedOnce = true;
            render();
        } else {
            // Placeholder that render() or the error state later removes with removeAllViews.
            list.addView(UI.skeleton(activity, 6));
        }
        // Quiet when the cache supplied items: a failed refresh then keeps them on screen instead
        // of swapping in an error.
        load(CACHE.size() > 0);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listening makes onCount refresh the header. Removing the callback before posting stops a
        // second attach from running two ticks.
        NotifCenter.listen(this);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 20_000);
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the listener and the polling once the view leaves the window.
        NotifCenter.unlisten(this);
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    /**
     * The passed count is ignored; refreshHeader recounts unread from the loaded items.
     */
    @Override public void onCount(int unread) { refreshHeader(); }

    /**
     * Returns true so the caller treats back as handled after backOrHome.
     */
    @Override public boolean onBack() { act.backOrHome(); return true; }

    /* ---------- عناصر الواجهة ---------- */

    private FrameLayout headBtn(String icon, String desc, boolean filled, OnClickListener click) {
        // Round icon button for the header. The content description gives it a spoken label, since
        // it has no text.
        FrameLayout b = new FrameLayout(act);
        b.setBackground(UI.oval(0xFFF1F5F9));
        DevicesView.ImageViewHolder.add(b, act, icon, 0xFF334155, 20, filled);
        b.setContentDescription(desc);
        b.setOnClickListener(click);
        UI.press(b);
        return b;
    }

    private TextView tab(String label, OnClickListener click) {
        TextView t = UI.center(UI.text(act, label, 13, 0xFFFFFFFF, true));
        t.setOnClickListener(click);
        UI.press(t);
        return t;
    }

    private void setTab(boolean unread) {
        // Re-selecting the current tab does nothing, which avoids a rebuild and a replayed
        // animation.
        if (onlyUnread == unread) return;
        onlyUnread = unread;
        animateNext = true;
        styleTabs();
        // Switching tabs only re-filters the items in memory; no request is made.
        render();
    }

    private void styleTabs() {
        style(tabAll, !onlyUnread);
        style(tabUnread, onlyUnread);
    }

    private void style(TextView t, boolean on) {
        // The selected tab gets a white rounded box over the pill; the other has no background, so
        // the pill color shows through.
        t.setBackground(on ? UI.box(act, 0xFFFFFFFF, 18) : null);
        t.setTextColor(Theme.fg(on ? 0xFF4F46E5 : 0xFF64748B));
    }

    /** يحدّث العنوان الفرعي وعدّاد تبويب «غير المقروءة» من الذاكرة المحلية */
    private void refreshHeader() {
        // Counts unread among loaded items only, so with more pages on the server this can be
        // lower than the count pushed to NotifCenter.
        int u = 0;
        for (Item it : items) if (!it.read) u++;
        subtitle.setText(u > 0 ? (u + (u == 1 ? " إشعار غير مقروء" : " إشعارات غير مقروءة"))
                : "لا توجد إشعارات جديدة");
        // The counter is capped: 5 unread gives "(5)", 120 gives "(99+)", and 0 drops the
        // parentheses.
        tabUnread.setText(u > 0 ? "غير المقروءة (" + (u > 99 ? "99+" : String.valueOf(u)) + ")" : "غير المقروءة");
        // Read-all shows only when something is unread, and delete-all only when the list is
        // non-empty.
        btnReadAll.setVisibility(u > 0 ? View.VISIBLE : View.GONE);
        btnDeleteAll.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /* ---------- التحميل ---------- */

    // الأنواع المسموح بعرضها
    private static boolean allowed(String t) {
        // Whitelist applied to both load paths. Entries of any other type are dropped, while a
        // missing type defaults to "system" before this check and so passes.
        return "order".equals(t) || "security".equals(t)
                || "account".equals(t) || "system".equals(t)
                || "deposit".equals(t) || "deposit_rejected".equals(t)
                // طلب إيداع جديد (deposit_request) + انضمام/مغادرة موظف
                || "deposit_request".equals(t)
                || "staff_added".equals(t) || "staff_left".equals(t);
    }

    /**
     * Every field has a default: a missing id becomes 0, missing text fields become empty, and a
     * missing is_read counts as unread.
     */
    private static Item parse(JSONObject o) {
        Item i = new Item();
        i.id = o.optLong("id");
        i.type = o.optString("type", "system");
        i.title = o.optString("title", "");
        i.body = o.optString("body", "");
        i.url = o.optString("url", "");
        i.image = o.optString("image", "");
        i.created = o.optString("created_at", "");
        i.read = o.optBoolean("is_read", false);
        return i;
    }

    /** بصمة تكشف أي تغيّر فعلي (لمنع إعادة الرسم عند التحديث الدوري) */
    private static String sig(ArrayList<Item> list) {
        // Encodes order, ids and read flags, e.g. id 7 unread then id 5 read gives "7u,5r,";
        // changes to title, body or image are not detected.
        StringBuilder sb = new StringBuilder();
        for (Item i : list) sb.append(i.id).append(i.read ? 'r' : 'u').append(',');
        return sb.toString();
    }

    private void load(final boolean quiet) {
        // A load requested while one is running is dropped; a pull-triggered one just ends its
        // spinner.
        if (loading) { if (!quiet) ptr.done(); return; }
        loading = true;
        Bg.go(act, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception {
                // The quiet flag wraps only this request and is removed in finally, even when
                // Net.get throws.
                if (quiet) Net.QUIET.set(Boolean.TRUE);
                try {
                    // Only the newest page; older ones come from loadMore.
                    return Net.get("/api/n/notifications?limit=40");
                } finally {
                    if (quiet) Net.QUIET.remove();
                }
            }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject j) {
                // Cleared first so later loads are allowed again, whatever happens below.
                loading = false;
                ptr.done();
                ArrayList<Item> fresh = new ArrayList<Item>();
                // A missing array leaves fresh empty, which then empties the list like a real
                // empty reply.
                JSONArray arr = j.optJSONArray("notifications");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null && allowed(o.optString("type", "system")))
                        fresh.add(parse(o));
                }
                hasMore = j.optBoolean("has_more", false);
                // The server's unread total goes to NotifCenter, which may exceed the count of
                // loaded unread items.
                NotifCenter.set(j.optInt("unread", 0)); // مزامنة عدّاد غير المقروءة
                // Computed before items is replaced. loadedOnce is required so the very first
                // reply renders even when empty: sig("") equals sig(""), but the skeleton must
                // still be swapped for the empty state.
                boolean same = loadedOnce && sig(fresh).equals(sig(items));
                // Replaced wholesale, which discards pages appended by loadMore; the tick's size
                // check avoids this on periodic refreshes.
                items.clear();
                items.addAll(fresh);
                loadedOnce = true;
                remember();
                refreshHeader();
                // Example: cached items were rendered in the constructor, and a quiet refresh
                // returns the same ids and read flags, so the header updates but the cards are not
                // rebuilt or re-animated.
                if (same && lastSig.length() != 0) return; // لم يتغيّر شيء ظاهر
                render();
            }
        }, new Bg.Fail() {
            @Override public void fail(String msg) {
                loading = false;
                ptr.done();
                // التحديث الصامت أو وجود عناصر: احتفظ بما هو معروض
                if (!quiet && items.isEmpty()) {
                    list.removeAllViews();
                    list.addView(UI.state(act, "ic_error", msg, new OnClickListener() {
                        @Override public void onClick(View v) {
                            list.removeAllViews();
                            list.addView(UI.skeleton(act, 6));
                            load(false);
                        }
                    }));
                }
            }
        });
    }

    /** صفحة أقدم عبر مؤشّر before_id لأقدم عنصر معروض */
    private void loadMore(final View moreBtn) {
        // Needs at least one item to build the cursor, and shares the loading guard with load.
        if (loading || items.isEmpty()) return;
        loading = true;
        // The id of the last listed item is the cursor for the older page.
        final long before = items.get(items.size() - 1).id;
        // The parameter is a plain View, so the label changes only when it is a TextView.
        if (moreBtn instanceof TextView) ((TextView) moreBtn).setText("جارٍ التحميل…");
        Bg.go(act, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception {
                // Not quiet: a failure restores the button label and shows a toast.
                return Net.get("/api/n/notifications?limit=40&before_id=" + before);
            }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject j) {
                loading = false;
                JSONArray arr = j.optJSONArray("notifications");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null && allowed(o.optString("type", "system")))
                        items.add(parse(o));
                }
                hasMore = j.optBoolean("has_more", false);
                remember();
                // Appending does not animate; render() rebuilds the list, and the old button goes
                // with it, so its loading label needs no reset.
                animateNext = false;
                render();
            }
        }, new Bg.Fail() {
            @Override public void fail(String msg) {
                loading = false;
                // Puts back the button label so the user can try again.
                if (moreBtn instanceof TextView) ((TextView) moreBtn).setText("عرض المزيد");
                act.toast(msg);
            }
        });
    }

    /**
     * Refreshes the static snapshot after each change, so a view built later starts from the
     * current items and hasMore.
     */
    private void remember() {
        CACHE.clear();
        CACHE.addAll(items);
        cacheMore = hasMore;
    }

    /* ---------- الرسم ---------- */

    private void render() {
        // Includes the tab flag; elsewhere only whether it is empty is checked.
        lastSig = sig(items) + onlyUnread;
        list.removeAllViews();
        // Recounted here because items may have changed since the last header update.
        refreshHeader();
        ArrayList<Item> visible = new ArrayList<Item>();
        for (Item it : items)
            if (!onlyUnread || !it.read) visible.add(it);
        // The empty message depends on the tab: all read in the unread tab, no notifications at
        // all otherwise.
        if (visible.isEmpty()) {
            String m = onlyUnread
                    ? "لقد قرأت كل إشعاراتك 🎉"
                    : "لا توجد إشعارات بعد\nستظهر هنا الإعجابات والتعليقات والرسائل وكل جديد يخصّك";
            list.addView(UI.state(act, "ic_bell", m, null));
            return;
        }
        // A header is added whenever the bucket changes from the previous card, so buckets 0,0,1,0
        // produce three headers; the list relies on the server's order.
        int lastGroup = -1;
        int idx = 0;
        for (Item it : visible) {
            int g = NotifCenter.bucket(it.created);
            if (g != lastGroup) {
                lastGroup = g;
                TextView h = UI.start(
                        UI.text(act, NotifCenter.bucketName(g), 13, UI.DIM, true));
                h.setPaddingRelative(UI.dp(act, 6), 0, 0, 0);
                // The first header gets no top margin and later ones get 10; idx counts cards, so
                // it is 0 only before the first card.
                list.addView(h, UI.lp(act, -1, -2, idx == 0 ? 0 : 10, 8));
            }
            View card = card(it);
            list.addView(card, UI.lp(act, -1, -2, 0, 10));
            // رفع ناعم متدرّج للبطاقات الأولى عند تفعيل الحركة
            if (animateNext && idx < 9) {
                card.setAlpha(0f);
                card.setTranslationY(UI.dp(act, 18));
                card.animate().alpha(1f).translationY(0f)
                        .setStartDelay(idx * 35L).setDuration(260).start();
            }
            idx++;
        }
        // Later renders stay still unless setTab turns animation on again.
        animateNext = false;
        // The "more" button is hidden in the unread tab; pages loaded from the all tab still
        // include read items.
        if (hasMore && !onlyUnread) {
            TextView more = UI.center(UI.text(act, "عرض المزيد", 14, UI.ACCENT, true));
            more.setBackground(UI.boxStroke(act, 0xFFFFFFFF, 14, 0x551A56DB, 1));
            more.setPadding(0, UI.dp(act, 12), 0, UI.dp(act, 12));
            more.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { loadMore(v); }
            });
            UI.press(more);
            list.addView(more, UI.lp(act, -1, -2, 4, 0));
        }
    }

    /* ---------- بطاقة إشعار ---------- */

    private static final class Holder {
        /**
         * Keeps the item and the views paint() restyles, so marking one card read updates it in
         * place without a full render.
         */
        Item item;
        NotifCenter.Kind kind;
        View row, dot;
        TextView title, body;
    }

    /** يلوّن البطاقة حسب «مقروء/غير مقروء» + خلفية الضغط */
    private void paint(Holder h) {
        boolean read = h.item.read;
        int kc = h.kind.color;
        // Unread cards get a light tint of their kind color and read cards plain white.
        int bg = read ? 0xFFFFFFFF : ZexBadge.blend(kc, 0xFFFFFFFF, 0.9f);
        // Keeps the kind color's RGB and sets its alpha to 0x4D, e.g. 0xFF4F46E5 becomes
        // 0x4D4F46E5.
        int stroke = read ? 0xFFE8ECF4 : ((kc & 0xFFFFFF) | 0x4D000000);
        UI.tap(h.row, UI.boxStroke(act, bg, 16, stroke, 1),
                UI.box(act, 0xFF000000, 16));
        // Unread cards sit higher, 3 versus 1.
        h.row.setElevation(UI.dp(act, read ? 1 : 3));
        h.dot.setVisibility(read ? View.GONE : View.VISIBLE);
        h.title.setTypeface(read ? Fonts.regular : Fonts.bold);
        h.title.setTextColor(Theme.fg(read ? 0xFF475569 : UI.TEXT));
        h.body.setTextColor(Theme.fg(read ? 0xFF94A3B8 : 0xFF475569));
    }

    // بطاقة إشعار واحدة مع قائمة خيارات
    private View card(final Item it) {
        // The kind, taken from the type string, supplies the color, icon and label used throughout
        // the card.
        final NotifCenter.Kind kind = NotifCenter.kind(it.type);
        final Holder h = new Holder();
        h.item = it;
        h.kind = kind;

        LinearLayout row = new LinearLayout(act);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(UI.dp(act, 12), UI.dp(act, 12),
                UI.dp(act, 6), UI.dp(act, 12));
        h.row = row;

        // أيقونة أو صورة مصغّرة + شارة قناة صغيرة عند توفّر صورة
        FrameLayout iconFrame = new FrameLayout(act);
        // Turned off so the corner badge or status mark may draw past the frame's edge.
        iconFrame.setClipChildren(false);
        // An image string longer than 3 characters shows the thumbnail with a small kind badge;
        // anything shorter falls through to the icon branches.
        if (it.image != null && it.image.length() > 3) {
            ImageView iv = new ImageView(act);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(UI.oval(UI.ELEV));
            Img.circle(iv);
            iconFrame.addView(iv, new FrameLayout.LayoutParams(
                    UI.dp(act, 50), UI.dp(act, 50), Gravity.CENTER));
            Img.load(act, iv, it.image, 160);
            FrameLayout badge = new FrameLayout(act);
            GradientDrawable bb = UI.oval(kind.color);
            bb.setStroke(UI.dp(act, 2), Theme.bg(0xFFFFFFFF));
            badge.setBackground(bb);
            badge.addView(Icons.image(act, kind.icon, 0xFFFFFFFF, 11),
                    new FrameLayout.LayoutParams(UI.dp(act, 11), UI.dp(act, 11), Gravity.CENTER));
            iconFrame.addView(badge, new FrameLayout.LayoutParams(
                    UI.dp(act, 22), UI.dp(act, 22),
                    Gravity.END | Gravity.BOTTOM));
        } else if ("deposit".equals(it.type) || "deposit_rejected".equals(it.type)) {
            // إيداع مقبول / مرفوض: تدرّج لوني خاص وعلامة حالة لافتة.
            boolean ok = "deposit".equals(it.type);
            // ok is true for deposit and false for deposit_rejected, and chooses green or red
            // gradient, stroke and check or close mark.
            FrameLayout iv = new FrameLayout(act);
            iv.setBackground(UI.gradOval(
                    ok ? 0xFF34D399 : 0xFFF87171,
                    ok ? 0xFF047857 : 0xFFB91C1C));
            iv.setElevation(UI.dp(act, 3));
            iv.addView(Icons.image(act, "ic_payments", 0xFFFFFFFF, 28),
                    new FrameLayout.LayoutParams(UI.dp(act, 28), UI.dp(act, 28), Gravity.CENTER));
            iconFrame.addView(iv, new FrameLayout.LayoutParams(
                    UI.dp(act, 50), UI.dp(act, 50), Gravity.CENTER));
            // علامة الحالة (✓ زمردَّي للقبول / × ياقوتي للرفض) على الزاوية.
            FrameLayout st = new FrameLayout(act);
            GradientDrawable sb = UI.oval(0xFFFFFFFF);
            sb.setStroke(UI.dp(act, 2), Theme.bg(ok ? 0xFF10B981 : 0xFFEF4444));
            st.setBackground(sb);
            st.setElevation(UI.dp(act, 8));
            st.addView(Icons.image(act, ok ? "ic_check" : "ic_close",
                            ok ? 0xFF10B981 : 0xFFEF4444, 11),
                    new FrameLayout.LayoutParams(UI.dp(act, 11), UI.dp(act, 11), Gravity.CENTER));
            iconFrame.addView(st, new FrameLayout.LayoutParams(
                    UI.dp(act, 22), UI.dp(act, 22), Gravity.END | Gravity.BOTTOM));
        } else {
            FrameLayout iv = new FrameLayout(act);
            // The same kind color at alpha 0x33 fading to 0x14, e.g. 0xFF4F46E5 gives 0x334F46E5
            // and 0x144F46E5.
            iv.setBackground(UI.gradOval(
                    (kind.color & 0xFFFFFF) | 0x33000000, (kind.color & 0xFFFFFF) | 0x14000000));
            iv.addView(Icons.image(act, kind.icon, kind.color, 24),
                    new FrameLayout.LayoutParams(UI.dp(act, 24), UI.dp(act, 24), Gravity.CENTER));
            iconFrame.addView(iv, new FrameLayout.LayoutParams(
                    UI.dp(act, 50), UI.dp(act, 50), Gravity.CENTER));
        }
        // The 54 frame wraps the 50 icon, leaving room at the corner for the 22 badge.
        row.addView(iconFrame, new LinearLayout.LayoutParams(UI.dp(act, 54), UI.dp(act, 54)));

        LinearLayout mid = new LinearLayout(act);
        mid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleRow = new LinearLayout(act);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        h.title = UI.start(UI.text(act, it.title, 15, UI.TEXT, true));
        h.title.setSingleLine(true);
        h.title.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 gives the title the remaining width, so long titles end in an ellipsis and the
        // dot stays at the end of the row.
        titleRow.addView(h.title, new LinearLayout.LayoutParams(0, -2, 1));
        View dot = new View(act);
        dot.setBackground(UI.oval(UI.BADGE));
        LinearLayout.LayoutParams dl = UI.lp(act, 9, 9);
        dl.setMarginStart(UI.dp(act, 6));
        titleRow.addView(dot, dl);
        // Visible only while unread; paint() toggles it.
        h.dot = dot;
        mid.addView(titleRow, UI.lp(act, -1, -2));

        h.body = UI.start(UI.text(act, it.body, 13, 0xFF475569, false));
        h.body.setMaxLines(2);
        h.body.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(h.body, UI.lp(act, -1, -2, 3, 0));

        LinearLayout meta = new LinearLayout(act);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        // The chip background is the kind color at alpha 0x1A.
        meta.addView(ShopUI.chip(act, kind.label, kind.color, (kind.color & 0xFFFFFF) | 0x1A000000));
        // A relative time derived from the created_at string by NotifCenter.
        TextView time = UI.text(act, NotifCenter.ago(it.created), 11, UI.HINT, false);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2);
        tl.setMarginStart(UI.dp(act, 8));
        meta.addView(time, tl);
        mid.addView(meta, UI.lp(act, -2, -2, 7, 0));
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0, -2, 1);
        ml.setMarginStart(UI.dp(act, 12));
        row.addView(mid, ml);

        // زر خيارات (قائمة سفلية)
        FrameLayout opt = new FrameLayout(act);
        opt.addView(Icons.image(act, "ic_more_v", UI.DIM, 20),
                new FrameLayout.LayoutParams(UI.dp(act, 20), UI.dp(act, 20), Gravity.CENTER));
        opt.setContentDescription("خيارات");
        // The options button and a long press on the card both open the same sheet.
        opt.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { sheet(h); }
        });
        UI.press(opt);
        row.addView(opt, UI.lp(act, 38, 44));

        row.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { openItem(h); }
        });
        row.setOnLongClickListener(new OnLongClickListener() {
            @Override public boolean onLongClick(View v) { sheet(h); return true; }
        });
        row.setTag(h);
        // Must come after title, body and dot are assigned, because paint() uses all three.
        paint(h);
        return row;
    }

    /* ---------- الأفعال ---------- */

    private void openItem(Holder h) {
        // Marks read before any navigation; fromSheet false leaves the card visible in the unread
        // tab until the next render.
        markRead(h, false);
        // Navigates only when the url has at least 2 characters.
        if (h.item.url != null && h.item.url.length() >= 2)
            NotifCenter.open(act, h.item.url);
    }

    /** يعلّم العنصر كمقروء فوراً ويبلّغ NotifCenter */
    private void markRead(Holder h, boolean fromSheet) {
        // An already-read item returns early, so the unread count is never decremented twice for
        // it.
        if (h.item.read) return;
        h.item.read = true;
        NotifCenter.markRead(h.item.id);
        // The shared count drops by one locally instead of waiting for the next load to resend it.
        NotifCenter.set(NotifCenter.unread() - 1);
        remember();
        paint(h);
        // From the sheet in the unread tab, a re-render removes the card that no longer matches;
        // elsewhere the card is just restyled.
        if (fromSheet && onlyUnread) render();
    }

    private void markAll() {
        // Flips every loaded item and sets the count to 0 without waiting for a reply.
        for (Item it : items) it.read = true;
        NotifCenter.markAllRead();
        NotifCenter.set(0);
        remember();
        animateNext = false;
        render();
    }

    private void deleteAll() {
        // The block runs only if the user confirms.
        ShopUI.confirm(act, "حذف كل الإشعارات نهائياً؟", "حذف الكل", new Runnable() {
            @Override public void run() {
                items.clear();
                // With hasMore false, the "more" button disappears and the cache records no
                // further pages.
                hasMore = false;
                NotifCenter.deleteAll();
                NotifCenter.set(0);
                remember();
                animateNext = false;
                render();
            }
        });
    }

    /** حذف عنصر: انزلاق ناعم مع شفافية ثم إعادة الرسم */
    private void deleteOne(final Holder h) {
        final Item it = h.item;
        // The count drops only if the deleted item was still unread.
        if (!it.read) NotifCenter.set(NotifCenter.unread() - 1);
        NotifCenter.delete(it.id);
        // items and the cache change at once; the row then fades out and slides 60 dp to the left
        // over 170 ms before render() rebuilds the list.
        items.remove(it);
        remember();
        animateNext = false;
        h.row.animate().alpha(0f).translationX(-UI.dp(act, 60))
                .setDuration(170)
                .withEndAction(new Runnable() {
                    @Override public void run() { render(); }
                }).start();
    }

    /* ---------- قائمة الخيارات السفلية ---------- */

    private void sheet(final Holder h) {
        // A bottom-anchored dialog styled as an action sheet, with rows for open, mark read and
        // delete.
        final Dialog dlg = new Dialog(act);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        // Forced right-to-left so icons and the Arabic labels line up from the right.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Theme.bg(0xFFFFFFFF));
        float r = UI.dp(act, 24);
        // Eight values give x,y radii for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top corners are rounded.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        root.setBackground(bg);
        root.setPadding(UI.dp(act, 16), UI.dp(act, 10),
                UI.dp(act, 16), UI.dp(act, 20));
        View handle = new View(act);
        handle.setBackground(UI.box(act, 0xFFE2E8F0, 3));
        LinearLayout.LayoutParams hl = UI.lp(act, 42, 5, 0, 12);
        hl.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(handle, hl);

        TextView head = UI.start(UI.text(act, h.item.title, 15, UI.TEXT, true));
        head.setSingleLine(true);
        head.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(head, UI.lp(act, -1, -2, 0, 4));

        // The open row uses the same minimum url length of 2 as openItem.
        if (h.item.url != null && h.item.url.length() > 1)
            root.addView(sheetRow("ic_open", UI.ACCENT, "فتح", dlg, new Runnable() {
                @Override public void run() { openItem(h); }
            }), UI.lp(act, -1, 52));
        // Offered only for unread items.
        if (!h.item.read)
            root.addView(sheetRow("ic_check", UI.SUCCESS, "تحديد كمقروء", dlg, new Runnable() {
                @Override public void run() { markRead(h, true); }
            }), UI.lp(act, -1, 52));
        root.addView(sheetRow("ic_trash", UI.ERROR, "حذف الإشعار", dlg, new Runnable() {
            @Override public void run() { deleteOne(h); }
        }), UI.lp(act, -1, 52));

        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window lets the rounded top corners show. The sheet sits at the bottom
            // at full width and content height, and uses the input-method window animation.
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(-1, -2);
            w.getAttributes().windowAnimations = android.R.style.Animation_InputMethod;
        }
        dlg.show();
    }

    private View sheetRow(String ico, int color, String label, final Dialog dlg, final Runnable action) {
        LinearLayout r = new LinearLayout(act);
        r.setGravity(Gravity.CENTER_VERTICAL);
        UI.tap(r, null, UI.box(act, 0xFF000000, 14));
        FrameLayout icon = new FrameLayout(act);
        // The icon circle is the row color at alpha 0x1F.
        icon.setBackground(UI.oval((color & 0xFFFFFF) | 0x1F000000));
        icon.addView(Icons.image(act, ico, color, 20),
                new FrameLayout.LayoutParams(UI.dp(act, 20), UI.dp(act, 20), Gravity.CENTER));
        r.addView(icon, UI.lp(act, 38, 38));
        TextView t = UI.start(UI.text(act, label, 15, UI.TEXT, true));
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0, -2, 1);
        ll.setMarginStart(UI.dp(act, 12));
        r.addView(t, ll);
        r.setOnClickListener(new OnClickListener() {
            // The dialog closes before the action runs, so a re-render or navigation happens with
            // the sheet already gone.
            @Override public void onClick(View v) { dlg.dismiss(); action.run(); }
        });
        return r;
    }
}
