/*
 * Builds a full-screen confirmation for a sent deposit or upgrade request: a centered stage
 * holding two translucent rings, a check badge and a spinner, followed by a column of texts and
 * buttons. The constructor assembles the tree, then either hides the badge, rings and texts and
 * schedules reveal after 1500 ms, or hides the spinner and posts reveal at once. reveal scales the
 * badge in, starts the ring pulses through pulse and staggers the text children in. The
 * main-thread handler and the list of looping animators are shared state that onDetachedFromWindow
 * clears, and the buttons route through MainActivity to the pending list, support or the back
 * target.
 */
package com.elnobex.store;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Confirmation view shown after a deposit or upgrade request is sent. When
 * delayed, the screen starts with a spinner and reveals the success badge
 * after a short delay; otherwise everything is shown at once.
 */
public final class DepositSuccessView extends FrameLayout implements ShopUI.Screen, ShopUI.Origin {
    private static final int EMERALD = 0xFF10B981, EMERALD_DARK = 0xFF059669, PAGE_BG = 0xFFF0FDF4;

    private final MainActivity a;
    private final Runnable back;
    private final boolean upgrade;
    private final FrameLayout stage, badge;
    private final View ring1, ring2;
    private final LinearLayout wait, texts;
    /**
     * Bound to the main looper so both reveal callbacks run on the UI thread, and so
     * removeCallbacksAndMessages(null) can drop a reveal that is still pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds every infinite ring animator that pulse starts, so onDetachedFromWindow can cancel
     * them; a ValueAnimator with an infinite repeat count only stops when it is cancelled.
     */
    private final ArrayList<ValueAnimator> loopers = new ArrayList<>();

    public DepositSuccessView(MainActivity activity, Runnable backTarget, boolean delayed) {
        // Defaults to the deposit variant, with upgrade set to false.
        this(activity, backTarget, delayed, false);
    }

    /**
     * @param upgrade true for a level-upgrade confirmation (wording + routes
     *                to upgrades), false for a deposit (wording + routes to
     *                deposits).
     */
    public DepositSuccessView(MainActivity activity, Runnable backTarget, boolean delayed, boolean upgrade) {
        super(activity);
        this.a = activity;
        this.back = backTarget;
        this.upgrade = upgrade;
        setBackgroundColor(Theme.bg(PAGE_BG));

        ScrollView scroll = new ScrollView(activity);
        // Lets the content column stretch to at least the viewport height when the content is
        // short.
        scroll.setFillViewport(true);
        addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(UI.dp(activity, 22), UI.dp(activity, 56), UI.dp(activity, 22), UI.dp(activity, 28));
        scroll.addView(root, new FrameLayout.LayoutParams(-1, -2));

        // Center stage: emerald pulse rings + scale-in badge OR spinner.
        stage = new FrameLayout(activity);
        // The stage is a FrameLayout, so the rings, badge and spinner all stack at the same
        // center, and children added later draw on top.
        root.addView(stage, UI.lp(activity, 190, 190, 0, 18));

        // Both rings are the same 120 dp as the badge, so they stay hidden behind it until pulse
        // scales them up to 1.55 times, which is 186 dp and still fits inside the 190 dp stage.
        ring1 = new View(activity);
        ring1.setBackground(UI.oval(0x3310B981));
        stage.addView(ring1, new FrameLayout.LayoutParams(UI.dp(activity, 120), UI.dp(activity, 120), Gravity.CENTER));
        ring2 = new View(activity);
        ring2.setBackground(UI.oval(0x2210B981));
        stage.addView(ring2, new FrameLayout.LayoutParams(UI.dp(activity, 120), UI.dp(activity, 120), Gravity.CENTER));

        badge = new FrameLayout(activity);
        badge.setBackground(UI.gradOval(EMERALD, EMERALD_DARK));
        badge.setElevation(UI.dp(activity, 8));
        badge.addView(Icons.image(activity, "ic_check", 0xFFFFFFFF, 64),
                new FrameLayout.LayoutParams(UI.dp(activity, 64), UI.dp(activity, 64), Gravity.CENTER));
        // Added after the rings so the badge draws above them.
        stage.addView(badge, new FrameLayout.LayoutParams(UI.dp(activity, 120), UI.dp(activity, 120), Gravity.CENTER));

        wait = new LinearLayout(activity);
        wait.setOrientation(LinearLayout.VERTICAL);
        wait.setGravity(Gravity.CENTER);
        ProgressBar pb = new ProgressBar(activity);
        pb.setIndeterminateTintList(ColorStateList.valueOf(EMERALD));
        wait.addView(pb, UI.lp(activity, 64, 64, 0, 12));
        TextView waitText = UI.text(activity, "جاري تسجيل طلبك...", 15, 0xFF065F46, true);
        waitText.setGravity(Gravity.CENTER);
        wait.addView(waitText);
        // Added last, so it sits over the badge slot; in delayed mode it is the only visible part
        // of the stage until reveal.
        stage.addView(wait, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));

