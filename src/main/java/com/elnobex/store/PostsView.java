package com.elnobex.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * صفحة المنشورات: القائمة العامة مع الفلترة، منشورات مستخدم واحد، أو منشور واحد (وضع التركيز).
 * تتضمن إنشاء منشور بحتى 4 صور، والإعجابات والتعليقات في أشرطة سفلية.
 */
public final class PostsView extends FrameLayout {
    public static final int REQ_IMGS = 7311;

    private static final int PRIMARY  = 0xFF1B56DB;
    private static final int PRIM_LIGHT = 0xFFE8F0FE;
    private static final int AMBER    = 0xFFF59E0B;
    private static final int AMBER_L  = 0xFFFEF3C7;
    private static final int DANGER   = 0xFFEF4444;
    private static final int DANGER_L = 0xFFFEE2E2;
    private static final int LIKE     = 0xFFE0245E;
    private static final int TEXT     = 0xFF0F172A;
    private static final int MUTED    = 0xFF64748B;
    private static final int BORDER   = 0xFFE2E8F0;
    private static final int BORDER2  = 0xFFCBD5E1;
    private static final int SURF3    = 0xFFF1F5F9;
    private static final int PAGE     = 0xFFEEF2F7;
    private static final int WHITE    = 0xFFFFFFFF;

    // أقصى عدد صور في المنشور الواحد
    private static final int MAX_IMGS = 4;

    private final MainActivity activity;
    private final ScrollView scroll;
    private final LinearLayout feed;
    private final LinearLayout pager;
    private final TextView countBadge;
    private final TextView titleTv;
    private final TextView wilVal;
    private final TextView balVal;
    private LinearLayout balField;
    private final TextView svcVal;
    private final LinearLayout chips;
    private final TextView sortVal;
    private final LinearLayout createHolder;

    private final boolean mine;
    private final long userId;

    /** معرّف المنشور في وضع "التركيز" على منشور واحد؛ 0 في الوضع العام. */
    private final long focus;

    public boolean isFocus() { return focus > 0; }

    /** معرّف المستخدم الحالي — يُستعمل لإضافته إلى لائحة المعجبين محلياً. */
    private long meId = Me.id;

    // فلاتر
    private boolean canFilter = false;
    private boolean isMod = false; // مشرف → يمكنه حذف أي منشور بدل الإبلاغ
    private String wilaya = "all";
    private String baladiya = "all";
    private String service = "";
    private String sort = "newest";
    private int page = 1;
    private int totalPages = 1;
    private boolean loading = false;

    // إنشاء منشور
    private JSONObject postData = new JSONObject(); // بيانات الاختيار (الولايات/الخدمات)
    private final ArrayList<Uri> picked = new ArrayList<>(); // صور مختارة، تُرفع مع المنشور
    private LinearLayout previews;   // معاينات الصور المصغّرة
    private TextView imgBadge;       // عدّاد على زر إضافة الصور
    private EditText postIn;
    private TextView submitTv;
    private boolean posting = false;
    private boolean createBuilt = false; // صندوق الإنشاء يُبنى مرة واحدة
    private PullRefresh ptr;

    public PostsView(MainActivity a, long userId) { this(a, userId, 0); }

    /** وضع "التركيز" على منشور واحد: يُجلب بـ ?post= بلا فلاتر/إنشاء/تقسيم. */
    public PostsView(MainActivity a, long userId, long focusId) {
        super(a);
        activity = a;
        focus = focusId;
        this.userId = userId;
        mine = userId > 0;
        setBackgroundColor(Theme.bg(PAGE));

        // بيانات الاختيار (الولايات/البلديات/الخدمات)
        postData = Pickers.data(a);

        // ── عمود الصفحة ──
        scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, 0, 0, UI.dp(a, 28));

