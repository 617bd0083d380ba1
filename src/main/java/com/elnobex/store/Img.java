/*
 * Loads bitmaps into ImageViews on a background job through Bg and keeps recent results in two
 * static LRU caches, one for images and one for video frames. load resolves bundled markers and
 * default avatars first, then the cache, then downloads and decodes with power-of-two
 * downsampling; videoThumb grabs a frame from a video URL. Both tag the view before any work and
 * apply a finished result only while the tag still matches, so a view reused for another path
 * ignores late results. circle clips a view to an oval.
 */
package com.elnobex.store;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.media.MediaMetadataRetriever;
import android.util.LruCache;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Off-main-thread image loading with an LRU cache and downsampling.
 */
public final class Img {

    private Img() {}

    /**
     * Without an overridden sizeOf, 24 counts entries, not bytes.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(24);
    /**
     * Keyed by the raw path, while the view tag carries a "v:" prefix so it never equals an image
     * tag for the same path.
     */
    private static final LruCache<String, Bitmap> VCACHE = new LruCache<>(24);

    /** Clip a view to a circle. */
    public static void circle(View v) {
        // The oval is computed from the view's current size each time, so it follows resizes and
        // is a circle only for a square view.
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline o) {
                o.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        v.setClipToOutline(true);
    }

    public interface ThumbDone { void done(Bitmap b); }

