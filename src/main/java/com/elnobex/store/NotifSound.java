package com.elnobex.store;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Vibrator;

/**
 * صوت الإشعارات الذي يختاره المستخدم: صامت، اهتزاز، أو نغمة من assets.
 * قنوات الإشعار صامتة، فيشغّله alert بعد كل إشعار.
 */
final class NotifSound {

    private NotifSound() {}

    private static final String SILENT = "@silent", VIBRATE = "@vibrate";

    /** اسم النغمة المعروض (وهو القيمة المحفوظة) وملفّها. */
    private static final String[][] TONES = {
            {"نغمة 1", "audio/tone_1.wav"},
            {"نغمة 2", "audio/tone_2.wav"},
            {"نغمة 3", "audio/tone_3.wav"},
    };

    static String[] labels(Context c) {
        String[] out = new String[TONES.length];
        for (int i = 0; i < TONES.length; i++) out[i] = TONES[i][0];
        return out;
    }

    /** الاختيار المحفوظ؛ الافتراضي النغمة الأولى كي لا تصمت الإشعارات. */
    static String choice(Context c) {
        String v = c.getSharedPreferences("zchat_ui", Context.MODE_PRIVATE).getString("notif_sound", null);
        if (SILENT.equals(v) || VIBRATE.equals(v) || asset(v) != null) return v;
        return TONES[0][0];
    }

    static void setChoice(Context c, String value) {
        c.getSharedPreferences("zchat_ui", Context.MODE_PRIVATE).edit().putString("notif_sound", value).apply();
    }

    /** بعد إشعار محادثة أو منشور. */
    static void alert(Context c) { preview(c, choice(c)); }

    /** يشغّل القيمة مرّة واحدة. */
    static void preview(Context c, String value) {
        if (VIBRATE.equals(value)) {
            try {
                ((Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 250}, -1);
            } catch (Throwable ignored) {}
            return;
        }
        String a = asset(value);
        if (a != null) ChatSfx.play(c, a, AudioAttributes.USAGE_NOTIFICATION);
    }

    private static String asset(String value) {
        for (String[] t : TONES) if (t[0].equals(value)) return t[1];
        return null;
    }
}
