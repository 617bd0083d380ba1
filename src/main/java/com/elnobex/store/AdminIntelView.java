/*
 * Builds the admin system-status screen from one JSON report fetched from BASE and rebuilds the
 * whole list each time a report arrives. The report's low_space flag and its db_backup and
 * img_backup objects set the colour and text of the top card. Each backup card gets a freshness
 * badge and meter based on its age, and each large file gets a card whose meter is scaled against
 * the largest file. The delete, rename, sync and export actions go through post, and a replacement
 * upload goes through pickReplacement and then onPicked. All of them share the acting flag, so
 * only one runs at a time, and each reloads the report when it succeeds.
 */
package com.elnobex.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * لوحة النظام الذكي للأدمن: حالة عامة للنظام، بطاقات النسخ الاحتياطي مع شارة حداثة
 * (حتى 26 س حديثة / حتى 72 س قديمة نوعاً ما / أقدم من ذلك قديمة جداً)، وقائمة أكبر
 * الملفات (3MB فأكثر) مع إجراءات إعادة التسمية والاستبدال والحذف، وزر تنزيل نسخة SQL.
 */
public final class AdminIntelView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {
    /**
     * Prefix for every endpoint used here: a plain GET for the report, plus the /sync, /export,
     * /db, /delete, /rename and /replace sub-paths.
     */
    private static final String BASE = "/api/n/admin/intel";
    // رمز طلب اختيار ملف الاستبدال
    static final int REQ_REPLACE = 7440;
    // أقصى حجم لملف الاستبدال (25MB)
    private static final long MAX_REPLACE = 25L * 1024L * 1024L;

    /**
     * Host activity; used to create views, show toasts, open other admin screens and start the
     * file chooser.
     */
    private final MainActivity activity;
    /**
     * Optional action for leaving this screen; when it is null, onBack falls back to the home
     * screen.
     */
    private final Runnable back;
    /**
     * Holds every piece of report content; render and error clear it before adding new children.
     */
    private final LinearLayout list;
    /**
     * Wraps the scroll view, and reload is its refresh action; done() is called on both the
     * success and the failure path so the indicator always stops.
     */
    private final PullRefresh ptr;
    private final ScrollView sv;
    /**
     * True while a post or replacement upload is running; post, syncPost and onPicked return early
     * while it is set, so a second tap cannot start a parallel request.
     */
    private boolean acting;
    /**
     * Full server path of the file chosen for replacement, stored before the chooser opens so
     * onPicked knows which file the picked content replaces.
     */
    private String replacing;

    // ── لوحة الألوان ──
    private static final int BORDER = 0xFFE8ECF4, INK = 0xFF0F172A, SOFT = 0xFF64748B, LIGHT = 0xFF94A3B8;
    private static final int SURFACE = 0xFFFFFFFF;
    private static final int GREEN = 0xFF10B981, GREEN_L = 0xFFECFDF5;
    private static final int AMBER = 0xFFD97706, AMBER_L = 0xFFFFFBEB;
    private static final int RED = 0xFFEF4444, RED_L = 0xFFFEF2F2;
    private static final int BLUE = 0xFF2563EB, BLUE_L = 0xFFEEF2FF;
    private static final int INDIGO = 0xFF4F46E5, VIOLET2 = 0xFF7C3AED;

    /**
     * Backup age thresholds in hours: up to 26 counts as fresh and up to 72 as somewhat old.
     * STALE_H is also the full scale of the backup meter and the age limit in health.
     */
    private static final double FRESH_H = 26, STALE_H = 72;

