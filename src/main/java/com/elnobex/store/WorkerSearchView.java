package com.elnobex.store;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * بحث عن عمال: اختيار نوع الخدمة / الولاية / البلدية / الجنس، ثم بطاقات في تمرير أفقي
 * مع شارة نقاط الظهور، وزر "عرض المزيد" للصفحات التالية.
 */
public final class WorkerSearchView extends FrameLayout {
    private static final int BG = 0xFFF8FAFC;
    private static final int BLUE = 0xFF1A56DB;
    private static final int BLUE_DARK = 0xFF1241A0;
    private static final int BLUE_LIGHT = 0xFFE8F0FE;
    private static final int GREEN = 0xFF10B981;
    private static final int TEXT = 0xFF0F172A;
    private static final int MUTED = 0xFF64748B;
    private static final int BORDER = 0xFFE2E8F0;
    private static final int WHITE = 0xFFFFFFFF;

    private static final String ALL_W = "كل الولايات";
    private static final String ALL_B = "كل البلديات";
    private static final String HDR = "\u0001";

    private final MainActivity activity;
    private JSONObject data = new JSONObject();
    private String service = "", wilaya = "all", baladiya = "all", gender = "";
    private final TextView[] pills = new TextView[3];
    private final String[] pillVals = {"", "ذكر", "أنثى"};
    private TextView searchText;
    private LinearLayout searchBtn;
    private ScrollView scroller;
    private LinearLayout resultsBox, strip;
    private TextView pageInfo, moreText;
    private View moreBtn;
    private TextView svcVal, wilVal, balVal;
    private View balField;
    private boolean busy = false;
    private String[] last = {"", "all", "all", ""};
    private int page = 1, totalPages = 1;

