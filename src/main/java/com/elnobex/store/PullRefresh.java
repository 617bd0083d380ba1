package com.elnobex.store;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * Pull-to-refresh that shows the app icon as a circular badge instead of a stock spinner.
 *
 * <ul>
 *   <li><b>Rubber band</b>: the badge follows an exponential curve that never reaches
 *       the {@link #maxPull} limit.</li>
 *   <li><b>Commit</b>: crossing the trigger line gives one haptic tick and swells the badge.</li>
 *   <li><b>Dwell</b>: while loading the badge spins at constant speed and stays for at least
 *       {@link #MIN_SPIN_MS}, even if the data arrives sooner.</li>
 *   <li><b>Exit</b>: fade + shrink.</li>
 * </ul>
 *
 * <p>Wraps an already-built {@code content} view; call {@link #done()} when loading ends.
 */
public class PullRefresh extends FrameLayout {

    private final View content;
    private final ScrollView scroller;     // null = no nested scroll to yield to
    private final Runnable onRefresh;
    private final FrameLayout holder;      // the circular clip
    private final ImageView icon;

    private float startX, startY;          // intercept baseline (raw touch)
    private boolean pulling;
    private boolean refreshing;            // lock: ignore everything until done()
    private boolean armed;                 // crossed the commit line this gesture
    private boolean finished;              // done() arrived for the current spin

    private long spinStart;
    private ValueAnimator spin;

    private final int size, touchSlop;
    private final float maxPull, trigger, hover, density;

    /** Minimum dwell so a fast load doesn't flash the badge (ms). */
    private static final long MIN_SPIN_MS = 700;
    /** Safety net: never spin forever if the caller forgets done() on an error path. */
    private static final long SAFETY_MS = 20_000;

    public PullRefresh(Context c, View content, ScrollView scroller, Runnable onRefresh) {
        super(c);
        this.content = content;
        this.scroller = scroller;
        this.onRefresh = onRefresh;
        ViewConfiguration vc = ViewConfiguration.get(c);
        touchSlop = vc.getScaledTouchSlop();
        density = c.getResources().getDisplayMetrics().density;
        size = (int) (38 * density);       // the badge
        maxPull = 118 * density;           // hard wall (the rubber band never reaches it)
        trigger = 78 * density;            // commit line
        hover = 24 * density;              // where it parks while loading

        addView(content, new LayoutParams(-1, -1));

        holder = new FrameLayout(c);
        holder.setClipToOutline(true);     // clip the square icon to a circle
        holder.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        holder.setBackgroundColor(Theme.bg(0xFFFFFFFF));
        holder.setElevation(6 * density);

        icon = new ImageView(c);
        try { icon.setImageResource(R.drawable.ic_launcher); } catch (Throwable ignore) {}
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setScaleX(1.5f); icon.setScaleY(1.5f);   // bleed past the circular clip
        holder.addView(icon, new LayoutParams(-1, -1));

        addView(holder, new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        hide();
    }

    private void hide() {
        holder.setAlpha(0f);
        holder.setScaleX(0.6f); holder.setScaleY(0.6f);
        // That is 1.4 × 38dp ≈ 53dp up, so the badge sits fully above the top edge.
        holder.setTranslationY(-size * 1.4f);
        holder.setRotation(0f);
    }

    private boolean atTop() {
        // With no scroller the pull is always allowed.
        return scroller == null || scroller.getScrollY() <= 0;
    }

    /** Rubber band: d' = max * (1 - e^(-d/(max*1.35))), approaching {@code maxPull} without reaching it. */
    private float travel(float rawDy) {
        // Example: a drag of maxPull × 1.35 ≈ 159dp moves the badge 118 × (1 − e⁻¹) ≈ 75dp.
        // Reaching the 78dp trigger takes about 172dp of finger travel. onTouchEvent clamps rawDy
        // at 0 before it gets here.
        return (float) (maxPull * (1.0 - Math.exp(-rawDy / (maxPull * 1.35))));
    }

    // ── gesture ──
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing) return false;      // spinning: nothing underneath may move
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX(); startY = ev.getY(); pulling = false; break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - startY;
                float dx = Math.abs(ev.getX() - startX);
                // Only take over when the page is at the top AND the drag is clearly vertical —
                // a horizontal swipe must keep reaching the child views.
                if (!pulling && dy > touchSlop && dy > dx && atTop()) {
                    // Resetting startY here means the slop already dragged is not counted, so the
                    // badge starts from rest instead of jumping. Returning true sends the rest of
                    // the gesture to onTouchEvent.
                    pulling = true; startY = ev.getY(); armed = false;
                    holder.animate().cancel();   // a snap-back may still be in flight
                    return true;
                }
                break;
        }
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!pulling) break;
                float raw = Math.max(0f, ev.getY() - startY);   // no overscroll past the top
                float d = travel(raw);
                float t = Math.min(1f, d / trigger);            // pull progress 0..1

                // At d = 0 the 38dp badge sits just above the top edge. At the 78dp trigger its
                // top is 40dp down.
                holder.setTranslationY(d - size);               // tucks above the top at rest
                // Reaches the 0.9 cap once t ≈ 0.71, which is about 55dp of travel.
                holder.setAlpha(Math.min(1f, t * 1.4f) * 0.9f);
                float s = 0.6f + 0.4f * Math.min(1f, t);        // grows with the pull
                if (!armed) { holder.setScaleX(s); holder.setScaleY(s); }   // keep the armed swell
                holder.setRotation(d * 4f);                     // rotates with the pull distance
                // Commit line: one haptic tick, icon swells a touch.
                boolean armedNow = d >= trigger;
                // Fires only when the drag crosses the line, so the tick and swell happen once per
                // crossing rather than on every move. Crossing back shrinks the badge to the pull
                // scale.
                if (armedNow != armed) {
                    armed = armedNow;
                    if (armed) holder.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    holder.animate().cancel();
                    holder.animate().scaleX(armed ? 1.12f : s).scaleY(armed ? 1.12f : s)
                            .setDuration(140).setInterpolator(new OvershootInterpolator()).start();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!pulling) break;
                pulling = false;
                // A cancelled gesture never refreshes, even when armed.
                if (armed && ev.getActionMasked() == MotionEvent.ACTION_UP) startRefresh();
                else dismiss();    // under-travel or cancelled: ease back
                armed = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startRefresh() {
        refreshing = true;
        finished = false;
        spinStart = System.currentTimeMillis();

        // Settle into the hover position.
        holder.animate().cancel();
        holder.animate().translationY(hover).alpha(0.95f).scaleX(1f).scaleY(1f)
                .setDuration(180).setInterpolator(new DecelerateInterpolator()).start();

        // Constant-velocity spin from wherever the rotation froze.
        final float from = holder.getRotation();
        // The spin adds to the rotation left by the pull, so the badge does not snap back to 0°.
        // One turn takes 850ms.
        spin = ValueAnimator.ofFloat(0f, 360f);
        spin.setDuration(850);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animator) {
                holder.setRotation(from + (Float) animator.getAnimatedValue());
            }
        });
        spin.start();

        // Safety: if a load never calls done(), don't spin forever.
        final long started = spinStart;
        postDelayed(new Runnable() { @Override public void run() {
            // Goes through done(), so the minimum dwell and teardown match a normal finish. It is
            // skipped when done() has already run or a later spin has started.
            if (refreshing && !finished && spinStart == started) done();
        }}, SAFETY_MS);

        // Runs after refreshing is set, so a done() called synchronously inside the callback is
        // accepted.
        if (onRefresh != null) onRefresh.run();
    }

    private void dismiss() {
        holder.animate().cancel();
        holder.animate().translationY(-size * 1.4f).alpha(0f).scaleX(0.6f).scaleY(0.6f)
                .setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
    }

    /** Call when data has loaded. Honours the minimum dwell before disappearing. */
    public void done() {
        // Ignores calls outside a refresh and repeated calls for the same spin.
        if (!refreshing || finished) return;
        finished = true;
        // Example: a load finishing after 300ms waits another 400ms. One finishing after 900ms
        // gives −200, which is clamped to 0.
        long wait = MIN_SPIN_MS - (System.currentTimeMillis() - spinStart);
        postDelayed(new Runnable() { @Override public void run() {
            if (spin != null) { spin.cancel(); spin = null; }
            // Touches are accepted again only from this point.
            refreshing = false;
            dismiss();
        }}, Math.max(0, wait));
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the infinitely repeating spin once the view leaves the window.
        if (spin != null) { spin.cancel(); spin = null; }
    }
}
