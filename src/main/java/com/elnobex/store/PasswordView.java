/*
 * Builds the screen for changing the account password and lays it out as a scrolling column under
 * a top bar: a hidden message strip, a support banner, the password card and a danger card for
 * deleting the account. Typing in the new-password field drives strength(), which sizes and
 * colours a meter. The button calls submit(), which checks the fields locally, sets the sending
 * flag and hands a POST to Bg.go, and both of its callbacks clear that flag again. At construction
 * loadEmail() fetches the address into emailText, and copyEmail() later copies whatever that view
 * holds. The danger card opens a password sheet whose job deletes the account and then logs out.
 */
package com.elnobex.store;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

// =================================================================
//  PasswordView.java
//  "تغيير كلمة المرور" — POST /api/n/password  (current_password, new_password)
// =================================================================
public final class PasswordView extends FrameLayout implements ShopUI.Screen {
    /**
     * Host activity, used for navigation, toasts, string resources and the clipboard service.
     */
    private final MainActivity activity;
    /**
     * submit() reads each field's et text at click time, and strength() watches newField's et as
     * it changes.
     */
    private final UI.Field currentField, newField, confirmField;
    /**
     * Message strip that say() empties and refills, so only one success or error message shows at
     * a time.
     */
    private final LinearLayout flash;
    private final TextView btn;
    /**
     * Strength meter: strFill sits inside strTrack, and strength() sets its width as a share of
     * strTrack's width.
     */
    private final FrameLayout strTrack;
    private final View strFill;
    private final TextView strLabel;
    /**
     * Shows the placeholder "…" until loadEmail() answers, and "—" if no address is found;
     * copyEmail() treats both as nothing to copy.
     */
    private TextView emailText;
    private TextView copyToast;
    /**
     * Re-entry guard for submit(): set just before the request starts and cleared in both the
     * success and failure callbacks, so extra taps during a request send nothing.
     */
    private boolean sending;

