/*
 * Builds a screen that lists incoming friend requests from the server, polls for changes, and lets
 * the user accept or reject each one. load fetches the list in the background, stores it in items
 * and calls render, which sorts a copy by date_sent and rebuilds one card per request;
 * showSortMenu flips newestFirst and re-renders without refetching. act removes a request from
 * items at once, raises busy and epoch, and posts the decision. busy and epoch make load skip or
 * discard fetches that overlap an action, and clearing lastSig forces the follow-up fetch to
 * re-render. Polling runs only between attach and detach, through tick.
 */
package com.elnobex.store;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendReqView extends FrameLayout {
    private static final int PAGE = 0xFFEEF2F7;

    private static final int SURF3 = 0xFFF1F5F9;
    private static final int BORDER = 0xFFE2E8F0;
    private static final int BORDER2 = 0xFFCBD5E1;
    private static final int TEXT = 0xFF0F172A;
    private static final int MUTED = 0xFF94A3B8;

    private static final int PRIMARY = 0xFF1A56DB;
    private static final int DANGER = 0xFFDC2626;
    private static final int DANGER_LIGHT = 0xFFFEE2E2;
    private static final int SUCCESS = 0xFF059669;

    private static final int SEC = 0xFF475569;

    /**
     * Host activity, used as the Context for every child view and for navigation, toasts and
     * background jobs.
     */
    private final MainActivity activity;
    /**
     * Holds the skeleton, error state, empty state or request cards; render and the load failure
     * path clear it before adding.
     */
    private final LinearLayout list;
    private final TextView sortLabel;
    /**
     * Main-thread handler that schedules tick; its pending callbacks are removed on detach.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Requests in the order the server sent them; render sorts a copy, so this order is kept.
     */
    private final List<JSONObject> items = new ArrayList<>();

    /**
     * True sorts by date_sent descending; only showSortMenu changes it.
     */
    private boolean newestFirst = true;

    /**
     * Set by onAttachedToWindow and cleared by onDetachedFromWindow; tick stops rescheduling once
     * it is false.
     */
    private boolean attached = false;
    /**
     * True from the start of a fetch until its success or failure callback, so at most one list
     * fetch runs at a time.
     */
    private boolean inFlight = false;
    /**
     * Becomes true after the first successful render. After that, a failed poll keeps the current
     * cards instead of showing the error state, and an unchanged list is not redrawn.
     */
    private boolean loaded = false;
    // Number of accept/reject requests still running; polling is paused meanwhile.
    private int busy = 0;
    // Counts actions started; a fetch begun before the latest action is stale.
    private int epoch = 0;
    // Last received request list, used to skip re-rendering unchanged data.
    private String lastSig = "";

    // Polls for new requests every 3 seconds while attached.
    private final Runnable tick = new Runnable() {
        // Reschedules itself after each run, so polling stops only when attached is false or the
        // callbacks are removed. load itself returns at once while a fetch or an action is
        // pending.
        @Override public void run() {
            if (!attached) return;
            load();
            handler.postDelayed(this, 3000);
        }
    };

    public FriendReqView(MainActivity a) {
        super(a);
        activity = a;
        setBackgroundColor(Theme.bg(PAGE));

        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, UI.dp(a, 30));

        content.addView(header(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Sort bar: a fixed label plus a pill whose text mirrors the current order. Tapping the
        // pill opens showSortMenu anchored to it.
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(UI.dp(a, 18), UI.dp(a, 12), UI.dp(a, 18), UI.dp(a, 12));
        bar.setBackground(UI.boxStroke(a, Color.WHITE, 24, BORDER, 1));
        bar.addView(Icons.image(a, "ic_arrow_up", PRIMARY, 16));
        TextView sortTitle = UI.text(a, "ترتيب:", 14, SEC, true);
        sortTitle.setPaddingRelative(UI.dp(a, 6), 0, UI.dp(a, 10), 0);
        bar.addView(sortTitle);

        LinearLayout sortButton = new LinearLayout(a);
        sortButton.setGravity(Gravity.CENTER_VERTICAL);
        sortButton.setPadding(UI.dp(a, 16), UI.dp(a, 8), UI.dp(a, 12), UI.dp(a, 8));
        sortButton.setBackground(UI.boxStroke(a, SURF3, 30, BORDER2, 1));
        sortLabel = UI.text(a, "الأحدث أولاً", 13, TEXT, false);
        // Zero width with weight 1 lets the label take the pill's spare width, pushing the chevron
        // to the end.
        sortButton.addView(sortLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sortButton.addView(Icons.image(a, "ic_chevron_down", TEXT, 16));
        sortButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { showSortMenu(v); }
        });
        bar.addView(sortButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.setMargins(UI.dp(a, 14), 0, UI.dp(a, 14), UI.dp(a, 14));
        content.addView(bar, barLp);

        // Cards go here with side margins; this is the only part of the layout rebuilt after
        // construction.
        list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(UI.dp(a, 14), 0, UI.dp(a, 14), 0);
        content.addView(list, lp);

        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The scroll view fills this frame. The home button added next sits above it because later
        // children of a FrameLayout draw on top.
        addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout home = new FrameLayout(a);
        home.setBackground(UI.boxStroke(a, Color.WHITE, 22, BORDER, 1));
        home.setElevation(UI.dp(a, 6));
        home.addView(Icons.image(a, "ic_home", PRIMARY, 22), new FrameLayout.LayoutParams(
                UI.dp(a, 22), UI.dp(a, 22), Gravity.CENTER));
        home.setContentDescription("الرئيسية");
        home.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { activity.showHome(); }
        });
        UI.press(home);
        // Pinned 14dp from the frame's top-left corner, so it stays in place while content scrolls
        // underneath. LEFT rather than START keeps it on the left in right-to-left layouts too.
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(UI.dp(a, 44), UI.dp(a, 44), Gravity.TOP | Gravity.LEFT);
        hp.leftMargin = UI.dp(a, 14);
        hp.topMargin = UI.dp(a, 14);
        addView(home, hp);

        // Placeholder shown until the first fetch; render or the failure path replaces it.
        list.addView(UI.skeleton(a, 3));
        // Loads immediately; polling starts only later, 3 seconds after attach.
        load();
    }

    /**
     * Builds the top panel: white, with square top corners and bottom corners rounded by 32dp, an
     * 80dp gradient band along its top, and a centered badge, title and subtitle drawn over that
     * band.
     */
    private View header() {
        FrameLayout header = new FrameLayout(activity);
        float radius = UI.dp(activity, 32);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Theme.bg(Color.WHITE));
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so the
        // four leading zeros square off the top corners.
        background.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, radius, radius});
        header.setBackground(background);
        header.setElevation(UI.dp(activity, 4));

        View accent = new View(activity);
        accent.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Theme.bg(0xFF1E3A8A), Theme.bg(0xFF1A56DB), Theme.bg(0xFF3B82F6)}));
        // Only 80dp tall, so the gradient covers the top of the header while the body, added after
        // it, overlaps it.
        header.addView(accent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(activity, 80)));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(UI.dp(activity, 20), UI.dp(activity, 22), UI.dp(activity, 20), UI.dp(activity, 22));

        FrameLayout badge = new FrameLayout(activity);
        badge.setBackground(UI.boxStroke(activity, 0xFF4A74D9, 32, 0x59FFFFFF, 2));
        badge.addView(Icons.image(activity, "ic_people", Color.WHITE, 30), new FrameLayout.LayoutParams(
                UI.dp(activity, 30), UI.dp(activity, 30), Gravity.CENTER));
        body.addView(badge, UI.lp(activity, 64, 64, 0, 14));

        body.addView(UI.text(activity, "طلبات الصداقة", 22, TEXT, true), UI.lp(activity, -2, -2, 0, 4));
        body.addView(UI.text(activity, "راجع وأدر طلبات الصداقة الواردة", 13, MUTED, false));

        header.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return header;
    }

    /**
     * Item id 1 selects newest first and any other id selects oldest first. The choice only
     * re-sorts items already held; there is no network call.
     */
    private void showSortMenu(View anchor) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(0, 1, 0, "الأحدث أولاً");
        menu.getMenu().add(0, 2, 1, "الأقدم أولاً");
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                newestFirst = item.getItemId() == 1;
                sortLabel.setText(newestFirst ? "الأحدث أولاً" : "الأقدم أولاً");
                render();
                return true;
            }
        });
        menu.show();
    }

    /**
     * The first tick runs 3 seconds after attach, since the constructor already started a load.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        handler.postDelayed(tick, 3000);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Removing pending ticks together with clearing attached stops polling while the view is
        // off screen; a later re-attach starts it again.
        handler.removeCallbacks(tick);
    }

    private void load() {
        // Skipped while a fetch is running or any accept/reject is pending; in the second case
        // each action's callback calls load again when it finishes.
        if (inFlight || busy > 0) return;
        inFlight = true;
        // Snapshot of epoch, so the callback can tell whether an action began while this fetch was
        // out.
        final int started = epoch;
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception {
                return Net.get("/api/n/friend_requests");
            }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject data) {
                inFlight = false;
                // A result from a fetch that began before an action may still contain the
                // acted-on request, so it is dropped and, once no action is pending, refetched.
                if (busy > 0 || started != epoch) {
                    // Example: a poll starts at epoch 0, then the user accepts a request (busy 1,
                    // epoch 1). If the poll returns first, it is dropped with no reload, and the
                    // accept's callback reloads later. If the accept finishes first, its load
                    // returns early because inFlight is still set, so this branch, now seeing busy
                    // 0, issues the reload.
                    if (busy == 0) load();
                    return;
                }

                JSONArray requests = data.optJSONArray("requests");
                // A missing or non-array requests field is treated as an empty list, which renders
                // the empty state.
                if (requests == null) requests = new JSONArray();
                String signature = requests.toString();
                // The array's JSON text is the comparison key: after the first load, identical
                // text leaves the current cards as they are.
                if (loaded && signature.equals(lastSig)) return;
                lastSig = signature;
                items.clear();
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject request = requests.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (request != null) items.add(request);
                }
                loaded = true;
                render();
            }
        }, new Bg.Fail() {
            @Override public void fail(String error) {
                inFlight = false;
                // Once a list has been shown, failed polls are silent and the existing cards stay.
                if (loaded) return;
                list.removeAllViews();
                // Error state whose retry action calls load again.
                list.addView(UI.state(activity, "ic_error", error, new OnClickListener() {
                    @Override public void onClick(View v) { load(); }
                }));
            }
        });
    }

    /**
     * Rebuilds the whole list from items on every call: an empty-state panel when there are no
     * requests, otherwise one card per request.
     */
    private void render() {
        list.removeAllViews();
        if (items.isEmpty()) {
            LinearLayout empty = new LinearLayout(activity);
            empty.setOrientation(LinearLayout.VERTICAL);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(UI.dp(activity, 20), UI.dp(activity, 50), UI.dp(activity, 20), UI.dp(activity, 50));
            empty.setBackground(UI.boxStroke(activity, Color.WHITE, 24, BORDER, 1));
            empty.addView(Icons.image(activity, "ic_people", MUTED, 48), UI.lp(activity, 48, 48, 0, 14));
            empty.addView(UI.text(activity, "لا توجد طلبات صداقة حالياً", 15, MUTED, false));
            list.addView(empty, new LinearLayout.LayoutParams(-1, -2));
            return;
        }

        List<JSONObject> sorted = new ArrayList<>(items);
        // date_sent values are compared as plain strings, and a missing one counts as empty. It
        // therefore sorts first when oldest first is chosen and last when newest first is chosen.
        // Example: values "b", "", "a" give "", "a", "b" ascending and "b", "a", "" descending.
        // Equal keys keep server order because the sort is stable.
        Collections.sort(sorted, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                String left = a.optString("date_sent", "");
                String right = b.optString("date_sent", "");
                return newestFirst ? right.compareTo(left) : left.compareTo(right);
            }
        });
        for (JSONObject request : sorted) {
            list.addView(card(request), UI.lp(activity, -1, -2, 0, 12));
        }
    }

    /**
     * Builds one request card: an avatar with a phone badge, the name and info chips, a divider,
     * then reject and accept buttons. Tapping the avatar or the name opens the sender's public
     * profile by sender_id.
     */
    private View card(final JSONObject request) {
        // Read once when the card is built; optLong gives 0 if id is missing.
        final long id = request.optLong("id");

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(UI.dp(activity, 16), UI.dp(activity, 16), UI.dp(activity, 16), UI.dp(activity, 16));
        card.setBackground(UI.boxStroke(activity, Color.WHITE, 24, BORDER, 1));
        card.setElevation(UI.dp(activity, 2));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout avatarFrame = new FrameLayout(activity);
        ImageView avatar = ChatsView.avatar(activity, request.optString("image"), 56);
        avatar.setBackground(UI.boxStroke(activity, UI.ELEV, 28, BORDER, 2));
        avatarFrame.addView(avatar, new FrameLayout.LayoutParams(UI.dp(activity, 56), UI.dp(activity, 56)));

        FrameLayout phoneBadge = new FrameLayout(activity);
        phoneBadge.setBackground(UI.boxStroke(activity, Color.WHITE, 10, BORDER, 1));
        // isNull is true for both a missing key and JSON null, so the phone icon is green only
        // when a non-empty value is present.
        boolean validPhone = !request.isNull("phone") && request.optString("phone").length() > 0;
        phoneBadge.addView(Icons.image(activity, "ic_phone", validPhone ? SUCCESS : MUTED, 11), new FrameLayout.LayoutParams(
                UI.dp(activity, 11), UI.dp(activity, 11), Gravity.CENTER));
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20), Gravity.BOTTOM | Gravity.LEFT);
        // Negative margins push the 20dp badge 2dp past the avatar's bottom-left edge.
        badgeLp.leftMargin = -UI.dp(activity, 2);
        badgeLp.bottomMargin = -UI.dp(activity, 2);
        avatarFrame.addView(phoneBadge, badgeLp);
        avatar.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { activity.showPublic(request.optLong("sender_id")); }
        });
        top.addView(avatarFrame, new LinearLayout.LayoutParams(UI.dp(activity, 56), UI.dp(activity, 56)));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPaddingRelative(UI.dp(activity, 12), 0, 0, 0);
        TextView name = UI.text(activity, request.optString("name"), 16, PRIMARY, true);
        name.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { activity.showPublic(request.optLong("sender_id")); }
        });
        info.addView(name, UI.lp(activity, -2, -2, 0, 4));

        String service = request.optString("service_type", "");
        // optString returns the text "null" for a JSON null, so that value is filtered out along
        // with empty strings before the service chip is shown.
        if (service.length() > 0 && !"null".equals(service)) {
            info.addView(chip("ic_build", service), UI.lp(activity, -2, -2, 0, 6));
        }
        // The time chip is always added; its text comes from ChatsView.clock.
        info.addView(chip("ic_clock", ChatsView.clock(request.optString("date_sent"))), UI.lp(activity, -2, -2, 0, 0));
        top.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(top);

        View divider = new View(activity);
        divider.setBackgroundColor(Theme.bg(BORDER));
        card.addView(divider, UI.lp(activity, -1, 1, 12, 12));

        LinearLayout actions = new LinearLayout(activity);
        // Reject comes first in the row, then an 8dp spacer, then accept. Both hand the same
        // request instance to act.
        actions.addView(button("رفض", "ic_close", DANGER_LIGHT, DANGER, 0xFFFCA5A5, new OnClickListener() {
            @Override public void onClick(View v) { act(request, id, false, card); }
        }), UI.lp(activity, -2, -2));
        View spacer = new View(activity);
        actions.addView(spacer, UI.lp(activity, 8, 1));
        actions.addView(button("قبول", "ic_check", SUCCESS, Color.WHITE, SUCCESS, new OnClickListener() {
            @Override public void onClick(View v) { act(request, id, true, card); }
        }), UI.lp(activity, -2, -2));
        card.addView(actions);
        return card;
    }

    /**
     * Rounded pill with a 13dp primary-colored icon followed by the text, which is padded 4dp from
     * the icon on the start side.
     */
    private View chip(String icon, String text) {
        LinearLayout chip = new LinearLayout(activity);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(UI.dp(activity, 10), UI.dp(activity, 4), UI.dp(activity, 10), UI.dp(activity, 4));
        chip.setBackground(UI.boxStroke(activity, SURF3, 20, BORDER, 1));
        chip.addView(Icons.image(activity, icon, PRIMARY, 13));
        TextView label = UI.text(activity, text, 12, SEC, false);
        label.setPaddingRelative(UI.dp(activity, 4), 0, 0, 0);
        chip.addView(label);
        return chip;
    }

    /**
     * Pill-shaped action with the label first and the icon after it. The foreground color is used
     * for both text and icon, and UI.press is applied to the whole pill.
     */
    private View button(String label, String icon, int background, int foreground, int border, OnClickListener listener) {
        LinearLayout button = new LinearLayout(activity);
        button.setGravity(Gravity.CENTER);
        button.setPadding(UI.dp(activity, 20), UI.dp(activity, 10), UI.dp(activity, 20), UI.dp(activity, 10));
        button.setBackground(UI.boxStroke(activity, background, 30, border, 1));
        TextView text = UI.text(activity, label, 13, foreground, true);
        text.setPaddingRelative(0, 0, UI.dp(activity, 6), 0);
        button.addView(text);
        button.addView(Icons.image(activity, icon, foreground, 14));
        button.setOnClickListener(listener);
        UI.press(button);
        return button;
    }

    private void act(final JSONObject request, final long id, final boolean accept, final View card) {
        // Optimistic update: the card disappears before the server answers. The remove finds its
        // target because card passes the same object that render took from items.
        items.remove(request);
        // busy pauses load until this call finishes, and the epoch bump invalidates any fetch
        // already in flight so it cannot bring the removed request back.
        busy++;
        epoch++;
        render();
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception {
                String path = accept ? "/accept_friend_request/" : "/reject_friend_request/";
                // Posts an empty form to the accept or reject path with the id appended; for
                // example, id 42 with accept gives /accept_friend_request/42.
                return Net.postFormJson(path + id, new String[0][]);
            }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject result) {
                busy--;
                // A reply counts as success unless it carries an error field. In that case the
                // field's text, or a fallback, is shown instead of the success message.
                boolean success = !result.has("error");
                activity.toast(success
                        ? accept ? "✅ تم قبول طلب الصداقة بنجاح!" : "تم رفض طلب الصداقة."
                        : result.optString("error", "حدث خطأ"));
                // Clearing lastSig makes the next fetch re-render even if the server list matches
                // the last one seen, which restores the card when the action did not take effect.
                lastSig = "";
                load();
            }
        }, new Bg.Fail() {
            @Override public void fail(String error) {
                busy--;
                activity.toast(error);
                // Same refresh as on success, so the list is refetched after every action whatever
                // its outcome.
                lastSig = "";
                load();
            }
        });
    }
}
