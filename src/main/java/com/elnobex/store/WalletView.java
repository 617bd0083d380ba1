/*
 * Builds the wallet screen from native views and keeps it in sync with the wallet endpoint. The
 * constructor stacks a header and a pull-to-refresh scroll area holding the hero card, the stats
 * row, the period filter chips, the history header and the list box, then renders an empty list
 * and starts the first load. `load` fills `balance`, `pending` and `all` and then calls
 * `showBalance` and `renderList`. The filter chips change `period` and re-render from `all`
 * without reloading. The eye toggle flips `hidden`, which masks the hero figures. `renderList` and
 * `showBalance` read the text views the builder methods create, so those builders must run first.
 */
package com.elnobex.store;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wallet screen built with native views. On open the balance counts up from 0 to the real credit
 * (900ms); the eye toggle in the hero hides it. Pull-to-refresh reloads the wallet.
 */
public final class WalletView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {

    private static final int PAGE = 0xFFF0FDF4;

    private final MainActivity activity;
    private final LinearLayout content;
    private final PullRefresh pullRefresh;
    private final LinearLayout listBox;
    /**
     * Every item from the last successful load, in server order. It is cleared and refilled on
     * each load, filtered by `period` in `renderList`, and summed unfiltered by `totalDeposits`.
     */
    private final ArrayList<Tx> all = new ArrayList<>();
    /**
     * Stays true until `showBalance` runs while not hidden, so the count-up plays at most once per
     * view instance, and later loads set the text directly.
     */
    private boolean firstShow = true;
    /**
     * Assigned by `hero`, `statsRow` and `sectionHeader` during construction; `showBalance` and
     * `renderList` dereference them without null checks.
     */
    private TextView balanceTv, depTv, spendTv, countTv, totalInTv;
    private LinearLayout filters;
    /**
     * Holds one of the chip tags "day", "week", "month" or "all"; `inPeriod` treats any key other
     * than "all" or "day" that is not "week" as a 30-day window.
     */
    private String period = "all";
    private double balance;
    /**
     * Any value of 0 or more, including exactly 0, makes `renderList` show the pending banner.
     */
    private double pending = -1;
    /**
     * Masks only the hero balance and hero deposit total; the stats row and list rows still show
     * their amounts.
     */
    private boolean hidden;
    /**
     * Blocks overlapping requests; both the success and failure callbacks reset it, so a pull
     * during a load is ended by the request already in flight.
     */
    private boolean loading;

    /**
     * One history entry. `time` holds epoch milliseconds parsed from `date`, or 0 when the date
     * can't be parsed.
     */
    private static final class Tx {
        String type, title, date;
        double amount;
        long time;
        /**
         * Only the exact type "deposit" counts; every other type is treated as spending in the
         * totals and rows.
         */
        boolean deposit() { return "deposit".equals(type); }
    }

    public WalletView(MainActivity act) {
        super(act);
        activity = act;
        setBackgroundColor(Theme.bg(PAGE));

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        // Here -1 and -2 are the Android MATCH_PARENT and WRAP_CONTENT values, a convention used
        // throughout this class.
        addView(root, new LayoutParams(-1, -1));

        root.addView(ShopUI.header(act, "محفظتي", new Runnable() {
            @Override public void run() { onBack(); }
        }, null), new LinearLayout.LayoutParams(-1, -2));

        FrameLayout pullBox = new FrameLayout(act);
        // Zero height with weight 1 makes the pull area take all the height left below the header.
        root.addView(pullBox, new LinearLayout.LayoutParams(-1, 0, 1));

        ScrollView scroll = new ScrollView(act);
        // Lets short content stretch to the scroll view's full height.
        scroll.setFillViewport(true);
        content = new LinearLayout(act);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(UI.dp(act, 16), UI.dp(act, 16), UI.dp(act, 16), UI.dp(act, 28));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // The refresh callback only calls `load`; the spinner is stopped by `pullRefresh.done()`
        // in either result callback.
        pullRefresh = new PullRefresh(act, scroll, scroll, new Runnable() {
            @Override public void run() { load(); }
        });
        pullBox.addView(pullRefresh, new FrameLayout.LayoutParams(-1, -1));

        content.addView(hero(), UI.lp(act, -1, -2, 0, 14));
        content.addView(statsRow(), UI.lp(act, -1, -2, 0, 14));
        content.addView(filterBar(), UI.lp(act, -1, -2, 0, 14));
        content.addView(sectionHeader(), UI.lp(act, -1, -2, 0, 10));
        listBox = new LinearLayout(act);
        listBox.setOrientation(LinearLayout.VERTICAL);
        content.addView(listBox, new LinearLayout.LayoutParams(-1, -2));

        // This must come after the builder calls above, since `renderList` styles the chips and
        // writes to `totalInTv`, `depTv`, `spendTv` and `countTv`.
        renderList(); // empty state right away, before data arrives
        load();
    }