    /** Grab a frame from a video URL and show it in the given view. */
    public static void videoThumb(Activity a, final ImageView iv, final String path, final ThumbDone cb) {
        if (path == null || path.length() == 0) return;
        final String key = "v:" + path;
        iv.setTag(key);
        Bitmap cached = VCACHE.get(path);
        if (cached != null) {
            iv.setImageBitmap(cached);
            if (cb != null) cb.done(cached);
            return;
        }
        Bg.go(a, new Bg.Job<Bitmap>() {
            @Override public Bitmap run() throws Exception {
                // Relative paths get Net.BASE, with a slash added when missing, so "a/b.mp4"
                // becomes BASE + "/a/b.mp4".
                String url = path.startsWith("http") ? path :
                        Net.BASE + (path.startsWith("/") ? "" : "/") + path;
                MediaMetadataRetriever r = new MediaMetadataRetriever();
                try {
                    // The session cookie goes only to URLs Net.own accepts; others get no extra
                    // headers.
                    if (Net.own(url)) {
                        HashMap<String, String> h = new HashMap<>();
                        String c = Me.cookieHeader();
                        if (c.length() > 0) h.put("Cookie", c);
                        r.setDataSource(url, h);
                    } else {
                        r.setDataSource(url, new HashMap<String, String>());
                    }
                    // Frame at ~0.5s, falling back to the first frame for short clips.
                    Bitmap b = r.getFrameAtTime(500000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (b == null) b = r.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // With no frame the job fails, the fail handler ignores it, and the view keeps
                    // whatever it showed.
                    if (b == null) throw new Bg.Msg("thumb");
                    int w = b.getWidth(), h = b.getHeight();
                    // Scales to 640 wide, keeping the ratio: 1920x1080 becomes 640x360, and
                    // Math.max keeps the height at least 1.
                    if (w > 640) {
                        b = Bitmap.createScaledBitmap(b, 640, Math.max(1, h * 640 / w), true);
                    }
                    return b;
                } finally {
                    // In finally so the retriever is released on failure as well as success.
                    try { r.release(); } catch (Exception ignore) {}
                }
            }
        }, new Bg.Ok<Bitmap>() {
            @Override public void ok(Bitmap b) {
                // Cached even if the view has moved on, so the next request for this path hits the
                // cache.
                VCACHE.put(path, b);
                if (key.equals(iv.getTag())) iv.setImageBitmap(b);
                if (cb != null && key.equals(iv.getTag())) cb.done(b);
            }
        }, new Bg.Fail() { @Override public void fail(String m) {} });
    }

    /**
     * Clears only the image cache; video frames stay.
     */
    public static void forget(String path) { CACHE.remove(path); }

    /**
     * Maps the shipped default avatar file names to bundled drawables;
     * returns 0 for any other path.
     */
    static int defaultAvatar(String path) {
        if (path == null) return 0;
        String p = path.trim();
        // The query and directory are stripped and case ignored, so "/img/Default.JPG?v=3" maps to
        // avatar_man.
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        p = p.substring(p.lastIndexOf('/') + 1).toLowerCase();
        if (p.equals("default2.jpg") || p.equals("default2-user.png")) return R.drawable.avatar_woman;
        if (p.equals("default.jpg") || p.equals("default-user.png") || p.equals("default.png")) {
            return R.drawable.avatar_man;
        }
        return 0;
    }

    public static void load(Activity a, final ImageView iv, String path, int maxPx) {
        load(a, iv, path, maxPx, null);
    }

    public static void load(Activity a, final ImageView iv, final String path, final int maxPx, final ThumbDone cb) {
        if (path == null || path.length() == 0) return;
        // These markers set a bundled drawable directly, without touching the tag, the cache or
        // the callback.
        if (path.equals("local:bot")) { iv.setImageResource(R.drawable.sys_bot); return; }
        if (path.equals("local:bell")) { iv.setImageResource(R.drawable.sys_bell); return; }

        int res = defaultAvatar(path);
        if (res != 0) {
            String key = "local:" + res;
            iv.setTag(key);
            Bitmap b = CACHE.get(key);
            if (b == null) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Decodes at the resource's own pixel size instead of scaling for screen density.
                o.inScaled = false;
                b = BitmapFactory.decodeResource(a.getResources(), res, o);
                if (b != null) CACHE.put(key, b);
            }
            if (b != null) {
                iv.setImageBitmap(b);
                if (cb != null) cb.done(b);
            } else {
                // If decoding fails the drawable is set directly and the callback is not called.
                iv.setImageResource(res);
            }
            return;
        }
        iv.setTag(path);
        Bitmap cached = CACHE.get(path);
        if (cached != null) {
            iv.setImageBitmap(cached);
            if (cb != null) cb.done(cached);
            return;
        }
        Bg.go(a, new Bg.Job<Bitmap>() {
            @Override public Bitmap run() throws Exception {
                byte[] data;
                try {
                    data = Net.bytes(path);
                } catch (Exception e) {
                    // External links that fail directly are fetched through the server.
                    if (path.startsWith("http") && !Net.own(path)) {
                        data = Net.bytes("/api/n/link_image?u="
                                + URLEncoder.encode(path, "UTF-8"));
                    } else {
                        // Own-server and relative paths have no fallback, so the original error
                        // fails the job.
                        throw e;
                    }
                }
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                // A bounds-only decode fills outWidth without allocating pixels.
                BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                // sample doubles while one more halving still leaves width at least maxPx: width
                // 3000 with maxPx 500 goes 1500 then 750, stops at 375, so sample is 4 and the
                // decoded width 750; only width is considered.
                int sample = 1;
                while (opt.outWidth / (sample * 2) >= maxPx) sample *= 2;
                // Fresh options so the real decode is not bounds-only.
                opt = new BitmapFactory.Options();
                opt.inSampleSize = sample;
                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                if (b == null) throw new Bg.Msg("img");
                return b;
            }
        }, new Bg.Ok<Bitmap>() {
            @Override public void ok(Bitmap b) {
                CACHE.put(path, b);
                // The result is applied only if the view still shows this path, and the callback
                // follows the same check.
                if (path.equals(iv.getTag())) {
                    iv.setImageBitmap(b);
                    if (cb != null) cb.done(b);
                }
            }
        }, new Bg.Fail() {
            @Override public void fail(String m) { /* leave the placeholder in place */ }
        });
    }
}
