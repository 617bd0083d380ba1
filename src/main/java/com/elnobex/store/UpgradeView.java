/*
 * Builds the account-upgrade screen as a vertical scroll: a top bar with a help button, a gradient
 * header, a status box, four option rows and a back link. The status box is filled by loadStatus,
 * which runs once when the screen is built and again after an upgrade code is accepted. Each rerun
 * clears the box before showing the new badge. The code sheet shares the busy flag with the view,
 * so only one code request runs at a time. Back and return navigation both go through
 * MainActivity, and origin() lets child screens come back here.
 */
package com.elnobex.store;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Upgrade options screen, shown as a Screen + Origin. It links out to the Baridimob upgrade
 * section, ad-watch, support and an upgrade-code sheet, and shows the current upgrade
 * status. Network calls run through {@link Bg}. Back returns via MainActivity.backUpgrade().
 */
public final class UpgradeView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {

    /**
     * INK colours headings and SOFT colours secondary text and the back link.
     */
    private static final int INK = 0xFF0F172A;
    private static final int SOFT = 0xFF64748B;

    private final MainActivity activity;
    private final LinearLayout statusBox;
    /**
     * Set when a code request starts and cleared in both its success and failure callbacks.
     * Because it lives on the view and not on the sheet, a second sheet opened during a request
     * also cannot submit.
     */
    private boolean busy;

    public UpgradeView(final MainActivity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Theme.bg(0xFFF1F5F9));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, here and in the other layout params below.
        addView(root, new LayoutParams(-1, -1));

        // top bar + help
        root.addView(ShopUI.topBar(activity, "ترقية حسابك",
                new Runnable() { @Override public void run() { onBack(); } },
                UpgradeUi.helpButton(activity, new Runnable() {
                    @Override public void run() { UpgradeUi.showBenefitsHelp(activity); }
                })), new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(UI.dp(activity, 14), UI.dp(activity, 14),
                UI.dp(activity, 14), UI.dp(activity, 30));
        scroll.addView(content, new LayoutParams(-1, -2));
        // Zero height with weight 1 makes the scroll view take all the height left under the top
        // bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // head banner
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setGravity(Gravity.CENTER);
        head.setBackground(UI.grad(activity, 0xFFF59E0B, 0xFFEA580C, 20));
        head.setPadding(UI.dp(activity, 18), UI.dp(activity, 22),
                UI.dp(activity, 18), UI.dp(activity, 20));
        FrameLayout crown = new FrameLayout(activity);
        crown.setBackground(UI.oval(0x33FFFFFF));
        crown.addView(Icons.image(activity, "ic_crown", 0xFFFFFFFF, 32),
                new LayoutParams(UI.dp(activity, 32), UI.dp(activity, 32), Gravity.CENTER));
        head.addView(crown, UI.lp(activity, 64, 64, 0, 10));
        TextView t1 = UI.text(activity, "ترقية حسابك", 19, 0xFFFFFFFF, true);
        t1.setGravity(Gravity.CENTER);
        head.addView(t1);
        TextView t2 = UI.text(activity, "اختر الطريقة الأنسب لك لتفعيل الحساب المميز", 12, 0xE6FFFFFF, false);
        t2.setGravity(Gravity.CENTER);
        head.addView(t2, UI.lp(activity, -1, -2, 6, 0));
        content.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // status box (filled from /api/n/upgrade/info)
        statusBox = new LinearLayout(activity);
        statusBox.setOrientation(LinearLayout.VERTICAL);
        content.addView(statusBox, UI.lp(activity, -1, -2, 10, 0));

        // options
        content.addView(UI.text(activity, "طرق الترقية", 15, INK, true),
                UI.lp(activity, -2, -2, 14, 10));
        content.addView(UpgradeUi.option(activity, "@logo_baridimob", 0xFF1E40AF, 0xFFEFF6FF,
                "الترقية بواسطة بريدي موب",
                "من 500 دج للشهر — حوّل المبلغ وأرسل الوصل",
                new View.OnClickListener() {
                    @Override public void onClick(View v) { activity.openSection("baridi_upgrade"); }
                }), UI.lp(activity, -1, -2, 0, 8));
        content.addView(UpgradeUi.option(activity, "ic_videocam", 0xFFD97706, 0xFFFFFBEB,
                "مشاهدة إعلان للحصول على ترقية مؤقتة", "يوم ترقية مجانًا مرة كل أسبوع",
                new View.OnClickListener() {
                    // The ad page is on the site (an outside service), not in the app, which claims
                    // its own host: a browser opens it.
                    @Override public void onClick(View v) {
                        // The ad page URL is built from Net.BASE plus the fixed "/watch-ad" path.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Net.BASE + "/watch-ad"));
                        // The selector makes Android pick an app in the browser category, while
                        // the intent's data still carries the ad URL.
                        i.setSelector(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER));
                        // If no browser can take the intent, ActivityNotFoundException is caught
                        // and an "open failed" toast is shown, so there is no crash.
                        try { activity.startActivity(i); }
                        catch (ActivityNotFoundException e) { activity.toast(activity.getString(R.string.open_fail)); }
                    }
                }), UI.lp(activity, -1, -2, 0, 8));
        content.addView(UpgradeUi.option(activity, "ic_f_headset", 0xFF059669, 0xFFECFDF5,
                "الاتصال بفريق الدعم", "تواصل مع أحد الأعضاء للمساعدة أو الترقية",
                new View.OnClickListener() {
                    // origin() is passed so the support screen can reopen this upgrade screen with
                    // its original back target.
                    @Override public void onClick(View v) { activity.showSupport(origin()); }
                }), UI.lp(activity, -1, -2, 0, 8));
        content.addView(UpgradeUi.option(activity, "ic_key", 0xFF7C3AED, 0xFFF5F3FF,
                "هل لديك كود؟", "فعّل ترقيتك بكود ترقية صالح",
                new View.OnClickListener() {
                    @Override public void onClick(View v) { codeSheet(); }
                }), UI.lp(activity, -1, -2, 0, 8));

