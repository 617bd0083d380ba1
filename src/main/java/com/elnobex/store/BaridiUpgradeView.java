/*
 * Builds the BaridiMob upgrade screen as four numbered step cards (plan, transfer account,
 * reference number, receipt file), followed by a summary card and a send button. The plan list,
 * account number and status banner start from local defaults; loadInfo then fetches server values
 * and redraws those parts in place. A receipt comes from the gallery, a file picker or the camera,
 * and decode turns it into either a downscaled, upright Bitmap or raw PDF bytes. Only one of bmp
 * and pdf is held at a time. send checks all three inputs, re-encodes an image as JPEG and posts a
 * multipart request off the UI thread through Bg.go.
 */
package com.elnobex.store;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Baridimob upgrade screen: pick a plan, transfer the amount, then send the
 *  reference number and the receipt (image or PDF). */
public final class BaridiUpgradeView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {
    /**
     * Palette shared by step titles, summary lines and plan rows; green marks completed summary
     * items and soft grey marks missing ones.
     */
    private static final int INK = 0xFF0F172A;
    private static final int SOFT = 0xFF64748B;
    private static final int LINE = 0xFFE2E8F0;
    private static final int BLUE = 0xFF2563EB;
    private static final int GREEN = 0xFF16A34A;

    /**
     * Request codes passed to startActivityForResult: REQ_PICK for the gallery picker, REQ_FILE
     * for the PDF-or-image picker, REQ_CAMERA for the capture intent.
     */
    public static final int REQ_PICK = 7430;
    public static final int REQ_CAMERA = 7431;
    public static final int REQ_FILE = 7432;

    private final MainActivity activity;
    private final LinearLayout planBox;
    private final LinearLayout previewBox;
    private final ImageView previewIv;
    private final FrameLayout ripBox;          // BaridiMob account card
    private final LinearLayout bannerBox;      // status banner (active/pending)
    private LinearLayout pdfCard;
    private TextView pdfNameTv;
    private TextView pdfSizeTv;
    /**
     * Raw bytes of a chosen PDF receipt; non-null only while a PDF is attached, and setPdf clears
     * bmp so the two never coexist.
     */
    private byte[] pdf;
    private String pdfName;
    private final TextView previewInfo;
    private View editPill;          // "تعديل" -- opens the image editor
    private final EditText ref;
    private final TextView sumPlan;
    private final TextView sumRef;
    private final TextView sumImg;
    private final LinearLayout sendBtn;

    /**
     * Plan list, each entry holding months, label, price, points, per_month and note. It starts as
     * the built-in defaults and is replaced when the server returns a non-empty "plans" array.
     */
    private JSONArray plans = defaults();
    /**
     * Index into plans of the chosen row; -1 means nothing is chosen, and send and updateSummary
     * both treat any index outside the array as no plan.
     */
    private int selected = -1;
    private String rip = "00799999000012345678"; // fallback until info loads
    /**
     * Current image receipt, already sampled and rotated by decode or returned by the image
     * editor; null when none is attached or when a PDF is attached instead.
     */
    private Bitmap bmp;
    /**
     * Set while an upload is running so repeated taps on the send button start no second request.
     */
    private boolean sending;
    private final LinearLayout uploadZone;