        // ── شريط الرأس الأبيض المدوّر ──
        LinearLayout topbar = new LinearLayout(a);
        topbar.setGravity(Gravity.CENTER_VERTICAL);
        topbar.setPadding(UI.dp(a, 18), UI.dp(a, 16), UI.dp(a, 14), UI.dp(a, 16));
        float r = UI.dp(a, 28);
        GradientDrawable tbg = new GradientDrawable();
        tbg.setColor(Theme.bg(WHITE));
        tbg.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
        topbar.setBackground(tbg);
        topbar.setElevation(UI.dp(a, 4));
        if (mine || focus > 0) {
            FrameLayout back = new FrameLayout(a);
            back.setBackground(UI.boxStroke(a, WHITE, 21, BORDER, 1));
            ImageView ib = Icons.image(a, "ic_back", PRIMARY, 22);
            back.addView(ib, new FrameLayout.LayoutParams(UI.dp(a, 22), UI.dp(a, 22), Gravity.CENTER));
            back.setContentDescription("رجوع");
            back.setOnClickListener(v -> {
                if (focus > 0) activity.backFromPost(); else activity.showHome();
            });
            UI.press(back);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(UI.dp(a, 42), UI.dp(a, 42));
            blp.setMarginEnd(UI.dp(a, 12));
            topbar.addView(back, blp);
        }
        titleTv = UI.text(a, focus > 0 ? "منشور" : mine ? "منشورات " + (userId == Me.id ? Me.name : "") : a.getString(R.string.posts_title), 18, TEXT, true);
        titleTv.setSingleLine(true);
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        titleTv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        topbar.addView(titleTv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        // شارة عدد المنشورات في الرأس
        countBadge = UI.text(a, "", 12, PRIMARY, true);
        countBadge.setPadding(UI.dp(a, 12), UI.dp(a, 4), UI.dp(a, 12), UI.dp(a, 4));
        countBadge.setBackground(UI.box(a, PRIM_LIGHT, 20));
        LinearLayout.LayoutParams cblp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cblp.setMarginStart(UI.dp(a, 10));
        topbar.addView(countBadge, cblp);
        topbar.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1f));
        // زر الصفحة الرئيسية المدوّر الأبيض
        FrameLayout homeBtn = new FrameLayout(a);
        homeBtn.setBackground(UI.boxStroke(a, WHITE, 22, BORDER, 1));
        ImageView hb = Icons.image(a, "ic_home", PRIMARY, 22);
        homeBtn.addView(hb, new FrameLayout.LayoutParams(UI.dp(a, 22), UI.dp(a, 22), Gravity.CENTER));
        homeBtn.setContentDescription("الرئيسية");
        homeBtn.setOnClickListener(v -> activity.showHome());
        UI.press(homeBtn);
        if (!mine && focus == 0) topbar.addView(homeBtn, new LinearLayout.LayoutParams(UI.dp(a, 42), UI.dp(a, 42)));
        col.addView(topbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // ── صندوق الفلترة (في القائمة العامة فقط) — الاختيار مقفل ما لم يسمح السيرفر عبر guard() ──

        wilVal = UI.text(a, a.getString(R.string.posts_all_w), 13, TEXT, false);
        balVal = UI.text(a, a.getString(R.string.posts_all_b), 13, TEXT, false);
        svcVal = UI.text(a, a.getString(R.string.posts_all_s), 13, TEXT, false);
        chips = new LinearLayout(a);
        chips.setOrientation(LinearLayout.HORIZONTAL);

        if (!mine && focus == 0) {
        LinearLayout fbox = new LinearLayout(a);
        fbox.setOrientation(LinearLayout.VERTICAL);
        fbox.setPadding(UI.dp(a, 14), UI.dp(a, 14), UI.dp(a, 14), UI.dp(a, 12));
        fbox.setBackground(UI.boxStroke(a, WHITE, 20, BORDER, 1));
        fbox.setElevation(UI.dp(a, 2));
        fbox.addView(pill(wilVal, "ic_globe", v -> { if (!guard()) return; pickWilaya(); }), UI.lp(a, -1, -2, 0, 8));
        balField = pill(balVal, "ic_home", v -> { if (!guard()) return; pickBaladiya(); });
        balField.setVisibility(View.GONE);
        fbox.addView(balField, UI.lp(a, -1, -2, 0, 8));

        // صف الخدمة: قائمة خدمة (stretch) + زر بحث أيقوني بإطار متدرّج
        LinearLayout srow = new LinearLayout(a);
        srow.setGravity(Gravity.CENTER_VERTICAL);
        srow.addView(pill(svcVal, "ic_build", v -> { if (!guard()) return; pickService(); }),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        FrameLayout go = new FrameLayout(a);
        go.setBackground(UI.grad(a, PRIMARY, 0xFF3B82F6, 14));
        go.addView(Icons.image(a, "ic_search", WHITE, 22), new FrameLayout.LayoutParams(UI.dp(a, 22), UI.dp(a, 22), Gravity.CENTER));
        go.setContentDescription("بحث");
        go.setOnClickListener(v -> { if (!guard()) return; page = 1; load(); });
        UI.press(go);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(UI.dp(a, 46), UI.dp(a, 46));
        glp.setMarginStart(UI.dp(a, 8));
        srow.addView(go, glp);
        fbox.addView(srow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // رقاقات الفلترة النشطة
        fbox.addView(chips, UI.lp(a, -1, -2, 8, 0));
        LinearLayout.LayoutParams fblp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fblp.setMargins(UI.dp(a, 14), UI.dp(a, 14), UI.dp(a, 14), 0);
        col.addView(fbox, fblp);
        }

        // حاوية صندوق إنشاء المنشور (تُملأ عند التحميل إن سُمح بالإنشاء)
        createHolder = new LinearLayout(a);
        createHolder.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams chlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        chlp.setMargins(UI.dp(a, 12), UI.dp(a, 14), UI.dp(a, 12), 0);
        col.addView(createHolder, chlp);

        // شريط الترتيب: [ترتيب: الأحدث ▾]
        LinearLayout sortbar = new LinearLayout(a);
        sortbar.setGravity(Gravity.CENTER_VERTICAL);
        sortbar.addView(UI.text(a, R.string.posts_sort, 13, MUTED, true));
        sortVal = UI.text(a, a.getString(R.string.posts_newest), 13, TEXT, true);
        LinearLayout sortBtn = new LinearLayout(a);
        sortBtn.setGravity(Gravity.CENTER_VERTICAL);
        sortBtn.setPadding(UI.dp(a, 14), UI.dp(a, 7), UI.dp(a, 10), UI.dp(a, 7));
        sortBtn.setBackground(UI.boxStroke(a, WHITE, 20, BORDER2, 1));
        sortBtn.addView(sortVal);
        LinearLayout.LayoutParams sclp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sclp.setMarginStart(UI.dp(a, 8));
        sortbar.addView(sortBtn, sclp);
        ImageView vOpen = Icons.image(a, "ic_chevron_down", TEXT, 16);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(UI.dp(a, 16), UI.dp(a, 16));
        vlp.setMarginStart(UI.dp(a, 6));
        sortBtn.addView(vOpen, vlp);
        sortBtn.setOnClickListener(v -> {
            List<String> opts = new ArrayList<>();
            opts.add(activity.getString(R.string.posts_newest));
            opts.add(activity.getString(R.string.posts_oldest));
            pick("", opts, sortVal.getText().toString(), sel -> {
                sort = sel.equals(activity.getString(R.string.posts_oldest)) ? "oldest" : "newest";
                sortVal.setText(sel);
                page = 1;
                load();
            });
        });
        UI.press(sortBtn);
        LinearLayout.LayoutParams sblp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sblp.setMargins(UI.dp(a, 18), UI.dp(a, 14), UI.dp(a, 18), UI.dp(a, 6));
        // شريط الترتيب مخفي في وضع التركيز
        col.addView(sortbar, sblp);
        if (focus > 0) sortbar.setVisibility(View.GONE);

        feed = new LinearLayout(a);
        feed.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flp.setMargins(UI.dp(a, 12), 0, UI.dp(a, 12), 0);
        col.addView(feed, flp);

        pager = new LinearLayout(a);
        pager.setGravity(Gravity.CENTER);
        pager.setOrientation(LinearLayout.HORIZONTAL);
        col.addView(pager, UI.lp(a, -1, -2, 6, 0));

        scroll.addView(col, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ptr = new PullRefresh(a, scroll, scroll, () -> load(true));
        addView(ptr, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        load();
    }

    // ── اختيار الولاية/البلدية/الخدمة ──

    /** الفلترة متاحة فقط إن سمح السيرفر (can_filter)؛ وإلا تنبيه. */
    private boolean guard() {
        if (!canFilter) {
            activity.toast(activity.getString(R.string.posts_filter_locked));
            return false;
        }
        return true;
    }

    /** حقل اختيار مدوّر: أيقونة + قيمة + سهم. */
    private LinearLayout pill(TextView val, String icon, View.OnClickListener onClick) {
        LinearLayout p = new LinearLayout(activity);
        p.setGravity(Gravity.CENTER_VERTICAL);
        p.setPadding(UI.dp(activity, 14), UI.dp(activity, 12), UI.dp(activity, 12), UI.dp(activity, 12));
        p.setBackground(UI.boxStroke(activity, SURF3, 14, BORDER2, 1));
        p.addView(Icons.image(activity, icon, PRIMARY, 18), new LinearLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18)));
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        vlp.setMarginStart(UI.dp(activity, 10));
        val.setSingleLine(true);
        val.setEllipsize(TextUtils.TruncateAt.END);
        p.addView(val, vlp);
        p.addView(Icons.image(activity, "ic_chevron_down", MUTED, 16), new LinearLayout.LayoutParams(UI.dp(activity, 16), UI.dp(activity, 16)));
        p.setOnClickListener(onClick);
        UI.press(p);
        return p;
    }

    private void pickService() {
        List<String> opts = new ArrayList<>();
        opts.add(activity.getString(R.string.posts_all_s));
        JSONArray g = postData.optJSONArray("s");
        if (g != null) {
            for (int i = 0; i < g.length(); i++) {
                JSONObject o = g.optJSONObject(i);
                if (o == null) continue;
                opts.add(Pickers.HDR + o.optString("g")); // رأس مجموعة
                JSONArray items = o.optJSONArray("i");
                if (items != null) for (int j = 0; j < items.length(); j++) opts.add(items.optString(j));
            }
        }
        pick(activity.getString(R.string.posts_pick_s), opts, service.length() == 0 ? activity.getString(R.string.posts_all_s) : service, sel -> {
            service = sel.equals(activity.getString(R.string.posts_all_s)) ? "" : sel;
            svcVal.setText(sel);
        });
    }

    private void pickBaladiya() {
        JSONArray communes = Pickers.communes(activity, wilaya);
        if (communes == null) return;
        List<String> opts = new ArrayList<>();
        opts.add(activity.getString(R.string.posts_all_b));
        for (int i = 0; i < communes.length(); i++) opts.add(communes.optString(i));
        pick(activity.getString(R.string.posts_pick_b), opts, "all".equals(baladiya) ? activity.getString(R.string.posts_all_b) : baladiya, sel -> {
            baladiya = sel.equals(activity.getString(R.string.posts_all_b)) ? "all" : sel;
            balVal.setText(sel);
        });
    }

    private void pickWilaya() {
        List<String> opts = new ArrayList<>();
        opts.add(activity.getString(R.string.posts_all_w));
        JSONArray w = postData.optJSONArray("w");
        if (w != null) for (int i = 0; i < w.length(); i++) opts.add(w.optString(i));
        pick(activity.getString(R.string.posts_pick_w), opts, "all".equals(wilaya) ? activity.getString(R.string.posts_all_w) : wilaya, sel -> {
            wilaya = sel.equals(activity.getString(R.string.posts_all_w)) ? "all" : sel;
            wilVal.setText(sel);
            baladiya = "all";
            balVal.setText(activity.getString(R.string.posts_all_b));
            balField.setVisibility("all".equals(wilaya) || Pickers.communes(activity, wilaya) == null ? View.GONE : View.VISIBLE);
        });
    }

    // ── محدد الاختيار المشترك (Pickers) ──

    private interface Picked { void onPicked(String sel); }

    private void pick(String title, List<String> options, String current, Picked cb) {
        Pickers.pick(activity, title, options, current, options.size() > 8, sel -> cb.onPicked(sel));
    }

    // ── نافذة تأكيد مشتركة ──
    private void confirm(String text, Runnable onYes) {
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(R.string.posts_yes, (d, w) -> onYes.run())
                .setNegativeButton(R.string.posts_no, null)
                .show();
    }

    // ── التحميل ──

    private void load() { load(false); }

    /** silent = سحب للتحديث: لا هيكل تحميل يمحو المحتوى، والخطأ يظهر كتنبيه فقط. */
    private void load(boolean silent) {
        if (loading) {
            if (silent && ptr != null) ptr.done();
            return;
        }
        loading = true;
        if (!silent) {
            feed.removeAllViews();
            pager.removeAllViews();
            feed.addView(UI.skeleton(activity, 3)); // هيكل تحميل
        }

        final String path;
        final StringBuilder pb = new StringBuilder("/api/n/posts?page=" + page + "&sort=" + sort);
        if (focus > 0) {
            // وضع التركيز: منشور واحد
            path = "/api/n/posts?post=" + focus;
        } else {
            try {
                if (mine) pb.append(userId == Me.id ? "&mine=1" : "").append("&user=").append(userId);
                if (!"all".equals(wilaya)) pb.append("&wilaya=").append(URLEncoder.encode(wilaya, "UTF-8"));
                if (!"all".equals(baladiya)) pb.append("&baladiya=").append(URLEncoder.encode(baladiya, "UTF-8"));
                if (service.length() > 0) pb.append("&service=").append(URLEncoder.encode(service, "UTF-8"));
            } catch (Exception ignore) {}
            path = pb.toString();
        }
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception { return Net.get(path); }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject d) {
                loading = false;
                if (ptr != null) ptr.done();
                render(d);
            }
        }, new Bg.Fail() {
            @Override public void fail(String m) {
                loading = false;
                if (ptr != null) ptr.done();
                if (silent) { activity.toast(m); return; }
                feed.removeAllViews();
                feed.addView(UI.state(activity, "ic_error", m, v -> load()));
            }
        });
    }

    private void render(JSONObject d) {
        feed.removeAllViews();
        if (mine && !d.has("owner_id")) {
            feed.addView(UI.state(activity, "ic_error", activity.getString(R.string.posts_backend_old), null));
            return;
        }
        canFilter = d.optBoolean("can_filter");
        isMod = d.optBoolean("is_mod");
        meId = d.optLong("me_id", Me.id);
        page = d.optInt("page", 1);
        totalPages = d.optInt("total_pages", 1);
        // عدد المنشورات في شارة الرأس
        countBadge.setText(activity.getString(R.string.posts_count, d.optInt("total")));
        if (mine && d.optString("owner_name").length() > 0) titleTv.setText("منشورات " + d.optString("owner_name"));

        // صندوق إنشاء المنشور — يُبنى مرة واحدة إن سمح السيرفر، وليس في وضع التركيز
        if (d.optBoolean("can_create") && !createBuilt && focus == 0) {
            createBuilt = true;
            createHolder.addView(createBox());
        }

        renderChips();

        JSONArray posts = d.optJSONArray("posts");
        // وضع التركيز: أبقِ المنشور المطلوب فقط
        if (focus > 0 && posts != null) {
            JSONArray one = new JSONArray();
            for (int k = 0; k < posts.length(); k++) {
                JSONObject po = posts.optJSONObject(k);
                if (po != null && po.optLong("id") == focus) one.put(po);
            }
            posts = one;
        }
        if (posts == null || posts.length() == 0) {
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setPadding(UI.dp(activity, 24), UI.dp(activity, 48), UI.dp(activity, 24), UI.dp(activity, 24));
            // أيقونة المقالة في دائرة فاتحة كبيرة
            FrameLayout badge = UI.badge(activity, "ic_article", UI.oval(PRIM_LIGHT), PRIMARY, 84, 40);
            LinearLayout.LayoutParams barlp = UI.lp(activity, 84, 84, 0, 14);
            barlp.gravity = Gravity.CENTER_HORIZONTAL;
            box.addView(badge, barlp);
            TextView a = UI.text(activity, R.string.posts_empty_t, 17, TEXT, true);
            a.setGravity(Gravity.CENTER);
            box.addView(a, UI.lp(activity, -2, -2, 0, 6));
            TextView b = UI.text(activity, R.string.posts_empty_s, 13, MUTED, false);
            b.setGravity(Gravity.CENTER);
            box.addView(b);
            feed.addView(box);
        } else {
            for (int i = 0; i < posts.length(); i++) {
                JSONObject p = posts.optJSONObject(i);
                if (p == null) continue;
                View card = card(p);
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                clp.setMargins(0, 0, 0, UI.dp(activity, 14));
                feed.addView(card, clp);
                UI.fadeIn(card);
            }
        }

        if (focus == 0) renderPager(); else pager.removeAllViews();
        // بعد كل تحميل تُفتح القائمة من أعلاها
        scroll.post(() -> scroll.scrollTo(0, 0));
    }

    // ── رقاقات الفلترة ──

    private void renderChips() {
        chips.removeAllViews();
        if (!"all".equals(wilaya)) chips.addView(chip("\ud83d\udccd " + wilaya, 0xFFDBEAFE, 0xFF1E40AF));
        if (!"all".equals(baladiya)) chips.addView(chip("\ud83c\udfd8\ufe0f " + baladiya, 0xFFD1FAE5, 0xFF047857));
        if (service.length() > 0) chips.addView(chip("\u26a1 " + service, 0xFFFEF3C7, 0xFF92400E));
        chips.setVisibility(chips.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    private View chip(String label, int bg, int fg) {
        TextView c = UI.text(activity, label, 11, fg, true);
        c.setPadding(UI.dp(activity, 10), UI.dp(activity, 4), UI.dp(activity, 10), UI.dp(activity, 4));
        c.setBackground(UI.box(activity, bg, 14));
        c.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(UI.dp(activity, 6));
        c.setLayoutParams(lp);
        return c;
    }

    // ── تقسيم الصفحات ──

    private void renderPager() {
        pager.removeAllViews();
        if (totalPages <= 1) return;
        if (page > 1) pager.addView(pageBtn(R.string.posts_prev, "ic_chevron_left", true, -1));
        TextView info = UI.text(activity, activity.getString(R.string.posts_page_of, page, totalPages), 13, MUTED, true);
        info.setPadding(UI.dp(activity, 14), 0, UI.dp(activity, 14), 0);
        pager.addView(info);
        if (page < totalPages) pager.addView(pageBtn(R.string.posts_next, "ic_chevron_left", false, 1));
    }

    private View pageBtn(int label, String icon, boolean prev, int step) {
        LinearLayout b = new LinearLayout(activity);
        b.setGravity(Gravity.CENTER);
        b.setPadding(UI.dp(activity, 18), UI.dp(activity, 10), UI.dp(activity, 18), UI.dp(activity, 10));
        b.setBackground(UI.grad(activity, PRIMARY, 0xFF3B82F6, 22));
        ImageView ic = Icons.image(activity, icon, WHITE, 16);
        if (prev) ic.setRotation(180f);
        if (prev) b.addView(ic, new LinearLayout.LayoutParams(UI.dp(activity, 16), UI.dp(activity, 16)));
        TextView t = UI.text(activity, label, 14, WHITE, true);
        t.setPadding(UI.dp(activity, 6), 0, UI.dp(activity, 6), 0);
        b.addView(t);
        if (!prev) b.addView(ic, new LinearLayout.LayoutParams(UI.dp(activity, 16), UI.dp(activity, 16)));
        b.setOnClickListener(v -> {
            page += step;
            load();
        });
        UI.press(b);
        return b;
    }

    // ── بطاقة منشور ──

    /** حالة البطاقة الحيّة: الإعجابات (تحديث لحظي + لائحة المعجبين) والتعليقات (عداد لحظي). */
    private final class Card {
        JSONObject post; LinearLayout root; boolean liked; int likes;
        final java.util.ArrayList<JSONObject> likers = new java.util.ArrayList<>();
        final java.util.ArrayList<JSONObject> cmts = new java.util.ArrayList<>();
        int comments; TextView likeCnt, cmtCnt; TextView bodyTv; ImageView heart;
    }

    private View card(JSONObject p) {
        final Card pc = new Card();
        pc.post = p;
        pc.liked = p.optBoolean("liked");
        pc.likes = p.optInt("likes_count");
        JSONArray lks = p.optJSONArray("likes");
        if (lks != null) for (int k = 0; k < lks.length(); k++) pc.likers.add(lks.optJSONObject(k));
        JSONArray commentsJson = p.optJSONArray("comments");
        if (commentsJson != null) for (int k = 0; k < commentsJson.length(); k++) {
            JSONObject c = commentsJson.optJSONObject(k);
            if (c != null) pc.cmts.add(c);
        }
        pc.comments = pc.cmts.size();
        final long uid = p.optLong("user_id");

        LinearLayout card = new LinearLayout(activity);
        pc.root = card;
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(UI.boxStroke(activity, WHITE, 20, BORDER, 1));
        card.setElevation(UI.dp(activity, 3));
        card.setClipToOutline(true);

        // ── رأس البطاقة: صورة دائرية + الاسم (يفتح البروفايل العام) + الوقت + زر النقاط ──
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(UI.dp(activity, 14), UI.dp(activity, 14), UI.dp(activity, 12), UI.dp(activity, 8));
        ImageView av = avatar(p.optString("image"), 46);
        final View.OnClickListener openProf = v -> activity.showPublic(uid);
        av.setOnClickListener(openProf);
        head.addView(av, new LinearLayout.LayoutParams(UI.dp(activity, 46), UI.dp(activity, 46)));
        LinearLayout meta = new LinearLayout(activity);
        meta.setOrientation(LinearLayout.VERTICAL);
        TextView an = UI.text(activity, p.optString("name"), 15, TEXT, true);
        start(an);
        an.setOnClickListener(openProf);
        meta.addView(an, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView at = UI.text(activity, ChatsView.nice(p.optString("time")), 11, MUTED, false);
        start(at);
        meta.addView(at, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        mlp.setMarginStart(UI.dp(activity, 10));
        head.addView(meta, mlp);
        // زر 3 نقاط — قائمة عمليات المنشور
        FrameLayout dots = new FrameLayout(activity);
        dots.setBackground(UI.oval(SURF3));
        dots.addView(Icons.image(activity, "ic_more_v", MUTED, 20), new FrameLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20), Gravity.CENTER));
        dots.setContentDescription("المزيد");
        dots.setOnClickListener(v -> postMenu(pc));
        UI.press(dots);
        head.addView(dots, new LinearLayout.LayoutParams(UI.dp(activity, 36), UI.dp(activity, 36)));
        card.addView(head);

        // شريحة الخدمة + الولاية تحت الاسم — لا تظهر في صفحة منشورات مستخدم واحد
        String svc = p.optString("service", "");
        String wil = p.optString("wilaya", "");
        boolean hasSvc = svc.length() > 0 && !"null".equals(svc);
        boolean hasWil = wil.length() > 0 && !"null".equals(wil);
        if (!mine && (hasSvc || hasWil)) {
            LinearLayout pills = new LinearLayout(activity);
            pills.setPadding(UI.dp(activity, 14), 0, UI.dp(activity, 14), UI.dp(activity, 6));
            if (hasSvc) {
                pills.addView(chip("\u26a1 " + svc, 0xFFFEF3C7, 0xFF92400E));
            }
            if (hasWil) {
                pills.addView(chip("\ud83d\udccd " + wil, 0xFFDBEAFE, 0xFF1E40AF));
            }
            card.addView(pills);
        }

        // ── نص طويل: 5 أسطر + زر عرض المزيد / عرض أقل ──
        String content = p.optString("content");
        if (content.length() > 0) {
            LinearLayout body = new LinearLayout(activity);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(UI.dp(activity, 16), UI.dp(activity, 2), UI.dp(activity, 16), UI.dp(activity, 10));
            final TextView tv = UI.text(activity, content, 15, TEXT, false);
            pc.bodyTv = tv; // تحديث نص المنشور عند تعديله بلا إعادة تحميل كامل
            tv.setLineSpacing(UI.dp(activity, 4), 1f);
            tv.setTextIsSelectable(true);
            body.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            final TextView more = UI.text(activity, R.string.posts_more, 13, PRIMARY, true);
            more.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            more.setPadding(0, UI.dp(activity, 6), UI.dp(activity, 8), UI.dp(activity, 2));
            more.setVisibility(View.GONE);
            body.addView(more, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            card.addView(body);
            // عدد الأسطر لا يُعرف إلا بعد التخطيط — يؤجَّل الفحص
            tv.post(() -> {
                if (tv.getLineCount() <= 5) return;
                tv.setMaxLines(5);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                more.setVisibility(View.VISIBLE);
                more.setOnClickListener(v -> {
                    boolean wasShort = tv.getMaxLines() == 5;
                    tv.setMaxLines(wasShort ? Integer.MAX_VALUE : 5);
                    tv.setEllipsize(wasShort ? null : TextUtils.TruncateAt.END);
                    more.setText(wasShort ? R.string.posts_less : R.string.posts_more);
                });
            });
        }

        // ── الصور: شبكة حسب العدد، والضغط يفتح العارض ──
        JSONArray imgs = p.optJSONArray("images");
        if (imgs != null && imgs.length() > 0) card.addView(gallery(imgs));

        // ── شريط الإجراءات: إعجاب (قلب + عدد) + المعجبون + تعليقات (أيقونة + عدد) ──
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(UI.dp(activity, 10), UI.dp(activity, 10), UI.dp(activity, 10), UI.dp(activity, 10));
        LinearLayout like = actionBtn();
        pc.heart = Icons.image(activity, pc.liked ? "ic_heart" : "ic_heart_o", pc.liked ? LIKE : MUTED, 20);
        like.addView(pc.heart, new LinearLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20)));
        pc.likeCnt = UI.text(activity, pc.likes > 0 ? String.valueOf(pc.likes) : "", 13, pc.liked ? LIKE : MUTED, true);
        pc.likeCnt.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        like.addView(pc.likeCnt);
        like.setContentDescription("إعجاب");
        like.setOnClickListener(v -> toggleLike(pc));
        actions.addView(like);
        // المعجبون — يفتح لائحة المعجبين
        LinearLayout likersBtn = actionBtn();
        likersBtn.addView(Icons.image(activity, "ic_people", MUTED, 20), new LinearLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20)));
        TextView likersLabel = UI.text(activity, R.string.posts_likers, 12, MUTED, true);
        likersLabel.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        likersBtn.addView(likersLabel);
        likersBtn.setOnClickListener(v -> likersSheet(pc));
        actions.addView(likersBtn);
        actions.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        LinearLayout cmt = actionBtn();
        cmt.addView(Icons.image(activity, "ic_comment", PRIMARY, 20), new LinearLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20)));
        pc.cmtCnt = UI.text(activity, String.valueOf(pc.comments), 13, PRIMARY, true);
        pc.cmtCnt.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        cmt.addView(pc.cmtCnt);
        cmt.setContentDescription("التعليقات");
        cmt.setOnClickListener(v -> commentsSheet(pc));
        actions.addView(cmt);

        // فاصل ناعم ثم شريط الإجراءات
        View line = new View(activity);
        line.setBackgroundColor(Theme.bg(BORDER));
        card.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(activity, 1)));
        card.addView(actions);
        return card;
    }

    private void start(TextView tv) {
        tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        tv.setGravity(Gravity.START);
    }

    // ── صندوق إنشاء المنشور ──

    private View createBox() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(UI.dp(activity, 14), UI.dp(activity, 14), UI.dp(activity, 14), UI.dp(activity, 12));
        box.setBackground(UI.boxStroke(activity, WHITE, 20, BORDER, 1));
        box.setElevation(UI.dp(activity, 2));

        // شريط معلومات أعلى الصندوق
        LinearLayout note = new LinearLayout(activity);
        note.setGravity(Gravity.CENTER_VERTICAL);
        note.setPadding(UI.dp(activity, 12), UI.dp(activity, 10), UI.dp(activity, 12), UI.dp(activity, 10));
        note.setBackground(UI.box(activity, PRIM_LIGHT, 12));
        note.addView(Icons.image(activity, "ic_info", PRIMARY, 18), new LinearLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18)));
        TextView ntv = UI.text(activity, R.string.posts_create_hint, 12, 0xFF1E40AF, false);
        ntv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        nlp.setMarginStart(UI.dp(activity, 8));
        note.addView(ntv, nlp);
        box.addView(note, UI.lp(activity, -1, -2, 0, 10));

        postIn = new EditText(activity);
        postIn.setHint(R.string.posts_create_ph);
        postIn.setTextSize(15);
        postIn.setTextColor(Theme.fg(TEXT));
        postIn.setHintTextColor(Theme.fg(0xFF94a3b8));
        postIn.setTypeface(Fonts.regular);
        postIn.setMinLines(3);
        postIn.setMaxLines(8);
        postIn.setGravity(Gravity.TOP | Gravity.START);
        postIn.setPadding(UI.dp(activity, 14), UI.dp(activity, 12), UI.dp(activity, 14), UI.dp(activity, 12));
        postIn.setBackground(UI.boxStroke(activity, SURF3, 14, BORDER2, 1));
        // نص متعدد الأسطر بحد 1000 حرف
        postIn.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        postIn.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        box.addView(postIn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // عدّاد الأحرف المتبقية
        final TextView counter = UI.text(activity, activity.getString(R.string.posts_chars_left, 1000), 11, MUTED, false);
        counter.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        counter.setPadding(UI.dp(activity, 4), UI.dp(activity, 4), 0, UI.dp(activity, 6));
        box.addView(counter);
        postIn.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int af) {}
            public void onTextChanged(CharSequence s, int a, int b2, int c) {}
            public void afterTextChanged(Editable s) {
                counter.setText(activity.getString(R.string.posts_chars_left, 1000 - s.length()));
            }
        });

        // شريط معاينات الصور المختارة (أفقي، يختفي حتى يُختار شيء)
        previews = new LinearLayout(activity);
        previews.setOrientation(LinearLayout.HORIZONTAL);
        HorizontalScrollView pscroll = new HorizontalScrollView(activity);
        pscroll.setHorizontalScrollBarEnabled(false);
        pscroll.addView(previews, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        pscroll.setVisibility(View.GONE);
        previews.setTag(pscroll); // مرجع للإظهار/الإخفاء
        box.addView(pscroll, UI.lp(activity, -1, -2, 0, 8));

        // صف الأزرار: إضافة صور + عدّاد / مسح / نشر
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout addImg = new LinearLayout(activity);
        addImg.setGravity(Gravity.CENTER_VERTICAL);
        addImg.setPadding(UI.dp(activity, 12), UI.dp(activity, 9), UI.dp(activity, 14), UI.dp(activity, 9));
        addImg.setBackground(UI.box(activity, SURF3, 20));
        addImg.addView(Icons.image(activity, "ic_image", PRIMARY, 20), new LinearLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20)));
        TextView addLbl = UI.text(activity, R.string.posts_add_imgs, 13, PRIMARY, true);
        addLbl.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        addImg.addView(addLbl);
        // عدّاد الصور على زر الإضافة — مخفي عند الصفر
        imgBadge = UI.text(activity, "0", 11, WHITE, true);
        imgBadge.setGravity(Gravity.CENTER);
        imgBadge.setBackground(UI.oval(PRIMARY));
        imgBadge.setVisibility(View.GONE);
        LinearLayout.LayoutParams iblp = new LinearLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20));
        iblp.setMarginStart(UI.dp(activity, 6));
        addImg.addView(imgBadge, iblp);
        addImg.setOnClickListener(v -> {
            if (picked.size() >= MAX_IMGS) {
                activity.toast(activity.getString(R.string.posts_max_imgs, MAX_IMGS));
                return;
            }
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            activity.startActivityForResult(Intent.createChooser(i, activity.getString(R.string.posts_add_imgs)), REQ_IMGS);
        });
        UI.press(addImg);
        row.addView(addImg);

        LinearLayout clearBtn = new LinearLayout(activity);
        clearBtn.setGravity(Gravity.CENTER_VERTICAL);
        clearBtn.setPadding(UI.dp(activity, 10), UI.dp(activity, 9), UI.dp(activity, 10), UI.dp(activity, 9));
        clearBtn.addView(Icons.image(activity, "ic_close", DANGER, 14), new LinearLayout.LayoutParams(UI.dp(activity, 14), UI.dp(activity, 14)));
        TextView clearLbl = UI.text(activity, R.string.posts_clear_imgs, 12, DANGER, true);
        clearLbl.setPaddingRelative(UI.dp(activity, 4), 0, 0, 0);
        clearBtn.addView(clearLbl);
        clearBtn.setOnClickListener(v -> {
            picked.clear();
            refreshPreviews();
        });
        row.addView(clearBtn);

        row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        LinearLayout publish = new LinearLayout(activity);
        publish.setGravity(Gravity.CENTER);
        publish.setPadding(UI.dp(activity, 20), UI.dp(activity, 10), UI.dp(activity, 20), UI.dp(activity, 10));
        publish.setBackground(UI.grad(activity, PRIMARY, 0xFF3B82F6, 22));
        ImageView send = Icons.image(activity, "ic_send_plane", WHITE, 18);
        send.setRotation(180f); // مرآة للاتجاه العربي
        publish.addView(send, new LinearLayout.LayoutParams(UI.dp(activity, 18), UI.dp(activity, 18)));
        submitTv = UI.text(activity, R.string.posts_publish, 14, WHITE, true);
        submitTv.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        publish.addView(submitTv);
        publish.setOnClickListener(v -> submitPost());
        UI.press(publish);
        row.addView(publish);
        box.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return box;
    }

    /** استقبال الصور المختارة (حتى الحد الأقصى). */
    public void onImages(List<Uri> uris) {
        for (int i = 0; i < uris.size(); i++) {
            if (picked.size() >= MAX_IMGS) { activity.toast(activity.getString(R.string.posts_max_imgs, MAX_IMGS)); break; }
            picked.add(uris.get(i));
        }
        refreshPreviews();
    }

    // ── معاينات الصور المصغّرة (مع زر إزالة) ──

    private void refreshPreviews() {
        if (previews == null) return;
        previews.removeAllViews();
        ((View) previews.getTag()).setVisibility(picked.isEmpty() ? View.GONE : View.VISIBLE);
        imgBadge.setVisibility(picked.isEmpty() ? View.GONE : View.VISIBLE);
        imgBadge.setText(String.valueOf(picked.size()));
        for (int i = 0; i < picked.size(); i++) {
            final Uri u = picked.get(i);
            FrameLayout cell = new FrameLayout(activity);
            final ImageView iv = new ImageView(activity);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(UI.box(activity, SURF3, 12));
            iv.setClipToOutline(true);
            cell.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            FrameLayout rm = new FrameLayout(activity); // زر إزالة صغير أعلى اليسار
            rm.setBackground(UI.oval(0xCC000000));
            rm.addView(Icons.image(activity, "ic_close", WHITE, 12), new FrameLayout.LayoutParams(UI.dp(activity, 12), UI.dp(activity, 12), Gravity.CENTER));
            rm.setContentDescription("إزالة الصورة");
            rm.setOnClickListener(v -> {
                picked.remove(u);
                refreshPreviews();
            });
            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(UI.dp(activity, 22), UI.dp(activity, 22), Gravity.TOP | Gravity.LEFT);
            rlp.setMargins(UI.dp(activity, 4), UI.dp(activity, 4), 0, 0);
            cell.addView(rm, rlp);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(UI.dp(activity, 84), UI.dp(activity, 84));
            clp.setMarginEnd(UI.dp(activity, 8));
            previews.addView(cell, clp);
            Bg.go(activity, new Bg.Job<Bitmap>() {
                @Override public Bitmap run() throws Exception { return decode(u, 240); }
            }, new Bg.Ok<Bitmap>() {
                @Override public void ok(Bitmap b) { iv.setImageBitmap(b); }
            }, new Bg.Fail() { @Override public void fail(String m) { /* معاينة مصغّرة — فشلها صامت */ } });
        }
    }

    // ── تصغير الصور ──

    /** فك ترميز صورة مُصغّرة: قراءة أولى للأبعاد فقط، ثم قراءة ثانية بنسبة التصغير. */
    private Bitmap decode(Uri uri, int target) throws Exception {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, bo);
        in.close();
        int sample = 1;
        while (bo.outWidth / (sample * 2) >= target && bo.outHeight / (sample * 2) >= target) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        in = activity.getContentResolver().openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
        in.close();
        if (bmp == null) throw new Bg.Msg(activity.getString(R.string.err_generic));
        return bmp;
    }

    // ── نشر المنشور: ضغط JPEG تدريجي لكل صورة، ثم multipart ──

    private void submitPost() {
        if (posting) return;
        String text = postIn.getText().toString().trim();
        if (text.length() == 0 && picked.isEmpty()) {
            activity.toast(activity.getString(R.string.posts_empty_post));
            return;
        }
        posting = true;
        submitTv.setText(R.string.posts_publishing);
        final java.util.ArrayList<Uri> uris = new java.util.ArrayList<>(picked);
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception {
                java.util.ArrayList<byte[]> blobs = new java.util.ArrayList<>();
                for (int i = 0; i < uris.size(); i++) {
                    Bitmap bmp = decode(uris.get(i), 1280);
                    int quality = 82;
                    byte[] data;
                    do {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                        data = bos.toByteArray();
                        quality -= 12; // 82 → 70 → 58 → 46 → 34
                    } while (data.length > 1_900_000 && quality > 30);
                    blobs.add(data);
                }
                return Net.postMultipartFilesJson("/api/n/posts/create",
                        new String[][]{{"content", text}}, "images", blobs);
            }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject res) {
                posting = false;
                submitTv.setText(R.string.posts_publish);
                if (!"ok".equals(res.optString("status"))) {
                    activity.toast(res.optString("message", activity.getString(R.string.err_generic)));
                    return;
                }
                postIn.setText("");
                picked.clear();
                refreshPreviews();
                activity.toast(activity.getString(R.string.posts_published));
                // يُعاد الترتيب إلى الأحدث ليظهر المنشور الجديد أولاً
                sort = "newest"; sortVal.setText(activity.getString(R.string.posts_newest));
                page = 1;
                load();
            }
        }, new Bg.Fail() {
            @Override public void fail(String m) {
                posting = false;
                submitTv.setText(R.string.posts_publish);
                activity.toast(m);
            }
        });
    }

    /** زر إجراء مدوّر بخلفية رمادية فاتحة — يُملأ لاحقاً. */
    private LinearLayout actionBtn() {
        LinearLayout b = new LinearLayout(activity);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding(UI.dp(activity, 12), UI.dp(activity, 8), UI.dp(activity, 12), UI.dp(activity, 8));
        b.setBackground(UI.box(activity, SURF3, 20));
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) b.getLayoutParams()).setMarginEnd(UI.dp(activity, 8));
        UI.press(b);
        return b;
    }

    /** صورة دائرية بخلفية رمادية فاتحة. */
    private ImageView avatar(String url, int sizeDp) {
        ImageView iv = new ImageView(activity);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(UI.oval(SURF3));
        Img.circle(iv);
        if (url != null && url.length() > 0) Img.load(activity, iv, url, 160);
        return iv;
    }

    // ── شبكة الصور ──

    private View gallery(JSONArray imgs) {
        int n = imgs.length();
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        // تقسيم الصفوف وارتفاعاتها حسب العدد
        int[] rows, heights;
        if (n == 1)      { rows = new int[]{1}; heights = new int[]{250}; }
        else if (n == 2) { rows = new int[]{2}; heights = new int[]{190}; }
        else if (n == 3) { rows = new int[]{1, 2}; heights = new int[]{190, 120}; }
        else if (n == 4) { rows = new int[]{2, 2}; heights = new int[]{140, 140}; }
        else             { rows = new int[]{2, 3}; heights = new int[]{150, 110}; }
        int idx = 0;
        for (int r = 0; r < rows.length; r++) {
            LinearLayout row = new LinearLayout(activity);
            for (int c = 0; c < rows[r] && idx < n; c++, idx++) {
                int extra = idx == 4 && n > 5 ? n - 5 : 0; // "+N" فوق الخانة الأخيرة
                View cell = imgCell(imgs.optString(idx), extra, n == 1);
                float w = 1f; // خانات متساوية بالوزن
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UI.dp(activity, heights[r]), w);
                lp.setMargins(UI.dp(activity, 1), UI.dp(activity, 1), UI.dp(activity, 1), UI.dp(activity, 1));
                row.addView(cell, lp);
            }
            wrap.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return wrap;
    }

    /** خانة صورة واحدة: الضغط يفتح العارض، مع "+N" عند وجود صور أكثر. */
    private View imgCell(final String path, int extra, boolean solo) {
        FrameLayout cell = new FrameLayout(activity);
        cell.setBackgroundColor(Theme.bg(SURF3));
        ImageView iv = new ImageView(activity);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        Img.load(activity, iv, path, 900);
        if (solo) {
            // صورة واحدة = أيقونة "فتح" بيضاء في الزاوية
            FrameLayout ex = new FrameLayout(activity);
            ex.setBackground(UI.oval(0x99000000));
            ex.addView(Icons.image(activity, "ic_open", WHITE, 16), new FrameLayout.LayoutParams(UI.dp(activity, 16), UI.dp(activity, 16), Gravity.CENTER));
            FrameLayout.LayoutParams elp = new FrameLayout.LayoutParams(UI.dp(activity, 32), UI.dp(activity, 32), Gravity.BOTTOM | Gravity.LEFT);
            elp.setMargins(UI.dp(activity, 10), 0, 0, UI.dp(activity, 10));
            cell.addView(ex, elp);
        }
        if (extra > 0) {
            TextView more = UI.text(activity, "+" + extra, 24, WHITE, true);
            more.setGravity(Gravity.CENTER);
            more.setBackgroundColor(Theme.bg(0x99000000));
            cell.addView(more, new FrameLayout.LayoutParams(-1, -1));
        }
        cell.setOnClickListener(v -> activity.showImage(path));
        return cell;
    }

    // ── إعجاب لحظي: تبديل فوري على الواجهة (مع نبضة) ثم مزامنة مع السيرفر ──

    private void paintLike(Card c) {
        c.heart.setImageDrawable(Icons.get(activity, c.liked ? "ic_heart" : "ic_heart_o", c.liked ? LIKE : MUTED, 20));
        c.likeCnt.setText(c.likes > 0 ? String.valueOf(c.likes) : "");
        c.likeCnt.setTextColor(Theme.fg(c.liked ? LIKE : MUTED));
    }

    private void copyText(String text) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("elnobex", text));
        activity.toast("\u2705 تم النسخ");
    }

    /** قائمة عمليات المنشور: نسخ/مشاركة/توجيه، وتعديل للمالك، وحذف للمالك أو المشرف وإلا إبلاغ. */
    private void postMenu(final Card cardC) {
        final JSONObject post = cardC.post;
        final long pid = post.optLong("id");
        final boolean ownP = post.optLong("user_id") == meId;
        final boolean canDel = ownP || isMod;
        final String txt = post.optString("content", "");
        java.util.ArrayList<Item> items = new java.util.ArrayList<>();
        if (txt.length() > 0)
            items.add(new Item("ic_copy", PRIMARY, PRIM_LIGHT, "نسخ النص", () -> copyText(txt)));
        items.add(new Item("ic_copy", PRIMARY, PRIM_LIGHT, "نسخ رابط المنشور",
                () -> copyText(Net.BASE + "/post/" + pid)));
        items.add(new Item("ic_share", PRIMARY, PRIM_LIGHT, "مشاركة", () -> sharePost(post, false)));
        items.add(new Item("ic_send_plane", PRIMARY, PRIM_LIGHT, "إعادة توجيه إلى الأصدقاء", () -> sharePost(post, true)));
        if (ownP) items.add(new Item("ic_edit", PRIMARY, PRIM_LIGHT, "تعديل المنشور", () -> editPost(cardC)));
        if (canDel) items.add(new Item("ic_trash", DANGER, DANGER_L, "حذف المنشور", () ->
                confirm(activity.getString(R.string.posts_del_q), () -> deletePost(cardC))));
        else items.add(new Item("ic_flag", AMBER, AMBER_L, "إبلاغ عن المنشور", () ->
                confirm(activity.getString(R.string.posts_rep_q), () -> reportPost(pid))));
        menu(null, null, items.toArray(new Item[0]));
    }

    /** مشاركة رابط المنشور: عبر النظام، أو إعادة توجيه داخل التطبيق. */
    private void sharePost(JSONObject post, boolean forward) {
        String txt = Net.BASE + "/post/" + post.optLong("id");
        if (forward) { activity.forwardText(txt); return; }
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, txt);
            activity.startActivity(Intent.createChooser(i, "مشاركة"));
        } catch (RuntimeException ignore) {
            activity.toast("\u26a0 تعذر المشاركة");
        }
    }

    /** تعديل المنشور — حوار بمحرر متعدد الأسطر + حفظ. */
    private void editPost(final Card cardC) {
        final Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        box.setBackground(UI.box(activity, WHITE, 20));
        box.setPadding(UI.dp(activity, 18), UI.dp(activity, 18), UI.dp(activity, 18), UI.dp(activity, 14));
        TextView head = UI.text(activity, "\u270f\ufe0f تعديل المنشور", 17, TEXT, true);
        start(head);
        box.addView(head, UI.lp(activity, -1, -2, 0, 10));
        final EditText ed = new EditText(activity);
        ed.setText(cardC.post.optString("content", ""));
        ed.setTextSize(15);
        ed.setTextColor(Theme.fg(TEXT));
        ed.setTypeface(Fonts.regular);
        ed.setMinLines(4);
        ed.setMaxLines(10);
        ed.setGravity(Gravity.TOP | Gravity.START);
        ed.setPadding(UI.dp(activity, 14), UI.dp(activity, 12), UI.dp(activity, 14), UI.dp(activity, 12));
        ed.setBackground(UI.boxStroke(activity, SURF3, 14, BORDER2, 1));
        // نص متعدد الأسطر بحد 1000 حرف
        ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        ed.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        ed.setSelection(ed.getText().length());
        box.addView(ed, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout btns = new LinearLayout(activity);
        btns.setGravity(Gravity.CENTER_VERTICAL);
        TextView save = UI.text(activity, "حفظ التعديل", 14, WHITE, true);
        save.setGravity(Gravity.CENTER);
        save.setBackground(UI.grad(activity, PRIMARY, 0xFF3B82F6, 12));
        save.setPadding(UI.dp(activity, 10), UI.dp(activity, 12), UI.dp(activity, 10), UI.dp(activity, 12));
        UI.press(save);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, -2, 1f);
        slp.setMarginEnd(UI.dp(activity, 8));
        btns.addView(save, slp);
        TextView cancel = UI.text(activity, "إلغاء", 14, MUTED, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(UI.box(activity, SURF3, 12));
        cancel.setPadding(UI.dp(activity, 10), UI.dp(activity, 12), UI.dp(activity, 10), UI.dp(activity, 12));
        cancel.setOnClickListener(v -> dlg.dismiss());
        btns.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1f));
        box.addView(btns, UI.lp(activity, -1, -2, 12, 0));
        save.setOnClickListener(v -> {
            String txt = ed.getText().toString().trim();
            JSONArray ims = cardC.post.optJSONArray("images");
            if (txt.length() == 0 && (ims == null || ims.length() == 0)) {
                activity.toast(activity.getString(R.string.posts_empty_post));
                return;
            }
            if (txt.equals(cardC.post.optString("content", ""))) { dlg.dismiss(); return; }
            dlg.dismiss();
            String path = "/api/n/posts/" + cardC.post.optLong("id") + "/edit";
            Bg.go(activity, new Bg.Job<JSONObject>() {
                @Override public JSONObject run() throws Exception {
                    return Net.postFormJson(path, new String[][]{{"content", txt}});
                }
            }, new Bg.Ok<JSONObject>() {
                @Override public void ok(JSONObject d) {
                    if (!"ok".equals(d.optString("status"))) {
                        activity.toast(d.optString("message", activity.getString(R.string.err_generic)));
                        return;
                    }
                    try { cardC.post.put("content", txt); } catch (Exception ignore) {}
                    activity.toast("\u2705 تم تعديل المنشور");
                    // تحديث النص في مكانه إن وُجد، وإلا إعادة تحميل صامتة
                    if (cardC.bodyTv != null) cardC.bodyTv.setText(txt);
                    else load(true);
                }
            }, new Bg.Fail() {
                @Override public void fail(String m) { activity.toast(m); }
            });
        });
        dlg.setContentView(box);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f), -2);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dlg.show();
    }

    /** لائحة المعجبين في شريط سفلي. */
    private void likersSheet(Card pc) { likersSheet(pc, 0); }

    private void likersSheet(final Card pc, final int savedScroll) {
        int count = pc.likers.size();
        final Sheet sh = new Sheet(clampH(95 + count * 60, 240, 0.7f));
        sh.header("ic_heart", LIKE, "المعجبون", pc.likes);
        final ScrollView sv = new ScrollView(activity);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(UI.dp(activity, 6), UI.dp(activity, 6), UI.dp(activity, 6), UI.dp(activity, 14));

        if (count == 0) {
            LinearLayout empty = new LinearLayout(activity);
            empty.setOrientation(LinearLayout.VERTICAL);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, UI.dp(activity, 30), 0, UI.dp(activity, 20));
            empty.addView(Icons.image(activity, "ic_heart_o", BORDER2, 44), new LinearLayout.LayoutParams(UI.dp(activity, 44), UI.dp(activity, 44)));
            TextView et = UI.text(activity, "لا إعجابات بعد", 14, MUTED, true);
            et.setPadding(0, UI.dp(activity, 10), 0, 0);
            empty.addView(et);
            list.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        }
        for (int i = 0; i < count; i++) {
            final JSONObject u = pc.likers.get(i);
            if (u == null) continue;
            LinearLayout r = new LinearLayout(activity);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(UI.dp(activity, 10), UI.dp(activity, 7), UI.dp(activity, 10), UI.dp(activity, 7));
            UI.tap(r, UI.box(activity, WHITE, 12), UI.box(activity, 0xFF000000, 12));
            FrameLayout avb = new FrameLayout(activity);
            avb.addView(avatar(u.optString("image"), 46), new FrameLayout.LayoutParams(UI.dp(activity, 46), UI.dp(activity, 46)));
            FrameLayout heart = new FrameLayout(activity);
            heart.setBackground(UI.boxStroke(activity, LIKE, 9, WHITE, 2));
            heart.addView(Icons.image(activity, "ic_heart", WHITE, 10), new FrameLayout.LayoutParams(UI.dp(activity, 10), UI.dp(activity, 10), Gravity.CENTER));
            avb.addView(heart, new FrameLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20), Gravity.BOTTOM | Gravity.END));
            r.addView(avb, new LinearLayout.LayoutParams(UI.dp(activity, 50), UI.dp(activity, 50)));
            TextView nm = UI.text(activity, u.optString("name"), 15, TEXT, true);
            start(nm);
            nm.setPaddingRelative(UI.dp(activity, 12), 0, 0, 0);
            r.addView(nm, new LinearLayout.LayoutParams(0, -2, 1f));
            if (u.optLong("id") == meId) {
                TextView me = UI.text(activity, "أنت", 11, PRIMARY, true);
                me.setPadding(UI.dp(activity, 10), UI.dp(activity, 3), UI.dp(activity, 10), UI.dp(activity, 3));
                me.setBackground(UI.box(activity, PRIM_LIGHT, 10));
                r.addView(me);
            }
            r.setOnClickListener(v -> {
                sh.dialog.dismiss();
                final int sy = sv.getScrollY();
                activity.returnHere(() -> likersSheet(pc, sy));
                activity.showPublic(u.optLong("id"));
            });
            list.addView(r, new LinearLayout.LayoutParams(-1, -2));
        }
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
        sh.col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        sh.show();
        if (savedScroll > 0) sv.postDelayed(() -> sv.scrollTo(0, savedScroll), 150);
    }

    // ── التعليقات: شريط سفلي مدوّر + صف إدخال ──

    private void commentsSheet(Card pc) {
        CmtSheet cs = new CmtSheet(pc);
        cs.sheet.show();
    }

    /** شريط سفلي: رأس + قائمة تعليقات + صف إدخال (+ صف تعديل). يُحدَّث بـ fill() بلا إغلاق. */
    private final class CmtSheet {
        final Card pc;
        final Sheet sheet;
        final TextView hint;
        final LinearLayout list;
        final ScrollView sv;
        // صف وضع التعديل فوق الإدخال
        final LinearLayout editBar;
        final EditText input;
        final FrameLayout send;
        final TextView cnt;
        JSONObject editing;
        boolean busy;

        CmtSheet(Card card) {
            pc = card;
            sheet = new Sheet(height());
            sheet.header("ic_comment", PRIMARY, "التعليقات", pc.comments);
            hint = UI.text(activity, "اضغط مطولاً على التعليق لعرض الخيارات", 11, MUTED, false);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, UI.dp(activity, 6), 0, UI.dp(activity, 2));
            sheet.col.addView(hint, new LinearLayout.LayoutParams(-1, -2));
            sv = new ScrollView(activity);
            sv.setVerticalScrollBarEnabled(false);
            list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setPadding(0, UI.dp(activity, 4), 0, UI.dp(activity, 8));
            sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
            sheet.col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

            View divider = new View(activity);
            divider.setBackgroundColor(Theme.bg(BORDER));
            sheet.col.addView(divider, new LinearLayout.LayoutParams(-1, UI.dp(activity, 1)));

            // الإدخال — صف واحد: [حقل مدوّر | زر إرسال دائري]
            LinearLayout inbox = new LinearLayout(activity);
            inbox.setOrientation(LinearLayout.VERTICAL);
            inbox.setPadding(UI.dp(activity, 12), UI.dp(activity, 8), UI.dp(activity, 12), UI.dp(activity, 12));

            // صف التعديل: ✏️ تعديل التعليق + ✕
            editBar = new LinearLayout(activity);
            editBar.setGravity(Gravity.CENTER_VERTICAL);
            editBar.setPadding(UI.dp(activity, 12), UI.dp(activity, 6), UI.dp(activity, 6), UI.dp(activity, 6));
            editBar.setBackground(UI.box(activity, PRIM_LIGHT, 12));
            editBar.addView(Icons.image(activity, "ic_edit", PRIMARY, 16), new LinearLayout.LayoutParams(UI.dp(activity, 16), UI.dp(activity, 16)));
            TextView ed = UI.text(activity, "تعديل التعليق", 12, PRIMARY, true);
            start(ed);
            ed.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
            editBar.addView(ed, new LinearLayout.LayoutParams(0, -2, 1f));
            FrameLayout exBtn = new FrameLayout(activity);
            exBtn.addView(Icons.image(activity, "ic_close", PRIMARY, 14), new FrameLayout.LayoutParams(UI.dp(activity, 14), UI.dp(activity, 14), Gravity.CENTER));
            exBtn.setContentDescription("إلغاء التعديل");
            exBtn.setOnClickListener(v -> exitEdit());
            editBar.addView(exBtn, new LinearLayout.LayoutParams(UI.dp(activity, 32), UI.dp(activity, 32)));
            editBar.setVisibility(View.GONE);
            inbox.addView(editBar, UI.lp(activity, -1, -2, 0, 6));

            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.BOTTOM);
            // حقل الإدخال المدوّر مع عدّاد الأحرف
            LinearLayout chatBar = new LinearLayout(activity);
            chatBar.setOrientation(LinearLayout.VERTICAL);
            chatBar.setPadding(UI.dp(activity, 14), UI.dp(activity, 6), UI.dp(activity, 14), UI.dp(activity, 6));
            chatBar.setBackground(UI.boxStroke(activity, SURF3, 22, BORDER2, 1));
            input = new EditText(activity);
            input.setHint(R.string.posts_comment_hint);
            input.setTextSize(14);
            input.setTextColor(Theme.fg(TEXT));
            input.setHintTextColor(Theme.fg(0xFF94a3b8));
            input.setTypeface(Fonts.regular);
            input.setBackground(null);
            input.setPadding(0, UI.dp(activity, 4), 0, UI.dp(activity, 2));
            // نص متعدد الأسطر بحد 500 حرف
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMaxLines(4);
            input.setGravity(Gravity.TOP | Gravity.START);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
            chatBar.addView(input, new LinearLayout.LayoutParams(-1, -2));
            cnt = UI.text(activity, "500", 10, MUTED, false);
            chatBar.addView(cnt);
            LinearLayout.LayoutParams inlp = new LinearLayout.LayoutParams(0, -2, 1f);
            row.addView(chatBar, inlp);
            send = new FrameLayout(activity);
            send.setBackground(UI.gradOval(PRIMARY, 0xFF3B82F6));
            ImageView sic = Icons.image(activity, "ic_send_plane", WHITE, 20);
            sic.setRotation(180f); // مرآة للاتجاه العربي
            send.addView(sic, new FrameLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20), Gravity.CENTER));
            LinearLayout.LayoutParams snd = new LinearLayout.LayoutParams(UI.dp(activity, 44), UI.dp(activity, 44));
            snd.setMarginStart(UI.dp(activity, 8));
            row.addView(send, snd);
            inbox.addView(row, new LinearLayout.LayoutParams(-1, -2));
            sheet.col.addView(inbox, new LinearLayout.LayoutParams(-1, -2));

            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(Editable s) {
                    cnt.setText(String.valueOf(500 - s.length()));
                    refreshSend();
                }
            });
            send.setContentDescription("إرسال");
            send.setOnClickListener(v -> submit());
            refreshSend();
            fill();
        }

        /** ارتفاع الشريط التقديري حسب عدد التعليقات وأطوالها. */
        private int height() {
            int h = 185; // رأس + تلميح + مقبض + إدخال
            for (int i = 0; i < pc.cmts.size(); i++)
                h += (int) Math.ceil(pc.cmts.get(i).optString("content").length() / 30.0) * 20 + 62;
            if (pc.cmts.isEmpty()) h = 340; // رأس + كتلة "لا تعليقات"
            if (editing != null) h += 40; // يظهر صف التعديل فوق الإدخال
            return clampH(h, 360, 0.9f);
        }

        void refreshSend() {
            boolean on = input != null && input.getText().toString().trim().length() > 0 && !busy;
            send.setEnabled(on);
            send.setAlpha(on ? 1f : 0.4f);
        }

        void fill() {
            list.removeAllViews();
            sheet.setCount(pc.comments);
            hint.setVisibility(pc.cmts.isEmpty() ? View.GONE : View.VISIBLE);
            if (pc.cmts.isEmpty()) {
                LinearLayout empty = new LinearLayout(activity);
                empty.setOrientation(LinearLayout.VERTICAL);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, UI.dp(activity, 40), 0, UI.dp(activity, 30));
                empty.addView(Icons.image(activity, "ic_comment", BORDER2, 46), new LinearLayout.LayoutParams(UI.dp(activity, 46), UI.dp(activity, 46)));
                TextView et = UI.text(activity, R.string.posts_no_comments, 14, MUTED, true);
                et.setGravity(Gravity.CENTER);
                et.setPadding(UI.dp(activity, 20), UI.dp(activity, 10), UI.dp(activity, 20), 0);
                empty.addView(et);
                list.addView(empty, new LinearLayout.LayoutParams(-1, -2));
            }
            for (int i = 0; i < pc.cmts.size(); i++) list.addView(row(pc.cmts.get(i)));
            sheet.height(height());
        }

        View row(final JSONObject cj) {
            final long cuid = cj.optLong("user_id");
            LinearLayout c = new LinearLayout(activity);
            c.setGravity(Gravity.TOP);
            c.setPadding(UI.dp(activity, 14), UI.dp(activity, 6), UI.dp(activity, 14), UI.dp(activity, 6));

            ImageView av = avatar(cj.optString("image"), 38);
            av.setOnClickListener(v -> {
                sheet.dialog.dismiss();
                final int ry = sv.getScrollY();
                activity.returnHere(() -> {
                    CmtSheet cs = new CmtSheet(pc); // يُعاد فتح الشريط عند الرجوع بنفس موضع التمرير
                    cs.sheet.show();
                    cs.sv.postDelayed(() -> cs.sv.scrollTo(0, ry), 150);
                });
                activity.showPublic(cuid);
            });
            c.addView(av, new LinearLayout.LayoutParams(UI.dp(activity, 38), UI.dp(activity, 38)));

            LinearLayout body = new LinearLayout(activity);
            body.setOrientation(LinearLayout.VERTICAL);
            // فقّاعة رمادية فاتحة مدوّرة: الاسم عريض ثم النص
            final LinearLayout bub = new LinearLayout(activity);
            bub.setOrientation(LinearLayout.VERTICAL);
            bub.setPadding(UI.dp(activity, 13), UI.dp(activity, 8), UI.dp(activity, 13), UI.dp(activity, 9));
            bub.setBackground(UI.box(activity, SURF3, 18));
            TextView nm = UI.text(activity, cj.optString("name"), 13, TEXT, true);
            start(nm);
            nm.setOnClickListener(v -> {
                sheet.dialog.dismiss();
                final int ry = sv.getScrollY();
                activity.returnHere(() -> {
                    CmtSheet cs = new CmtSheet(pc);
                    cs.sheet.show();
                    cs.sv.postDelayed(() -> cs.sv.scrollTo(0, ry), 150);
                });
                activity.showPublic(cuid);
            });
            bub.addView(nm);
            TextView t = UI.text(activity, cj.optString("content"), 14, TEXT, false);
            t.setLineSpacing(UI.dp(activity, 2), 1f);
            start(t);
            bub.addView(t);
            body.addView(bub, new LinearLayout.LayoutParams(-2, -2));
            // الوقت + "تم التعديل" تحت الفقاعة
            String meta = ChatsView.nice(cj.optString("time")) + (cj.optBoolean("edited") ? "  \u00b7  تم التعديل" : "");
            TextView tm = UI.text(activity, meta, 11, MUTED, false);
            start(tm);
            tm.setPadding(UI.dp(activity, 12), UI.dp(activity, 3), UI.dp(activity, 12), 0);
            body.addView(tm, new LinearLayout.LayoutParams(-2, -2));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, -2, 1f);
            blp.setMarginStart(UI.dp(activity, 8));
            c.addView(body, blp);
            // ضغط مطوّل → نسخ/تعديل/حذف أو إبلاغ
            View.OnLongClickListener onLongPress = v -> {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                commentMenu(cj, bub);
                return true;
            };
            bub.setOnLongClickListener(onLongPress);
            c.setOnLongClickListener(onLongPress);
            return c;
        }

        void commentMenu(final JSONObject cj, final View bub) {
            final long cid = cj.optLong("id");
            final boolean mine = cj.optLong("user_id") == meId;
            final boolean canDel = mine || pc.post.optLong("user_id") == meId || isMod;
            final String txt = cj.optString("content");
            bub.setBackground(UI.box(activity, 0xFFDCE8FD, 18)); // تمييز الفقاعة أثناء ظهور القائمة
            java.util.ArrayList<Item> items = new java.util.ArrayList<>();
            items.add(new Item("ic_copy", PRIMARY, PRIM_LIGHT, "نسخ", () -> copyText(txt)));
            if (mine) items.add(new Item("ic_edit", PRIMARY, PRIM_LIGHT, "تعديل", () -> startEdit(cj)));
            if (canDel) {
                items.add(new Item("ic_trash", DANGER, DANGER_L, "حذف", () ->
                        confirm("هل تريد حذف هذا التعليق؟", () -> delete(cj))));
            } else items.add(new Item("ic_flag", AMBER, AMBER_L, "إبلاغ", () ->
                    confirm(activity.getString(R.string.posts_crep_q), () -> reportComment(cid))));
            // عند إغلاق القائمة تعود الفقاعة للونها
            menu(txt, () -> bub.setBackground(UI.box(activity, SURF3, 18)), items.toArray(new Item[0]));
        }

        void startEdit(JSONObject cj) {
            editing = cj;
            editBar.setVisibility(View.VISIBLE);
            input.setText(cj.optString("content"));
            input.setSelection(input.getText().length());
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            refreshSend();
        }

        void exitEdit() {
            editing = null;
            editBar.setVisibility(View.GONE);
            input.setText("");
            refreshSend();
        }

        void submit() {
            final String txt = input.getText().toString().trim();
            if (txt.length() == 0 || busy) return;
            busy = true;
            refreshSend();
            if (editing != null) {
                final JSONObject ed = editing;
                String path = "/api/n/comments/" + ed.optLong("id") + "/edit";
                Bg.go(activity, new Bg.Job<JSONObject>() {
                    @Override public JSONObject run() throws Exception {
                        return Net.postFormJson(path, new String[][]{{"comment", txt}});
                    }
                }, new Bg.Ok<JSONObject>() {
                    @Override public void ok(JSONObject d) {
                        busy = false;
                        if (!"ok".equals(d.optString("status"))) {
                            activity.toast(d.optString("message", activity.getString(R.string.err_generic)));
                            refreshSend();
                            return;
                        }
                        try {
                            ed.put("content", txt);
                            ed.put("edited", true);
                        } catch (Exception ignore) {}
                        exitEdit();
                        fill();
                    }
                }, new Bg.Fail() {
                    @Override public void fail(String m) {
                        busy = false;
                        activity.toast(m);
                        refreshSend();
                    }
                });
                return;
            }
            String path = "/api/n/posts/" + pc.post.optLong("id") + "/comment";
            Bg.go(activity, new Bg.Job<JSONObject>() {
                @Override public JSONObject run() throws Exception {
                    return Net.postFormJson(path, new String[][]{{"comment", txt}});
                }
            }, new Bg.Ok<JSONObject>() {
                @Override public void ok(JSONObject d) {
                    busy = false;
                    JSONObject c = d.optJSONObject("comment");
                    if ("ok".equals(d.optString("status")) && c != null) {
                        input.setText("");
                        pc.cmts.add(c);
                        pc.comments = pc.cmts.size();
                        pc.cmtCnt.setText(String.valueOf(pc.comments));
                        fill();
                        sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));
                    } else {
                        activity.toast(d.optString("message", activity.getString(R.string.err_generic)));
                        refreshSend();
                    }
                }
            }, new Bg.Fail() {
                @Override public void fail(String m) {
                    busy = false;
                    activity.toast(m);
                    refreshSend();
                }
            });
        }

        void delete(final JSONObject cj) {
            String path = "/api/n/comments/" + cj.optLong("id") + "/delete";
            Bg.go(activity, new Bg.Job<JSONObject>() {
                @Override public JSONObject run() throws Exception { return Net.postFormJson(path, new String[0][]); }
            }, new Bg.Ok<JSONObject>() {
                @Override public void ok(JSONObject d) {
                    if (!"ok".equals(d.optString("status"))) {
                        activity.toast(d.optString("message", activity.getString(R.string.err_generic)));
                        return;
                    }
                    pc.cmts.remove(cj);
                    pc.comments = pc.cmts.size();
                    pc.cmtCnt.setText(String.valueOf(pc.comments));
                    if (editing == cj) exitEdit();
                    fill();
                }
            }, new Bg.Fail() {
                @Override public void fail(String m) { activity.toast(m); }
            });
        }
    }

    // ── الإعجاب — تحديث لحظي، ويُتراجع عنه عند رفض السيرفر أو فشل الطلب ──

    private void toggleLike(final Card pc) {
        final boolean was = pc.liked;
        final int wasN = pc.likes;
        pc.liked = !was;
        pc.likes = Math.max(0, wasN + (was ? -1 : 1));
        paintLike(pc);
        pc.heart.animate().scaleX(1.40f).scaleY(1.40f).setDuration(110).withEndAction(() ->
                pc.heart.animate().scaleX(1f).scaleY(1f).setDuration(110).start()).start(); // نبضة تأكيد التفاعل

        String path = "/api/n/posts/" + pc.post.optLong("id") + "/like";
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception { return Net.postFormJson(path, new String[0][]); }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject d) {
                if (!"ok".equals(d.optString("status"))) {
                    pc.liked = was;
                    pc.likes = wasN;
                    paintLike(pc);
                    activity.toast(d.optString("message", activity.getString(R.string.err_generic)));
                    return;
                }
                pc.liked = d.optBoolean("liked"); // الحالة الفعلية من السيرفر
                pc.likes = d.optInt("likes_count");
                for (int k = pc.likers.size() - 1; k >= 0; k--)
                    if (pc.likers.get(k).optLong("id") == meId) pc.likers.remove(k);
                if (pc.liked) try {
                    JSONObject me = new JSONObject();
                    me.put("id", meId);
                    me.put("name", Me.name);
                    me.put("image", "");
                    pc.likers.add(0, me);
                } catch (Exception ignore) {}
                paintLike(pc);
            }
        }, new Bg.Fail() {
            @Override public void fail(String m) {
                pc.liked = was;
                pc.likes = wasN;
                paintLike(pc);
                activity.toast(m);
            }
        });
    }

    // ── الشريط السفلي المدوّر ──

    /** الارتفاع المطلوب (dp) مقيّد بنسبة من الشاشة، وبحد أدنى minDp. */
    private int clampH(int wantedDp, int minDp, float maxScreenRatio) {
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int cap = (int) (dm.heightPixels * maxScreenRatio);
        return Math.max(UI.dp(activity, minDp), Math.min(UI.dp(activity, wantedDp), cap));
    }

    private static final class Item {
        final String icon; final int color, soft; final String label; final Runnable run;
        Item(String icon, int color, int soft, String label, Runnable run) {
            this.icon = icon; this.color = color; this.soft = soft; this.label = label; this.run = run;
        }
    }

    /** قائمة إجراءات في شريط سفلي — كل عنصر: أيقونة ملوّنة في دائرة + اسم. */
    private void menu(String caption, final Runnable onDismiss, Item... items) {
        final Sheet sh = new Sheet(0);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(UI.dp(activity, 10), 0, UI.dp(activity, 10), UI.dp(activity, 18));
        if (caption != null && caption.length() > 0) {
            TextView cap = UI.text(activity, caption, 13, MUTED, false);
            start(cap);
            cap.setMaxLines(2);
            cap.setEllipsize(TextUtils.TruncateAt.END);
            cap.setPadding(UI.dp(activity, 10), 0, UI.dp(activity, 10), UI.dp(activity, 8));
            list.addView(cap, new LinearLayout.LayoutParams(-1, -2));
        }
        for (int i = 0; i < items.length; i++) {
            final Item it = items[i];
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UI.dp(activity, 10), UI.dp(activity, 9), UI.dp(activity, 10), UI.dp(activity, 9));
            UI.tap(row, UI.box(activity, WHITE, 12), UI.box(activity, 0xFF000000, 12));
            FrameLayout dot = new FrameLayout(activity);
            dot.setBackground(UI.oval(it.soft));
            dot.addView(Icons.image(activity, it.icon, it.color, 20), new FrameLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20), Gravity.CENTER));
            row.addView(dot, new LinearLayout.LayoutParams(UI.dp(activity, 42), UI.dp(activity, 42)));
            TextView lbl = UI.text(activity, it.label, 15, it.color == PRIMARY ? TEXT : it.color, true);
            start(lbl);
            lbl.setPaddingRelative(UI.dp(activity, 12), 0, 0, 0);
            row.addView(lbl, new LinearLayout.LayoutParams(0, -2, 1f));
            row.setOnClickListener(v -> {
                sh.dialog.dismiss();
                it.run.run();
            });
            list.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        sh.col.addView(list, new LinearLayout.LayoutParams(-1, -2));
        if (onDismiss != null) sh.dialog.setOnDismissListener(d -> onDismiss.run());
        sh.show();
    }

    private final class Sheet {
        final Dialog dialog;
        final SheetRoot root;
        final LinearLayout col;
        private TextView countTv;

        Sheet(int h) {
            dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            root = new SheetRoot(activity); // يقيّد ارتفاع الشريط عند القياس
            root.desired = h;
            root.setOnClickListener(v -> dialog.dismiss());
            col = new LinearLayout(activity);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            float r = UI.dp(activity, 22);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Theme.bg(WHITE));
            bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
            col.setBackground(bg);
            col.setClickable(true); // يبتلع اللمسات فلا تصل للخلفية الشفافة
            // مقبض السحب — يسحب الشريط لأسفل ويغلقه بسحبة كافية
            FrameLayout grip = new FrameLayout(activity);
            View gb = new View(activity);
            gb.setBackground(UI.box(activity, BORDER2, 3));
            grip.addView(gb, new FrameLayout.LayoutParams(UI.dp(activity, 42), UI.dp(activity, 5), Gravity.CENTER));
            grip.setOnTouchListener(new View.OnTouchListener() {
                float y0;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            y0 = e.getRawY();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            col.setTranslationY(Math.max(0, e.getRawY() - y0)); // الحركة لأسفل فقط
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (e.getRawY() - y0 > UI.dp(activity, 80)) dialog.dismiss();
                            else col.animate().translationY(0).setDuration(160).start();
                            return true;
                    }
                    return false;
                }
            });
            col.addView(grip, new LinearLayout.LayoutParams(-1, UI.dp(activity, 24)));
            root.addView(col, new FrameLayout.LayoutParams(-1, h <= 0 ? -2 : h, Gravity.BOTTOM));
            dialog.setContentView(root, new ViewGroup.LayoutParams(-1, -1));
            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(0));
                w.setLayout(-1, -1);
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                w.setDimAmount(0.45f);
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }

        /** جذر يقيّد ارتفاع الشريط بين حد أدنى وارتفاع الشاشة عند القياس. */
        private final class SheetRoot extends FrameLayout {
            int desired;
            SheetRoot(Context c) { super(c); }
            @Override protected void onMeasure(int ws, int hs) {
                View child = getChildAt(0);
                if (child != null) {
                    int hsz = MeasureSpec.getSize(hs);
                    int cap = hsz - UI.dp(activity, 26); // يبقي فراغاً صغيراً فوق الشريط
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                    lp.height = desired > 0 ? Math.max(UI.dp(activity, 160), Math.min(desired, cap)) : -2;
                    lp.gravity = Gravity.BOTTOM;
                }
                super.onMeasure(ws, hs);
            }
        }

        void height(int h) {
            root.desired = h;
            root.requestLayout();
        }

        /** رأس الشريط: أيقونة ملوّنة + عنوان + عدّاد + زر إغلاق X. */
        void header(String icon, int color, String title, int count) {
            LinearLayout hr = new LinearLayout(activity);
            hr.setGravity(Gravity.CENTER_VERTICAL);
            hr.setPadding(UI.dp(activity, 16), 0, UI.dp(activity, 12), UI.dp(activity, 10));
            hr.addView(Icons.image(activity, icon, color, 22), new LinearLayout.LayoutParams(UI.dp(activity, 22), UI.dp(activity, 22)));
            TextView tt = UI.text(activity, title, 17, TEXT, true);
            start(tt);
            tt.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
            hr.addView(tt);
            // عدّاد بجانب العنوان — مخفي عند الصفر
            countTv = UI.text(activity, "", 12, color, true);
            countTv.setPadding(UI.dp(activity, 10), UI.dp(activity, 2), UI.dp(activity, 10), UI.dp(activity, 2));
            countTv.setBackground(UI.box(activity, SURF3, 12));
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
            clp.setMarginStart(UI.dp(activity, 8));
            hr.addView(countTv, clp);
            setCount(count);
            hr.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
            FrameLayout x = new FrameLayout(activity);
            x.setBackground(UI.oval(SURF3));
            x.addView(Icons.image(activity, "ic_close", MUTED, 14), new FrameLayout.LayoutParams(UI.dp(activity, 14), UI.dp(activity, 14), Gravity.CENTER));
            x.setContentDescription("إغلاق");
            x.setOnClickListener(v -> dialog.dismiss());
            UI.press(x);
            hr.addView(x, new LinearLayout.LayoutParams(UI.dp(activity, 34), UI.dp(activity, 34)));
            col.addView(hr, new LinearLayout.LayoutParams(-1, -2));

            View line = new View(activity);
            line.setBackgroundColor(Theme.bg(BORDER));
            col.addView(line, new LinearLayout.LayoutParams(-1, UI.dp(activity, 1)));
        }

        void setCount(int c) {
            if (countTv == null) return;
            countTv.setText(String.valueOf(c));
            countTv.setVisibility(c > 0 ? View.VISIBLE : View.GONE);
        }

        void show() {
            col.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    col.getViewTreeObserver().removeOnPreDrawListener(this);
                    col.setTranslationY(col.getHeight());
                    col.animate().translationY(0).setDuration(230).setInterpolator(new DecelerateInterpolator()).start();
                    return true;
                }
            });
            dialog.show();
        }
    }

    // ── حذف / إبلاغ ──

    private void reportComment(long cid) {
        report("/api/n/comments/" + cid + "/report", null);
    }

    private void reportPost(long pid) {
        report("/api/n/posts/" + pid + "/report", null);
    }

    private void report(final String path, final Runnable afterOk) {
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception { return Net.postFormJson(path, new String[0][]); }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject d) {
                if (!"ok".equals(d.optString("status"))) {
                    activity.toast(d.optString("message", activity.getString(R.string.err_generic)));
                    return;
                }
                if (d.optBoolean("deleted")) { // حذفه السيرفر بعد البلاغات → إعادة التحميل
                    load();
                } else {
                    activity.toast(activity.getString(d.optBoolean("already") ? R.string.posts_reported_before : R.string.posts_reported));
                }
            }
        }, new Bg.Fail() {
            @Override public void fail(String m) { activity.toast(m); }
        });
    }

    private void deletePost(final Card pc) {
        String path = "/api/n/posts/" + pc.post.optLong("id") + "/delete";
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception { return Net.postFormJson(path, new String[0][]); }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject d) {
                if (!"ok".equals(d.optString("status"))) {
                    activity.toast(d.optString("message", activity.getString(R.string.err_generic)));
                    return;
                }
                activity.toast(activity.getString(R.string.posts_deleted));
                load();
            }
        }, new Bg.Fail() {
            @Override public void fail(String m) { activity.toast(m); }
        });
    }
}
