/*
 * Admin system-tools screen that shows one of four panels, chosen by the mode string given to the
 * constructor: an ID and counter check report, a queue or search of account verification requests,
 * a database backup trigger, or a form that uploads a file to a server folder. The constructor
 * builds a header, an optional search row and a scrolling `list` inside PullRefresh, then calls
 * reload. reload picks an endpoint for the mode, fetches it through Bg.go and hands the JSON to a
 * render method, which clears and rebuilds `list`. Admin actions, the backup run and the upload
 * share the `acting` flag, so only one request runs at a time. A successful action re-renders the
 * panel.
 */
package com.elnobex.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * لوحة المدير — شاشة أدوات النظام: فحص المعرفات، توثيق الحسابات، النسخ الاحتياطي، ورفع ملفات النظام.
 */
public final class AdminSysView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {

    /** الوضع: ids = فحص المعرفات، verify = توثيق الحسابات. */
    static final String M_IDS = "ids";
    /**
     * Modes are compared with equals. title and icon treat any value other than ids, verify or
     * images as backup.
     */
    static final String M_VERIFY = "verify";
    static final String M_BACKUP = "backup";
    /** رفع صور/ملفات إلى مجلد static في السيرفر. */
    static final String M_IMAGES = "images";
    /**
     * Request code passed to startActivityForResult when the file chooser opens. The hosting
     * activity receives it back in its result callback.
     */
    static final int REQ_PICK = 7441;
    /**
     * 25 * 1024 * 1024 = 26,214,400 bytes. upload stops reading once the running byte total passes
     * this.
     */
    private static final long MAX_UP = 25L * 1024 * 1024; // 25MB

    /**
     * Prefix for the admin endpoints. The upload path is written out in full but equals this
     * prefix plus "/intel/upload".
     */
    private static final String BASE = "/api/n/admin";

    /**
     * ARGB palette. Background colours go through Theme.bg, while text and icon colours are passed
     * as they are.
     */
    private static final int INK     = 0xFF0F172A;
    private static final int SOFT    = 0xFF64748B;
    private static final int LIGHT   = 0xFF94A3B8;
    private static final int BORDER  = 0xFFE8ECF4;
    private static final int SURFACE = 0xFFFFFFFF;
    private static final int BLUE    = 0xFF2563EB;
    private static final int BLUE_L  = 0xFFEEF2FF;
    private static final int VIOLET2 = 0xFF7C3AED;
    private static final int INDIGO  = 0xFF4F46E5;
    private static final int GREEN   = 0xFF10B981;
    private static final int GREEN_L = 0xFFECFDF5;
    private static final int RED     = 0xFFEF4444;
    private static final int RED_L   = 0xFFFEF2F2;
    private static final int AMBER   = 0xFFD97706;
    private static final int AMBER_L = 0xFFFFFBEB;

    /**
     * Used as the Context for every view, and for navigation, toasts, the content resolver and
     * starting activities.
     */
    private final MainActivity activity;
    /**
     * May be null, in which case onBack goes to the home screen instead.
     */
    private final Runnable back;
    private final String mode;
    /**
     * The single container that each render method and error clear and refill.
     */
    private final LinearLayout list;
    /**
     * Wraps the scroll view so a pull calls reload. Each reload path calls done on it, including
     * the early exits.
     */
    private final PullRefresh ptr;
    /**
     * Trimmed search text. When it is empty, the verify request carries no search parameter.
     */
    private String query = "";
    /**
     * Created only in verify mode. doSearch is reachable only from that row, so it is set whenever
     * doSearch runs.
     */
    private EditText searchEt;
    /**
     * Busy guard shared by post, runBackup and upload. It is set before a request and cleared in
     * both the success and failure callbacks. While it is set, further taps are ignored without a
     * message.
     */
    private boolean acting;
    /** الملف المختار لرفعه (مجلد static) */
    private Uri picked;
    /**
     * Display name from the content resolver, or the placeholder set in onPicked when none can be
     * read.
     */
    private String pickedName;
    /** حالة شريحة النسخ الاحتياطية */
    private String lastBackup;
    /**
     * Null until the first backup run. After that, renderBackup shows it as a green or red banner.
     */
    private String backupMsg;
    /**
     * Recreated on each renderImages. onPicked updates whichever instance is current.
     */
    private TextView pickLabel;
    /**
     * folderEt and nameEt are created once and reused across re-renders, so typed text survives a
     * successful upload.
     */
    private EditText folderEt;
    private EditText nameEt;

