package com.elnobex.store;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * علامة «Zex» كنموذج نقاط متحرّك: نقاط مبعثرة بلون باهت تتجمّع في أماكنها
 * ثم تُوصل بخطوط فتظهر الحروف. الارتفاع heightDp والعرض بالتناسب.
 */
final class ZexBadge extends View {

    /** عرض العلامة وهوامشها بوحدة الارتفاع (الارتفاع = 1). */
    private static final float PAD = 0.12f, GAP = 0.14f;
    private static final float ZW = 0.6f, EW = 0.56f, XW = 0.5f;
    private static final float WIDTH = ZW + GAP + EW + GAP + XW;
    /** سُمك الخط بوحدة الارتفاع. */
    private static final float STROKE = 0.11f;
    /** تأخّر آخر نقطة عن أولاها، نسبةً لمدة حركة نقطة واحدة. */
    private static final float STAGGER = 0.6f;

    private final int heightPx, backdrop, dim;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    /** لكل نقطة: الموضع النهائي، موضع البداية، اللون، وهل تتصل بالتالية. */
    private final float[] tx, ty, sx, sy;
    private final int[] color;
    private final boolean[] joined;

    private float progress;
    private ValueAnimator anim;

    /** backdrop: لون خلفية العلامة، 0 بلا خلفية. */
    ZexBadge(Context c, int heightDp, int backdrop, int dimColor, int textColor,
             int accentColor, int accent2Color) {
        super(c);
        heightPx = UI.dp(c, heightDp);
        this.backdrop = backdrop;
        dim = dimColor;
        paint.setStrokeCap(Paint.Cap.ROUND);

        ArrayList<float[]> pts = new ArrayList<>();
        ArrayList<Boolean> link = new ArrayList<>();
        // Z
        float x0 = PAD;
        stroke(pts, link, new float[]{x0, 0, x0 + ZW, 0, x0, 1, x0 + ZW, 1});
        int zEnd = pts.size();
        // e: خط أفقي ثم قوس 315° من يمينه صعوداً
        x0 += ZW + GAP;
        float cx = x0 + EW / 2, cy = 0.69f, r = EW / 2;
        float[] e = new float[2 + 2 * 25];
        e[0] = x0; e[1] = cy;
        for (int i = 0; i <= 24; i++) {
            double a = Math.toRadians(-315.0 * i / 24);
            e[2 + 2 * i] = cx + r * (float) Math.cos(a);
            e[3 + 2 * i] = cy + r * (float) Math.sin(a);
        }
        stroke(pts, link, e);
        // x
        x0 += EW + GAP;
        stroke(pts, link, new float[]{x0, 0.38f, x0 + XW, 1});
        stroke(pts, link, new float[]{x0 + XW, 0.38f, x0, 1});

        int n = pts.size();
        tx = new float[n]; ty = new float[n]; sx = new float[n]; sy = new float[n];
        color = new int[n]; joined = new boolean[n];
        Random rnd = new Random(0x2E7);
        for (int i = 0; i < n; i++) {
            tx[i] = pts.get(i)[0];
            ty[i] = pts.get(i)[1];
            sx[i] = rnd.nextFloat() * (WIDTH + 2 * PAD);
            sy[i] = rnd.nextFloat() * 1.1f - 0.05f;
            joined[i] = link.get(i);
            // Z بتدرّج اللونين الأساسيين، و«ex» بلون النص
            color[i] = i < zEnd ? blend(accentColor, accent2Color, i / (float) Math.max(1, zEnd - 1)) : textColor;
        }
    }

    /** يقسّم خطاً متكسّراً (x,y,...) إلى نقاط متقاربة، مع إبقاء رؤوسه. */
    private static void stroke(ArrayList<float[]> pts, ArrayList<Boolean> link, float[] v) {
        for (int k = 0; k + 3 < v.length; k += 2) {
            float dx = v[k + 2] - v[k], dy = v[k + 3] - v[k + 1];
            int steps = Math.max(1, Math.round((float) Math.hypot(dx, dy) / 0.09f));
            for (int s = k == 0 ? 0 : 1; s <= steps; s++) {
                pts.add(new float[]{v[k] + dx * s / steps, v[k + 1] + dy * s / steps});
                link.add(true);
            }
        }
        link.set(link.size() - 1, false);
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        setMeasuredDimension(Math.round(heightPx * (WIDTH + 2 * PAD) / (1 + 2 * PAD)), heightPx);
    }

    /** يشغّل الحركة بعد delayMs بمدتها الافتراضية. */
    void play(long delayMs) { play(delayMs, 900); }

    /** يشغّل الحركة من البداية بعد delayMs خلال durationMs. */
    void play(long delayMs, long durationMs) {
        stop();
        progress = 0f;
        invalidate();
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setStartDelay(delayMs);
        anim.setDuration(durationMs);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                progress = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        anim.start();
    }

    /** يوقف الحركة ويرسم العلامة عند f (1 = مكتملة). */
    void setProgress(float f) {
        stop();
        progress = Math.max(0f, Math.min(1f, f));
        invalidate();
    }

    private void stop() {
        if (anim != null) { anim.cancel(); anim = null; }
    }

    @Override protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    /** مزج ARGB قناةً قناة: t=0 يعطي from و t=1 يعطي to. */
    static int blend(int from, int to, float t) {
        int out = 0;
        for (int sh = 0; sh <= 24; sh += 8) {
            int a = (from >>> sh) & 0xFF, b = (to >>> sh) & 0xFF;
            out |= (Math.round(a + (b - a) * t) & 0xFF) << sh;
        }
        return out;
    }

    @Override protected void onDraw(Canvas c) {
        float h = getHeight();
        // وحدة الرسم: ارتفاع الحروف داخل الهوامش
        float u = h / (1 + 2 * PAD);
        float ox = (getWidth() - u * (WIDTH + 2 * PAD)) / 2, oy = u * PAD;
        if (backdrop != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backdrop);
            box.set(0, 0, getWidth(), h);
            c.drawRoundRect(box, h / 2, h / 2, paint);
        }
        int n = tx.length;
        float[] px = new float[n], py = new float[n], pt = new float[n];
        for (int i = 0; i < n; i++) {
            // كل نقطة تبدأ متأخرة قليلاً عن سابقتها، وتتباطأ عند وصولها
            float t = progress * (1 + STAGGER) - STAGGER * i / Math.max(1, n - 1);
            t = Math.max(0f, Math.min(1f, t));
            t = 1 - (1 - t) * (1 - t) * (1 - t);
            pt[i] = t;
            px[i] = ox + u * (sx[i] + (tx[i] - sx[i]) * t);
            py[i] = oy + u * (sy[i] + (ty[i] - sy[i]) * t);
        }
        // الخطوط تظهر بعد تجمّع النقاط
        float lines = Math.max(0f, Math.min(1f, (progress - 0.55f) / 0.45f));
        if (lines > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(u * STROKE);
            for (int i = 0; i + 1 < n; i++) {
                if (!joined[i]) continue;
                paint.setColor(color[i]);
                paint.setAlpha(Math.round(((color[i] >>> 24) & 0xFF) * lines));
                c.drawLine(px[i], py[i], px[i + 1], py[i + 1], paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        float rad = u * STROKE * 0.55f;
        for (int i = 0; i < n; i++) {
            int col = blend(dim, color[i], pt[i]);
            paint.setColor(col);
            paint.setAlpha(Math.round(((col >>> 24) & 0xFF) * (0.35f + 0.65f * pt[i])));
            c.drawCircle(px[i], py[i], rad, paint);
        }
    }
}
