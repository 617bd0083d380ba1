/*
 * Shows a full-screen dialog where the user crops and rotates a bitmap before it is handed back
 * through a callback. show builds a right-to-left column with a title, a hint, a CropView filling
 * the remaining height, and a bar of four buttons that dismiss, rotate, reset or apply. CropView
 * keeps the drawn image rectangle and the crop rectangle in view pixels: touches move or resize
 * the crop inside the image, and result maps it back to bitmap pixels. done is called only when
 * applying succeeds, and cancelling dismisses without calling it.
 */
package com.elnobex.store;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ImageEditor {

    /**
     * Receives the edited bitmap, after the dialog has been dismissed.
     */
    interface Done { void done(Bitmap result); }

    private ImageEditor() {}

    static void show(final MainActivity a, Bitmap src, final Done done) {
        final Dialog d = new Dialog(a,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.bg(0xFF0B1220));
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        TextView tTop = UI.text(a, "تعديل الصورة", 16, Color.WHITE, true);
        tTop.setGravity(Gravity.CENTER);
        root.addView(tTop, UI.lp(a, -1, -2, 18, 2));
        TextView hint = UI.text(a,
                "اسحب الزوايا أو الإطار لقصّ الوصل، ويمكنك تدوير الصورة", 11, 0xFF94A3B8, false);
        hint.setGravity(Gravity.CENTER);
        root.addView(hint, UI.lp(a, -1, -2, 0, 8));

        final CropView cropView = new CropView(a, src);
        // Zero height with weight 1 gives the crop view all height left between header and bar,
        // and that size is what layoutImage fits the bitmap into.
        root.addView(cropView, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(UI.dp(a, 8), UI.dp(a, 10),
                UI.dp(a, 8), UI.dp(a, 16));
        bar.addView(tool(a, "ic_close", "إلغاء", 0xFFE2E8F0, new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); }
        }), new LinearLayout.LayoutParams(0, -2, 1f));
        bar.addView(tool(a, "ic_refresh", "تدوير", 0xFFE2E8F0, new View.OnClickListener() {
            @Override public void onClick(View v) { cropView.rotate(); }
        }), new LinearLayout.LayoutParams(0, -2, 1f));
        bar.addView(tool(a, "ic_arrow_up", "إعادة الأصل", 0xFFE2E8F0, new View.OnClickListener() {
            @Override public void onClick(View v) { cropView.reset(); }
        }), new LinearLayout.LayoutParams(0, -2, 1f));
        bar.addView(tool(a, "ic_check", "تطبيق", 0xFF34D399, new View.OnClickListener() {
            @Override public void onClick(View v) {
                Bitmap r;
                // Any throwable from cropping keeps the dialog open with a toast, and done is not
                // called.
                try { r = cropView.result(); }
                catch (Throwable t) { a.toast("تعذّر تطبيق التعديل"); return; }
                d.dismiss(); done.done(r);
            }
        }), new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        d.setContentView(root);
        d.show();
    }

    /**
     * Builds one equal-width button with the icon above a caption, both in the given color, and
     * with UI.tap given two UI.box backgrounds.
     */
    private static View tool(MainActivity a, String icon, String cap, int color,
                             View.OnClickListener cb) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(0, UI.dp(a, 8), 0, UI.dp(a, 8));
        UI.tap(col, UI.box(a, 0, 12), UI.box(a, 0xFF000000, 12));
        col.addView(Icons.image(a, icon, color, 24));
        TextView t = UI.text(a, cap, 11, color, true);
        t.setGravity(Gravity.CENTER);
        col.addView(t, UI.lp(a, -2, -2, 4, 0));
        col.setOnClickListener(cb);
        return col;
    }

    /**
     * Draws the bitmap fitted into the view, dims everything outside the crop rectangle, and lets
     * a single finger move the crop or drag its corners.
     */
    static final class CropView extends View {
        /**
         * bmp is the bitmap currently shown and cut, replaced on each rotation; original is kept
         * so reset can restore the input as given.
         */
        private Bitmap bmp, original;
        /**
         * img is where bmp is drawn after fitting; touch handling clamps crop so it stays within
         * img.
         */
        private final RectF img = new RectF();
        private final RectF crop = new RectF();
        private final Paint pBmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint pDim = new Paint();
        private final Paint pLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Radius of drawn handles, touch radius for grabbing a corner, and smallest crop side a
         * corner drag allows; all scale with density, so at density 2 hit is 68 px.
         */
        private final float handleR, hit, minSize;
        /**
         * Set on ACTION_DOWN and decides what every ACTION_MOVE changes until the finger lifts.
         */
        private int mode; // 0 none,1 move,2 tl,3 tr,4 bl,5 br
        /**
         * Previous touch point, so each move applies only the delta since the last event.
         */
        private float lastX, lastY;

        CropView(Context c, Bitmap b) {
            super(c);
            original = b;
            bmp = b;
            float d = c.getResources().getDisplayMetrics().density;
            handleR = 9f * d;
            hit = 34f * d;
            minSize = 56f * d;
            pDim.setColor(0xB3000000);
            pLine.setColor(0xFFFFFFFF);
            pLine.setStyle(Paint.Style.STROKE);
            pLine.setStrokeWidth(2f * d);
            pGrid.setColor(0x66FFFFFF);
            pGrid.setStyle(Paint.Style.STROKE);
            pGrid.setStrokeWidth(1f * d);
            pFill.setColor(0xFF2563EB);
        }

        /**
         * Fits bmp into the view minus a 14dp margin on each side, keeping aspect ratio and
         * centering it; e.g. view 1000x800 at density 2 (pad 28) with a 2000x1000 bitmap gives s =
         * min(944/2000, 744/1000) = 0.472 and img = (28, 164, 972, 636).
         */
        private void layoutImage() {
            // Before the first layout the size is zero; onSizeChanged calls again once it is
            // known.
            if (getWidth() == 0 || getHeight() == 0) return;
            float pad = 14f * getResources().getDisplayMetrics().density;
            float aw = getWidth() - 2 * pad, ah = getHeight() - 2 * pad;
            float s = Math.min(aw / bmp.getWidth(), ah / bmp.getHeight());
            float dw = bmp.getWidth() * s, dh = bmp.getHeight() * s;
            img.set((getWidth() - dw) / 2f, (getHeight() - dh) / 2f,
                    (getWidth() + dw) / 2f, (getHeight() + dh) / 2f);
            // The crop resets to the whole image, so rotate and reset both discard any crop.
            crop.set(img);
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            layoutImage();
        }

        void rotate() {
            Matrix m = new Matrix();
            m.postRotate(90);
            // The 90 degree matrix yields a new bitmap with width and height swapped, so the image
            // must be laid out again; each tap rotates the current bmp, and four taps return to
            // the starting orientation.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            layoutImage();
            invalidate();
        }

        void reset() {
            // Undoes all rotations, and layoutImage also drops the crop.
            bmp = original;
            layoutImage();
            invalidate();
        }

        /**
         * Converts crop from view to bitmap pixels by the ratio of bitmap size to drawn size; with
         * the 2000 px bitmap drawn 944 wide, sx is about 2.119, so a crop starting 100 px right of
         * img.left gives x = 212. Rounding can push x + w one past the edge, which the clamps
         * below trim.
         */
        Bitmap result() {
            float sx = bmp.getWidth() / img.width();
            float sy = bmp.getHeight() / img.height();
            int x = Math.round((crop.left - img.left) * sx);
            int y = Math.round((crop.top - img.top) * sy);
            int w = Math.round(crop.width() * sx);
            int h = Math.round(crop.height() * sy);
            if (x < 0) x = 0;
            if (y < 0) y = 0;
            if (x + w > bmp.getWidth()) w = bmp.getWidth() - x;
            if (y + h > bmp.getHeight()) h = bmp.getHeight() - y;
            // A degenerate or full-size crop returns bmp itself rather than a copy.
            if (w < 1 || h < 1) return bmp;
            if (x == 0 && y == 0 && w == bmp.getWidth() && h == bmp.getHeight()) return bmp;
            return Bitmap.createBitmap(bmp, x, y, w, h);
        }

        @Override
        protected void onDraw(Canvas cv) {
            // img is empty until the first layout, so nothing is drawn before the size is known.
            if (img.width() <= 0) return;
            cv.drawBitmap(bmp, null, img, pBmp);
            // dim outside the crop area
            cv.drawRect(img.left, img.top, img.right, crop.top, pDim);
            cv.drawRect(img.left, crop.bottom, img.right, img.bottom, pDim);
            // Top and bottom strips span the full image width while the side strips cover only the
            // crop's height, so the four dimmed areas never overlap.
            cv.drawRect(img.left, crop.top, crop.left, crop.bottom, pDim);
            cv.drawRect(crop.right, crop.top, img.right, crop.bottom, pDim);
            // rule-of-thirds grid
            for (int i = 1; i < 3; i++) {
                // i = 1 and 2 place lines at one and two thirds of the crop.
                float gx = crop.left + crop.width() * i / 3f;
                float gy = crop.top + crop.height() * i / 3f;
                cv.drawLine(gx, crop.top, gx, crop.bottom, pGrid);
                cv.drawLine(crop.left, gy, crop.right, gy, pGrid);
            }
            cv.drawRect(crop, pLine);
            // Corner order left-top, right-top, left-bottom, right-bottom matches hitTest, where
            // index i becomes mode 2 + i.
            float[] hx = {crop.left, crop.right, crop.left, crop.right};
            float[] hy = {crop.top, crop.top, crop.bottom, crop.bottom};
            for (int i = 0; i < 4; i++) {
                // A filled circle then a stroked one gives each handle a white ring.
                cv.drawCircle(hx[i], hy[i], handleR, pFill);
                cv.drawCircle(hx[i], hy[i], handleR, pLine);
            }
        }

        /**
         * The nearest corner within hit wins, and corners are checked before the interior, so a
         * touch near a corner resizes even when it lies inside the crop; 0 means the drag does
         * nothing.
         */
        private int hitTest(float x, float y) {
            float[] hx = {crop.left, crop.right, crop.left, crop.right};
            float[] hy = {crop.top, crop.top, crop.bottom, crop.bottom};
            // Starting at hit means a corner counts only when strictly closer than that radius.
            float best = hit;
            int m = 0;
            for (int i = 0; i < 4; i++) {
                float dd = (float) Math.hypot(x - hx[i], y - hy[i]);
                if (dd < best) { best = dd; m = 2 + i; }
            }
            if (m != 0) return m;
            if (crop.contains(x, y)) return 1;
            return 0;
        }

        /**
         * When a exceeds b the outer max wins, so the result is a.
         */
        private static float clamp(float v, float a, float b) {
            return Math.max(a, Math.min(b, v));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX(), y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mode = hitTest(x, y);
                    lastX = x; lastY = y;
                    // Keeps a scrolling parent from taking over the gesture mid-drag.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = x - lastX, dy = y - lastY;
                    lastX = x; lastY = y;
                    if (mode == 1) {
                        // Clamping the delta rather than the position moves the crop as a rigid
                        // box: with crop.left 10 px right of img.left and dx = -25, dx becomes -10
                        // and the crop stops flush at the edge, its size unchanged.
                        dx = clamp(dx, img.left - crop.left, img.right - crop.right);
                        dy = clamp(dy, img.top - crop.top, img.bottom - crop.bottom);
                        crop.offset(dx, dy);
                    } else if (mode >= 2) {
                        // Each corner mode moves one vertical and one horizontal edge, bounded by
                        // img and kept at least minSize from the opposite edge.
                        if (mode == 2 || mode == 4) crop.left = clamp(crop.left + dx, img.left, crop.right - minSize);
                        if (mode == 3 || mode == 5) crop.right = clamp(crop.right + dx, crop.left + minSize, img.right);
                        if (mode == 2 || mode == 3) crop.top = clamp(crop.top + dy, img.top, crop.bottom - minSize);
                        if (mode == 4 || mode == 5) crop.bottom = clamp(crop.bottom + dy, crop.top + minSize, img.bottom);
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mode = 0;
                    return true;
            }
            // Other actions, such as a second pointer, are consumed without effect.
            return true;
        }
    }
}