    /**
     * Builds the whole view tree once, in order: top bar, scrolling content (hero, banner slot,
     * steps 1 to 4, summary, back link). It ends by drawing the default plans, filling the summary
     * and starting the server fetch.
     */
    public BaridiUpgradeView(MainActivity act) {
        super(act);
        activity = act;
        setBackgroundColor(Theme.bg(0xFFF1F5F9));
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        root.addView(ShopUI.topBar(act, "الترقية عبر بريدي موب", new Runnable() { public void run() { onBack(); } },
                UpgradeUi.helpButton(act, new Runnable() { public void run() { showHelp(); } })),
                new LinearLayout.LayoutParams(-1, -2));

        // The scroll view gets weight 1 with zero height so it takes all space under the top bar,
        // and fillViewport stretches short content to the full height.
        ScrollView scroll = new ScrollView(act);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout c = new LinearLayout(act);
        c.setOrientation(LinearLayout.VERTICAL);
        int p = UI.dp(act, 14);
        c.setPadding(p, p, p, UI.dp(act, 30));
        scroll.addView(c, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        // -------- hero (banner-style: brand blue + compact logo bubble)
        LinearLayout hero = new LinearLayout(act);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER);
        hero.setBackground(UI.grad(act, 0xFF1E3A8A, 0xFF2563EB, 20));
        hero.setPadding(UI.dp(act, 18), UI.dp(act, 22), UI.dp(act, 18), UI.dp(act, 20));
        FrameLayout logoWrap = new FrameLayout(act);
        logoWrap.setBackground(UI.oval(0xFFFFFFFF));
        ImageView logo = new ImageView(act);
        // The logo is looked up by name at run time instead of by a generated R constant.
        int lid = act.getResources().getIdentifier("logo_baridimob", "drawable", act.getPackageName());
        logo.setImageResource(lid);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoWrap.addView(logo, new FrameLayout.LayoutParams(UI.dp(act, 44), UI.dp(act, 44), Gravity.CENTER));
        hero.addView(logoWrap, UI.lp(act, 68, 68, 0, 10));
        TextView ht = UI.text(act, "الترقية بواسطة بريدي موب", 18, 0xFFFFFFFF, true);
        ht.setGravity(Gravity.CENTER);
        hero.addView(ht);
        TextView hs = UI.text(act, "اختر المدة، حوّل المبلغ، ثم أرسل الوصل ورقم المرجع للتفعيل", 12, 0xCCFFFFFF, false);
        hs.setGravity(Gravity.CENTER);
        hero.addView(hs, UI.lp(act, -1, -2, 6, 0));
        c.addView(hero, new LinearLayout.LayoutParams(-1, -2));

        // status banner (shown after info loads: active / pending)
        bannerBox = new LinearLayout(act);
        bannerBox.setOrientation(LinearLayout.VERTICAL);
        c.addView(bannerBox, UI.lp(act, -1, -2, 10, 0));

        // -------- step 1: plan selection
        LinearLayout s1 = ShopUI.card(act);
        s1.addView(stepTitle("1", "اختر مدة الترقية"), UI.lp(act, -1, -2, 0, 12));
        planBox = new LinearLayout(act);
        planBox.setOrientation(LinearLayout.VERTICAL);
        s1.addView(planBox, new LinearLayout.LayoutParams(-1, -2));
        c.addView(s1, UI.lp(act, -1, -2, 12, 0));

        // -------- step 2: account card
        LinearLayout s2 = ShopUI.card(act);
        s2.addView(stepTitle("2", "حوّل المبلغ إلى هذا الحساب"), UI.lp(act, -1, -2, 0, 12));
        ripBox = new FrameLayout(act);
        // ripBox is a holder, so loadInfo can swap in a new account card without rebuilding step
        // 2.
        ripBox.addView(UpgradeUi.ripCard(act, rip));
        s2.addView(ripBox, new LinearLayout.LayoutParams(-1, -2));
        c.addView(s2, UI.lp(act, -1, -2, 12, 0));

        // -------- step 3: reference number
        LinearLayout s3 = ShopUI.card(act);
        s3.addView(stepTitle("3", "رقم المرجع (Référence)"), UI.lp(act, -1, -2, 0, 12));
        ref = ShopUI.input(act, "أدخل رقم المرجع الموجود في الوصل",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        s3.addView(ref, new LinearLayout.LayoutParams(-1, -2));
        TextView refHelp = UI.text(act, "كيف أستخرج رقم المرجع؟", 12, BLUE, true);
        refHelp.setPaintFlags(refHelp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        refHelp.setPadding(0, UI.dp(act, 4), UI.dp(act, 8), UI.dp(act, 4));
        refHelp.setOnClickListener(new OnClickListener() { public void onClick(View v) { UpgradeUi.showRefHelp(activity); } });
        s3.addView(refHelp, UI.lp(act, -2, -2, 8, 0));
        c.addView(s3, UI.lp(act, -1, -2, 12, 0));

        // -------- step 4: screenshot / PDF
        LinearLayout s4 = ShopUI.card(act);
        s4.addView(stepTitle("4", "أرفق صورة الوصل أو ملف PDF"), UI.lp(act, -1, -2, 0, 12));

        // Tappable empty-state area that opens the source sheet; setBitmap and setPdf hide it, and
        // clearFile shows it again.
        uploadZone = new LinearLayout(act);
        uploadZone.setOrientation(LinearLayout.VERTICAL);
        uploadZone.setGravity(Gravity.CENTER);
        uploadZone.setPadding(UI.dp(act, 16), UI.dp(act, 24), UI.dp(act, 16), UI.dp(act, 24));
        GradientDrawable zoneBg = UI.box(act, 0xFFF1F5F9, 15);
        // The extra two arguments of setStroke give a dashed border: 6dp dashes with 4dp gaps.
        zoneBg.setStroke(UI.dp(act, 2), Theme.bg(0xFFCBD5E1), UI.dp(act, 6), UI.dp(act, 4));
        uploadZone.setBackground(zoneBg);
        uploadZone.addView(Icons.image(act, "ic_image", 0xFF64748B, 34));
        TextView upHint = UI.text(act, "اضغط لاختيار صورة الوصل أو ملف PDF", 13, INK, true);
        upHint.setGravity(Gravity.CENTER);
        uploadZone.addView(upHint, UI.lp(act, -2, -2, 8, 0));
        TextView upSub = UI.text(act, "صورة أو لقطة شاشة أو ملف PDF من بريدي موب", 11, SOFT, false);
        uploadZone.addView(upSub, UI.lp(act, -2, -2, 4, 0));
        uploadZone.setOnClickListener(new OnClickListener() { public void onClick(View v) { chooseSource(); } });
        UI.press(uploadZone);
        s4.addView(uploadZone, new LinearLayout.LayoutParams(-1, -2));

        // Holds either the image preview or the PDF card, plus the action pills. It stays hidden
        // until a receipt is attached.
        previewBox = new LinearLayout(act);
        previewBox.setOrientation(LinearLayout.VERTICAL);
        previewBox.setVisibility(GONE);
        previewIv = new ImageView(act);
        previewIv.setAdjustViewBounds(true);
        previewIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewIv.setMaxHeight(UI.dp(act, 360));
        previewIv.setBackground(UI.boxStroke(act, 0xFFF1F5F9, 14, LINE, 1));
        previewIv.setClipToOutline(true);
        // Tapping the preview opens the same editor as the edit pill; editImage does nothing when
        // no bitmap is held.
        previewIv.setOnClickListener(new OnClickListener() { public void onClick(View v) { editImage(); } });
        previewBox.addView(previewIv, new LinearLayout.LayoutParams(-1, -2));

        // --- PDF card (file) -- replaces the image preview for PDF uploads.
        pdfCard = new LinearLayout(act);
        pdfCard.setGravity(Gravity.CENTER_VERTICAL);
        pdfCard.setVisibility(GONE);
        pdfCard.setBackground(UI.boxStroke(act, 0xFFF0FDF4, 14, 0xFFBBF7D0, 1));
        pdfCard.setPadding(UI.dp(act, 14), UI.dp(act, 14), UI.dp(act, 14), UI.dp(act, 14));
        LinearLayout.LayoutParams pdfIcoLp = UI.lp(act, 34, 34);
        pdfIcoLp.setMarginEnd(UI.dp(act, 12));
        pdfCard.addView(Icons.image(act, "ic_file", 0xFFDC2626, 34), pdfIcoLp);
        LinearLayout pdfTxt = new LinearLayout(act);
        pdfTxt.setOrientation(LinearLayout.VERTICAL);
        pdfNameTv = UI.text(act, "", 13, INK, true);
        pdfSizeTv = UI.text(act, "", 11, SOFT, false);
        pdfTxt.addView(pdfNameTv);
        pdfTxt.addView(pdfSizeTv, UI.lp(act, -2, -2, 2, 0));
        pdfCard.addView(pdfTxt, new LinearLayout.LayoutParams(0, -2, 1f));
        previewBox.addView(pdfCard, new LinearLayout.LayoutParams(-1, -2));

        previewInfo = UI.text(act, "", 11, SOFT, false);
        previewInfo.setGravity(Gravity.CENTER);
        previewBox.addView(previewInfo, UI.lp(act, -1, -2, 8, 8));

        LinearLayout pActions = new LinearLayout(act);
        // Edit / change / delete actions; the edit pill is hidden for PDFs.
        editPill = pill("ic_edit", "تعديل", BLUE, 0xFFEFF6FF, new OnClickListener() { public void onClick(View v) { editImage(); } });
        pActions.addView(editPill, pillLp(true));
        pActions.addView(pill("ic_image", "تغيير", 0xFF0F766E, 0xFFF0FDFA, new OnClickListener() { public void onClick(View v) { chooseSource(); } }), pillLp(true));
        pActions.addView(pill("ic_trash", "حذف", 0xFFDC2626, 0xFFFEF2F2, new OnClickListener() { public void onClick(View v) { clearFile(); } }), pillLp(false));
        previewBox.addView(pActions, new LinearLayout.LayoutParams(-1, -2));
        s4.addView(previewBox, new LinearLayout.LayoutParams(-1, -2));
        c.addView(s4, UI.lp(act, -1, -2, 12, 0));

        // -------- summary + submit
        LinearLayout s5 = ShopUI.card(act);
        s5.addView(UI.text(act, "ملخص الطلب", 13, INK, true), UI.lp(act, -2, -2, 0, 8));
        sumPlan = UI.text(act, "", 12, SOFT, false);
        sumRef = UI.text(act, "", 12, SOFT, false);
        sumImg = UI.text(act, "", 12, SOFT, false);
        s5.addView(sumPlan, UI.lp(act, -1, -2, 0, 4));
        s5.addView(sumRef, UI.lp(act, -1, -2, 0, 4));
        s5.addView(sumImg, UI.lp(act, -1, -2, 0, 0));
        sendBtn = ShopUI.button(act, "ic_send_plane", "إرسال معلومات التحويل", UI.grad(act, 0xFF2563EB, 0xFF2563EB, 12), 0xFFFFFFFF);
        sendBtn.setOnClickListener(new OnClickListener() { public void onClick(View v) { send(); } });
        s5.addView(sendBtn, UI.lp(act, -1, -2, 14, 0));
        c.addView(s5, UI.lp(act, -1, -2, 12, 0));

        // back
        TextView back = UI.text(act, "رجوع", 12, SOFT, true);
        back.setGravity(Gravity.CENTER);
        back.setPadding(0, UI.dp(act, 14), 0, UI.dp(act, 14));
        back.setOnClickListener(new OnClickListener() { public void onClick(View v) { onBack(); } });
        c.addView(back, UI.lp(act, -1, -2, 6, 0));

        // Refreshes the summary on every edit, so the reference line flips between ✓ and ✗ as the
        // field fills or empties.
        ref.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c2) {}
            public void onTextChanged(CharSequence s, int a, int b, int c2) {}
            public void afterTextChanged(Editable s) { updateSummary(); }
        });

