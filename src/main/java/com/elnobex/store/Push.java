package com.elnobex.store;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * Reports the current FCM token to the server's /update_token endpoint so pushes target
 * this install. Skips a repeat of the same (token, user) pair within ten minutes and sends
 * off the main thread; Firebase errors are swallowed.
 */
public final class Push {
    private Push() {}

    private static final String PREFS = "kh_push";
    /**
     * Holds "token|user id" of the last report. Empty means nothing is suppressed.
     */
    private static String lastSent = "";       // in-memory dedup for this process
    private static long lastSentAt = 0;

    /** Fetch the token and report it. No-op when not signed in. */
    public static void register(final Context ctx) {
        if (!Me.in()) return;
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        public void onComplete(Task<String> task) {
                            try {
                                if (task.isSuccessful() && task.getResult() != null) send(ctx, task.getResult());
                            } catch (Throwable ignore) {}
                        }
                    });
        } catch (Throwable ignore) {} // Firebase unavailable → silently skip
    }

    /** Report a token to the server. Safe to call when tokens rotate. */
    public static void send(final Context ctx, final String token) {
        // A null token or one shorter than 20 characters is treated as no token.
        if (!Me.in() || token == null || token.length() < 20) return;

        // Suppress a repeat of the same (token, user) pair within the last ten minutes.
        String key = token + "|" + Me.id;
        long now = System.currentTimeMillis();
        // 600000ms is ten minutes.
        if (key.equals(lastSent) && now - lastSentAt < 600000) return;
        // Recorded before the request, so a second call while it runs is also suppressed. Clearing
        // lastSent on failure lets the next call through.
        lastSent = key; lastSentAt = now;

        // The network call runs on a new thread, so send() returns immediately.
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject r = Net.postJson("/update_token",
                        new JSONObject().put("token", token).put("origin", "android_native"));
                if (!"success".equals(r.optString("status"))) lastSent = ""; // allow a retry
            } catch (Exception e) {
                lastSent = ""; // network hiccup → allow a later retry
            }
        }}).start();
    }

    /** Clear local memory so the next call re-reports the token. */
    public static void forget() { lastSent = ""; lastSentAt = 0; }

    // ── Android 13+ notification permission ──
    /** Show the POST_NOTIFICATIONS prompt once, if it hasn't been granted. */
    public static void askPermission(Activity a) {
        if (Build.VERSION.SDK_INT < 33) return;
        if (a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            return;
        SharedPreferences p = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (p.getBoolean("asked", false)) return; // never nag on every launch
        // The flag is written before the prompt, so a denial or a dismissal is never asked about
        // again.
        p.edit().putBoolean("asked", true).apply();
        // The result arrives in the activity's onRequestPermissionsResult with this request code.
        a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7101);
    }
}
