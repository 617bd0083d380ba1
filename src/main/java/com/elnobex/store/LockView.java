/*
 * Full-screen PIN pad overlay that runs one of three flows chosen by the mode constant: unlocking
 * the app, verifying the current PIN, or picking a new PIN that must be typed twice. Digit taps
 * fill a four-character buffer, and once it is full a short delayed submit either compares the two
 * setup entries or checks the PIN through AppLock. Success is reported through the Done callback,
 * which gets null after a biometric prompt. The busy flag blocks input while a submit is pending.
 * The closed flag, set on detach, stops posted callbacks from acting. Outside setup, a remaining
 * AppLock wait drives a self-reposting countdown in place of digit entry.
 */
package com.elnobex.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LockView extends FrameLayout {
    /**
     * Mode values. The constructor's text choice treats any value other than UNLOCK and VERIFY
     * like SETUP, but submit only takes the setup path for SETUP itself.
     */
    public static final int UNLOCK = 0;
    public static final int VERIFY = 1;
    public static final int SETUP = 2;

    /**
     * Receives the entered PIN, or null when the biometric prompt succeeded.
     */
    public interface Done { void ok(String pin); }

    private final MainActivity activity;
    private final int mode;
    private final Done done;
    private final Runnable cancel;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Digits typed so far. It never holds more than four, and it is emptied at the start of every
     * submit.
     */
    private final StringBuilder in = new StringBuilder();
    private final View[] dot = new View[4];
    private TextView title, msg;
    private LinearLayout dotsRow;
    /**
     * First setup entry waiting for its confirmation; null until the first four digits are
     * submitted and again after a mismatch.
     */
    private String first;
    /**
     * busy is true from the fourth digit until a submit fails. closed is set once on detach and
     * never reset.
     */
    private boolean busy, closed;
    /**
     * Restored after a setup mismatch and when the lockout countdown ends.
     */
    private String baseTitle, baseMsg;

    public LockView(MainActivity a, int mode, Done done, Runnable cancel) {
        super(a);
        this.activity = a;
        this.mode = mode;
        this.done = done;
        this.cancel = cancel;
        setBackgroundColor(Theme.bg(0xFFFFFFFF));
        // Being clickable makes the overlay consume touches on its empty areas instead of passing
        // them to views underneath.
        setClickable(true);

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(UI.dp(a, 24), UI.dp(a, 56), UI.dp(a, 24), UI.dp(a, 24));
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));
        addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout badge = new FrameLayout(a);
        badge.setBackground(UI.box(a, Theme.bg(0xFFF5F3FF), 24));
        badge.addView(Icons.image(a, "ic_lock", 0xFF7C3AED, 34), new FrameLayout.LayoutParams(UI.dp(a, 34), UI.dp(a, 34), Gravity.CENTER));
        col.addView(badge, UI.lp(a, 72, 72));

        if (mode == UNLOCK) {
            baseTitle = "التطبيق مقفل";
            baseMsg = "أدخل الرمز للمتابعة";
        } else if (mode == VERIFY) {
            baseTitle = "أدخل الرمز الحالي";
            baseMsg = "";
        } else {
            baseTitle = "اختر رمزاً جديداً";
            baseMsg = "4 أرقام تحمي تطبيقك";
        }
        title = UI.text(a, baseTitle, 20, UI.TEXT, true);
        title.setGravity(Gravity.CENTER);
        col.addView(title, UI.lp(a, -1, -2, 18, 0));
        msg = UI.text(a, baseMsg, 13, UI.DIM, false);
        msg.setGravity(Gravity.CENTER);
        msg.setMinHeight(UI.dp(a, 20));
        col.addView(msg, UI.lp(a, -1, -2, 6, 0));

        dotsRow = new LinearLayout(a);
        dotsRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < 4; i++) {
            dot[i] = new View(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(activity, 14), UI.dp(activity, 14));
            lp.setMargins(UI.dp(activity, 8), 0, UI.dp(activity, 8), 0);
            dotsRow.addView(dot[i], lp);
        }
        col.addView(dotsRow, UI.lp(activity, -2, -2, 24, 26));
        refreshDots();

        LinearLayout pad = new LinearLayout(activity);
        pad.setOrientation(LinearLayout.VERTICAL);
        // Forced left-to-right so the keypad keeps 1-2-3 order under a right-to-left layout.
        pad.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        String[][] rows = { {"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"} };
        for (String[] r : rows) {
            LinearLayout row = new LinearLayout(activity);
            for (String d : r) row.addView(digit(d), keyLp());
            pad.addView(row, new LinearLayout.LayoutParams(-2, -2));
        }
        LinearLayout last = new LinearLayout(activity);
        // The biometric key appears only when unlocking with biometrics enabled; otherwise a blank
        // view of the same size keeps 0 in the middle column.
        if (mode == UNLOCK && AppLock.bioOn(activity)) last.addView(bioKey(), keyLp());
        else last.addView(new View(activity), keyLp());
        last.addView(digit("0"), keyLp());
        last.addView(eraseKey(), keyLp());
        pad.addView(last, new LinearLayout.LayoutParams(-2, -2));
        col.addView(pad, new LinearLayout.LayoutParams(-2, -2));

        if (mode == UNLOCK) {
            TextView forgot = UI.text(activity, "نسيت الرمز؟", 14, UI.ACCENT_TEXT, true);
            forgot.setPadding(UI.dp(activity, 16), UI.dp(activity, 10), UI.dp(activity, 16), UI.dp(activity, 10));
            forgot.setOnClickListener(v -> forgot());
            col.addView(forgot, UI.lp(activity, -2, -2, 14, 0));
        } else {
            // Back button → cancel flow
            FrameLayout back = UI.roundIcon(activity, "ic_close", Color.TRANSPARENT, UI.TEXT);
            back.setContentDescription(activity.getString(R.string.close));
            back.setOnClickListener(v -> onBack());
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(UI.dp(activity, 44), UI.dp(activity, 44), Gravity.TOP | Gravity.START);
            blp.setMargins(UI.dp(activity, 10), UI.dp(activity, 10), UI.dp(activity, 10), 0);
            addView(back, blp);
        }

        // A lockout already running when the view opens starts the countdown at once, except in
        // setup.
        long w = AppLock.waitMs(activity);
        if (w > 0 && mode != SETUP) tick.run();
    }

    private LinearLayout.LayoutParams keyLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(activity, 68), UI.dp(activity, 68));
        lp.setMargins(UI.dp(activity, 8), UI.dp(activity, 6), UI.dp(activity, 8), UI.dp(activity, 6));
        return lp;
    }

    private View digit(final String d) {
        TextView t = UI.text(activity, d, 24, UI.TEXT, true);
        t.setGravity(Gravity.CENTER);
        UI.tap(t, UI.oval(Theme.bg(0xFFF1F5F9)), UI.oval(0xFF000000));
        t.setOnClickListener(v -> press(d));
        return t;
    }

    private View eraseKey() {
        TextView t = UI.text(activity, "⌫", 22, UI.DIM, false);
        t.setGravity(Gravity.CENTER);
        UI.tap(t, UI.oval(Color.TRANSPARENT), UI.oval(0xFF000000));
        t.setOnClickListener(v -> {
            // Ignored during a pending submit so the buffer cannot change before the delayed
            // submit reads it.
            if (busy || in.length() == 0) return;
            in.deleteCharAt(in.length() - 1);
            refreshDots();
        });
        return t;
    }

    private View bioKey() {
        FrameLayout f = new FrameLayout(activity);
        UI.tap(f, UI.oval(Color.TRANSPARENT), UI.oval(0xFF000000));
        f.addView(Icons.image(activity, "ic_shield", UI.ACCENT_TEXT, 28), new FrameLayout.LayoutParams(UI.dp(activity, 28), UI.dp(activity, 28), Gravity.CENTER));
        f.setOnClickListener(v -> bio());
        return f;
    }

    private void refreshDots() {
        for (int i = 0; i < 4; i++) {
            // One dot is filled per typed digit, e.g. two digits fill the first two dots and leave
            // two grey.
            dot[i].setBackground(UI.oval(i < in.length() ? UI.ACCENT : Theme.bg(0xFFE2E8F0)));
        }
    }

    private void setMsg(String s, boolean err) {
        msg.setText(s);
        msg.setTextColor(Theme.fg(err ? UI.ERROR : UI.DIM));
    }

    private void shake(String s) {
        setMsg(s, true);
        // Swings the dots row between -8dp and +8dp; one pass plus four reversed repeats of 60 ms
        // each last about 300 ms.
        TranslateAnimation a = new TranslateAnimation(-UI.dp(activity, 8), UI.dp(activity, 8), 0, 0);
        a.setDuration(60);
        a.setRepeatCount(4);
        a.setRepeatMode(TranslateAnimation.REVERSE);
        dotsRow.startAnimation(a);
    }

    private void press(String d) {
        if (closed || busy) return;
        // During a lockout a tap only refreshes the countdown. Removing the pending tick first
        // keeps a single chain posting once a second.
        if (mode != SETUP && AppLock.waitMs(activity) > 0) {
            handler.removeCallbacks(tick);
            tick.run();
            return;
        }
        if (in.length() >= 4) return;
        in.append(d);
        refreshDots();
        // The 120 ms delay lets the fourth dot show filled before submit clears the buffer. closed
        // is rechecked in case the view was detached in between.
        if (in.length() == 4) {
            busy = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!closed) submit();
                }
            }, 120);
        }
    }

    private void submit() {
        final String pin = in.toString();
        // Clearing first means each later refreshDots call shows all dots empty.
        in.setLength(0);
        if (mode == SETUP) {
            // The first entry is stored and the prompt switches to confirmation. A matching second
            // entry calls done and leaves busy true, so no more digits are taken. A mismatch drops
            // the first entry and restarts the flow.
            if (first == null) {
                first = pin;
                title.setText("أعد إدخال الرمز");
                setMsg("للتأكد من أنك كتبته صحيحاً", false);
                refreshDots();
                busy = false;
            } else if (first.equals(pin)) {
                done.ok(pin);
            } else {
                first = null;
                title.setText(baseTitle);
                refreshDots();
                shake("الرمزان غير متطابقين، ابدأ من جديد");
                busy = false;
            }
            return;
        }
        // On success busy stays true. On failure, a wait now reported by AppLock shows the
        // countdown instead of the error shake.
        if (AppLock.verify(activity, pin)) {
            done.ok(pin);
        } else {
            refreshDots();
            busy = false;
            if (AppLock.waitMs(activity) > 0) {
                handler.removeCallbacks(tick);
                tick.run();
            } else {
                shake("الرمز غير صحيح");
            }
        }
    }

    private void bio() {
        // A successful prompt reports null instead of a PIN, and only while the view is still
        // attached.
        AppLock.prompt(activity, new Runnable() {
            @Override
            public void run() {
                if (!closed) done.ok(null);
            }
        });
    }

    // Auto-open biometric on unlock if available.
    public void promptBio() {
        // Only in unlock mode with biometrics enabled. The 350 ms delay and the closed check keep
        // the prompt from firing after the overlay is gone.
        if (mode == UNLOCK && AppLock.bioOn(activity)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!closed) bio();
                }
            }, 350);
        }
    }

    public void onBack() {
        // In unlock mode, back sends the task to the background instead of dismissing the lock.
        // Other modes run cancel only when one was given.
        if (mode == UNLOCK) activity.moveTaskToBack(true);
        else if (cancel != null) cancel.run();
    }

    private void forgot() {
        new AlertDialog.Builder(activity)
                .setMessage("إذا نسيت الرمز سيتم تسجيل خروجك من هذا الحساب وإيقاف القفل، ثم تدخل بكلمة سر حسابك. هل تريد المتابعة؟")
                .setPositiveButton("تسجيل الخروج", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // Confirming turns off the lock, removes the saved accounts, closes the
                        // overlay, and only then logs out.
                        AppLock.disable(activity);
                        // نحذف كل الحسابات المحفوظة أيضاً
                        JSONArray acs = SavedAccounts.list(activity);
                        for (int i = 0; i < acs.length(); i++) {
                            JSONObject oa = acs.optJSONObject(i);
                            // Entries that are not objects are skipped. Each removal uses the
                            // entry's numeric id.
                            if (oa != null) SavedAccounts.remove(activity, oa.optLong("id"));
                        }
                        activity.closeLockOverlay();
                        activity.logout();
                    }
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    @Override
    protected void onDetachedFromWindow() {
        closed = true;
        // A null token removes every pending callback on this handler, which covers both the
        // countdown and the delayed submit.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    // Countdown shown while locked out.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            long ms = AppLock.waitMs(activity);
            if (ms > 0) {
                // The remaining wait is rounded up to whole seconds: 1500 gives 2, 1000 gives 1,
                // and 1 gives 1. The tick then reposts itself a second later.
                setMsg("محاولات كثيرة، انتظر " + ((ms + 999) / 1000) + " ثانية", true);
                handler.postDelayed(this, 1000);
            } else {
                // When the wait is over, the default message returns and the chain stops posting.
                setMsg(baseMsg, false);
            }
        }
    };
}
