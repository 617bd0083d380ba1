/*
 * Locks the app behind a PIN, with optional biometric or device-credential unlock, keeping all
 * state in the private preferences file "kh_lock". setPin stores a random salt, a PBKDF2 hash of
 * the PIN and the "on" flag, and enabled reports a lock only when both the flag and the hash
 * exist. verify re-derives the hash, counts failures and writes an "until" timestamp that waitMs
 * turns into the remaining lockout. The grace choice, the biometric switch and the
 * recents-screenshot setting sit beside the PIN, and disable clears every key at once.
 */
package com.elnobex.store;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.Executor;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * قفل التطبيق برمز PIN (PBKDF2) مع دعم اختياري للبصمة/قفل الجهاز.
 */
public final class AppLock {

    private AppLock() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("kh_lock", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context c) {
        // Both the flag and a non-empty hash are required, so a flag left without a stored hash
        // still reads as unlocked.
        return sp(c).getBoolean("on", false) && sp(c).getString("hash", "").length() > 0;
    }

    private static String hash(String pin, byte[] salt) throws Exception {
        // PBKDF2‑HMAC‑SHA1 (20000 تكرار)
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // A 256-bit key gives 32 bytes, which Base64 without line wrapping turns into a
        // 44-character string.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 20000, 256);
        byte[] dig = f.generateSecret(spec).getEncoded();
        return Base64.encodeToString(dig, Base64.NO_WRAP);
    }

    public static boolean setPin(Context c, String pin) {
        try {
            // A fresh salt on every call means setting the same PIN twice stores different hashes.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            sp(c).edit()
                    .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString("hash", hash(pin, salt))
                    .putBoolean("on", true)
                    .putInt("fails", 0).putLong("until", 0).apply();
            return true;
        } catch (Exception e) { return false; }
    }

    public static long waitMs(Context c) {
        long until = sp(c).getLong("until", 0);
        long now = System.currentTimeMillis();
        // An "until" of 0 or in the past yields 0, meaning no lockout.
        return until > now ? (until - now) : 0;
    }

    public static boolean verify(Context c, String pin) {
        // During a lockout the attempt is refused without hashing or touching the failure count.
        if (waitMs(c) > 0) return false;
        boolean ok = false;
        try {
            SharedPreferences s = sp(c);
            byte[] salt = Base64.decode(s.getString("salt", ""), Base64.NO_WRAP);
            String h = hash(pin, salt);
            String stored = s.getString("hash", "");
            // The comparison is constant-time, and any exception while decoding or hashing leaves
            // ok false and counts as a failure.
            ok = MessageDigest.isEqual(stored.getBytes("UTF-8"), h.getBytes("UTF-8"));
        } catch (Exception e) { ok = false; }
        SharedPreferences.Editor e2 = sp(c).edit();
        if (ok) { e2.putInt("fails", 0).putLong("until", 0); }
        else {
            int f = sp(c).getInt("fails", 0) + 1;
            e2.putInt("fails", f);
            // A lockout starts only on every fifth failure: at 5 failures steps is 0 and the wait
            // is 30 s, at 10 it is 60 s, at 15 it is 120 s, at 20 it is 240 s, and from 25 on it
            // stays at 480 s. Only a correct PIN resets the count.
            if (f % 5 == 0) {
                long steps = Math.min(4, f / 5 - 1);
                long sec = 30L << steps; // 30ث ثم يتضاعف
                e2.putLong("until", System.currentTimeMillis() + sec * 1000L);
            }
        }
        e2.apply();
        return ok;
    }

    public static void disable(Context c) {
        // Clearing removes the grace and biometric choices too, so they return to their defaults.
        sp(c).edit().clear().apply();
    }

    /**
     * مهلة إعادة القفل بالثواني: فوراً / 30ث / 5د. المستخدم يختارها ويُحفظ خياره.
     */
    public static final int[] GRACE = {0, 30, 300};
    public static final String[] GRACE_LABEL = {"فوراً", "بعد 30 ثانية", "بعد 5 دقائق"};

    public static int graceIndex(Context c) {
        // A missing or out-of-range stored value falls back to index 1, the 30-second entry.
        int i = sp(c).getInt("grace", 1);
        return (i < 0 || i >= GRACE.length) ? 1 : i;
    }

    public static void nextGrace(Context c) {
        int i = graceIndex(c);
        // Cycles 0, 1, 2 and back to 0.
        sp(c).edit().putInt("grace", (i + 1) % GRACE.length).apply();
    }

    /** هل البصمة مُفعَّلة من المستخدم وتدعمها إدارة الأندرويد؟ */
    public static boolean bioOn(Context c) {
        return sp(c).getBoolean("bio", false) && bioAvailable(c);
    }

    public static void setBio(Context c, boolean on) {
        sp(c).edit().putBoolean("bio", on).apply();
    }

    /** هل الجهاز يدعم المصادقة البيومترية/قفل الجهاز (و مُسجَّل فيه)؟ */
    public static boolean bioAvailable(Context c) {
        try {
            // API 30+ accepts a weak biometric or the device credential, API 29 uses the
            // biometric-only check, and API 28 only checks for fingerprint hardware. Lower levels
            // and any thrown error give false.
            if (Build.VERSION.SDK_INT >= 30) {
                BiometricManager bm = c.getSystemService(BiometricManager.class);
                return bm != null && bm.canAuthenticate(
                        BiometricManager.Authenticators.BIOMETRIC_WEAK
                                | BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS;
            } else if (Build.VERSION.SDK_INT >= 29) {
                BiometricManager bm = c.getSystemService(BiometricManager.class);
                return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            } else if (Build.VERSION.SDK_INT >= 28) {
                return c.getPackageManager().hasSystemFeature("android.hardware.fingerprint");
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Shared across calls and only read or written on the main thread, since the callbacks use the
     * main executor.
     */
    private static boolean prompting = false;

    /** يعرض موجه البصمة/قفل الجهاز. عند النجاح يُستدعى onOk. */
    public static void prompt(final MainActivity act, final Runnable onOk) {
        if (Build.VERSION.SDK_INT < 28) return;
        if (prompting) return;            // منع تعدّد الحوارات في الوقت نفسه
        prompting = true;
        try {
            Executor ex = act.getMainExecutor();
            BiometricPrompt.Builder b = new BiometricPrompt.Builder(act)
                    .setTitle("خدماتي")
                    .setSubtitle("أكّد هويتك للمتابعة");
            // The device credential is only allowed on API 30+. Below that the builder needs a
            // negative button, which here just closes the prompt so the PIN can be used.
            if (Build.VERSION.SDK_INT >= 30) {
                b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                b.setNegativeButton("استخدام الرمز", ex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { prompting = false; }
                });
            }
            b.build().authenticate(new CancellationSignal(), ex,
                    new BiometricPrompt.AuthenticationCallback() {
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            prompting = false; onOk.run();
                        }
                        // An error or cancel only clears the flag, so onOk runs only after a
                        // successful authentication.
                        public void onAuthenticationError(int code, CharSequence err) { prompting = false; }
                    });
        } catch (Throwable t) { prompting = false; }
    }

    /**
     * يمنع لقطة معاينة الشاشات الأخيرة (API 33+) بينما قفل التطبيق مُفعَّل.
     */
    public static void applyRecents(Activity a) {
        if (Build.VERSION.SDK_INT >= 33) {
            // Call this again after setPin or disable, since it reads the current lock state only
            // once.
            try { a.setRecentsScreenshotEnabled(!enabled(a)); } catch (Throwable ignored) {}
        }
    }
}
