package com.elnobex.store;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Registration form with a password strength meter and email verification. */
public final class RegisterView extends LinearLayout {

    private final MainActivity activity;
    private final FrameLayout stage;

    private final ScrollView formScroll;
    private final LinearLayout errorBox;
    private final TextView errorText;

    private final UI.Field fName, fPhone, fEmail, fPass, fDesc, fAdmin;
    private final TextView pillM, pillF;
    private final View[] segs = new View[3];
    private final TextView strengthText;
    private final LinearLayout reqLen, reqMix;
    private final LinearLayout adminBox;

    private final TextView tvWilaya, tvBal, tvService;
    private String gender = "\u0630\u0643\u0631";
    private String wilaya = "", baladiya = "", service = "";

    private final LinearLayout btn;
    private final View btnIcon;
    private final ProgressBar spinner;
    private boolean busy;
    private boolean askAdmin;

    private ScrollView verifyScroll;
    private UI.Field fCode;
    private TextView vError;
    private LinearLayout vBtn;
    private View vIcon;
    private ProgressBar vSpin;
    private String sentTo = "";

    private static final int PINK = 0xFFEC4899, PINK_SOFT = 0xFFFDF2F8;

    public RegisterView(MainActivity a) {
        super(a);
        activity = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Theme.bg(UI.BG));

        addView(header(), UI.lp(a, LayoutParams.MATCH_PARENT, 56));

        stage = new FrameLayout(a);
        addView(stage, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        formScroll = new ScrollView(a);
        formScroll.setFillViewport(true);
        formScroll.setVerticalScrollBarEnabled(false);
        stage.addView(formScroll, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        col.setPadding(UI.dp(a, 14), UI.dp(a, 14),
                UI.dp(a, 14), UI.dp(a, 28));
        formScroll.addView(col, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        col.addView(hero(), UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 14));

        // Error banner
        errorBox = new LinearLayout(a);
        errorBox.setGravity(Gravity.CENTER_VERTICAL);
        errorBox.setPadding(UI.dp(a, 14), UI.dp(a, 11),
                UI.dp(a, 14), UI.dp(a, 11));
        errorBox.setBackground(UI.boxStroke(a, 0xFFFEF2F2, 12, 0xFFFECACA, 1));
        errorBox.addView(Icons.image(a, "ic_error", 0xFFDC2626, 18));
        errorText = UI.start(UI.text(a, "", 13, 0xFFDC2626, true));
        errorText.setPaddingRelative(UI.dp(a, 8), 0, 0, 0);
        errorBox.addView(errorText, new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));
        errorBox.setVisibility(GONE);
        col.addView(errorBox, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 14));

        // Card 1 -- personal info
        LinearLayout c1 = card("ic_person", 0xFFEFF6FF, UI.ACCENT,
                a.getString(R.string.rg_sec_info), a.getString(R.string.rg_step1));
        fName = new UI.Field(a, "ic_person", a.getString(R.string.rg_name),
                a.getString(R.string.rg_name_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        c1.addView(fName, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 14));
        fPhone = new UI.Field(a, "ic_phone", a.getString(R.string.rg_phone),
                "05XXXXXXXX", InputType.TYPE_CLASS_PHONE);
        c1.addView(fPhone, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 14));
        fEmail = new UI.Field(a, "ic_mail", a.getString(R.string.rg_email),
                "example@email.com", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        c1.addView(fEmail, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 14));

