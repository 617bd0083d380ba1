package com.elnobex.store;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local Arabic font support. Every selectable font is bundled in res/raw,
 * copied once to cacheDir and loaded via {@link Typeface#createFromFile}.
 */
public final class Fonts {
    private Fonts() {}

    /**
     * NAMES, REG, BLD and FILE are parallel arrays indexed by the constants below. They must keep
     * the same order and length, because NAMES.length bounds the indexes into the others.
     */
    public static final String[] NAMES = {
            "IBM Plex Sans Arabic", "Cairo", "Tajawal", "Almarai", "Amiri",
            "Noto Kufi", "El Messiri", "Changa", "Reem Kufi", "Noto Naskh"
    };
    private static final int[] REG = {
            R.raw.ibm_plex_arabic_regular, R.raw.cairo_regular, R.raw.tajawal_regular,
            R.raw.almarai_regular, R.raw.amiri_regular, R.raw.noto_kufi_regular,
            R.raw.el_messiri_regular, R.raw.changa_regular, R.raw.reem_kufi_regular,
            R.raw.noto_naskh_regular
    };
    private static final int[] BLD = {
            R.raw.ibm_plex_arabic_bold, R.raw.cairo_bold, R.raw.tajawal_bold,
            R.raw.almarai_bold, R.raw.amiri_bold, R.raw.noto_kufi_bold,
            R.raw.el_messiri_bold, R.raw.changa_bold, R.raw.reem_kufi_bold,
            R.raw.noto_naskh_bold
    };
    private static final String[] FILE = {
            "ibm_plex_arabic", "cairo", "tajawal", "almarai", "amiri",
            "noto_kufi", "el_messiri", "changa", "reem_kufi", "noto_naskh"
    };

    public static final int IBM = 0, CAIRO = 1, TAJAWAL = 2, ALMARAI = 3, AMIRI = 4,
            NOTO_KUFI = 5, EL_MESSIRI = 6, CHANGA = 7, REEM_KUFI = 8, NOTO_NASKH = 9;

    public static Typeface regular = Typeface.DEFAULT;
    public static Typeface bold = Typeface.DEFAULT_BOLD;

    public static int choice(Context c) {
        int i = c.getSharedPreferences("zchat_ui", 0).getInt("font", IBM);
        // A stored value outside 0..NAMES.length-1 reads back as IBM.
        return (i >= 0 && i < NAMES.length) ? i : IBM;
    }

    public static void setChoice(Context c, int i) {
        // Not range-checked here; choice() and face() clamp the value when it is read.
        c.getSharedPreferences("zchat_ui", 0).edit().putInt("font", i).apply();
    }

    /** Load the saved choice into regular/bold (call once before the first apply). */
    public static void init(Context c) {
        int choice = choice(c);
        Typeface r = face(c, choice, false), b = face(c, choice, true);
        // If loading fails (null), the system faces are kept, so text still renders.
        regular = (r != null) ? r : Typeface.DEFAULT;
        bold = (b != null) ? b : Typeface.DEFAULT_BOLD;
    }

    /** Explicit face load, regardless of the saved choice. */
    public static Typeface face(Context c, int choice, boolean bold) {
        if (choice < 0 || choice >= NAMES.length) choice = IBM;
        return load(c, bold ? BLD[choice] : REG[choice],
                FILE[choice] + (bold ? "_bold.ttf" : "_regular.ttf"));
    }

    /**
     * Walk a view tree and apply the saved font to every TextView, preserving
     * its bold-ness. Views that carry the "keepfont" tag are skipped.
     */
    public static void apply(View v) {
        if (v == null) return;
        if (v instanceof TextView && !KEEP.equals(v.getTag())) {
            TextView tv = (TextView) v;
            Typeface cur = tv.getTypeface();
            // Text with star glyphs gets the system face instead (keeping
            // bold-ness) so the stars render; such views are left alone after.
            CharSequence txt = tv.getText();
            if (txt != null && (txt.toString().indexOf('\u2605') >= 0 || txt.toString().indexOf('\u2606') >= 0
                    || txt.toString().indexOf('\u2B50') >= 0 || txt.toString().indexOf("\uD83C\uDF1F") >= 0)) {
                // Here bold is the static field, so a view already on the loaded bold face counts
                // as bold even if isBold() reports false.
                boolean wasBold = cur != null && (cur == bold || cur.isBold());
                Typeface starFallback = wasBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
                if (cur != starFallback) tv.setTypeface(starFallback);
            } else if (cur != regular && cur != bold) { // idempotent: skip unchanged
                boolean wasBold = cur != null && cur.isBold();
                tv.setTypeface(wasBold ? bold : regular);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                apply(g.getChildAt(i));
            }
        }
    }

    /** Tag for views that must keep their own face. */
    public static final String KEEP = "keepfont";

    /** Copy the bundled .ttf to cacheDir once, then load it. */
    private static Typeface load(Context c, int res, String fname) {
        try {
            File out = new File(c.getCacheDir(), fname);
            // An existing non-empty file is reused as is, without comparing it to the resource.
            // Only a missing or zero-length file is copied again.
            if (!out.exists() || out.length() == 0) {
                File tmp = new File(c.getCacheDir(), fname + ".tmp");
                try (InputStream in = c.getResources().openRawResource(res);
                     OutputStream os = new FileOutputStream(tmp)) {
                    byte[] b = new byte[8192];
                    int n;
                    while ((n = in.read(b)) > 0) os.write(b, 0, n);
                }
                if (!tmp.renameTo(out)) return null;
            }
            return Typeface.createFromFile(out);
        } catch (Exception e) {
            return null;
        }
    }
}