        TextView back = UI.text(activity, "رجوع", 12, SOFT, true);
        back.setGravity(Gravity.CENTER);
        back.setPadding(0, UI.dp(activity, 14), 0, UI.dp(activity, 14));
        back.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { onBack(); } });
        content.addView(back, UI.lp(activity, -1, -2, 6, 0));

        // Called last, after statusBox exists, because the success callback writes into statusBox.
        loadStatus();
    }

    /** Load /api/n/upgrade/info off the main thread and render the status badge. */
    private void loadStatus() {
        Bg.go(activity,
                new Bg.Job<JSONObject>() {
                    @Override public JSONObject run() throws Exception { return Net.get("/api/n/upgrade/info"); }
                },
                new Bg.Ok<JSONObject>() {
                    @Override public void ok(JSONObject ui) {
                        // Clearing first makes a reload replace the old badge instead of adding a
                        // second one. The clear happens even when the response is not ok, so a
                        // non-ok reply removes the badge.
                        statusBox.removeAllViews();
                        if (!ShopUI.ok(ui)) return;
                        JSONObject up = ui.optJSONObject("upgrade");
                        if (up == null) return;
                        // A missing status defaults to "none". Only "active" and "pending" produce
                        // a badge, and every other value returns with the box left empty.
                        String status = up.optString("status", "none");
                        String msg; int fg, bg, stroke;
                        if ("active".equals(status)) {
                            // days_left is read as a double and cast, which truncates: 2.9 becomes
                            // 2, and a missing value gives 0.
                            int d = (int) up.optDouble("days_left", 0);
                            msg = "✅ ترقيتك سارية: " + d + " يوم متبقٍّ";
                            fg = 0xFF065F46; bg = 0xFFD1FAE5; stroke = 0xFFA7F3D0;
                        } else if ("pending".equals(status)) {
                            msg = "⏳ طلب الترقية قيد المراجعة";
                            fg = 0xFF92400E; bg = 0xFFFEF3C7; stroke = 0xFFFDE68A;
                        } else {
                            return;
                        }
                        TextView s = UI.text(activity, msg, 13, fg, true);
                        s.setGravity(Gravity.CENTER);
                        s.setBackground(UI.boxStroke(activity, bg, 12, stroke, 1));
                        s.setPadding(UI.dp(activity, 12), UI.dp(activity, 10),
                                UI.dp(activity, 12), UI.dp(activity, 10));
                        // Only the pending badge can be tapped. It opens the pending-upgrades list
                        // with this screen as the place to return to.
                        if ("pending".equals(status)) {
                            s.setOnClickListener(new OnClickListener() {
                                @Override public void onClick(View v) {
                                    activity.showPendingUpgrades(origin());
                                }
                            });
                            UI.press(s);
                        }
                        statusBox.addView(s, new LinearLayout.LayoutParams(-1, -2));
                    }
                },
                new Bg.Fail() { @Override public void fail(String e) { /* silent */ } });
    }

    /** Upgrade-code sheet: input + activate, network on a background thread. */
    private void codeSheet() {
        final LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.addView(UI.text(activity, "🔑 تفعيل كود الترقية", 16, INK, true),
                UI.lp(activity, -2, -2, 0, 6));
        b.addView(UI.text(activity, "أدخل كود الترقية الذي حصلت عليه من فريق الدعم.",
                12, SOFT, false), UI.lp(activity, -2, -2, 0, 12));
        final EditText inp = ShopUI.input(activity, "أدخل الكود هنا",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Forces left-to-right entry so a typed code reads in order inside the right-to-left
        // layout.
        inp.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        b.addView(inp, UI.lp(activity, -1, -2, 0, 12));
        // A one-element array lets the click listener, created before the dialog, reach the
        // dialog. The dialog is stored in dl[0] only after the button is wired.
        final Dialog[] dl = new Dialog[1];
        final LinearLayout go = ShopUI.button(activity, "ic_check", "تفعيل",
                UI.grad(activity, 0xFF7C3AED, 0xFF7C3AED, 12), 0xFFFFFFFF);
        go.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // The code is trimmed first. An empty code gives a toast and sends nothing, and
                // this check runs before the busy check.
                final String code = inp.getText().toString().trim();
                if (code.length() == 0) { activity.toast("يرجى إدخال الكود!"); return; }
                // Ignores taps while a request is in flight, so the same code is never posted
                // twice at once.
                if (busy) return;
                busy = true;
                // The button label and a 0.7 alpha show the request is running. Only the failure
                // path restores them, because success closes the sheet.
                ShopUI.setLabel(go, "جارٍ التحقق...");
                go.setAlpha(0.7f);
                Bg.go(activity,
                        new Bg.Job<String>() {
                            @Override public String run() throws Exception {
                                JSONObject r = Net.postFormJson("/api/n/upgrade/code",
                                        new String[][]{{"code", code}});
                                // A non-ok reply is thrown as Bg.Msg carrying the server's
                                // message, or a default invalid-code text when the message is
                                // missing.
                                if (!ShopUI.ok(r)) throw new Bg.Msg(r.optString("message", "الكود غير صالح"));
                                // On success the server message is returned, or a default success
                                // text when it is missing.
                                return r.optString("message", "تمت الترقية بنجاح");
                            }
                        },
                        new Bg.Ok<String>() {
                            @Override public void ok(String msg) {
                                busy = false;
                                // Closes the sheet through the dialog held in dl[0], then reloads
                                // the status so the badge shows the new upgrade.
                                dl[0].dismiss();
                                activity.toast(msg);
                                loadStatus();
                            }
                        },
                        new Bg.Fail() {
                            @Override public void fail(String e) {
                                busy = false;
                                // Restores the label and full opacity so the user can correct the
                                // code and try again.
                                ShopUI.setLabel(go, "تفعيل");
                                go.setAlpha(1f);
                                activity.toast(e);
                            }
                        });
            }
        });
        b.addView(go, new LinearLayout.LayoutParams(-1, -2));
        // The sheet is created only after its content is complete, and this fills the holder the
        // listener reads.
        dl[0] = UpgradeUi.sheet(activity, b);
    }

    /** Back leaves the upgrade screen through MainActivity.backUpgrade(). */
    @Override public boolean onBack() { activity.backUpgrade(); return true; }

    /** Returns to this upgrade screen, keeping its own back target. */
    @Override public Runnable origin() {
        // Captures activity.upgradeBack at run time, so the reopened screen keeps the back target
        // it was first opened with.
        return new Runnable() {
            @Override public void run() { activity.showUpgrade(activity.upgradeBack); }
        };
    }
}
