/*
 * Builds the sign-in screen: a form card with phone, password and a hidden admin-key field, and a
 * quick-login card that takes the form's place whenever SavedAccounts lists any entries. The login
 * button, the keyboard Done action and a tap on a saved account all end in submit, which checks
 * the fields and runs a Bg job. That job may ask /check-admin-login first, then posts /login and
 * reads /api/n/me. On success the user is recorded in Me, and the screen either calls showHome or
 * offers to save the login. On failure it restores the form and shows the message. The busy,
 * savedMode and askKey flags carry state from the tap through the job to its callbacks.
 */
package com.elnobex.store;

import android.graphics.Color;
import android.text.InputType;
import android.util.DisplayMetrics;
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

import org.json.JSONObject;

public final class AuthView extends LinearLayout {

    private final MainActivity activity;
    /**
     * Set by setBusy(true) in submit and cleared only by setBusy(false) in the two error paths;
     * submit and loginSaved return at once while it is true, so repeated taps cannot start a
     * second request.
     */
    private boolean busy;
    /**
     * Written inside the Bg.Job and read in the Bg.Fail callback; volatile makes the write visible
     * even if run and fail execute on different threads.
     */
    private volatile boolean askKey;
    /**
     * Marks a login started from the quick-login card, so the error paths know to swap back to the
     * form card, where the error box lives. It is reset by refreshSaved and by each error path.
     */
    private boolean savedMode;
    private final UI.Field phone, pass, adminKey;
    private final LinearLayout btn, errorBox, adminBox;
    private final TextView errorText;
    private final View btnIcon;
    private final ProgressBar spinner;
    /**
     * Only one of card and savedCard is visible at a time; refreshSaved and showForm flip them.
     */
    private LinearLayout card, savedCard, savedList;
    private android.widget.TextView backSaved;