    /**
     * Builds the layout and starts the first load. In images mode, reload renders the form at once
     * instead of fetching.
     */
    public AdminSysView(MainActivity activity, Runnable back, String mode) {
        super(activity);
        this.activity = activity;
        this.back = back;
        this.mode = mode;
        setBackgroundColor(Theme.bg(0xFFF4F6FB));

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        addView(col, new FrameLayout.LayoutParams(-1, -1));

        col.addView(header(), new LinearLayout.LayoutParams(-1, UI.dp(activity, 62)));
        View line = new View(activity);
        line.setBackgroundColor(Theme.bg(BORDER));
        col.addView(line, new LinearLayout.LayoutParams(-1, 1));

        // Only the verify mode has a search bar. Every other mode leaves searchEt null.
        if (M_VERIFY.equals(mode)) col.addView(searchRow(), new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        // Lets EditTexts inside the list, such as the upload form fields, take focus before the
        // ScrollView itself does.
        scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(UI.dp(activity, 14), UI.dp(activity, 12),
                UI.dp(activity, 14), UI.dp(activity, 40));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        ptr = new PullRefresh(activity, scroll, scroll, this::reload);
        // A height of 0 with weight 1 makes the refresh area fill whatever height remains below
        // the header.
        col.addView(ptr, new LinearLayout.LayoutParams(-1, 0, 1));

        // Placeholder rows stay visible until a render or error call clears the list.
        list.addView(UI.skeleton(activity, 3));
        reload();
    }

    @Override
    public boolean onBack() {
        // Always reports the back press as handled, whether or not a back callback was given.
        if (back != null) back.run(); else activity.showHome();
        return true;
    }

    @Override
    public Runnable origin() {
        // Copies back and mode into locals so the returned Runnable reopens an equivalent screen
        // through showAdminSys with the values current at this call.
        Runnable b = back; String m = mode;
        return () -> activity.showAdminSys(b, m);
    }

    /**
     * Any mode other than ids, verify or images gets the backup title. icon follows the same
     * fallback.
     */
    private String title() {
        return M_IDS.equals(mode) ? "فحص المعرفات"
                : M_VERIFY.equals(mode) ? "توثيق الحسابات"
                : M_IMAGES.equals(mode) ? "صور النظام"
                : "النسخ الاحتياطي";
    }

    private String icon() {
        return M_IDS.equals(mode) ? "ic_key"
                : M_VERIFY.equals(mode) ? "ic_verified"
                : M_IMAGES.equals(mode) ? "ic_image"
                : "ic_folder";
    }

    // =====================================================================
    //  Header
    // =====================================================================
    private View header() {
        LinearLayout h = new LinearLayout(activity);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setBackgroundColor(Theme.bg(SURFACE));
        h.setPadding(UI.dp(activity, 14), 0, UI.dp(activity, 14), 0);

        FrameLayout backBtn = new FrameLayout(activity);
        // Back button with a 40dp hit box. The matching empty 40dp view at the far end keeps the
        // title centred.
        backBtn.setBackground(UI.boxStroke(activity, 0xFFF4F6FB, 20, BORDER, 1));
        DevicesView.ImageViewHolder.add(backBtn, activity, "ic_chevron_left", 0xFF1E293B, 20, true);
        backBtn.setContentDescription("رجوع");
        backBtn.setOnClickListener(v -> onBack());
        UI.press(backBtn);
        h.addView(backBtn, new LinearLayout.LayoutParams(UI.dp(activity, 40), UI.dp(activity, 40)));

        LinearLayout tg = new LinearLayout(activity);
        tg.setGravity(Gravity.CENTER);
        FrameLayout iconBox = new FrameLayout(activity);
        iconBox.setBackground(UI.grad(activity, INDIGO, VIOLET2, 10));
        iconBox.addView(Icons.image(activity, icon(), 0xFFFFFFFF, 18), new FrameLayout.LayoutParams(
                UI.dp(activity, 18), UI.dp(activity, 18), Gravity.CENTER));
        tg.addView(iconBox, new LinearLayout.LayoutParams(UI.dp(activity, 30), UI.dp(activity, 30)));
        TextView t = UI.text(activity, title(), 17, INK, true);
        t.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        tg.addView(t);
        h.addView(tg, new LinearLayout.LayoutParams(0, -2, 1));

        // مساحة مطابقة لزر الرجوع لتوسيط العنوان
        h.addView(new View(activity), new LinearLayout.LayoutParams(UI.dp(activity, 40), UI.dp(activity, 40)));
        return h;
    }

    // =====================================================================
    //  شريط البحث (للتوثيق)
    // =====================================================================
    private View searchRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(Theme.bg(SURFACE));
        row.setPadding(UI.dp(activity, 14), UI.dp(activity, 8),
                UI.dp(activity, 14), UI.dp(activity, 10));

        searchEt = ShopUI.input(activity, "ابحث بالاسم أو الهاتف…", InputType.TYPE_CLASS_TEXT);
        searchEt.setSingleLine(true);
        searchEt.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action, not just the search key, runs the search and consumes the event.
        searchEt.setOnEditorActionListener((v, a, e) -> { doSearch(); return true; });
        row.addView(searchEt, new LinearLayout.LayoutParams(0, -2, 1));

        View go = action("ic_search", "بحث", INDIGO, BLUE_L, 0xFFC7D2FE, v -> doSearch());
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
        glp.setMarginStart(UI.dp(activity, 8));
        row.addView(go, glp);
        return row;
    }

