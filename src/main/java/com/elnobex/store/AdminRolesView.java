/*
 * Builds an admin screen with three tabs drawn from one role snapshot fetched from BASE. The tabs
 * are staff members with role-change and revoke actions, a form that assigns a role by phone or
 * e-mail, and blocked users with unblock and delete actions. reload stores the snapshot in data;
 * styleTabs then refreshes the tab labels and counts, and render clears the list and builds the
 * current tab's cards. Every write goes through ask for confirmation and then post, which allows
 * one request at a time through the acting flag and runs a reloading callback on success. The
 * selected tab and the picked role live in fields, so they survive re-renders and reloads.
 */
package com.elnobex.store;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin-only screen for managing staff roles: the team tab, assigning a role to a user,
 * and the list of blocked users (unblock or delete permanently).
 */
public final class AdminRolesView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {
    /**
     * VIOLET aliases INDIGO, so both names give the same accent; the assign button's gradient runs
     * from it to VIOLET2.
     */
    private static final int INDIGO = 0xff4f46e5, VIOLET = INDIGO, VIOLET2 = 0xff7c3aed, INK = 0xff0f172a,
            SOFT = 0xff64748b, LIGHT = 0xff94a3b8, BORDER = 0xffe8ecf4, SURFACE = 0xffffffff,
            GREEN = 0xff10b981, GREEN_L = 0xffecfdf5, AMBER = 0xffd97706, AMBER_L = 0xfffffbeb,
            RED = 0xffef4444, RED_L = 0xfffef2f2, BLUE = 0xff2563eb, BLUE_L = 0xffeef2ff;
    /**
     * Every request path starts here: a GET on it loads the snapshot, and writes append /set or
     * /{id}/revoke, /{id}/unblock or /{id}/delete.
     */
    private static final String BASE = "/api/n/admin/roles";

    private final MainActivity activity;
    /**
     * Run by onBack and captured by origin; when it is null, onBack goes to the home screen
     * instead.
     */
    private final Runnable back;

    /**
     * Tab keys; render treats any value other than T_TEAM and T_ASSIGN as the blocked tab.
     */
    static final String T_TEAM = "team", T_ASSIGN = "assign", T_BLOCKED = "blocked";
    /**
     * Content container inside the scroll view; render and error clear it before refilling.
     */
    private final LinearLayout list;
    private final PullRefresh ptr;
    /**
     * One label per entry of KEYS, filled in order by tabBar and restyled by styleTabs.
     */
    private final TextView[] tabs = new TextView[3];
    /**
     * Shared success callback for team and blocked writes, so each successful action refetches the
     * whole snapshot.
     */
    private final Runnable reloadRun = new Runnable() { public void run() { reload(); } };
    /**
     * pickRole starts as editor and is kept across tab switches and re-renders, so the assign tab
     * reopens with the last chosen role.
     */
    private String tab, pickRole = "editor";
    /**
     * True while a post request is in flight; post drops new writes until that request succeeds or
     * fails.
     */
    private boolean acting;
    /**
     * Last accepted snapshot; null until the first load succeeds, which makes render do nothing
     * and makes load failures show the error state.
     */
    private JSONObject data;
    /**
     * Points at the field of the newest assign card; renderAssign replaces it on every build, so
     * older instances are never read.
     */
    private EditText identField;

    /**
     * KEYS and NAMES are parallel: index i pairs a tab key with its label, and styleTabs uses the
     * same index into its counts array.
     */
    private static final String[] KEYS = {T_TEAM, T_ASSIGN, T_BLOCKED};
    private static final String[] NAMES = {"\u0627\u0644\u0641\u0631\u064a\u0642", "\u062a\u0639\u064a\u064a\u0646",
            "\u0627\u0644\u0645\u062d\u0638\u0648\u0631\u0648\u0646"};