    public PasswordView(MainActivity a) {
        super(a);
        this.activity = a;
        setBackgroundColor(Theme.bg(0xFFF4F6FB));

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT, so the vertical root fills this frame in both directions.
        addView(root, new FrameLayout.LayoutParams(-1, -1));

        // ========== الشريط العلوي ==========
        root.addView(DevicesView.bar(a, "تغيير كلمة المرور", new Runnable() {
            // The bar's back action calls the same backOrProfile() as onBack(), so both exits lead
            // to the same place.
            @Override
            public void run() { activity.backOrProfile(); }
        }), new LinearLayout.LayoutParams(-1, UI.dp(a, 62)));

        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        // fillViewport stretches the column to at least the visible height when its content is
        // shorter than the screen.
        scroll.setFillViewport(true);

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(UI.dp(a, 14), UI.dp(a, 16),
                UI.dp(a, 14), UI.dp(a, 60));

        // ========== شريط الإشعار (رسائل النجاح/الخطأ) ==========
        flash = new LinearLayout(a);
        flash.setGravity(Gravity.CENTER_VERTICAL);
        flash.setPadding(UI.dp(a, 16), UI.dp(a, 12), UI.dp(a, 16), UI.dp(a, 12));
        // GONE rather than INVISIBLE, so the strip takes no space until say() first shows it.
        flash.setVisibility(View.GONE);
        col.addView(flash, UI.lp(a, -1, -2, 0, 12));

        // ========== بانر الدعم الفني (يروح لصفحة support) ==========
        col.addView(supportBanner(), UI.lp(a, -1, -2, 0, 14));

        // ========== كرت تغيير كلمة المرور ==========
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(UI.boxStroke(a, 0xFFFFFFFF, 20, 0xFFE8ECF8, 1));

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(UI.dp(a, 18), UI.dp(a, 16),
                UI.dp(a, 18), UI.dp(a, 14));
        FrameLayout ib = new FrameLayout(a);
        ib.setBackground(UI.box(a, 0xFFEEF2FF, 13));
        DevicesView.ImageViewHolder.add(ib, a, "ic_lock", 0xFF4F46E5, 20, false);
        head.addView(ib, new LinearLayout.LayoutParams(UI.dp(a, 44), UI.dp(a, 44)));
        LinearLayout hc = new LinearLayout(a);
        hc.setOrientation(LinearLayout.VERTICAL);
        hc.setPaddingRelative(UI.dp(a, 12), 0, 0, 0);
        hc.addView(UI.text(a, "تحديث كلمة المرور", 15, 0xFF1E293B, true));
        hc.addView(UI.text(a, "اختر كلمة مرور قوية وفريدة", 12, 0xFF64748B, true));
        // Zero width with weight 1 gives the title column all of the row left over beside the 44dp
        // icon.
        head.addView(hc, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(head);

        View d1 = new View(a); d1.setBackgroundColor(Theme.bg(0xFFE8ECF8));
        card.addView(d1, new LinearLayout.LayoutParams(-1, 1));

        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UI.dp(a, 18), UI.dp(a, 18),
                UI.dp(a, 18), UI.dp(a, 18));

        body.addView(label("ic_key", "كلمة المرور الحالية"), UI.lp(a, -2, -2, 0, 6));
        // The password variation of the text input type masks what is typed; all three fields are
        // built the same way and differ only in icon.
        currentField = new UI.Field(a, "ic_key", 0, R.string.pw_hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(currentField, UI.lp(a, -1, -2, 0, 14));

        body.addView(label("ic_lock", "كلمة المرور الجديدة"), UI.lp(a, -2, -2, 0, 6));
        newField = new UI.Field(a, "ic_lock", 0, R.string.pw_hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Added with no margins, so the strength track and label sit directly under the
        // new-password field.
        body.addView(newField);

        // شريط قوة كلمة المرور
        strTrack = new FrameLayout(a);
        strTrack.setBackground(UI.box(a, 0xFFE8ECF8, 4));
        strFill = new View(a);
        // The fill starts at zero width; strength() later widens it in steps of 25 percent of the
        // track.
        strTrack.addView(strFill, new FrameLayout.LayoutParams(0, -1));
        // Track and label stay hidden until the first character is typed, and strength() hides
        // them again when the field is emptied.
        strTrack.setVisibility(View.GONE);
        body.addView(strTrack, UI.lp(a, -1, 6, 8, 0));
        strLabel = UI.text(a, "", 12, 0xFF64748B, true);
        strLabel.setVisibility(View.GONE);
        body.addView(strLabel, UI.lp(a, -2, -2, 4, 14));

        body.addView(label("ic_shield", "تأكيد كلمة المرور الجديدة"), UI.lp(a, -2, -2, 14, 6));
        confirmField = new UI.Field(a, "ic_shield", 0, R.string.pw_hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(confirmField, UI.lp(a, -1, -2, 0, 20));

        btn = UI.text(a, "تحديث كلمة المرور", 15, 0xFFFFFFFF, true);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(UI.grad(a, 0xFF4F46E5, 0xFF7C3AED, 14));
        btn.setElevation(UI.dp(a, 4));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { submit(); }
        });
        UI.press(btn);
        body.addView(btn, UI.lp(a, -1, 50));

        View d2 = new View(a); d2.setBackgroundColor(Theme.bg(0xFFE8ECF8));
        body.addView(d2, UI.lp(a, -1, 1, 20, 16));

        // "نسيت كلمة المرور؟" يفتح صفحة إعادة التعيين في المتصفح
        android.text.SpannableString linkText = new android.text.SpannableString(
                "نسيت كلمة المرور الحالية؟ أعد تعيينها من هنا باستخدام بريدك:");
        String hna = "هنا";
        // The sentence literal contains the word, so idx is non-negative; if the text is edited it
        // must keep that word, or the three setSpan calls get an invalid range.
        int idx = linkText.toString().indexOf(hna);
        linkText.setSpan(new android.text.style.ForegroundColorSpan(0xFF2563EB), idx, idx + hna.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkText.setSpan(new android.text.style.UnderlineSpan(), idx, idx + hna.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkText.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), idx, idx + hna.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView forgot = UI.text(a, "", 13, 0xFF64748B, true);
        forgot.setText(linkText);
        forgot.setLineSpacing(0, 1.3f);
        // The whole text view handles the tap, not only the highlighted word, and it opens
        // Net.BASE plus /forgot_password in an external viewer with ACTION_VIEW.
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws when no installed app can handle the intent; the catch
                // turns any exception into the open_fail toast instead of a crash.
                try { activity.startActivity(new android.content.Intent(
                        android.content.Intent.ACTION_VIEW, android.net.Uri.parse(Net.BASE + "/forgot_password"))); }
                catch (Exception e) { activity.toast(activity.getString(R.string.open_fail)); }
            }
        });
        body.addView(forgot);