    /**
     * Stores the query, hides the keyboard, shows the skeleton again, then reloads with the new
     * search parameter.
     */
    private void doSearch() {
        query = searchEt.getText().toString().trim();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
        list.removeAllViews();
        list.addView(UI.skeleton(activity, 3));
        reload();
    }

    // =====================================================================
    //  تحميل البيانات
    // =====================================================================
    private void reload() {
        // رفع الملفات لا يحتاج بيانات تُجلب — يعرض النموذج مباشرة
        if (M_IMAGES.equals(mode)) { ptr.done(); renderImages(); return; }
        // Any mode other than ids, backup or images takes the verify path.
        final String path;
        try {
            if (M_IDS.equals(mode)) path = BASE + "/intel/ids";
            else if (M_BACKUP.equals(mode)) path = BASE + "/intel/backup";
            else path = BASE + "/verify"
                    + (query.length() > 0 ? "?search=" + java.net.URLEncoder.encode(query, "UTF-8") : "");
        } catch (Exception e) { ptr.done(); return; }

        // Net.getLive runs inside Bg.go, followed by a result callback and a failure callback.
        // Both callbacks stop the refresh indicator before rendering.
        Bg.go(activity, () -> Net.getLive(path),
                d -> {
                    ptr.done();
                    // A response that ShopUI.ok rejects shows the server's message, or a fallback
                    // text, in place of the list.
                    if (!ShopUI.ok(d)) { error(d.optString("message", "تعذّر التحميل")); return; }
                    if (M_IDS.equals(mode)) renderIds(d);
                    else if (M_BACKUP.equals(mode)) { lastBackup = d.optString("last_backup", ""); renderBackup(); }
                    else renderVerify(d);
                },
                msg -> { ptr.done(); error(msg); });
    }

    private void error(String msg) {
        list.removeAllViews();
        // The state view's tap runs reload again, so an error screen is also its retry button.
        list.addView(UI.state(activity, "ic_warning", msg, v -> reload()));
    }

    // =====================================================================
    //  أفعال المدير (قبول/رفض/إزالة)
    // =====================================================================
    private void post(String path, String[][] extra, boolean reloadAfter) {
        if (acting) return;
        acting = true;
        Bg.go(activity, () -> Net.postFormJson(path, extra),
                d -> {
                    acting = false;
                    boolean success = ShopUI.ok(d);
                    activity.toast(d.optString("message", success ? "تم" : "حدث خطأ"));
                    if (success && reloadAfter) reload();
                },
                msg -> { acting = false; activity.toast(msg); });
    }

    private void ask(String msg, String confirm, Runnable then) {
        // A cancel tap only closes the dialog. `then` runs only on the confirm button.
        new AlertDialog.Builder(activity).setMessage(msg)
                .setNegativeButton("إلغاء", null)
                .setPositiveButton(confirm, (dialog, which) -> then.run())
                .show();
    }