        // The defaults are drawn first so the screen is usable at once. loadInfo may later replace
        // plans and redraw.
        renderPlans();
        updateSummary();
        loadInfo();
    }

    // =====================================================================
    // Defaults (used until the server returns the plans)
    // =====================================================================
    private static JSONArray defaults() {
        // Five fixed plans. The catch swallows the checked exception that JSONObject.put declares;
        // with these finite numbers no put fails.
        JSONArray a = new JSONArray();
        try {
            a.put(plan(1, "شهر واحد", 500, 18));
            a.put(plan(3, "3 أشهر", 1300, 21.9));
            a.put(plan(6, "6 أشهر", 2500, 27.9));
            a.put(plan(9, "9 أشهر", 3600, 33.8));
            a.put(plan(12, "سنة كاملة", 4500, 40));
        } catch (Exception ignored) {}
        return a;
    }

    /**
     * Builds one plan object in the same shape the server list is read with. "note" is the string
     * sent as the plan identifier and used to match plans across reloads.
     */
    private static JSONObject plan(int months, String label, int price, double points) throws Exception {
        JSONObject o = new JSONObject();
        o.put("months", months);
        o.put("label", label);
        o.put("price", price);
        o.put("points", points);
        // Rounded monthly price, e.g. 1300 / 3 = 433.33 gives 433, 2500 / 6 = 416.67 gives 417,
        // and 4500 / 12 gives 375.
        o.put("per_month", Math.round((float) price / months));
        o.put("note", label + " (" + price + " دج)");
        return o;
    }

    // =====================================================================
    // Load plans + RIP from server
    // =====================================================================
    private void loadInfo() {
        // Fetches plans, account number and upgrade status in the background. If the request
        // fails, the fail callback is empty, so the defaults and the fallback account number stay
        // on screen.
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.get("/api/n/upgrade/info"); }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject data) {
                if (!ShopUI.ok(data)) return;
                JSONArray ps = data.optJSONArray("plans");
                if (ps != null && ps.length() > 0) {
                    // Keeps the user's choice across the plan swap by remembering its note and
                    // searching for it in the new list. With no match the selection resets to -1.
                    // With duplicate notes the last match wins, because the loop never breaks.
                    String prevNote = (selected >= 0) ? plans.optJSONObject(selected).optString("note") : null;
                    plans = ps;
                    selected = -1;
                    for (int i = 0; prevNote != null && i < plans.length(); i++) {
                        if (prevNote.equals(plans.optJSONObject(i).optString("note"))) selected = i;
                    }
                    renderPlans();
                    updateSummary();
                }
                // The account card is rebuilt only for a non-empty number that differs from the
                // one shown.
                String r = data.optString("rip", "");
                if (r.length() > 0 && !r.equals(rip)) {
                    rip = r;
                    ripBox.removeAllViews();
                    ripBox.addView(UpgradeUi.ripCard(activity, rip));
                }
                showBanner(data.optJSONObject("upgrade"));
            }
        }, new Bg.Fail() { public void fail(String m) {} });
    }

    /** Shows a status note above the steps for an active or pending upgrade.
     *  Tapping the "pending" banner opens the pending upgrade requests. */
    private void showBanner(JSONObject up) {
        // The slot is emptied first so repeated calls never stack banners. A missing "upgrade"
        // object or any status other than active or pending leaves it empty.
        bannerBox.removeAllViews();
        if (up == null) return;
        String status = up.optString("status", "none");
        String msg = null;
        int fg = 0, bg = 0, brd = 0;
        if ("active".equals(status)) {
            // days_left is read as a double and truncated, so 3.9 days shows as 3.
            int days = (int) up.optDouble("days_left", 0);
            msg = "✅ ترقيتك سارية: " + days + " يوم متبقٍّ. يمكنك إرسال طلب جديد للتمديد.";
            fg = 0xFF065F46; bg = 0xFFD1FAE5; brd = 0xFFA7F3D0;
        } else if ("pending".equals(status)) {
            msg = "⏳ لديك طلب ترقية قيد المراجعة حاليًا. لا حاجة لإرسال طلب آخر إلا إذا كنت تريد تصحيح الوصل.";
            fg = 0xFF92400E; bg = 0xFFFEF3C7; brd = 0xFFFDE68A;
        }
        if (msg == null) return;
        TextView b = UI.text(activity, msg, 12, fg, true);
        b.setBackground(UI.boxStroke(activity, bg, 12, brd, 1));
        b.setPadding(UI.dp(activity, 12), UI.dp(activity, 10),
                UI.dp(activity, 12), UI.dp(activity, 10));
        if ("pending".equals(status)) {
            // Open the pending upgrade requests.
            b.setOnClickListener(new OnClickListener() {
                public void onClick(View v) { activity.showPendingUpgrades(origin()); }
            });
            UI.press(b);
        }
        bannerBox.addView(b, new LinearLayout.LayoutParams(-1, -2));
    }

    // =====================================================================
    // Step title + pill button helpers
    // =====================================================================
    private View stepTitle(String n, String title) {
        // Row with a blue numbered circle followed by the step title; the number is passed as
        // text, e.g. "1".
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        TextView num = UI.text(activity, n, 12, 0xFFFFFFFF, true);
        num.setGravity(Gravity.CENTER);
        num.setBackground(UI.oval(BLUE));
        LinearLayout.LayoutParams nlp = UI.lp(activity, 24, 24);
        nlp.setMarginEnd(UI.dp(activity, 10));
        r.addView(num, nlp);
        r.addView(UI.text(activity, title, 15, INK, true));
        return r;
    }

    /**
     * Action pill with a 16dp tinted icon and a label in the same colour; bg is the resting fill
     * passed to UI.tap along with a black pressed fill.
     */
    private View pill(String fileIcon, String label, int color, int bg, OnClickListener l) {
        LinearLayout p = new LinearLayout(activity);
        p.setGravity(Gravity.CENTER);
        p.setPadding(UI.dp(activity, 8), UI.dp(activity, 10), UI.dp(activity, 8), UI.dp(activity, 10));
        UI.tap(p, UI.box(activity, bg, 12), UI.box(activity, 0xFF000000, 12));
        LinearLayout.LayoutParams il = UI.lp(activity, 16, 16);
        il.setMarginEnd(UI.dp(activity, 6));
        p.addView(Icons.image(activity, fileIcon, color, 16), il);
        p.addView(UI.text(activity, label, 12, color, true));
        p.setOnClickListener(l);
        return p;
    }

    /** Equal-width (weight 1) pill params; {@code margin} adds an end gap
     *  before the next pill. */
    private LinearLayout.LayoutParams pillLp(boolean margin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        if (margin) lp.setMarginEnd(UI.dp(activity, 8));
        return lp;
    }

    // =====================================================================
    // Render plans
    // =====================================================================
    private void renderPlans() {
        // Rebuilds every row from scratch on each call, so a tap only needs to change selected and
        // call this again to move the highlight.
        planBox.removeAllViews();
        for (int i = 0; i < plans.length(); i++) {
            final JSONObject pl = plans.optJSONObject(i);
            // Non-object entries are skipped but still use up an index, so row positions stay
            // aligned with indices in plans.
            if (pl == null) continue;
            // The selected row gets a light blue fill, a 2dp blue border and a checked radio;
            // other rows get a 1dp grey border.
            final boolean sel = (i == selected);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UI.dp(activity, 12), UI.dp(activity, 12), UI.dp(activity, 12), UI.dp(activity, 12));
            row.setBackground(UI.boxStroke(activity, sel ? 0xFFEFF6FF : 0xFFFFFFFF, 14, sel ? BLUE : LINE, sel ? 2 : 1));

            // radio
            FrameLayout rd = new FrameLayout(activity);
            rd.setBackground(UI.boxStroke(activity, sel ? BLUE : 0xFFFFFFFF, 11, sel ? BLUE : 0xFFCBD5E1, 2));
            if (sel) rd.addView(Icons.image(activity, "ic_check", 0xFFFFFFFF, 14), new FrameLayout.LayoutParams(UI.dp(activity, 14), UI.dp(activity, 14), Gravity.CENTER));
            LinearLayout.LayoutParams rlp = UI.lp(activity, 22, 22);
            rlp.setMarginEnd(UI.dp(activity, 12));
            row.addView(rd, rlp);

            LinearLayout txt = new LinearLayout(activity);
            txt.setOrientation(LinearLayout.VERTICAL);
            LinearLayout head = new LinearLayout(activity);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(UI.text(activity, pl.optString("label"), 14, INK, true));
            // Only the 12-month plan gets the extra chip, whatever its price.
            if (pl.optInt("months") == 12) {
                TextView ch = ShopUI.chip(activity, "الأوفر", 0xFF92400E, 0xFFFEF3C7);
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
                clp.setMarginStart(UI.dp(activity, 8));
                head.addView(ch, clp);
            }
            txt.addView(head);
            // Locale.US keeps ASCII digits and a dot separator, e.g. per_month 433 and points 21.9
            // render as "433 دج / الشهر  •  21.9 نقطة".
            txt.addView(UI.text(activity,
                    String.format(java.util.Locale.US, "%d دج / الشهر  •  %.1f نقطة", pl.optInt("per_month"), pl.optDouble("points")),
                    11, SOFT, false), UI.lp(activity, -2, -2, 2, 0));
            row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1f));

            // The %,d flag groups thousands, so a price of 4500 shows as "4,500 دج".
            row.addView(UI.text(activity, String.format(java.util.Locale.US, "%,d دج", pl.optInt("price")), 15, BLUE, true));

            // Copies the loop index into a final local so the click listener captures this row's
            // index.
            final int idx = i;
            row.setOnClickListener(new OnClickListener() {
                public void onClick(View v) { selected = idx; renderPlans(); updateSummary(); }
            });
            UI.press(row);
            planBox.addView(row, UI.lp(activity, -1, -2, 0, 8));
        }
    }

    // =====================================================================
    // Summary
    // =====================================================================
    private void updateSummary() {
        // Rewrites all three summary lines from current state. A selection past the end of a
        // shorter server list counts as no plan.
        boolean hasPlan = selected >= 0 && selected < plans.length();
        String r = ref.getText().toString().trim();
        sumPlan.setText((hasPlan ? "✓ " : "✗ ") + "المدة: " + (hasPlan ? plans.optJSONObject(selected).optString("note") : "لم تُحدَّد بعد"));
        sumPlan.setTextColor(Theme.fg(hasPlan ? GREEN : SOFT));
        sumRef.setText((r.length() > 0 ? "✓ " : "✗ ") + "رقم المرجع: " + (r.length() > 0 ? r : "لم يُدخل بعد"));
        sumRef.setTextColor(Theme.fg(r.length() > 0 ? GREEN : SOFT));
        // When a PDF is held, the receipt line names the PDF; otherwise it names the image.
        boolean hasImg = bmp != null || pdf != null;
        sumImg.setText((hasImg ? "✓ " : "✗ ") + "الوصل: " + (pdf != null ? "ملف PDF مرفق" : bmp != null ? "صورة مرفقة" : "لم يُرفق بعد"));
        sumImg.setTextColor(Theme.fg(hasImg ? GREEN : SOFT));
    }

    // =====================================================================
    // Receipt capture / pick ("إرفاق الوصل")
    // =====================================================================

    /** "إرفاق الوصل" → bottom sheet: gallery, files or camera. */
    private void chooseSource() {
        // Builds a three-option bottom sheet; each option dismisses the sheet before launching its
        // picker or the camera.
        final LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.addView(UI.text(activity, "إرفاق الوصل", 16, INK, true),
                UI.lp(activity, -2, -2, 0, 12));
        final Dialog[] dlg = new Dialog[1];
        sheet.addView(UpgradeUi.option(activity, "ic_image", 0xFF10B981, 0xFFECFDF5,
                "المعرض", "اختر لقطة شاشة أو صورة محفوظة",
                new OnClickListener() { public void onClick(View x) {
                    dlg[0].dismiss();
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("image/*");
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    activity.startActivityForResult(Intent.createChooser(i, "اختر صورة"), REQ_PICK);
                } }), UI.lp(activity, -1, -2, 0, 8));
        sheet.addView(UpgradeUi.option(activity, "ic_folder", 0xFFF59E0B, 0xFFFFFBEB,
                "الملفات (PDF)", "ملف PDF المستخرج من بريدي موب أو من الجهاز",
                new OnClickListener() { public void onClick(View x) {
                    dlg[0].dismiss();
                    // Accept PDF receipts as well as images.
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("*/*");
                    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                            "application/pdf", "image/*" });
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    activity.startActivityForResult(Intent.createChooser(i, "اختر الوصل"), REQ_FILE);
                } }), UI.lp(activity, -1, -2, 0, 8));
        sheet.addView(UpgradeUi.option(activity, "ic_camera", 0xFF2563EB, 0xFFEFF6FF,
                "التقاط صورة", "صوّر الوصل بالكاميرا مباشرة",
                new OnClickListener() { public void onClick(View x) {
                    dlg[0].dismiss();
                    openCamera();
                } }), UI.lp(activity, -1, -2, 0, 0));
        // Creates and shows the sheet, and stores the dialog so the option listeners can dismiss
        // it.
        dlg[0] = UpgradeUi.sheet(activity, sheet);
    }

    /** Camera capture intent writing into a FwdProvider file. */
    private String camName;
    /**
     * Points the camera at a file served through FwdProvider. The name is kept in camName so
     * onCamera can find the written file afterward.
     */
    private void openCamera() {
        try {
            // A millisecond timestamp gives each capture its own file name.
            camName = "upgrade_" + System.currentTimeMillis() + ".jpg";
            Uri out = FwdProvider.uriFor(camName);
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cam.putExtra(MediaStore.EXTRA_OUTPUT, out);
            // Attaching the output Uri as ClipData lets the read/write grant flags reach the
            // camera app for that Uri.
            cam.setClipData(android.content.ClipData.newRawUri("receipt", out));
            cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(cam, REQ_CAMERA);
        } catch (Exception e) { activity.toast("تعذّر فتح الكاميرا"); }
    }

    /** Camera capture returned -- reuse the Uri handler. */
    public void onCamera() {
        // Proceeds only if the capture file exists and is non-empty; a cancelled capture leaves
        // nothing to load, so nothing changes.
        if (camName == null) return;
        java.io.File f = new java.io.File(FwdProvider.dir(activity), camName);
        // The captured file goes through the same decode path as a picked Uri.
        if (f.exists() && f.length() > 0) onPicked(FwdProvider.uriFor(camName));
    }

    /**
     * Decodes in the background, then routes the result. Failure messages thrown as Bg.Msg are
     * shown as a toast.
     */
    public void onPicked(final Uri uri) {
        activity.toast("⏳ جارٍ تجهيز الصورة…");
        Bg.go(activity, new Bg.Job<Object[]>() {
            public Object[] run() throws Exception { return decode(uri); }
        }, new Bg.Ok<Object[]>() {
            public void ok(Object[] r) {
                // A non-null second slot means decode found a PDF; otherwise the first slot holds
                // the bitmap.
                if (r[1] != null) setPdf((byte[]) r[1], (String) r[2]);
                else setBitmap((Bitmap) r[0]);
            }
        }, new Bg.Fail() { public void fail(String m) { activity.toast(m); } });
    }

    /** Returns {@code {Bitmap,null,null}} for a raster image, or
     *  {@code {null,pdfBytes,name}} for a PDF. Throws Bg.Msg with a
     *  user-facing Arabic message on failure. */
    private Object[] decode(Uri uri) throws Exception {
        // The source is copied to one temp file so it can be read several times: header check, PDF
        // read, bounds pass, decode and EXIF.
        java.io.File tmp = new java.io.File(FwdProvider.dir(activity), "up_src.tmp");
        // openInputStream can return null for some providers; that case is reported as a read
        // failure.
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) throw new Bg.Msg("تعذّر قراءة الصورة");
        long total = 0;
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            byte[] b = new byte[16 * 1024];
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
                total += n;
                // The copy stops once more than 25 MiB (26,214,400 bytes) has been written, before
                // the whole stream is read.
                if (total > 25L * 1024 * 1024)
                    throw new Bg.Msg("الصورة كبيرة جدًا (الحد 25 ميغا)");
            }
        } finally { in.close(); out.close(); }
        try {
            // --- Detect PDF by magic bytes ("%PDF-").
            byte[] head = new byte[5];
            // Reads the first five bytes only; a file shorter than five bytes is not treated as a
            // PDF and falls through to image decoding.
            java.io.FileInputStream hf = new java.io.FileInputStream(tmp);
            int hn = hf.read(head);
            hf.close();
            if (hn == 5 && head[0] == '%' && head[1] == 'P' && head[2] == 'D'
                    && head[3] == 'F' && head[4] == '-') {
                // PDFs have a tighter 15 MiB cap than the 25 MiB copy limit because the whole file
                // is then held in memory for upload.
                if (tmp.length() > 15L * 1024 * 1024)
                    throw new Bg.Msg("ملف PDF كبير جدًا (الحد 15 ميغا)");
                // Loads the full PDF from the temp file into a byte array, since the temp file is
                // deleted in the finally block.
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                java.io.FileInputStream pin = new java.io.FileInputStream(tmp);
                byte[] pb = new byte[16 * 1024];
                int pn;
                while ((pn = pin.read(pb)) > 0) bo.write(pb, 0, pn);
                pin.close();
                // Resolve the display name from the picker for the uploaded file name.
                String nm = "receipt.pdf";
                // Takes the picker's DISPLAY_NAME when the provider offers it; otherwise the name
                // stays "receipt.pdf".
                android.database.Cursor cur = activity.getContentResolver().query(uri, null, null, null, null);
                if (cur != null) {
                    try {
                        int idx = cur.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                        if (idx >= 0 && cur.moveToFirst() && cur.getString(idx) != null)
                            nm = cur.getString(idx);
                    } finally { cur.close(); }
                }
                // Forces a .pdf extension, case-insensitively, e.g. "Recu" becomes "Recu.pdf"
                // while "RECU.PDF" is kept.
                if (!nm.toLowerCase(java.util.Locale.US).endsWith(".pdf")) nm += ".pdf";
                return new Object[] { null, bo.toByteArray(), nm };
            }
            // Downsample large images to keep the decode within memory.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The bounds-only pass reads dimensions without allocating pixels; non-positive sizes
            // mean the file is not a decodable image.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(tmp.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                throw new Bg.Msg("الملف ليس صورة صالحة. اختر صورة أو لقطة شاشة.");
            // Doubles the sample size until the longer side fits 2400, e.g. 6000 px: 6000/1 and
            // 6000/2 = 3000 exceed 2400, 6000/4 = 1500 does not, so s = 4.
            int maxDim = Math.max(bounds.outWidth, bounds.outHeight), s = 1;
            while (maxDim / s > 2400) s *= 2;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = s;
            Bitmap bmp = BitmapFactory.decodeFile(tmp.getPath(), o);
            if (bmp == null) throw new Bg.Msg("تعذّر فتح الصورة");
            // Only the three pure rotation tags are applied; mirrored orientations and unreadable
            // EXIF leave the bitmap as decoded.
            int deg = 0;
            try {
                ExifInterface ex = new ExifInterface(tmp.getPath());
                int ori = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (ori == ExifInterface.ORIENTATION_ROTATE_90) deg = 90;
                else if (ori == ExifInterface.ORIENTATION_ROTATE_180) deg = 180;
                else if (ori == ExifInterface.ORIENTATION_ROTATE_270) deg = 270;
            } catch (Exception ignored) {}
            // createBitmap with the matrix returns a rotated copy, swapping width and height for
            // 90 and 270 degrees.
            if (deg != 0) {
                Matrix m = new Matrix();
                m.postRotate(deg);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }
            return new Object[] { bmp, null, null };
        } catch (OutOfMemoryError oom) {
            // Running out of memory anywhere in this block becomes a user-facing message instead
            // of a crash; the finally block still removes the temp file.
            throw new Bg.Msg("الصورة كبيرة جدًا على ذاكرة الجهاز");
        } finally { tmp.delete(); }
    }

    /**
     * Drops whichever receipt is held and returns step 4 to its empty upload state. pdfCard
     * visibility is left as is because setBitmap and setPdf set it on the next attach.
     */
    private void clearFile() {
        bmp = null;
        pdf = null;
        pdfName = null;
        previewIv.setImageDrawable(null);
        previewBox.setVisibility(GONE);
        uploadZone.setVisibility(VISIBLE);
        updateSummary();
    }

    /**
     * Also receives the editor's result; a null bitmap is treated as removal. Showing the image
     * hides the PDF card and clears any held PDF.
     */
    private void setBitmap(Bitmap b) {
        if (b == null) { clearFile(); return; }
        bmp = b;
        pdf = null;
        pdfName = null;
        pdfCard.setVisibility(GONE);
        previewIv.setVisibility(VISIBLE);
        previewInfo.setVisibility(VISIBLE);
        editPill.setVisibility(VISIBLE);
        previewIv.setImageBitmap(b);
        previewInfo.setText(b.getWidth() + " × " + b.getHeight() + "  •  اضغط على الصورة أو «تعديل» للقص والتدوير");
        uploadZone.setVisibility(GONE);
        previewBox.setVisibility(VISIBLE);
        updateSummary();
    }

    /** Show a chosen PDF receipt: hide the image preview / editor, show the PDF
     *  name + size card, and skip crop tools (those are image-only). */
    private void setPdf(byte[] data, String name) {
        // Takes the byte array from decode and keeps it for upload; the edit pill is hidden
        // because the editor works on bitmaps only.
        pdf = data;
        pdfName = name;
        bmp = null;
        previewIv.setImageDrawable(null);
        previewIv.setVisibility(GONE);
        previewInfo.setVisibility(GONE);
        editPill.setVisibility(GONE);
        pdfNameTv.setText(name);
        // kb holds the byte length. At or above 1,048,576 it shows MB with one decimal, e.g.
        // 2,500,000 gives "PDF • 2.4 MB". Below that it shows whole KB with a floor of 1, e.g. 500
        // bytes gives "PDF • 1 KB".
        int kb = data.length;
        pdfSizeTv.setText(kb >= 1024 * 1024
                ? String.format(java.util.Locale.US, "PDF • %.1f MB", kb / (1024f * 1024f))
                : "PDF • " + Math.max(1, kb / 1024) + " KB");
        pdfCard.setVisibility(VISIBLE);
        uploadZone.setVisibility(GONE);
        previewBox.setVisibility(VISIBLE);
        updateSummary();
    }

    // =====================================================================
    // Help sheet
    // =====================================================================
    private void showHelp() {
        // Adds a confirmation note and two guide blocks, one for app users and one for post office
        // transfers, under the shared benefits body.
        LinearLayout c = UpgradeUi.benefitsBody(activity);
        LinearLayout note = new LinearLayout(activity);
        note.setGravity(Gravity.CENTER_VERTICAL);
        note.setBackground(UI.boxStroke(activity, 0xFFE0F7E9, 10, 0xFFB2DFDB, 1));
        note.setPadding(UI.dp(activity, 12), UI.dp(activity, 10),
                UI.dp(activity, 12), UI.dp(activity, 10));
        LinearLayout.LayoutParams ck = UI.lp(activity, 20, 20);
        ck.setMarginEnd(UI.dp(activity, 10));
        note.addView(Icons.image(activity, "ic_check", 0xFF1B5E20, 20), ck);
        note.addView(UI.text(activity, "بعد وصول المبلغ والتحقق من رقم المرجع، تتم ترقيتك فورًا.",
                12, 0xFF1B5E20, true),
                new LinearLayout.LayoutParams(0, -2, 1f));
        c.addView(note, UI.lp(activity, -1, -2, 10, 12));

        // Blue "use the Baridimob app" block.
        c.addView(UpgradeUi.guideBlock(activity, "@logo_baridimob",
                "إذا كان عندك تطبيق Baridimob", 0xFF1E40AF, 0xFFEFF6FF, 0xFFDBEAFE,
                "افتح التطبيق واختر «التحويلات (Virement)».",
                "أدخل رقم الحساب الموضح في الخطوة 2 وأرسل المبلغ.",
                "بعد نجاح التحويل خذ لقطة شاشة تظهر فيها العملية ورقم المرجع (Référence)، أو حمّل الوصل PDF."),
                UI.lp(activity, -1, -2, 0, 10));

        // Amber "no app -- go to post office" block.
        c.addView(UpgradeUi.guideBlock(activity, "ic_store",
                "إذا ما عندك تطبيق Baridimob", 0xFF92400E, 0xFFFFFBEB, 0xFFFEF3C7,
                "اذهب إلى مكتب البريد واطلب تحويل نفس المبلغ إلى رقم الحساب أدناه.",
                "صوّر وثيقة البيان التي يعطونها لك بوضوح (الأختام والتاريخ ورقم المرجع)."),
                UI.lp(activity, -1, -2, 0, 0));

        // Shows the assembled content in a scrollable sheet.
        UpgradeUi.sheetScroll(activity, c);
    }

    // =====================================================================
    // Image editor
    // =====================================================================
    private void editImage() {
        // Works on a snapshot of the current bitmap. The editor's result replaces it through
        // setBitmap, which also refreshes the preview size text and the summary.
        final Bitmap src = bmp;
        if (src == null) return;
        ImageEditor.show(activity, src, new ImageEditor.Done() {
            public void done(Bitmap result) { setBitmap(result); }
        });
    }

    // =====================================================================
    // Submit
    // =====================================================================
    private void send() {
        // Validation runs in order: plan, then reference, then receipt. Only the first missing
        // item is reported.
        if (sending) return;
        if (selected < 0 || selected >= plans.length()) { activity.toast("يرجى اختيار مدة الترقية!"); return; }
        final String rf = ref.getText().toString().trim();
        if (rf.length() == 0) { activity.toast("يرجى إدخال رقم المرجع الموجود في الوصل!"); return; }
        if (bmp == null && pdf == null) { activity.toast("يرجى إرفاق صورة التحويل أو ملف PDF!"); return; }
        // The plan is identified to the server by its note string, not by index or months.
        final String note = plans.optJSONObject(selected).optString("note");
        // Field values are copied into finals before the background job starts, so later changes
        // on screen cannot alter the upload in progress.
        final Bitmap src = bmp;
        final byte[] pdfData = pdf;
        final String pdfNm = pdfName != null ? pdfName : "receipt.pdf";

        // The busy flag and the dimmed "sending" label are set together; the fail path undoes
        // both.
        sending = true;
        ShopUI.setLabel(sendBtn, "جاري الإرسال...");
        sendBtn.setAlpha(0.7f);
        Bg.go(activity, new Bg.Job<String>() {
            public String run() throws Exception {
                JSONObject r;
                // PDFs are sent unchanged, under the same "payment_image" part name as images but
                // with the application/pdf type.
                if (pdfData != null) {
                    r = Net.postMultipartJson("/api/n/upgrade/baridimob",
                            new String[][] { { "note", note }, { "reference", rf } },
                            "payment_image", pdfNm, "application/pdf", pdfData);
                } else {
                    Bitmap b = src;
                    // Scales the longer side down to 1600, e.g. 1500×2000 uses s = 0.8 and becomes
                    // 1200×1600; smaller images are sent at their own size.
                    int dim = Math.max(b.getWidth(), b.getHeight());
                    if (dim > 1600) {
                        float s = 1600f / dim;
                        b = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * s),
                                Math.round(b.getHeight() * s), true);
                    }
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    // JPEG at quality 85 is always used for images, whatever format the source
                    // file had.
                    b.compress(Bitmap.CompressFormat.JPEG, 85, bo);
                    r = Net.postMultipartJson("/api/n/upgrade/baridimob",
                            new String[][] { { "note", note }, { "reference", rf } },
                            "payment_image", "payment.jpg", "image/jpeg", bo.toByteArray());
                }
                // A response rejected by ShopUI.ok becomes a Bg.Msg carrying the server's message,
                // so the fail callback shows it as a toast.
                if (!ShopUI.ok(r)) throw new Bg.Msg(r.optString("message", "تعذّر إرسال الطلب"));
                return r.optString("message", "تم إرسال إثبات الدفع بنجاح");
            }
        }, new Bg.Ok<String>() {
            public void ok(String msg) {
                // On success the busy flag is cleared and the success sheet is shown; its callback
                // reopens the upgrade screen with activity.upgradeBack.
                sending = false;
                // Show the success sheet; it returns to the upgrade screen.
                activity.showUpgradeSuccess(new Runnable() {
                    public void run() { activity.showUpgrade(activity.upgradeBack); }
                }, true);
            }
        }, new Bg.Fail() {
            public void fail(String m) {
                // Restores the button label and full opacity so the user can retry after reading
                // the toast.
                sending = false;
                ShopUI.setLabel(sendBtn, "إرسال معلومات التحويل");
                sendBtn.setAlpha(1f);
                activity.toast(m);
            }
        });
    }

    /**
     * Back always leaves for the main upgrade screen, with activity.upgradeBack as its own back
     * target, and reports the press as handled.
     */
    @Override
    public boolean onBack() { activity.showUpgrade(activity.upgradeBack); return true; }

    /**
     * Gives a return action that reopens this screen by its section key; showBanner passes it when
     * opening the pending requests list.
     */
    @Override
    public Runnable origin() {
        return new Runnable() { public void run() { activity.openSection("baridi_upgrade"); } };
    }
}
