/*
 * Builds a screen that lists the account's active sessions and lets the user end one session, all
 * other sessions, or every session. The constructor builds a dark top bar and an empty body, then
 * calls load, which shows a placeholder, fetches "/api/n/devices" in the background and passes the
 * "devices" array to render; a failure shows a retry state instead. render rebuilds the scrollable
 * page on each call: a hidden message strip, a row of bulk actions, the current-device card, then
 * one card per other device. Every kick action goes through ask, which opens passwordSheet; on
 * success the sheet either logs out (kick all) or triggers load again. The loading flag keeps
 * fetches from overlapping.
 */
package com.elnobex.store;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * الأجهزة النشطة — إدارة الجلسات:
 *  - بطاقة "جهازك الحالي" مع شريط "أنت متصل من هذا الجهاز الآن".
 *  - "أجهزة أخرى نشطة" بالترتيب الذي يعيده الخادم.
 *  - لكل جهاز آخر زر "إنهاء الجلسة".
 *  - أزرار إجراءات جماعية (طرد الكل / باقي الأجهزة / تحديث).
 *  - كل عمليات الطرد تتطلب التحقق من كلمة المرور عبر صندوق سفلي.
 *
 * يجلب "/api/n/devices"، يستخرج مصفوفة "devices"، ويقسمها إلى جهاز حالي وأجهزة أخرى.
 */
public final class DevicesView extends FrameLayout implements ShopUI.Screen {

    // لوحة الألوان
    static final int BG = 0xFFF4F6FB, SURFACE = 0xFFFFFFFF, BORDER = 0xFFE8ECF8;
    static final int PRIMARY = 0xFF4F46E5, PRIMARY_SOFT = 0xFFEEF2FF;
    static final int TEXT = 0xFF1E293B, MUTED = 0xFF64748B;
    static final int DANGER = 0xFFEF4444, DANGER_SOFT = 0xFFFEF2F2;
    static final int SUCCESS_SOFT = 0xFFECFDF5, SUCCESS = 0xFF10B981;
    static final int WARNING_SOFT = 0xFFFFFBEB;
    static final int INFO = 0xFF06B6D4, INFO_SOFT = 0xFFECFEFF;
    static final int DARK = 0xFF0F172A;

    /**
     * Activity used as the context for every view and for navigation, toasts and logout.
     */
    private final MainActivity act;
    /**
     * Created once in the constructor, then detached and refilled on every render rather than
     * rebuilt.
     */
    private final LinearLayout page;      // المحتوى القابل للتمرير
    private final FrameLayout bodyHost;   // جسم الصفحة تحت الشريط العلوي
    /**
     * Stays null until the first successful render, which is why say checks for null before using
     * it.
     */
    private LinearLayout flash;           // شريط رسالة مخفي حتى يُملأ
    /**
     * Set at the start of load and cleared in both the success and failure callbacks, so a second
     * refresh tap while a fetch is running is ignored instead of starting a parallel request.
     */
    private boolean loading;

    public DevicesView(MainActivity act) {
        super(act);
        this.act = act;
        setBackgroundColor(Theme.bg(BG));

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 in layout params are MATCH_PARENT and WRAP_CONTENT throughout this class.
        addView(root, new LayoutParams(-1, -1));

        // The back action is the same one onBack uses, so the hardware back key and the bar's
        // button behave alike.
        root.addView(bar(act, "الأجهزة النشطة", new Runnable() { public void run() { act.backOrProfile(); } }),
                new LinearLayout.LayoutParams(-1, UI.dp(act, 62)));

        bodyHost = new FrameLayout(act);
        // Height 0 with weight 1 makes the body take all the space left under the 62dp bar.
        root.addView(bodyHost, new LinearLayout.LayoutParams(-1, 0, 1));

        page = new LinearLayout(act);
        page.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(act, 14);
        // The page is not attached here; render wraps it in a new ScrollView each time.
        page.setPadding(p, UI.dp(act, 16), p, UI.dp(act, 60));

        // Fetching starts as soon as the screen is constructed, so the skeleton is the first thing
        // shown.
        load();
    }

    /**
     * Reports the back press as handled after routing it through the activity.
     */
    @Override public boolean onBack() { act.backOrProfile(); return true; }