    // =====================================================================
    //  فرع فحص المعرفات
    // =====================================================================
    private void renderIds(JSONObject d) {
        // Builds three stat tiles, then one card per report entry and one card per user entry.
        list.removeAllViews();
        JSONArray report = d.optJSONArray("report");
        JSONArray users = d.optJSONArray("users");
        // Missing arrays count as 0, so the loops below never run for them.
        int rc = report == null ? 0 : report.length();
        int uc = users == null ? 0 : users.length();

        LinearLayout stats = new LinearLayout(activity);
        stats.addView(tile("إجمالي الجداول", String.valueOf(rc), INDIGO, BLUE_L),
                new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams s2 = new LinearLayout.LayoutParams(0, -2, 1);
        s2.setMarginStart(UI.dp(activity, 8));
        stats.addView(tile("المستخدمون", String.valueOf(uc), BLUE, BLUE_L), s2);
        LinearLayout.LayoutParams s3 = new LinearLayout.LayoutParams(0, -2, 1);
        s3.setMarginStart(UI.dp(activity, 8));
        // The third tile shows fixed text rather than a value from the response.
        stats.addView(tile("المحرك", "Rigli v3.1", GREEN, GREEN_L), s3);
        list.addView(stats, UI.lp(activity, -1, -2, 0, 14));

        list.addView(sectionTitle("📊 رادار مزامنة العدادات (PostgreSQL)"), UI.lp(activity, -1, -2, 0, 8));
        for (int i = 0; i < rc; i++) {
            JSONObject r = report.optJSONObject(i);
            // A status containing the check-mark character gets the synced pill. Any other status
            // gets the fixed pill.
            boolean ok = r.optString("status").contains("✅");
            LinearLayout c = card();
            LinearLayout head = new LinearLayout(activity);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView tn = UI.start(UI.text(activity, r.optString("table"), 14, INK, true));
            // Left-to-right direction keeps table names and numbers in reading order inside the
            // right-to-left layout.
            tn.setTextDirection(View.TEXT_DIRECTION_LTR); tn.setGravity(Gravity.START);
            head.addView(tn, new LinearLayout.LayoutParams(0, -2, 1));
            head.addView(ok ? pill("متزامن", 0xFF047857, GREEN_L) : pill("تم الإصلاح", 0xFF92400E, AMBER_L));
            c.addView(head);
            TextView meta = UI.start(UI.text(activity,
                    "أقصى ID: " + r.optString("real_max") + "   ·   القديم: " + r.optString("old_val")
                            + "   ←   الجديد: " + r.optString("new_val"), 12, SOFT, true));
            meta.setTextDirection(View.TEXT_DIRECTION_LTR);
            c.addView(meta, UI.lp(activity, -1, -2, 6, 0));
            list.addView(c, UI.lp(activity, -1, -2, 0, 8));
        }

        list.addView(sectionTitle("👥 مراجعة بيانات المستخدمين الأخيرة"), UI.lp(activity, -1, -2, 10, 8));
        for (int i = 0; i < uc; i++) {
            JSONObject u = users.optJSONObject(i);
            // Users with an id of 999999990 or above get the system pill. All others get the real
            // pill.
            boolean system = u.optLong("id") >= 999999990L;
            LinearLayout c = card();
            LinearLayout head = new LinearLayout(activity);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(pill("#" + u.optString("id"), 0xFF1D4ED8, BLUE_L));
            TextView nm = UI.start(UI.text(activity, u.optString("name"), 14, INK, true));
            nm.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
            head.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
            head.addView(system ? pill("نظام", 0xFF92400E, AMBER_L) : pill("حقيقي", 0xFF047857, GREEN_L));
            c.addView(head);
            TextView ph = UI.start(UI.text(activity, u.optString("phone", "—"), 12, SOFT, true));
            ph.setTextDirection(View.TEXT_DIRECTION_LTR);
            c.addView(ph, UI.lp(activity, -1, -2, 6, 0));
            String desc = u.optString("description", "");
            // Both an empty description and the literal "null", which is what optString yields for
            // a JSON null, show the no-description text.
            c.addView(UI.start(UI.text(activity,
                    desc.length() == 0 || "null".equals(desc) ? "بدون وصف" : desc, 11, LIGHT, false)),
                    UI.lp(activity, -1, -2, 3, 0));
            list.addView(c, UI.lp(activity, -1, -2, 0, 8));
        }
        UI.fadeIn(list);
    }

    // =====================================================================
    //  فرع توثيق الحسابات
    // =====================================================================
    private void renderVerify(JSONObject d) {
        list.removeAllViews();
        JSONArray arr = d.optJSONArray("users");
        boolean searching = d.optBoolean("searching");
        // The empty case returns early, so the list is not faded in.
        if (arr == null || arr.length() == 0) {
            list.addView(empty(searching ? "لا توجد نتائج لهذا البحث" : "🎉 لا توجد طلبات توثيق معلّقة"));
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            list.addView(verifyCard(arr.optJSONObject(i), searching),
                    UI.lp(activity, -1, -2, 0, 10));
        }
        UI.fadeIn(list);
    }

    private View verifyCard(JSONObject u, boolean searching) {
        // uid becomes part of the approve, reject and remove endpoint paths.
        final long uid = u.optLong("user_id");
        LinearLayout c = card();

        LinearLayout top = new LinearLayout(activity);
        final String img = u.optString("image");
        // The thumbnail is added only when an image URL is present. Tapping it opens the full
        // image through AdminDepositsView.lightbox.
        if (img.length() > 0) {
            ImageView iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(UI.box(activity, 0xFFE2E8F0, 14));
            iv.setClipToOutline(true);
            Img.load(activity, iv, img, 400);
            iv.setOnClickListener(v -> AdminDepositsView.lightbox(activity, img));
            top.addView(iv, new LinearLayout.LayoutParams(UI.dp(activity, 84), UI.dp(activity, 84)));
        }
        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        // Start padding is added only when a thumbnail sits beside the info column.
        info.setPaddingRelative(img.length() > 0 ? UI.dp(activity, 12) : 0, 0, 0, 0);
        LinearLayout namerow = new LinearLayout(activity);
        namerow.setGravity(Gravity.CENTER_VERTICAL);
        namerow.addView(UI.start(UI.text(activity, "@" + u.optString("username"), 14, INK, true)),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Only is_approved equal to 1 counts as verified. A missing value reads as 0 and shows the
        // pending pill.
        boolean approved = u.optInt("is_approved") == 1;
        namerow.addView(approved ? pill("موثّق", 0xFF047857, GREEN_L) : pill("بانتظار المراجعة", 0xFF92400E, AMBER_L));
        info.addView(namerow);
        info.addView(UI.start(UI.text(activity,
                u.optString("real_name") + "  ·  #" + uid, 12, SOFT, true)), UI.lp(activity, -1, -2, 3, 0));
        TextView ph = UI.start(UI.text(activity, u.optString("phone"), 12, INK, true));
        ph.setTextDirection(View.TEXT_DIRECTION_LTR);
        info.addView(ph, UI.lp(activity, -1, -2, 3, 0));
        info.addView(UI.start(UI.text(activity, u.optString("wilaya") + " (" + u.optString("baladiya")
                + ")  ·  " + u.optString("service_type") + "  ·  " + u.optString("gender"), 11, SOFT, false)),
                UI.lp(activity, -1, -2, 3, 0));
        top.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        c.addView(top);

        // صفّ الأفعال: موقع + (قبول/رفض) أو إزالة
        String lat = u.optString("latitude"), lng = u.optString("longitude");
        // Both coordinates must be non-empty and not the literal "null" before a location button
        // is shown.
        boolean hasLoc = lat.length() > 0 && !"null".equals(lat) && lng.length() > 0 && !"null".equals(lng);
        LinearLayout acts = new LinearLayout(activity);
        if (hasLoc) {
            acts.addView(action("ic_pin", "الموقع", INDIGO, BLUE_L, 0xFFC7D2FE, v -> {
                try {
                    // Opens a maps URL built from "lat,lng". If no app can handle it, a toast is
                    // shown instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.google.com/maps?q=" + lat + "," + lng)));
                } catch (Exception ex) { activity.toast("تعذّر فتح الخريطة"); }
            }), new LinearLayout.LayoutParams(0, -2, 1));
        }
        // Search results get a single remove button behind a confirmation. Pending requests get
        // approve, with no dialog, and reject, behind a confirmation. Every action reloads on
        // success.
        if (searching) {
            acts.addView(action("ic_trash", "نزع التوثيق", 0xFFEF4444, RED_L, 0xFFFECACA, v ->
                            ask("نزع التوثيق عن هذا المستخدم؟", "نزع", () ->
                                    post(BASE + "/verify/" + uid + "/remove", new String[][]{}, true))),
                    acts.getChildCount() > 0 ? gap(hasLoc) : gap(false));
        } else {
            acts.addView(action("ic_check", "قبول", 0xFF047857, GREEN_L, 0xFFA7F3D0, v ->
                            post(BASE + "/verify/" + uid + "/approve", new String[][]{}, true)),
                    gap(hasLoc));
            acts.addView(action("ic_close", "رفض", RED, RED_L, 0xFFFECACA, v ->
                            ask("رفض الطلب وحذف بيانات الهوية؟", "رفض", () ->
                                    post(BASE + "/verify/" + uid + "/reject", new String[][]{}, true))),
                    gap(true));
        }
        c.addView(acts, UI.lp(activity, -1, -2, 10, 0));
        return c;
    }

    /**
     * Gives each button an equal share of the row width, with an 8dp start margin when it follows
     * another button.
     */
    private LinearLayout.LayoutParams gap(boolean has) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        if (has) lp.setMarginStart(UI.dp(activity, 8));
        return lp;
    }

    // =====================================================================
    //  فرع النسخ الاحتياطي إلى Dropbox
    // =====================================================================
    private void renderBackup() {
        list.removeAllViews();
        LinearLayout c = card();

        // رأس البطاقة
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout badge = new FrameLayout(activity);
        badge.setBackground(UI.box(activity, BLUE_L, 12));
        badge.addView(Icons.image(activity, "ic_folder", INDIGO, 18), new FrameLayout.LayoutParams(
                UI.dp(activity, 18), UI.dp(activity, 18), Gravity.CENTER));
        head.addView(badge, new LinearLayout.LayoutParams(UI.dp(activity, 34), UI.dp(activity, 34)));
        TextView title = UI.start(UI.text(activity, "نسخ قاعدة البيانات إلى Dropbox", 15, INK, true));
        title.setPaddingRelative(UI.dp(activity, 10), 0, 0, 0);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        c.addView(head);

        // آخر نسخة
        boolean hasBackup = lastBackup != null && lastBackup.length() > 0 && !"null".equals(lastBackup);
        TextView last = UI.start(UI.text(activity,
                "آخر نسخة: " + (hasBackup ? lastBackup : "لا توجد نسخة مسجّلة"), 13, SOFT, true));
        last.setTextDirection(View.TEXT_DIRECTION_LTR); last.setGravity(Gravity.START);
        c.addView(last, UI.lp(activity, -1, -2, 12, 0));

        if (backupMsg != null) {
            // A message starting with the check mark is drawn green. Anything else is drawn red.
            boolean okk = backupMsg.startsWith("✅");
            TextView m = UI.text(activity, backupMsg, 12, okk ? 0xFF047857 : 0xFF991B1B, true);
            m.setBackground(UI.box(activity, okk ? GREEN_L : RED_L, 12));
            m.setPadding(UI.dp(activity, 12), UI.dp(activity, 9),
                    UI.dp(activity, 12), UI.dp(activity, 9));
            c.addView(m, UI.lp(activity, -1, -2, 10, 0));
        }

        // The button first asks for confirmation and runs the backup request only on confirm.
        c.addView(action("ic_arrow_up", "نسخ القاعدة الآن", 0xFFFFFFFF, INDIGO, INDIGO, v ->
                        ask("سيُنشئ الخادم نسخة من القاعدة ويرفعها إلى Dropbox. قد يستغرق لحظات. متابعة؟",
                                "نسخ", this::runBackup)),
                UI.lp(activity, -1, -2, 12, 0));
        list.addView(c);
        UI.fadeIn(list);
    }

    /**
     * Posts the backup run request and stores the returned message as the banner. lastBackup
     * changes only when the response carries a non-empty value that is not "null", so the previous
     * date otherwise stays. A failure only toasts and keeps the old banner.
     */
    private void runBackup() {
        if (acting) return;
        acting = true;
        activity.toast("⏳ جارٍ نسخ القاعدة…");
        Bg.go(activity,
                () -> Net.postFormJson(BASE + "/intel/backup/run", new String[][]{}),
                d -> {
                    acting = false;
                    backupMsg = d.optString("message", ShopUI.ok(d) ? "تم" : "حدث خطأ");
                    String lb = d.optString("last_backup", "");
                    if (lb.length() > 0 && !"null".equals(lb)) lastBackup = lb;
                    renderBackup();
                },
                msg -> { acting = false; activity.toast(msg); });
    }

    // =====================================================================
    //  فرع صور النظام — رفع ملف إلى مجلد static (endpoint: intel/upload)
    // =====================================================================
    private void renderImages() {
        // Needs no network data. It rebuilds the form each time while keeping the same folder and
        // name fields.
        list.removeAllViews();
        LinearLayout c = card();

        TextView title = UI.start(UI.text(activity, "رفع ملف إلى مجلد النظام (static)", 15, INK, true));
        c.addView(title);

        c.addView(UI.start(UI.text(activity, "المجلد", 12, SOFT, true)), UI.lp(activity, -1, -2, 12, 4));
        if (folderEt == null) {
            folderEt = ShopUI.input(activity, "static", InputType.TYPE_CLASS_TEXT);
            folderEt.setSingleLine(true); folderEt.setText("static");
            folderEt.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        // The reused EditText may still belong to the previous card. Adding a view that already
        // has a parent throws, so it is detached first.
        detach(folderEt);
        c.addView(folderEt, new LinearLayout.LayoutParams(-1, -2));

        c.addView(UI.start(UI.text(activity, "اسم الملف (اختياري)", 12, SOFT, true)),
                UI.lp(activity, -1, -2, 10, 4));
        if (nameEt == null) {
            nameEt = ShopUI.input(activity, "مثال: logo.png", InputType.TYPE_CLASS_TEXT);
            nameEt.setSingleLine(true); nameEt.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        detach(nameEt);
        c.addView(nameEt, new LinearLayout.LayoutParams(-1, -2));

        // Shows the picked file's name, or the no-file text when nothing is picked.
        pickLabel = UI.start(UI.text(activity,
                picked == null ? "لم يتم اختيار ملف" : "📎 " + pickedName, 12, SOFT, true));
        c.addView(action("ic_image", "اختيار ملف", INDIGO, BLUE_L, 0xFFC7D2FE, v -> {
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            // Accepts any MIME type, limited to content that can be opened as a stream.
            it.setType("*/*"); it.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(Intent.createChooser(it, "اختر الملف"), REQ_PICK);
        }), UI.lp(activity, -1, -2, 14, 0));
        c.addView(pickLabel, UI.lp(activity, -1, -2, 6, 0));

        c.addView(action("ic_arrow_up", "رفع الملف", 0xFFFFFFFF, INDIGO, INDIGO, v -> upload()),
                UI.lp(activity, -1, -2, 12, 0));
        list.addView(c);
        UI.fadeIn(list);
    }

    private static void detach(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    /** يُستدعى بعد اختيار ملف من المعرض/المستندات. */
    void onPicked(Uri uri) {
        picked = uri; pickedName = "ملف";
        android.database.Cursor cur = null;
        try {
            cur = activity.getContentResolver().query(uri, null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                int idx = cur.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) pickedName = cur.getString(idx);
            }
        } catch (Exception ignored) {} finally { if (cur != null) cur.close(); }
        // pickLabel is null if the upload form has not been rendered yet.
        if (pickLabel != null) pickLabel.setText("📎 " + pickedName);
    }

    private void upload() {
        if (acting) return;
        if (picked == null) { activity.toast("اختر ملفاً أولاً"); return; }
        // A blank folder field falls back to "static".
        final String folder = folderEt.getText().toString().trim().length() == 0 ? "static" : folderEt.getText().toString().trim();
        final String customName = nameEt.getText().toString().trim();
        // Uses the custom name when given, otherwise the picked display name. custom_name is still
        // sent as its own field, even when empty.
        final String fileName = customName.length() > 0 ? customName : pickedName;
        acting = true;
        activity.toast("⏳ جارٍ رفع الملف…");
        // Copied to a final local for the background lambda, since the field may change before the
        // read runs.
        final Uri uri = picked;
        Bg.go(activity, () -> {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            if (in == null) throw new Bg.Msg("تعذّر قراءة الملف");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // Reads in 16 KiB chunks until read returns 0 or -1. For a 30 MB file, the check
                // fails once the total passes 26,214,400 bytes, and that chunk is never written.
                byte[] buf = new byte[16384]; int n; long total = 0;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > MAX_UP) throw new Bg.Msg("الملف أكبر من 25MB");
                    bos.write(buf, 0, n);
                }
            } finally { in.close(); }
            // The resolver's MIME type is used when known, otherwise application/octet-stream.
            String mime = activity.getContentResolver().getType(uri);
            return Net.postMultipartJson("/api/n/admin/intel/upload",
                    new String[][]{ {"folder_path", folder}, {"custom_name", customName} },
                    "file", fileName, mime == null ? "application/octet-stream" : mime, bos.toByteArray());
        }, d -> {
            acting = false;
            boolean ok = ShopUI.ok(d);
            activity.toast(d.optString("message", ok ? "تم" : "حدث خطأ"));
            // Success clears the pick and redraws the form. The reused folder and name fields keep
            // their text.
            if (ok) { picked = null; pickedName = null; renderImages(); }
        }, msg -> { acting = false; activity.toast(msg); });
    }

