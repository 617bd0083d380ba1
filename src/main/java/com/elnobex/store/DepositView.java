/*
 * Builds a deposit screen where the user enters a transferred amount and a reference number,
 * attaches a receipt image or PDF, and submits all three as one multipart request. The public
 * onPicked and onCamera are the entry points for picker and camera results. onCamera reads back
 * the file that openCamera named and forwards its Uri to onPicked. onPicked loads the content into
 * memory and stores bytes, display name and MIME type in fields that send reads. Two bottom sheets
 * built by sheet offer the source choice and a payment guide with a copyable account number.
 */
package com.elnobex.store;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The view is both a screen, answering back presses, and an origin that can rebuild itself through
 * the activity.
 */
public final class DepositView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {

    /**
     * Request codes are public so the code that receives activity results can tell which launch a
     * result belongs to: REQ_RECEIPT for the file picker, REQ_GALLERY for the image picker and
     * REQ_CAMERA for the capture intent.
     */
    public static final int REQ_RECEIPT = 7420, REQ_CAMERA = 7421, REQ_GALLERY = 7422;

    /**
     * Account number shown in the guide sheet and placed on the clipboard by its copy button.
     */
    private static final String RIP = "00799999000123456789";
    private static final int BLUE = 0xFF4F46E5, BLUE_L = 0xFF7C3AED;

    /**
     * Hosting activity, used for contexts, toasts, activity launches and navigation to the other
     * deposit screens.
     */
    private final MainActivity a;
    private final EditText amount, ref;
    private final LinearLayout sendBtn, upload;
    private final TextView fileName, fileSize;
    /**
     * True while a submission is in flight. send returns early while it is set, so repeated taps
     * cannot post twice, and both of send's callbacks clear it.
     */
    private boolean sending;

    /**
     * Receipt bytes, display name and MIME type are written together by onPicked's success
     * callback and read by send, which refuses to submit while data is null.
     */
    private byte[] data;
    /**
     * camName holds the file name of the last camera launch so that onCamera can find the photo.
     */
    private String name, mime, camName;