    /**
     * Returning true reports the back press as handled after the activity's wallet back step runs.
     */
    @Override public boolean onBack() { activity.backWallet(); return true; }
    @Override public Runnable origin() {
        // Reads `walletBack` when `origin` is called, so the returned runnable reopens the wallet
        // with that back action even if the field changes later.
        final Runnable walletBack = activity.walletBack;
        return new Runnable() {
            @Override public void run() { activity.showWallet(walletBack); }
        };
    }

    private void load() {
        if (loading) return;
        loading = true;
        // The network call runs as the `Bg` job, and its outcome arrives through exactly one of
        // the `ok` or `fail` callbacks below.
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception { return Net.get("/api/n/wallet"); }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject d) {
                loading = false;
                pullRefresh.done();
                // A missing or non-numeric balance becomes 0.
                balance = d.optDouble("balance", 0);
                // -1 when there is no pending deposit request
                pending = (d.isNull("pending") ? -1 : d.optDouble("pending", -1));
                // Clearing first makes each load replace the history rather than append to it.
                all.clear();
                JSONArray arr = d.optJSONArray("items");
                // The pattern covers only the first 19 characters, so anything after the seconds,
                // such as fractions or a zone, is cut off. Parsing uses the device's default time
                // zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject it = arr.optJSONObject(i);
                        // Array entries that are not objects are skipped.
                        if (it == null) continue;
                        Tx t = new Tx();
                        t.type = it.optString("type");
                        t.title = it.optString("title");
                        t.amount = it.optDouble("amount", 0);
                        // A null date becomes "", which makes the substring below throw, so that
                        // item gets time 0.
                        t.date = it.isNull("date") ? "" : it.optString("date");
                        try {
                            // A date shorter than 19 characters throws on substring, and a
                            // malformed one throws on parse; both fall to time 0. Such items then
                            // pass only the "all" filter.
                            t.time = sdf.parse(t.date.substring(0, 19)).getTime();
                        } catch (Exception e) { t.time = 0; }
                        all.add(t);
                    }
                }
                showBalance();
                renderList();
            }
        }, new Bg.Fail() {
            @Override public void fail(String msg) {
                loading = false;
                pullRefresh.done();
                // On failure the previous balance and history stay on screen.
                activity.toast(msg);
            }
        });
    }

    // Whole-number amount with thousands separators.
    private static String num(double v) { return String.format(Locale.US, "%,.0f", v); }

    // count-up 0 → balance over 900ms on first reveal
    private void showBalance() {
        // Returning here leaves `firstShow` set, so if the balance is hidden when data first
        // arrives, the count-up plays on the first reveal instead.
        if (hidden) { balanceTv.setText("••••"); return; }
        if (!firstShow) { balanceTv.setText(num(balance)); return; }
        firstShow = false;
        ValueAnimator va = ValueAnimator.ofFloat(0f, (float) balance);
        va.setDuration(900);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                // Each frame is rounded by `num`; for example an animated 1234.6 shows as "1,235".
                // The hidden check stops frames from overwriting the mask if the user hides the
                // balance during the animation.
                if (!hidden) balanceTv.setText(num((Float) a.getAnimatedValue()));
            }
        });
        va.start();
    }

    /* ---------------- header ---------------- */
    private View title() {
        LinearLayout t = new LinearLayout(activity);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.addView(UI.text(activity, "محفظتي", 20, 0xFF065F46, true), new LinearLayout.LayoutParams(0, -2, 1));
        return t;
    }

    /* ---------------- hero ---------------- */
    private View hero() {
        LinearLayout hero = new LinearLayout(activity);
        hero.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable hg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Theme.bg(0xFF6366F1), Theme.bg(0xFF4F46E5), Theme.bg(0xFF4338CA)});
        hg.setCornerRadius(UI.dp(activity, 28));
        hero.setBackground(hg);
        hero.setElevation(UI.dp(activity, 8));
        hero.setPadding(UI.dp(activity, 22), UI.dp(activity, 22), UI.dp(activity, 22), UI.dp(activity, 20));

        // top row: accent bar · label · eye
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        View bar = new View(activity);
        bar.setBackground(UI.grad(activity, 0xFFF59E0B, 0xFFD97706, 6));
        top.addView(bar, UI.lp(activity, 38, 28));
        TextView label = UI.text(activity, "خدماتي", 13, 0xB3FFFFFF, true);
        label.setGravity(Gravity.CENTER);
        top.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout eye = new FrameLayout(activity);
        eye.setBackground(UI.oval(0x26FFFFFF));
        final ImageView eyeIco = Icons.image(activity, "ic_eye", 0xFFFFFFFF, 16);
        eye.addView(eyeIco, new FrameLayout.LayoutParams(UI.dp(activity, 16), UI.dp(activity, 16), Gravity.CENTER));
        eye.setContentDescription("إخفاء الرصيد");
        eye.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Flips the mask, swaps the icon, and reruns `showBalance`. It then rewrites the
                // hero total with the same expression `renderList` uses, so both paths agree.
                hidden = !hidden;
                eyeIco.setImageDrawable(Icons.get(activity, hidden ? "ic_eye_off" : "ic_eye", 0xFFFFFFFF, 16));
                showBalance();
                // The dash means no items were loaded at all; when items exist but none are
                // deposits, it shows "0" with the suffix.
                totalInTv.setText(hidden ? "••••" : (all.isEmpty() ? "—" : (num(totalDeposits()) + " دج")));
            }
        });
        top.addView(eye, UI.lp(activity, 32, 32));
        hero.addView(top, UI.lp(activity, -1, -2, 0, 18));

        // body: label · balance · CTA + totals
        TextView heroLabel = UI.text(activity, "رصيدك الحالي", 13, 0xA6FFFFFF, true);
        heroLabel.setGravity(Gravity.CENTER);
        hero.addView(heroLabel, UI.lp(activity, -1, -2, 0, 6));

        LinearLayout balRow = new LinearLayout(activity);
        balRow.setGravity(Gravity.CENTER);
        // Starts at "0" so the count-up begins from the value already on screen.
        balanceTv = UI.text(activity, num(0), 42, 0xFFFFFFFF, true);
        balanceTv.setShadowLayer(UI.dp(activity, 12), 0, 0, 0x9910B981);
        // Forcing left-to-right keeps the digits and separators in order inside the right-to-left
        // layout.
        balanceTv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        balRow.addView(balanceTv);
        TextView cur = UI.text(activity, "دج", 18, 0xB3FFFFFF, true);
        cur.setPaddingRelative(UI.dp(activity, 8), UI.dp(activity, 10), 0, 0);
        balRow.addView(cur);
        hero.addView(balRow, UI.lp(activity, -1, -2, 0, 20));

        LinearLayout ft = new LinearLayout(activity);
        ft.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout cta = new LinearLayout(activity);
        cta.setGravity(Gravity.CENTER);
        cta.setPadding(UI.dp(activity, 20), UI.dp(activity, 10), UI.dp(activity, 20), UI.dp(activity, 10));
        UI.tap(cta, UI.boxStroke(activity, 0x26FFFFFF, 25, 0x40FFFFFF, 1),
                UI.box(activity, 0xFF000000, 25));
        cta.addView(Icons.image(activity, "ic_add_circle", 0xFFFFFFFF, 18));
        TextView ctaTxt = UI.text(activity, "شحن الرصيد", 14, 0xFFFFFFFF, true);
        ctaTxt.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        cta.addView(ctaTxt);
        cta.setOnClickListener(new View.OnClickListener() {
            // Opens the deposit section through the activity.
            @Override public void onClick(View v) { activity.openSection("deposit"); }
        });
        UI.press(cta);
        ft.addView(cta);
        // A weight-1 spacer pushes the totals column to the far end of the row.
        ft.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1)); // gap
        LinearLayout kt = new LinearLayout(activity);
        kt.setOrientation(LinearLayout.VERTICAL);
        kt.addView(UI.text(activity, "إجمالي الشحن", 10, 0x80FFFFFF, true));
        totalInTv = UI.text(activity, "—", 13, 0xE6FFFFFF, true);
        kt.addView(totalInTv);
        ft.addView(kt);
        hero.addView(ft);
        return hero;
    }

    /**
     * Sums deposit amounts across every loaded item and ignores `period`, unlike the
     * period-filtered figure in the stats row.
     */
    private double totalDeposits() {
        double s = 0;
        for (Tx t : all) if (t.deposit()) s += t.amount;
        return s;
    }

    /* ---------------- stats row ---------------- */
    private View statsRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // These placeholders are replaced by the first `renderList` call in the constructor.
        depTv = UI.text(activity, "0 دج", 15, 0xFF0F172A, true);
        spendTv = UI.text(activity, "0 دج", 15, 0xFF0F172A, true);
        row.addView(statCard("ic_add_circle", 0xFFD1FAE5, 0xFF065F46, depTv, "إجمالي الشحن"),
                new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(new View(activity), UI.lp(activity, 10, 1)); // gap
        row.addView(statCard("ic_basket", 0xFFFEE2E2, 0xFFDC2626, spendTv, "إجمالي الإنفاق"),
                new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /**
     * Builds one stats tile. The value view is passed in so the caller keeps a reference to it for
     * later updates.
     */
    private View statCard(String iconName, int iconBg, int iconColor, TextView value, String labelTxt) {
        LinearLayout st = new LinearLayout(activity);
        st.setGravity(Gravity.CENTER_VERTICAL);
        st.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 18, 0x2610B981, 1));
        st.setElevation(UI.dp(activity, 1));
        st.setPadding(UI.dp(activity, 12), UI.dp(activity, 12), UI.dp(activity, 12), UI.dp(activity, 12));
        FrameLayout ib = new FrameLayout(activity);
        ib.setBackground(UI.box(activity, iconBg, 12));
        ib.addView(Icons.image(activity, iconName, iconColor, 18), new FrameLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18), Gravity.CENTER));
        st.addView(ib, UI.lp(activity, 38, 38));
        LinearLayout tx = new LinearLayout(activity);
        tx.setOrientation(LinearLayout.VERTICAL);
        tx.setPaddingRelative(UI.dp(activity, 10), 0, 0, 0);
        tx.addView(value);
        tx.addView(UI.text(activity, labelTxt, 10, 0xFF9CA3AF, true));
        st.addView(tx, new LinearLayout.LayoutParams(0, -2, 1));
        return st;
    }

    /* ---------------- filter bar ---------------- */
    private View filterBar() {
        // Every child added here must be a TextView, because `renderList` casts each child of
        // `filters`.
        filters = new LinearLayout(activity);
        filters.setOrientation(LinearLayout.HORIZONTAL);
        filters.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 16, 0x2610B981, 1));
        filters.setPadding(UI.dp(activity, 4), UI.dp(activity, 4), UI.dp(activity, 4), UI.dp(activity, 4));
        String[][] defs = {{"day", "اليوم"}, {"week", "الأسبوع"}, {"month", "الشهر"}, {"all", "الكل"}};
        for (String[] d : defs) {
            final String key = d[0];
            TextView chip = UI.text(activity, d[1], 12, 0xFF6B7280, true);
            chip.setGravity(Gravity.CENTER);
            // The tag is what `renderList` compares against `period` to highlight the active chip.
            chip.setTag(key);
            chip.setPadding(0, UI.dp(activity, 9), 0, UI.dp(activity, 9));
            chip.setOnClickListener(new View.OnClickListener() {
                // Changing the filter only re-renders from the loaded items; it never triggers a
                // network request.
                @Override public void onClick(View v) { period = key; renderList(); }
            });
            filters.addView(chip, new LinearLayout.LayoutParams(0, -2, 1));
        }
        return filters;
    }

    /* ---------------- section header ---------------- */
    private View sectionHeader() {
        LinearLayout sh = new LinearLayout(activity);
        sh.setGravity(Gravity.CENTER_VERTICAL);
        sh.addView(Icons.image(activity, "ic_clock", 0xFF10B981, 14));
        TextView shTitle = UI.text(activity, "سجل العمليات", 15, 0xFF0D1117, true);
        shTitle.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        sh.addView(shTitle, new LinearLayout.LayoutParams(0, -2, 1));
        countTv = UI.text(activity, "0 عملية", 11, 0xFF065F46, true);
        countTv.setBackground(UI.box(activity, 0xFFD1FAE5, 20));
        countTv.setPadding(UI.dp(activity, 10), UI.dp(activity, 3), UI.dp(activity, 10), UI.dp(activity, 3));
        sh.addView(countTv);
        return sh;
    }

    /* ---------------- list ---------------- */
    private boolean inPeriod(Tx t) {
        // "all" also admits items whose time is 0 because their date could not be parsed.
        if ("all".equals(period)) return true;
        Calendar c = Calendar.getInstance();
        // "day" cuts off at local midnight today; for example, at 15:00 it keeps items from 00:00
        // onward. "week" and "month" subtract 7 or 30 days from the current moment, and `Calendar`
        // handles year rollover. Items dated in the future pass every filter.
        if ("day".equals(period)) { c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); }
        else c.add(Calendar.DAY_OF_YEAR, "week".equals(period) ? -7 : -30);
        return t.time >= c.getTimeInMillis();
    }

    private void renderList() {
        for (int i = 0; i < filters.getChildCount(); i++) {
            TextView c = (TextView) filters.getChildAt(i);
            boolean on = period.equals(c.getTag());
            c.setTextColor(Theme.fg(on ? 0xFFFFFFFF : 0xFF6B7280));
            c.setBackground(on ? UI.grad(activity, 0xFF10B981, 0xFF059669, 12) : null);
        }
        // Recomputed on every render so the hero total follows each reload.
        totalInTv.setText(hidden ? "••••" : (all.isEmpty() ? "—" : (num(totalDeposits()) + " دج")));
        // Clearing first stops rows from piling up across renders.
        listBox.removeAllViews();

        int count = 0; double din = 0, out = 0;
        // The banner appears for every period and is not counted, so the empty state can still
        // show below it.
        if (pending >= 0) listBox.addView(pendingBanner(), UI.lp(activity, -1, -2, 0, 10));
        for (Tx t: all) {
            if (!inPeriod(t)) continue;
            count++;
            // Amounts are added exactly as the server sent them; each non-deposit item adds to the
            // spending total.
            if (t.deposit()) din += t.amount; else out += t.amount;
            listBox.addView(row(t), UI.lp(activity, -1, -2, 0, 8));
        }
        depTv.setText(num(din) + " دج");
        spendTv.setText(num(out) + " دج");
        countTv.setText(count + " عملية");

        // The empty state is shown when no item matches the current period.
        if (count == 0) {
            LinearLayout es = new LinearLayout(activity);
            es.setOrientation(LinearLayout.VERTICAL);
            es.setGravity(Gravity.CENTER);
            es.setPadding(0, UI.dp(activity, 30), 0, UI.dp(activity, 30));
            es.addView(Icons.image(activity, "ic_wallet", 0xFFA7F3D0, 44));
            TextView et = UI.text(activity, "لا توجد عمليات", 14, 0xFF9CA3AF, true);
            es.addView(et, UI.lp(activity, -2, -2, 8, 0));
            listBox.addView(es, new LinearLayout.LayoutParams(-1, -2));
        }
        UI.fadeIn(listBox);
    }

    // pending deposit request — tap opens the pending deposits
    private View pendingBanner() {
        LinearLayout pb = new LinearLayout(activity);
        pb.setGravity(Gravity.CENTER_VERTICAL);
        pb.setBackground(UI.boxStroke(activity, 0xFFFFFBEB, 14, 0xFFFDE68A, 1));
        pb.setPadding(UI.dp(activity, 12), UI.dp(activity, 10), UI.dp(activity, 12), UI.dp(activity, 10));
        pb.addView(Icons.image(activity, "ic_clock", 0xFFD97706, 18));
        // The pending amount is formatted with `num`, so it is rounded to a whole number with
        // separators.
        TextView pt = UI.text(activity, "طلب شحن بقيمة " + num(pending) + " دج قيد المراجعة", 12, 0xFF92400E, true);
        pt.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        pb.addView(pt, new LinearLayout.LayoutParams(0, -2, 1));
        pb.addView(Icons.image(activity, "ic_chevron_left", 0xFFD97706, 18));
        pb.setOnClickListener(new View.OnClickListener() {
            // Passes the activity's current location so the pending deposits screen can return
            // here.
            @Override public void onClick(View v) { activity.showPendingDeposits(activity.here()); }
        });
        UI.press(pb);
        return pb;
    }

    /**
     * Builds one history row: a colored accent bar, a type icon, the title with an optional badge,
     * the time, and a signed amount.
     */
    private View row(final Tx t) {
        boolean dep = t.deposit();
        int tone = dep ? 0xFF10B981 : 0xFFEF4444;
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 16, 0x1A10B981, 1));
        r.setElevation(UI.dp(activity, 1));

        View accent = new View(activity);
        accent.setBackground(UI.box(activity, tone, 2));
        r.addView(accent, UI.lp(activity, 4, 40));

        FrameLayout ib = new FrameLayout(activity);
        ib.setBackground(UI.box(activity, dep ? 0xFFD1FAE5 : 0xFFFEE2E2, 13));
        ib.addView(Icons.image(activity, dep ? "ic_add_circle" : "ic_basket", dep ? 0xFF065F46 : 0xFFDC2626, 18),
                new FrameLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18), Gravity.CENTER));
        LinearLayout.LayoutParams iblp = UI.lp(activity, 40, 40);
        iblp.setMarginStart(UI.dp(activity, 10));
        r.addView(ib, iblp);

        LinearLayout tt = new LinearLayout(activity);
        tt.setOrientation(LinearLayout.VERTICAL);
        tt.setPaddingRelative(UI.dp(activity, 10), UI.dp(activity, 12), UI.dp(activity, 8), UI.dp(activity, 12));
        LinearLayout tl = new LinearLayout(activity);
        tl.setGravity(Gravity.CENTER_VERTICAL);
        tl.addView(UI.text(activity, t.title, 13, 0xFF0D1117, true));
        // Only deposits get the badge.
        if (dep) {
            TextView badge = UI.text(activity, "مؤكد", 9, 0xFF065F46, true);
            badge.setBackground(UI.box(activity, 0xFFD1FAE5, 10));
            badge.setPadding(UI.dp(activity, 6), UI.dp(activity, 1), UI.dp(activity, 6), UI.dp(activity, 1));
            LinearLayout.LayoutParams bp = UI.lp(activity, -2, -2);
            bp.setMarginStart(UI.dp(activity, 6));
            tl.addView(badge, bp);
        }
        tt.addView(tl);
        String clock = ChatsView.clock(t.date);
        // Falls back to the raw date string whenever `ChatsView.clock` returns an empty result.
        TextView dateTv = UI.text(activity, clock.length() == 0 ? t.date : clock, 11, 0xFF9CA3AF, false);
        tt.addView(dateTv, UI.lp(activity, -2, -2, 2, 0));
        r.addView(tt, new LinearLayout.LayoutParams(0, -2, 1));

        // The sign comes from the type, not the value; for example, a deposit of 1500 shows as
        // "+1,500" followed by the currency suffix.
        TextView amt = UI.text(activity, (dep ? "+" : "-") + num(t.amount) + " دج", 14, tone, true);
        // Left-to-right keeps the sign in front of the number inside the right-to-left layout.
        amt.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        amt.setPadding(UI.dp(activity, 4), 0, UI.dp(activity, 12), 0);
        r.addView(amt);
        return r;
    }

}