    // =====================================================================
    //  مكوّنات مشتركة
    // =====================================================================
    private LinearLayout card() {
        // Shared white rounded card with a border, used by every panel.
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(UI.boxStroke(activity, SURFACE, 20, BORDER, 1));
        c.setPadding(UI.dp(activity, 14), UI.dp(activity, 14),
                UI.dp(activity, 14), UI.dp(activity, 14));
        return c;
    }

    /**
     * Stat tile with a small label above a larger left-to-right value, both in the same colour on
     * a tinted background.
     */
    private View tile(String lbl, String val, int color, int bg) {
        LinearLayout t = new LinearLayout(activity);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setBackground(UI.box(activity, bg, 18));
        t.setPadding(UI.dp(activity, 12), UI.dp(activity, 10),
                UI.dp(activity, 12), UI.dp(activity, 10));
        t.addView(UI.start(UI.text(activity, lbl, 11, color, true)));
        TextView v = UI.start(UI.text(activity, val, 15, color, true));
        v.setTextDirection(View.TEXT_DIRECTION_LTR);
        t.addView(v, UI.lp(activity, -2, -2, 3, 0));
        return t;
    }

    private View sectionTitle(String text) {
        return UI.start(UI.text(activity, text, 15, INK, true));
    }

    private View empty(String text) {
        TextView t = UI.text(activity, text, 13, SOFT, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, UI.dp(activity, 40), 0, UI.dp(activity, 40));
        return t;
    }

