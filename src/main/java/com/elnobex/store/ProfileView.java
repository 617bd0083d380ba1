package com.elnobex.store;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The profile screen: avatar with the plan badge, personal information,
 * location and service details, and one save button for the whole form.
 * The shield in the header opens the security menu.
 */
public final class ProfileView extends FrameLayout {

    private static final int PAGE = 0xFFF1F5F9, WHITE = 0xFFFFFFFF, PRI = 0xFF4F46E5, PRI2 = 0xFF7C3AED;
    private static final int STRONG = 0xFFCBD5E1, TXT = 0xFF0F172A, MUTED = 0xFF94A3B8, WARN = 0xFFD97706;
    private static final int OK = 0xFF059669, BORDER = 0xFFE2E8F0, S2 = 0xFFF8FAFC, S3 = 0xFFF1F5F9;
    public static final int REQ_PHOTO = 4101;
    public static final int REQ_LOC   = 4102;

    private final MainActivity activity;
    private final FrameLayout body;
    private final FrameLayout secLayer;
    private PullRefresh ptr;
    private JSONObject data;
    private boolean busy = false;

    // ── form state — seeded from the saved profile, edited in place, posted
    //    whole on save.
    private String wilaya = "", baladiya = "", service = "";
    private boolean showPhone, available, shareLoc;
    private EditText fName, fDesc;
    private TextView tvWilaya, tvBal, tvService, saveTxt;
    private ImageView avatar;

    public ProfileView(MainActivity a) {
        super(a);
        activity = a; setBackgroundColor(Theme.bg(PAGE));
        setClipChildren(false); setClipToPadding(false);
        body = new FrameLayout(a);
        LayoutParams bl = new LayoutParams(-1, -1);
        bl.topMargin = dp(60);
        addView(body, bl);

        // The shield opens the security menu.
        FrameLayout shield = new FrameLayout(a);
        UI.tap(shield, UI.box(a, 0xFFEEF2FF, 14), UI.box(a, 0xFF000000, 14));
        shield.addView(Icons.image(a, "ic_shield", PRI, 22), new LayoutParams(dp(22), dp(22), Gravity.CENTER));
        shield.setContentDescription("الحماية والأمان");
        shield.setOnClickListener(v -> toggleSec());
        UI.press(shield);
        shield.setLayoutParams(new LinearLayout.LayoutParams(dp(42), dp(42)));
        addView(ShopUI.header(a, "حسابي", () -> activity.showHome(), shield),
                new LayoutParams(-1, -2, Gravity.TOP));

        secLayer = securityLayer();
        addView(secLayer, new LayoutParams(-1, -1));
        load();
    }

    private int dp(int v) { return UI.dp(activity, v); }
    private void toggleSec() { secLayer.setVisibility(secLayer.getVisibility() == VISIBLE ? GONE : VISIBLE); }

    private GradientDrawable box(int bg, int r, int stroke, float sw) {
        GradientDrawable d = new GradientDrawable(); d.setColor(Theme.bg(bg)); d.setCornerRadius(dp(r));
        if (sw > 0) d.setStroke(Math.max(1, Math.round(sw * activity.getResources().getDisplayMetrics().density)), Theme.bg(stroke));
        return d;
    }

    private void load() {
        body.removeAllViews();
        View sk = UI.skeleton(activity, 7); body.addView(sk, new LayoutParams(-1, -2));
        Bg.go(activity,
                () -> Net.get("/api/n/profile"),
                d -> { data = d; render(); },
                m -> { body.removeAllViews(); body.addView(UI.state(activity, "ic_error", m, v -> load()), new LayoutParams(-1,-1)); });
    }

    private void reload() {
        Bg.go(activity,
                () -> Net.get("/api/n/profile"),
                d -> { data = d; render(); },
                m -> { if (ptr != null) ptr.done(); activity.toast(m); });
    }

    /** This user's upgrade status, straight from the payload. */
    private String upgradeStatus() {
        JSONObject u = data == null ? null : data.optJSONObject("upgrade");
        return u != null ? u.optString("status", "none") : "none";
    }