    /** شريط علوي قياسي بزر رجوع وزر الرئيسية. */
    static View bar(final MainActivity act, String title, final Runnable back) {
        // Static and parameterised by the activity and a back Runnable, so the back behaviour
        // comes from the caller while the home button calls showHome.
        LinearLayout bar = new LinearLayout(act);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Theme.bg(DARK));
        int pad = UI.dp(act, 16);
        bar.setPadding(pad, 0, pad, 0);
        bar.setElevation(UI.dp(act, 3));

        FrameLayout backBtn = new FrameLayout(act);
        backBtn.setBackground(UI.oval(0x17FFFFFF));
        // The chevron is mirrored (scaleX -1) via the last argument; the home icon below is not.
        ImageViewHolder.add(backBtn, act, "ic_chevron_left", 0xFFFFFFFF, 20, true);
        backBtn.setContentDescription("رجوع");
        backBtn.setOnClickListener(new OnClickListener() { public void onClick(View v) { back.run(); } });
        UI.press(backBtn);
        bar.addView(backBtn, new LinearLayout.LayoutParams(UI.dp(act, 40), UI.dp(act, 40)));

        TextView t = UI.text(act, title, 16, 0xFFFFFFFF, true);
        t.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 lets the title fill the gap between the two fixed 40dp buttons,
        // keeping it centred between them.
        bar.addView(t, new LinearLayout.LayoutParams(0, -2, 1));

