package com.elnobex.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * أسعار التوصيل لكل ولاية — قائمة قابلة للتمرير وللسحب لتحديث، تُعدَّل فيها أسعار المنزل والمكتب
 * والتوفر مباشرةً، ثم تُحفظ صفاً صفاً أو دفعة واحدة.
 */
public final class ShippingView extends FrameLayout implements ShopUI.Screen {
    /**
     * Host activity used to build every view, show toasts and switch sections (showHome,
     * backOrHome, openSection).
     */
    private final MainActivity activity;
    /**
     * renderList reads this scroll view's vertical offset before rebuilding rows and restores it
     * afterwards.
     */
    private final ScrollView sv;
    /**
     * Replaced wholesale by build, by the load failure path and by the retry button, so nothing
     * should keep references to its children across those calls.
     */
    private final LinearLayout body;
    /**
     * Not final because the refresh callback created in the constructor reaches it through this
     * field to call done() when it refuses to reload.
     */
    private PullRefresh ptr;
    /**
     * Visible only while at least one rate differs from its saved values; refreshBar is the only
     * method that toggles it.
     */
    private final LinearLayout saveBar;
    private final View saveBtn;

    /**
     * Rows in the order the server sent them; each Rate holds both its edited values and the last
     * saved copy, so the edits live here and not in the views.
     */
    private final ArrayList<Rate> rates = new ArrayList<>();
    /**
     * Indexed by the F_ALL..F_MOD codes; entries stay null until chipRow runs, and paintChips
     * skips null entries.
     */
    private final TextView[] chips = new TextView[4];
    /**
     * Header statistics, filled by refreshStats; they show a dash when there are no rates.
     */
    private TextView stAll, stOn, stAvg;
    /**
     * Null whenever build did not create the list section (plan needed, empty, or before the first
     * build); renderList returns early in that case.
     */
    private LinearLayout listBox;
    /**
     * Created by toolsRow, so it stays null until the list section exists; renderList checks it
     * before writing the count.
     */
    private TextView countTv;
    private View resetBtn;
    /**
     * One of the F_* codes; it decides which rows matches lets through and which chip paintChips
     * highlights.
     */
    private int filter = F_ALL;
    /**
     * The raw search text as typed; it is normalized again on each call to matches rather than
     * stored normalized.
     */
    private String query = "";

    /**
     * loading stops overlapping fetches, saving stops overlapping saves and keeps refreshBar from
     * overwriting the busy label, and active (default true) decides whether the plan prompt
     * replaces the list.
     */
    private boolean loading, saving, active = true;

    private static final int BLUE   = 0xFF4F46E5, BLUE_D = 0xFF7C3AED, BLUE_L = 0xFFEEF2FF;
    private static final int OK     = 0xFF16A34A, OK_L = 0xFFDCFCE7;
    private static final int BAD    = 0xFFDC3545, BAD_L = 0xFFFEE2E2;
    private static final int WARN   = 0xFFF59E0B, WARN_D = 0xFFB45309;
    private static final int TEXT   = 0xFF0F172A, MUTED = 0xFF64748B;
    private static final int LINE   = 0xFFE2E8F0, PAGE = 0xFFF4F7FB;

    /**
     * These codes are also the chip indexes and the positions in paintChips' counts array, so
     * their order must stay 0..3.
     */
    private static final int F_ALL = 0, F_ON = 1, F_OFF = 2, F_MOD = 3;

