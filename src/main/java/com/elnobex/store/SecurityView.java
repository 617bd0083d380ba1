/*
 * Builds the security settings screen, with an app-lock card plus links to the password and
 * devices screens. buildLock clears and refills the lock card after every change, reading the
 * current state from AppLock each time, so after each rebuild the switches show the stored
 * settings rather than their own last tap. PIN entry runs on a LockView overlay: confirmThen
 * checks the current PIN before the lock is turned off or the code is changed, and chooseNewPin
 * sets a new code. Cancelling either overlay also rebuilds the card, which puts a flipped switch
 * back to its stored state.
 */
package com.elnobex.store;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/** Security settings: app lock, password change and devices. */
public final class SecurityView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {

    private final MainActivity activity;
    private final Runnable back;
    /**
     * Kept as a field so that buildLock can empty and refill the lock section in place.
     */
    private LinearLayout lockCard;

    public SecurityView(MainActivity activity, Runnable back) {
        super(activity);
        this.activity = activity;
        this.back = back;
        setBackgroundColor(UI.BG);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(-1, -1));
        root.addView(SettingsHubView.header(activity, "الحماية والأمان", new Runnable() {
            @Override public void run() { onBack(); }
        }), new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(UI.dp(activity, 16), UI.dp(activity, 18), UI.dp(activity, 16), UI.dp(activity, 30));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        lockCard = ShopUI.card(activity);
        content.addView(lockCard, UI.lp(activity, -1, -2, 0, 12));
        buildLock();

        content.addView(SettingsHubView.link(activity, "ic_lock", 0xFFDC2626, 0xFFFEF2F2,
                "تغيير كلمة السر", new View.OnClickListener() {
                    public void onClick(View v) { activity.showPassword(); }
                }), UI.lp(activity, -1, -2, 0, 12));
        content.addView(SettingsHubView.link(activity, "ic_phone", 0xFF2563EB, 0xFFEFF6FF,
                "الأجهزة", new View.OnClickListener() {
                    public void onClick(View v) { activity.showDevices(); }
                }), UI.lp(activity, -1, -2, 0, 0));
    }