    // ── layout ──────────────────────────────────────────────────────────────
    private void render() {
        JSONObject p = data.optJSONObject("profile");
        if (p == null) p = new JSONObject();
        wilaya = p.optString("wilaya"); baladiya = p.optString("baladiya");
        service = p.optString("service_type"); showPhone = p.optBoolean("show_phone"); available = p.optBoolean("is_available"); shareLoc = p.optBoolean("share_location");

        ScrollView sv = new ScrollView(activity); sv.setFillViewport(true); sv.setVerticalScrollBarEnabled(false);
        LinearLayout col = new LinearLayout(activity); col.setOrientation(LinearLayout.VERTICAL);
        sv.addView(col, new LayoutParams(-1, -2));

        col.addView(pageHeader());
        col.addView(avatarCard(p), cardLp());
        col.addView(infoCard(p), cardLp());
        col.addView(locationCard(p), cardLp());
        col.addView(serviceCard(p), cardLp());
        col.addView(saveBtn(), cardLp());
        col.addView(new View(activity), UI.lp(activity, 1, 90));

        ptr = new PullRefresh(activity, sv, sv, () -> reload());
        body.removeAllViews(); body.addView(ptr, new LayoutParams(-1, -1));
        UI.fadeIn(col);
    }

    private View pageHeader() {
        TextView t = UI.text(activity, "ملفك الشخصي", 20, WHITE, true);
        t.setGravity(Gravity.CENTER); t.setPadding(dp(60), dp(18), dp(60), dp(22));
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{Theme.bg(0xFF1E3A8A), Theme.bg(0xFF1A56DB), Theme.bg(0xFF3B82F6)});
        float r = dp(32); g.setCornerRadii(new float[]{0,0,0,0, r,r,r,r});
        t.setBackground(g); t.setElevation(dp(6));
        t.setLayoutParams(UI.lp(activity, -1, -2, 0, 14));
        return t;
    }

    private LinearLayout.LayoutParams cardLp() {
        LinearLayout.LayoutParams lp = UI.lp(activity, -1, -2, 0, 14);
        lp.setMarginStart(dp(14)); lp.setMarginEnd(dp(14));
        return lp;
    }

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(activity); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(20), dp(20), dp(20), dp(20));
        c.setBackground(box(WHITE, 24, BORDER, 1f)); c.setElevation(dp(1));
        return c;
    }

    private View sectionTitle(String icon, int tint, int col, String title) {
        LinearLayout w = new LinearLayout(activity); w.setOrientation(LinearLayout.VERTICAL);

        LinearLayout h = new LinearLayout(activity); h.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout bub = new FrameLayout(activity); bub.setBackground(box(tint, 10, 0, 0));
        bub.addView(Icons.image(activity, icon, col, 16), new LayoutParams(dp(16), dp(16), Gravity.CENTER));
        h.addView(bub, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView t = UI.text(activity, title, 15, TXT, true); t.setPaddingRelative(dp(10), 0, 0, 0);
        h.addView(t); w.addView(h, UI.lp(activity, -1, -2, 0, 12));

        View line = new View(activity); line.setBackgroundColor(Theme.bg(BORDER));
        w.addView(line, UI.lp(activity, -1, 1, 0, 16));
        return w;
    }

    /** Icon and label shown above a control. */
    private View labelRow(String icon, String label) {
        LinearLayout h = new LinearLayout(activity); h.setGravity(Gravity.CENTER_VERTICAL);
        h.addView(Icons.image(activity, icon, PRI, 13));
        TextView t = UI.text(activity, label, 14, TXT, true); t.setPaddingRelative(dp(6), 0, 0, 0);
        h.addView(t);
        return h;
    }

    private View group(String icon, String label, View control) {
        LinearLayout w = new LinearLayout(activity); w.setOrientation(LinearLayout.VERTICAL);
        w.addView(labelRow(icon, label), UI.lp(activity, -1, -2, 0, 7));
        w.addView(control, new LinearLayout.LayoutParams(-1, -2));
        w.setLayoutParams(UI.lp(activity, -1, -2, 0, 16));
        return w;
    }

    private EditText input(int type, String hint, String val) {
        EditText e = new EditText(activity); e.setInputType(type); e.setTypeface(Fonts.regular);
        e.setTextSize(15); e.setTextColor(Theme.fg(TXT)); e.setHintTextColor(Theme.fg(MUTED)); e.setHint(hint); e.setText(val);
        e.setPadding(dp(14), dp(11), dp(14), dp(11));
        e.setBackground(box(WHITE, 16, BORDER, 1.5f));
        e.setOnFocusChangeListener((v, focused) -> v.setBackground(box(WHITE, 16, focused ? PRI : BORDER, 1.5f)));
        return e;
    }

    // ── Avatar card ─────────────────────────────────────────────────────────
    private View avatarCard(JSONObject p) {
        LinearLayout c = card();
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(dp(20), dp(28), dp(20), dp(24));
        c.setClipChildren(false);

        FrameLayout ring = new FrameLayout(activity); ring.setClipChildren(false);

        // White rim around the round avatar, lifted off the card.
        FrameLayout aw = new FrameLayout(activity); aw.setBackground(UI.oval(WHITE));
        aw.setPadding(dp(4), dp(4), dp(4), dp(4)); aw.setElevation(dp(6));
        avatar = new ImageView(activity); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(UI.oval(UI.ELEV)); Img.circle(avatar);
        aw.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
        ring.addView(aw, new LayoutParams(dp(118), dp(118)));
        String imgUrl = p.optString("image");
        Img.load(activity, avatar, imgUrl, 400);

        // edit pencil
        FrameLayout pen = new FrameLayout(activity);
        GradientDrawable pd = UI.oval(PRI);
        pd.setStroke(Math.round(activity.getResources().getDisplayMetrics().density * 2.5f), Theme.bg(WHITE));
        pen.setBackground(pd); pen.setElevation(dp(12));
        pen.addView(Icons.image(activity, "ic_edit", WHITE, 14), new LayoutParams(dp(14), dp(14), Gravity.CENTER));
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.BOTTOM | Gravity.LEFT);
        pl.leftMargin = dp(2); pl.bottomMargin = dp(2); ring.addView(pen, pl);
        pen.setContentDescription(activity.getString(R.string.pf_pick_photo));
        pen.setOnClickListener(v -> pickPhoto());
        avatar.setOnClickListener(v -> avatarMenu(imgUrl));
        UI.press(avatar);
        c.addView(ring, new LinearLayout.LayoutParams(dp(118), dp(118)));

        // The plan badge: time left when active, a link to pending requests,
        // or an animated call to upgrade.
        TextView crown;
        String us = upgradeStatus();
        if ("active".equals(us)) {
            JSONObject up = data.optJSONObject("upgrade");
            double dl = up.optDouble("days_left", 0);
            String remaining;
            if (dl >= 1)       remaining = "✅ " + (int)dl + " يوم متبقي";
            else if ((int)(dl*24) >= 1) remaining = "✅ " + (int)(dl*24) + " ساعة متبقية";
            else               remaining = "✅ " + (int)(dl*1440) + " دقيقة متبقية";
            crown = badge("👑 " + remaining, 0xFFD1FAE5, 0xFF065F46, null);
        } else if ("pending".equals(us)) {
            crown = badge("⏳ قيد الانتظار", 0xFFFEF3C7, 0xFF92400E, v2 -> activity.showPendingUpgrades(activity.here()));
        } else {
            crown = badge("🚀 ترقية الآن 🚀", 0, WHITE, v2 -> activity.openSection("upgrade"));
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Theme.bg(0xFFDC2626), Theme.bg(0xFFF97316)});
            gd.setCornerRadius(dp(40)); crown.setBackground(gd); crown.setElevation(dp(4));
            // A slow pulse while the badge is on screen.
            final ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(crown,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.03f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.03f));
            pulse.setDuration(1000); pulse.setRepeatCount(ObjectAnimator.INFINITE);
            pulse.setRepeatMode(ObjectAnimator.REVERSE);
            crown.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { pulse.start(); }
                @Override public void onViewDetachedFromWindow(View v) { pulse.cancel(); }
            });
        }
        c.addView(crown, UI.lp(activity, -2, -2, 10, 0));
        return c;
    }

    /** A rounded pill label; clickable when a listener is given. */
    private TextView badge(String txt, int bg, int col, View.OnClickListener click) {
        TextView t = UI.text(activity, txt, 13, col, true);
        t.setPadding(dp(14), dp(6), dp(14), dp(6));
        if (bg != 0) t.setBackground(box(bg, 40, 0, 0));
        if (click != null) { t.setOnClickListener(click); UI.press(t); }
        return t;
    }

    private void avatarMenu(String imgUrl) {
        Dialog dlg = new Dialog(activity); dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout pop = new LinearLayout(activity); pop.setOrientation(LinearLayout.VERTICAL);
        pop.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        pop.setPadding(dp(6), dp(6), dp(6), dp(6));
        pop.setBackground(box(WHITE, 16, BORDER, 1f));
        if (imgUrl != null && imgUrl.length() > 0 && !"null".equals(imgUrl))
            pop.addView(menuRow("ic_eye", PRI, "عرض الصورة", v -> {
                dlg.dismiss();
                String u = imgUrl.startsWith("http") || imgUrl.startsWith("/") ? imgUrl : "/" + imgUrl;
                activity.showImage(u);
            }));
        pop.addView(menuRow("ic_edit", OK, "تغيير الصورة", v -> { dlg.dismiss(); pickPhoto(); }));
        dlg.setContentView(pop);
        Window w = dlg.getWindow();
        if (w != null) { w.setBackgroundDrawable(new ColorDrawable(0)); w.setLayout(dp(185), -2); }
        dlg.show();
    }

    private View menuRow(String icon, int col, String label, View.OnClickListener oc) {
        LinearLayout r = new LinearLayout(activity); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(14), dp(10), dp(14), dp(10));
        r.addView(Icons.image(activity, icon, col, 16));
        TextView t = UI.text(activity, label, 13, TXT, false); t.setPaddingRelative(dp(10), 0, 0, 0);
        r.addView(t); r.setOnClickListener(oc); UI.press(r);
        return r;
    }

    // ── Personal information ────────────────────────────────────────────────
    private View infoCard(JSONObject p) {
        LinearLayout c = card();
        c.addView(sectionTitle("ic_person", 0xFFEFF6FF, PRI, "المعلومات الشخصية"));

        fName = input(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "", p.optString("name"));
        c.addView(group("ic_person", "الاسم الكامل", fName));

        // Phone is shown read-only.
        EditText ph = input(InputType.TYPE_CLASS_PHONE, "", p.optString("phone"));
        ph.setEnabled(false); ph.setTextColor(Theme.fg(MUTED));
        ph.setBackground(box(PAGE, 16, BORDER, 1.5f));
        c.addView(group("ic_phone", "رقم الهاتف", ph));

        c.addView(toggle("ic_eye", PRI, "إظهار رقم الهاتف للزوار", showPhone, on -> showPhone = on, true));
        return c;
    }

    // ── Geographic location ─────────────────────────────────────────────────
    private View locationCard(JSONObject p) {
        LinearLayout c = card();
        c.addView(sectionTitle("ic_globe", 0xFFF0FDF4, OK, "الموقع الجغرافي"));

        c.addView(group("ic_globe", "الولاية", selectBox(tvWilaya = new TextView(activity), wilaya,
            activity.getString(R.string.loc_pick_wilaya), v -> pickWilaya())));
        c.addView(group("ic_flag", "البلدية", selectBox(tvBal = new TextView(activity), baladiya,
            activity.getString(R.string.loc_pick_baladiya), v -> pickBaladiya())));

        // The live-GPS row and the share toggle, in one panel.
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(box(S2, 16, BORDER, 1f));

        LinearLayout r = new LinearLayout(activity); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(16), dp(14), dp(16), dp(14));
        r.addView(Icons.image(activity, "ic_refresh", PRI, 16));
        TextView lt = UI.text(activity, "تحديث موقعي الحالي (GPS)", 14, TXT, true);
        lt.setPaddingRelative(dp(10), 0, 0, 0); r.addView(lt, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView ch = Icons.image(activity, "ic_arrow_up", MUTED, 14); ch.setRotation(270); r.addView(ch);
        r.setOnClickListener(v -> updateLocation());
        UI.press(r); panel.addView(r, new LinearLayout.LayoutParams(-1, -2));

        View div = new View(activity); div.setBackgroundColor(Theme.bg(BORDER));
        panel.addView(div, new LinearLayout.LayoutParams(-1, 1));

        panel.addView(toggle("ic_globe", OK, "السماح بمشاركة موقعي الجغرافي", shareLoc, on -> shareLoc = on, false));

        panel.setLayoutParams(UI.lp(activity, -1, -2, 0, 10));
        c.addView(panel);
        return c;
    }

    // ── Service details ─────────────────────────────────────────────────────
    private View serviceCard(JSONObject p) {
        LinearLayout c = card();
        c.addView(sectionTitle("ic_build", 0xFFFFFBEB, WARN, "معلومات الخدمة"));

        c.addView(group("ic_build", "نوع الخدمة", selectBox(tvService = new TextView(activity), service,
            activity.getString(R.string.loc_pick_service), v -> pickService())));

        fDesc = input(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            "اكتب وصفاً مختصراً عن خدمتك...", p.optString("description"));
        fDesc.setMinLines(4); fDesc.setLineSpacing(0, 1.3f); fDesc.setGravity(Gravity.TOP | Gravity.START);
        c.addView(group("ic_article", "وصف الخدمة", fDesc));

        // Turning availability on needs an active upgrade.
        c.addView(toggle("ic_check", OK, "أنا متاح الآن للعمل", available, on -> available = on, true,
                want -> {
                    // Turning it off is always allowed.
                    if (!want) return true;
                    String us = upgradeStatus();
                    if ("active".equals(us)) return true;
                    if ("pending".equals(us)) {
                        activity.toast("\u062a\u0631\u0642\u064a\u062a\u0643 \u0642\u064a\u062f \u0627\u0644\u0645\u0631\u0627\u062c\u0639\u0629\u060c \u0633\u064a\u064f\u0641\u0639\u064e\u0651\u0644 \u00ab\u0623\u0646\u0627 \u0645\u062a\u0627\u062d\u00bb \u0628\u0639\u062f \u0642\u0628\u0648\u0644\u0647\u0627");
                        activity.showPendingUpgrades(activity.here());
                    } else {
                        activity.toast("\u0631\u0642\u0650\u0651 \u062d\u0633\u0627\u0628\u0643 \u0623\u0648\u0644\u0627\u064b \u0644\u062a\u0641\u0639\u064a\u0644 \u00ab\u0623\u0646\u0627 \u0645\u062a\u0627\u062d\u00bb");
                        activity.openSection("upgrade");
                    }
                    return false;
                }));
        return c;
    }

    /** A tappable box that opens a picker; the hint is kept in the view's tag. */
    private View selectBox(TextView t, String val, String hint, View.OnClickListener oc) {
        LinearLayout r = new LinearLayout(activity); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPaddingRelative(dp(14), dp(11), dp(12), dp(11));
        r.setBackground(box(WHITE, 16, BORDER, 1.5f));
        t.setTextSize(15); t.setTypeface(Fonts.regular); t.setTag(hint);
        setSel(t, val);
        r.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView ch = Icons.image(activity, "ic_arrow_up", PRI, 16); ch.setRotation(180); r.addView(ch);
        r.setOnClickListener(oc); UI.press(r);
        return r;
    }
    private void setSel(TextView t, String val) {
        if (val == null || val.length() == 0) { t.setText((String) t.getTag()); t.setTextColor(Theme.fg(MUTED)); }
        else { t.setText(val); t.setTextColor(Theme.fg(TXT)); }
    }

    /** A labelled on/off switch row. */
    private View toggle(String icon, int col, String label, boolean on, Flag f, boolean boxed) {
        return toggle(icon, col, label, on, f, boxed, null);
    }

    private View toggle(String icon, int col, String label, boolean on, Flag f, boolean boxed, Guard g) {
        LinearLayout r = new LinearLayout(activity); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(16), dp(13), dp(16), dp(13));
        if (boxed) { r.setBackground(box(S2, 16, BORDER, 1f)); r.setLayoutParams(UI.lp(activity, -1, -2, 0, 10)); }
        r.addView(Icons.image(activity, icon, col, 16));
        TextView t = UI.text(activity, label, 14, TXT, true); t.setPaddingRelative(dp(10), 0, 0, 0);
        r.addView(t, new LinearLayout.LayoutParams(0, -2, 1));

        FrameLayout trk = new FrameLayout(activity);
        View th = new View(activity); th.setBackground(UI.oval(WHITE)); th.setElevation(dp(1));
        trk.addView(th, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER_VERTICAL));
        final boolean[] st = {on};
        paintToggle(trk, th, on);
        trk.setOnClickListener(v -> {
            boolean n = !st[0];
            if (g != null && !g.allow(n)) return;   // refused — do not move, do not call
            st[0] = n; f.set(n); paintToggle(trk, th, st[0]);
        });
        r.addView(trk, new LinearLayout.LayoutParams(dp(42), dp(24)));
        r.setOnClickListener(v -> trk.performClick());
        return r;
    }
    private void paintToggle(FrameLayout trk, View th, boolean on) {
        trk.setBackground(box(on ? PRI : STRONG, 12, 0, 0));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) th.getLayoutParams();
        lp.gravity = (on ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
        lp.setMarginStart(dp(3)); lp.setMarginEnd(dp(3)); th.setLayoutParams(lp);
    }
    private interface Flag { void set(boolean v); }
    /** Ask before it takes effect. Returning false leaves the switch where it was. */
    private interface Guard { boolean allow(boolean turningOn); }

    private View saveBtn() {
        LinearLayout b = new LinearLayout(activity); b.setGravity(Gravity.CENTER); b.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Theme.bg(PRI), Theme.bg(PRI2)});
        g.setCornerRadius(dp(40)); b.setBackground(g); b.setElevation(dp(4));
        b.addView(Icons.image(activity, "ic_check", WHITE, 18));
        saveTxt = UI.text(activity, "حفظ التغييرات", 16, WHITE, true);
        saveTxt.setPaddingRelative(dp(8), 0, 0, 0); b.addView(saveTxt);
        b.setOnClickListener(v -> save()); UI.press(b);
        return b;
    }

    // ── Security & Account ──────────────────────────────────────────────────
    // The shield's menu: change password, manage devices, log out.
    private FrameLayout securityLayer() {
        FrameLayout fl = new FrameLayout(activity); fl.setVisibility(GONE); fl.setClickable(true);
        fl.setOnClickListener(v -> fl.setVisibility(GONE));

        LinearLayout menu = new LinearLayout(activity); menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackground(box(WHITE, 16, BORDER, 1f)); menu.setElevation(dp(10));
        menu.addView(secItem("ic_lock", 0xFFEF4444, "تغيير كلمة السر", v -> { fl.setVisibility(GONE);
                activity.openUrl("/change_password"); }));
        menu.addView(secDivider());
        menu.addView(secItem("ic_android", 0xFF3B82F6, "إدارة الأجهزة", v -> { fl.setVisibility(GONE);
                activity.openUrl("/my_devices"); }));
        menu.addView(secDivider());
        menu.addView(secItem("ic_logout", 0xFFEF4444, "تسجيل الخروج", v -> activity.logout()));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(190), -2, Gravity.TOP | Gravity.LEFT);
        lp.topMargin = dp(62); lp.leftMargin = dp(60); fl.addView(menu, lp);
        return fl;
    }
    private View secItem(String icon, int col, String txt, View.OnClickListener oc) {
        LinearLayout i = new LinearLayout(activity); i.setGravity(Gravity.CENTER_VERTICAL);
        i.setPadding(dp(16), dp(12), dp(16), dp(12));
        i.addView(Icons.image(activity, icon, col, 18));
        TextView t = UI.text(activity, txt, 13, TXT, false); t.setPaddingRelative(dp(10), 0, 0, 0);
        i.addView(t); i.setOnClickListener(oc); UI.press(i); return i;
    }
    private View secDivider() {
        View d = new View(activity); d.setBackgroundColor(Theme.bg(BORDER));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 1);
        lp.setMarginStart(dp(8)); lp.setMarginEnd(dp(8)); d.setLayoutParams(lp); return d;
    }

    // ── The sheets ──────────────────────────────────────────────────────────
    private void pickWilaya() {
        List<String> a = Pickers.wilayas(activity);
        Pickers.pick(activity, activity.getString(R.string.loc_pick_wilaya), a, wilaya, true, v -> {
            if (!v.equals(wilaya)) { baladiya = ""; setSel(tvBal, ""); }
            wilaya = v; setSel(tvWilaya, v);
        });
    }
    private void pickBaladiya() {
        if (wilaya.length() == 0) { activity.toast(activity.getString(R.string.loc_need_wilaya)); return; }
        // Only the communes of the chosen wilaya.
        JSONArray ar = Pickers.communes(activity, wilaya);
        if (ar == null || ar.length() == 0) { activity.toast(activity.getString(R.string.loc_no_communes)); return; }
        List<String> a = new ArrayList<>();
        for (int i = 0; i < ar.length(); i++) a.add(ar.optString(i));
        Pickers.pick(activity, activity.getString(R.string.loc_pick_baladiya), a, baladiya, true, v -> {
            baladiya = v; setSel(tvBal, v);
        });
    }
    private void pickService() {
        // Groups and their items go into one list; each group name is marked
        // with a leading U+0001 so the picker can tell it from a choice.
        JSONArray g = data.optJSONObject("options").optJSONArray("services");
        List<String> a = new ArrayList<>();
        for (int i = 0; i < g.length(); i++) {
            JSONObject grp = g.optJSONObject(i);
            a.add("\u0001" + grp.optString("group"));  // group marker
            JSONArray items = grp.optJSONArray("items");
            for (int j = 0; j < items.length(); j++) a.add(items.optString(j));
        }
        Pickers.pick(activity, activity.getString(R.string.loc_pick_service), a, service, true, v -> {
            service = v; setSel(tvService, v);
        });
    }

    /** Receives the option picked in a sheet. */
    private interface Pick { void on(String v); }
    private void sheet(String title, String[] headers, String[][] groups, Pick p) {
        Dialog dlg = new Dialog(activity); dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackground(box(WHITE, 24, 0, 0));
        TextView h = UI.text(activity, title, 16, TXT, true);
        LinearLayout.LayoutParams hl = UI.lp(activity, -2, -2, 0, 0); hl.setMargins(dp(20), dp(18), dp(20), dp(8));
        root.addView(h, hl);

        ScrollView sc = new ScrollView(activity);
        LinearLayout col = new LinearLayout(activity); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(8), 0, dp(8), dp(12));
        for (int g = 0; g < groups.length; g++) {
            if (headers[g] != null && headers[g].length() > 0) {
                TextView sh = UI.text(activity, headers[g], 12, PRI, true);
                sh.setPadding(dp(12), dp(12), dp(12), dp(4)); col.addView(sh);
            }
            for (String opt : groups[g]) {
                final String o = opt;
                TextView row = UI.text(activity, o, 14, TXT, false);
                row.setPadding(dp(12), dp(11), dp(12), dp(11));
                row.setOnClickListener(v -> { p.on(o); dlg.dismiss(); });
                UI.press(row); col.addView(row);
            }
        }
        sc.addView(col); root.addView(sc, new LinearLayout.LayoutParams(-1, dp(420)));
        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) { w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.9f), -2); }
        dlg.show();
    }

    // ── Save ────────────────────────────────────────────────────────────────
    private void save() {
        if (busy) return;
        String name = fName.getText().toString().trim();
        if (name.length() == 0 || wilaya.length() == 0 || service.length() == 0) {
            activity.toast(activity.getString(R.string.pf_need_fields)); return;
        }
        String[][] f = {
            {"name", name}, {"wilaya", wilaya}, {"baladiya", baladiya},
            {"service_type", service}, {"description", fDesc.getText().toString()},
            {"is_available", available ? "1" : "0"}, {"show_phone", showPhone ? "1" : "0"},
            {"share_location", shareLoc ? "1" : "0"}
        };
        busy = true; saveTxt.setText("جارٍ الحفظ...");
        Bg.go(activity,
                () -> Net.postFormJson("/api/n/profile", f),
                r -> {
                    busy = false; saveTxt.setText("حفظ التغييرات");
                    if ("success".equals(r.optString("status"))) {
                        Me.setUser(Me.id, name, Me.role);
                        activity.toast(activity.getString(R.string.pf_saved));
                        reload();
                    } else if ("upgrade_required".equals(r.optString("code"))) {
                        // Availability needs an upgrade: show it off and lead
                        // to the upgrade section. render() re-reads the profile, so the
                        // unsaved edits go there first.
                        available = false;
                        try {
                            data.optJSONObject("profile").put("name", name).put("wilaya", wilaya).put("baladiya", baladiya)
                                .put("service_type", service).put("description", f[4][1]).put("is_available", false)
                                .put("show_phone", showPhone).put("share_location", shareLoc);
                        } catch (Exception ignored) { }
                        activity.toast(r.optString("message", activity.getString(R.string.err_generic)));
                        render();
                        activity.openSection("upgrade");
                    } else {
                        activity.toast(r.optString("message", activity.getString(R.string.err_generic)));
                    }
                },
                m -> { busy = false; saveTxt.setText("حفظ التغييرات"); activity.toast(m); });
    }

    // ── The live-GPS row ────────────────────────────────────────────────────
    private void updateLocation() {
        if (Build.VERSION.SDK_INT >= 23
                && activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOC);
            return;
        }
        activity.toast("جارٍ تحديد موقعك...");
        // Use a recent last-known fix before asking for a new one.
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            for (String pr : lm.getProviders(true)) {
                Location x = lm.getLastKnownLocation(pr);
                if (x != null && (last == null || x.getTime() > last.getTime())) last = x;
            }
        } catch (SecurityException e) { last = null; }
        if (last != null && System.currentTimeMillis() - last.getTime() < 120000) { sendLocation(last); return; }
        String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            ? LocationManager.GPS_PROVIDER
            : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            if (last != null) { sendLocation(last); return; }
            activity.toast("فعّل خدمة الموقع (GPS) في الهاتف");
            return;
        }
        Handler giveUp = new Handler(Looper.getMainLooper());
        try {
            LocationListener once = new LocationListener() {
                @Override public void onLocationChanged(Location l) { giveUp.removeCallbacksAndMessages(null); sendLocation(l); }
                @Override public void onStatusChanged(String p, int s, Bundle e) {}
                @Override public void onProviderEnabled(String p) {}
                @Override public void onProviderDisabled(String p) {}
            };
            lm.requestSingleUpdate(provider, once, Looper.getMainLooper());
            // No fix within a minute (indoors): let go of the provider and this view.
            giveUp.postDelayed(() -> { lm.removeUpdates(once); activity.toast("تعذر تحديد موقعك، حاول مرة أخرى"); }, 60000);
        } catch (SecurityException e) { activity.toast("تعذر الوصول إلى الموقع"); }
    }

    public void onLoc(boolean granted) { if (granted) updateLocation(); else activity.toast("لم يتم السماح بالوصول إلى الموقع"); }

    private void sendLocation(Location loc) {
        Bg.go(activity,
            () -> {
                JSONObject payload = new JSONObject();
                payload.put("lat", loc.getLatitude());
                payload.put("lng", loc.getLongitude());
                payload.put("share_location", shareLoc ? 1 : 0);
                JSONObject resp = Net.postJson("/update_location_privacy", payload);
                return resp == null || resp.optBoolean("success", true);
            },
            ok -> activity.toast(ok ? "✅ تم تحديث الموقع بنجاح" : "\u26a0\ufe0f تعذر تحديث الموقع"),
            m -> activity.toast(m)
        );
    }

    // ── Photo ───────────────────────────────────────────────────────────────
    private void pickPhoto() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(i, activity.getString(R.string.pf_pick_photo)), REQ_PHOTO);
    }
    public void onPicked(Uri uri) {
        if (busy) return; busy = true;
        // Decode scaled down, compress to JPEG and upload off the UI thread.
        Bg.go(activity, () -> {
                InputStream in = activity.getContentResolver().openInputStream(uri);
                BitmapFactory.Options ob = new BitmapFactory.Options();
                ob.inJustDecodeBounds = true; BitmapFactory.decodeStream(in, null, ob); in.close();
                int sample = 1; while (ob.outWidth / (sample * 2) >= 900) sample *= 2;
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inSampleSize = sample;
                in = activity.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(in, null, op); in.close();
                if (bmp == null) throw new Bg.Msg(activity.getString(R.string.err_generic));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                return Net.postBytesJson("/api/n/profile/avatar", baos.toByteArray(), "image/jpeg");
            },
            resp -> { busy = false;
                if ("success".equals(resp.optString("status"))) {
                    // Drop the cached avatar so the new one is loaded.
                    Img.forget(resp.optString("image"));
                    SideMenu.invalidateAvatar();
                    activity.toast(activity.getString(R.string.pf_photo_ok)); load();
                } else activity.toast(resp.optString("message", activity.getString(R.string.err_generic)));
            },
            m -> { busy = false; activity.toast(m); });
    }
}