        c1.addView(label("ic_people", a.getString(R.string.rg_gender)),
                UI.lp(a, LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT, 0, 6));
        LinearLayout seg = new LinearLayout(a);
        pillM = pill(a.getString(R.string.rg_male));
        pillF = pill(a.getString(R.string.rg_female));
        pillM.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { setGender("\u0630\u0643\u0631"); }
        });
        pillF.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { setGender("\u0623\u0646\u062b\u0649"); }
        });
        seg.addView(pillM, new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams pf = new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1);
        pf.setMarginStart(UI.dp(a, 10));
        seg.addView(pillF, pf);
        c1.addView(seg, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 14));
        setGender("\u0630\u0643\u0631");

        fPass = new UI.Field(a, "ic_lock", a.getString(R.string.rg_pass),
                a.getString(R.string.rg_pass_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        c1.addView(fPass, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 8));

        // password strength meter
        LinearLayout meter = new LinearLayout(a);
        meter.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < 3; i++) {
            segs[i] = new View(a);
            segs[i].setBackground(UI.box(a, UI.LINE, 3));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    UI.dp(a, 5), 1);
            if (i > 0) lp.setMarginStart(UI.dp(a, 5));
            meter.addView(segs[i], lp);
        }
        strengthText = UI.text(a, "", 11, UI.DIM, true);
        strengthText.setPaddingRelative(UI.dp(a, 10), 0, 0, 0);
        meter.addView(strengthText);
        c1.addView(meter, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 8));

        reqLen = req(a.getString(R.string.rg_req_len));
        reqMix = req(a.getString(R.string.rg_req_mix));
        c1.addView(reqLen, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 2));
        c1.addView(reqMix, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 0));

        fPass.et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { checkPass(s.toString()); }
        });
        checkPass("");

        // admin-token box (only when the server asks for it)
        adminBox = new LinearLayout(a);
        adminBox.setOrientation(VERTICAL);
        adminBox.setPadding(UI.dp(a, 14), UI.dp(a, 12),
                UI.dp(a, 14), UI.dp(a, 12));
        adminBox.setBackground(UI.boxStroke(a, 0xFFFFFBEB, 12, 0xFFFDE68A, 2));
        fAdmin = new UI.Field(a, "ic_shield", a.getString(R.string.rg_admin),
                a.getString(R.string.rg_admin_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        adminBox.addView(fAdmin, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        adminBox.setVisibility(GONE);
        c1.addView(adminBox, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 14, 0));

        col.addView(c1, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 14));

        // Card 2 -- location
        LinearLayout c2 = card("ic_globe", 0xFFF0FDF4, 0xFF059669,
                a.getString(R.string.rg_sec_loc), a.getString(R.string.rg_step2));
        tvWilaya = new TextView(a);
        c2.addView(labeled("ic_globe", a.getString(R.string.rg_wilaya),
                select(tvWilaya, a.getString(R.string.loc_pick_wilaya),
                        new OnClickListener() { public void onClick(View v) { pickWilaya(); } })),
                UI.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 14));
        tvBal = new TextView(a);
        c2.addView(labeled("ic_flag", a.getString(R.string.rg_baladiya),
                select(tvBal, a.getString(R.string.loc_pick_baladiya),
                        new OnClickListener() { public void onClick(View v) { pickBaladiya(); } })),
                UI.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));
        col.addView(c2, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 14));

        // Card 3 -- service
        LinearLayout c3 = card("ic_build", 0xFFFFFBEB, 0xFFD97706,
                a.getString(R.string.rg_service), a.getString(R.string.rg_step3));
        tvService = new TextView(a);
        c3.addView(labeled("ic_build", a.getString(R.string.rg_service),
                select(tvService, a.getString(R.string.loc_pick_service),
                        new OnClickListener() { public void onClick(View v) { pickService(); } })),
                UI.lp(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 14));
        fDesc = new UI.Field(a, "ic_article", a.getString(R.string.rg_desc),
                a.getString(R.string.rg_desc_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        fDesc.et.setMinLines(3);
        fDesc.et.setGravity(Gravity.TOP | Gravity.START);
        c3.addView(fDesc, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 0));
        col.addView(c3, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 18));

        setSel(tvWilaya, "");
        setSel(tvBal, "");
        setSel(tvService, "");

        // Submit
        btn = UI.primary(a, "ic_person_add", a.getString(R.string.rg_submit));
        btn.setMinimumHeight(UI.dp(a, 54));
        btnIcon = btn.getChildAt(0);
        spinner = new ProgressBar(a);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFFFFF));
        spinner.setVisibility(GONE);
        btn.addView(spinner, 0, UI.lp(a, 20, 20));
        btn.setElevation(UI.dp(a, 4));
        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { submit(); }
        });
        col.addView(btn, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 0));

        LinearLayout back = new LinearLayout(a);
        back.setGravity(Gravity.CENTER);
        back.setPadding(0, UI.dp(a, 6), 0, UI.dp(a, 6));
        back.addView(UI.text(a, a.getString(R.string.rg_have), 13, UI.DIM, true));
        TextView link = UI.text(a, a.getString(R.string.rg_signin), 13, UI.ACCENT, true);
        link.setPaddingRelative(UI.dp(a, 4), 0, 0, 0);
        back.addView(link);
        back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { activity.showAuth(); }
        });
        col.addView(back, UI.lp(a, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 16, 0));
    }

    // ------------------------------------------------------------------
    // Header with circular sign-in button
    // ------------------------------------------------------------------

    private View header() {
        FrameLayout h = new FrameLayout(activity);
        h.setBackground(UI.grad(activity, UI.ACCENT, UI.ACCENT2, 0));
        h.setPadding(UI.dp(activity, 16), 0, UI.dp(activity, 16), 0);
        h.setElevation(UI.dp(activity, 4));

        h.addView(UI.brandText(activity, 20, 0xFFFFFFFF),
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));

        h.addView(UI.text(activity, activity.getString(R.string.rg_title),
                        15, 0xE6FFFFFF, true),
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        FrameLayout sign = new FrameLayout(activity);
        UI.tap(sign, UI.oval(0x26FFFFFF), UI.oval(0xFF000000));
        sign.addView(Icons.image(activity, "ic_login", 0xFFFFFFFF, 18),
                new FrameLayout.LayoutParams(UI.dp(activity, 18),
                        UI.dp(activity, 18), Gravity.CENTER));
        sign.setContentDescription(activity.getString(R.string.rg_signin_cd));
        sign.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { activity.showAuth(); }
        });
        h.addView(sign, new FrameLayout.LayoutParams(UI.dp(activity, 34),
                UI.dp(activity, 34), Gravity.END | Gravity.CENTER_VERTICAL));
        return h;
    }

    /** The registration banner. */
    private View hero() {
        FrameLayout host = new FrameLayout(activity);
        host.setBackground(UI.grad(activity, UI.ACCENT, UI.ACCENT2, 24));
        host.setElevation(UI.dp(activity, 3));

        View c1 = new View(activity);
        c1.setBackground(UI.oval(0x1AFFFFFF));
        host.addView(c1, new FrameLayout.LayoutParams(
                UI.dp(activity, 150), UI.dp(activity, 150),
                Gravity.END | Gravity.TOP));
        c1.setTranslationX(UI.dp(activity, 40));
        c1.setTranslationY(-UI.dp(activity, 50));
        View c2 = new View(activity);
        c2.setBackground(UI.oval(0x14FFFFFF));
        host.addView(c2, new FrameLayout.LayoutParams(
                UI.dp(activity, 110), UI.dp(activity, 110),
                Gravity.START | Gravity.BOTTOM));
        c2.setTranslationX(-UI.dp(activity, 30));
        c2.setTranslationY(UI.dp(activity, 40));

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(UI.dp(activity, 20), UI.dp(activity, 22),
                UI.dp(activity, 20), UI.dp(activity, 20));

        FrameLayout logoBg = new FrameLayout(activity);
        logoBg.setBackground(UI.oval(0xFFFFFFFF));
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.logo);
        logoBg.addView(logo, new FrameLayout.LayoutParams(UI.dp(activity, 46),
                UI.dp(activity, 46), Gravity.CENTER));
        logoBg.setElevation(UI.dp(activity, 4));
        col.addView(logoBg, UI.lp(activity, 66, 66, 0, 10));

        col.addView(UI.center(UI.text(activity,
                        activity.getString(R.string.rg_hero_t), 21, 0xFFFFFFFF, true)),
                UI.lp(activity, LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT, 0, 4));
        TextView sub = UI.center(UI.text(activity,
                activity.getString(R.string.rg_hero_s), 12, 0xCCFFFFFF, false));
        sub.setLineSpacing(UI.dp(activity, 2), 1f);
        col.addView(sub, UI.lp(activity, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 14));

        LinearLayout chips = new LinearLayout(activity);
        chips.setGravity(Gravity.CENTER);
        String[] tags = {
                activity.getString(R.string.rg_chip1),
                activity.getString(R.string.rg_chip2),
                activity.getString(R.string.rg_chip3)};
        for (int i = 0; i < tags.length; i++) {
            TextView t = UI.center(UI.text(activity, tags[i], 11, 0xFFFFFFFF, true));
            t.setPadding(UI.dp(activity, 12), UI.dp(activity, 5),
                    UI.dp(activity, 12), UI.dp(activity, 5));
            t.setBackground(UI.box(activity, 0x29FFFFFF, 20));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (i > 0) cp.setMarginStart(UI.dp(activity, 8));
            chips.addView(t, cp);
        }
        col.addView(chips, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        host.addView(col, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return host;
    }

    /** Section card with a coloured icon badge. */
    private LinearLayout card(String iconName, int tint, int iconColor,
                              String title, String desc) {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(VERTICAL);
        c.setPadding(UI.dp(activity, 18), UI.dp(activity, 16),
                UI.dp(activity, 18), UI.dp(activity, 20));
        c.setBackground(UI.boxStroke(activity, UI.SURFACE, 20, UI.LINE, 1));
        c.setElevation(UI.dp(activity, 2));

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(UI.badge(activity, iconName, UI.box(activity, tint, 12),
                iconColor, 38, 18));
        LinearLayout ht = new LinearLayout(activity);
        ht.setOrientation(VERTICAL);
        ht.setPaddingRelative(UI.dp(activity, 12), 0, 0, 0);
        ht.addView(UI.start(UI.text(activity, title, 15, UI.TEXT, true)),
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
        ht.addView(UI.start(UI.text(activity, desc, 11, UI.DIM, false)),
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
        head.addView(ht, new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));
        c.addView(head, UI.lp(activity, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 0));

        View sep = new View(activity);
        sep.setBackgroundColor(Theme.bg(UI.LINE));
        c.addView(sep, UI.lp(activity, LayoutParams.MATCH_PARENT, 1, 14, 16));
        return c;
    }

    private View label(String iconName, String text) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Icons.image(activity, iconName, UI.ACCENT, 14));
        TextView t = UI.text(activity, text, 12, UI.TEXT, true);
        t.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        row.addView(t);
        return row;
    }

    private View labeled(String iconName, String text, View field) {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        col.addView(label(iconName, text), UI.lp(activity, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 6));
        col.addView(field, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        return col;
    }

    private GradientDrawable frame(boolean filled) {
        GradientDrawable d = UI.box(activity, filled ? UI.SURFACE : UI.BG, 10);
        int w = Math.round(1.5f * activity.getResources().getDisplayMetrics().density);
        d.setStroke(w, Theme.bg(filled ? UI.ACCENT : UI.LINE));
        return d;
    }

    private View select(TextView value, String placeholder, OnClickListener open) {
        LinearLayout box = new LinearLayout(activity);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setMinimumHeight(UI.dp(activity, 48));
        box.setPaddingRelative(UI.dp(activity, 14), UI.dp(activity, 12),
                UI.dp(activity, 12), UI.dp(activity, 12));
        box.setBackground(frame(false));
        value.setTextSize(14);
        value.setTypeface(Fonts.regular);
        value.setTag(placeholder);
        UI.start(value);
        box.addView(value, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        box.addView(Icons.image(activity, "ic_chevron_down", UI.ACCENT, 18));
        box.setOnClickListener(open);
        UI.press(box);
        return box;
    }

    private void setSel(TextView t, String value) {
        boolean empty = value == null || value.length() == 0;
        if (empty) {
            t.setText((String) t.getTag());
            t.setTextColor(Theme.fg(UI.HINT));
        } else {
            t.setText(value);
            t.setTextColor(Theme.fg(UI.TEXT));
        }
    }

    private TextView pill(String text) {
        TextView p = UI.center(UI.text(activity, text, 14, UI.DIM, true));
        p.setPadding(UI.dp(activity, 8), UI.dp(activity, 12),
                UI.dp(activity, 8), UI.dp(activity, 12));
        UI.press(p);
        return p;
    }

    private void setGender(String g) {
        gender = g;
        boolean male = "\u0630\u0643\u0631".equals(g);
        stylePill(pillM, male, UI.ACCENT, UI.ACCENT_SOFT);
        stylePill(pillF, !male, PINK, PINK_SOFT);
    }

    private void stylePill(TextView p, boolean on, int color, int fillColor) {
        GradientDrawable d = UI.box(activity, on ? fillColor : UI.BG, 12);
        int w = Math.round(1.5f * activity.getResources().getDisplayMetrics().density);
        d.setStroke(w, Theme.bg(on ? color : UI.LINE));
        p.setBackground(d);
        p.setTextColor(Theme.fg(on ? color : UI.DIM));
    }

    /** Live password rule line. */
    private LinearLayout req(String text) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Icons.image(activity, "ic_close", UI.ERROR, 14));
        TextView t = UI.text(activity, text, 12, UI.ERROR, true);
        t.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        row.addView(t);
        return row;
    }

    private void setReq(LinearLayout row, boolean ok) {
        int c = ok ? UI.SUCCESS : UI.ERROR;
        ImageView icon = (ImageView) row.getChildAt(0);
        icon.setImageDrawable(Icons.get(activity, ok ? "ic_check" : "ic_close", c, 14));
        ((TextView) row.getChildAt(1)).setTextColor(Theme.fg(c));
    }

    private static boolean passOk(String p) {
        return p.length() >= 8 && p.matches(".*[a-zA-Z].*") && p.matches(".*[0-9].*");
    }

    /** Update the meter and rules for the password as typed. */
    private void checkPass(String p) {
        boolean len = p.length() >= 8;
        boolean mix = p.matches(".*[a-zA-Z].*") && p.matches(".*[0-9].*");
        setReq(reqLen, len);
        setReq(reqMix, mix);

        int score = 0;
        if (p.length() > 0) score = 1;
        if (len && mix) score = 2;
        if (len && mix && (p.length() >= 12 || p.matches(".*[^a-zA-Z0-9].*"))) score = 3;

        int[] color = {0, UI.ERROR, UI.AMBER, UI.SUCCESS};
        String[] hint = {"", activity.getString(R.string.rg_weak),
                activity.getString(R.string.rg_ok), activity.getString(R.string.rg_strong)};

        for (int i = 0; i < 3; i++) {
            int on = (i < score) ? color[score] : UI.LINE;
            segs[i].setBackground(UI.box(activity, on, 3));
        }
        strengthText.setText(hint[score]);
        int c = color[score];
        strengthText.setTextColor(Theme.fg(c == 0 ? UI.DIM : c));
    }

    private void pickWilaya() {
        JSONArray wl = Pickers.data(activity).optJSONArray("w");
        List<String> items = new ArrayList<String>();
        if (wl != null) for (int i = 0; i < wl.length(); i++) items.add(wl.optString(i));
        Pickers.pick(activity, activity.getString(R.string.loc_pick_wilaya), items, wilaya, true,
                new Pickers.Cb() {
                    public void on(String value) {
                        if (!value.equals(wilaya)) { baladiya = ""; setSel(tvBal, ""); }
                        wilaya = value;
                        setSel(tvWilaya, value);
                    }
                });
    }

    private void pickBaladiya() {
        if (wilaya.length() == 0) {
            activity.toast(activity.getString(R.string.loc_need_wilaya));
            return;
        }
        final JSONArray cm = Pickers.communes(activity, wilaya);
        if (cm == null || cm.length() == 0) {
            activity.toast(activity.getString(R.string.loc_no_communes));
            return;
        }
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < cm.length(); i++) items.add(cm.optString(i));
        Pickers.pick(activity, activity.getString(R.string.loc_pick_baladiya), items, baladiya, true,
                new Pickers.Cb() {
                    public void on(String value) {
                        baladiya = value;
                        setSel(tvBal, value);
                    }
                });
    }

    private void pickService() {
        JSONArray grouped = Pickers.data(activity).optJSONArray("s");
        List<String> items = new ArrayList<String>();
        if (grouped != null) {
            for (int i = 0; i < grouped.length(); i++) {
                JSONObject group = grouped.optJSONObject(i);
                if (group == null) continue;
                // group headers are marked with a leading \u0001
                items.add("\u0001" + group.optString("g"));
                JSONArray sub = group.optJSONArray("i");
                if (sub != null)
                    for (int j = 0; j < sub.length(); j++) items.add(sub.optString(j));
            }
        }
        Pickers.pick(activity, activity.getString(R.string.loc_pick_service), items, service, true,
                new Pickers.Cb() {
                    public void on(String value) {
                        service = value;
                        setSel(tvService, value);
                    }
                });
    }

    // ------------------------------------------------------------------
    // Submit
    // ------------------------------------------------------------------

    private void showError(String m) {
        errorText.setText(m);
        errorBox.setVisibility(VISIBLE);
        formScroll.post(new Runnable() {
            public void run() { formScroll.smoothScrollTo(0, 0); }
        });
    }

    private void setBusy(boolean on) {
        busy = on;
        btn.setAlpha(on ? 0.6f : 1f);
        spinner.setVisibility(on ? VISIBLE : GONE);
        btnIcon.setVisibility(on ? GONE : VISIBLE);
    }

    private void submit() {
        if (busy) return;
        final String name = fName.et.getText().toString().trim();
        final String phone = fPhone.et.getText().toString().trim();
        final String email = fEmail.et.getText().toString().trim();
        final String pass = fPass.et.getText().toString().trim();
        final String desc = fDesc.et.getText().toString().trim();
        final boolean needAdmin = adminBox.getVisibility() == VISIBLE;
        final String adminTok = fAdmin.et.getText().toString();

        if (name.length() == 0 || phone.length() == 0 || email.length() == 0 || pass.length() == 0) {
            showError(activity.getString(R.string.rg_err_fill));
            return;
        }
        if (!phone.matches("0[567][0-9]{8}")) {
            showError(activity.getString(R.string.rg_err_phone));
            return;
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            showError(activity.getString(R.string.rg_err_email));
            return;
        }
        if (!passOk(pass)) {
            showError(activity.getString(R.string.rg_err_pass));
            return;
        }
        if (wilaya.length() == 0) { showError(activity.getString(R.string.loc_pick_wilaya)); return; }
        if (service.length() == 0) { showError(activity.getString(R.string.loc_pick_service)); return; }
        if (needAdmin && adminTok.length() == 0) {
            showError(activity.getString(R.string.rg_err_admin));
            return;
        }

        errorBox.setVisibility(GONE);
        setBusy(true);
        sentTo = email;

        final List<String[]> form = new ArrayList<String[]>();
        form.add(new String[]{"name", name});
        form.add(new String[]{"phone", phone});
        form.add(new String[]{"email", email});
        form.add(new String[]{"gender", gender});
        form.add(new String[]{"password", pass});
        form.add(new String[]{"wilaya", wilaya});
        form.add(new String[]{"baladiya", baladiya});
        form.add(new String[]{"service_type", service});
        form.add(new String[]{"description", desc});
        if (needAdmin) form.add(new String[]{"admin_token", adminTok});

        Bg.go(activity,
                new Bg.Job<Boolean>() {
                    public Boolean run() throws Exception {
                        JSONObject rp = Net.postFormJson("/api/n/register",
                                form.toArray(new String[0][]));
                        if (!"success".equals(rp.optString("status"))) {
                            askAdmin = "admin_token_required".equals(rp.optString("code"));
                            throw new Bg.Msg(rp.optString("message",
                                    activity.getString(R.string.err_generic)));
                        }
                        return Boolean.TRUE;
                    }
                },
                new Bg.Ok<Boolean>() {
                    public void ok(Boolean r) {
                        setBusy(false);
                        showVerify();
                    }
                },
                new Bg.Fail() {
                    public void fail(String m) {
                        setBusy(false);
                        if (askAdmin) {
                            adminBox.setVisibility(VISIBLE);
                            fAdmin.et.requestFocus();
                        }
                        showError(m);
                    }
                });
    }

    // ------------------------------------------------------------------
    // Email verification
    // ------------------------------------------------------------------

    private void showVerify() {
        if (verifyScroll == null) buildVerify();
        ((TextView) verifyScroll.getTag()).setText(
                activity.getString(R.string.rg_sent_to, sentTo));
        fCode.et.setText("");
        vError.setVisibility(GONE);
        formScroll.setVisibility(GONE);
        verifyScroll.setVisibility(VISIBLE);
        UI.fadeIn(verifyScroll);
    }

    private void buildVerify() {
        verifyScroll = new ScrollView(activity);
        verifyScroll.setFillViewport(true);
        verifyScroll.setVerticalScrollBarEnabled(false);
        stage.addView(verifyScroll, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(UI.dp(activity, 14), UI.dp(activity, 30),
                UI.dp(activity, 14), UI.dp(activity, 28));
        verifyScroll.addView(col, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(UI.dp(activity, 24), UI.dp(activity, 28),
                UI.dp(activity, 24), UI.dp(activity, 22));
        card.setBackground(UI.boxStroke(activity, UI.SURFACE, 22, UI.LINE, 1));
        card.setElevation(UI.dp(activity, 2));
        col.addView(card, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        FrameLayout iconBg = new FrameLayout(activity);
        iconBg.setBackground(UI.gradOval(UI.ACCENT, UI.ACCENT2));
        iconBg.addView(Icons.image(activity, "ic_mail", 0xFFFFFFFF, 32),
                new FrameLayout.LayoutParams(UI.dp(activity, 32),
                        UI.dp(activity, 32), Gravity.CENTER));
        iconBg.setElevation(UI.dp(activity, 4));
        card.addView(iconBg, UI.lp(activity, 76, 76, 0, 14));

        card.addView(UI.center(UI.text(activity,
                        activity.getString(R.string.rg_v_title), 19, UI.TEXT, true)),
                UI.lp(activity, LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT, 0, 6));
        TextView sent = UI.center(UI.text(activity, "", 13, UI.DIM, false));
        sent.setLineSpacing(UI.dp(activity, 3), 1f);
        verifyScroll.setTag(sent);
        card.addView(sent, UI.lp(activity, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 4));
        card.addView(UI.center(UI.text(activity,
                        activity.getString(R.string.rg_v_hint), 12, UI.HINT, false)),
                UI.lp(activity, LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT, 0, 18));

        vError = UI.start(UI.text(activity, "", 13, 0xFFDC2626, true));
        vError.setPadding(UI.dp(activity, 12), UI.dp(activity, 10),
                UI.dp(activity, 12), UI.dp(activity, 10));
        vError.setBackground(UI.boxStroke(activity, 0xFFFEF2F2, 12, 0xFFFECACA, 1));
        vError.setVisibility(GONE);
        card.addView(vError, UI.lp(activity, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 14));

        fCode = new UI.Field(activity, "ic_key",
                activity.getString(R.string.rg_v_code), "XXXXXXXX",
                InputType.TYPE_CLASS_TEXT);
        fCode.et.setGravity(Gravity.CENTER);
        fCode.et.setTextSize(20);
        fCode.et.setLetterSpacing(0.2f);
        fCode.et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        fCode.et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) { verify(); return true; }
                return false;
            }
        });
        card.addView(fCode, UI.lp(activity, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 16));

        vBtn = UI.primary(activity, "ic_verified", activity.getString(R.string.rg_v_btn));
        vBtn.setMinimumHeight(UI.dp(activity, 52));
        vIcon = vBtn.getChildAt(0);
        vSpin = new ProgressBar(activity);
        vSpin.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFFFFF));
        vSpin.setVisibility(GONE);
        vBtn.addView(vSpin, 0, UI.lp(activity, 20, 20));
        vBtn.setElevation(UI.dp(activity, 3));
        vBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { verify(); }
        });
        card.addView(vBtn, UI.lp(activity, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 0));

        TextView back = UI.center(UI.text(activity,
                activity.getString(R.string.rg_v_back), 13, UI.ACCENT, true));
        back.setPadding(0, UI.dp(activity, 12), 0, UI.dp(activity, 4));
        back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { onBack(); }
        });
        card.addView(back, UI.lp(activity, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 8, 0));
    }

    private void vBusy(boolean on) {
        busy = on;
        vBtn.setAlpha(on ? 0.6f : 1f);
        vSpin.setVisibility(on ? VISIBLE : GONE);
        vIcon.setVisibility(on ? GONE : VISIBLE);
    }

    private void verify() {
        if (busy) return;
        final String tok = fCode.et.getText().toString().trim();
        if (tok.length() == 0) {
            vError.setText(activity.getString(R.string.rg_err_code));
            vError.setVisibility(VISIBLE);
            return;
        }
        vError.setVisibility(GONE);
        vBusy(true);
        Bg.go(activity,
                new Bg.Job<Boolean>() {
                    public Boolean run() throws Exception {
                        JSONObject rp = Net.postFormJson("/api/n/verify",
                                new String[][]{{"email", sentTo}, {"token", tok}});
                        if (!"success".equals(rp.optString("status")))
                            throw new Bg.Msg(rp.optString("message",
                                    activity.getString(R.string.err_generic)));
                        return Boolean.TRUE;
                    }
                },
                new Bg.Ok<Boolean>() {
                    public void ok(Boolean r) {
                        vBusy(false);
                        activity.toast(activity.getString(R.string.rg_done));
                        activity.showAuth();
                    }
                },
                new Bg.Fail() {
                    public void fail(String m) {
                        vBusy(false);
                        vError.setText(m);
                        vError.setVisibility(VISIBLE);
                    }
                });
    }

    /** Back out of the verification screen. */
    public boolean onBack() {
        if (verifyScroll != null && verifyScroll.getVisibility() == VISIBLE) {
            verifyScroll.setVisibility(GONE);
            formScroll.setVisibility(VISIBLE);
            return true;
        }
        activity.showAuth();
        return true;
    }
}
