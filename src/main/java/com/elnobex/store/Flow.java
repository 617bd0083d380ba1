/*
 * Places children in rows that wrap when the next child would pass the content width, with one
 * fixed dp gap between items and between rows. onMeasure adds up the tallest child of each row
 * plus the gaps to get the height, and onLayout repeats the same wrap test on the measured sizes
 * to position each child, mirroring x under RTL. Both passes skip GONE children.
 */
package com.elnobex.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Wrapping row layout: children flow along a line and wrap onto new lines. */
public final class Flow extends ViewGroup {
    private final int gap;

    public Flow(Context c, int gapDp) {
        super(c);
        gap = UI.dp(c, gapDp);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int maxWidth = MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight();
        int lineW = 0, lineH = 0, totalH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) {
                continue;
            }
            // Each child may take at most the content width, so even a lone child fits its own
            // row.
            c.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
            // lineW includes a trailing gap, so with maxWidth 300, gap 8 and children 140 wide,
            // two children bring lineW to 296 and the third wraps; the lineW > 0 check keeps an
            // item on every row.
            if (lineW > 0 && lineW + cw > maxWidth) {
                totalH += lineH + gap;
                lineW = 0;
                lineH = 0;
            }
            lineW += cw + gap;
            lineH = Math.max(lineH, ch);
        }
        totalH += lineH;
        // The width is always the full spec size, whatever the measure mode.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), totalH + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = getPaddingTop(), lineH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) {
                continue;
            }
            int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
            // Repeats the wrap test from onMeasure, so the row breaks match the measured height.
            if (x > 0 && x + cw > maxWidth) {
                x = 0;
                y += lineH + gap;
                lineH = 0;
            }
            // Flow start-edge follows the layout direction (right under RTL).
            int left = getPaddingLeft() + (rtl ? maxWidth - x - cw : x);
            c.layout(left, y, left + cw, y + ch);
            x += cw + gap;
            lineH = Math.max(lineH, ch);
        }
    }
}
