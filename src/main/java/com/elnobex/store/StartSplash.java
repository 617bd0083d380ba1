/*
 * Shows a full-screen launch splash: it swaps the activity's content for its own overlay, starts a
 * short sound, runs a timed badge, flash, ring and logo animation, then calls the supplied
 * callback. The constructor builds every view hidden, run attaches the overlay and arms two
 * timers, and sound prepares the audio asynchronously. The animation starts once, from whichever
 * comes first: the 450 ms timer, audio ready, an audio error or a setup failure. It ends once,
 * from either the 5000 ms fallback or the sequence's own step 3000 ms after it starts.
 */
package com.elnobex.store;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

final class StartSplash {
    /**
     * Static, so a splash started later can release a player still held by an earlier one; it is
     * cleared when that player completes or errors.
     */
    private static MediaPlayer player;
    private final MainActivity activity;
    private final FrameLayout root;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable done;
    private final View flash;
    private final View ring1;
    private final View ring2;
    private final ZexBadge badge;
    private final ImageView logo;
    private final TextView name;
    /**
     * Guards so begin and finish each act once, though several callbacks can reach them; both are
     * only touched on the main thread.
     */
    private boolean begun;
    private boolean finished;

    private StartSplash(MainActivity activity, FrameLayout contentRoot, Runnable done) {
        this.activity = activity;
        this.done = done;
        this.root = new FrameLayout(activity);
        root.setBackgroundColor(Theme.bg(-1));

        // Strips the alpha byte so the colours below can put their own alpha on the accent: 0xC0
        // at the glow's centre fading to fully transparent at its edge, and fully opaque for the
        // ring strokes.
        int accent = UI.ACCENT & 0x00FFFFFF;

        // Soft accent bloom behind the logo.
        this.flash = new View(activity);
        GradientDrawable glow = new GradientDrawable();
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setGradientRadius(UI.dp(activity, 280));
        glow.setColors(new int[]{0xC0000000 | accent, accent});
        flash.setBackground(glow);
        flash.setAlpha(0f);
        root.addView(flash, new FrameLayout.LayoutParams(UI.dp(activity, 560), UI.dp(activity, 560), Gravity.CENTER));

        // Two staggered rings that burst outward as the logo lands.
        this.ring1 = ring(accent);
        this.ring2 = ring(accent);

        // Animated badge shown before the logo.
        int badgeColor = UI.dark ? UI.ACCENT_TEXT : UI.ACCENT;
        // The badge colour depends on the dark flag, while the second accent stays fixed.
        this.badge = new ZexBadge(activity, 64, 0, UI.DIM, UI.TEXT,
                badgeColor, UI.ACCENT2);
        badge.setAlpha(0f);
        root.addView(badge, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        // Logo starts hidden and small; lands with the flash.
        this.logo = new ImageView(activity);
        logo.setImageResource(com.elnobex.store.R.drawable.logo);
        logo.setAlpha(0f);
        logo.setScaleX(0.2f);
        logo.setScaleY(0.2f);
        root.addView(logo, new FrameLayout.LayoutParams(UI.dp(activity, 190), UI.dp(activity, 190), Gravity.CENTER));

        this.name = UI.brandText(activity, 38, UI.ACCENT);
        name.setAlpha(0f);
        FrameLayout.LayoutParams nameLp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
        // Pushes the name 144 dp below centre so it sits under the 190 dp logo rather than over
        // it.
        nameLp.topMargin = UI.dp(activity, 144);
        root.addView(name, nameLp);
    }

    static void run(MainActivity activity, FrameLayout contentRoot, Runnable done) {
        // Views are built first and only attached in start, so the old content is removed in the
        // same step that shows the splash.
        new StartSplash(activity, contentRoot, done).start(contentRoot);
    }

    /**
     * Each ring is a 200 dp transparent oval with a 3 dp opaque accent stroke, hidden until burst
     * sets its alpha.
     */
    private View ring(int accent) {
        View v = new View(activity);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(Color.TRANSPARENT);
        g.setStroke(UI.dp(activity, 3), 0xFF000000 | accent);
        v.setBackground(g);
        v.setAlpha(0f);
        root.addView(v, new FrameLayout.LayoutParams(UI.dp(activity, 200), UI.dp(activity, 200), Gravity.CENTER));
        return v;
    }

    private void start(FrameLayout contentRoot) {
        contentRoot.removeAllViews();
        contentRoot.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The 450 ms timer starts the animation even if the audio is slow or silent. The 5000 ms
        // timer ends the splash if the normal finish step never runs.
        handler.postDelayed(new Runnable() { public void run() { begin(); } }, 450);
        handler.postDelayed(new Runnable() { public void run() { finish(); } }, 5000);
        sound();
    }

    private void sound() {
        MediaPlayer mp = null;
        try {
            if (player != null) {
                // Frees a player left by an earlier splash before a new one is created.
                try { player.release(); } catch (Exception ignored) {}
                player = null;
            }
            mp = new MediaPlayer();
            // Play straight from the APK asset; if it can't be opened as a
            // descriptor, copy it to the cache once and play that file.
            try {
                AssetFileDescriptor fd = activity.getAssets().openFd("audio/start.wav");
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } catch (Exception assetErr) {
                File f = new File(activity.getCacheDir(), "start_splash.wav");
                // The cached copy is reused only when it exists and is non-empty, so an empty file
                // left behind is written again.
                if (!f.exists() || f.length() == 0) {
                    try (InputStream in = activity.getAssets().open("audio/start.wav");
                         FileOutputStream out = new FileOutputStream(f)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                    } catch (Exception copyErr) {
                        // Removes a partly written file so the next attempt copies afresh. The
                        // rethrow sends control to the outer catch, which releases the player and
                        // starts the animation silently.
                        f.delete();
                        throw copyErr;
                    }
                }
                // Puts the player back in its idle state, so the file source can be set even after
                // the descriptor attempt failed part way.
                mp.reset();
                mp.setDataSource(f.getAbsolutePath());
            }
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer p) {
                    try { p.start(); } catch (Exception ignored) {}
                    // Audio readiness can start the animation before the 450 ms timer does; the
                    // begun flag keeps the later call from scheduling the steps twice.
                    begin();
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer p) {
                    try { p.release(); } catch (Exception ignored) {}
                    if (player == p) player = null;
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer p, int what, int extra) {
                    try { p.release(); } catch (Exception ignored) {}
                    if (player == p) player = null;
                    begin();
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called for this player.
                    return true;
                }
            });
            // Stored before prepareAsync so a later splash can release it even while preparation
            // is still pending.
            player = mp;
            mp.prepareAsync();
        } catch (Exception setupErr) {
            if (mp != null) {
                try { mp.release(); } catch (Exception releaseErr) {}
                if (player == mp) player = null;
            }
            begin();
        }
    }

    private void postAfter(long delay, Runnable action) {
        handler.postDelayed(action, delay);
    }

    private void begin() {
        // All delays below count from this call, not from start. For example, if it fires from the
        // 450 ms timer, the final step lands at 450 + 3000 = 3450 ms, well before the 5000 ms
        // fallback.
        if (begun) return;
        begun = true;

        // 1) Badge pops in and plays its 800 ms animation.
        postAfter(600, new Runnable() { public void run() {
            badge.setScaleX(0.8f);
            badge.setScaleY(0.8f);
            badge.setAlpha(1f);
            badge.animate().scaleX(1f).scaleY(1f).setDuration(160)
                    .setInterpolator(new OvershootInterpolator(2f)).start();
            badge.play(0, 800);
        } });

        // 2) Badge fades out while growing.
        postAfter(1380, new Runnable() { public void run() {
            // Starts 180 ms after the badge's 800 ms play began at 600, and ends at about 1550,
            // overlapping the flash at 1500.
            badge.animate().alpha(0f).scaleX(1.18f).scaleY(1.18f).setDuration(170)
                    .setInterpolator(new AccelerateInterpolator()).start();
        } });

        // 3) Accent bloom flash and first ring burst.
        postAfter(1500, new Runnable() { public void run() {
            flash.setScaleX(0.4f);
            flash.setScaleY(0.4f);
            // A quick 90 ms swell to full opacity, then a slower 420 ms fade while it keeps
            // growing, so the bloom looks like a flash rather than a glow.
            flash.animate().alpha(1f).scaleX(1.3f).scaleY(1.3f).setDuration(90)
                    .withEndAction(new Runnable() { public void run() {
                        flash.animate().alpha(0f).scaleX(1.6f).scaleY(1.6f)
                                .setDuration(420).start();
                    } }).start();
            burst(ring1, 520);

            // 4) Logo lands.
            logo.setRotation(-14f);
            logo.animate().alpha(1f).scaleX(1f).scaleY(1f).rotation(0f)
                    .setDuration(420).setInterpolator(new OvershootInterpolator(2.4f)).start();
        } });

        // 5) Second ring for a layered burst.
        postAfter(1590, new Runnable() { public void run() { burst(ring2, 620); } });

        // 6) Brand name rises into place.
        postAfter(1720, new Runnable() { public void run() {
            name.setTranslationY(UI.dp(activity, 18));
            name.animate().alpha(1f).translationY(0f).setDuration(260)
                    .setInterpolator(new DecelerateInterpolator()).start();
        } });

        // 7) Soft settle pulse on the logo.
        postAfter(2000, new Runnable() { public void run() {
            logo.animate().scaleX(1.07f).scaleY(1.07f).setDuration(130)
                    .withEndAction(new Runnable() { public void run() {
                        logo.animate().scaleX(1f).scaleY(1f).setDuration(220).start();
                    } }).start();
        } });

        // 8) Fade out before handing over.
        postAfter(2700, new Runnable() { public void run() {
            // The 300 ms fade ends exactly when the finish step at 3000 runs.
            root.animate().alpha(0f).setDuration(300).start();
        } });
        postAfter(3000, new Runnable() { public void run() { finish(); } });
    }

    private void burst(View ring, long duration) {
        // The 200 dp ring grows from 60 dp (0.3 scale) to 560 dp (2.8 scale) while fading from 0.9
        // to fully transparent, which matches the flash's 560 dp box.
        ring.setScaleX(0.3f);
        ring.setScaleY(0.3f);
        ring.setAlpha(0.9f);
        ring.animate().scaleX(2.8f).scaleY(2.8f).alpha(0f).setDuration(duration)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    private void finish() {
        if (finished) return;
        finished = true;
        // Cancels every pending step, including the 5000 ms fallback or any animation steps still
        // queued, so nothing later touches the overlay after the hand-over.
        handler.removeCallbacksAndMessages(null);
        // If the activity is already closing, the callback is skipped, but finished stays set so
        // later calls do nothing.
        if (activity.isFinishing()) return;
        done.run();
    }
}