        FrameLayout home = new FrameLayout(act);
        home.setBackground(UI.oval(0x17FFFFFF));
        ImageViewHolder.add(home, act, "ic_home", 0xFFFFFFFF, 20, false);
        home.setContentDescription("الرئيسية");
        home.setOnClickListener(new OnClickListener() { public void onClick(View v) { act.showHome(); } });
        UI.press(home);
        bar.addView(home, new LinearLayout.LayoutParams(UI.dp(act, 40), UI.dp(act, 40)));
        return bar;
    }

    private void load() {
        // Guard against re-entry: returns while a fetch is still pending.
        if (loading) return;
        loading = true;
        bodyHost.removeAllViews();
        bodyHost.addView(UI.skeleton(act, 4));
        Bg.go(act, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.get("/api/n/devices"); }
        }, new Bg.Ok<JSONObject>() {
            // The flag is cleared before rendering; optJSONArray yields null when "devices" is
            // missing or not an array, and render treats null as an empty list.
            public void ok(JSONObject d) { loading = false; render(d.optJSONArray("devices")); }
        }, new Bg.Fail() {
            public void fail(String m) {
                loading = false;
                bodyHost.removeAllViews();
                // The retry listener calls load again; loading is already false here, so the retry
                // is not swallowed by the guard.
                bodyHost.addView(UI.state(act, "ic_error", m, new OnClickListener() {
                    public void onClick(View v) { load(); }
                }));
            }
        });
    }

    private void render(JSONArray devices) {
        bodyHost.removeAllViews();
        // page is still the child of the previous render's ScrollView, so it must be detached
        // before being added to a new one; Android throws if a view is given a second parent.
        page.removeAllViews();
        ViewGroup prevParent = (ViewGroup) page.getParent();
        if (prevParent != null) prevParent.removeView(page);

        // شريط رسالة (يُملأ عند النجاح/الخطأ)
        flash = new LinearLayout(act);
        // A fresh strip on every render means any earlier success or error message disappears
        // after a reload.
        flash.setGravity(Gravity.CENTER_VERTICAL);
        int fp = UI.dp(act, 16);
        flash.setPadding(fp, UI.dp(act, 12), fp, UI.dp(act, 12));
        flash.setVisibility(View.GONE);
        page.addView(flash, UI.lp(act, -1, -2, 0, 12));

        // إجراءات جماعية
        LinearLayout bulkRow = new LinearLayout(act);
        // The key string decides the action in actBtn: "all" and "others" ask for a password,
        // "refresh" reloads directly.
        bulkRow.addView(actBtn("ic_ban", "طرد الكل", DANGER, DANGER_SOFT, 0x40EF4444, "all", null), weight());
        bulkRow.addView(actBtn("ic_door", "باقي الأجهزة", 0xFFB45309, WARNING_SOFT, 0x40F59E0B, "others", null), weight());
        bulkRow.addView(actBtn("ic_refresh", "تحديث", INFO, INFO_SOFT, 0x4006B6D4, "refresh", null), weight());
        page.addView(bulkRow, UI.lp(act, -1, -2, 0, 12));

        // تقسيم الأجهزة: الحالي منها والأخرى (بترتيب الخادم).
        JSONObject current = null;
        List<JSONObject> others = new ArrayList<JSONObject>();
        // Non-object entries are skipped. If several entries have is_current true, the last one
        // wins and earlier ones are shown nowhere:
        // [{is_current:true,id:a},{id:b},{is_current:true,id:c}] gives current c and others [b].
        if (devices != null) {
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d0 = devices.optJSONObject(i);
                if (d0 == null) continue;
                if (d0.optBoolean("is_current")) current = d0; else others.add(d0);
            }
        }

        if (current != null) {
            page.addView(label("جهازك الحالي"), UI.lp(act, -2, -2, 0, 8));
            page.addView(card(current, true), UI.lp(act, -1, -2, 0, 12));
        }

        if (!others.isEmpty()) {
            page.addView(label("أجهزة أخرى نشطة"), UI.lp(act, -2, -2, 4, 8));
            for (JSONObject d0 : others) {
                page.addView(card(d0, false), UI.lp(act, -1, -2, 0, 12));
            }
        }

        // The empty message appears only when neither a current device nor any other device was
        // found.
        if (current == null && others.isEmpty()) {
            TextView none = UI.text(act, "لا توجد أجهزة نشطة", 14, MUTED, true);
            none.setGravity(Gravity.CENTER);
            none.setPadding(0, UI.dp(act, 40), 0, UI.dp(act, 40));
            page.addView(none);
        }

        ScrollView sv = new ScrollView(act);
        sv.setVerticalScrollBarEnabled(false);
        // Wrap-content height lets the page grow past the screen and scroll.
        sv.addView(page, new LayoutParams(-1, -2));
        bodyHost.addView(sv, new LayoutParams(-1, -1));
        UI.fadeIn(sv);
    }

    private LinearLayout.LayoutParams weight() {
        // Width 0 and weight 1 for each of the three bulk buttons splits the row evenly, with 4dp
        // on each side of every button.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.setMargins(UI.dp(act, 4), 0, UI.dp(act, 4), 0);
        return lp;
    }

    private View label(String s) { return UI.text(act, s, 11, MUTED, true); }

    private View actBtn(String icon, String label, int fg, int bg, int border, final String key, final Object o) {
        LinearLayout b = new LinearLayout(act);
        b.setGravity(Gravity.CENTER);
        int ph = UI.dp(act, 8), pv = UI.dp(act, 11);
        b.setPadding(ph, pv, ph, pv);
        b.setBackground(UI.boxStroke(act, bg, 12, border, 1));
        b.addView(Icons.image(act, icon, fg, 14));
        TextView t = UI.text(act, label, 12, fg, true);
        t.setPaddingRelative(UI.dp(act, 6), 0, 0, 0);
        b.addView(t);
        b.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Refresh skips the password sheet; the other keys go to ask with an empty device
                // id, which ask only reads for the single-device case.
                if ("refresh".equals(key)) load(); else ask(key, "");
            }
        });
        UI.press(b);
        return b;
    }

    /** بطاقة جهاز: صف (أفاتار + اسم + شارات) + تفاصيل + جسم سفلي بزر الخروج للأجهزة الأخرى. */
    private View card(final JSONObject d, boolean isCurrent) {
        // Current and other devices share this layout; isCurrent adds the green top strip, changes
        // the badges and last-used text, and drops the end-session button.
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        // The current device gets a 2px success-coloured border, others a 1px border in the normal
        // border colour.
        GradientDrawableHolder.set(card, act, isCurrent);
        // Clips children to the card's outline so the coloured top strip stays inside the rounded
        // background.
        card.setClipToOutline(true);

        if (isCurrent) {
            LinearLayout curBar = new LinearLayout(act);
            curBar.setGravity(Gravity.CENTER_VERTICAL);
            curBar.setBackgroundColor(Theme.bg(SUCCESS_SOFT));
            curBar.setPadding(UI.dp(act, 16), UI.dp(act, 8), UI.dp(act, 16), UI.dp(act, 8));
            curBar.addView(Icons.image(act, "ic_check", 0xFF065F46, 14));
            TextView ct = UI.text(act, "أنت متصل من هذا الجهاز الآن", 12, 0xFF065F46, true);
            ct.setPaddingRelative(UI.dp(act, 7), 0, 0, 0);
            curBar.addView(ct);
            card.addView(curBar, new LinearLayout.LayoutParams(-1, -2));
        }

        LinearLayout cBody = new LinearLayout(act);
        cBody.setOrientation(LinearLayout.VERTICAL);
        cBody.setPadding(UI.dp(act, 16), UI.dp(act, 16), UI.dp(act, 16), UI.dp(act, 14));

        // Missing type defaults to "web". Any value other than "mobile" or "desktop" falls to the
        // third colour pair and the globe avatar; for example "tablet" gets that pair and the raw
        // text "tablet" as its badge label.
        String type = d.optString("type", "web");
        int tfg = "mobile".equals(type) ? 0xFF3B82F6 : ("desktop".equals(type) ? 0xFF16A34A : 0xFFA855F7);
        int tbg = "mobile".equals(type) ? 0xFFEFF6FF : ("desktop".equals(type) ? 0xFFF0FDF4 : 0xFFFAF5FF);

        LinearLayout row = new LinearLayout(act);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView avatar = UI.text(act, "mobile".equals(type) ? "📱" : ("desktop".equals(type) ? "🖥️" : "🌐"), 22, TEXT, false);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(UI.box(act, tbg, 13));
        row.addView(avatar, new LinearLayout.LayoutParams(UI.dp(act, 46), UI.dp(act, 46)));

        LinearLayout info = new LinearLayout(act);
        info.setOrientation(LinearLayout.VERTICAL);
        // Single line with end ellipsis so a long device name cannot push the badges or wrap the
        // header.
        TextView name = UI.text(act, d.optString("name"), 14, TEXT, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // اتجاه نص من اليمين لليسار مع محاذاة لبداية السطر.
        name.setTextDirection(View.TEXT_DIRECTION_RTL);
        name.setGravity(Gravity.START);
        info.addView(name);

        LinearLayout tags = new LinearLayout(act);
        String tLabel = type;
        int tlFg = tfg, tlBg = tbg;
        // is_app replaces only the type badge's label and colours; the avatar still follows the
        // type field.
        if (d.optBoolean("is_app")) { tLabel = "📱 تطبيق أندرويد"; tlFg = 0xFF16A34A; tlBg = 0xFFF0FDF4; }
        tags.addView(badge(tLabel, tlFg, tlBg));
        // Status badge: "connected" for the current device, "active" for the others; only the
        // current one also gets the "you" badge.
        tags.addView(badge(isCurrent ? "● متصل" : "● نشط", 0xFF065F46, SUCCESS_SOFT));
        if (isCurrent) tags.addView(badge("أنت", 0xFFFFFFFF, SUCCESS));
        info.addView(tags, UI.lp(act, -2, -2, 6, 0));

        LinearLayout.LayoutParams lpInfo = new LinearLayout.LayoutParams(0, -2, 1);
        lpInfo.setMarginStart(UI.dp(act, 12));
        row.addView(info, lpInfo);
        cBody.addView(row);

        // سطر التفاصيل (تاريخ الدخول + وقت الاستخدام)
        View divider = new View(act);
        divider.setBackgroundColor(Theme.bg(BORDER));
        cBody.addView(divider, UI.lp(act, -1, 1, 12, 12));

        LinearLayout metaRow = new LinearLayout(act);
        metaRow.addView(meta("ic_calendar", ChatsView.clock(d.optString("created_at"))));
        // optString returns "" for a missing key, so an empty or short value, or the text "null",
        // counts as unknown.
        boolean hasLast = d.optString("last_used").length() > 4 && !"null".equals(d.optString("last_used"));
        // The current device always shows "now", whatever last_used holds.
        String lastTxt = isCurrent ? "الآن" : (hasLast ? ChatsView.clock(d.optString("last_used")) : "غير معروف");
        metaRow.addView(meta("ic_clock", lastTxt), metaGap());
        cBody.addView(metaRow);
        card.addView(cBody, new LinearLayout.LayoutParams(-1, -2));

        // Only other devices can be ended individually; the current session is ended through the
        // "kick all" action.
        if (!isCurrent) {
            // زر إنهاء الجلسة للأجهزة الأخرى.
            View cDiv = new View(act);
            cDiv.setBackgroundColor(Theme.bg(BORDER));
            card.addView(cDiv, new LinearLayout.LayoutParams(-1, 1));

            LinearLayout endBar = new LinearLayout(act);
            endBar.setGravity(Gravity.START);
            endBar.setPadding(UI.dp(act, 16), UI.dp(act, 10), UI.dp(act, 16), UI.dp(act, 12));
            LinearLayout eb = new LinearLayout(act);
            eb.setGravity(Gravity.CENTER_VERTICAL);
            eb.setPadding(UI.dp(act, 16), UI.dp(act, 9), UI.dp(act, 16), UI.dp(act, 9));
            eb.setBackground(UI.boxStroke(act, DANGER_SOFT, 12, 0x33EF4444, 1));
            eb.addView(Icons.image(act, "ic_logout", DANGER, 14));
            TextView endLabel = UI.text(act, "إنهاء الجلسة", 13, DANGER, true);
            endLabel.setPaddingRelative(UI.dp(act, 7), 0, 0, 0);
            eb.addView(endLabel);
            eb.setOnClickListener(new OnClickListener() {
                // The id is read at click time; a missing id is sent as an empty string.
                public void onClick(View v) { ask("one", d.optString("id")); }
            });
            UI.press(eb);
            endBar.addView(eb);
            card.addView(endBar, new LinearLayout.LayoutParams(-1, -2));
        }
        return card;
    }

    private LinearLayout.LayoutParams metaGap() {
        // Only the second meta item uses this, so the first stays flush with the start edge and
        // the second sits 16dp after it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginStart(UI.dp(act, 16));
        return lp;
    }

    private View meta(String icon, String txt) {
        LinearLayout m = new LinearLayout(act);
        m.setGravity(Gravity.CENTER_VERTICAL);
        m.addView(Icons.image(act, icon, 0xFF818CF8, 12));
        TextView t = UI.text(act, txt, 12, MUTED, true);
        t.setPaddingRelative(UI.dp(act, 5), 0, 0, 0);
        m.addView(t);
        return m;
    }

    private View badge(String txt, int fg, int bg) {
        // Layout params are set on the badge itself, so the plain addView calls in card keep the
        // 5dp end margin that separates badges.
        TextView t = UI.text(act, txt, 11, fg, true);
        t.setBackground(UI.box(act, bg, 20));
        int ph = UI.dp(act, 9), pv = UI.dp(act, 3);
        t.setPadding(ph, pv, ph, pv);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginEnd(UI.dp(act, 5));
        t.setLayoutParams(lp);
        return t;
    }

    private void say(boolean ok, String msg) {
        // Nothing to show before the first render has created the strip.
        if (flash == null) return;
        // Contents are replaced on every call, so only the latest message is visible; colours and
        // icon depend on ok.
        flash.removeAllViews();
        flash.setBackground(UI.boxStroke(act, ok ? SUCCESS_SOFT : DANGER_SOFT, 12,
                ok ? 0x3310B981 : 0x33EF4444, 1));
        int fg = ok ? 0xFF065F46 : 0xFF991B1B;
        flash.addView(Icons.image(act, ok ? "ic_check" : "ic_warning", fg, 16));
        TextView t = UI.text(act, msg, 13, fg, true);
        t.setPaddingRelative(UI.dp(act, 8), 0, 0, 0);
        flash.addView(t);
        flash.setVisibility(View.VISIBLE);
    }

    /** يطلب التحقق بكلمة المرور ثم ينفّذ الإجراء (kick/kick_others/kick_all). */
    private void ask(final String key, final String deviceId) {
        // Any key other than "all" or "others" is treated as ending a single device, both for the
        // text and for the URL chosen below.
        String title = "all".equals(key) ? "طرد جميع الأجهزة" :
                ("others".equals(key) ? "طرد باقي الأجهزة" : "إنهاء جلسة الجهاز");
        String hint = "all".equals(key)
                ? "سيتم تسجيل خروجك أيضاً من هذا الجهاز"
                : "أدخل كلمة المرور للتأكيد";
        passwordSheet(act, title, hint, "تأكيد", new PwJob() {
            public JSONObject run(String pw) throws Exception {
                String url;
                if ("all".equals(key)) url = "/api/n/devices/kick_all";
                else if ("others".equals(key)) url = "/api/n/devices/kick_others";
                else url = "/api/n/devices/kick";
                // Only the single-device request carries device_id; the bulk endpoints receive the
                // password alone.
                if ("one".equals(key)) {
                    return Net.postFormJson(url, new String[][]{
                            {"password", pw}, {"device_id", deviceId}});
                }
                return Net.postFormJson(url, new String[][]{{"password", pw}});
            }
        }, new PwDone() {
            public void done(JSONObject res) {
                // Kicking all devices also ends this session, so the screen logs out instead of
                // reloading.
                if ("all".equals(key)) {
                    act.toast("تم طرد جميع الأجهزة");
                    act.logout();
                } else {
                    // Reloading refreshes the list so the ended sessions drop out of it.
                    load();
                    act.toast("one".equals(key) ? "✅ تم إنهاء الجلسة" : "✅ تم طرد باقي الأجهزة");
                }
            }
        });
    }

    // ====== صندوق إدخال كلمة المرور ======

    interface PwJob { JSONObject run(String password) throws Exception; }
    /**
     * PwJob runs on a background thread with the typed password; PwDone is called only after
     * ShopUI.ok accepts the response and the dialog has been dismissed.
     */
    interface PwDone { void done(JSONObject res); }

    /**
     * Static, so it depends only on its arguments; title and msg fill the header, btnText labels
     * the confirm button and is restored after each failure.
     */
    static void passwordSheet(final MainActivity act, String title, String msg, final String btnText,
                              final PwJob job, final PwDone done) {
        final Dialog dlg = new Dialog(act);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout sheet = new LinearLayout(act);
        sheet.setOrientation(LinearLayout.VERTICAL);
        // Forced right-to-left so the sheet mirrors the same way whatever the device locale.
        sheet.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        sheet.setBackground(UI.box(act, 0xFFFFFFFF, 20));

        // مقبض السحب
        View handle = new View(act);
        handle.setBackground(UI.box(act, BORDER, 4));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(UI.dp(act, 36), UI.dp(act, 4));
        hlp.gravity = Gravity.CENTER_HORIZONTAL; hlp.topMargin = UI.dp(act, 12);
        sheet.addView(handle, hlp);

        // رأس
        LinearLayout head = new LinearLayout(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(UI.dp(act, 18), UI.dp(act, 16), UI.dp(act, 18), UI.dp(act, 12));
        FrameLayout ic = new FrameLayout(act);
        ic.setBackground(UI.box(act, DANGER_SOFT, 11));
        ImageViewHolder.add(ic, act, "ic_lock", DANGER, 18, false);
        head.addView(ic, new LinearLayout.LayoutParams(UI.dp(act, 40), UI.dp(act, 40)));
        LinearLayout headTxt = new LinearLayout(act);
        headTxt.setOrientation(LinearLayout.VERTICAL);
        headTxt.setPaddingRelative(UI.dp(act, 12), 0, 0, 0);
        headTxt.addView(UI.text(act, title, 15, TEXT, true));
        headTxt.addView(UI.text(act, msg, 12, MUTED, true));
        head.addView(headTxt, new LinearLayout.LayoutParams(0, -2, 1));
        sheet.addView(head);

        View div = new View(act);
        div.setBackgroundColor(Theme.bg(BORDER));
        sheet.addView(div, new LinearLayout.LayoutParams(-1, 1));

        // حقل كلمة المرور
        LinearLayout fieldBox = new LinearLayout(act);
        fieldBox.setOrientation(LinearLayout.VERTICAL);
        fieldBox.setPadding(UI.dp(act, 18), UI.dp(act, 16), UI.dp(act, 18), UI.dp(act, 6));
        fieldBox.addView(UI.text(act, "كلمة المرور", 12, MUTED, true), UI.lp(act, -2, -2, 0, 8));
        // The password input type masks what is typed.
        final UI.Field f = new UI.Field(act, "ic_lock", 0, R.string.pw_hint,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        fieldBox.addView(f);
        // Hidden until validation or the request produces a message.
        final TextView err = UI.text(act, "", 12, DANGER, true);
        err.setVisibility(View.GONE);
        fieldBox.addView(err, UI.lp(act, -2, -2, 8, 0));
        sheet.addView(fieldBox);

        // الأزرار
        LinearLayout ft = new LinearLayout(act);
        ft.setPadding(UI.dp(act, 18), UI.dp(act, 8), UI.dp(act, 18), UI.dp(act, 18));
        final TextView confirm = UI.text(act, btnText, 14, 0xFFFFFFFF, true);
        confirm.setGravity(Gravity.CENTER);
        confirm.setBackground(UI.grad(act, DANGER, 0xFFDC2626, 12));
        TextView cancel = UI.text(act, "إلغاء", 14, MUTED, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(UI.boxStroke(act, BG, 12, BORDER, 1));
        cancel.setOnClickListener(new OnClickListener() { public void onClick(View v) { dlg.dismiss(); } });
        UI.press(cancel); UI.press(confirm);
        // Weights 2 and 1 give confirm two thirds of the row and cancel one third, less the 8dp
        // margin.
        LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(0, UI.dp(act, 46), 2);
        LinearLayout.LayoutParams lpL = new LinearLayout.LayoutParams(0, UI.dp(act, 46), 1);
        lpL.setMarginStart(UI.dp(act, 8));
        ft.addView(confirm, lpC); ft.addView(cancel, lpL);
        sheet.addView(ft);

        confirm.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Read at tap time; a password of only spaces is not empty and is sent as typed.
                final String pw = f.et.getText().toString();
                // An empty field shows an inline error and sends no request.
                if (pw.length() == 0) { err.setText("أدخل كلمة المرور"); err.setVisibility(View.VISIBLE); return; }
                // Disabled while the request runs so repeated taps cannot send it twice; both
                // failure paths below re-enable it.
                confirm.setEnabled(false); confirm.setAlpha(0.6f); confirm.setText("جارٍ التنفيذ…");
                Bg.go(act, new Bg.Job<JSONObject>() {
                    public JSONObject run() throws Exception { return job.run(pw); }
                }, new Bg.Ok<JSONObject>() {
                    public void ok(JSONObject r) {
                        // The dialog closes before done runs; a rejected response keeps it open
                        // with the server's message or a fallback text.
                        if (ShopUI.ok(r)) { dlg.dismiss(); done.done(r); }
                        else {
                            err.setText(r.optString("message", "تعذر التنفيذ"));
                            err.setVisibility(View.VISIBLE);
                            confirm.setEnabled(true); confirm.setAlpha(1f); confirm.setText(btnText);
                        }
                    }
                }, new Bg.Fail() {
                    public void fail(String m) {
                        // Network or parse failures from Bg arrive here as a message and leave the
                        // sheet open for another try.
                        err.setText(m); err.setVisibility(View.VISIBLE);
                        confirm.setEnabled(true); confirm.setAlpha(1f); confirm.setText(btnText);
                    }
                });
            }
        });

        dlg.setContentView(sheet);
        // getWindow can return null, hence the check before styling.
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background lets the sheet's rounded corners show, the sheet
            // sits at the bottom at full width, and resize mode lifts it above the keyboard.
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(-1, -2);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dlg.show();
    }

    // ====== مُساعدات صغيرة ======

    static final class GradientDrawableHolder {
        static void set(View view, MainActivity act, boolean highlighted) {
            // Rounded 20dp surface box; highlighted cards get a thicker success-coloured border.
            view.setBackground(UI.boxStroke(act, SURFACE, 20, highlighted ? SUCCESS : BORDER, highlighted ? 2 : 1));
        }
    }

    static final class ImageViewHolder {
        static void add(FrameLayout fl, MainActivity act, String icon, int fg, int size, boolean mirror) {
            ImageView iv = Icons.image(act, icon, fg, size);
            // Mirroring flips the icon horizontally via scaleX -1; the icon is centred in a square
            // frame of the given size in dp.
            if (mirror) iv.setScaleX(-1f);
            fl.addView(iv, new FrameLayout.LayoutParams(UI.dp(act, size), UI.dp(act, size), Gravity.CENTER));
        }
    }

}
