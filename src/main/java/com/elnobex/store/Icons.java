/*
 * Static helpers that build icon views from drawable resources looked up by name. get resolves,
 * tints and sizes a drawable; image wraps it in a square ImageView; button combines an icon and a
 * label in a rounded row with a ripple background. Sizes are given in dp and converted by dp.
 */
package com.elnobex.store;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Loads drawable icons by resource name, tinted and sized in dp.
 */
public final class Icons {
    private Icons() {}

    public static int dp(Context c, int dp) {
        // Truncates rather than rounds: at density 2.75, 13dp gives 35.75 and returns 35.
        return (int) (dp * c.getResources().getDisplayMetrics().density);
    }

    public static Drawable get(Context c, String name, int color, int size) {
        int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
        // getIdentifier returns 0 for an unknown name, so the caller gets null, and image then
        // shows an empty view of the requested size.
        if (id == 0) return null;
        // mutate keeps the tint from affecting other users of the same drawable resource.
        Drawable d = c.getResources().getDrawable(id).mutate();
        // A color of 0 leaves the drawable untinted.
        if (color != 0) d.setTint(Theme.fg(color));
        int px = dp(c, size);
        d.setBounds(0, 0, px, px);
        return d;
    }

    public static ImageView image(Context c, String name, int color, int size) {
        ImageView v = new ImageView(c);
        v.setImageDrawable(get(c, name, color, size));
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, size), dp(c, size)));
        return v;
    }

    public static LinearLayout button(Context c, String name, String label, int bg, int fg) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        b.setMinimumHeight(dp(c, 48));
        b.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Theme.bg(bg));
        shape.setCornerRadius(dp(c, 12));
        // The ripple color keeps fg's RGB at alpha 0x33; for example, 0xFFFFFFFF gives 0x33FFFFFF.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf((fg & 0xFFFFFF) | 0x33000000), shape, null));
        b.addView(image(c, name, fg, 20));
        TextView t = new TextView(c);
        t.setText(label);
        t.setTextColor(Theme.fg(fg));
        t.setTextSize(15);
        t.setTypeface(Fonts.bold);
        t.setPadding(dp(c, 8), 0, 0, 0);
        b.addView(t);
        return b;
    }
}