    /**
     * Builds the whole layout up front: a header and a scrolling card with a banner, a hint, the
     * amount field with preset chips, the reference field, the upload box and the send button. A
     * floating help button sits over the frame.
     */
    public DepositView(MainActivity act) {
        super(act);
        this.a = act;
        setBackgroundColor(Theme.bg(0xFFF1F5F9));

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new LayoutParams(-1, -1));
        // The header's back action and the text link below the card both go to onBack.
        root.addView(ShopUI.header(act, "شحن الرصيد", this::onBack, null), new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(act);
        scroll.setFillViewport(true);
        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = UI.dp(act, 16);
        body.setPadding(pad, pad, pad, UI.dp(act, 28));
        scroll.addView(body, new LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll area take all the space under the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(UI.box(act, 0xFFFFFFFF, 22));
        card.setElevation(UI.dp(act, 4));
        // Clipping to the outline keeps the square-cornered gradient banner inside the card's
        // rounded corners.
        card.setClipToOutline(true);
        body.addView(card, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout banner = new LinearLayout(act);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setGravity(Gravity.CENTER);
        banner.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Theme.bg(BLUE), Theme.bg(BLUE_L)}));
        banner.setPadding(UI.dp(act, 20), UI.dp(act, 26), UI.dp(act, 20), UI.dp(act, 22));
        FrameLayout wallet = new FrameLayout(act);
        wallet.setBackground(UI.oval(0x33FFFFFF));
        wallet.addView(Icons.image(act, "ic_wallet", 0xFFFFFFFF, 28),
                new FrameLayout.LayoutParams(UI.dp(act, 28), UI.dp(act, 28), Gravity.CENTER));
        banner.addView(wallet, UI.lp(act, 60, 60, 0, 10));
        TextView t1 = UI.text(act, "شحن رصيد المحفظة", 18, 0xFFFFFFFF, true);
        t1.setGravity(Gravity.CENTER);
        banner.addView(t1);
        TextView t2 = UI.text(act, "ارفع الوصل لتفعيل رصيدك", 12, 0xBFFFFFFF, false);
        t2.setGravity(Gravity.CENTER);
        banner.addView(t2, UI.lp(act, -2, -2, 4, 0));
        card.addView(banner, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout form = new LinearLayout(act);
        form.setOrientation(LinearLayout.VERTICAL);
        int fp = UI.dp(act, 18);
        form.setPadding(fp, fp, fp, fp);
        card.addView(form, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout note = new LinearLayout(act);
        note.setGravity(Gravity.CENTER_VERTICAL);
        note.setBackground(UI.box(act, 0xFFEFF6FF, 10));
        int np = UI.dp(act, 12);
        note.setPadding(np, np, np, np);
        note.addView(Icons.image(act, "ic_info", 0xFF1E40AF, 20));
        TextView nt = UI.text(act,
                "يرجى التحويل عبر BaridiMob أو CCP، ثم ارفع صورة الوصل أو ملف PDF المستخرج من تطبيق بريدي موب.",
                12, 0xFF1E40AF, false);
        nt.setPaddingRelative(UI.dp(act, 10), 0, 0, 0);
        note.addView(nt, new LinearLayout.LayoutParams(0, -2, 1));
        form.addView(note, UI.lp(act, -1, -2, 0, 16));

        form.addView(UI.text(act, "المبلغ المحول (دج)", 13, 0xFF1E293B, true), UI.lp(act, -2, -2, 0, 6));
        amount = ShopUI.input(act, "مثال: 1000", InputType.TYPE_CLASS_NUMBER);
        form.addView(amount, UI.lp(act, -1, -2, 0, 8));
        LinearLayout presets = new LinearLayout(act);
        // Each chip shows its value with US comma grouping, such as "5,000", but writes the plain
        // digits "5000" into the field so that Double.parseDouble in send can read it. The cursor
        // is then moved to the end.
        for (int v : new int[]{500, 1000, 2000, 5000}) {
            TextView p = UI.text(act, String.format(Locale.US, "%,d", v), 12, BLUE, true);
            p.setGravity(Gravity.CENTER);
            p.setBackground(UI.boxStroke(act, 0xFFEFF6FF, 16, 0xFFBFDBFE, 1));
            p.setPadding(0, UI.dp(act, 7), 0, UI.dp(act, 7));
            p.setOnClickListener(x -> { amount.setText(String.valueOf(v)); amount.setSelection(amount.getText().length()); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMarginEnd(UI.dp(act, 6));
            presets.addView(p, lp);
        }
        form.addView(presets, UI.lp(act, -1, -2, 0, 16));

        form.addView(UI.text(act, "رقم المرجع (Transaction ID)", 13, 0xFF1E293B, true), UI.lp(act, -2, -2, 0, 6));
        ref = ShopUI.input(act, "أدخل الرقم الموجود في وصل العملية", InputType.TYPE_CLASS_TEXT);
        form.addView(ref, UI.lp(act, -1, -2, 0, 4));
        form.addView(UI.text(act, "* هذا الحقل مطلوب للتأكد من عملية الدفع.", 11, 0xFFEF4444, false),
                UI.lp(act, -2, -2, 0, 16));

        form.addView(UI.text(act, "وصل العملية (صورة أو PDF)", 13, 0xFF1E293B, true), UI.lp(act, -2, -2, 0, 6));
        upload = new LinearLayout(act);
        upload.setOrientation(LinearLayout.VERTICAL);
        upload.setGravity(Gravity.CENTER);
        upload.setPadding(UI.dp(act, 16), UI.dp(act, 20), UI.dp(act, 16), UI.dp(act, 20));
        GradientDrawable uploadBg = UI.box(act, 0xFFF1F5F9, 15);
        // Dashed border with a 2 dp line, 6 dp dashes and 4 dp gaps. onPicked replaces it with a
        // green dashed border once a file has loaded.
        uploadBg.setStroke(UI.dp(act, 2), Theme.bg(0xFFCBD5E1), UI.dp(act, 6), UI.dp(act, 4));
        upload.setBackground(uploadBg);
        upload.addView(Icons.image(act, "ic_image", 0xFF64748B, 32));
        fileName = UI.text(act, "اضغط لرفع الصورة أو ملف PDF", 12, 0xFF64748B, true);
        fileName.setGravity(Gravity.CENTER);
        upload.addView(fileName, UI.lp(act, -2, -2, 6, 0));
        fileSize = UI.text(act, "PNG, JPG, PDF", 10, 0xFF94A3B8, false);
        upload.addView(fileSize, UI.lp(act, -2, -2, 4, 0));
        upload.setOnClickListener(v -> chooseSource());
        UI.press(upload);
        form.addView(upload, UI.lp(act, -1, -2, 0, 6));

        sendBtn = ShopUI.button(act, "ic_send_plane", "إرسال الطلب للمراجعة",
                UI.grad(act, BLUE, BLUE, 12), 0xFFFFFFFF);
        sendBtn.setOnClickListener(v -> send());
        form.addView(sendBtn, UI.lp(act, -1, -2, 18, 0));

        TextView cancel = UI.text(act, "رجوع", 12, 0xFF64748B, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, UI.dp(act, 14), 0, UI.dp(act, 14));
        cancel.setOnClickListener(v -> onBack());
        body.addView(cancel, UI.lp(act, -1, -2, 8, 0));

        // Round help button laid over the frame at the top right, 26 dp from the right edge and 76
        // dp from the top; a tap opens the guide sheet.
        FrameLayout fab = new FrameLayout(act);
        fab.setBackground(UI.boxStroke(act, 0xEBFFFFFF, 21, 0xFF7C3AED, 2));
        fab.setElevation(UI.dp(act, 4));
        TextView q = UI.text(act, "؟", 18, 0xFF7C3AED, true);
        fab.addView(q, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        fab.setContentDescription("شرح عملية الشحن");
        fab.setOnClickListener(v -> showGuide());
        UI.press(fab);
        LayoutParams flp = new LayoutParams(UI.dp(act, 42), UI.dp(act, 42), Gravity.TOP | Gravity.RIGHT);
        flp.rightMargin = UI.dp(act, 26);
        flp.topMargin = UI.dp(act, 76);
        addView(fab, flp);
    }

    /**
     * Wraps content in a dialog styled as a bottom sheet and shows it at once. The returned dialog
     * is already visible, so callers keep it only in order to dismiss it.
     */
    private Dialog sheet(View content) {
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        float r = UI.dp(a, 24);
        GradientDrawable g = new GradientDrawable();
        g.setColor(Theme.bg(0xFFFFFFFF));
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top corners are rounded.
        g.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        root.setBackground(g);
        root.setPadding(UI.dp(a, 18), UI.dp(a, 10), UI.dp(a, 18), UI.dp(a, 22));
        View handle = new View(a);
        handle.setBackground(UI.box(a, 0xFFCBD5E1, 3));
        // Gravity is set on the params that addView just assigned, so it applies at the first
        // layout pass.
        root.addView(handle, UI.lp(a, 40, 5, 0, 14));
        ((LinearLayout.LayoutParams) handle.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(content, new LinearLayout.LayoutParams(-1, -2));
        d.setContentView(root);
        Window w = d.getWindow();
        // The transparent window background lets the rounded top corners show. Full width,
        // wrap-content height, bottom gravity and the input-method animation make the sheet slide
        // up from the bottom of the screen.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.setLayout(-1, -2);
        w.setGravity(Gravity.BOTTOM);
        w.setWindowAnimations(android.R.style.Animation_InputMethod);
        d.show();
        return d;
    }

    /**
     * Builds one tappable row for the source sheet: a tinted icon square, a title over a subtitle
     * that takes the remaining width, and a chevron. go runs on tap.
     */
    private View option(String ic, int color, int tint, String title, String sub, View.OnClickListener go) {
        LinearLayout r = new LinearLayout(a);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(UI.dp(a, 10), UI.dp(a, 10), UI.dp(a, 10), UI.dp(a, 10));
        UI.tap(r, UI.boxStroke(a, 0xFFFFFFFF, 14, 0xFFE2E8F0, 1), UI.box(a, 0xFF000000, 14));
        FrameLayout cir = new FrameLayout(a);
        cir.setBackground(UI.box(a, tint, 14));
        cir.addView(Icons.image(a, ic, color, 24), new FrameLayout.LayoutParams(UI.dp(a, 24), UI.dp(a, 24), Gravity.CENTER));
        LinearLayout.LayoutParams cl = UI.lp(a, 46, 46);
        cl.setMarginEnd(UI.dp(a, 14));
        r.addView(cir, cl);
        LinearLayout txt = new LinearLayout(a);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(UI.text(a, title, 14, 0xFF0F172A, true));
        txt.addView(UI.text(a, sub, 11, 0xFF64748B, false));
        r.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(Icons.image(a, "ic_chevron_left", 0xFF94A3B8, 18));
        r.setOnClickListener(go);
        return r;
    }

    /**
     * The one-element array lets the option lambdas reach the dialog that sheet creates only after
     * all options are built. Each option dismisses the sheet before it launches anything.
     */
    private void chooseSource() {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(UI.text(a, "إرفاق وصل العملية", 16, 0xFF0F172A, true),
                UI.lp(a, -2, -2, 0, 12));
        Dialog[] ref = new Dialog[1];
        root.addView(option("ic_camera", BLUE, 0xFFEFF6FF, "التقاط صورة",
                "صوّر الوصل بالكاميرا مباشرة", v -> { ref[0].dismiss(); openCamera(); }),
                UI.lp(a, -1, -2, 0, 8));
        root.addView(option("ic_image", 0xFF10B981, 0xFFECFDF5, "المعرض",
                "اختر لقطة شاشة أو صورة محفوظة", v -> {
                    ref[0].dismiss();
                    // Image picker limited to image types; its result is tagged REQ_GALLERY.
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.setType("image/*");
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    a.startActivityForResult(Intent.createChooser(i, "اختر صورة"), REQ_GALLERY);
                }), UI.lp(a, -1, -2, 0, 8));
        root.addView(option("ic_folder", 0xFFF59E0B, 0xFFFFFBEB, "الملفات",
                "ملف PDF من بريدي موب أو من الجهاز", v -> {
                    ref[0].dismiss();
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    // Any type is requested and then narrowed to PDF and images through
                    // EXTRA_MIME_TYPES; the result is tagged REQ_RECEIPT.
                    i.setType("*/*");
                    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/*"});
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    a.startActivityForResult(Intent.createChooser(i, "اختر الوصل"), REQ_RECEIPT);
                }), UI.lp(a, -1, -2, 0, 0));
        // The listeners read ref[0] only when tapped, which happens after this assignment has run.
        ref[0] = sheet(root);
    }

    /**
     * The capture intent gets a provider Uri as EXTRA_OUTPUT, so the photo is written to a file
     * named here instead of coming back in the result. Any exception while building or launching
     * the intent only shows a toast.
     */
    private void openCamera() {
        try {
            // Appending the current milliseconds gives each capture its own name in the form
            // receipt_<millis>.jpg.
            camName = "receipt_" + System.currentTimeMillis() + ".jpg";
            Uri out = FwdProvider.uriFor(camName);
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cam.putExtra(MediaStore.EXTRA_OUTPUT, out);
            // The Uri is also set as ClipData so that the read and write grant flags cover it for
            // the camera app.
            cam.setClipData(ClipData.newRawUri("receipt", out));
            cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            a.startActivityForResult(cam, REQ_CAMERA);
        } catch (Exception e) {
            a.toast("تعذّر فتح الكاميرا");
        }
    }

    /**
     * Looks up the file named by the last openCamera call in FwdProvider.dir and passes its Uri to
     * onPicked only when the file exists and has nonzero length. If there was no earlier launch,
     * or the file is missing or empty, nothing happens.
     */
    public void onCamera() {
        if (camName == null) return;
        File f = new File(FwdProvider.dir(a), camName);
        if (f.exists() && f.length() > 0) onPicked(FwdProvider.uriFor(camName));
    }

    /**
     * Builds one guide card: a row with an icon and a title, then one bulleted row per entry in
     * lines. An icon name starting with "@" names a drawable resource that is looked up by name
     * and shown at 28 dp; any other name goes through Icons.image at 20 dp.
     */
    private View guideBlock(String icon, String title, int iconColor, int pillBg, int pillStroke, String... lines) {
        LinearLayout b = new LinearLayout(a);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setBackground(UI.boxStroke(a, pillBg, 12, pillStroke, 1));
        int p = UI.dp(a, 12);
        b.setPadding(p, p, p, p);
        LinearLayout tr = new LinearLayout(a);
        tr.setGravity(Gravity.CENTER_VERTICAL);
        int iconSize = 20; // default
        if (icon.startsWith("@")) {
            iconSize = 28; // larger for logos
            ImageView logo = new ImageView(a);
            // Strips the "@" and resolves the rest as a drawable in the app's own package.
            int resId = a.getResources().getIdentifier(icon.substring(1), "drawable", a.getPackageName());
            logo.setImageResource(resId);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams llp = UI.lp(a, iconSize, iconSize);
            llp.setMarginEnd(UI.dp(a, 10));
            tr.addView(logo, llp);
        } else {
            LinearLayout.LayoutParams llp = UI.lp(a, iconSize, iconSize);
            llp.setMarginEnd(UI.dp(a, 10));
            tr.addView(Icons.image(a, icon, iconColor, iconSize), llp);
        }
        tr.addView(UI.text(a, title, 14, iconColor, true));
        b.addView(tr, UI.lp(a, -1, -2, 0, 8));
        for (String s : lines) {
            LinearLayout row = new LinearLayout(a);
            View dot = new View(a);
            dot.setBackground(UI.oval(iconColor));
            LinearLayout.LayoutParams dl = UI.lp(a, 6, 6);
            // The 8 dp top margin moves the 6 dp dot down toward the middle of the first text
            // line.
            dl.topMargin = UI.dp(a, 8);
            dl.setMarginEnd(UI.dp(a, 10));
            row.addView(dot, dl);
            row.addView(UI.text(a, s, 12, 0xFF374151, false), new LinearLayout.LayoutParams(0, -2, 1));
            b.addView(row, UI.lp(a, -1, -2, 0, 5));
        }
        return b;
    }

    /**
     * Builds the guide content and shows it in a sheet, then fixes the scroll view's height so
     * that long content scrolls inside the sheet instead of growing past the screen.
     */
    private void showGuide() {
        ScrollView sv = new ScrollView(a);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        sv.addView(box, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams walletLp = UI.lp(a, 22, 22);
        walletLp.setMarginEnd(UI.dp(a, 10));
        head.addView(Icons.image(a, "ic_wallet", 0xFF10B981, 22), walletLp);
        head.addView(UI.text(a, "دليل شحن الرصيد وتوثيق الدفع", 16, 0xFF2C3E50, true));
        box.addView(head, UI.lp(a, -1, -2, 0, 12));

        LinearLayout advice = new LinearLayout(a);
        advice.setGravity(Gravity.CENTER_VERTICAL);
        advice.setBackground(UI.boxStroke(a, 0xFFE0F7E9, 10, 0xFFB2DFDB, 1));
        int ap = UI.dp(a, 12);
        advice.setPadding(ap, ap, ap, ap);
        LinearLayout.LayoutParams alp = UI.lp(a, 20, 20);
        alp.setMarginEnd(UI.dp(a, 10));
        advice.addView(Icons.image(a, "ic_check", 0xFF1B5E20, 20), alp);
        advice.addView(UI.text(a,
                "بعد وصول المبلغ والتحقق من رقم المرجع، سيتم شحن محفظتك وتفعيل ميزات حسابك فوراً.",
                12, 0xFF1B5E20, true), new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(advice, UI.lp(a, -1, -2, 0, 12));

        box.addView(guideBlock("@logo_baridimob", "1. عبر تطبيق Baridimob", 0xFF1E40AF, 0xFFEFF6FF, 0xFFDBEAFE,
                "قم بالتحويل إلى رقم الحساب (RIP) الموضح بالأسفل.",
                "حمّل وصل الدفع بصيغة PDF مباشرة من التطبيق وارفعه، أو خذ لقطة شاشة واضحة للعملية.",
                "تأكد من ظهور رقم المرجع (Référence) بوضوح في الملف."),
                UI.lp(a, -1, -2, 0, 10));

        box.addView(guideBlock("ic_store", "2. عبر مكتب البريد (CCP)", 0xFF92400E, 0xFFFFFBEB, 0xFFFEF3C7,
                "توجه لمكتب البريد وقم بتحويل المبلغ المطلوب.",
                "صوّر وصل التحويل (البيان) بوضوح تظهر فيه الأختام والتواريخ.",
                "ارفع الصورة الملتقطة أو نسخة ممسوحة ضوئياً (PDF) في خانة الرفع."),
                UI.lp(a, -1, -2, 0, 10));

        // رقم الحساب (RIP)
        LinearLayout rip = new LinearLayout(a);
        rip.setOrientation(LinearLayout.VERTICAL);
        rip.setGravity(Gravity.CENTER);
        rip.setBackground(UI.box(a, 0xFF333333, 12));
        int rp = UI.dp(a, 14);
        rip.setPadding(rp, rp, rp, rp);
        rip.addView(UI.text(a, "رقم الحساب الجاري (RIP) للاستقبال", 11, 0xFFAAAAAA, false));
        TextView ripVal = UI.text(a, RIP, 16, 0xFF00D1B2, true);
        ripVal.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        ripVal.setLetterSpacing(0.08f);
        rip.addView(ripVal, UI.lp(a, -2, -2, 4, 8));
        LinearLayout copyBtn = new LinearLayout(a);
        copyBtn.setGravity(Gravity.CENTER);
        UI.tap(copyBtn, UI.box(a, 0xFF444444, 8), UI.box(a, 0xFF000000, 8));
        copyBtn.setPadding(0, UI.dp(a, 9), 0, UI.dp(a, 9));
        LinearLayout.LayoutParams ccl = UI.lp(a, 16, 16);
        ccl.setMarginEnd(UI.dp(a, 10));
        copyBtn.addView(Icons.image(a, "ic_copy", 0xFFFFFFFF, 16), ccl);
        copyBtn.addView(UI.text(a, "نسخ رقم الحساب", 13, 0xFFFFFFFF, true));
        // Copies the account number as plain text labelled "RIP" and confirms with a toast.
        copyBtn.setOnClickListener(x -> {
            ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("RIP", RIP));
            a.toast("تم نسخ رقم الحساب");
        });
        rip.addView(copyBtn, new LinearLayout.LayoutParams(-1, -2));
        box.addView(rip, UI.lp(a, -1, -2, 0, 14));

        // Same one-element array as in chooseSource: the button's listener needs the dialog that
        // sheet creates afterwards.
        Dialog[] ref = new Dialog[1];
        LinearLayout ok = ShopUI.button(a, null, "فهمت ذلك", UI.grad(a, 0xFF27AE60, 0xFF27AE60, 10), 0xFFFFFFFF);
        ok.setOnClickListener(x -> ref[0].dismiss());
        box.addView(ok, new LinearLayout.LayoutParams(-1, -2));

        // sheet must run before the resize below, because it attaches sv to the dialog root and
        // that is what gives sv the layout params changed below.
        ref[0] = sheet(sv);
        // ارتفاع مثبت ≤ 72% ليبقى المحتوى قابلاً للتمرير داخل ScrollView
        box.measure(View.MeasureSpec.makeMeasureSpec(
                a.getResources().getDisplayMetrics().widthPixels - UI.dp(a, 36), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The content is measured at the sheet's inner width, which is the screen width minus the
        // 36 dp of horizontal padding from sheet, with unbounded height. The view's height becomes
        // the smaller of that measure and the cap. On a screen 2400 px tall the cap is 1728 px, so
        // content measuring 2000 px scrolls, while content measuring 1200 px is shown whole.
        ViewGroup.LayoutParams svlp = sv.getLayoutParams();
        svlp.height = Math.min(box.getMeasuredHeight(),
                a.getResources().getDisplayMetrics().heightPixels * 72 / 100);
        sv.setLayoutParams(svlp);
    }

    /**
     * Navigation goes through the activity's backUserDeposit, and the method always returns true.
     */
    @Override
    public boolean onBack() {
        a.backUserDeposit();
        return true;
    }

    /**
     * a.userDepBack is read now, not when the Runnable runs, so the rebuilt deposit screen keeps
     * the back action that was current when origin was called.
     */
    @Override
    public Runnable origin() {
        Runnable b = a.userDepBack;
        return () -> a.showDeposit(b);
    }

    /**
     * Reads the whole content into memory in 16 KiB chunks inside a Bg job, then takes the display
     * name and MIME type from the content resolver. The success callback stores all three and
     * updates the upload box. A failure is shown as a toast and leaves any earlier receipt in
     * place.
     */
    public void onPicked(Uri uri) {
        Bg.go(a, new Bg.Job<Object[]>() {
            @Override public Object[] run() throws Exception {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                    byte[] buf = new byte[16384];
                    int k;
                    while ((k = in.read(buf)) > 0) {
                        bo.write(buf, 0, k);
                        // The limit is 15 * 1024 * 1024 = 15,728,640 bytes and is checked after
                        // each chunk, so reading stops at most one chunk past the limit by
                        // throwing a Bg.Msg with the size message.
                        if (bo.size() > 15 * 1024 * 1024)
                            throw new Bg.Msg("الملف كبير جداً (الحد 15 ميغا)");
                    }
                }
                // "receipt" is kept when the query returns null, lacks a DISPLAY_NAME column or
                // has no rows.
                String fn = "receipt";
                Cursor c = a.getContentResolver().query(uri, null, null, null, null);
                if (c != null) {
                    try {
                        int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (idx >= 0 && c.moveToFirst()) fn = c.getString(idx);
                    } finally { c.close(); }
                }
                // A null type falls back to application/octet-stream, so send never sees a null
                // mime.
                String t = a.getContentResolver().getType(uri);
                return new Object[]{bo.toByteArray(), fn, t != null ? t : "application/octet-stream"};
            }
        }, new Bg.Ok<Object[]>() {
            @Override public void ok(Object[] r) {
                data = (byte[]) r[0]; name = (String) r[1]; mime = (String) r[2];
                fileName.setText(name);
                fileName.setTextColor(Theme.fg(0xFF1E293B));
                // Sizes of 1,048,576 bytes and up are shown in megabytes with one decimal, and
                // smaller ones in whole kilobytes by integer division. For example, 2,500,000
                // bytes gives "2.4 MB", 300,000 bytes gives "292 KB" and 1,048,575 bytes gives
                // "1023 KB".
                fileSize.setText(data.length >= 1048576
                        ? String.format(Locale.US, "%.1f MB", data.length / 1048576f) : (data.length / 1024) + " KB");
                GradientDrawable bg = UI.box(a, 0xFFECFDF5, 15);
                bg.setStroke(UI.dp(a, 2), Theme.bg(0xFF10B981), UI.dp(a, 6), UI.dp(a, 4));
                upload.setBackground(bg);
            }
        }, new Bg.Fail() {
            @Override public void fail(String msg) { a.toast(msg); }
        });
    }

    /**
     * Validates the form, locks the button and posts the amount, the reference and the receipt.
     * Success moves to the deposit success screen; failure unlocks the button and shows a toast.
     */
    private void send() {
        if (sending) return;
        final String amt = amount.getText().toString().trim();
        final String rf = ref.getText().toString().trim();
        double val = 0;
        // An empty or non-numeric amount leaves val at 0, so it fails the positive check below.
        // The checks run in order, and only the first one that fails shows its toast.
        try { val = Double.parseDouble(amt); } catch (Exception ignored) {}
        if (val <= 0) { a.toast("يرجى إدخال المبلغ المحول!"); return; }
        if (rf.isEmpty()) { a.toast("يرجى إدخال رقم المرجع الموجود في الوصل!"); return; }
        if (data == null) { a.toast("يرجى رفع صورة الوصل أو ملف الـ PDF!"); return; }

        // The flag and the dimmed label are set before the job starts, so taps during the upload
        // are ignored.
        sending = true;
        ShopUI.setLabel(sendBtn, "جاري الإرسال...");
        sendBtn.setAlpha(0.7f);

        Bg.go(a,
                new Bg.Job<JSONObject>() {
                    @Override
                    public JSONObject run() throws Exception {
                        // Sends a multipart form with the fields amount and transaction_number and
                        // a file part named receipt, built from the stored name, MIME type and
                        // bytes. The amount is sent as the trimmed text, not as the parsed number.
                        JSONObject r = Net.postMultipartJson("/api/n/deposit",
                                new String[][]{{"amount", amt}, {"transaction_number", rf}},
                                "receipt", name, mime, data);
                        // A reply that ShopUI.ok rejects becomes a failure carrying the server's
                        // message field, or a default text when that field is absent.
                        if (!ShopUI.ok(r)) throw new Bg.Msg(r.optString("message", "تعذّر إرسال الطلب"));
                        return r;
                    }
                },
                new Bg.Ok<JSONObject>() {
                    @Override
                    public void ok(JSONObject r) {
                        // On success the button label and alpha are not restored; the activity
                        // switches to the success screen with the same back action.
                        sending = false;
                        a.showDepositSuccess(a.userDepBack, true);
                    }
                },
                new Bg.Fail() {
                    @Override
                    public void fail(String msg) {
                        // Failure restores the original label, full opacity and the flag, so the
                        // user can retry with the same fields and file.
                        sending = false;
                        ShopUI.setLabel(sendBtn, "إرسال الطلب للمراجعة");
                        sendBtn.setAlpha(1f);
                        a.toast(msg);
                    }
                });
    }
}