    /**
     * Small rounded label whose text and background colours mark a status.
     */
    private TextView pill(String text, int fg, int bg) {
        TextView t = UI.text(activity, text, 10, fg, true);
        t.setPadding(UI.dp(activity, 8), UI.dp(activity, 3),
                UI.dp(activity, 8), UI.dp(activity, 3));
        t.setBackground(UI.box(activity, bg, 8));
        return t;
    }

    /**
     * Builds a rounded button holding an icon and a single-line label, with a press effect.
     * Callers set its width through the layout params.
     */
    private View action(String icon, String label, int fg, int bg, int border, View.OnClickListener onClick) {
        LinearLayout b = new LinearLayout(activity);
        b.setGravity(Gravity.CENTER);
        b.setPadding(UI.dp(activity, 10), UI.dp(activity, 11),
                UI.dp(activity, 10), UI.dp(activity, 11));
        b.setBackground(UI.boxStroke(activity, bg, 14, border, 1));
        b.addView(Icons.image(activity, icon, fg, 16), new LinearLayout.LayoutParams(
                UI.dp(activity, 16), UI.dp(activity, 16)));
        TextView t = UI.text(activity, label, 12, fg, true);
        t.setSingleLine(true);
        t.setPaddingRelative(UI.dp(activity, 5), 0, 0, 0);
        b.addView(t);
        b.setOnClickListener(onClick);
        UI.press(b);
        return b;
    }
}
