package com.elnobex.store;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Floating chat heads over other apps while the app is in the background: one round avatar per
 * chat with an unread count and a short preview bubble. A tap opens ChatPopupActivity on that
 * chat; a long press removes the head. The running service keeps the process alive while heads
 * show.
 */
public class ChatHeadService extends Service {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** One head per chat id, in the order they came. Touched on the main thread only. */
    private static final LinkedHashMap<Long, Head> HEADS = new LinkedHashMap<>();
    private static boolean hidden;

    private static final class Head {
        View root;
        ImageView avatar;
        TextView bubble, badge;
        int count;
        String name = "", image = "";
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_NOT_STICKY; }

    @Override public void onDestroy() {
        removeAll(getApplicationContext());
        super.onDestroy();
    }

    /** Overlay permission granted ("draw over other apps"). */
    static boolean canShow(Context c) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(c);
    }

    /** The system screen that grants the overlay permission to this app. */
    static Intent permissionIntent(Context c) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + c.getPackageName()));
    }

    /**
     * Shows or updates the head of this chat. True only when it is on screen; false lets the caller
     * post the normal notification. May be called from any thread.
     */
    static boolean show(Context c, final long chatId, final String name, final String image, final String preview) {
        if (chatId <= 0 || !canShow(c)) return false;
        final Context app = c.getApplicationContext();
        final boolean[] ok = {false};
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ok[0] = put(app, chatId, name, image, preview);
        } else {
            final CountDownLatch done = new CountDownLatch(1);
            // Claimed by whichever comes first: the main-thread run (adds the head) or a wait that
            // timed out (gives up), so a late run adds no head beside the notification.
            final AtomicBoolean claimed = new AtomicBoolean();
            MAIN.post(new Runnable() { public void run() {
                try { if (claimed.compareAndSet(false, true)) ok[0] = put(app, chatId, name, image, preview); }
                finally { done.countDown(); }
            } });
            boolean ran;
            try { ran = done.await(3, TimeUnit.SECONDS); } catch (InterruptedException e) { ran = false; }
            if (!ran && claimed.compareAndSet(false, true)) return false;
            try { done.await(); } catch (InterruptedException e) { return false; }
        }
        if (ok[0]) {
            try { app.startService(new Intent(app, ChatHeadService.class)); } catch (RuntimeException ignored) {}
        }
        return ok[0];
    }

    /** Removes every head and stops the service (logout). */
    static void dismissAll(final Context c) {
        final Context app = c.getApplicationContext();
        Runnable r = new Runnable() { public void run() {
            removeAll(app);
            try { app.stopService(new Intent(app, ChatHeadService.class)); } catch (RuntimeException ignored) {}
        } };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else MAIN.post(r);
    }

    /** Hides the heads while the app itself is in front; shows them again when it leaves. */
    static void setHidden(final boolean h) {
        Runnable r = new Runnable() { public void run() {
            hidden = h;
            for (Head hd : HEADS.values()) hd.root.setVisibility(h ? View.GONE : View.VISIBLE);
        } };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else MAIN.post(r);
    }

    // ── main thread ──────────────────────────────────────────────────────────

    private static WindowManager wm(Context c) { return (WindowManager) c.getSystemService(Context.WINDOW_SERVICE); }

    private static boolean put(Context c, long chatId, String name, String image, String preview) {
        Head h = HEADS.get(chatId);
        try {
            if (h == null) {
                h = build(c, chatId);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                // Stacked down the right edge, one slot per head.
                lp.gravity = Gravity.TOP | Gravity.RIGHT;
                lp.x = UI.dp(c, 8);
                lp.y = UI.dp(c, 120 + 72 * (HEADS.size() % 6));
                wm(c).addView(h.root, lp);
                HEADS.put(chatId, h);
            }
        } catch (RuntimeException e) {
            return false;       // no overlay window possible: the notification follows
        }
        h.count++;
        h.name = name == null ? "" : name;
        h.avatar.setContentDescription(h.name);
        String img = image == null ? "" : image;
        if (!img.equals(h.image) || h.avatar.getDrawable() == null) { h.image = img; loadAvatar(c, h, img); }
        h.badge.setText(h.count > 99 ? "99+" : String.valueOf(h.count));
        h.badge.setVisibility(View.VISIBLE);
        String p = preview == null ? "" : preview;
        h.bubble.setText(h.name.length() > 0 ? h.name + "\n" + p : p);
        h.bubble.setVisibility(View.VISIBLE);
        final TextView b = h.bubble;
        MAIN.removeCallbacksAndMessages(b);
        MAIN.postAtTime(new Runnable() { public void run() { b.setVisibility(View.GONE); } },
                b, android.os.SystemClock.uptimeMillis() + 5000);
        h.root.setVisibility(hidden ? View.GONE : View.VISIBLE);
        return true;
    }

    private static Head build(final Context c, final long chatId) {
        final Head h = new Head();
        LinearLayout row = new LinearLayout(c);
        // Bubble to the left of the avatar whatever the locale.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        row.setGravity(Gravity.CENTER_VERTICAL);

        h.bubble = new TextView(c);
        h.bubble.setTextSize(13);
        h.bubble.setTextColor(0xFF0F172A);
        h.bubble.setTextDirection(View.TEXT_DIRECTION_RTL);
        h.bubble.setMaxWidth(UI.dp(c, 220));
        h.bubble.setMaxLines(3);
        h.bubble.setEllipsize(TextUtils.TruncateAt.END);
        if (Fonts.regular != null) h.bubble.setTypeface(Fonts.regular);
        h.bubble.setPadding(UI.dp(c, 12), UI.dp(c, 8), UI.dp(c, 12), UI.dp(c, 8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF); bg.setCornerRadius(UI.dp(c, 16)); bg.setStroke(1, 0xFFE2E8F0);
        h.bubble.setBackground(bg);
        h.bubble.setElevation(UI.dp(c, 4));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
        blp.rightMargin = UI.dp(c, 8);
        row.addView(h.bubble, blp);

        FrameLayout box = new FrameLayout(c);
        box.setPadding(UI.dp(c, 4), UI.dp(c, 4), UI.dp(c, 4), UI.dp(c, 4));
        h.avatar = new ImageView(c);
        h.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL); ring.setColor(0xFFE8F0FE); ring.setStroke(UI.dp(c, 2), 0xFFFFFFFF);
        h.avatar.setBackground(ring);
        h.avatar.setElevation(UI.dp(c, 6));
        Img.circle(h.avatar);
        box.addView(h.avatar, new FrameLayout.LayoutParams(UI.dp(c, 56), UI.dp(c, 56)));

        h.badge = new TextView(c);
        h.badge.setTextSize(11);
        h.badge.setTextColor(0xFFFFFFFF);
        h.badge.setGravity(Gravity.CENTER);
        h.badge.setMinWidth(UI.dp(c, 20));
        h.badge.setPadding(UI.dp(c, 5), 0, UI.dp(c, 5), 0);
        GradientDrawable bd = new GradientDrawable();
        bd.setColor(0xFFEF4444); bd.setCornerRadius(UI.dp(c, 10)); bd.setStroke(UI.dp(c, 2), 0xFFFFFFFF);
        h.badge.setBackground(bd);
        h.badge.setElevation(UI.dp(c, 8));
        box.addView(h.badge, new FrameLayout.LayoutParams(-2, UI.dp(c, 20), Gravity.TOP | Gravity.RIGHT));
        row.addView(box);

        View.OnClickListener open = new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent in = new Intent(c, ChatPopupActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                in.putExtra("kh_chat_id", chatId)
                  .putExtra("kh_chat_name", h.name)
                  .putExtra("kh_chat_image", h.image);
                try { c.startActivity(in); } catch (RuntimeException ignored) {}
                remove(c, chatId);
            }
        };
        View.OnLongClickListener drop = new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { remove(c, chatId); return true; }
        };
        h.avatar.setOnClickListener(open);
        h.bubble.setOnClickListener(open);
        h.avatar.setOnLongClickListener(drop);
        h.root = row;
        return h;
    }

    /** Avatar off the main thread: bundled defaults, else the server image. */
    private static void loadAvatar(final Context c, final Head h, final String img) {
        int res = Img.defaultAvatar(img);
        if (res != 0 || img.length() == 0) { h.avatar.setImageResource(res != 0 ? res : R.drawable.avatar_man); return; }
        new Thread(new Runnable() { public void run() {
            Bitmap b = null;
            try {
                byte[] d = Net.bytes(img);
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = 2;
                b = BitmapFactory.decodeByteArray(d, 0, d.length, o);
            } catch (Exception ignored) {}
            final Bitmap fb = b;
            MAIN.post(new Runnable() { public void run() {
                if (fb != null && img.equals(h.image)) h.avatar.setImageBitmap(fb);
                else if (h.avatar.getDrawable() == null) h.avatar.setImageResource(R.drawable.avatar_man);
            } });
        } }).start();
    }

    private static void remove(Context c, long chatId) {
        Head h = HEADS.remove(chatId);
        if (h != null) {
            MAIN.removeCallbacksAndMessages(h.bubble);
            try { wm(c).removeView(h.root); } catch (RuntimeException ignored) {}
        }
        if (HEADS.isEmpty()) {
            try { c.stopService(new Intent(c, ChatHeadService.class)); } catch (RuntimeException ignored) {}
        }
    }

    private static void removeAll(Context c) {
        for (Long id : new ArrayList<>(HEADS.keySet())) {
            Head h = HEADS.remove(id);
            MAIN.removeCallbacksAndMessages(h.bubble);
            try { wm(c).removeView(h.root); } catch (RuntimeException ignored) {}
        }
    }
}