        // Texts.
        texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(texts, new LinearLayout.LayoutParams(-1, -2));

        TextView title = UI.text(activity, "تم إرسال طلبك بنجاح", 22, 0xFF065F46, true);
        title.setGravity(Gravity.CENTER);
        texts.addView(title, UI.lp(activity, -2, -2, 0, 8));
        TextView thanks = UI.text(activity, "نشكركم على ثقتكم وصبركم", 16, 0xFF047857, true);
        thanks.setGravity(Gravity.CENTER);
        texts.addView(thanks, UI.lp(activity, -2, -2, 0, 8));
        TextView note = UI.text(activity,
                upgrade
                ? "طلب الترقية قيد المراجعة، وسيتم تفعيل ترقيتك فور التحقق من الوصل ورقم المرجع."
                : "طلب الشحن قيد المراجعة، وسيتم تفعيل رصيدك فور التحقق من الوصل ورقم المرجع.",
                13, 0xFF64748B, false);
        note.setGravity(Gravity.CENTER);
        texts.addView(note, UI.lp(activity, -1, -2, 0, 22));

        LinearLayout pending = ShopUI.button(activity, "ic_clock", "عرض الطلبات المعلقة",
                UI.grad(activity, EMERALD, EMERALD_DARK, 14), 0xFFFFFFFF);
        pending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same upgrade flag that picks the note wording also picks which pending list
                // opens.
                if (upgrade) {
                    a.showPendingUpgrades(a.here());
                } else {
                    a.showPendingDeposits(a.here());
                }
            }
        });
        texts.addView(pending, UI.lp(activity, -1, -2, 0, 16));

        LinearLayout support = new LinearLayout(activity);
        support.setOrientation(LinearLayout.VERTICAL);
        support.setBackground(UI.boxStroke(activity, 0xFFFFFBEB, 14, 0xFFFDE68A, 1));
        support.setPadding(UI.dp(activity, 14), UI.dp(activity, 12), UI.dp(activity, 14), UI.dp(activity, 12));
        TextView sText = UI.text(activity,
                "إذا طال انتظارك أو لديك استفسار أو مشاكل، تواصل مع فريق الواحة.", 12, 0xFF92400E, true);
        support.addView(sText, UI.lp(activity, -1, -2, 0, 10));
        LinearLayout contact = ShopUI.button(activity, "ic_f_headset", "تواصل مع فريق الواحة",
                UI.grad(activity, 0xFFF59E0B, 0xFFD97706, 12), 0xFFFFFFFF);
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a.showSupport(a.here());
            }
        });
        support.addView(contact, new LinearLayout.LayoutParams(-1, -2));
        texts.addView(support, UI.lp(activity, -1, -2, 0, 8));

        TextView backLabel = UI.text(activity, "رجوع", 13, 0xFF64748B, true);
        backLabel.setGravity(Gravity.CENTER);
        backLabel.setPadding(0, UI.dp(activity, 14), 0, UI.dp(activity, 14));
        backLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to onBack, so this label follows the same rule of using the back
                // target or falling back to home.
                onBack();
            }
        });
        texts.addView(backLabel, new LinearLayout.LayoutParams(-1, -2));

        // Delayed mode hides everything except the spinner; texts is set to INVISIBLE rather than
        // GONE, so it keeps its space and the layout does not jump when reveal runs 1500 ms later.
        if (delayed) {
            badge.setVisibility(INVISIBLE);
            ring1.setVisibility(INVISIBLE);
            ring2.setVisibility(INVISIBLE);
            texts.setVisibility(INVISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reveal();
                }
            }, 1500);
        } else {
            // Immediate mode removes the spinner and posts reveal instead of calling it, so reveal
            // runs on a later main-loop pass after the constructor has returned.
            wait.setVisibility(GONE);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reveal();
                }
            });
        }
    }

    /** Swap spinner for badge with scale-in, start the two rising rings, fade in texts. */
    private void reveal() {
        wait.setVisibility(GONE);
        badge.setVisibility(VISIBLE);
        // The badge starts at scale 0 and is tilted by -30 degrees, and the overshoot interpolator
        // with tension 1.8 grows it past full size before it settles at 1 over 650 ms.
        badge.setScaleX(0);
        badge.setScaleY(0);
        badge.setRotation(-30);
        badge.animate().scaleX(1).scaleY(1).rotation(0)
                .setDuration(650).setInterpolator(new OvershootInterpolator(1.8f)).start();

        pulse(ring1, 0);
        // The second ring starts 700 ms later, which keeps the two rings out of phase within the
        // 2000 ms cycle.
        pulse(ring2, 700);

        texts.setVisibility(VISIBLE);
        // Each child fades in and slides up 24 dp, starting at 350 + i*110 ms; texts has six
        // children, so the title starts at 350 ms and the back label at index 5 starts at 900 ms.
        for (int i = 0, n = texts.getChildCount(); i < n; i++) {
            final View v = texts.getChildAt(i);
            v.setAlpha(0);
            v.setTranslationY(UI.dp(a, 24));
            v.animate().alpha(1).translationY(0)
                    .setStartDelay(350 + i * 110).setDuration(380).start();
        }
    }

    /**
     * Makes the ring visible, then drives f from 0 to 1 every 2000 ms with scale 1 + 0.55f and
     * alpha 1 - f; at f = 0.5 the ring is at scale 1.275 and half opacity.
     */
    private void pulse(final View ring, long delay) {
        ring.setVisibility(VISIBLE);
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(2000);
        va.setStartDelay(delay);
        // Uses the default RESTART mode, so each cycle snaps back to scale 1 and full opacity; the
        // start delay applies only to the first run, so the phase offset between the rings
        // persists.
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                float f = (Float) anim.getAnimatedValue();
                ring.setScaleX(1f + f * 0.55f);
                ring.setScaleY(1f + f * 0.55f);
                ring.setAlpha(1f - f);
            }
        });
        loopers.add(va);
        va.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a reveal that has not run yet, so if the view leaves within the 1500 ms delay,
        // reveal never runs.
        handler.removeCallbacksAndMessages(null);
        for (ValueAnimator va : loopers) {
            va.cancel();
        }
        loopers.clear();
    }

    @Override
    public Runnable origin() {
        // Recreates this screen without the delay, keeping the same back target.
        return new Runnable() {
            @Override
            public void run() {
                // Recreates the same variant, deposit or upgrade, that this view was built with.
                if (upgrade) {
                    a.showUpgradeSuccess(back, false);
                } else {
                    a.showDepositSuccess(back, false);
                }
            }
        };
    }

    @Override
    public boolean onBack() {
        // With no back target it goes home; either way it returns true.
        if (back != null) {
            back.run();
        } else {
            a.showHome();
        }
        return true;
    }
}