    public AdminRolesView(MainActivity ctx, Runnable backTo, String initialTab) {
        super(ctx);
        activity = ctx;
        back = backTo;
        // A null initial tab falls back to the team tab.
        tab = initialTab != null ? initialTab : T_TEAM;
        setBackgroundColor(Theme.bg(0xfff4f6fb));

        // Stacks header, a one-pixel divider, the tab bar and the pull-to-refresh list from top to
        // bottom, then starts the first load.
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        root.addView(header(), new LinearLayout.LayoutParams(-1, UI.dp(ctx, 62)));
        View rule = new View(ctx);
        rule.setBackgroundColor(Theme.bg(BORDER));
        root.addView(rule, new LinearLayout.LayoutParams(-1, 1));

        root.addView(tabBar(), new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(UI.dp(ctx, 14), UI.dp(ctx, 8), UI.dp(ctx, 14), UI.dp(ctx, 40));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // Pulling down reloads; the PullRefresh wrapper takes the remaining height through its
        // weight of 1.
        ptr = new PullRefresh(ctx, scroll, scroll, new Runnable() { public void run() { reload(); } });
        root.addView(ptr, new LinearLayout.LayoutParams(-1, 0, 1));

        // Styled before any data exists, so every count is zero and the labels show no numbers
        // yet.
        styleTabs();
        // Placeholder shown until reload's callback replaces the list content with cards or an
        // error state.
        list.addView(UI.skeleton(ctx, 4));
        reload();
  }

    /**
     * Always reports the back press as handled, falling back to the home screen when no back
     * callback was given.
     */
    public boolean onBack() { if (back != null) back.run(); else activity.showHome(); return true; }
    /**
     * Captures the back callback and the tab open at this moment, so the returned runnable
     * rebuilds this screen on that same tab.
     */
    public Runnable origin() { final Runnable b = back; final String t = tab;
        return new Runnable() { public void run() { activity.showAdminRoles(b, t); } }; }

    // ---------------- Header ----------------
    private View header() {
        LinearLayout h = new LinearLayout(activity);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setBackgroundColor(Theme.bg(0xffffffff));
        h.setPadding(UI.dp(activity, 14), 0, UI.dp(activity, 14), 0);
        h.addView(round("ic_chevron_left", true, new Runnable() { public void run() { onBack(); } }, "\u0631\u062c\u0648\u0639"),
                new LinearLayout.LayoutParams(UI.dp(activity, 40), UI.dp(activity, 40)));
        LinearLayout mid = new LinearLayout(activity);
        mid.setGravity(Gravity.CENTER);
        mid.addView(Icons.image(activity, "ic_shield", VIOLET, 20), new LinearLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20)));
        TextView t = UI.text(activity, "\u0625\u062f\u0627\u0631\u0629 \u0627\u0644\u0635\u0644\u0627\u062d\u064a\u0627\u062a", 17, INK, true);
        t.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        mid.addView(t);
        h.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
        h.addView(round("ic_home", false, new Runnable() { public void run() { activity.showHome(); } }, "\u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629"),
                new LinearLayout.LayoutParams(UI.dp(activity, 40), UI.dp(activity, 40)));
        return h;
    }

    /**
     * Square icon button with a content description for accessibility; the Runnable runs on each
     * click.
     */
    private View round(String icon, boolean mirror, final Runnable act, String label) {
        FrameLayout b = new FrameLayout(activity);
        b.setBackground(UI.boxStroke(activity, 0xfff4f6fb, 20, BORDER, 1));
        DevicesView.ImageViewHolder.add(b, activity, icon, 0xff1e293b, 20, mirror);
        b.setContentDescription(label);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act.run(); } });
        UI.press(b);
        return b;
    }

    // ---------------- Tab bar ----------------
    private View tabBar() {
        LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(Theme.bg(0xffffffff));
        bar.setPadding(UI.dp(activity, 14), UI.dp(activity, 10), UI.dp(activity, 14), UI.dp(activity, 10));
        LinearLayout seg = new LinearLayout(activity);
        seg.setBackground(UI.box(activity, 0xffeef2f7, 14));
        seg.setPadding(UI.dp(activity, 4), UI.dp(activity, 4), UI.dp(activity, 4), UI.dp(activity, 4));
        // One equal-width segment per key; each click listener captures its own key.
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            TextView t = UI.text(activity, NAMES[i], 12, SOFT, true);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            t.setPadding(UI.dp(activity, 4), UI.dp(activity, 9), UI.dp(activity, 4), UI.dp(activity, 9));
            t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping the active tab does nothing; otherwise the selection moves and the
                    // list is rebuilt from the snapshot already held, without a new request.
                    if (key.equals(tab)) return;
                    tab = key;
                    styleTabs();
                    render();
                }
            });
            UI.press(t);
            tabs[i] = t;
            seg.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        }
        bar.addView(seg, new LinearLayout.LayoutParams(-1, -2));
        return bar;
    }

    private void styleTabs() {
        // Counts are the array lengths in the snapshot, and the assign tab's count is fixed at
        // zero, so its label never shows a number. For example three staff entries give the team
        // label a " (3)" suffix, while an empty blocked array leaves that label bare.
        int staffCount = data == null ? 0 : data.optJSONArray("staff").length();
        int blockedCount = data == null ? 0 : data.optJSONArray("blocked").length();
        int[] counts = {staffCount, 0, blockedCount};
        for (int i = 0; i < KEYS.length; i++) {
            // Only the selected tab gets the accent color and the outlined background; the others
            // lose their background because it is set to null.
            boolean sel = KEYS[i].equals(tab);
            tabs[i].setText(NAMES[i] + (counts[i] > 0 ? " (" + counts[i] + ")" : ""));
            tabs[i].setTextColor(Theme.fg(sel ? VIOLET : SOFT));
            tabs[i].setBackground(sel ? UI.boxStroke(activity, 0xffffffff, 11, BORDER, 1) : null);
        }
    }

    // ---------------- Loading ----------------
    private void reload() {
        // Fetches the whole snapshot; the refresh indicator is stopped in both the success and the
        // failure callback.
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception { return Net.get(BASE); }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject r) {
                ptr.done();
                // A response that ShopUI.ok rejects replaces the list with an error state even
                // when an older snapshot exists, showing the server message when present and a
                // fallback text otherwise.
                if (!ShopUI.ok(r)) { error(r.optString("message", "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062a\u062d\u0645\u064a\u0644")); return; }
                // Storing the snapshot before styleTabs and render lets both read the fresh counts
                // and lists.
                data = r;
                styleTabs();
                render();
            }
        }, new Bg.Fail() {
            @Override public void fail(String msg) {
                ptr.done();
                // Before the first successful load a failure fills the list with a retry state;
                // after it, the old cards stay and only a toast appears.
                if (data == null) error(msg); else activity.toast(msg);
            }
        });
    }

    /**
     * Replaces everything in the list with a warning state whose tap calls reload again.
     */
    private void error(String msg) {
        list.removeAllViews();
        list.addView(UI.state(activity, "ic_warning", msg, new View.OnClickListener() { public void onClick(View v) { reload(); } }));
    }

    private void render() {
        // Without a snapshot there is nothing to draw, so a tab tap before the first load only
        // restyles the tabs and keeps the placeholder.
        if (data == null) return;
        list.removeAllViews();
        // Any tab value that is neither team nor assign falls through to the blocked tab.
        if (T_TEAM.equals(tab)) renderTeam();
        else if (T_ASSIGN.equals(tab)) renderAssign();
        else renderBlocked();
        UI.fadeIn(list);
    }

    // ---------------- Shared building blocks ----------------
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(UI.boxStroke(activity, SURFACE, 20, BORDER, 1));
        c.setPadding(UI.dp(activity, 14), UI.dp(activity, 14), UI.dp(activity, 14), UI.dp(activity, 14));
        return c;
    }

    /**
     * Small rounded label; color sets the text and bg the fill.
     */
    private TextView pill(String text, int color, int bg) {
        TextView t = UI.text(activity, text, 10, color, true);
        t.setPadding(UI.dp(activity, 8), UI.dp(activity, 3), UI.dp(activity, 8), UI.dp(activity, 3));
        t.setBackground(UI.box(activity, bg, 8));
        return t;
    }

    /**
     * Centered empty state: a circle holding the given icon, with the message below it.
     */
    private View empty(String msg, String icon) {
        LinearLayout e = new LinearLayout(activity);
        e.setOrientation(LinearLayout.VERTICAL);
        e.setGravity(Gravity.CENTER_HORIZONTAL);
        e.setPadding(UI.dp(activity, 20), UI.dp(activity, 48), UI.dp(activity, 20), UI.dp(activity, 20));
        FrameLayout res = new FrameLayout(activity);
        res.setBackground(UI.oval(0xffeef2f7));
        res.addView(Icons.image(activity, icon, LIGHT, 30), new FrameLayout.LayoutParams(UI.dp(activity, 30), UI.dp(activity, 30), Gravity.CENTER));
        e.addView(res, new LinearLayout.LayoutParams(UI.dp(activity, 80), UI.dp(activity, 80)));
        TextView t = UI.text(activity, msg, 14, SOFT, true);
        t.setGravity(Gravity.CENTER);
        e.addView(t, UI.lp(activity, -2, -2, 14, 0));
        return e;
    }

    /** Outlined action button with an icon, a light fill and a border. */
    private View outline(String icon, String label, int color, int bg, int stroke,
            android.view.View.OnClickListener action) {
        LinearLayout b = new LinearLayout(activity);
        b.setGravity(Gravity.CENTER);
        b.setPadding(UI.dp(activity, 10), UI.dp(activity, 10), UI.dp(activity, 10), UI.dp(activity, 10));
        b.setBackground(UI.boxStroke(activity, bg, 14, stroke, 1));
        b.addView(Icons.image(activity, icon, color, 16), new LinearLayout.LayoutParams(UI.dp(activity, 16), UI.dp(activity, 16)));
        TextView t = UI.text(activity, label, 12, color, true);
        t.setSingleLine(true);
        t.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        b.addView(t);
        b.setOnClickListener(action);
        UI.press(b);
        return b;
    }

    /** Role selection chip used in the assign tab. */
    private TextView chip(String text, boolean on, int onColor) {
        TextView c = UI.text(activity, text, 13, on ? 0xffffffff : SOFT, true);
        c.setGravity(Gravity.CENTER);
        c.setSingleLine(true);
        c.setPadding(UI.dp(activity, 14), UI.dp(activity, 9), UI.dp(activity, 14), UI.dp(activity, 9));
        c.setBackground(UI.boxStroke(activity, on ? onColor : 0xffffffff, 20, on ? onColor : BORDER, 1));
        UI.press(c);
        return c;
    }

    /**
     * Maps a role key to its display label; any value other than admin and editor, including an
     * empty one, gets the plain-user label.
     */
    private static String roleName(String r) {
        return "admin".equals(r) ? "\u0645\u0634\u0631\u0641" : "editor".equals(r) ? "\u0645\u062d\u0631\u0631" : "\u0645\u0633\u062a\u062e\u062f\u0645 \u0639\u0627\u062f\u064a";
    }

    /** Confirmation before every sensitive action. */
    private void ask(String message, String confirm, final Runnable act) {
        // The negative button has no listener, so cancelling only closes the dialog and act never
        // runs.
        new android.app.AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null)
                .setPositiveButton(confirm, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int w) { act.run(); }
                })
                .show();
    }

    /** Runs a write request: dims the locked view meanwhile, toasts the result and runs the callback on success. */
    private void post(final String path, final String[][] fields, final View lock, final Runnable reload) {
        // Only one write at a time: a call made while acting is true is dropped, not queued.
        if (acting) return;
        acting = true;
        // The lock view is dimmed to half opacity during the request and restored to full in both
        // callbacks; a null lock skips this.
        if (lock != null) lock.setAlpha(0.5f);
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception { return Net.postFormJson(path, fields); }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject r) {
                acting = false;
                if (lock != null) lock.setAlpha(1f);
                boolean ok = ShopUI.ok(r);
                // Shows the server message when present, else a success or failure fallback chosen
                // by ShopUI.ok.
                activity.toast(r.optString("message", ok ? "\u062a\u0645" : "\u062d\u062f\u062b \u062e\u0637\u0623"));
                // The follow-up runs only on success, so a rejected write leaves the current cards
                // as they are.
                if (ok && reload != null) reload.run();
            }
        }, new Bg.Fail() {
            @Override public void fail(String msg) {
                // Clearing acting on failure too is what lets the next write through.
                acting = false;
                if (lock != null) lock.setAlpha(1f);
                activity.toast(msg);
            }
        });
    }

    /** Person row: avatar, name, phone or e-mail and an optional role pill. */
    private LinearLayout person(final JSONObject u, View rolePill) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // optInt gives 0 when id is absent; tapping the avatar opens the public profile for that
        // id.
        final int id = u.optInt("id");
        View av = ChatsView.avatar(activity, u.optString("image"), 48);
        av.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.showPublic(id); } });
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(UI.dp(activity, 48), UI.dp(activity, 48));
        ap.setMarginEnd(UI.dp(activity, 12));
        row.addView(av, ap);
        LinearLayout txt = new LinearLayout(activity);
        txt.setOrientation(LinearLayout.VERTICAL);
        TextView name = UI.start(UI.text(activity, u.optString("name"), 15, INK, true));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        txt.addView(name);
        String phone = u.optString("phone");
        // E-mail is the fallback when phone is empty; if both are empty the second line is left
        // out.
        if (phone.length() == 0) phone = u.optString("email");
        if (phone.length() > 0) {
            TextView p = UI.text(activity, phone, 12, SOFT, false);
            // Forced left-to-right so digits and addresses keep their order whatever the layout
            // direction.
            p.setTextDirection(View.TEXT_DIRECTION_LTR);
            p.setGravity(Gravity.START);
            txt.addView(p, UI.lp(activity, -2, -2, 2, 0));
        }
        row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
        if (rolePill != null) row.addView(rolePill);
        return row;
    }

    // ---------------- Team ----------------
    private void renderTeam() {
        // Shows an empty state instead of cards when the staff array has no entries.
        JSONArray staff = data.optJSONArray("staff");
        if (staff.length() == 0) {
            list.addView(empty("\u0644\u0627 \u064a\u0648\u062c\u062f \u0623\u0635\u062d\u0627\u0628 \u0635\u0644\u0627\u062d\u064a\u0627\u062a", "ic_people"));
            return;
        }
        // Cards keep the order of the server's array.
        for (int i = 0; i < staff.length(); i++)
            list.addView(teamCard(staff.optJSONObject(i)), UI.lp(activity, -1, -2, 0, 10));
    }

    private View teamCard(final JSONObject u) {
        final int id = u.optInt("id");
        final String name = u.optString("name");
        String r = u.optString("role");
        // is_super and is_me read as false when missing.
        boolean isSuper = u.optBoolean("is_super");
        boolean isMe = u.optBoolean("is_me");
        TextView pill;
        // The super flag takes precedence over role for the pill; otherwise admin gets its own
        // colors and every other role value shows the editor label.
        if (isSuper) pill = pill("\u0627\u0644\u0623\u062f\u0645\u0646 \u0627\u0644\u0631\u0626\u064a\u0633\u064a", 0xff92400e, 0xfffffbeb);
        else {
            int fg, bg; String lbl;
            if ("admin".equals(r)) { fg = 0xff4338ca; bg = 0xffe0e7ff; lbl = "\u0645\u0634\u0631\u0641"; }
            else { fg = 0xff1d4ed8; bg = 0xffeef2ff; lbl = "\u0645\u062d\u0631\u0631"; }
            pill = pill(lbl, fg, bg);
        }
        LinearLayout c = card();
        c.addView(person(u, pill));

        // An entry flagged super or is_me gets an explanatory note and no action buttons, and the
        // card returns here.
        if (isSuper || isMe) {
            TextView note = UI.text(activity, isSuper
                    ? "\u0644\u0627 \u064a\u0645\u0643\u0646 \u062a\u0639\u062f\u064a\u0644 \u0627\u0644\u0623\u062f\u0645\u0646 \u0627\u0644\u0631\u0626\u064a\u0633\u064a"
                    : "\u0647\u0630\u0627 \u062d\u0633\u0627\u0628\u0643 \u2014 \u0644\u0627 \u064a\u0645\u0643\u0646\u0643 \u062a\u063a\u064a\u064a\u0631 \u062f\u0648\u0631\u0643 \u0628\u0646\u0641\u0633\u0643", 11, LIGHT, true);
            c.addView(note, UI.lp(activity, -2, -2, 10, 0));
            return c;
        }
        LinearLayout row = new LinearLayout(activity);
        boolean isAdmin = "admin".equals(r);
        // The toggle target is the opposite role: an admin entry offers editor and any other role
        // offers admin. For example an entry with role editor posts new_role=admin with its id to
        // /set.
        final String other = isAdmin ? "editor" : "admin";
        row.addView(outline(isAdmin ? "ic_chevron_down" : "ic_arrow_up",
                isAdmin ? "\u0627\u062c\u0639\u0644\u0647 \u0645\u062d\u0631\u0631\u0627\u064b" : "\u0627\u062c\u0639\u0644\u0647 \u0645\u0634\u0631\u0641\u0627\u064b", INDIGO, BLUE_L, 0xffc7d2fe,
                new View.OnClickListener() { public void onClick(View v) {
                    ask("\u062a\u063a\u064a\u064a\u0631 \u062f\u0648\u0631 " + name + " \u0625\u0644\u0649: " + AdminRolesView.roleName(other) + "\u061f",
                            "\u062a\u0623\u0643\u064a\u062f", new Runnable() { public void run() {
                                // Dims this card while the change runs and refetches the snapshot
                                // on success.
                                post(BASE + "/set", new String[][]{{"user_id", String.valueOf(id)}, {"new_role", other}}, c, reloadRun);
                            } });
                } }), new LinearLayout.LayoutParams(0, -2, 1));
        View revoke = outline("ic_ban", "\u0633\u062d\u0628 \u0627\u0644\u0635\u0644\u0627\u062d\u064a\u0629", RED, RED_L, 0xfffecaca,
                new View.OnClickListener() { public void onClick(View v) {
                    ask("\u0633\u062d\u0628 \u0635\u0644\u0627\u062d\u064a\u0627\u062a " + name + " \u0648\u0625\u0631\u062c\u0627\u0639\u0647 \u0625\u0644\u0649 \u0645\u0633\u062a\u062e\u062f\u0645 \u0639\u0627\u062f\u064a\u061f",
                            "\u0633\u062d\u0628", new Runnable() { public void run() {
                                // Revoke sends no form fields; the user id travels in the path.
                                post(BASE + "/" + id + "/revoke", new String[0][], c, reloadRun);
                            } });
                } });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -2, 1);
        rp.setMarginStart(UI.dp(activity, 8));
        row.addView(revoke, rp);
        c.addView(row, UI.lp(activity, -1, -2, 12, 0));
        return c;
    }

    // ---------------- Assign ----------------
    private void renderAssign() {
        // Rebuilt from scratch on every render, including a new identField, so typed text survives
        // a re-render only through renderAssignKeep.
        LinearLayout c = card();
        c.addView(UI.start(UI.text(activity, "\u062a\u0639\u064a\u064a\u0646 \u062f\u0648\u0631 \u0644\u0645\u0633\u062a\u062e\u062f\u0645", 15, INK, true)));
        c.addView(UI.start(UI.text(activity, "\u0627\u0643\u062a\u0628 \u0631\u0642\u0645 \u0647\u0627\u062a\u0641\u0647 \u0623\u0648 \u0628\u0631\u064a\u062f\u0647 \u0627\u0644\u0625\u0644\u0643\u062a\u0631\u0648\u0646\u064a \u0643\u0645\u0627 \u0633\u062c\u0651\u0644 \u0641\u064a \u062e\u062f\u0645\u0627\u062a\u064a.", 12, SOFT, true)),
                UI.lp(activity, -1, -2, 4, 0));
        identField = ShopUI.input(activity, "\u0631\u0642\u0645 \u0627\u0644\u0647\u0627\u062a\u0641 \u0623\u0648 \u0627\u0644\u0628\u0631\u064a\u062f",
                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        identField.setSingleLine(true);
        // Left-to-right so a typed phone number or e-mail reads in order.
        identField.setTextDirection(View.TEXT_DIRECTION_LTR);
        c.addView(identField, UI.lp(activity, -1, -2, 12, 0));

        // Role choice
        LinearLayout roles = new LinearLayout(activity);
        // Three chips in fixed order; the one matching pickRole is drawn filled with its role
        // color.
        String[] ro = {"editor", "admin", "user"};
        final TextView[] rch = new TextView[3];
        for (int i = 0; i < 3; i++) {
            final String r = ro[i];
            boolean on = r.equals(pickRole);
            int onC = "admin".equals(r) ? 0xff4f46e5 : "editor".equals(r) ? 0xff2563eb : SOFT;
            rch[i] = chip(roleName(r), on, onC);
            rch[i].setOnClickListener(new View.OnClickListener() {
                // Choosing a chip rebuilds the whole tab so the filled chip and the hint text
                // follow the new role, while the typed identifier is kept.
                public void onClick(View v) { pickRole = r; renderAssignKeep(); }
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
            // Only chips after the first get a start margin, so there are gaps between chips but
            // none at the row's edges.
            if (i > 0) cp.setMarginStart(UI.dp(activity, 8));
            roles.addView(rch[i], cp);
        }
        c.addView(roles, UI.lp(activity, -1, -2, 12, 0));

        // The hint is picked by pickRole: one text for editor, one for admin and a third for any
        // other value.
        TextView hint = UI.start(UI.text(activity,
                "editor".equals(pickRole) ? "\u0627\u0644\u0645\u062d\u0631\u0631 \u064a\u062f\u064a\u0631 \u0627\u0644\u0623\u0643\u0648\u0627\u062f \u0648\u064a\u0637\u0651\u0644\u0639 \u0639\u0644\u0649 \u0644\u0648\u062d\u0629 \u0627\u0644\u062a\u0631\u0642\u064a\u0627\u062a."
                        : "admin".equals(pickRole)
                        ? "\u0627\u0644\u0645\u0634\u0631\u0641 \u0635\u0644\u0627\u062d\u064a\u0627\u062a \u0643\u0627\u0645\u0644\u0629: \u0627\u0644\u062a\u0631\u0642\u064a\u0627\u062a\u060c \u0627\u0644\u0625\u064a\u062f\u0627\u0639\u0627\u062a\u060c \u0627\u0644\u062a\u0648\u062b\u064a\u0642\u060c \u0648\u0627\u0644\u0635\u0644\u0627\u062d\u064a\u0627\u062a."
                        : "\u064a\u0631\u062c\u0639 \u0625\u0644\u0649 \u0645\u0633\u062a\u062e\u062f\u0645 \u0639\u0627\u062f\u064a \u0628\u0644\u0627 \u0623\u064a \u0635\u0644\u0627\u062d\u064a\u0629 \u0625\u062f\u0627\u0631\u064a\u0629.", 12, SOFT, true));
        c.addView(hint, UI.lp(activity, -1, -2, 10, 0));

        LinearLayout go = new LinearLayout(activity);
        go.setGravity(Gravity.CENTER);
        go.setPadding(UI.dp(activity, 10), UI.dp(activity, 13), UI.dp(activity, 10), UI.dp(activity, 13));
        go.setBackground(UI.grad(activity, VIOLET, VIOLET2, 14));
        go.addView(Icons.image(activity, "ic_check", 0xffffffff, 18), new LinearLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18)));
        TextView gt = UI.text(activity, "\u062a\u0639\u064a\u064a\u0646 \u0627\u0644\u062f\u0648\u0631", 14, 0xffffffff, true);
        gt.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        go.addView(gt);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The identifier is trimmed before the empty check, so whitespace alone counts as
            // empty and shows a toast instead of sending a request.
            final String who = identField.getText().toString().trim();
            if (who.length() == 0) { activity.toast("\u0627\u0643\u062a\u0628 \u0631\u0642\u0645 \u0627\u0644\u0647\u0627\u062a\u0641 \u0623\u0648 \u0627\u0644\u0628\u0631\u064a\u062f"); return; }
            ask("\u062a\u0639\u064a\u064a\u0646 \u0627\u0644\u062f\u0648\u0631 \u00ab" + roleName(pickRole) + "\u00bb \u0644\u0644\u0645\u0633\u062a\u062e\u062f\u0645 " + who + "\u061f", "\u062a\u0639\u064a\u064a\u0646",
                    new Runnable() { public void run() {
                        // Sends the identifier instead of a user id and dims no card; on success
                        // the field is cleared before the snapshot is refetched.
                        post(BASE + "/set", new String[][]{{"identifier", who}, {"new_role", pickRole}}, null,
                                new Runnable() { public void run() { identField.setText(""); reload(); } });
                    } });
        } });
        UI.press(go);
        c.addView(go, UI.lp(activity, -1, -2, 14, 0));
        list.addView(c);
    }

    /** Re-renders the assign tab while keeping the identifier already typed. */
    private void renderAssignKeep() {
        // Saves the text before render replaces identField, then writes it into the new field; the
        // null checks cover the case where no assign card has been built yet.
        String who = identField != null ? identField.getText().toString() : "";
        render();
        if (identField != null) identField.setText(who);
    }

    // ---------------- Blocked ----------------
    private void renderBlocked() {
        // Shows an empty state instead of cards when the blocked array has no entries.
        JSONArray blocked = data.optJSONArray("blocked");
        if (blocked.length() == 0) {
            list.addView(empty("\u0644\u0627 \u064a\u0648\u062c\u062f \u0645\u0633\u062a\u062e\u062f\u0645\u0648\u0646 \u0645\u062d\u0638\u0648\u0631\u0648\u0646", "ic_check"));
            return;
        }
        for (int i = 0; i < blocked.length(); i++)
            list.addView(blockedCard(blocked.optJSONObject(i)), UI.lp(activity, -1, -2, 0, 10));
    }

    private View blockedCard(final JSONObject u) {
        final int id = u.optInt("id");
        final String name = u.optString("name");
        LinearLayout c = card();
        c.addView(person(u, pill("\u0645\u062d\u0638\u0648\u0631", 0xff991b1b, 0xfffef2f2)));
        String reason = u.optString("reason");
        // since is whatever ChatsView.clock returns for the date field; the info line appears only
        // if it or the reason is non-empty.
        String since = ChatsView.clock(u.optString("date"));
        if (reason.length() > 0 || since.length() > 0) {
            // The separator is added only when both parts exist. For example a reason with an
            // empty date gives the reason label and the reason alone, and an empty reason with a
            // date gives only the date.
            TextView info = UI.start(UI.text(activity,
                    (reason.length() > 0 ? "\u0627\u0644\u0633\u0628\u0628: " + reason : "")
                            + (reason.length() > 0 && since.length() > 0 ? "  \u00b7  " : "")
                            + since, 12, SOFT, true));
            c.addView(info, UI.lp(activity, -1, -2, 10, 0));
        }
        LinearLayout row = new LinearLayout(activity);
        View unblock = outline("ic_check", "\u0631\u0641\u0639 \u0627\u0644\u062d\u0638\u0631", 0xff047857, GREEN_L, 0xffa7f3d0,
                new View.OnClickListener() { public void onClick(View v) {
                    ask("\u0631\u0641\u0639 \u0627\u0644\u062d\u0638\u0631 \u0639\u0646 " + name + "\u061f", "\u0631\u0641\u0639 \u0627\u0644\u062d\u0638\u0631",
                            new Runnable() { public void run() {
                                // Unblock sends no fields, with the id in the path, and refetches
                                // on success.
                                post(BASE + "/" + id + "/unblock", new String[0][], c, reloadRun);
                            } });
                } });
        row.addView(unblock, new LinearLayout.LayoutParams(0, -2, 1));
        View erase = outline("ic_trash", "\u062d\u0630\u0641 \u0646\u0647\u0627\u0626\u064a", RED, RED_L, 0xfffecaca,
                new View.OnClickListener() { public void onClick(View v) {
                    ask("\u0633\u064a\u064f\u062d\u0630\u0641 " + name + " \u0648\u0643\u0644 \u0628\u064a\u0627\u0646\u0627\u062a\u0647 \u0646\u0647\u0627\u0626\u064a\u0627\u064b \u0648\u0644\u0627 \u064a\u0645\u0643\u0646 \u0627\u0644\u062a\u0631\u0627\u062c\u0639. \u0645\u062a\u0623\u0643\u062f\u061f",
                            "\u062d\u0630\u0641", new Runnable() { public void run() {
                                // Permanent delete adds confirm=1 to the form, sent only after the
                                // dialog is accepted.
                                post(BASE + "/" + id + "/delete", new String[][]{{"confirm", "1"}}, c, reloadRun);
                            } });
                } });
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(0, -2, 1);
        ep.setMarginStart(UI.dp(activity, 8));
        row.addView(erase, ep);
        c.addView(row, UI.lp(activity, -1, -2, 12, 0));
        return c;
    }

}