    AuthView(final MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setBackgroundColor(Theme.bg(UI.BG));

        // The 56dp header is fixed; the scroll view below takes height 0 with weight 1, so it
        // fills whatever height is left.
        addView(header(), UI.lp(activity, -1, 56));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        addView(scroll, new LayoutParams(-1, 0, 1));

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(UI.dp(activity, 14), UI.dp(activity, 24),
                UI.dp(activity, 14), UI.dp(activity, 8));
        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));
        // This empty weighted spacer and the one added after the cards share the spare height
        // equally, so the cards stay vertically centred when the content is shorter than the
        // fill-viewport scroll area.
        col.addView(new android.view.View(activity), new LayoutParams(1, 0, 1));

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Screen width minus the column's 14dp side padding on each side, capped at 420dp; on a
        // 360dp-wide phone this gives 332dp, and on a tablet it stays at 420dp.
        int cardW = Math.min(dm.widthPixels - UI.dp(activity, 28), UI.dp(activity, 420));
        card = new LinearLayout(activity);
        card.setOrientation(VERTICAL);
        card.setPadding(UI.dp(activity, 28), UI.dp(activity, 28),
                UI.dp(activity, 28), UI.dp(activity, 24));
        card.setBackground(UI.boxStroke(activity, UI.SURFACE, 22));
        card.setElevation(UI.dp(activity, 2));

        // بطاقة "الحسابات المحفوظة" — تحلّ محل الفورم عند وجود حسابات
        savedCard = new LinearLayout(activity);
        savedCard.setOrientation(VERTICAL);
        savedCard.setPadding(UI.dp(activity, 22), UI.dp(activity, 26),
                UI.dp(activity, 22), UI.dp(activity, 20));
        savedCard.setBackground(UI.boxStroke(activity, UI.SURFACE, 22));
        savedCard.setElevation(UI.dp(activity, 2));
        // savedCard is added above the form card in the same column; visibility decides which one
        // shows, so their order only matters if both were ever visible.
        col.addView(savedCard, new LayoutParams(cardW, -2));

        col.addView(card, new LayoutParams(cardW, -2));

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.logo);
        LinearLayout.LayoutParams lp = UI.lp(activity, 84, 84, 0, 8);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(logo, lp);

        TextView title = UI.brandText(activity, 28, UI.ACCENT);
        title.setGravity(Gravity.CENTER);
        card.addView(title, UI.lp(activity, -1, -2, 0, 6));

        LinearLayout subRow = new LinearLayout(activity);
        subRow.setOrientation(HORIZONTAL);
        subRow.setGravity(Gravity.CENTER);
        subRow.addView(Icons.image(activity, "ic_lock", UI.ACCENT, 14));
        TextView sub = UI.text(activity, R.string.auth_sub, 13, UI.DIM, true);
        sub.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        subRow.addView(sub);
        card.addView(subRow, UI.lp(activity, -1, -2, 0, 22));

        View divider = new View(activity);
        divider.setBackgroundColor(Theme.bg(UI.LINE));
        LayoutParams dividerLp = new LayoutParams(-1, 1);
        // The negative margins cancel the card's 28dp side padding, so this divider runs from edge
        // to edge of the card.
        dividerLp.setMargins(-UI.dp(activity, 28), 0, -UI.dp(activity, 28), UI.dp(activity, 22));
        card.addView(divider, dividerLp);

        errorBox = new LinearLayout(activity);
        errorBox.setOrientation(HORIZONTAL);
        errorBox.setGravity(Gravity.CENTER_VERTICAL);
        errorBox.setPadding(UI.dp(activity, 14), UI.dp(activity, 11),
                UI.dp(activity, 14), UI.dp(activity, 11));
        errorBox.setBackground(UI.boxStroke(activity, 0xFFFEF2F2, 10, 0xFFFECACA, 1));
        errorBox.addView(Icons.image(activity, "ic_error", 0xFFDC2626, 18));
        // Starts empty, and the box stays GONE until showError fills and reveals it.
        errorText = UI.text(activity, "", 13, 0xFFDC2626, true);
        errorText.setPaddingRelative(UI.dp(activity, 8), 0, 0, 0);
        errorBox.addView(errorText, new LayoutParams(0, -2, 1));
        errorBox.setVisibility(GONE);
        card.addView(errorBox, UI.lp(activity, -1, -2, 0, 16));

        phone = new UI.Field(activity, "ic_phone", R.string.lbl_phone, R.string.hint_phone,
                InputType.TYPE_CLASS_PHONE);
        card.addView(phone, UI.lp(activity, -1, -2, 0, 16));

        pass = new UI.Field(activity, "ic_lock", R.string.lbl_pass, R.string.hint_pass,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(pass, UI.lp(activity, -1, -2, 0, 0));

        TextView forgot = UI.text(activity, R.string.forgot, 12, UI.DIM, true);
        forgot.setPadding(0, UI.dp(activity, 8), 0, UI.dp(activity, 8));
        forgot.setGravity(Gravity.END);
        forgot.setOnClickListener(new View.OnClickListener() {
            // The reset page is on the site, not an in-app screen: opened in the browser.
            @Override public void onClick(View v) {
                // Any exception from startActivity, for example when no app handles the VIEW
                // intent, is turned into a toast instead of crashing the screen.
                try { activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse(Net.BASE + "/forgot_password"))); }
                catch (Exception e) { activity.toast(activity.getString(R.string.open_fail)); }
            }
        });
        card.addView(forgot, UI.lp(activity, -1, -2, 0, 8));

        // submit reads this box's visibility as keyShown, so revealing it in the error path
        // switches the next attempt to the admin-key login.
        adminBox = new LinearLayout(activity);        // يظهر عند طلب مفتاح الأدمن
        adminBox.setOrientation(VERTICAL);
        adminBox.setPadding(UI.dp(activity, 16), UI.dp(activity, 14),
                UI.dp(activity, 16), UI.dp(activity, 14));
        adminBox.setBackground(UI.boxStroke(activity, 0xFFFFFBEB, 10, 0xFFFDE68A, 2));
        LinearLayout aRow = new LinearLayout(activity);
        aRow.setOrientation(HORIZONTAL);
        aRow.setGravity(Gravity.CENTER_VERTICAL);
        aRow.addView(Icons.image(activity, "ic_shield", 0xFFB45309, 14));
        TextView aTxt = UI.text(activity, R.string.lbl_admin_key, 12, UI.TEXT, true);
        aTxt.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        aRow.addView(aTxt);
        adminBox.addView(aRow, UI.lp(activity, -1, -2, 0, 8));
        adminKey = new UI.Field(activity, "ic_shield", 0, R.string.hint_admin_key,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        adminBox.addView(adminKey, UI.lp(activity, -1, -2));
        adminBox.setVisibility(GONE);
        card.addView(adminBox, UI.lp(activity, -1, -2, 0, 16));

        btn = UI.primary(activity, "ic_login", activity.getString(R.string.btn_login));
        btn.setMinimumHeight(UI.dp(activity, 50));
        // The icon must be captured before the spinner is inserted at index 0; after that
        // insertion, getChildAt(0) would return the spinner.
        btnIcon = btn.getChildAt(0);
        spinner = new ProgressBar(activity);
        spinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xFFFFFFFF));
        spinner.setVisibility(GONE);
        // The spinner takes the icon's slot at the front of the button; setBusy shows one and
        // hides the other.
        btn.addView(spinner, 0, UI.lp(activity, 20, 20));
        btn.setElevation(UI.dp(activity, 3));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submit(); }
        });
        card.addView(btn, UI.lp(activity, -1, -2, 6, 0));

        TextView.OnEditorActionListener go = new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int code, KeyEvent e) {
                // Only the Done action submits; returning false for other actions leaves them to
                // the default editor handling.
                if (code == EditorInfo.IME_ACTION_DONE) { submit(); return true; }
                return false;
            }
        };
        // Done is set on both the password and admin-key fields, and both share the same listener,
        // so either field can submit from the keyboard.
        pass.et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pass.et.setOnEditorActionListener(go);
        adminKey.et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        adminKey.et.setOnEditorActionListener(go);

        View sep = new View(activity);
        sep.setBackgroundColor(Theme.bg(UI.LINE));
        card.addView(sep, UI.lp(activity, -1, 1, 20, 0));

        LinearLayout regRow = new LinearLayout(activity);
        regRow.setOrientation(HORIZONTAL);
        regRow.setGravity(Gravity.CENTER);
        regRow.addView(UI.text(activity, R.string.no_account, 13, UI.DIM, true));
        TextView regLink = UI.text(activity, R.string.create_account, 13, UI.ACCENT, true);
        regLink.setPaddingRelative(UI.dp(activity, 4), 0, 0, 0);
        regRow.addView(regLink);
        regRow.setPadding(0, UI.dp(activity, 4), 0, UI.dp(activity, 4));
        regRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { activity.showRegister(); }
        });
        card.addView(regRow, UI.lp(activity, -1, -2, 18, 6));

        LinearLayout guestRow = new LinearLayout(activity);
        guestRow.setOrientation(HORIZONTAL);
        guestRow.setGravity(Gravity.CENTER);
        guestRow.addView(Icons.image(activity, "ic_search", UI.ACCENT, 14));
        TextView guestLink = UI.text(activity, R.string.search_guest, 13, UI.ACCENT, true);
        guestLink.setPaddingRelative(UI.dp(activity, 6), 0, 0, 0);
        guestRow.addView(guestLink);
        guestRow.setPadding(0, UI.dp(activity, 4), 0, UI.dp(activity, 4));
        guestRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { activity.showMarket(); }
        });
        card.addView(guestRow, UI.lp(activity, -1, -2, 6, 0));

        // Appears on the form card only while saved accounts exist. Tapping it rebuilds the
        // quick-login card, which hides the form again.
        backSaved = UI.text(activity, "↩ الحسابات المحفوظة", 13, UI.ACCENT, true);
        backSaved.setGravity(Gravity.CENTER);
        backSaved.setPadding(0, UI.dp(activity, 8), 0, UI.dp(activity, 4));
        backSaved.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { refreshSaved(); }
        });
        card.addView(backSaved, UI.lp(activity, -1, -2, 8, 0));

        // Must run after card, savedCard and backSaved are all created, because it sets the
        // visibility of all three.
        refreshSaved();         // الافتراضي: الحسابات المحفوظة إن وُجدت، وإلا الفورم

        col.addView(new android.view.View(activity), new LayoutParams(1, 0, 1));
        Zex.Footer footer = Zex.footer(activity, Color.TRANSPARENT);
        col.addView(footer, UI.lp(activity, -2, -2, 12, 0));
        footer.play(400L);
    }

    /**
     * Gradient bar holding the brand title at the start, the header text in the centre and a round
     * add-person button at the end. FrameLayout gravity positions each one. The button opens
     * registration from either card.
     */
    private View header() {
        FrameLayout bar = new FrameLayout(activity);
        bar.setBackground(UI.grad(activity, UI.ACCENT, UI.ACCENT2, 0));
        bar.setPadding(UI.dp(activity, 16), 0, UI.dp(activity, 16), 0);
        bar.setElevation(UI.dp(activity, 4));

        TextView title = UI.brandText(activity, 20, 0xFFFFFFFF);
        bar.addView(title, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));

        TextView sub = UI.text(activity, R.string.auth_header, 15, 0xE6FFFFFF, true);
        bar.addView(sub, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        // تسجيل جديد متاح دائماً حتى من شاشة الحسابات المحفوظة (التي تحلّ محل الفورم)
        FrameLayout add = new FrameLayout(activity);
        UI.tap(add, UI.oval(0x26FFFFFF), UI.oval(0xFF000000));
        add.addView(Icons.image(activity, "ic_person_add", 0xFFFFFFFF, 18),
                new FrameLayout.LayoutParams(UI.dp(activity, 18),
                        UI.dp(activity, 18), Gravity.CENTER));
        add.setContentDescription(activity.getString(R.string.create_account));
        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { activity.showRegister(); }
        });
        bar.addView(add, new FrameLayout.LayoutParams(UI.dp(activity, 34),
                UI.dp(activity, 34), Gravity.END | Gravity.CENTER_VERTICAL));
        return bar;
    }

    /**
     * Replaces any earlier message; the box is hidden again only when a submit passes validation.
     */
    private void showError(String s) {
        errorText.setText(s);
        errorBox.setVisibility(VISIBLE);
    }

    /** إظهار الفورم (تسجيل جديد). */
    private void showForm() {
        savedCard.setVisibility(GONE);
        card.setVisibility(VISIBLE);
        // زر الرجوع للحسابات المحفوظة يظهر فقط عند وجود حسابات محفوظة
        backSaved.setVisibility(SavedAccounts.list(activity).length() > 0 ? VISIBLE : GONE);
    }

    /** إعادة بناء بطاقة «الحسابات المحفوظة». فارغة ← يبقى الفورم. */
    private void refreshSaved() {
        // Clears any quick-login marking and the dimmed look from an earlier attempt before the
        // rebuild.
        savedMode = false;
        savedCard.setAlpha(1f);
        final org.json.JSONArray arr = SavedAccounts.list(activity);
        // The card is emptied first so that repeated calls, such as after a removal or from
        // backSaved, do not stack duplicate rows.
        savedCard.removeAllViews();
        // With no entries, the form is the only card shown and the link back has nothing to return
        // to.
        if (arr.length() == 0) {
            savedCard.setVisibility(GONE); card.setVisibility(VISIBLE);
            backSaved.setVisibility(GONE); return;
        }
        savedCard.setVisibility(VISIBLE); card.setVisibility(GONE);

        ImageView lg = new ImageView(activity);
        lg.setImageResource(R.drawable.logo);
        LinearLayout.LayoutParams lp = UI.lp(activity, 64, 64, 0, 6);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        savedCard.addView(lg, lp);
        TextView t = UI.text(activity, "الدخول السريع", 20, UI.TEXT, true);
        t.setGravity(Gravity.CENTER);
        savedCard.addView(t, UI.lp(activity, -1, -2, 0, 4));
        TextView sub = UI.text(activity,
                "اختر حسابك للدخول مباشرة بدون كتابة كلمة المرور", 12, UI.DIM, true);
        sub.setGravity(Gravity.CENTER);
        savedCard.addView(sub, UI.lp(activity, -1, -2, 0, 16));

        // One row per saved entry, showing avatar, name and phone. Tapping the row starts a quick
        // login; the close button asks before removing the entry.
        for (int i = 0; i < arr.length(); i++) {
            final org.json.JSONObject account = arr.optJSONObject(i);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UI.dp(activity, 12), UI.dp(activity, 10),
                    UI.dp(activity, 6), UI.dp(activity, 10));
            row.setBackground(UI.boxStroke(activity, UI.BG, 14, UI.LINE, 1));

            row.addView(ChatsView.avatar(activity, account.optString("image"), 46));
            LinearLayout info = new LinearLayout(activity);
            info.setOrientation(VERTICAL);
            info.setPaddingRelative(UI.dp(activity, 12), 0, UI.dp(activity, 6), 0);
            info.addView(UI.start(UI.text(activity, account.optString("name"), 15,
                    UI.TEXT, true)), new LayoutParams(-1, -2));
            info.addView(UI.start(UI.text(activity, account.optString("phone"), 12,
                    UI.DIM, false)), new LayoutParams(-1, -2));
            row.addView(info, new LayoutParams(0, -2, 1));

            FrameLayout rem = UI.roundIcon(activity, "ic_close", 0, UI.DIM);
            rem.setContentDescription("إزالة " + account.optString("name"));
            rem.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ShopUI.confirm(activity,
                            "إزالة حساب «" + account.optString("name") + "» من هذا الهاتف؟",
                            "إزالة", new Runnable() {
                        @Override public void run() {
                            // The entry is removed by its id and the card is rebuilt; if it was
                            // the last entry, refreshSaved falls back to the form.
                            SavedAccounts.remove(activity, account.optLong("id")); refreshSaved();
                        }
                    });
                }
            });
            row.addView(rem, UI.lp(activity, 40, 40));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { loginSaved(account); }
            });
            UI.press(row);
            savedCard.addView(row, UI.lp(activity, -1, -2, 0, 10));
        }

        TextView other = UI.text(activity, "＋ دخول بحساب آخر", 14, UI.ACCENT, true);
        other.setGravity(Gravity.CENTER);
        other.setPadding(0, UI.dp(activity, 12), 0, UI.dp(activity, 4));
        other.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clears phone and password so values filled in by an earlier quick login are not
                // left on the form.
                phone.et.setText(""); pass.et.setText(""); showForm();
            }
        });
        savedCard.addView(other);
    }

    /** دخول سريع بحساب محفوظ بدون كتابة كلمة المرور. */
    private void loginSaved(org.json.JSONObject account) {
        if (busy) return;
        // A null result means no password is stored for this entry, so the form is shown instead
        // of submitting.
        String pw = SavedAccounts.password(account);
        // Phone is filled in both branches, so the fallback form already has it and only the
        // password is missing.
        phone.et.setText(account.optString("phone"));
        if (pw == null) {            // لا كلمة مرور محفوظة ← يكتبها المستخدم
            pass.et.setText("");
            showForm();
            showError("أدخل كلمة المرور لهذا الحساب");
            return;
        }
        pass.et.setText(pw);
        savedMode = true;      // فشل الدخول بحساب محفوظ ← يُعرض الفورم مع الخطأ
        // Dimming stands in for progress on the quick-login card; every error path restores alpha
        // to 1.
        savedCard.setAlpha(0.5f);
        // submit reads the text fields, which is why the phone and password are placed in them
        // first.
        submit();
    }

    /** حوار «حفظ معلومات تسجيل الدخول؟» بعد دخول ناجح (للحسابات الجديدة فقط). */
    private void offerSave(final long uid, final String name, final String image,
                           final String ph, final String pw) {
        // The dialog cannot be cancelled, so the user must pick yes or no; both choices dismiss it
        // and call showHome, and only yes saves.
        final android.app.Dialog d = new android.app.Dialog(activity);
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        d.setCancelable(false);

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setBackground(UI.box(activity, 0xFFFFFFFF, 22));
        box.setPadding(UI.dp(activity, 22), UI.dp(activity, 24),
                UI.dp(activity, 22), UI.dp(activity, 18));

        box.addView(ChatsView.avatar(activity, image, 64),
                UI.lp(activity, 64, 64, 0, 12));

        TextView t = UI.text(activity, "حفظ معلومات تسجيل الدخول؟", 17, UI.TEXT, true);
        t.setGravity(Gravity.CENTER);
        box.addView(t, UI.lp(activity, -1, -2, 0, 8));

        TextView m = UI.text(activity,
                "سنتذكّر حسابك «" + name + "» على هذا الهاتف لتدخل مباشرة في المرات القادمة بضغطة واحدة.",
                13, UI.DIM, false);
        m.setGravity(Gravity.CENTER);
        m.setLineSpacing(UI.dp(activity, 2), 1f);
        box.addView(m, UI.lp(activity, -1, -2, 0, 18));

        LinearLayout actions = new LinearLayout(activity);
        TextView no = UI.text(activity, "لا", 15, UI.TEXT, true);
        no.setGravity(Gravity.CENTER);
        no.setBackground(UI.box(activity, 0xFFF1F5F9, 14));
        no.setPadding(0, UI.dp(activity, 13), 0, UI.dp(activity, 13));
        no.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); activity.showHome(); }
        });
        TextView yes = UI.text(activity, "نعم", 15, 0xFFFFFFFF, true);
        yes.setGravity(Gravity.CENTER);
        yes.setBackground(UI.box(activity, UI.ACCENT, 14));
        yes.setPadding(0, UI.dp(activity, 13), 0, UI.dp(activity, 13));
        yes.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                SavedAccounts.save(activity, uid, name, image, ph, pw);
                d.dismiss(); activity.showHome();
            }
        });
        // Yes is added first and no after it with a 10dp start margin; equal weights split the row
        // in half.
        actions.addView(yes, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(0, -2, 1);
        nl.setMarginStart(UI.dp(activity, 10));
        actions.addView(no, nl);
        box.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        d.setContentView(box);
        // A transparent window background lets the rounded box show its corners. The width is 88%
        // of the screen, so 1080px gives (int) 950.4 = 950px.
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            d.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88f), -2);
        }
        d.show();
    }

    /**
     * Dims the button and swaps its icon for the spinner while busy; clicks are blocked by the
     * busy checks, not by disabling the view.
     */
    private void setBusy(boolean b) {
        busy = b;
        btn.setAlpha(b ? 0.6f : 1f);
        spinner.setVisibility(b ? VISIBLE : GONE);
        btnIcon.setVisibility(b ? GONE : VISIBLE);
    }

    private void submit() {
        if (busy) return;
        // Phone is trimmed but the password is not, so spaces in a password are sent as typed.
        final String ph = phone.et.getText().toString().trim();
        final String pw = pass.et.getText().toString();
        // keyShown and key are captured on this thread before the job starts; the job and
        // callbacks use these finals and not the live views.
        final boolean keyShown = adminBox.getVisibility() == VISIBLE;
        final String key = adminKey.et.getText().toString();
        // Any empty required field stops here with err_empty and no request; the admin key counts
        // only while its box is shown, e.g. a visible box with an empty key fails.
        if (ph.length() == 0 || pw.length() == 0 || (keyShown && key.length() == 0)) {
            showError(activity.getString(R.string.err_empty));
            return;
        }
        errorBox.setVisibility(GONE);
        // Reset before each attempt so a flag left from an earlier admin prompt cannot reopen the
        // box after an unrelated failure.
        askKey = false;
        setBusy(true);

        Bg.go(activity, new Bg.Job<JSONObject>() {
            @Override public JSONObject run() throws Exception {
                Me.clear();     // دخول جديد = جلسة جديدة
                // The admin pre-check runs only while the key box is hidden. Any exception from it
                // is swallowed and treated as not admin, so the normal login continues.
                if (!keyShown) {
                    boolean isAdmin = false;
                    try {
                        JSONObject cr = Net.postJson("/check-admin-login",
                                new JSONObject().put("phone", ph).put("password", pw));
                        isAdmin = cr.optBoolean("is_admin", false);
                    } catch (Exception ignore) { }
                    if (isAdmin) {
                        // askKey is set before throwing, so the fail callback reveals the key box.
                        // The next submit then sees keyShown, sends admin_key and skips this
                        // check.
                        askKey = true;
                        throw new Bg.Msg(activity.getString(R.string.err_admin_need));
                    }
                }
                // Only status 429 is checked here; whether the login actually worked is decided by
                // the /api/n/me request that follows.
                if (Net.postForm("/login", keyShown
                        ? new String[][]{{"phone", ph}, {"password", pw}, {"admin_key", key}}
                        : new String[][]{{"phone", ph}, {"password", pw}}).code == 429) {
                    throw new Bg.Msg(activity.getString(R.string.err_rate));
                }
                JSONObject me = Net.getOrNull("/api/n/me");
                // A null result from getOrNull becomes err_login through the Bg.Msg failure path.
                if (me == null) throw new Bg.Msg(activity.getString(R.string.err_login));
                return me;
            }
        }, new Bg.Ok<JSONObject>() {
            @Override public void ok(JSONObject me) {
                JSONObject u = me.optJSONObject("user");
                // A reply without a user object is handled like a failure: the button and card are
                // restored, the form is shown for a quick login, and a generic error appears.
                if (u == null) {
                    setBusy(false);
                    savedCard.setAlpha(1f);
                    if (savedMode) { savedMode = false; showForm(); }
                    showError(activity.getString(R.string.err_generic));
                    return;
                }
                long uid = u.optLong("id", 0L);
                Me.setUser(uid, u.optString("name", ""), u.optString("role", "user"));
                // Admin logins, whether by key or by role, and devices where SavedAccounts is not
                // available skip saving entirely and go straight home.
                boolean adminFlow = keyShown || "admin".equals(u.optString("role", "user"));
                if (adminFlow || !SavedAccounts.available()) {
                    activity.showHome();
                } else if (SavedAccounts.has(activity, uid)) {   // حساب محفوظ ← حدّثه بصمت
                    SavedAccounts.save(activity, uid, u.optString("name", ""),
                            u.optString("image", ""), ph, pw);
                    activity.showHome();
                } else {                                          // حساب جديد ← اسأل
                    offerSave(uid, u.optString("name", ""), u.optString("image", ""), ph, pw);
                }
            }
        }, new Bg.Fail() {
            @Override public void fail(String message) {
                setBusy(false);
                savedCard.setAlpha(1f);
                // The form must be shown before showError, because the error box sits on the form
                // card and would stay hidden behind the quick-login card.
                if (savedMode) { savedMode = false; showForm(); }   // اعرض الفورم
                // Reveals the key field only when the job flagged an admin account, and moves
                // focus there so the key can be typed at once.
                if (askKey) { adminBox.setVisibility(VISIBLE); adminKey.et.requestFocus(); }
                showError(message);
            }
        });
    }
}
