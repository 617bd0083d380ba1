/*
 * Builds the upgrade flow's bottom-sheet dialogs and the reusable rows, blocks and cards placed
 * inside them. Content builders such as benefitsBody, the Ref-number guide, guideBlock, option and
 * ripCard return plain views. sheetScroll wraps such a view in a height-capped ScrollView and
 * hands it to sheet, which frames it in a rounded right-to-left panel, pins the window to the
 * bottom and shows it at once. Nothing here keeps state between calls; each call builds fresh
 * views on the given activity.
 */
package com.elnobex.store;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Upgrade-sheet presentation helpers: the bottom-sheet dialog shell, the
 *  Ref-number guide, and the small rows/blocks the sheet screens reuse. */
final class UpgradeUi {

  /** Receiving account number (RIP). */
  static final String RIP = "00799999001234567890";

  private UpgradeUi() {}

  /** Styled bottom-sheet dialog holding the given body. */
  static Dialog sheet(MainActivity a, View body) {
    // Every call builds a new dialog; sheet has no check for one that is already showing.
    final Dialog d = new Dialog(a);
    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout panel = new LinearLayout(a);
    panel.setOrientation(LinearLayout.VERTICAL);
    // Forcing RTL on the panel makes the Arabic body views inherit right-to-left layout unless
    // they override it, as ripCard's number does.
    panel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Theme.bg(Color.WHITE));
    float r = UI.dp(a, 24);
    // The radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so only the
    // top corners are rounded and the bottom sits flush with the screen edge.
    bg.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
    panel.setBackground(bg);
    panel.setPadding(UI.dp(a, 18), UI.dp(a, 10), UI.dp(a, 18), UI.dp(a, 22));
    View grab = new View(a);
    grab.setBackground(UI.box(a, 0xFFCBD5E1, 3));
    LinearLayout.LayoutParams gp = UI.lp(a, 40, 5, 0, 14);
    panel.addView(grab, gp);
    // The grab bar keeps this same params object, so setting gravity after addView still takes
    // effect when the sheet is first laid out.
    gp.gravity = Gravity.CENTER_HORIZONTAL;
    panel.addView(body, new LinearLayout.LayoutParams(-1, -2));
    d.setContentView(panel);
    Window w = d.getWindow();
    // A transparent window background leaves only the panel's rounded drawable visible, with no
    // default dialog frame behind its corners.
    w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the sheet spans the full width and is only as
    // tall as its content.
    w.setLayout(-1, -2);
    w.setGravity(Gravity.BOTTOM);
    w.setWindowAnimations(android.R.style.Animation_InputMethod);
    // ADJUST_RESIZE shrinks the window when the keyboard opens, so input fields in the body are
    // not hidden behind it.
    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // The dialog is shown before it is returned; callers only need the reference to dismiss it.
    d.show();
    return d;
  }

  /** A tappable "?" circle that runs the given action. */
  static View helpButton(MainActivity a, Runnable onTap) {
    FrameLayout btn = new FrameLayout(a);
    btn.setBackground(UI.boxStroke(a, 0xFFEFF6FF, 18, 0xFF3B82F6, 2));
    btn.addView(UI.text(a, "؟", 17, 0xFF3B82F6, true),
        new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
    // The tapped view is ignored; only the given Runnable runs.
    btn.setOnClickListener(v -> onTap.run());
    // Fixed 36dp square, matching the 18 corner radius of the circle background.
    btn.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(a, 36), UI.dp(a, 36)));
    return btn;
  }

  /** Scrollable bottom-sheet dialog: content scrolls internally, capped at
   *  ~78% of the screen height instead of growing off-screen. */
  static Dialog sheetScroll(MainActivity a, View body) {
    // The subclass replaces only the height spec passed to onMeasure, so width measurement is
    // unchanged.
    ScrollView sv = new ScrollView(a) {
      @Override protected void onMeasure(int ws, int hs) {
        // AT_MOST lets short content wrap and caps tall content, e.g. a 2000px-tall display gives
        // at most 1560px and the rest scrolls; the parent's own height spec is discarded.
        super.onMeasure(ws, MeasureSpec.makeMeasureSpec(
            (int) (getResources().getDisplayMetrics().heightPixels * 0.78f), MeasureSpec.AT_MOST));
      }
    };
    sv.setVerticalScrollBarEnabled(false);
    // The body wraps its height inside the ScrollView, so it can grow past the cap and scroll.
    sv.addView(body, new FrameLayout.LayoutParams(-1, -2));
    return sheet(a, sv);
  }

  /** Colored bullet row. */
  private static void bullet(MainActivity a, LinearLayout col, String text, int dot, int textColor) {
    LinearLayout row = new LinearLayout(a);
    View d = new View(a);
    d.setBackground(UI.oval(dot));
    LinearLayout.LayoutParams dotLp = UI.lp(a, 6, 6);
    // The 8dp top margin drops the 6dp dot to line up with the first line of text instead of the
    // row's top.
    dotLp.topMargin = UI.dp(a, 8);
    dotLp.setMarginEnd(UI.dp(a, 10));
    row.addView(d, dotLp);
    // Width 0 with weight 1 gives the text all width left after the dot, so long lines wrap
    // instead of pushing the row wider.
    row.addView(UI.text(a, text, 12, textColor, false),
        new LinearLayout.LayoutParams(0, -2, 1));
    col.addView(row, UI.lp(a, -1, -2, 0, 4));
  }

  /** The benefits explainer body. */
  static LinearLayout benefitsBody(MainActivity a) {
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.addView(UI.text(a, "👑 ماذا تمنحك الترقية؟", 16, 0xFF0F172A, true),
        UI.lp(a, -2, -2, 0, 10));
    TextView note = UI.text(a,
        "بدون ترقية لا يظهر حسابك في نتائج البحث. الترقية تمكّنك من تفعيل «أنا متاح» من ملفك الشخصي "
            + "ليظهر حسابك أمام العملاء في النتائج.", 12, 0xFF92400E, true);
    note.setBackground(UI.boxStroke(a, 0xFFFFFBEB, 10, 0xFFFDE68A, 1));
    note.setPadding(UI.dp(a, 12), UI.dp(a, 10), UI.dp(a, 12), UI.dp(a, 10));
    col.addView(note, UI.lp(a, -1, -2, 0, 10));
    bullet(a, col, "ترتيب أعلى في نتائج البحث وفرص أكثر للحصول على طلبات.", 0xFFF59E0B, 0xFF475569);
    bullet(a, col, "نقاط أكثر كلما طالت مدة الاشتراك، وسعر الشهر ينخفض مع المدة الأطول.", 0xFFF59E0B, 0xFF475569);
    bullet(a, col, "البحث عن المستخدمين بالرقم أو بالإيميل أو بالاسم.", 0xFFF59E0B, 0xFF475569);
    bullet(a, col, "فلترة المنشورات حسب الولاية والبلدية ونوع الخدمة.", 0xFFF59E0B, 0xFF475569);
    return col;
  }

  /** Educational sheet explaining the benefits of the upgrade. */
  static void showBenefitsHelp(MainActivity a) {
    // The returned dialog is not kept; the user closes the sheet.
    sheetScroll(a, benefitsBody(a));
  }

  /** Step-by-step guide for finding the transfer's reference number in
   *  BaridiMob and attaching the PDF receipt. */
  static void showRefHelp(MainActivity a) {
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.addView(UI.text(a, "كيف أستخرج رقم المرجع؟", 16, 0xFF0F172A, true),
        UI.lp(a, -2, -2, 0, 12));
    // Icon names without a leading '@' go through the Icons.image path of guideBlock.
    col.addView(guideBlock(a, "ic_info", "استخراج رقم المرجع", 0xFF1E40AF, 0xFFEFF6FF, 0xFFDBEAFE,
        "افتح تطبيق BaridiMob وادخل إلى «سجل العمليات» (Historique).",
        "اختر عملية التحويل التي أجريتها للتو.",
        "في تفاصيل العملية ستجد رقم المرجع (Référence) أو رقم العملية: انسخه والصقه في الخانة."), UI.lp(a, -1, -2, 0, 10));
    col.addView(guideBlock(a, "ic_file", "تحميل الوصل بصيغة PDF", 0xFF166534, 0xFFF0FDF4, 0xFFBBF7D0,
        "من تفاصيل العملية نفسها اضغط على زر «مشاركة» أو «تحميل الوصل» (Reçu).",
        "احفظ الملف PDF في هاتفك.",
        "ارجع إلى صفحة الترقية، اضغط على خانة الإرفاق واختر «الملفات» ثم اختر ملف الـ PDF."), UI.lp(a, -1, -2, 0, 8));
    col.addView(UI.text(a,
        "قد تختلف أسماء الأزرار قليلًا حسب إصدار التطبيق. يمكنك أيضًا إرفاق لقطة شاشة واضحة "
            + "للعملية بدل الـ PDF.", 11, 0xFF64748B, false), UI.lp(a, -1, -2, 0, 0));
    sheetScroll(a, col);
  }

  /** Selectable row: icon or drawable chip + title/subtitle + chevron. */
  static View option(MainActivity a, String chipIcon, int chipFg, int chipBg,
                     String title, String sub, View.OnClickListener go) {
    LinearLayout item = new LinearLayout(a);
    item.setGravity(Gravity.CENTER_VERTICAL);
    item.setPadding(UI.dp(a, 12), UI.dp(a, 12), UI.dp(a, 12), UI.dp(a, 12));
    UI.tap(item, UI.boxStroke(a, Color.WHITE, 16, 0xFFE2E8F0, 1),
        UI.box(a, 0xFF000000, 16));
    FrameLayout chip = new FrameLayout(a);
    chip.setBackground(UI.box(a, chipBg, 14));
    // A leading '@' picks a drawable resource shown in its own colors; any other string is an icon
    // name drawn with chipFg.
    if (chipIcon.startsWith("@")) {
      // Drawable chip: the resource name follows the '@'.
      ImageView brand = new ImageView(a);
      // getIdentifier returns 0 when no drawable of that name exists in the app package.
      brand.setImageResource(a.getResources().getIdentifier(
          chipIcon.substring(1), "drawable", a.getPackageName()));
      brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
      chip.addView(brand, new FrameLayout.LayoutParams(UI.dp(a, 32), UI.dp(a, 32), Gravity.CENTER));
    } else {
      // chipFg is used only on this branch; drawable chips ignore it.
      chip.addView(Icons.image(a, chipIcon, chipFg, 24), new FrameLayout.LayoutParams(UI.dp(a, 24), UI.dp(a, 24), Gravity.CENTER));
    }
    LinearLayout.LayoutParams cp = UI.lp(a, 48, 48);
    cp.setMarginEnd(UI.dp(a, 14));
    item.addView(chip, cp);
    LinearLayout texts = new LinearLayout(a);
    texts.setOrientation(LinearLayout.VERTICAL);
    texts.addView(UI.text(a, title, 14, 0xFF0F172A, true));
    // A null or empty subtitle adds no view, so the title alone sits centered against the chip.
    if (sub != null && sub.length() > 0)
      texts.addView(UI.text(a, sub, 11, 0xFF64748B, false), UI.lp(a, -2, -2, 2, 0));
    item.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
    item.addView(Icons.image(a, "ic_chevron_left", 0xFF94A3B8, 18));
    // The whole row is the tap target; the chevron and chip have no listeners of their own.
    item.setOnClickListener(go);
    return item;
  }

  /** Accent-bulleted info block (warning / guidance notes). */
  static View guideBlock(MainActivity a, String emoji, String title, int accent, int bg, int border, String... lines) {
    LinearLayout box = new LinearLayout(a);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setBackground(UI.boxStroke(a, bg, 12, border, 1));
    box.setPadding(UI.dp(a, 12), UI.dp(a, 12), UI.dp(a, 12), UI.dp(a, 12));
    LinearLayout head = new LinearLayout(a);
    head.setGravity(Gravity.CENTER_VERTICAL);
    // Same '@' rule as option: a drawable shown at 28dp, otherwise a 20dp icon drawn with the
    // accent color.
    if (emoji.startsWith("@")) {
      ImageView icon = new ImageView(a);
      icon.setImageResource(a.getResources().getIdentifier(
          emoji.substring(1), "drawable", a.getPackageName()));
      icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
      LinearLayout.LayoutParams ip = UI.lp(a, 28, 28);
      ip.setMarginEnd(UI.dp(a, 10));
      head.addView(icon, ip);
    } else {
      LinearLayout.LayoutParams ip = UI.lp(a, 20, 20);
      ip.setMarginEnd(UI.dp(a, 10));
      head.addView(Icons.image(a, emoji, accent, 20), ip);
    }
    head.addView(UI.text(a, title, 14, accent, true));
    box.addView(head, UI.lp(a, -1, -2, 0, 8));
    // Each varargs line becomes its own accent-dotted row; with no lines the block is just its
    // header.
    for (String ln : lines) {
      LinearLayout row = new LinearLayout(a);
      View b = new View(a);
      b.setBackground(UI.oval(accent));
      LinearLayout.LayoutParams bp = UI.lp(a, 6, 6);
      bp.topMargin = UI.dp(a, 8);
      bp.setMarginEnd(UI.dp(a, 10));
      row.addView(b, bp);
      row.addView(UI.text(a, ln, 12, 0xFF374151, false), new LinearLayout.LayoutParams(0, -2, 1));
      box.addView(row, UI.lp(a, -1, -2, 0, 5));
    }
    return box;
  }

  /**
   * Dark card showing the given account number with a button that copies it; the number shown and
   * copied is the rip argument, not the RIP constant.
   */
  static View ripCard(MainActivity a, String rip) {
    LinearLayout b = new LinearLayout(a);
    b.setOrientation(LinearLayout.VERTICAL);
    b.setGravity(Gravity.CENTER);
    b.setBackground(UI.box(a, 0xFF1F2937, 14));
    b.setPadding(UI.dp(a, 14), UI.dp(a, 14), UI.dp(a, 14), UI.dp(a, 14));
    b.addView(UI.text(a, "رقم الحساب الجاري (RIP) للاستقبال", 11, 0xFF9CA3AF, false));
    TextView t = UI.text(a, rip, 16, 0xFF00D1B2, true);
    // LTR on the number keeps the digit string in its written order inside the RTL sheet.
    t.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    t.setLetterSpacing(0.08f);
    // Selectable text lets the user copy part of the number by hand as well as through the button.
    t.setTextIsSelectable(true);
    b.addView(t, UI.lp(a, -2, -2, 6, 10));
    LinearLayout cb = new LinearLayout(a);
    cb.setGravity(Gravity.CENTER);
    UI.tap(cb, UI.box(a, 0xFF374151, 10), UI.box(a, 0xFF000000, 10));
    cb.setPadding(0, UI.dp(a, 10), 0, UI.dp(a, 10));
    LinearLayout.LayoutParams ip = UI.lp(a, 16, 16);
    ip.setMarginEnd(UI.dp(a, 10));
    cb.addView(Icons.image(a, "ic_copy", Color.WHITE, 16), ip);
    cb.addView(UI.text(a, "نسخ رقم الحساب", 13, Color.WHITE, true));
    cb.setOnClickListener(v -> {
      ClipboardManager cm =
          (ClipboardManager) a.getSystemService(MainActivity.CLIPBOARD_SERVICE);
      // The clip carries the same rip string the card displays, labelled "RIP", replacing whatever
      // was on the clipboard.
      cm.setPrimaryClip(ClipData.newPlainText("RIP", rip));
      // The toast confirms the copy, since nothing else on the card changes.
      a.toast("تم نسخ رقم الحساب");
    });
    b.addView(cb, new LinearLayout.LayoutParams(-1, -2));
    return b;
  }
}