    /**
     * Layout runs top to bottom: a 62dp header, a 1px divider, then the pull-to-refresh area with
     * weight 1 so it takes all remaining height, then the bottom dock.
     */
    public AdminIntelView(MainActivity activity, Runnable back) {
        super(activity);
        this.activity = activity;
        this.back = back;
        setBackgroundColor(Theme.bg(0xFFF4F6FB));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        root.addView(header(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(activity, 62)));
        View dv = new View(activity); dv.setBackgroundColor(Theme.bg(BORDER));
        root.addView(dv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        sv = new ScrollView(activity);
        sv.setVerticalScrollBarEnabled(false);
        sv.setFillViewport(true);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(UI.dp(activity, 14), UI.dp(activity, 12), UI.dp(activity, 14), UI.dp(activity, 40));
        sv.addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ptr = new PullRefresh(activity, sv, sv, () -> reload());
        root.addView(ptr, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(bottomNav(), ShopUI.navParams(activity));

        // A four-row skeleton stands in until the first reload replaces it, because both render
        // and error call removeAllViews.
        list.addView(UI.skeleton(activity, 4));
        reload();
    }

    /**
     * Returns true in both branches, so the back press is always reported as handled here.
     */
    @Override public boolean onBack() {
        if (back != null) back.run(); else activity.showHome();
        return true;
    }

    /**
     * Copies back into a local so the returned Runnable reopens this screen with the same back
     * action; screens opened from the dock receive it so they can return here.
     */
    @Override public Runnable origin() { final Runnable b = back; return () -> activity.showAdminIntel(b); }

    // ══════════════════════════════════════════
    // رأسٌ نحيف
    // ══════════════════════════════════════════
    private View header() {
        // Holds three equal parts: a 40dp back button, a centred title that takes the remaining
        // width, and an empty 40dp view on the far side that balances the button so the title
        // stays centred.
        LinearLayout h = new LinearLayout(activity);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setBackgroundColor(Theme.bg(SURFACE));
        h.setPadding(UI.dp(activity, 14), 0, UI.dp(activity, 14), 0);
        h.addView(round("ic_chevron_left", true, this::onBack, "رجوع"),
            new LinearLayout.LayoutParams(UI.dp(activity, 40), UI.dp(activity, 40)));
        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER);
        FrameLayout badge = new FrameLayout(activity);
        badge.setBackground(UI.grad(activity, INDIGO, VIOLET2, 10));
        FrameLayout.LayoutParams bk = new FrameLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18), Gravity.CENTER);
        badge.addView(Icons.image(activity, "ic_chip", 0xFFFFFFFF, 18), bk);
        title.addView(badge, new LinearLayout.LayoutParams(UI.dp(activity, 30), UI.dp(activity, 30)));
        TextView tt = UI.text(activity, "النظام الذكي", 17, INK, true);
        tt.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        title.addView(tt);
        h.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        h.addView(new View(activity), new LinearLayout.LayoutParams(UI.dp(activity, 40), UI.dp(activity, 40)));
        return h;
    }

    /**
     * Circular bordered icon button; mirror is passed to the icon holder, and cd becomes the
     * accessibility description.
     */
    private View round(String icon, boolean mirror, Runnable go, String cd) {
        FrameLayout b = new FrameLayout(activity);
        b.setBackground(UI.boxStroke(activity, 0xFFF4F6FB, 20, BORDER, 1));
        DevicesView.ImageViewHolder.add(b, activity, icon, 0xFF1E293B, 20, mirror);
        b.setContentDescription(cd);
        b.setOnClickListener(v -> go.run());
        UI.press(b);
        return b;
    }

    // ══════════════════════════════════════════
    // شريط سفلي (إجراءات + تصدير في الوسط)
    // ══════════════════════════════════════════
    private View bottomNav() {
        // The dock is 88dp tall while the bar is 62dp and pinned to the bottom; clipChildren is
        // off so the round export button can rise above the bar without being cut.
        FrameLayout dock = new FrameLayout(activity);
        dock.setClipChildren(false);
        dock.setMinimumHeight(UI.dp(activity, 88));
        View bar = new View(activity);
        bar.setBackgroundColor(Theme.bg(0xFAFFFFFF));
        bar.setElevation(UI.dp(activity, 8));
        dock.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(activity, 62), Gravity.BOTTOM));

        // Elevation 9 puts the icon row above the bar at 8, so the items are not drawn under the
        // bar's shadow.
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        row.setElevation(UI.dp(activity, 9));
        row.addView(navItem("ic_lock", 0xFF6C757D, "الصلاحيات", v -> activity.showAdminRoles(origin(), "team")),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        // Each dock item opens a popup menu; icons, colours, labels and actions are parallel
        // arrays, and menu reads them by the same index.
        row.addView(navItem("ic_refresh", 0xFF1976D2, "مزامنة", v -> menu(v,
                new String[]{"ic_apps", "ic_ban", "ic_folder"},
                new int[]{0xFF4F46E5, 0xFFEF4444, 0xFFF43F5E},
                new String[]{"تحديث الأعمدة", "تحديث التوفر", "فحص المعرفات"},
                new Runnable[]{() -> syncPost("/sync/columns", "⏳ جارٍ تحديث الأعمدة…"),
                    () -> syncPost("/sync/availability", "⏳ جارٍ تحديث التوفر…"),
                    () -> activity.showAdminSys(origin(), "ids")})),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        // Empty third slot keeps the centre column free for the export circle that sits above it.
        row.addView(new View(activity), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)); // مكان الدائرة
        row.addView(navItem("ic_clipboard", 0xFF10B981, "الطلبات", v -> menu(v,
                new String[]{"ic_arrow_up", "ic_wallet", "ic_verified"},
                new int[]{0xFF10B981, 0xFF64748B, 0xFFD97706},
                new String[]{"طلبات الترقية", "طلبات الإيداع", "توثيق الحسابات"},
                new Runnable[]{() -> activity.showAdminUpgrades(origin(), "req"),
                    () -> activity.showDeposits(origin()),
                    () -> activity.showAdminSys(origin(), "verify")})),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        row.addView(navItem("ic_build", 0xFFED8936, "النظام", v -> menu(v,
                new String[]{"ic_image", "ic_folder"},
                new int[]{0xFF4F46E5, 0xFF4F46E5},
                new String[]{"صور النظام", "النسخ الاحتياطي"},
                new Runnable[]{() -> activity.showAdminSys(origin(), "images"),
                    () -> activity.showAdminSys(origin(), "backup")})),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        dock.addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UI.dp(activity, 62), Gravity.BOTTOM));

        // Round gradient button with a 4dp white ring; elevation 14 lifts it above both the bar
        // and the row.
        FrameLayout export = new FrameLayout(activity);
        GradientDrawable eg = UI.gradOval(0xFF1E293B, 0xFF4F46E5);
        eg.setStroke(UI.dp(activity, 4), Theme.bg(0xFFFFFFFF));
        UI.tap(export, eg, UI.oval(0xFF000000));
        export.setElevation(UI.dp(activity, 14));
        export.addView(Icons.image(activity, "ic_open", 0xFFFFFFFF, 24),
            new FrameLayout.LayoutParams(UI.dp(activity, 24), UI.dp(activity, 24), Gravity.CENTER));
        export.setContentDescription("تصدير لـ Google Sheets");
        export.setOnClickListener(v -> menu(v, new String[]{"ic_f_sheet"}, new int[]{0xFF1D6F42},
            new String[]{"تصدير لـ Google Sheets"},
            new Runnable[]{() -> syncPost("/export", "⏳ جارٍ التصدير إلى Google Sheets…")}));
        // A 56dp circle placed 4dp from the top of the 88dp dock, so it overlaps the top edge of
        // the 62dp bar.
        FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(UI.dp(activity, 56), UI.dp(activity, 56), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        ep.topMargin = UI.dp(activity, 4);
        dock.addView(export, ep);
        return dock;
    }

    /**
     * Vertical icon-over-label cell with a pressed background; the caller's listener opens the
     * menu anchored to this view.
     */
    private View navItem(String icon, int color, String label, OnClickListener go) {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        UI.tap(c, null, UI.box(activity, 0xFF000000, 12));
        c.addView(Icons.image(activity, icon, color, 22));
        TextView tv = UI.text(activity, label, 10, 0xFF475569, true);
        tv.setGravity(Gravity.CENTER);
        c.addView(tv, UI.lp(activity, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2, 0));
        c.setOnClickListener(go);
        return c;
    }

    /** قائمة عائمة تظهر فوق الزر */
    private void menu(View anchor, String[] icons, int[] colors, String[] labels, Runnable[] actions) {
        // Popup width is fixed at 210dp; focusable is true, so the popup takes focus and touch
        // while it is shown.
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(UI.boxStroke(activity, SURFACE, 16, BORDER, 1));
        col.setPadding(UI.dp(activity, 6), UI.dp(activity, 6), UI.dp(activity, 6), UI.dp(activity, 6));
        PopupWindow pw = new PopupWindow(col, UI.dp(activity, 210),
            LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // Uses labels.length for the item count, so icons, colors and actions must have at least
        // as many entries.
        for (int i = 0; i < labels.length; i++) {
            final Runnable go = actions[i];
            LinearLayout it = new LinearLayout(activity);
            it.setGravity(Gravity.CENTER_VERTICAL);
            it.setPadding(UI.dp(activity, 12), UI.dp(activity, 12), UI.dp(activity, 12), UI.dp(activity, 12));
            it.addView(Icons.image(activity, icons[i], colors[i], 18),
                new LinearLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18)));
            TextView tv = UI.start(UI.text(activity, labels[i], 13, INK, true));
            tv.setPaddingRelative(UI.dp(activity, 10), 0, 0, 0);
            it.addView(tv);
            // Dismisses the popup before running the action, so a screen change or dialog opens
            // with the menu already closed.
            it.setOnClickListener(v -> { pw.dismiss(); go.run(); });
            UI.press(it);
            col.addView(it);
        }
        pw.setOutsideTouchable(true);
        // A transparent background drawable is set together with outside-touchable, so a tap
        // outside the popup closes it.
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.setElevation(UI.dp(activity, 12));
        // Measuring with UNSPECIFIED specs gives the content height before the popup is shown,
        // which the vertical offset below needs.
        col.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Centres the menu over the anchor and lifts it above it: the x offset is (anchor width −
        // 210dp) / 2, so an 80dp anchor gives −65dp, and the y offset moves up by the anchor
        // height, the menu height and a 4dp gap.
        pw.showAsDropDown(anchor, (anchor.getWidth() - UI.dp(activity, 210)) / 2,
            -(anchor.getHeight() + col.getMeasuredHeight() + UI.dp(activity, 4)));
    }

    // ══════════════════════════════════════════
    // البيانات
    // ══════════════════════════════════════════
    private void reload() {
        // Fetches the report through Bg.go; ShopUI.ok decides success, and a failed response shows
        // its "message" field or a default text.
        Bg.go(activity, () -> Net.getLive(BASE), o -> {
            ptr.done();
            if (!ShopUI.ok(o)) { error(o.optString("message", "تعذّر التحميل")); return; }
            render(o);
        }, m -> { ptr.done(); error(m); });
    }

    /**
     * Swaps all content for a warning state whose tap calls reload again.
     */
    private void error(String msg) {
        list.removeAllViews();
        list.addView(UI.state(activity, "ic_warning", msg, v -> reload()));
    }

    /**
     * The hero card, backup cards and files section are all rebuilt from this one report object;
     * db_backup and img_backup may be absent, and health and backupCard treat a missing one as not
     * ok.
     */
    private void render(JSONObject o) {
        list.removeAllViews();
        JSONObject db = o.optJSONObject("db_backup");
        JSONObject img = o.optJSONObject("img_backup");

        list.addView(hero(o, db, img), UI.lp(activity, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 14));

        // ── النسخ الاحتياطي ──
        list.addView(sectionTitle("النسخ الاحتياطي", "ic_bolt", AMBER, null), UI.lp(activity, -1, -2, 2, 8));
        list.addView(dbCard(o, db), UI.lp(activity, -1, -2, 0, 10));
        list.addView(backupCard("نسخة الصور (static)", "ic_image", img), UI.lp(activity, -1, -2, 0, 14));

        // ── الملفات الكبيرة ──
        JSONArray files = o.optJSONArray("files");
        // A missing files array counts as zero files; the count pill in the section title appears
        // only when n is above zero.
        int n = files == null ? 0 : files.length();
        list.addView(sectionTitle("أكبر الملفات (3MB فأكثر)", "ic_folder", BLUE, n > 0 ? String.valueOf(n) : null),
            UI.lp(activity, -1, -2, 2, 8));
        if (n == 0) {
            list.addView(empty("لا توجد ملفات كبيرة 🎉"));
        } else {
            // Finds the largest size_mb first so every file meter shares one scale. For example,
            // with a maximum of 20 MB, a 5 MB file fills a quarter of its meter.
            double max = 0;
            for (int i = 0; i < n; i++) max = Math.max(max, files.optJSONObject(i).optDouble("size_mb", 0));
            // منطقة مقيّدة الارتفاع بتمرير داخلي حتى لا تمدّ القائمة الصفحة؛
            // تمنع الأب من اعتراض اللمس أثناء التمرير داخلها.
            ScrollView inner = new ScrollView(activity);
            // The file list sits in its own scroll view with a fixed height, so a long list
            // scrolls inside the box instead of making the page longer.
            inner.setVerticalScrollBarEnabled(false);
            inner.setBackground(UI.boxStroke(activity, 0xFFF1F5F9, 20, BORDER, 1));
            inner.setClipToOutline(true);
            LinearLayout filesCol = new LinearLayout(activity);
            filesCol.setOrientation(LinearLayout.VERTICAL);
            filesCol.setPadding(UI.dp(activity, 8), UI.dp(activity, 8), UI.dp(activity, 8), UI.dp(activity, 2));
            for (int i = 0; i < n; i++) filesCol.addView(fileCard(files.optJSONObject(i), max), UI.lp(activity, -1, -2, 0, 8));
            inner.addView(filesCol, new FrameLayout.LayoutParams(-1, -2));
            // Asks the parents not to intercept touches for every event except UP and CANCEL, so a
            // drag inside the box does not trigger the outer scroll or pull-to-refresh. Returning
            // false lets the inner ScrollView still handle the event.
            inner.setOnTouchListener((vv, ev) -> {
                vv.getParent().requestDisallowInterceptTouchEvent(ev.getAction() != MotionEvent.ACTION_UP
                    && ev.getAction() != MotionEvent.ACTION_CANCEL);
                return false;
            });
            list.addView(inner, UI.lp(activity, -1, 360, 0, 14));
        }

        // generated_at goes through fmt, so an unparseable or missing value shows as a dash.
        TextView ts = UI.text(activity,
            "آخر تحديث للتقرير: " + fmt(o.optString("generated_at")) + "\nاسحب للأسفل للتحديث",
            11, LIGHT, true);
        ts.setGravity(Gravity.CENTER);
        list.addView(ts, UI.lp(activity, -1, -2, 12, 0));
        stagger();
    }

    /**
     * Fades each child in and lifts it 14dp, with a 45ms delay per position capped at index 8. For
     * example, child 3 starts at 135ms, and every child from 8 onward starts at 360ms.
     */
    private void stagger() {
        int n = list.getChildCount();
        for (int i = 0; i < n; i++) {
            View c = list.getChildAt(i);
            c.setAlpha(0f); c.setTranslationY(UI.dp(activity, 14));
            c.animate().alpha(1f).translationY(0f).setStartDelay(Math.min(i, 8) * 45L).setDuration(260).start();
        }
    }

    // ── صحة النظام: 2=تحذير(أحمر) 1=يحتاج نظرة(كهرماني) 0=ممتاز(نيلي) ──
    private int health(boolean low, JSONObject db, JSONObject img) {
        // Low space wins over everything else, so the red state is shown even when both backups
        // are fresh.
        if (low) return 2;
        // This check must come before the age check: it returns when either backup is null or not
        // ok, so the next line never reads from a null object.
        if (!isOk(db) || !isOk(img)) return 1;
        // An unparseable time gives an age of 1e9 hours from ageH, so a backup marked ok with a
        // bad timestamp still counts as old.
        if (ageH(db.optString("time")) > STALE_H || ageH(img.optString("time")) > STALE_H) return 1;
        return 0;
    }

    private static boolean isOk(JSONObject b) {
        // A missing object, or one without a true "ok", both count as no backup.
        return b != null && b.optBoolean("ok");
    }

    // ══════════════════════════════════════════
    //  بطل متدرّج يعكس الصحة + ثلاث إحصاءات
    // ══════════════════════════════════════════
    private View hero(JSONObject o, JSONObject db, JSONObject img) {
        // Health picks the gradient pair, title, subtitle and icon. With st 1, the subtitle says a
        // backup is missing when either is not ok, and otherwise says one is old.
        boolean low = o.optBoolean("low_space");
        int st = health(low, db, img);
        int c1 = st == 0 ? 0xFF4F46E5 : st == 1 ? 0xFFD97706 : 0xFFDC2626;
        int c2 = st == 0 ? 0xFF7C3AED : st == 1 ? 0xFFF59E0B : 0xFFEF4444;
        String title = st == 0 ? "النظام يعمل بشكل ممتاز" : st == 1 ? "يحتاج النظام إلى نظرة" : "تنبيه: المساحة منخفضة جداً!";
        String sub = st == 0 ? "المساحة كافية والنسخ الاحتياطية حديثة"
            : st == 1 ? (!isOk(db) || !isOk(img) ? "إحدى النسخ الاحتياطية غير موجودة" : "إحدى النسخ الاحتياطية قديمة")
            : "احذف أو استبدل الملفات الكبيرة فوراً";
        String statIcon = st == 0 ? "ic_check" : "ic_warning";

        LinearLayout hero = new LinearLayout(activity);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setBackground(UI.grad(activity, c1, c2, 24));
        hero.setElevation(UI.dp(activity, 4));
        hero.setPadding(UI.dp(activity, 16), UI.dp(activity, 16), UI.dp(activity, 16), UI.dp(activity, 16));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout ic = new FrameLayout(activity);
        ic.setBackground(UI.oval(0x33FFFFFF));
        ic.addView(Icons.image(activity, statIcon, 0xFFFFFFFF, 24),
            new FrameLayout.LayoutParams(UI.dp(activity, 24), UI.dp(activity, 24), Gravity.CENTER));
        top.addView(ic, new LinearLayout.LayoutParams(UI.dp(activity, 46), UI.dp(activity, 46)));
        LinearLayout tx = new LinearLayout(activity);
        tx.setOrientation(LinearLayout.VERTICAL);
        tx.setPaddingRelative(UI.dp(activity, 12), 0, 0, 0);
        tx.addView(UI.start(UI.text(activity, title, 16, 0xFFFFFFFF, true)));
        tx.addView(UI.start(UI.text(activity, sub, 12, 0xE6FFFFFF, false)),
            UI.lp(activity, -1, -2, 2, 0));
        top.addView(tx, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        hero.addView(top);

        LinearLayout stats = new LinearLayout(activity);
        // free_mb and static_mb are formatted by mb(), which needs a JSON number. db_size is shown
        // as the server sends it, with a dash when it is absent.
        stats.addView(heroStat("المساحة الحرة", mb(o.opt("free_mb")), low), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams s2 = new LinearLayout.LayoutParams(0, -2, 1);
        s2.setMarginStart(UI.dp(activity, 8));
        stats.addView(heroStat("حجم static", mb(o.opt("static_mb")), false), s2);
        LinearLayout.LayoutParams s3 = new LinearLayout.LayoutParams(0, -2, 1);
        s3.setMarginStart(UI.dp(activity, 8));
        stats.addView(heroStat("قاعدة البيانات", o.optString("db_size", "—"), false), s3);
        hero.addView(stats, UI.lp(activity, -1, -2, 14, 0));
        return hero;
    }

    /**
     * Shows one label/value tile; high darkens the tile background, which is used for free space
     * when space is low.
     */
    private View heroStat(String key, String val, boolean high) {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(UI.box(activity, high ? 0x55000000 : 0x26FFFFFF, 16));
        c.setPadding(UI.dp(activity, 10), UI.dp(activity, 10), UI.dp(activity, 10), UI.dp(activity, 10));
        c.addView(UI.start(UI.text(activity, key, 10, 0xE6FFFFFF, true)));
        TextView v = UI.start(UI.text(activity, val, 14, 0xFFFFFFFF, true));
        // Forced left-to-right so values such as "1.50 GB" keep the number before the unit inside
        // a right-to-left layout.
        v.setTextDirection(View.TEXT_DIRECTION_LTR);
        v.setSingleLine(true);
        c.addView(v, UI.lp(activity, -2, -2, 3, 0));
        return c;
    }

    // ── عناصر مشتركة ──
    private LinearLayout card() {
        // Shared white rounded card with a border; backupCard and fileCard both build on it.
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(UI.boxStroke(activity, SURFACE, 20, BORDER, 1));
        c.setElevation(UI.dp(activity, 1));
        c.setPadding(UI.dp(activity, 14), UI.dp(activity, 14), UI.dp(activity, 14), UI.dp(activity, 14));
        return c;
    }

    /**
     * A null pillTxt leaves out the count badge.
     */
    private View sectionTitle(String title, String icon, int tone, String pillTxt) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Icons.image(activity, icon, tone, 18),
            new LinearLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18)));
        TextView t = UI.start(UI.text(activity, title, 15, 0xFF0F172A, true));
        t.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        row.addView(t);
        if (pillTxt != null) {
            TextView p = pill(pillTxt, 0xFF1D4ED8, 0xFFEEF2FF);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMarginStart(UI.dp(activity, 8));
            row.addView(p, lp);
        }
        return row;
    }

    private View empty(String m) {
        TextView t = UI.text(activity, m, 13, 0xFF64748B, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, UI.dp(activity, 24), 0, UI.dp(activity, 24));
        return t;
    }

    private TextView pill(String txt, int tc, int bg) {
        TextView t = UI.text(activity, txt, 10, tc, true);
        t.setPadding(UI.dp(activity, 8), UI.dp(activity, 3), UI.dp(activity, 8), UI.dp(activity, 3));
        t.setBackground(UI.box(activity, bg, 8));
        return t;
    }

    /** زر إجراء ملوّن (تنزيل/حذف…) */
    private View action(String icon, String txt, int tc, int bg, int border, OnClickListener go) {
        // Pill-shaped action button with an icon and a single-line label; the text and icon share
        // the tc colour.
        LinearLayout b = new LinearLayout(activity);
        b.setGravity(Gravity.CENTER);
        b.setPadding(UI.dp(activity, 8), UI.dp(activity, 10), UI.dp(activity, 8), UI.dp(activity, 10));
        b.setBackground(UI.boxStroke(activity, bg, 14, border, 1));
        b.addView(Icons.image(activity, icon, tc, 16),
            new LinearLayout.LayoutParams(UI.dp(activity, 16), UI.dp(activity, 16)));
        TextView t = UI.text(activity, txt, 12, tc, true);
        t.setSingleLine(true);
        t.setPaddingRelative(UI.dp(activity, 5), 0, 0, 0);
        b.addView(t);
        b.setOnClickListener(go);
        UI.press(b);
        return b;
    }

    // ══════════════════════════════════════════
    // بطاقة نسخة احتياطية: شارة + معلَّم تقدّم + تاريخ + عمر
    // ══════════════════════════════════════════
    /** شريط تقدّم بنسبة امتلاء محصورة بين 4% و100% */
    private View meter(float fill, int fg) {
        // Two weighted children split the track: the filled part gets weight f and the rest 1 − f.
        // The clamp keeps a sliver visible, so a fill of 0.01 draws at 0.04, and values above 1
        // draw full.
        LinearLayout track = new LinearLayout(activity);
        track.setBackground(UI.box(activity, 0xFFE2E8F0, 4));
        View p = new View(activity);
        p.setBackground(UI.box(activity, fg, 4));
        float f = Math.max(0.04f, Math.min(1f, fill));
        track.addView(p, new LinearLayout.LayoutParams(0, UI.dp(activity, 6), f));
        track.addView(new View(activity), new LinearLayout.LayoutParams(0, UI.dp(activity, 6), 1 - f));
        return track;
    }

    /**
     * Returns before the toast while another request is running, so no pending message appears for
     * a request that never starts. It sends an empty form.
     */
    private void syncPost(String path, String pending) {
        if (acting) return;
        activity.toast(pending);
        post(BASE + path, new String[0][0]);
    }

    // ── قاعدة البيانات: تنزيل نسخة SQL من الخادم ──
    private void askDownloadDb() {
        // The download starts only after the user confirms; activity.shareMedia gets the /db URL
        // and a fixed file name.
        ask("سيُنشئ الخادم نسخة SQL كاملة ثم تُشارك من جهازك. قد تستغرق لحظات. متابعة؟",
            "تنزيل", () -> activity.shareMedia(BASE + "/db", "Shop_Backup.sql", ""));
    }

    private View dbCard(JSONObject o, JSONObject db) {
        // The cast works because backupCard returns the LinearLayout built by card(), so the size
        // line and the download button can be appended below its rows.
        LinearLayout card = (LinearLayout) backupCard("قاعدة البيانات", "ic_folder", db);
        card.addView(UI.start(UI.text(activity, "الحجم الحالي: " + o.optString("db_size", "—"),
            13, INK, true)), UI.lp(activity, -1, -2, 10, 0));
        card.addView(action("ic_file", "تنزيل نسخة من قاعدة البيانات", 0xFF4F46E5, 0xFFEEF2FF, 0xFFC7D2FE,
            v -> askDownloadDb()), UI.lp(activity, -1, -2, 10, 0));
        return card;
    }

    private View backupCard(String name, String icon, JSONObject b) {
        LinearLayout card = card();
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout ic = new FrameLayout(activity);
        ic.setBackground(UI.box(activity, 0xFFEEF2FF, 12));
        ic.addView(Icons.image(activity, icon, INDIGO, 18), new FrameLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18), Gravity.CENTER));
        top.addView(ic, new LinearLayout.LayoutParams(UI.dp(activity, 34), UI.dp(activity, 34)));
        TextView nm = UI.start(UI.text(activity, name, 15, INK, true));
        nm.setPaddingRelative(UI.dp(activity, 10), 0, 0, 0);
        top.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));

        // When there is no backup, age is set to −1, but every colour and chip expression tests
        // !ok first, so that value is never compared with a threshold.
        boolean ok = isOk(b);
        double age = ok ? ageH(b.optString("time")) : -1;
        // Thresholds are inclusive: exactly 26 hours is still green and exactly 72 hours is still
        // amber.
        int fg = !ok ? AMBER : age <= FRESH_H ? GREEN : age <= STALE_H ? AMBER : RED;   // أقدم من 72 = أحمر
        int fbg = !ok ? AMBER_L : age <= FRESH_H ? GREEN_L : age <= STALE_H ? AMBER_L : RED_L;
        int tc = !ok ? 0xFF92400E : age <= FRESH_H ? 0xFF047857 : age <= STALE_H ? 0xFF92400E : 0xFF991B1B;
        String chip = !ok ? "⚠ لا توجد نسخة" : age <= FRESH_H ? "✓ حديثة"
            : age <= STALE_H ? "● قديمة نوعاً ما" : "✕ قديمة جداً";
        top.addView(pill(chip, tc, fbg));
        card.addView(top);

        // The meter, date and elapsed-time rows appear only for a backup that is ok; a missing
        // backup shows just the header and the warning chip.
        if (ok) {
            String time = b.optString("time");
            // معلَم تقدّم مقابل 72س: أقرب للحظة = أطول امتلاءً
            card.addView(meter((float) (1 - Math.min(age / STALE_H, 1)), fg), UI.lp(activity, -1, -2, 12, 0));
            card.addView(UI.start(UI.text(activity,
                "آخر نسخة: " + fmt(time) + "  ·  " + b.optDouble("size_mb", 0) + " MB",
                12, SOFT, true)), UI.lp(activity, -1, -2, 8, 0));
            card.addView(UI.start(UI.text(activity, "منذ: " + since(time), 12, SOFT, true)),
                UI.lp(activity, -1, -2, 3, 0));
        }
        return card;
    }

    // ══════════════════════════════════════════
    // بطاقة ملف كبير: مربع أيقونة + ميتا + شارة الحجم + إجراءات
    // ══════════════════════════════════════════
    private static String iconFor(String p) {
        // Lower-cases the name and then matches the extension at the end of the string, so
        // "PHOTO.JPG" gets the image icon, and any name that matches no list gets the generic file
        // icon.
        String l = p.toLowerCase(Locale.US);
        if (l.matches(".*\\.(png|jpe?g|webp|gif|svg|ico)$")) return "ic_image";
        if (l.matches(".*\\.(mp3|wav|ogg|m4a)$")) return "ic_music";
        if (l.matches(".*\\.(mp4|webm|mov|mkv)$")) return "ic_videocam";
        return "ic_file";
    }

    private View fileCard(JSONObject f, double max) {
        String path = f.optString("path");
        double mb = f.optDouble("size_mb", 0);
        // With no slash, lastIndexOf is −1, so the name is the whole path. A leading-slash path
        // such as "/a.mp4" gives an index of 0, which fails the > 0 test, so the directory falls
        // back to "/".
        String name = path.substring(path.lastIndexOf('/') + 1);
        String dir = path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "/";
        // Size tiers choose the colours: 10 MB and above is red, 5 MB and above is amber, and
        // anything smaller is blue. The same tiers are used for the icon box and the size pill.
        int fg = mb >= 10 ? 0xFFEF4444 : mb >= 5 ? 0xFFD97706 : 0xFF2563EB;
        LinearLayout card = card();

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout ico = new FrameLayout(activity);
        int ibg = mb >= 10 ? 0xFFFEF2F2 : mb >= 5 ? 0xFFFFFBEB : 0xFFEEF2FF;
        ico.setBackground(UI.box(activity, ibg, 12));
        ico.addView(Icons.image(activity, iconFor(name), fg, 18),
            new FrameLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18), Gravity.CENTER));
        top.addView(ico, new LinearLayout.LayoutParams(UI.dp(activity, 36), UI.dp(activity, 36)));

        LinearLayout meta = new LinearLayout(activity);
        meta.setOrientation(LinearLayout.VERTICAL);
        meta.setPaddingRelative(UI.dp(activity, 10), 0, 0, 0);
        // سطر واحد مع اختصار في الوسط حتى تبقى الأسماء الطويلة داخل البطاقة
        TextView nm = UI.text(activity, name, 13, INK, true);
        nm.setTextDirection(View.TEXT_DIRECTION_LTR);
        nm.setGravity(Gravity.START);
        // Single line with middle ellipsis, so both the start and the extension of a long name
        // stay visible.
        nm.setMaxLines(1);
        nm.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        meta.addView(nm);
        TextView pt = UI.text(activity, dir, 10, LIGHT, false);
        pt.setTextDirection(View.TEXT_DIRECTION_LTR);
        pt.setGravity(Gravity.START);
        pt.setMaxLines(1);
        pt.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        meta.addView(pt, UI.lp(activity, -1, -2, 1, 0));
        top.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMarginStart(UI.dp(activity, 8));
        top.addView(pill(mb + " MB", mb >= 10 ? 0xFF991B1B : mb >= 5 ? 0xFF92400E : 0xFF1D4ED8,
            mb >= 10 ? 0xFFFEF2F2 : mb >= 5 ? 0xFFFFFBEB : 0xFFEEF2FF), lp);
        card.addView(top);

        // معلَم نسبة وزنه من أكبر ملف
        double r = max > 0 ? mb / max : 0;
        card.addView(meter((float) r, fg), UI.lp(activity, -1, -2, 10, 0));

        // إجراءات
        LinearLayout acts = new LinearLayout(activity);
        acts.addView(action("ic_edit", "اسم", 0xFF92400E, 0xFFFFFBEB, 0xFFFDE68A,
            v -> askRename(path)), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams a2 = new LinearLayout.LayoutParams(0, -2, 1); a2.setMarginStart(UI.dp(activity, 8));
        acts.addView(action("ic_arrow_up", "استبدال", 0xFF047857, 0xFFECFDF5, 0xFFA7F3D0,
            v -> pickReplacement(path)), a2);
        LinearLayout.LayoutParams a3 = new LinearLayout.LayoutParams(0, -2, 1); a3.setMarginStart(UI.dp(activity, 8));
        // Delete asks for confirmation and shows the full path in the message; it posts to /delete
        // only after the positive button.
        acts.addView(action("ic_trash", "حذف", 0xFFEF4444, 0xFFFEF2F2, 0xFFFECACA,
            v -> ask("حذف الملف نهائياً؟\n" + path, "حذف", () ->
                post(BASE + "/delete", new String[][]{{"path", path}}))), a3);
        card.addView(acts, UI.lp(activity, -1, -2, 10, 0));
        return card;
    }

    // ══════════════════════════════════════════
    // الحوار والطلبات
    // ══════════════════════════════════════════
    private void ask(String msg, String ok, Runnable act) {
        // The negative button has no listener and only closes the dialog; act runs only from the
        // positive button.
        new AlertDialog.Builder(activity).setMessage(msg).setNegativeButton("إلغاء", null)
            .setPositiveButton(ok, (d, w) -> act.run()).show();
    }

    private void askRename(String path) {
        // Prefills the current file name with the cursor at the end, so the user can edit the name
        // or its extension in place.
        EditText in = ShopUI.input(activity, "الاسم الجديد مع اللاحقة", InputType.TYPE_CLASS_TEXT);
        in.setSingleLine(true); in.setTextDirection(View.TEXT_DIRECTION_LTR);
        String cur = path.substring(path.lastIndexOf('/') + 1);
        in.setText(cur); in.setSelection(cur.length());
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setPadding(UI.dp(activity, 20), UI.dp(activity, 12), UI.dp(activity, 20), 0);
        wrap.addView(in, new LinearLayout.LayoutParams(-1, -2));
        new AlertDialog.Builder(activity).setTitle("تغيير اسم الملف").setView(wrap)
            .setNegativeButton("إلغاء", null)
            .setPositiveButton("حفظ", (d, w) -> {
                // An empty name after trimming is rejected with a toast; the dialog is still
                // dismissed by its button, so the user has to open it again.
                String nn = in.getText().toString().trim();
                if (nn.length() == 0) { activity.toast("اكتب اسماً صالحاً"); return; }
                // Sends the original full path together with only the new file name.
                post(BASE + "/rename", new String[][]{{"path", path}, {"new_name", nn}});
            }).show();
    }

    /**
     * Sets acting before the request and clears it in both callbacks, so further actions become
     * possible again after either outcome.
     */
    private void post(String url, String[][] fields) {
        if (acting) return; acting = true;
        Bg.go(activity, () -> Net.postFormJson(url, fields), o -> {
            acting = false;
            boolean ok = ShopUI.ok(o);
            activity.toast(o.optString("message", ok ? "تم" : "حدث خطأ"));
            // Reloads only on success, so the report and file list show the server's new state; a
            // failed action leaves the current view as it is.
            if (ok) reload();
        }, m -> { acting = false; activity.toast(m); });
    }

    // ── استبدال ملف بالرفع ──
    private void pickReplacement(String path) {
        // The path must be stored before the chooser opens, because the chosen content comes back
        // later through onPicked rather than to this method.
        replacing = path;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        // Accepts any MIME type, and the OPENABLE category asks for content that can be opened as
        // a stream, which is what onPicked reads.
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(i, "اختر الملف البديل"),
            REQ_REPLACE);   // النتيجة تصل إلى onPicked أدناه
    }

    /** يرفع الملف المختار بديلاً عن الملف الجاري استبداله */
    void onPicked(final Uri uri) {
        // Reads the stored path once; it exits when no file was marked for replacement or when
        // another request is running.
        final String path = replacing;
        if (path == null || acting) return;
        acting = true;
        activity.toast("⏳ جارٍ رفع الملف البديل…");
        Bg.go(activity, () -> {
            // The content is opened from the Uri with the content resolver; a null stream is
            // turned into a Bg.Msg that carries the text to show.
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in == null) throw new Bg.Msg("تعذّر قراءة الملف");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try {
                // Copies in 16KB chunks and adds each chunk to total before writing it, so the
                // upload stops as soon as the running size passes 25MB, without keeping the rest
                // of the file.
                byte[] b = new byte[16384]; long total = 0; int n;
                while ((n = in.read(b)) > 0) {
                    total += n;
                    if (total > MAX_REPLACE) throw new Bg.Msg("الملف أكبر من 25MB");
                    bo.write(b, 0, n);
                }
            } finally { in.close(); }
            // The upload is named after the last segment of the target path, not the picked file,
            // so the server gets the same file name it already stores.
            String fn = path.substring(path.lastIndexOf('/') + 1);
            return Net.postMultipartJson(BASE + "/replace",
                new String[][]{{"path", path}}, "file", fn, "application/octet-stream",
                bo.toByteArray());
        }, o -> {
            // On success or on a server-side refusal, both acting and replacing are cleared; the
            // failure callback below clears acting only.
            acting = false;
            replacing = null;
            boolean ok = ShopUI.ok(o);
            activity.toast(o.optString("message", ok ? "تم" : "حدث خطأ"));
            if (ok) reload();
        }, m -> { acting = false; activity.toast(m); });
    }

    // ══════════════════════════════════════════
    // أدوات زمن ورقمية
    // ══════════════════════════════════════════
    private static String mb(Object v) {
        // Any non-number, including a numeric string or a missing key, shows a dash.
        if (!(v instanceof Number)) return "—";
        double d = ((Number) v).doubleValue();
        // Values of 1024 MB and above switch to GB with two decimals: 1536 becomes "1.50 GB",
        // while 512.34 stays as "512.3 MB".
        return d >= 1024 ? String.format(Locale.US, "%.2f GB", d / 1024) : String.format(Locale.US, "%.1f MB", d);
    }

    /**
     * Month names for fmt, indexed 0 to 11 in the same order as Calendar.MONTH.
     */
    private static final String[] MONTHS = {"جانفي", "فيفري", "مارس", "أفريل", "ماي", "جوان",
        "جويلية", "أوت", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    private static Date parseUtc(String s) {
        try {
            // Needs at least 19 characters and parses only the first 19, so a fractional-second or
            // zone suffix after the seconds is ignored. Any parse failure returns null.
            if (s == null || s.length() < 19) return null;
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The timestamp is read as UTC; fmt then shows it in the device's default time zone
            // through Calendar.getInstance.
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s.substring(0, 19));
        } catch (Exception e) { return null; }
    }

    private static double ageH(String t) {
        Date d = parseUtc(t);
        // A null date gives 1e9 hours, which falls past every threshold. A future time is clamped
        // to 0, and 5,400,000 ms converts to 1.5 hours.
        return d == null ? 1e9 : Math.max(0, (System.currentTimeMillis() - d.getTime()) / 3600000d);
    }

    private static String fmt(String t) {
        Date d = parseUtc(t); if (d == null) return "—";
        // The default Calendar uses the device's zone and locale, so the day, hour and minute are
        // local even though the parse was done in UTC.
        Calendar c = Calendar.getInstance(); c.setTime(d);
        return String.format(Locale.US, "%d %s %d · %02d:%02d",
            c.get(Calendar.DAY_OF_MONTH), MONTHS[c.get(Calendar.MONTH)], c.get(Calendar.YEAR),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * Shows only the largest whole unit, rounded down: 90,000 seconds gives 1,500 minutes, then 25
     * hours, then 1 day, so it prints "1 يوم". A future time is clamped to 0 seconds.
     */
    private static String since(String t) {
        Date d = parseUtc(t); if (d == null) return "—";
        long s = Math.max(0, (System.currentTimeMillis() - d.getTime()) / 1000);
        long m = s / 60, h = m / 60, day = h / 24;
        if (day > 0) return day + " يوم";
        if (h > 0) return h + " ساعة";
        if (m > 0) return m + " دقيقة";
        return s + " ثانية";
    }
}