    /** Icon + label row, optional trailing control. */
    private LinearLayout row(String icon, String label, View trailing) {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, UI.dp(activity, 8), 0, UI.dp(activity, 8));
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(UI.dp(activity, 34), UI.dp(activity, 34));
        pl.setMarginEnd(UI.dp(activity, 10));
        r.addView(SettingsHubView.cardIcon(activity, icon), pl);
        r.addView(UI.text(activity, label, 14, 0xFF0F172A, true), new LinearLayout.LayoutParams(0, -2, 1f));
        // The trailing control gets the row label as its content description, so accessibility
        // services can announce what the bare switch or icon is for.
        if (trailing != null) { trailing.setContentDescription(label); r.addView(trailing, new LinearLayout.LayoutParams(-2, -2)); }
        return r;
    }

    private void buildLock() {
        lockCard.removeAllViews();
        // Read once per rebuild; every row below depends on it.
        boolean on = AppLock.enabled(activity);

        final Switch sw = new Switch(activity);
        sw.setChecked(on);
        sw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // By the time onClick runs the switch has already toggled, so isChecked gives the
                // new state the user asked for.
                if (sw.isChecked()) {
                    // Enabling needs a fresh PIN.
                    chooseNewPin(null);
                } else {
                    // Turning the lock off needs the current PIN; if the overlay is cancelled, the
                    // rebuild sets the switch back on.
                    confirmThen(new Runnable() {
                        @Override public void run() {
                            AppLock.disable(activity);
                            // applyRecents runs after each change to the lock state, both here and
                            // after a new PIN is saved.
                            AppLock.applyRecents(activity);
                            activity.toast("تم إيقاف قفل التطبيق");
                            buildLock();
                        }
                    });
                }
            }
        });
        lockCard.addView(row("ic_lock", "قفل التطبيق", sw), new LinearLayout.LayoutParams(-1, -2));

        // With the lock off, the card shows only the switch and an explanation, because the
        // remaining rows need the lock on.
        if (!on) {
            TextView info = UI.text(activity,
                    "اطلب رمزاً من 4 أرقام عند فتح التطبيق، حتى لا يطّلع أحد على حسابك إن أخذ هاتفك.",
                    12, UI.DIM, false);
            lockCard.addView(info, UI.lp(activity, -1, -2, 4, 0));
            return;
        }

        View changePin = row("ic_key", "تغيير الرمز",
                Icons.image(activity, "ic_chevron_left", 0xFF94A3B8, 22));
        changePin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Changing the code needs the current one, same as turning the lock off.
                confirmThen(new Runnable() {
                    @Override public void run() { chooseNewPin(null); }
                });
            }
        });
        UI.press(changePin);
        lockCard.addView(changePin, new LinearLayout.LayoutParams(-1, -2));

        if (AppLock.bioAvailable(activity)) {
            final Switch bio = new Switch(activity);
            bio.setChecked(AppLock.bioOn(activity));
            bio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!bio.isChecked()) {
                        // Turning unlock by fingerprint or screen lock off needs no check and
                        // takes effect at once.
                        AppLock.setBio(activity, false);
                        buildLock();
                        return;
                    }
                    // Turning it on proves it works. Snap back until the prompt accepts.
                    bio.setChecked(false);
                    AppLock.prompt(activity, new Runnable() {
                        @Override public void run() {
                            AppLock.setBio(activity, true);
                            buildLock();
                        }
                    });
                }
            });
            lockCard.addView(row("ic_shield", "الفتح بالبصمة أو قفل الشاشة", bio),
                    new LinearLayout.LayoutParams(-1, -2));
        }

        // The label is looked up in GRACE_LABEL by the stored grace index.
        View grace = row("ic_clock", "طلب الرمز: " + AppLock.GRACE_LABEL[AppLock.graceIndex(activity)],
                Icons.image(activity, "ic_refresh", 0xFF94A3B8, 20));
        grace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap advances the stored grace setting one step and rebuilds the card so the
                // label shows the new choice.
                AppLock.nextGrace(activity);
                buildLock();
            }
        });
        UI.press(grace);
        lockCard.addView(grace, new LinearLayout.LayoutParams(-1, -2));

        TextView foot = UI.text(activity,
                "اضغط على السطر الأخير لتغيير مدة الطلب. إذا نسيت الرمز تُسجَّل خروجك وتدخل بكلمة سر حسابك.",
                12, UI.DIM, false);
        lockCard.addView(foot, UI.lp(activity, -1, -2, 4, 0));
    }

    /** Asks for the current PIN on an overlay, then runs next. */
    private void confirmThen(final Runnable next) {
        activity.showLockOverlay(new LockView(activity, LockView.VERIFY, new LockView.Done() {
            public void ok(String pin) {
                // The verify overlay is closed before next runs, because next may open an overlay
                // of its own, as chooseNewPin does when the code is changed.
                activity.closeLockOverlay();
                next.run();
            }
        }, new Runnable() {
            // Cancelled: close the overlay and rebuild the card.
            public void run() {
                activity.closeLockOverlay();
                buildLock();
            }
        }));
    }

    private void chooseNewPin(final Runnable onDone) {
        activity.showLockOverlay(new LockView(activity, LockView.SETUP, new LockView.Done() {
            public void ok(String pin) {
                activity.closeLockOverlay();
                // The overlay is closed before saving, and the card is rebuilt whether or not the
                // PIN was saved, so it shows whatever AppLock now holds.
                if (AppLock.setPin(activity, pin)) {
                    AppLock.applyRecents(activity);
                    activity.toast("تم حفظ الرمز وتفعيل قفل التطبيق");
                } else {
                    activity.toast("تعذّر حفظ الرمز، حاول مرة أخرى");
                }
                buildLock();
            }
        }, new Runnable() {
            public void run() {
                activity.closeLockOverlay();
                buildLock();
            }
        }));
    }

    @Override public boolean onBack() {
        // Falls back to the settings screen when no back action was given, and reports the press
        // as handled either way.
        if (back != null) back.run(); else activity.showSettings(null);
        return true;
    }

    @Override public Runnable origin() {
        // Recreates this screen with the same back action, so returning here keeps the original
        // way out.
        return new Runnable() {
            @Override public void run() { activity.showSecurity(back); }
        };
    }
}