    /**
     * Builds the fixed frame (header, scrolling body, save bar), shows a loading skeleton and
     * starts the first fetch.
     */
    public ShippingView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Theme.bg(PAGE));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        root.addView(ShopUI.header(activity, localized("sp_title"), new Runnable() {
            public void run() { onBack(); }
        }, null), new LinearLayout.LayoutParams(-1, -2));

        root.addView(header(), new LinearLayout.LayoutParams(-1, -2));

        FrameLayout holder = new FrameLayout(activity);
        // Zero height with weight 1 makes the scroll area take the space between the header and
        // the save bar.
        root.addView(holder, new LinearLayout.LayoutParams(-1, 0, 1f));
        sv = new ScrollView(activity);
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UI.dp(activity, 14), UI.dp(activity, 14), UI.dp(activity, 14), UI.dp(activity, 24));
        sv.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Refresh is refused while edits are pending, because a successful load reparses the rates
        // and would silently drop those edits; done() still has to be called to end the pull
        // gesture.
        ptr = new PullRefresh(activity, sv, sv, new Runnable() {
            public void run() {
                if (dirtyCount() > 0) { ptr.done(); activity.toast(localized("sp_refresh_dirty")); return; }
                load();
            }
        });
        holder.addView(ptr, new FrameLayout.LayoutParams(-1, -1));

        saveBar = new LinearLayout(activity);
        saveBar.setGravity(Gravity.CENTER_VERTICAL);
        saveBar.setBackgroundColor(Theme.bg(0xFFFFFFFF));
        saveBar.setElevation(UI.dp(activity, 10));
        saveBar.setPadding(UI.dp(activity, 14), UI.dp(activity, 10), UI.dp(activity, 14), UI.dp(activity, 10));
        TextView undo = UI.center(UI.text(activity, localized("sp_undo"), 13, MUTED, true));
        undo.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 14, LINE, 1));
        undo.setPadding(UI.dp(activity, 18), UI.dp(activity, 13), UI.dp(activity, 18), UI.dp(activity, 13));
        UI.press(undo);
        undo.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { undoAll(); } });
        saveBar.addView(undo, new LinearLayout.LayoutParams(-2, -2));
        // Starts with an empty label; refreshBar fills in the pending-count text once something is
        // dirty.
        saveBtn = ShopUI.button(activity, "ic_check", "", UI.grad(activity, BLUE, BLUE_D, 14), -1);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            // Saves every dirty row in one request and stays on the screen.
            public void onClick(View v) { save(dirtyList(), false); }
        });
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, -2, 1f);
        slp.setMarginStart(UI.dp(activity, 10));
        saveBar.addView(saveBtn, slp);
        saveBar.setVisibility(GONE);
        root.addView(saveBar, new LinearLayout.LayoutParams(-1, -2));

        // Placeholder that build or the failure path replaces once load finishes.
        body.addView(UI.skeleton(activity, 6), new LinearLayout.LayoutParams(-1, -2));
        load();
    }

    private String localized(String k) { return ShopUI.s(activity, k); }

    /**
     * The cornerRadii array holds x/y pairs for top-left, top-right, bottom-right and bottom-left,
     * so the four zeros keep the top square and only the bottom corners are rounded.
     */
    private View header() {
        LinearLayout h = new LinearLayout(activity);
        h.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Theme.bg(BLUE), Theme.bg(BLUE_D)});
        float r = UI.dp(activity, 26);
        g.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
        h.setBackground(g);
        h.setElevation(UI.dp(activity, 4));
        h.setPadding(UI.dp(activity, 8), UI.dp(activity, 8), UI.dp(activity, 12), UI.dp(activity, 16));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout iconBox = new FrameLayout(activity);
        iconBox.setBackground(UI.box(activity, 0x26FFFFFF, 14));
        iconBox.addView(Icons.image(activity, "ic_f_truck", -1, 22),
                new FrameLayout.LayoutParams(UI.dp(activity, 22), UI.dp(activity, 22), Gravity.CENTER));
        LinearLayout.LayoutParams icp = UI.lp(activity, 40, 40); icp.setMarginStart(UI.dp(activity, 4));
        top.addView(iconBox, icp);
        LinearLayout mid = new LinearLayout(activity);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setPaddingRelative(UI.dp(activity, 10), 0, UI.dp(activity, 6), 0);
        mid.addView(UI.start(UI.text(activity, localized("sp_title"), 18, -1, true)));
        mid.addView(UI.start(UI.text(activity, localized("sp_sub"), 11, 0xBFFFFFFF, false)));
        top.addView(mid, new LinearLayout.LayoutParams(0, -2, 1f));
        FrameLayout reset = UI.roundIcon(activity, "ic_refresh", 0x26FFFFFF, -1);
        reset.setContentDescription(localized("sp_reset_ok"));
        reset.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { confirmReset(); } });
        // Hidden by default; build shows it only when the store is active and has at least one
        // rate.
        reset.setVisibility(GONE);
        resetBtn = reset;
        top.addView(reset, UI.lp(activity, 44, 44));
        h.addView(top, UI.lp(activity, -1, -2, 0, 12));

        LinearLayout strip = new LinearLayout(activity);
        stAll = new TextView(activity); stOn = new TextView(activity); stAvg = new TextView(activity);
        // Three equal-weight boxes; statLp gives the second and third a start margin so the gaps
        // sit only between boxes.
        strip.addView(stat(stAll, "sp_stat_all"), new LinearLayout.LayoutParams(0, -2, 1f));
        strip.addView(stat(stOn, "sp_stat_on"), statLp());
        strip.addView(stat(stAvg, "sp_stat_avg"), statLp());
        h.addView(strip, new LinearLayout.LayoutParams(-1, -2));
        return h;
    }
    private LinearLayout.LayoutParams statLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMarginStart(UI.dp(activity, 8)); return lp;
    }

    /**
     * Styles the caller's TextView as the value line and keeps a reference to it through the field
     * the caller passed in, so refreshStats can update it later; it starts as a dash.
     */
    private View stat(TextView value, String labelKey) {
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);
        b.setBackground(UI.box(activity, 0x26FFFFFF, 14));
        b.setPadding(UI.dp(activity, 6), UI.dp(activity, 10), UI.dp(activity, 6), UI.dp(activity, 10));
        value.setTextSize(16); value.setTextColor(Theme.fg(-1)); value.setTypeface(Fonts.bold); value.setText("—");
        UI.center(value); b.addView(value);
        b.addView(UI.center(UI.text(activity, localized(labelKey), 10, 0xCCFFFFFF, true)));
        return b;
    }

    /** يجلب الأسعار. النجاح يعرض، والفشل لا يمسح شيئاً موجوداً. */
    private void load() {
        // A pull-to-refresh arriving while a fetch is in flight is ignored instead of starting a
        // second request.
        if (loading) return;
        loading = true;
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.get("/api/n/shipping"); }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject d) {
                loading = false;
                ptr.done();
                // A missing "active" key counts as active.
                active = d.optBoolean("active", true);
                // parse replaces the whole list, so any unsaved edits are lost here; the
                // pull-to-refresh callback refuses to reach this point while dirtyCount() is above
                // zero.
                parse(d.optJSONArray("rates"));
                build();
            }
        }, new Bg.Fail() {
            public void fail(String m) {
                loading = false;
                ptr.done();
                // The error replaces the body only when no rates are loaded; with data already on
                // screen the list stays and the message is shown as a toast.
                if (rates.isEmpty()) {
                    body.removeAllViews();
                    body.addView(UI.state(activity, "ic_warning", m, new View.OnClickListener() {
                        public void onClick(View v) {
                            // Retry puts the skeleton back first so the stale error state
                            // disappears while the new request runs.
                            body.removeAllViews();
                            body.addView(UI.skeleton(activity, 6),
                                    new LinearLayout.LayoutParams(-1, -2));
                            load();
                        }
                    }), new LinearLayout.LayoutParams(-1, -2));
                } else activity.toast(m);
            }
        });
    }

    /**
     * Clears first, so a null or missing array leaves an empty list that build shows as the empty
     * card. Non-object entries are skipped, missing prices become 0, and only an "on" of 1 (the
     * default) means available. Each value is also copied into its o* twin, so a freshly parsed
     * row is never dirty.
     */
    private void parse(JSONArray arr) {
        rates.clear();
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Rate r = new Rate();
            r.id = o.optInt("id");
            r.name = o.optString("name");
            r.home = r.oHome = o.optDouble("home", 0);
            r.desk = r.oDesk = o.optDouble("desk", 0);
            r.on = o.optInt("on", 1) == 1;
            r.oOn = r.on;
            rates.add(r);
        }
    }

    /**
     * Edited values (home, desk, on) next to the last saved ones (oHome, oDesk, oOn). The view
     * references are overwritten on every rowView call, so they always point at the most recently
     * built row; card stays null until a row has been built.
     */
    private static final class Rate {
        int id; String name;
        double home, desk, oHome, oDesk; boolean on, oOn;
        View card, foot, inputs;
        TextView freeHome, freeDesk;
        LinearLayout pill;
        ImageView pillIc;
        TextView pillTv;
        /**
         * Exact comparison of parsed doubles: typing "500" back over a saved 500 makes the row
         * clean again, and so does "500.0", because both parse to 500.
         */
        boolean dirty() { return home != oHome || desk != oDesk || on != oOn; }
    }

    /**
     * Recomputed from scratch on each call; it drives the save bar, the back handling and the
     * refresh guard.
     */
    private int dirtyCount() { int n = 0; for (Rate r : rates) if (r.dirty()) n++; return n; }
    private ArrayList<Rate> dirtyList() {
        ArrayList<Rate> out = new ArrayList<Rate>();
        for (Rate r : rates) if (r.dirty()) out.add(r);
        return out;
    }

    private void save(final ArrayList<Rate> list, final boolean thenExit) {
        // Does nothing while a save is running or when there is nothing to save. The one exception
        // is an exit request with an empty list, which goes straight home.
        if (saving || list.isEmpty()) { if (thenExit && list.isEmpty()) activity.showHome(); return; }
        saving = true;
        // Busy label; refreshBar leaves it alone while saving is true and replaces it once the
        // request ends.
        ShopUI.setLabel(saveBtn, "…");
        // The values are captured now, so edits made while the request runs stay unsent and dirty.
        final double[] sentHome = new double[list.size()], sentDesk = new double[list.size()];
        final boolean[] sentOn = new boolean[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Rate r = list.get(i); sentHome[i] = r.home; sentDesk[i] = r.desk; sentOn[i] = r.on;
        }
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    JSONObject o = new JSONObject();
                    // One object per row, with availability sent as 1 or 0 rather than a boolean.
                    o.put("wilaya_id", list.get(i).id);
                    o.put("home_price", sentHome[i]);
                    o.put("desk_price", sentDesk[i]);
                    o.put("is_available", sentOn[i] ? 1 : 0);
                    arr.put(o);
                }
                JSONObject body = new JSONObject(); body.put("rates", arr);
                return Net.postJson("/api/n/shipping/save", body);
            }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject resp) {
                saving = false;
                // On success the saved baseline becomes the values that were sent, not the current
                // ones. For example, if 500 was sent and the user typed 600 meanwhile, oHome
                // becomes 500 while home is 600, so the row stays dirty.
                if (ShopUI.ok(resp)) {
                    for (int i = 0; i < list.size(); i++) {
                        Rate r = list.get(i); r.oHome = sentHome[i]; r.oDesk = sentDesk[i]; r.oOn = sentOn[i];
                    }
                    // Uses a different message key when exactly one row was saved.
                    activity.toast(localized(list.size() == 1 ? "sp_saved_row" : "sp_saved"));
                    if (thenExit) { activity.showHome(); return; }
                    // في تصفية "المعدّلة" تخرج الصفوف المحفوظة من القائمة، فنعيد رسمها كاملة.
                    if (filter == F_MOD) renderList();
                    else for (Rate r : list) refreshRow(r);
                    refreshBar();
                    refreshStats();
                } else {
                    // A rejected save keeps every row dirty; refreshBar runs with saving now
                    // false, so the button label returns to the pending count.
                    activity.toast("❌ " + resp.optString("message"));
                    refreshBar();
                }
            }
        }, new Bg.Fail() {
            // A network failure is handled the same way: nothing is marked saved and the label is
            // restored.
            public void fail(String m) { saving = false; activity.toast(m); refreshBar(); }
        });
    }

    /**
     * Asks the server to reset the rates and takes the rows it returns. The filter and search are
     * cleared and the body is rebuilt, so local edits are discarded.
     */
    private void doReset() {
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.postJson("/api/n/shipping/reset", new JSONObject()); }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject resp) {
                if (ShopUI.ok(resp)) {
                    // A successful reset is taken to mean the store is active, so the list is
                    // shown rather than the plan prompt.
                    active = true;
                    parse(resp.optJSONArray("rates"));
                    filter = F_ALL; query = "";
                    build();
                    activity.toast(localized("sp_saved"));
                } else activity.toast("❌ " + resp.optString("message"));
            }
        }, new Bg.Fail() {
            public void fail(String m) { activity.toast(m); }
        });
    }

    /**
     * The confirmation dialog decides whether doReset runs; the reset is never triggered without
     * it from the header button.
     */
    private void confirmReset() {
        ShopUI.confirm(activity, localized("sp_reset_q"), localized("sp_reset_ok"),
                new Runnable() { public void run() { doReset(); } });
    }

    /**
     * Restores every row to its saved values. renderList rebuilds the rows because refreshRow does
     * not rewrite the price fields, so only fresh rows show the restored numbers.
     */
    private void undoAll() {
        for (Rate r : rates) { r.home = r.oHome; r.desk = r.oDesk; r.on = r.oOn; }
        renderList(); refreshBar(); refreshStats();
    }

    /**
     * Always reports the back press as handled. With pending edits, the user chooses between
     * save-and-exit, discard (go home without saving) and stay; the stay button has no listener,
     * so it only closes the dialog.
     */
    @Override public boolean onBack() {
        if (dirtyCount() == 0) { activity.backOrHome(); return true; }
        new AlertDialog.Builder(activity)
                .setMessage(localized("sp_unsaved"))
                .setPositiveButton(localized("sp_save_exit"), new DialogInterface.OnClickListener() {
                    // Exits only after the save succeeds; on failure the screen stays with the
                    // rows still dirty.
                    public void onClick(DialogInterface d, int w) { save(dirtyList(), true); }
                })
                .setNegativeButton(localized("sp_discard"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { activity.showHome(); }
                })
                .setNeutralButton(localized("sp_stay"), null)
                .show();
        return true;
    }

    /**
     * Rebuilds the body in one of three states: plan required, no rates, or the full editor.
     * listBox is cleared first so renderList does nothing unless the editor state recreates it.
     */
    private void build() {
        body.removeAllViews();
        listBox = null;
        // The reset shortcut makes sense only for an active store that already has rows; the empty
        // card offers its own reset button.
        resetBtn.setVisibility(active && !rates.isEmpty() ? VISIBLE : GONE);

        if (!active) {
            LinearLayout inner = new LinearLayout(activity);
            inner.setOrientation(LinearLayout.VERTICAL);
            inner.setGravity(Gravity.CENTER_HORIZONTAL);
            inner.addView(UI.state(activity, "ic_crown", localized("sp_plan_need"), null),
                    new LinearLayout.LayoutParams(-1, -2));
            View go = ShopUI.button(activity, "ic_crown", localized("sp_plan_btn"),
                    UI.grad(activity, BLUE, BLUE_D, 14), -1);
            go.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { activity.openSection("plans"); }
            });
            inner.addView(go, UI.lp(activity, -2, -2));
            body.addView(inner, new LinearLayout.LayoutParams(-1, -2));
        } else if (rates.isEmpty()) {
            body.addView(emptyCard(), new LinearLayout.LayoutParams(-1, -2));
        } else {
            body.addView(tip(), UI.lp(activity, -1, -2, 0, 12));
            body.addView(searchBox(), UI.lp(activity, -1, -2, 0, 10));
            body.addView(chipRow(), UI.lp(activity, -1, -2, 0, 10));
            body.addView(toolsRow(), UI.lp(activity, -1, -2, 0, 12));
            // Must exist before renderList runs, because renderList returns early while listBox is
            // null.
            listBox = new LinearLayout(activity);
            listBox.setOrientation(LinearLayout.VERTICAL);
            body.addView(listBox, new LinearLayout.LayoutParams(-1, -2));
            renderList();
        }
        // Both calls run in every state, so the header numbers and the save bar always match the
        // current rates.
        refreshStats();
        refreshBar();
        UI.fadeIn(body);
    }

    /**
     * Card shown when the store is active but has no rows; its button calls doReset directly,
     * without the confirmation that the header reset uses.
     */
    private View emptyCard() {
        LinearLayout c = ShopUI.card(activity);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(UI.dp(activity, 22), UI.dp(activity, 34), UI.dp(activity, 22), UI.dp(activity, 26));
        FrameLayout ic = UI.badge(activity, "ic_f_truck",
                UI.gradOval(0xFF60A5FA, BLUE), -1, 84, 40);
        LinearLayout.LayoutParams ip = UI.lp(activity, 84, 84, 0, 16); ip.gravity = Gravity.CENTER_HORIZONTAL;
        c.addView(ic, ip);
        c.addView(UI.center(UI.text(activity, localized("sp_empty_t"), 17, TEXT, true)),
                UI.lp(activity, -1, -2, 0, 8));
        TextView d = UI.center(UI.text(activity, localized("sp_empty_d"), 13, MUTED, false));
        d.setLineSpacing(UI.dp(activity, 3), 1f);
        c.addView(d, UI.lp(activity, -1, -2, 0, 20));
        View go = ShopUI.button(activity, "ic_check", localized("sp_empty_btn"),
                UI.grad(activity, BLUE, BLUE_D, 14), -1);
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { doReset(); } });
        c.addView(go, UI.lp(activity, -1, -2));
        return c;
    }

    private View tip() {
        TextView t = UI.start(UI.text(activity, localized("sp_tip"), 12, 0xFF1E40AF, false));
        t.setLineSpacing(UI.dp(activity, 2), 1f);
        t.setBackground(UI.boxStroke(activity, BLUE_L, 14, 0xFFBFDBFE, 1));
        t.setPadding(UI.dp(activity, 12), UI.dp(activity, 10), UI.dp(activity, 12), UI.dp(activity, 10));
        return t;
    }

    /**
     * The field is preloaded with the current query, so a rebuild keeps the search. The clear
     * button empties the text, and that goes through the same watcher as typing.
     */
    private View searchBox() {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 14, LINE, 1));
        r.setPadding(UI.dp(activity, 12), 0, UI.dp(activity, 6), 0);
        r.addView(Icons.image(activity, "ic_search", MUTED, 18));
        final EditText et = new EditText(activity);
        et.setHint(localized("sp_search"));
        et.setHintTextColor(Theme.fg(0xFF94A3B8));
        et.setTextColor(Theme.fg(TEXT));
        et.setTextSize(14); et.setTypeface(Fonts.regular);
        et.setSingleLine(true); et.setBackground(null); et.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        et.setPaddingRelative(UI.dp(activity, 10), UI.dp(activity, 13), UI.dp(activity, 6), UI.dp(activity, 13));
        // The text is set before the watcher is attached, so building the box does not trigger a
        // renderList.
        et.setText(query);
        r.addView(et, new LinearLayout.LayoutParams(0, -2, 1f));
        final FrameLayout clr = new FrameLayout(activity);
        UI.tap(clr, UI.oval(0), UI.oval(0xFF000000));
        clr.addView(Icons.image(activity, "ic_close", MUTED, 16),
                new FrameLayout.LayoutParams(UI.dp(activity, 16), UI.dp(activity, 16), Gravity.CENTER));
        clr.setVisibility(query.length() > 0 ? VISIBLE : GONE);
        clr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { et.setText(""); }
        });
        r.addView(clr, UI.lp(activity, 36, 36));
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each change filters again at once and shows the clear button only while text is
            // present.
            public void afterTextChanged(Editable s) {
                query = s.toString();
                clr.setVisibility(query.length() > 0 ? VISIBLE : GONE);
                renderList();
            }
        });
        return r;
    }

    private View chipRow() {
        HorizontalScrollView hs = new HorizontalScrollView(activity);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout line = new LinearLayout(activity);
        String[] labels = {"sp_f_all", "sp_f_on", "sp_f_off", "sp_f_mod"};
        for (int i = 0; i < labels.length; i++) {
            // Final copy of the loop index for the listener, which sets filter to this chip's
            // code.
            final int idx = i;
            TextView c = UI.center(UI.text(activity, localized(labels[i]), 12, MUTED, true));
            c.setPadding(UI.dp(activity, 14), UI.dp(activity, 8), UI.dp(activity, 14), UI.dp(activity, 8));
            UI.press(c);
            c.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { filter = idx; renderList(); }
            });
            chips[i] = c;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginEnd(UI.dp(activity, 8));
            line.addView(c, lp);
        }
        hs.addView(line, new FrameLayout.LayoutParams(-2, -2));
        return hs;
    }

    /**
     * Holds the bulk-edit button and the "showing N of M" label; countTv is assigned here, which
     * is why renderList checks it for null.
     */
    private View toolsRow() {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout bulk = ShopUI.button(activity, "ic_payments", localized("sp_bulk"),
                UI.grad(activity, BLUE, BLUE_D, 12), -1);
        bulk.setMinimumHeight(UI.dp(activity, 38));
        bulk.setPadding(UI.dp(activity, 14), UI.dp(activity, 7), UI.dp(activity, 14), UI.dp(activity, 7));
        bulk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { bulkDialog(); }
        });
        r.addView(bulk, new LinearLayout.LayoutParams(-2, -2));

        countTv = UI.start(UI.text(activity, "", 12, MUTED, true));
        countTv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); countTv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        r.addView(countTv, new LinearLayout.LayoutParams(0, -2, 1f));
        return r;
    }

    /** يطبّع العربية للبحث: يوحّد الألف والتاء المربوطة والياء والهاء. */
    private static String norm(String s) {
        if (s == null) return "";
        // Uses a fixed locale for lowercasing, so matching does not depend on the device language.
        // Both the query and the names go through this, so for example "ولاية" and "ولايه"
        // normalize to the same text.
        s = s.trim().toLowerCase(Locale.US);
        return s.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
                .replace('ة', 'ه').replace('ى', 'ي');
    }

    /**
     * The status filter is applied first, then the search. A query matches a normalized name
     * anywhere, or an id from its start: "1" matches ids 1, 10 and 12 but not 21.
     */
    private boolean matches(Rate r) {
        if (filter == F_ON && !r.on) return false;
        if (filter == F_OFF && r.on) return false;
        if (filter == F_MOD && !r.dirty()) return false;
        String q = norm(query);
        if (q.length() == 0) return true;
        return norm(r.name).contains(q) || String.valueOf(r.id).startsWith(q);
    }

    /**
     * Snapshot of the rows passing the current filter and search; the bulk dialog uses it to fix
     * its scope when it opens.
     */
    private ArrayList<Rate> visible() {
        ArrayList<Rate> out = new ArrayList<Rate>();
        for (Rate r : rates) if (matches(r)) out.add(r);
        return out;
    }

    /**
     * Rebuilds every matching row from scratch. The scroll offset is read before the old rows are
     * removed and restored in a posted runnable, after the new layout, so the list does not jump
     * to the top.
     */
    private void renderList() {
        if (listBox == null) return;
        final int y = sv.getScrollY();
        listBox.removeAllViews();
        int shown = 0;
        for (Rate r : rates) {
            if (!matches(r)) continue;
            shown++;
            // A new row view is built for each call, and rowView repoints the Rate's view
            // references at it.
            listBox.addView(rowView(r), UI.lp(activity, -1, -2, 0, 10));
        }
        // When the filter or search hides everything, a "none" placeholder takes the place of the
        // rows.
        if (shown == 0) {
            LinearLayout e = new LinearLayout(activity);
            e.setOrientation(LinearLayout.VERTICAL);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, UI.dp(activity, 36), 0, UI.dp(activity, 36));
            e.addView(Icons.image(activity, "ic_search", 0xFFBFDBFE, 44));
            e.addView(UI.text(activity, localized("sp_none"), 14, 0xFF94A3B8, true),
                    UI.lp(activity, -2, -2, 8, 0));
            listBox.addView(e, new LinearLayout.LayoutParams(-1, -2));
        }
        if (countTv != null)
            countTv.setText(String.format(Locale.US, localized("sp_showing"), shown, rates.size()));
        paintChips();
        sv.post(new Runnable() { public void run() { sv.scrollTo(0, y); } });
    }

    /**
     * Counts follow the filter order: all, available, unavailable (total minus available) and
     * modified. For example, 58 rates with 50 available and 3 edited give 58, 50, 8 and 3.
     */
    private void paintChips() {
        int on = 0, dirty = 0;
        for (Rate r : rates) { if (r.on) on++; if (r.dirty()) dirty++; }
        int[] counts = {rates.size(), on, rates.size() - on, dirty};
        String[] labels = {"sp_f_all", "sp_f_on", "sp_f_off", "sp_f_mod"};
        for (int i = 0; i < chips.length; i++) {
            TextView c = chips[i];
            if (c == null) continue;
            boolean sel = filter == i;
            c.setText(localized(labels[i]) + "  " + counts[i]);
            c.setTextColor(Theme.fg(sel ? -1 : MUTED));
            c.setBackground(sel ? UI.grad(activity, BLUE, BLUE_D, 20)
                    : UI.boxStroke(activity, 0xFFFFFFFF, 20, LINE, 1));
        }
    }

    /** يبني صفاً جديداً، ويخزّن مساكنه على الكائن كي تبقى تحديثاته متاحة دون إعادة بناء. */
    private View rowView(final Rate r) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setElevation(UI.dp(activity, 1));
        row.setPadding(UI.dp(activity, 12), UI.dp(activity, 12), UI.dp(activity, 12), UI.dp(activity, 12));
        // Set first; refreshRow treats a null card as "row never built" and returns early.
        r.card = row;

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView id = UI.center(UI.text(activity, String.valueOf(r.id), 12, BLUE, true));
        id.setBackground(UI.box(activity, BLUE_L, 11));
        top.addView(id, UI.lp(activity, 34, 34));

        TextView name = UI.start(UI.text(activity, r.name, 15, TEXT, true));
        name.setPaddingRelative(UI.dp(activity, 10), 0, UI.dp(activity, 6), 0);
        top.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));

        // حالة الولاية: يكفي نقرة واحدة لقلبها دون فتح أي نموذج.
        LinearLayout pill = new LinearLayout(activity);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(UI.dp(activity, 10), UI.dp(activity, 6), UI.dp(activity, 10), UI.dp(activity, 6));
        r.pillIc = new ImageView(activity);
        pill.addView(r.pillIc, UI.lp(activity, 14, 14));
        r.pillTv = UI.text(activity, "", 11, OK, true);
        r.pillTv.setPaddingRelative(UI.dp(activity, 5), 0, 0, 0);
        pill.addView(r.pillTv);
        UI.press(pill);
        pill.setOnClickListener(new View.OnClickListener() {
            // Only flips the local flag. The row becomes dirty against oOn and is sent with the
            // next save.
            public void onClick(View v) { r.on = !r.on; refreshRow(r); refreshBar(); refreshStats(); }
        });
        r.pill = pill;
        top.addView(pill, new LinearLayout.LayoutParams(-2, -2));
        row.addView(top, UI.lp(activity, -1, -2, 0, 10));

        // السعران جنباً إلى جنب.
        LinearLayout inRow = new LinearLayout(activity);
        inRow.addView(priceBox(r, true), new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, -2, 1f);
        lp2.setMarginStart(UI.dp(activity, 10));
        inRow.addView(priceBox(r, false), lp2);
        // Kept so refreshRow can dim both price fields when the row is unavailable.
        r.inputs = inRow;
        row.addView(inRow, new LinearLayout.LayoutParams(-1, -2));

        // شريط التعديل: يظهر فقط حين يختلف الصف عن المحفوظ.
        LinearLayout foot = new LinearLayout(activity);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        View dot = new View(activity); dot.setBackground(UI.oval(WARN));
        foot.addView(dot, UI.lp(activity, 8, 8));
        TextView mod = UI.start(UI.text(activity, localized("sp_modified"), 11, WARN_D, true));
        mod.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        foot.addView(mod, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView undo = UI.center(UI.text(activity, localized("sp_undo"), 12, MUTED, true));
        undo.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 10, LINE, 1));
        undo.setPadding(UI.dp(activity, 12), UI.dp(activity, 7), UI.dp(activity, 12), UI.dp(activity, 7));
        UI.press(undo);
        undo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Per-row undo rebuilds the whole list, because the price fields must show the
                // restored numbers and, under the modified filter, the row has to drop out.
                r.home = r.oHome; r.desk = r.oDesk; r.on = r.oOn;
                renderList(); refreshBar(); refreshStats();
            }
        });
        foot.addView(undo, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout saveRowBtn = ShopUI.button(activity, "ic_check", localized("sp_save_row"),
                UI.grad(activity, OK, 0xFF15803D, 10), -1);
        saveRowBtn.setMinimumHeight(UI.dp(activity, 32));
        saveRowBtn.setPadding(UI.dp(activity, 12), UI.dp(activity, 6), UI.dp(activity, 12), UI.dp(activity, 6));
        saveRowBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reuses the batch save with a one-row list; that path also picks the single-row
                // success message.
                ArrayList<Rate> one = new ArrayList<Rate>(); one.add(r);
                save(one, false);
            }
        });
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
        blp.setMarginStart(UI.dp(activity, 8));
        foot.addView(saveRowBtn, blp);
        // Hidden at build time; refreshRow at the end of this method shows it when the row is
        // dirty.
        foot.setVisibility(GONE);
        r.foot = foot;
        row.addView(foot, UI.lp(activity, -1, -2, 10, 0));

        // Applies the current dirty state, availability and free badges to the freshly built views
        // before the row is returned.
        refreshRow(r);
        return row;
    }

    /**
     * Builds the label and number field for either the home price or the desk price. The free
     * badge is stored on the Rate so refreshRow can toggle it, and every text change is written
     * straight into the Rate.
     */
    private View priceBox(final Rate r, final boolean home) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(Icons.image(activity, home ? "ic_home" : "ic_store", BLUE, 14));
        TextView lab = UI.start(UI.text(activity, localized(home ? "sp_home" : "sp_desk"), 11, MUTED, true));
        lab.setPaddingRelative(UI.dp(activity, 5), 0, 0, 0);
        top.addView(lab, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView free = ShopUI.chip(activity, localized("sp_free"), OK, OK_L);
        free.setTextSize(10); free.setPadding(UI.dp(activity, 8), UI.dp(activity, 1), UI.dp(activity, 8), UI.dp(activity, 1));
        free.setVisibility(GONE);
        top.addView(free);
        if (home) r.freeHome = free; else r.freeDesk = free;
        box.addView(top, UI.lp(activity, -1, -2, 0, 5));

        final LinearLayout field = new LinearLayout(activity);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setBackground(UI.boxStroke(activity, 0xFFF8FAFF, 12, LINE, 1));
        field.setPadding(UI.dp(activity, 10), 0, UI.dp(activity, 10), 0);
        final EditText et = new EditText(activity);
        // Numeric keyboard with a decimal point; parse also accepts a comma as the separator.
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setSingleLine(true); et.setSelectAllOnFocus(true); et.setBackground(null);
        et.setTextSize(16); et.setTextColor(Theme.fg(TEXT));
        et.setTypeface(Fonts.bold);
        // خانة أرقام: نثبتها يسار→يمين مهما كانت لغة الواجهة.
        et.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        et.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        et.setGravity(Gravity.CENTER);
        et.setPadding(0, UI.dp(activity, 11), 0, UI.dp(activity, 11));
        // The initial text is set before the watcher is attached, so showing the saved price does
        // not count as an edit.
        et.setText(fmt(home ? r.home : r.desk));
        field.addView(et, new LinearLayout.LayoutParams(0, -2, 1f));
        field.addView(UI.text(activity, localized("sp_da"), 11, MUTED, true));
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean has) {
                field.setBackground(has ? UI.boxStroke(activity, 0xFFFFFFFF, 12, BLUE, 2)
                        : UI.boxStroke(activity, 0xFFF8FAFF, 12, LINE, 1));
            }
        });
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Clearing the field writes 0, which makes an available row show its free badge.
                double val = parse(s.toString());
                if (home) r.home = val; else r.desk = val;
                refreshRow(r); refreshBar(); refreshStats();
            }
        });
        box.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return box;
    }

    /** يقرأ رقماً: الفارغ والسالب وغير الصالح صفر، والحد الأعلى مليون. */
    private static double parse(String raw) {
        // The comma is turned into a dot first, so "12,5" becomes 12.5. A lone "." or an empty
        // string gives 0, "-5" gives 0, and 2500000 is capped to 1000000.
        String t = raw.trim().replace(',', '.');
        if (t.length() == 0 || ".".equals(t)) return 0;
        try {
            double v = Double.parseDouble(t);
            if (v < 0) return 0;
            return Math.min(v, 1000000);
        } catch (Exception e) { return 0; }
    }

    /** يحذف الكسر الصفري فتبقى الأسعار ترى "500" لا "500.0". */
    private static String fmt(double v) {
        // Whole values lose their fraction ("500.0" shows as 500), while 12.5 stays "12.5"; the
        // cast to long is exact for the whole values parse allows.
        if (v == Math.rint(v)) return String.valueOf((long) v);
        return String.valueOf(v);
    }

    /** يحدّث صفاً واحداً دون إعادة بنائه. */
    private void refreshRow(final Rate r) {
        // Repaints only the border, footer, badges, dimming and pill; it never rewrites the field
        // text, so it can run from inside the field's own watcher.
        if (r.card == null) return;
        boolean dirty = r.dirty();
        r.foot.setVisibility(dirty ? VISIBLE : GONE);
        r.card.setBackground(dirty
                ? UI.boxStroke(activity, 0xFFFFFFFF, 16, WARN, 2)
                : UI.boxStroke(activity, 0xFFFFFFFF, 16, LINE, 1));
        // The free badge shows only for an available row whose price is exactly 0.
        r.freeHome.setVisibility(r.on && r.home == 0 ? VISIBLE : GONE);
        r.freeDesk.setVisibility(r.on && r.desk == 0 ? VISIBLE : GONE);
        r.inputs.setAlpha(r.on ? 1f : 0.45f);
        r.pill.setBackground(UI.box(activity, r.on ? OK_L : BAD_L, 20));
        r.pillIc.setImageDrawable(Icons.get(activity, r.on ? "ic_check" : "ic_ban", r.on ? OK : BAD, 14));
        r.pillTv.setText(localized(r.on ? "sp_on" : "sp_off"));
        r.pillTv.setTextColor(Theme.fg(r.on ? OK : BAD));
    }

    /**
     * The average is taken over the home prices of available rows only. For example, available
     * rows at 1000 and 1500 plus an unavailable row at 900 give 1,250 followed by the currency
     * label.
     */
    private void refreshStats() {
        if (rates.isEmpty()) { stAll.setText("—"); stOn.setText("—"); stAvg.setText("—"); return; }
        int on = 0; double sum = 0;
        for (Rate r : rates) if (r.on) { on++; sum += r.home; }
        stAll.setText(String.valueOf(rates.size()));
        stOn.setText(String.valueOf(on));
        stAvg.setText(on > 0 ? String.format(Locale.US, "%,.0f", sum / on) + " " + localized("sp_da") : "—");
        // Chip counts depend on the same availability and dirty state, so they are repainted
        // whenever the stats change.
        paintChips();
    }

    private void refreshBar() {
        int n = dirtyCount();
        // The fade plays only on the transition from hidden to visible, not on every edit.
        if (n > 0 && saveBar.getVisibility() != VISIBLE) {
            saveBar.setVisibility(VISIBLE);
            UI.fadeIn(saveBar);
        } else if (n == 0) saveBar.setVisibility(GONE);
        // While a save is running the busy label stays; the label is refreshed from the count
        // again once saving is false.
        if (n > 0 && !saving)
            ShopUI.setLabel(saveBtn, String.format(Locale.US, localized("sp_save_all"), n));
    }

    // ==================== تعديل جماعي ====================
    private void bulkDialog() {
        // The scope is fixed at the moment the dialog opens; filter or search changes made
        // afterwards do not change which rows are edited.
        final ArrayList<Rate> vis = visible();
        if (vis.isEmpty()) { activity.toast(localized("sp_none")); return; }
        final Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout wrap = new FrameLayout(activity);
        // The dialog content is forced right-to-left whatever the device layout direction.
        wrap.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        wrap.setPadding(UI.dp(activity, 20), UI.dp(activity, 20), UI.dp(activity, 20), UI.dp(activity, 20));
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(UI.box(activity, 0xFFFFFFFF, 20));
        c.setPadding(UI.dp(activity, 20), UI.dp(activity, 20), UI.dp(activity, 20), UI.dp(activity, 16));

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Icons.image(activity, "ic_payments", BLUE, 20));
        TextView t = UI.text(activity, localized("sp_bulk_t"), 16, TEXT, true);
        t.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        head.addView(t);
        c.addView(head, UI.lp(activity, -1, -2, 0, 6));
        // النطاق: الصفوف الظاهرة لحظة فتح النافذة.
        c.addView(UI.start(UI.text(activity,
                String.format(Locale.US, localized("sp_bulk_scope"), vis.size()), 12, BLUE, true)),
                UI.lp(activity, -1, -2, 0, 2));
        c.addView(UI.start(UI.text(activity, localized("sp_bulk_hint"), 11, MUTED, false)),
                UI.lp(activity, -1, -2, 0, 12));

        final EditText eh = ShopUI.input(activity, localized("sp_home") + " (" + localized("sp_da") + ")",
                android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        final EditText ed = ShopUI.input(activity, localized("sp_desk") + " (" + localized("sp_da") + ")",
                android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout row2 = new LinearLayout(activity);
        row2.addView(eh, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, -2, 1f); l.setMarginStart(UI.dp(activity, 10));
        row2.addView(ed, l);
        c.addView(row2, UI.lp(activity, -1, -2, 0, 12));

        // إجراءات فورية تطبق على نطاق التصفية، وتُحفظ مع البقية لا دفعة مستقلة.
        LinearLayout quick = new LinearLayout(activity);
        TextView allOn = UI.center(UI.text(activity, localized("sp_bulk_on"), 12, OK, true));
        allOn.setBackground(UI.box(activity, OK_L, 12));
        allOn.setPadding(0, UI.dp(activity, 10), 0, UI.dp(activity, 10));
        TextView allOff = UI.center(UI.text(activity, localized("sp_bulk_off"), 12, BAD, true));
        allOff.setBackground(UI.box(activity, BAD_L, 12));
        allOff.setPadding(0, UI.dp(activity, 10), 0, UI.dp(activity, 10));
        UI.press(allOn); UI.press(allOff);
        allOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the scoped rows change, and they become dirty until saved with the rest.
                for (Rate r : vis) r.on = true;
                dlg.dismiss(); afterBulk();
            }
        });
        allOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (Rate r : vis) r.on = false;
                dlg.dismiss(); afterBulk();
            }
        });
        quick.addView(allOn, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams lo = new LinearLayout.LayoutParams(0, -2, 1f); lo.setMarginStart(UI.dp(activity, 10));
        quick.addView(allOff, lo);
        c.addView(quick, UI.lp(activity, -1, -2, 0, 16));

        LinearLayout foot = new LinearLayout(activity);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = UI.center(UI.text(activity, localized("sp_discard"), 13, MUTED, true));
        cancel.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 14, LINE, 1));
        cancel.setPadding(UI.dp(activity, 20), UI.dp(activity, 13), UI.dp(activity, 20), UI.dp(activity, 13));
        UI.press(cancel);
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dlg.dismiss(); } });
        foot.addView(cancel, new LinearLayout.LayoutParams(-2, -2));
        View apply = ShopUI.button(activity, "ic_check", localized("sp_bulk_apply"),
                UI.grad(activity, BLUE, BLUE_D, 14), -1);
        apply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A blank field leaves that price untouched: home "300" with desk blank sets every
                // scoped row's home price to 300 and keeps each desk price.
                String ah = eh.getText().toString().trim();
                String ad = ed.getText().toString().trim();
                for (Rate r : vis) {
                    if (ah.length() > 0) r.home = parse(ah);
                    if (ad.length() > 0) r.desk = parse(ad);
                }
                dlg.dismiss(); afterBulk();
            }
        });
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, -2, 1f); fp.setMarginStart(UI.dp(activity, 10));
        foot.addView(apply, fp);
        c.addView(foot, new LinearLayout.LayoutParams(-1, -2));

        wrap.addView(c, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        dlg.setContentView(wrap);
        Window w = dlg.getWindow();
        // The window can be null, hence the check. A transparent background lets the rounded card
        // show, full width keeps the side padding as margins, and resize mode keeps the fields
        // above the keyboard.
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            w.setDimAmount(0.55f);
            w.setLayout(-1, -2);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dlg.show();
    }

    /**
     * Rebuilds the rows so the price fields show the new values, then updates the save bar and the
     * stats.
     */
    private void afterBulk() { renderList(); refreshBar(); refreshStats(); }

}