    public WorkerSearchView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Theme.bg(BG));
        loadData();

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(header(), new LinearLayout.LayoutParams(-1, UI.dp(activity, 56)));

        scroller = new ScrollView(activity);
        scroller.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UI.dp(activity, 14), UI.dp(activity, 16), UI.dp(activity, 14), UI.dp(activity, 90));

        body.addView(searchCard(), UI.lp(activity, -1, -2, 0, 18));
        resultsBox = new LinearLayout(activity);
        resultsBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(resultsBox, new LinearLayout.LayoutParams(-1, -2));

        scroller.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        addView(root, new FrameLayout.LayoutParams(-1, -1));
        addView(homeButton());
    }

    private void loadData() {
        data = Pickers.data(activity);
    }

    private View header() {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(UI.dp(activity, 16), 0, UI.dp(activity, 16), 0);
        bar.setBackground(UI.grad(activity, BLUE, BLUE_DARK, 0));
        bar.setElevation(UI.dp(activity, 4));
        bar.addView(UI.brandText(activity, 20, WHITE));
        bar.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        TextView title = UI.text(activity, "🔍 بحث عن عمال", 15, WHITE, true);
        bar.addView(title);
        bar.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));

        TextView info = UI.text(activity, "؟", 15, WHITE, true);
        info.setGravity(Gravity.CENTER);
        info.setBackground(UI.oval(0x26FFFFFF));
        info.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { info(); }
        });
        UI.press(info);
        bar.addView(info, new LinearLayout.LayoutParams(UI.dp(activity, 34), UI.dp(activity, 34)));
        return bar;
    }

    private View searchCard() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(UI.dp(activity, 18), UI.dp(activity, 20),
                UI.dp(activity, 18), UI.dp(activity, 20));
        card.setBackground(UI.boxStroke(activity, WHITE, 20, BORDER, 1));
        card.setElevation(UI.dp(activity, 2));

        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(Icons.image(activity, "ic_gear", MUTED, 14));
        TextView tt = UI.text(activity, "فلترة البحث", 13, MUTED, true);
        tt.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        titleRow.addView(tt);
        card.addView(titleRow, UI.lp(activity, -1, -2, 0, 14));

        card.addView(field("ic_build", "نوع الخدمة", svcVal = valueText("اختر نوع الخدمة"),
                new View.OnClickListener() { @Override public void onClick(View v) { pickService(); } }));
        card.addView(field("ic_globe", "الولاية", wilVal = valueText(ALL_W),
                new View.OnClickListener() { @Override public void onClick(View v) { pickWilaya(); } }));
        balField = field("ic_store", "البلدية", balVal = valueText(ALL_B),
                new View.OnClickListener() { @Override public void onClick(View v) { pickBaladiya(); } });
        balField.setVisibility(View.GONE);
        card.addView(balField);

        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.addView(label("ic_person", "الجنس"));
        LinearLayout row = new LinearLayout(activity);
        final String[] labels = {"الكل", "👨 ذكر", "👩 أنثى"};
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            TextView pill = UI.text(activity, labels[i], 13, MUTED, true);
            pill.setGravity(Gravity.CENTER);
            pill.setPadding(UI.dp(activity, 6), UI.dp(activity, 9),
                    UI.dp(activity, 6), UI.dp(activity, 9));
            pill.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    gender = pillVals[idx];
                    stylePills();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) lp.setMarginStart(UI.dp(activity, 8));
            row.addView(pill, lp);
            pills[i] = pill;
        }
        block.addView(row, new LinearLayout.LayoutParams(-1, -2));
        card.addView(block, UI.lp(activity, -1, -2, 0, 18));
        stylePills();

        searchBtn = new LinearLayout(activity);
        searchBtn.setGravity(Gravity.CENTER);
        searchBtn.setPadding(UI.dp(activity, 16), UI.dp(activity, 13),
                UI.dp(activity, 16), UI.dp(activity, 13));
        searchBtn.setBackground(UI.grad(activity, BLUE, BLUE_DARK, 10));
        searchBtn.addView(Icons.image(activity, "ic_search", WHITE, 20));
        searchText = UI.text(activity, "ابحث الآن", 16, WHITE, true);
        searchText.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        searchBtn.addView(searchText);
        searchBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { doSearch(1, false); } });
        UI.press(searchBtn);
        card.addView(searchBtn, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    private TextView valueText(String s) {
        TextView t = UI.text(activity, s, 14, TEXT, false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    private View label(String icon, String s) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Icons.image(activity, icon, BLUE, 13));
        TextView l = UI.text(activity, s, 12, TEXT, true);
        l.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        row.addView(l);
        row.setLayoutParams(UI.lp(activity, -1, -2, 0, 5));
        return row;
    }

    private View field(String icon, String labelText, TextView valueView, View.OnClickListener click) {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(label(icon, labelText));
        LinearLayout box = new LinearLayout(activity);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(UI.dp(activity, 14), UI.dp(activity, 11),
                UI.dp(activity, 12), UI.dp(activity, 11));
        box.setBackground(UI.boxStroke(activity, BG, 10, BORDER, 1));
        box.addView(valueView, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(Icons.image(activity, "ic_chevron_down", MUTED, 18));
        box.setOnClickListener(click);
        col.addView(box, new LinearLayout.LayoutParams(-1, -2));
        col.setLayoutParams(UI.lp(activity, -1, -2, 0, 14));
        return col;
    }

    private void stylePills() {
        for (int i = 0; i < 3; i++) {
            boolean on = pillVals[i].equals(gender);
            int stroke = on ? (i == 0 ? MUTED : i == 1 ? BLUE : 0xFFEC4899) : BORDER;
            int bgc = on ? (i == 0 ? 0xFFF1F5F9 : i == 1 ? BLUE_LIGHT : 0xFFFDF2F8) : BG;
            int textc = on ? (i == 0 ? TEXT : i == 1 ? BLUE : 0xFFBE185D) : MUTED;
            pills[i].setBackground(UI.boxStroke(activity, bgc, 10, stroke, 1));
            pills[i].setTextColor(Theme.fg(textc));
        }
    }

    private void pickService() {
        List<String> items = new ArrayList<>();
        JSONArray cats = data.optJSONArray("s");
        if (cats != null) {
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.optJSONObject(i);
                if (c == null) continue;
                items.add(HDR + c.optString("g"));
                JSONArray inner = c.optJSONArray("i");
                if (inner != null) for (int j = 0; j < inner.length(); j++) items.add(inner.optString(j));
            }
        }
        pick("نوع الخدمة", items, service, new Picked() {
            @Override public void on(String v) { service = v; svcVal.setText(v); }
        });
    }

    private void pickWilaya() {
        List<String> items = new ArrayList<>();
        items.add(ALL_W);
        JSONArray ws = data.optJSONArray("w");
        if (ws != null) for (int i = 0; i < ws.length(); i++) items.add(ws.optString(i));
        pick("الولاية", items, "all".equals(wilaya) ? ALL_W : wilaya, new Picked() {
            @Override public void on(String v) {
                wilaya = ALL_W.equals(v) ? "all" : v;
                wilVal.setText(v);
                baladiya = "all";
                balVal.setText(ALL_B);
                JSONObject b = data.optJSONObject("b");
                boolean has = !"all".equals(wilaya) && b != null && b.optJSONArray(wilaya) != null;
                balField.setVisibility(has ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void pickBaladiya() {
        JSONObject b = data.optJSONObject("b");
        JSONArray bs = b == null ? null : b.optJSONArray(wilaya);
        if (bs == null) return;
        List<String> items = new ArrayList<>();
        items.add(ALL_B);
        for (int i = 0; i < bs.length(); i++) items.add(bs.optString(i));
        pick("البلدية", items, "all".equals(baladiya) ? ALL_B : baladiya, new Picked() {
            @Override public void on(String v) {
                baladiya = ALL_B.equals(v) ? "all" : v;
                balVal.setText(v);
            }
        });
    }

    private interface Picked { void on(String v); }

    private void pick(String title, List<String> items, String current, final Picked cb) {
        Pickers.pick(activity, title, items, current, items.size() > 8, new Pickers.Cb() {
            @Override public void on(String v) { cb.on(v); }
        });
    }

    private void info() {
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sh = new GradientDrawable();
        sh.setColor(Theme.bg(0xFFFFFFFF));
        float r = UI.dp(activity, 24);
        sh.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        body.setBackground(sh);
        body.setPadding(UI.dp(activity, 20), UI.dp(activity, 20),
                UI.dp(activity, 20), UI.dp(activity, 20));
        body.addView(UI.text(activity, "نظام البحث الذكي", 17, BLUE, true), UI.lp(activity, -2, -2, 0, 10));
        String[] tips = {
                "يعتمد النظام على عرض مقدمي الخدمات الجاهزين حالياً فقط (ممن فعّلوا زر \"أنا متاح\") مع إمكانية الاتصال المباشر.",
                "✅ تظهر فقط الحسابات الجاهزة للعمل.",
                "📊 يتم ترتيب النتائج بناءً على نقاط الظهور.",
                "🟢 الجاهزية: فقط من هم متاحون الآن.",
                "⚡ النشاط: تفاعل حديث عبر الرسائل والتقييمات.",
                "🌟 التقييم: جودة التقييمات وتوقيتها.",
                "🎖️ الترقية: تمنح نقاطاً إضافية يومياً.",
                "لا يمكنك المراسلة أو التقييم قبل تسجيل الدخول.",
        };
        for (String s : tips)
            body.addView(UI.text(activity, s, 13, TEXT, false), UI.lp(activity, -1, -2, 0, 8));
        d.setContentView(body, new ViewGroup.LayoutParams(-1, -2));
        d.show();
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(-1, -2);
            w.setGravity(Gravity.BOTTOM);
        }
    }

    // ============ البحث ============

    private void doSearch(final int p, final boolean more) {
        if (busy) return;
        if (service.length() == 0) { activity.toast("اختر نوع الخدمة"); return; }
        busy = true;
        if (more) moreText.setText("جاري التحميل...");
        else { searchText.setText("جاري البحث..."); searchBtn.setAlpha(0.7f); }

        final String[] f = more ? last : new String[]{service, wilaya, baladiya, gender};
        final String[][] form = {{"service_type", f[0]}, {"wilaya", f[1]}, {"baladiya", f[2]},
                {"gender", f[3]}, {"page", String.valueOf(p)}};
        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception { return Net.postFormJson("/api/n/search", form); }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject r) {
                busy = false;
                reset();
                if (!"success".equals(r.optString("status"))) {
                    activity.toast(r.optString("message", "حدث خطأ"));
                    return;
                }
                if (!more) last = f;
                render(r, more);
            }
        }, new Bg.Fail() {
            @Override public void fail(String msg) {
                busy = false;
                reset();
                activity.toast(msg);
            }
        });
    }

    private void reset() {
        searchText.setText("ابحث الآن");
        searchBtn.setAlpha(1f);
        if (moreText != null) moreText.setText("عرض المزيد");
    }

    private void render(JSONObject r, boolean more) {
        JSONArray results = r.optJSONArray("results");
        int total = r.optInt("total");
        page = r.optInt("page", 1);
        totalPages = r.optInt("total_pages", 1);

        if (!more) resultsBox.removeAllViews();

        if (results == null || results.length() == 0) {
            if (!more) resultsBox.addView(noResults(), new LinearLayout.LayoutParams(-1, -2));
            else moreBtn.setVisibility(View.GONE);
            return;
        }

        if (!more) {
            LinearLayout head = new LinearLayout(activity);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(Icons.image(activity, "ic_people", BLUE, 18));
            String ttl = "نتائج البحث";
            if ("ذكر".equals(gender)) ttl += " — ذكور";
            else if ("أنثى".equals(gender)) ttl += " — إناث";
            TextView ht = UI.text(activity, ttl, 16, TEXT, true);
            ht.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
            head.addView(ht, new LinearLayout.LayoutParams(0, -2, 1));
            TextView count = UI.text(activity, total + " نتيجة", 12, BLUE, true);
            count.setPadding(UI.dp(activity, 12), UI.dp(activity, 4),
                    UI.dp(activity, 12), UI.dp(activity, 4));
            count.setBackground(UI.box(activity, BLUE_LIGHT, 20));
            head.addView(count);
            resultsBox.addView(head, UI.lp(activity, -1, -2, 0, 12));

            HorizontalScrollView hs = new HorizontalScrollView(activity);
            hs.setHorizontalScrollBarEnabled(false);
            strip = new LinearLayout(activity);
            strip.setBaselineAligned(false);
            strip.setPadding(UI.dp(activity, 2), 0, UI.dp(activity, 2), UI.dp(activity, 10));
            hs.addView(strip, new FrameLayout.LayoutParams(-2, -2));
            resultsBox.addView(hs, new LinearLayout.LayoutParams(-1, -2));

            LinearLayout foot = new LinearLayout(activity);
            foot.setOrientation(LinearLayout.VERTICAL);
            foot.setGravity(Gravity.CENTER_HORIZONTAL);
            pageInfo = UI.text(activity, "", 12, MUTED, false);
            foot.addView(pageInfo, UI.lp(activity, -2, -2, 0, 8));

            LinearLayout mbtn = new LinearLayout(activity);
            mbtn.setGravity(Gravity.CENTER);
            mbtn.setPadding(UI.dp(activity, 28), UI.dp(activity, 11),
                    UI.dp(activity, 28), UI.dp(activity, 11));
            mbtn.setBackground(UI.boxStroke(activity, WHITE, 30, BLUE, 1));
            moreText = UI.text(activity, "عرض المزيد", 14, BLUE, true);
            mbtn.addView(moreText);
            mbtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { doSearch(page + 1, true); }
            });
            UI.press(mbtn);
            moreBtn = mbtn;
            foot.addView(mbtn);
            resultsBox.addView(foot, UI.lp(activity, -1, -2, 8, 0));
        }

        for (int i = 0; i < results.length(); i++) {
            JSONObject w = results.optJSONObject(i);
            if (w == null) continue;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(activity, 200), -2);
            lp.setMarginEnd(UI.dp(activity, 12));
            strip.addView(workerCard(w), lp);
        }
        pageInfo.setText("صفحة " + page + " من " + totalPages);
        moreBtn.setVisibility(page < totalPages ? View.VISIBLE : View.GONE);

        if (!more) scroller.post(new Runnable() {
            @Override public void run() { scroller.smoothScrollTo(0, resultsBox.getTop() - UI.dp(activity, 8)); }
        });
    }

    private View noResults() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(UI.dp(activity, 20), UI.dp(activity, 40),
                UI.dp(activity, 20), UI.dp(activity, 40));
        box.addView(UI.text(activity, "🔍", 40, TEXT, false), UI.lp(activity, -2, -2, 0, 10));
        box.addView(UI.text(activity, "لم يتم العثور على نتائج", 17, TEXT, true), UI.lp(activity, -2, -2, 0, 6));
        TextView sub = UI.text(activity, "جرب تغيير الفلاتر أو اختيار ولاية مختلفة", 13, MUTED, false);
        sub.setGravity(Gravity.CENTER);
        box.addView(sub);
        return box;
    }

    private View workerCard(JSONObject w) {
        final long id = w.optLong("id");
        final String name = w.optString("name");
        final String av = w.optString("image");

        FrameLayout card = new FrameLayout(activity);
        card.setBackground(UI.boxStroke(activity, WHITE, 20, BORDER, 1));
        card.setElevation(UI.dp(activity, 2));

        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(UI.dp(activity, 14), UI.dp(activity, 16),
                UI.dp(activity, 14), UI.dp(activity, 14));

        ImageView a = ChatsView.avatar(activity, av, 76);
        a.setBackground(UI.boxStroke(activity, UI.ELEV, 38, BORDER, 2));
        a.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { activity.showPublic(id); }
        });
        c.addView(a, UI.lp(activity, 76, 76, 4, 10));

        boolean available = w.optBoolean("is_available");
        LinearLayout statusRow = new LinearLayout(activity);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        View dot = new View(activity);
        dot.setBackground(UI.oval(available ? GREEN : 0xFFEF4444));
        statusRow.addView(dot, new LinearLayout.LayoutParams(UI.dp(activity, 7), UI.dp(activity, 7)));
        TextView st = UI.text(activity, available ? "متاح الآن" : "غير متاح", 11, available ? GREEN : 0xFFEF4444, true);
        st.setPaddingRelative(UI.dp(activity, 5), 0, 0, 0);
        statusRow.addView(st);
        c.addView(statusRow, UI.lp(activity, -2, -2, 0, 6));

        TextView nm = UI.text(activity, name, 14, TEXT, true);
        nm.setGravity(Gravity.CENTER);
        nm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { activity.showPublic(id); }
        });
        c.addView(nm, UI.lp(activity, -2, -2, 0, 4));

        c.addView(meta("ic_build", w.optString("service_type")));
        String wil = w.optString("wilaya", "");
        String bal = w.optString("baladiya", "");
        c.addView(meta("ic_globe", bal.length() > 0 && !"null".equals(bal) ? wil + " · " + bal : wil));
        String g = w.optString("gender", "");
        c.addView(meta("ic_person", "ذكر".equals(g) || "أنثى".equals(g) ? g : "غير محدد"));

        LinearLayout rate = new LinearLayout(activity);
        rate.setGravity(Gravity.CENTER);
        rate.addView(UI.text(activity, "★", 12, 0xFFF59E0B, true));
        double avg = w.isNull("average_rating") ? 0 : w.optDouble("average_rating", 0);
        TextView rv = UI.text(activity, avg > 0 ? String.format(Locale.US, "%.1f", avg) : "—", 11, TEXT, true);
        rv.setPaddingRelative(UI.dp(activity, 4), 0, UI.dp(activity, 4), 0);
        rate.addView(rv);
        rate.addView(UI.text(activity, "(" + w.optInt("total_ratings") + ")", 11, MUTED, false));
        c.addView(rate, UI.lp(activity, -2, -2, 5, 10));

        LinearLayout actions = new LinearLayout(activity);
        final String phone = w.isNull("phone") ? "" : w.optString("phone", "");
        final boolean blocked = w.optBoolean("blocked");
        if (phone.length() == 0 || blocked) {
            actions.addView(actBtn("ic_phone", null, 0xFFF1F5F9, 0xFF94A3B8, 0xFFF1F5F9, null, false), btnLp(false));
        } else {
            actions.addView(actBtn("ic_phone", null, GREEN, WHITE, GREEN, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try { activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))); }
                    catch (Exception e) { /* لا يوجد تطبيق اتصال */ }
                }
            }, false), btnLp(false));
        }
        actions.addView(actBtn(null, "★", 0xFFFFFBEB, 0xFFB45309, 0xFFFDE68A, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.showRate(id); }
        }, true), btnLp(true));
        actions.addView(actBtn("ic_chat", null, BLUE_LIGHT, BLUE, 0xFFC7D2FE, new View.OnClickListener() {
            @Override public void onClick(View v) { activity.openChat(id, name, av); }
        }, true), btnLp(true));
        c.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        card.addView(c, new FrameLayout.LayoutParams(-1, -2));

        // شارة نقاط الظهور: اللون والأيقونة حسب الشريحة
        double score = w.optDouble("appearance_score", 0);
        int gBg, gText, gBorder; String gIcon;
        if (score >= 85) { gBg = 0xFF1A56DB; gText = 0xFFFFFFFF; gBorder = 0xFF1241A0; gIcon = "ic_crown"; }
        else if (score >= 70) { gBg = 0xFF10B981; gText = 0xFFFFFFFF; gBorder = 0xFF059669; gIcon = "ic_verified"; }
        else if (score >= 55) { gBg = 0xFFF59E0B; gText = 0xFF1A1A1A; gBorder = 0xFFD97706; gIcon = "ic_bolt"; }
        else if (score >= 40) { gBg = 0xFFF97316; gText = 0xFFFFFFFF; gBorder = 0xFFEA580C; gIcon = "ic_build"; }
        else { gBg = 0xFFEF4444; gText = 0xFFFFFFFF; gBorder = 0xFFDC2626; gIcon = "ic_arrow_up"; }

        LinearLayout scoreRow = new LinearLayout(activity);
        scoreRow.setGravity(Gravity.CENTER_VERTICAL);
        scoreRow.setPadding(UI.dp(activity, 9), UI.dp(activity, 4), UI.dp(activity, 9), UI.dp(activity, 4));
        scoreRow.setBackground(UI.grad(activity, gBg, gBorder, 20));
        scoreRow.setElevation(UI.dp(activity, 2));
        scoreRow.addView(Icons.image(activity, gIcon, gText, 11));
        TextView sn = UI.text(activity, String.format(Locale.US, "%.1f", score), 11, gText, true);
        sn.setPaddingRelative(UI.dp(activity, 4), 0, 0, 0);
        scoreRow.addView(sn);
        FrameLayout.LayoutParams pos = new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.TOP);
        pos.topMargin = UI.dp(activity, 10);
        pos.rightMargin = UI.dp(activity, 10);
        card.addView(scoreRow, pos);

        return card;
    }

    private View meta(String icon, String s) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        row.addView(Icons.image(activity, icon, MUTED, 11));
        TextView t = UI.text(activity, s, 11, MUTED, false);
        t.setGravity(Gravity.CENTER);
        t.setPaddingRelative(UI.dp(activity, 4), 0, 0, 0);
        row.addView(t, new LinearLayout.LayoutParams(-2, -2));
        row.setLayoutParams(UI.lp(activity, -2, -2, 0, 2));
        return row;
    }

    private LinearLayout.LayoutParams btnLp(boolean start) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UI.dp(activity, 34), 1);
        if (start) lp.setMarginStart(UI.dp(activity, 6));
        return lp;
    }

    private View actBtn(String icon, String text, int bg, int fg, int border, View.OnClickListener click, boolean ripple) {
        FrameLayout b = new FrameLayout(activity);
        b.setBackground(UI.boxStroke(activity, bg, 8, border, 1));
        if (icon != null) {
            b.addView(Icons.image(activity, icon, fg, 15),
                    new FrameLayout.LayoutParams(UI.dp(activity, 15), UI.dp(activity, 15), Gravity.CENTER));
        } else {
            TextView t = UI.text(activity, text, 16, fg, true);
            t.setGravity(Gravity.CENTER);
            b.addView(t, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        }
        if (click != null) {
            b.setOnClickListener(click);
            UI.press(b);
        }
        return b;
    }

    private View homeButton() {
        FrameLayout fab = new FrameLayout(activity);
        fab.setBackground(UI.boxStroke(activity, WHITE, 25, BORDER, 1));
        fab.setElevation(UI.dp(activity, 8));
        fab.addView(Icons.image(activity, "ic_home", BLUE, 24),
                new FrameLayout.LayoutParams(UI.dp(activity, 24), UI.dp(activity, 24), Gravity.CENTER));
        fab.setContentDescription("الرئيسية");
        fab.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { activity.showHome(); } });
        UI.press(fab);
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(UI.dp(activity, 50), UI.dp(activity, 50), Gravity.BOTTOM | Gravity.LEFT);
        fp.leftMargin = UI.dp(activity, 18);
        fp.bottomMargin = UI.dp(activity, 20);
        fab.setLayoutParams(fp);
        return fab;
    }

    public boolean onBack() { return false; }
}