        // عرض البريد المرتبط + نسخ
        LinearLayout emailBox = new LinearLayout(a);
        emailBox.setGravity(Gravity.CENTER_VERTICAL);
        emailBox.setPadding(UI.dp(a, 14), UI.dp(a, 10), UI.dp(a, 8), UI.dp(a, 10));
        emailBox.setBackground(UI.boxStroke(a, 0xFFF4F6FB, 12, 0xFFE8ECF8, 1));
        // Starts as "…" so the box has content while loadEmail() is still running.
        emailText = UI.text(a, "…", 13, 0xFF1E293B, true);
        // Forces left-to-right direction so an address keeps its character order inside the
        // right-to-left layout.
        emailText.setTextDirection(View.TEXT_DIRECTION_LTR);
        emailText.setGravity(Gravity.START);
        emailText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        emailBox.addView(emailText, new LinearLayout.LayoutParams(0, -2, 1));
        copyToast = UI.text(a, "تم النسخ ✓", 11, 0xFF10B981, true);
        // INVISIBLE rather than GONE keeps the label's space reserved, so the copy button does not
        // shift when "copied" appears.
        copyToast.setVisibility(View.INVISIBLE);
        emailBox.addView(copyToast);
        FrameLayout copyBtn = UI.roundIcon(a, "ic_copy", 0, 0xFF4F46E5);
        copyBtn.setContentDescription("نسخ البريد");
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { copyEmail(); }
        });
        emailBox.addView(copyBtn, new LinearLayout.LayoutParams(UI.dp(a, 40), UI.dp(a, 40)));
        body.addView(emailBox, UI.lp(a, -1, -2, 10, 0));

        card.addView(body);
        col.addView(card, new LinearLayout.LayoutParams(-1, -2));

        // ========== كرت منطقة الخطر ==========
        col.addView(dangerCard(), UI.lp(a, -1, -2, 14, 0));

        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll view fill everything below the 62dp top bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // جلب البريد من الموقع للعرض فقط (للنسخ)
        loadEmail();

        // شريط قوة كلمة المرور
        newField.et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int st, int c, int a2) {}
            @Override
            public void onTextChanged(CharSequence s, int st, int b, int c) {
                strength(s.toString());
            }
            @Override
            public void afterTextChanged(Editable e) {}
        });
    }

    /** بانر الدعم الفني — يفتح صفحة الدعم المدمجة داخل التطبيق. */
    private android.view.View supportBanner() {
        LinearLayout bn = new LinearLayout(activity);
        bn.setGravity(Gravity.CENTER_VERTICAL);
        bn.setPadding(UI.dp(activity, 14), UI.dp(activity, 12),
                UI.dp(activity, 14), UI.dp(activity, 12));
        bn.setBackground(UI.boxStroke(activity, 0xFFF0FDF4, 18, 0x3310B981, 1));
        bn.setElevation(UI.dp(activity, 2));

        FrameLayout ib = new FrameLayout(activity);
        ib.setBackground(UI.gradOval(0xFF10B981, 0xFF059669));
        ib.addView(Icons.image(activity, "ic_f_headset", 0xFFFFFFFF, 22),
                new FrameLayout.LayoutParams(UI.dp(activity, 22), UI.dp(activity, 22), Gravity.CENTER));
        bn.addView(ib, new LinearLayout.LayoutParams(UI.dp(activity, 46), UI.dp(activity, 46)));

        LinearLayout tc = new LinearLayout(activity);
        tc.setOrientation(LinearLayout.VERTICAL);
        tc.setPaddingRelative(UI.dp(activity, 12), 0, UI.dp(activity, 8), 0);
        tc.addView(UI.text(activity, "تحتاج مساعدة؟", 14, 0xFF065F46, true));
        tc.addView(UI.text(activity, "فريق الدعم جاهز للرد عليك", 12, 0xFF64748B, true));
        bn.addView(tc, new LinearLayout.LayoutParams(0, -2, 1));

        FrameLayout ar = new FrameLayout(activity);
        ar.setBackground(UI.oval(0x1A10B981));
        DevicesView.ImageViewHolder.add(ar, activity, "ic_chevron_left", 0xFF059669, 18, false);
        bn.addView(ar, new LinearLayout.LayoutParams(UI.dp(activity, 34), UI.dp(activity, 34)));

        bn.setContentDescription("الدعم");
        bn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                activity.showSupport(new Runnable() { @Override public void run() { activity.showPassword(); } });
            }
        });
        UI.press(bn);
        return bn;
    }

    @Override
    public boolean onBack() { activity.backOrProfile(); return true; }

    /**
     * Builds the small icon-and-caption row placed above each password field.
     */
    private View label(String ic, String text) {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.addView(Icons.image(activity, ic, 0xFF4F46E5, 14));
        TextView t = UI.text(activity, text, 12, 0xFF1E293B, true);
        t.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        r.addView(t);
        return r;
    }

    /**
     * Scores the text one point for each of: length of at least 8, an uppercase Latin letter, a
     * digit, and any character that is not a Latin letter or digit. That last test also counts
     * spaces and Arabic letters. An empty string hides the meter and returns before any scoring.
     */
    private void strength(String s) {
        if (s.length() == 0) {
            strTrack.setVisibility(View.GONE);
            strLabel.setVisibility(View.GONE);
            return;
        }
        int sc = 0;
        if (s.length() >= 8) sc++;
        if (s.matches(".*[A-Z].*")) sc++;
        if (s.matches(".*[0-9].*")) sc++;
        if (s.matches(".*[^A-Za-z0-9].*")) sc++;
        // cols and txt are parallel arrays indexed by level 0 to 3, running from red "very weak"
        // to green "strong".
        final int[] cols = {0xFFEF4444, 0xFFF59E0B, 0xFF3B82F6, 0xFF10B981};
        final String[] txt = {"ضعيفة جداً", "مقبولة", "جيدة", "قوية 💪"};
        // Scores 0 and 1 both map to level 0. For example, "abc" scores 0 and gives level 0 at 25
        // percent, while "Passw0rd!" scores 4 (length 9, P, 0, !) and gives level 3 at 100
        // percent.
        final int level = Math.max(1, sc) - 1;
        strTrack.setVisibility(View.VISIBLE);
        strLabel.setVisibility(View.VISIBLE);
        strFill.setBackground(UI.box(activity, cols[level], 4));
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) strFill.getLayoutParams();
        // The fill covers 25, 50, 75 or 100 percent of the track for levels 0 to 3.
        final int pct = (level + 1) * 25;
        // The width is read inside a posted Runnable rather than directly, so a track that was
        // just made visible has a chance to be laid out first instead of reporting 0.
        strTrack.post(new Runnable() {
            @Override
            public void run() {
                // Multiplication comes before the integer division. For example, a 600px track at
                // level 1 gets 600 * 50 / 100 = 300px.
                lp.width = strTrack.getWidth() * pct / 100;
                strFill.setLayoutParams(lp);
            }
        });
        strLabel.setText(txt[level]);
        strLabel.setTextColor(Theme.fg(cols[level]));
    }

    /** يعرض رسالة نجاح أو خطأ في شريط الإشعار. */
    private void say(boolean ok, String msg) {
        // Old children are removed first, so each call replaces the previous message rather than
        // adding to it.
        flash.removeAllViews();
        // ok selects green colours with a check icon; otherwise red colours with a warning icon.
        flash.setBackground(UI.boxStroke(activity, ok ? 0xFFECFDF5 : 0xFFFEF2F2, 12,
                ok ? 0x3310B981 : 0x33EF4444, 1));
        int c = ok ? 0xFF065F46 : 0xFF991B1B;
        flash.addView(Icons.image(activity, ok ? "ic_check" : "ic_warning", c, 16));
        TextView t = UI.text(activity, msg, 13, c, true);
        t.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        flash.addView(t);
        flash.setVisibility(View.VISIBLE);
    }

    /** يرسل طلب تغيير كلمة المرور بعد التحقق من الحقول. */
    private void submit() {
        // Ignores taps while a request is in flight, which also stops the fields being re-read
        // mid-request.
        if (sending) return;
        final String current = currentField.et.getText().toString();
        final String newPassword = newField.et.getText().toString();
        final String confirm = confirmField.et.getText().toString();
        // Empty fields are reported before a mismatch, so a blank confirmation gives the
        // fill-all-fields message and not the mismatch one.
        if (current.length() == 0 || newPassword.length() == 0 || confirm.length() == 0) {
            say(false, "املأ جميع الحقول"); return;
        }
        if (!newPassword.equals(confirm)) {
            say(false, "❌ كلمة المرور الجديدة وتأكيدها غير متطابقين."); return;
        }
        // The flag is set and the button dimmed and relabelled before Bg.go, and each callback
        // restores all three.
        sending = true;
        btn.setText("جارٍ التحديث…"); btn.setAlpha(0.7f);
        Bg.go(activity,
            new Bg.Job<JSONObject>() {
                @Override
                public JSONObject run() throws Exception {
                    // Only the current and new passwords are sent; the confirmation is checked
                    // only on the device, by the equals test above.
                    return Net.postFormJson("/api/n/password",
                            new String[][]{{"current_password", current}, {"new_password", newPassword}});
                }
            },
            new Bg.Ok<JSONObject>() {
                @Override
                public void ok(JSONObject r) {
                    sending = false; btn.setText("تحديث كلمة المرور"); btn.setAlpha(1f);
                    // ShopUI.ok(r) decides success. On success the user sees a toast and goes to
                    // the profile screen; otherwise the server's message, or a fixed fallback when
                    // that key is absent, appears in the strip.
                    if (ShopUI.ok(r)) {
                        activity.toast("✅ تم تحديث كلمة المرور بنجاح!");
                        activity.showProfile();
                    } else {
                        say(false, "❌ " + r.optString("message", "تعذر تحديث كلمة المرور"));
                    }
                }
            },
            new Bg.Fail() {
                @Override
                public void fail(String err) {
                    sending = false; btn.setText("تحديث كلمة المرور"); btn.setAlpha(1f);
                    // The failure text from Bg is shown after the same error prefix used for
                    // server-side rejections.
                    say(false, "❌ " + err);
                }
            });
    }

    /** جلب البريد من GET /api/n/me لعرضه في بطاقة النسخ. */
    private void loadEmail() {
        Bg.go(activity,
            new Bg.Job<JSONObject>() { @Override public JSONObject run() throws Exception { return Net.get("/api/n/me"); } },
            new Bg.Ok<JSONObject>() {
                @Override
                public void ok(JSONObject r) {
                    // A missing user object or email key gives an empty string, and the text
                    // "null" is also treated as missing; both display as the dash.
                    JSONObject u = r.optJSONObject("user");
                    String mail = u != null ? u.optString("email", "") : "";
                    if (mail.length() == 0 || "null".equals(mail)) mail = "—";
                    emailText.setText(mail);
                }
            },
            new Bg.Fail() { @Override public void fail(String e) { emailText.setText("—"); } });
    }

    /** ينسخ البريد الإلكتروني إلى الحافظة. */
    private void copyEmail() {
        String mail = emailText.getText().toString().trim();
        // Blank text and the placeholders "—" and "…" stop here, so a placeholder never reaches
        // the clipboard.
        if (mail.length() == 0 || "—".equals(mail) || "…".equals(mail)) return;
        android.content.ClipboardManager cm = (android.content.ClipboardManager)
                activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(
                android.content.ClipData.newPlainText("email", mail));
        copyToast.setVisibility(View.VISIBLE);
        // Each tap posts its own two-second hide, so after quick repeated taps the label
        // disappears two seconds after the first tap.
        copyToast.postDelayed(new Runnable() { @Override public void run() { copyToast.setVisibility(View.INVISIBLE); } }, 2000);
    }

    /** كرت "منطقة الخطر" — حذف نهائي للحساب. */
    private View dangerCard() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(UI.boxStroke(activity, 0xFFFFFFFF, 20, 0xFFE8ECF8, 1));

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(UI.dp(activity, 18), UI.dp(activity, 16),
                UI.dp(activity, 18), UI.dp(activity, 14));
        FrameLayout ib = new FrameLayout(activity);
        ib.setBackground(UI.box(activity, 0xFFFEF2F2, 13));
        DevicesView.ImageViewHolder.add(ib, activity, "ic_warning", 0xFFEF4444, 20, false);
        head.addView(ib, new LinearLayout.LayoutParams(UI.dp(activity, 44), UI.dp(activity, 44)));
        LinearLayout hc = new LinearLayout(activity);
        hc.setOrientation(LinearLayout.VERTICAL);
        hc.setPaddingRelative(UI.dp(activity, 12), 0, 0, 0);
        hc.addView(UI.text(activity, "منطقة الخطر", 15, 0xFFEF4444, true));
        hc.addView(UI.text(activity, "إجراءات لا يمكن التراجع عنها", 12, 0xFF64748B, true));
        head.addView(hc, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(head);

        View d = new View(activity); d.setBackgroundColor(Theme.bg(0xFFE8ECF8));
        card.addView(d, new LinearLayout.LayoutParams(-1, 1));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UI.dp(activity, 18), UI.dp(activity, 18),
                UI.dp(activity, 18), UI.dp(activity, 18));

        // صندوق التحذير
        LinearLayout warn = new LinearLayout(activity);
        warn.setGravity(Gravity.TOP);
        warn.setPadding(UI.dp(activity, 16), UI.dp(activity, 14),
                UI.dp(activity, 16), UI.dp(activity, 14));
        warn.setBackground(UI.boxStroke(activity, 0xFFFFFBEB, 12, 0x40F59E0B, 1));
        warn.addView(UI.text(activity, "⚠️", 16, 0xFF92400E, false));
        TextView wt = UI.text(activity, "إذا لم تعد تملك إمكانية الوصول إلى بريدك الإلكتروني، يمكنك حذف حسابك نهائيًا مع جميع بياناتك. بعد ذلك يمكنك إعادة التسجيل بنفس رقم الهاتف.\n\n📱 قريباً سيتم دعم إعادة التعيين عبر رقم الهاتف.", 13, 0xFF92400E, true);
        wt.setLineSpacing(0, 1.3f); wt.setPaddingRelative(UI.dp(activity, 10), 0, 0, 0);
        warn.addView(wt, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(warn, UI.lp(activity, -1, -2, 0, 14));

        // زر حذف الحساب
        LinearLayout del = new LinearLayout(activity);
        del.setGravity(Gravity.CENTER);
        del.setPadding(UI.dp(activity, 12), UI.dp(activity, 12),
                UI.dp(activity, 12), UI.dp(activity, 12));
        del.setBackground(UI.boxStroke(activity, 0x00000000, 12, 0x4DEF4444, 1));
        del.addView(Icons.image(activity, "ic_trash", 0xFFEF4444, 16));
        TextView dt = UI.text(activity, "حذف حسابي نهائيًا", 14, 0xFFEF4444, true);
        dt.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        del.addView(dt);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // passwordSheet is given a title, a question and a confirm label; its PwJob posts
                // the typed password to delete_account, and its PwDone receives the resulting
                // JSON.
                DevicesView.passwordSheet(activity, "حذف الحساب نهائيًا",
                        "هل أنت متأكد؟ سيُحذف حسابك وجميع بياناتك ولا يمكنك التراجع.",
                        "نعم، احذف حسابي", new DevicesView.PwJob() {
                    @Override
                    public JSONObject run(String pw) throws Exception {
                        return Net.postFormJson("/api/n/delete_account", new String[][]{{"password", pw}});
                    }
                }, new DevicesView.PwDone() {
                    @Override
                    public void done(JSONObject r) {
                        // After the toast, the account is removed from the saved list while Me.id
                        // is read, and logout follows.
                        activity.toast("🗑️ تم حذف حسابك وكل بياناتك بنجاح.");
                        // The deleted account is no longer offered for quick login.
                        SavedAccounts.remove(activity, Me.id);
                        activity.logout();
                    }
                });
            }
        });
        UI.press(del);
        body.addView(del, new LinearLayout.LayoutParams(-1, -2));

        card.addView(body);
        return card;
    }
}
