/*
 * Runs one chat thread as a self-contained FrameLayout. The constructor builds the header, the
 * scrolling message list, the typing row, the composer and the modal layers, then fires the first
 * poll. poll fetches messages newer than lastId and renders ids not yet in seen through addMessage
 * and buildBubble. It reschedules itself 3 s after a reply or 6 s after a failure while the view
 * is attached, and every 2nd and 10th reply also checks typing and online status. Rendering fills
 * ownGroups, which placeReceipt uses for the read mark, and the mv lists that openMediaViewer
 * shows. Text, file and voice sends share the sending flag and end with a poll, while cur and
 * curVideo let only one inline audio player and one inline video be started at a time.
 */
package com.elnobex.store;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat thread with one peer (or one of the system feeds): polling for new messages,
 * typing / online status, text, file and voice sending, and inline audio / video.
 */
public final class ChatView extends FrameLayout {

    /**
     * Colour constants are mostly routed through Theme.bg or Theme.fg at the point of use, so the
     * raw values here are inputs to those calls rather than final colours.
     */
    private static final int ACC = 0xFF5B7CF7, OWN1 = 0xFF4F8EF7, ACC2 = 0xFF7C5CFC;
    private static final int OTHER = 0xFFF0F2F5, INKC = 0xFF6B7280, OTXT = 0xFF1A1A2E;
    private static final int BGC = 0xFFF7F8FC, LINE = 0x12000000, WHITE = 0xFFFFFFFF;
    private static final int GREEN = 0xFF25D366, GRAY = 0xFF9CA3AF;
    /**
     * Request codes used with startActivityForResult in attachItem (REQ_IMG, REQ_AUDIO, REQ_FILE)
     * and with requestPermissions in startRec (REQ_MIC); onPicked compares its req argument
     * against REQ_IMG to decide whether a pick is treated as a photo.
     */
    public static final int REQ_IMG = 4201, REQ_AUDIO = 4202, REQ_FILE = 4203, REQ_MIC = 4204;

    private final MainActivity activity;
    /**
     * Peer id: it decides system mode in the constructor and is built into every request path this
     * view sends, from polling to blocking.
     */
    private final long cid;
    private final String cname, cimage;
    /**
     * True only for the two fixed feed ids; such chats get no composer, call buttons, menu or
     * presence dot, and never run the typing or online checks.
     */
    private final boolean system;

    // header
    private final TextView subText;
    private final View onlineDot;
    private Dialog mediaDl;          // the media viewer, dismissed when the view detaches

    // messages area
    private final ScrollView sv;
    private final LinearLayout msgs;
    private final PullRefresh ptr;
    /**
     * Set by refresh and cleared by the next poll reply or failure; while it is set, poll plays no
     * sounds, zeroes unread and jumps to the bottom without animation.
     */
    private boolean refreshing = false;
    private final TextView empty;
    /**
     * unread counts incoming messages that arrived while the list was scrolled away from the
     * bottom; toBottom resets it to 0 and updateScrollBtn shows it on the badge.
     */
    private final TextView unreadTv; private final View scrollBtn; private final View typingRow; private int unread = 0;

    // attached-file preview
    private final View previewBar;
    private final TextView prevIconTv; private final ImageView prevThumb; private final TextView prevName, prevSize;
    /**
     * File picked through onPicked and waiting in the preview bar; pendBytes being non-null is
     * what send and sendFile test, and cancelFile clears only pendBytes, leaving the other three
     * to be overwritten by the next pick.
     */
    private byte[] pendBytes; private String pendName, pendMime; private boolean pendImage;
    /**
     * Parts of the preview bar's send button, switched between arrow and spinner and between
     * enabled and disabled by setFileSending.
     */
    private ImageView sfIcon; private ProgressBar sfSpin; private TextView sfText; private View sfBtn;

    // inline video — one playing at a time
    private final class InlineVideo {
        /**
         * Inline video tile: a black rounded frame with a VideoView under a poster, spinner and
         * play button; nothing loads until the first toggle. started, ready and playing step
         * through idle, preparing, playing and paused, and reset returns to idle from any of them.
         * The outer curVideo holds the started instance, so starting another resets it first. url
         * is the stream location, resolved against Net.BASE on play when relative, and dl is the
         * download path passed on to VideoPlayer.
         */
        final String url, dl;
        final FrameLayout root;
        final android.widget.VideoView vv;
        final android.widget.ImageView thumb;
        final ProgressBar pb;
        final TextView btn;
        boolean started, ready, playing;

        InlineVideo(final String u, final String d) {
            url = u; dl = d;
            root = new FrameLayout(activity);
            root.setBackground(box(0xFF000000, 14));
            root.setClipToOutline(true);
            vv = new android.widget.VideoView(activity);
            vv.setVisibility(INVISIBLE);
            root.addView(vv, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            thumb = new android.widget.ImageView(activity);
            thumb.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            root.addView(thumb, new FrameLayout.LayoutParams(-1, -1));
            pb = new ProgressBar(activity); pb.setVisibility(GONE);
            root.addView(pb, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
            btn = UI.text(activity, "▶", 22, WHITE, false);
            btn.setGravity(Gravity.CENTER);
            btn.setBackground(UI.oval(0x80000000));
            root.addView(btn, new FrameLayout.LayoutParams(dp(54), dp(54), Gravity.CENTER));

            Img.videoThumb(activity, thumb, u, null);
            btn.setOnClickListener(new OnClickListener() { public void onClick(View v) { toggle(); } });
            // A tap on the frame starts playback when idle; once started, any tap, paused or not,
            // goes to openBig, which does nothing until the video is prepared.
            root.setOnClickListener(new OnClickListener() { public void onClick(View v) {
                if (!started) toggle(); else openBig();      // tap while playing → fullscreen
            } });

            // Completion and error both return the tile to its idle poster state; returning true
            // from onError marks the error as handled, so no completion callback follows it.
            vv.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                public void onCompletion(android.media.MediaPlayer mp) { reset(); } });
            vv.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
                public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                    reset(); showToast("⚠ تعذر تشغيل الفيديو، يمكنك تحميله"); return true; } });
        }

        /**
         * The first call moves from idle to preparing: it resets any other started video, claims
         * curVideo, shows the spinner and pause glyph and loads the URI, and onPrepared later
         * hides the poster and starts playback. Later calls act only once ready, flipping between
         * pause and play; a tap while still preparing does nothing.
         */
        void toggle() {
            if (!started) {
                if (curVideo != null && curVideo != InlineVideo.this) curVideo.reset();   // one at a time
                curVideo = this; started = true;
                pb.setVisibility(VISIBLE); btn.setText("❚❚"); btn.setAlpha(0.6f);
                vv.setVisibility(VISIBLE);
                // Worked example: "static/uploads/a.mp4" becomes Net.BASE +
                // "/static/uploads/a.mp4", "/x.mp4" gets no extra slash, and any value starting
                // with "http" is used unchanged.
                String full = url.startsWith("http")
                        ? url : Net.BASE + (url.startsWith("/") ? "" : "/") + url;
                java.util.Map<String, String> h = new java.util.HashMap<String, String>();
                // The Cookie header is added only when Net.own accepts the full URL and
                // Me.cookieHeader() returns a non-empty string; otherwise the headers map goes out
                // empty.
                if (Net.own(full)) {
                    String ck = Me.cookieHeader();
                    if (ck.length() > 0) h.put("Cookie", ck);
                }
                // The prepared listener is installed before setVideoURI so it is already in place
                // when preparation completes.
                vv.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                    public void onPrepared(android.media.MediaPlayer mp) {
                        ready = true; pb.setVisibility(GONE); thumb.setVisibility(GONE);
                        vv.start(); playing = true;
                    } });
                vv.setVideoURI(Uri.parse(full), h);
            } else if (ready) {
                if (playing) { vv.pause(); playing = false; btn.setText("▶"); btn.setAlpha(1f); }
                else { vv.start(); playing = true; btn.setText("❚❚"); btn.setAlpha(0.6f); }
            }
        }

        /**
         * Pauses the inline view and hands its position to VideoPlayer.show; when the fullscreen
         * player closes, the callback seeks to the position it reports and resumes only if
         * shouldPlay is true. A RuntimeException from getCurrentPosition leaves pos at 0, so
         * fullscreen starts from the beginning, and exceptions from the later seek or start are
         * swallowed.
         */
        void openBig() {
            if (!ready) return;
            int pos = 0;
            try { pos = vv.getCurrentPosition(); } catch (RuntimeException ignored) {}
            vv.pause(); playing = false; btn.setText("▶"); btn.setAlpha(1f);
            VideoPlayer.show(activity, url, dl, pos, new VideoPlayer.Closed() {
                public void closed(int pos, boolean shouldPlay) {
                    try {
                        vv.seekTo(pos);
                        if (shouldPlay) {
                            vv.start(); playing = true; btn.setText("❚❚"); btn.setAlpha(0.6f);
                        }
                    } catch (RuntimeException ignored) {}
                }
            });
        }

        /**
         * Returns the tile to idle from any state: stops playback, hides the VideoView and
         * restores the poster and play glyph. curVideo is cleared only when this instance holds
         * it, so resetting an older tile never drops the active one.
         */
        void reset() {
            started = false; ready = false; playing = false;
            try { vv.stopPlayback(); } catch (RuntimeException ignored) {}
            vv.setVisibility(INVISIBLE); thumb.setVisibility(VISIBLE);
            pb.setVisibility(GONE); btn.setText("▶"); btn.setAlpha(1f);
            if (curVideo == InlineVideo.this) curVideo = null;
        }

        /**
         * Used by onDetachedFromWindow and refresh; it does exactly what reset does.
         */
        void release() { reset(); }
    }
    private InlineVideo curVideo;

    // inline audio — one playing at a time across all players
    private final class Player {
        /**
         * Inline audio player for voice notes and music files: play button, eight decorative
         * waveform bars, a seekable progress bar and a time label. The MediaPlayer is created
         * lazily on the first toggle and released by stop, so playing again after a stop prepares
         * from scratch. The outer cur holds the active player, and toggling any player stops the
         * previous one first.
         */
        final String url;
        final LinearLayout root;
        final TextView btn, time;
        final UI.Bar bar;
        final View[] waves = new View[8];
        /**
         * mp is null before the first toggle and after stop; ready turns true only in onPrepared,
         * and only then are pause, resume and seeking honoured.
         */
        MediaPlayer mp; boolean ready, playing; ValueAnimator wave;
        /**
         * Progress loop on the main handler: every 250 ms it moves the bar and time label, and it
         * stops rescheduling as soon as mp is gone or playback is not both ready and playing.
         * Duration is clamped to at least 1 so a zero or negative value cannot divide by zero;
         * e.g. 30 000 ms into a 120 000 ms track sets the bar to 0.25.
         */
        final Runnable prog = new Runnable() { public void run() {
            if (mp != null && ready && playing) {
                int dur = Math.max(1, mp.getDuration());
                bar.setProgress((float) mp.getCurrentPosition() / dur);
                time.setText(fmt(mp.getCurrentPosition()));
                handler.postDelayed(this, 250);
            }
        } };

        /**
         * isFile is passed true for uploaded music files, which get the title and download row and
         * a wider minimum width. It is false for recorded notes.
         */
        Player(final String u, String title, final String dl, boolean own, boolean isFile) {
            url = u;
            final int fg = own ? WHITE : ACC;
            root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            // Background alpha depends on both flags: own bubbles get a light white wash, lighter
            // for files, and other bubbles a faint dark wash.
            root.setBackground(box(own ? (isFile ? 0x29FFFFFF : 0x38FFFFFF) : (isFile ? 0x0A000000 : 0x0D000000), 18));
            root.setPadding(dp(12), dp(isFile ? 10 : 8), dp(12), dp(isFile ? 10 : 8));
            root.setMinimumWidth(dp(isFile ? 230 : 200));
            if (isFile) {                                   // 🎵 title + download row (only when it's a file)
                LinearLayout titleRow = new LinearLayout(activity);
                titleRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView ti = UI.text(activity, title, 12, own ? WHITE : OTXT, true);
                ti.setSingleLine(true); ti.setEllipsize(TextUtils.TruncateAt.END);
                ti.setAlpha(0.9f);
                titleRow.addView(ti, new LinearLayout.LayoutParams(0, -2, 1));
                // The download saves under the title with the music prefix removed, so a title of
                // "🎵 song" saves as "song".
                titleRow.addView(dlBtn(dl, own ? WHITE : OTXT, title.replace("🎵 ", "")),
                        new LinearLayout.LayoutParams(dp(26), dp(26)));
                root.addView(titleRow, UI.lp(activity, -1, -2, 0, 6));
            }

            LinearLayout controls = new LinearLayout(activity);
            controls.setGravity(Gravity.CENTER_VERTICAL);
            btn = UI.text(activity, "▶", 15, WHITE, false);
            btn.setGravity(Gravity.CENTER);
            btn.setBackground(UI.gradOval(ACC, ACC2));
            btn.setElevation(dp(2));
            btn.setOnClickListener(new OnClickListener() { public void onClick(View v) { toggle(); } });
            controls.addView(btn, new LinearLayout.LayoutParams(dp(38), dp(38)));

            LinearLayout col = new LinearLayout(activity);
            col.setOrientation(LinearLayout.VERTICAL);
            LinearLayout wrow = new LinearLayout(activity);
            wrow.setGravity(Gravity.CENTER_VERTICAL);
            // Fixed bar heights in dp; paint scales them while playing and stop puts every bar
            // back to scale 1.
            int[] hs = {5, 10, 7, 14, 9, 6, 12, 8};
            for (int i = 0; i < 8; i++) {
                View wv = new View(activity);
                wv.setBackground(box(own ? 0xB3FFFFFF : 0x805B7CF7, 2));
                waves[i] = wv;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(3), dp(hs[i]));
                lp.setMarginEnd(dp(2));
                wrow.addView(wv, lp);
            }
            col.addView(wrow, new LinearLayout.LayoutParams(-2, dp(22)));

            bar = new UI.Bar(activity, own ? 0x47FFFFFF : 0x335B7CF7, own ? WHITE : ACC, true);
            // Seeks are ignored until the player is prepared; the fraction maps to milliseconds,
            // e.g. 0.5 of a 90 000 ms track seeks to 45 000.
            bar.setSeek(new UI.Bar.Seek() { public void to(float f) {
                if (mp != null && ready) mp.seekTo((int) (f * mp.getDuration()));
            } });
            col.addView(bar, new LinearLayout.LayoutParams(-1, dp(16)));
            time = UI.text(activity, "0:00", 10, fg, false);
            time.setTypeface(Fonts.regular);
            time.setAlpha(0.7f);
            // Gravity LEFT pins the time label to the physical left, whatever the layout
            // direction.
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2); tl.gravity = Gravity.LEFT;
            col.addView(time, tl);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, -2, 1);
            cl.setMarginStart(dp(10));
            controls.addView(col, cl);
            root.addView(controls);
        }

        /**
         * Formats milliseconds as minutes and zero-padded seconds by integer division: 65 400 ms
         * gives s = 65, so "1:05"; minutes are not capped, so one hour shows as "60:00".
         */
        String fmt(int ms) { int s = ms / 1000; return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60); }

        /**
         * Stops any other active player and claims cur before acting. With no MediaPlayer it
         * builds one, wires the listeners and prepares asynchronously, showing an ellipsis until
         * onPrepared starts playback and the progress loop. Once ready it flips between pause and
         * play and repaints; a tap while still preparing only reassigns cur.
         */
        void toggle() {
            if (cur != null && cur != this) cur.stop();           // stop others
            cur = this;
            if (mp == null) {
                try {
                    mp = new MediaPlayer();
                    // Relative paths are appended straight to Net.BASE; every URL passed in comes
                    // from toUrl, which yields either an http address or a path that starts with a
                    // slash.
                    mp.setDataSource(url.startsWith("http") ? url : Net.BASE + url);
                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { public void onPrepared(MediaPlayer m) {
                        ready = true; m.start(); playing = true; paint(); handler.post(prog);
                    } });
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { stop(); } });
                    mp.setOnErrorListener(new MediaPlayer.OnErrorListener() { public boolean onError(MediaPlayer m, int w, int e) {
                        stop(); showToast("⚠ تعذر التشغيل"); return true; } });
                    btn.setText("…");
                    mp.prepareAsync();
                } catch (Exception e) { stop(); showToast("⚠ تعذر التشغيل"); }
            } else if (ready) {
                if (playing) { mp.pause(); playing = false; }
                else { mp.start(); playing = true; handler.post(prog); }
                paint();
            }
        }

        /**
         * Syncs the button glyph and waveform animation with playing. The animator is built once
         * and reused; each bar's scale is 0.4 plus 0.9 times |sin| of a phase offset by 0.18 per
         * bar, so bars move between 0.4 and 1.3 of their height. E.g. bar 0 at t = 0.25 gives 0.4
         * + 0.9 × |sin(0.5π)| = 1.3.
         */
        void paint() {
            btn.setText(playing ? "❚❚" : "▶");
            if (playing) {
                if (wave == null) {
                    wave = ValueAnimator.ofFloat(0f, 1f); wave.setDuration(1200); wave.setRepeatCount(ValueAnimator.INFINITE);
                    wave.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animator) {
                            float t = (Float) animator.getAnimatedValue();
                            for (int i = 0; i < 8; i++) waves[i].setScaleY(0.4f + 0.9f * (float) Math.abs(Math.sin((t * 2 + i * 0.18f) * Math.PI)));
                        } });
                }
                wave.start();
            } else if (wave != null) {
                wave.cancel();
            }
        }

        /**
         * Returns the player to idle from any state: cancels the waveform, resets bar scales,
         * releases the MediaPlayer and zeroes the bar and time. Because ready and playing go false
         * first, a pending prog run stops rescheduling on its next pass. cur is cleared only if it
         * points here.
         */
        void stop() {
            playing = false; ready = false;
            if (wave != null) wave.cancel();
            for (View w : waves) w.setScaleY(1f);
            if (mp != null) { try { mp.release(); } catch (Exception ignored) {} mp = null; }
            btn.setText("▶"); bar.setProgress(0f); time.setText("0:00");
            if (cur == this) cur = null;
        }
    }
    private Player cur;

    public long peerId() { return cid; }

    /**
     * Ids already rendered; poll skips any id found here, so a message returned by two polls is
     * drawn once. Only refresh clears it.
     */
    private final HashSet<Long> seen = new HashSet<Long>();
    /**
     * Message id to its row view, used by deleteMsg to take the row out of msgs.
     */
    private final HashMap<Long, View> rows = new HashMap<Long, View>();
    /**
     * Own message id to the vertical group holding its bubble, time chip and possibly the read
     * mark; placeReceipt scans it for the newest own message the peer has read.
     */
    private final HashMap<Long, LinearLayout> ownGroups = new HashMap<Long, LinearLayout>();
    // everything shown in the media viewer, collected while messages are rendered
    private final ArrayList<String> mvImages = new ArrayList<String>();
    /**
     * Each array has a fixed layout that openMediaViewer indexes by position: mvMusic holds {name,
     * path}, mvFiles {name, ext, path}, mvVideos {name, url, download path}.
     */
    private final ArrayList<String[]> mvMusic = new ArrayList<String[]>(), mvFiles = new ArrayList<String[]>(), mvVideos = new ArrayList<String[]>();
    /**
     * Holds the first link of each message, with duplicates filtered out by buildBubble.
     */
    private final ArrayList<String> mvLinks = new ArrayList<String>();
    private View receipt;                  // ✓ تمت القراءة under the last-read bubble
    /**
     * lastId is the highest message id seen and goes out as last_id on the next poll; readId is
     * the highest id known read by the peer and only grows between refreshes. gen is bumped by
     * refresh so replies to polls started earlier are dropped.
     */
    private long lastId = 0, readId = 0; private int gen = 0;
    /**
     * lastDay is the date prefix of the last rendered message, used to insert day separators;
     * lastSender drives the tighter spacing for consecutive messages, with -1 meaning there is
     * nothing to join.
     */
    private String lastDay = ""; private long lastSender = -1;

    /**
     * Main-looper handler for the poll timer, the recording timer and the audio progress loop, so
     * all of their callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by poll's reply and failure callbacks to schedule the next poll; removed on detach,
     * on refresh and at the start of each poll.
     */
    private final Runnable tick = new Runnable() { public void run() { poll(); } };
    /**
     * Recording timer that redraws elapsed time as mm:ss from recStart every 500 ms; e.g. 75 s
     * shows "01:15". It reposts itself until stopRec or onDetachedFromWindow removes it.
     */
    private final Runnable recTick = new Runnable() { public void run() {
        long s = (System.currentTimeMillis() - recStart) / 1000;
        recTimer.setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
        handler.postDelayed(this, 500);
    } };

    // modal layers
    private final FrameLayout dotsLayer, attachLayer, rootLayer;
    /**
     * dwX and dwY hold the touch-down point, and dwTrack says the current gesture may still open
     * the drawer.
     */
    private ConvDrawer convDrawer; private float dwX, dwY; private boolean dwTrack;
    /**
     * Steals a rightward drag to open the conversation drawer, but not in ChatPopupActivity, while
     * the drawer is open or while the recorder bar shows. The move must exceed 40 dp to the right
     * and be more than 1.5 times the vertical distance; e.g. 60 dp right with 30 dp down opens it,
     * 60 dp right with 45 dp down does not. After opening, tracking stays off until the next
     * ACTION_DOWN.
     */
    @Override
    public boolean onInterceptTouchEvent(android.view.MotionEvent e) {
        if (activity instanceof ChatPopupActivity) return false;     // no drawer in the popup
        if (convDrawer == null || convDrawer.isOpen() || recBar.getVisibility() == VISIBLE) return false;
        switch (e.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
                dwX = e.getX(); dwY = e.getY(); dwTrack = true; break;
            case android.view.MotionEvent.ACTION_MOVE:
                if (dwTrack) {
                    float dx = e.getX() - dwX, dy = Math.abs(e.getY() - dwY);
                    if (dx > dp(40) && dx > dy * 1.5f) { dwTrack = false; convDrawer.open(); return true; }
                }
                break;
        }
        return false;
    }
    @Override
    public boolean onTouchEvent(android.view.MotionEvent e) { return true; }   // own the area under the drawer
    public void openDrawer() { if (convDrawer != null) convDrawer.open(); }
    /**
     * Closes an open drawer and returns true so the caller can treat the back press as handled;
     * otherwise returns false and changes nothing.
     */
    public boolean onBack() { if (convDrawer != null && convDrawer.isOpen()) { convDrawer.close(); return true; } return false; }

    /**
     * Label used as an in-view toast near the top of the screen, faded in and out by showToast.
     */
    private final TextView toastTv;

    /**
     * Builds the screen in order: header, message stack, typing row and composer inside page, then
     * the dots and attach layers, the drawer and the toast on top. recTimer, recBar, normalRow,
     * sendBtn and input are assigned while the composer is built, before any listener that reads
     * them can fire. It ends by starting the first poll and, for peers, the first online check.
     */
    public ChatView(MainActivity a, long cid, String name, String img) {
        super(a);
        this.activity = a; this.cid = cid; this.cname = name; this.cimage = img;
        // The two fixed ids select system mode; the same ids also swap the avatar to local:bot or
        // local:bell and the name and subtitle to fixed texts.
        this.system = (cid == 999999999L || cid == 999999998L);
        setBackgroundColor(Theme.bg(WHITE));

        rootLayer = this;                                   // the drawer flies over this
        LinearLayout page = new LinearLayout(a); page.setOrientation(LinearLayout.VERTICAL);

        // ── header: back · avatar · name / status · menu ──
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setBackgroundColor(Theme.bg(0xF5FFFFFF));
        head.setPadding(dp(14), dp(10), dp(14), dp(10));
        head.addView(circleBtn("ic_back", "رجوع", true, new OnClickListener() { public void onClick(View v) { activity.leaveChat(); } }),
                new LinearLayout.LayoutParams(dp(36), dp(36)));

        FrameLayout av = new FrameLayout(a);           // gradient ring + white-stroked dot overlay
        FrameLayout ring = new FrameLayout(a);
        GradientDrawable r = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Theme.bg(ACC), Theme.bg(ACC2)});
        r.setShape(GradientDrawable.OVAL); ring.setBackground(r); ring.setPadding(dp(3), dp(3), dp(3), dp(3));
        android.widget.ImageView ai = new android.widget.ImageView(a);
        ai.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        ai.setBackground(UI.oval(WHITE));
        Img.circle(ai);
        ring.addView(ai, new FrameLayout.LayoutParams(-1, -1));
        av.addView(ring, new FrameLayout.LayoutParams(dp(44), dp(44)));
        // Avatar source uses the same mapping as the typing row below: fixed local images for the
        // two system ids, otherwise the img argument.
        Img.load(a, ai, cid == 999999999L ? "local:bot" : cid == 999999998L ? "local:bell" : img, 200);
        onlineDot = new View(a);
        GradientDrawable dot = UI.oval(GRAY); dot.setStroke(dp(2), Theme.bg(WHITE));
        onlineDot.setBackground(dot);
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(dp(11), dp(11), Gravity.BOTTOM | Gravity.LEFT);
        dlp.leftMargin = dp(2); dlp.bottomMargin = dp(2);
        // The presence dot is attached only for peers; checkOnline, which recolours it, is never
        // called for system chats.
        if (!system) av.addView(onlineDot, dlp);
        LinearLayout.LayoutParams avlp = new LinearLayout.LayoutParams(dp(44), dp(44));
        avlp.setMarginStart(dp(10)); head.addView(av, avlp);

        LinearLayout nameCol = new LinearLayout(a); nameCol.setOrientation(LinearLayout.VERTICAL);
        TextView nm = UI.text(a, cid == 999999999L ? "النظام" : cid == 999999998L ? "النظام (الإشعارات)" : name, 15, OTXT, true);
        nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
        UI.start(nm); nameCol.addView(nm);
        // Peers start with a checking subtitle that checkOnline replaces; system feeds keep a
        // fixed green label.
        subText = UI.text(a, cid == 999999999L ? "إشعارات عامة" : cid == 999999998L ? "إشعارات خاصة" : "جارٍ التحقق...", 11, system ? GREEN : GRAY, false);
        UI.start(subText); nameCol.addView(subText);
        if (!system) nameCol.setOnClickListener(new OnClickListener() {     // tap name → public profile
            public void onClick(View v) { activity.showPublic(ChatView.this.cid); } });
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, -2, 1);
        nlp.setMarginStart(dp(10)); head.addView(nameCol, nlp);

        // Voice call, video call and the options menu exist only for peers.
        if (!system) {
            head.addView(callBtn("ic_call_net", ACC, BGC, LINE, "مكالمة صوتية", false), btnLp());
            head.addView(callBtn("ic_videocam", ACC, BGC, LINE, "مكالمة فيديو", true), btnLp());
            head.addView(circleBtn("ic_menu", "خيارات", false, new OnClickListener() {
                public void onClick(View v) { dotsLayer.setVisibility(VISIBLE); } }), btnLp());
        }
        page.addView(head, new LinearLayout.LayoutParams(-1, dp(66)));
        View hl = new View(a); hl.setBackgroundColor(Theme.bg(LINE));
        page.addView(hl, new LinearLayout.LayoutParams(-1, 1));

        // ── messages ──
        FrameLayout mstack = new FrameLayout(a);
        sv = new ScrollView(a); sv.setVerticalScrollBarEnabled(false);
        sv.setBackground(chatBg());
        msgs = new LinearLayout(a); msgs.setOrientation(LinearLayout.VERTICAL);
        msgs.setPadding(dp(4), dp(10), dp(4), dp(12));
        sv.addView(msgs, new FrameLayout.LayoutParams(-1, -2));
        // PullRefresh is given the ScrollView and refresh as its action; poll calls ptr.done once
        // the refresh reply or failure arrives.
        ptr = new PullRefresh(a, sv, sv, new Runnable() { public void run() { refresh(); } });
        mstack.addView(ptr, new FrameLayout.LayoutParams(-1, -1));
        empty = UI.text(a, R.string.ch_empty_thread, 13, GRAY, false);
        empty.setVisibility(GONE); mstack.addView(empty, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        // ── scroll-to-bottom button with unread badge ──
        FrameLayout sb = new FrameLayout(a);
        GradientDrawable sbg = UI.oval(0xC7FFFFFF); sbg.setStroke(Math.round(a.getResources().getDisplayMetrics().density * 1.5f), Theme.bg(0x385B7CF7));
        sb.setBackground(sbg); sb.setElevation(dp(6));
        android.widget.ImageView up = Icons.image(a, "ic_arrow_up", ACC, 22);
        up.setRotation(180);                                       // pointing down
        sb.addView(up, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        unreadTv = UI.text(a, "0", 9, WHITE, true);          // unread badge inside the button
        unreadTv.setGravity(Gravity.CENTER); unreadTv.setMinWidth(dp(18)); unreadTv.setHeight(dp(18));
        unreadTv.setPadding(dp(4), 0, dp(4), 0);
        GradientDrawable ud = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Theme.bg(0xFFEF4444), Theme.bg(0xFFF97316)});
        ud.setCornerRadius(dp(50)); ud.setStroke(dp(2), Theme.bg(WHITE));
        unreadTv.setBackground(ud); unreadTv.setVisibility(GONE);
        sb.addView(unreadTv, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        sb.setOnClickListener(new OnClickListener() { public void onClick(View v) { toBottom(true); } });
        // The button starts hidden and collapsed to alpha 0 and scale 0; updateScrollBtn animates
        // it up to 1 when the list leaves the bottom.
        scrollBtn = sb; scrollBtn.setAlpha(0); scrollBtn.setScaleX(0); scrollBtn.setScaleY(0);
        scrollBtn.setVisibility(GONE);
        FrameLayout.LayoutParams sblp = new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sblp.bottomMargin = dp(14); mstack.addView(scrollBtn, sblp);
        scrollBtn.setTranslationX(dp(130));
        // Every scroll change re-evaluates atBottom to show or hide the button and refresh the
        // badge count.
        sv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() { updateScrollBtn(); } });

        page.addView(mstack, new LinearLayout.LayoutParams(-1, 0, 1));

        // ── "typing…" row ──
        LinearLayout tr = new LinearLayout(a);
        tr.setGravity(Gravity.CENTER_VERTICAL);
        tr.setBackgroundColor(Theme.bg(0xF7FFFFFF));
        tr.setPadding(dp(16), dp(8), dp(16), dp(8));
        android.widget.ImageView tav = new android.widget.ImageView(a);
        tav.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        tav.setBackground(UI.gradOval(ACC, ACC2));
        Img.circle(tav);
        Img.load(a, tav, cid == 999999999L ? "local:bot" : cid == 999999998L ? "local:bell" : img, 100);
        tr.addView(tav, new LinearLayout.LayoutParams(dp(26), dp(26)));
        LinearLayout bub = new LinearLayout(a);
        bub.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable tbg = new GradientDrawable(); tbg.setColor(Theme.bg(OTHER));
        // setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the bottom-right corner is tight here.
        float bt = dp(16), bs = dp(4); tbg.setCornerRadii(new float[]{bt, bt, bt, bt, bs, bs, bt, bt});
        bub.setBackground(tbg); bub.setPadding(dp(14), dp(8), dp(14), dp(8));
        final LinearLayout dots = new LinearLayout(a);
        for (int i = 0; i < 3; i++) {
            View d = new View(a); d.setBackground(UI.gradOval(ACC, ACC2));
            LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(dp(6), dp(6)); dl.setMarginEnd(dp(3));
            dots.addView(d, dl);
        }
        bub.addView(dots);
        TextView typing = UI.text(activity, "يكتب الآن", 12, ACC2, true);
        typing.setPaddingRelative(dp(8), 0, 0, 0);
        bub.addView(typing);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2); blp.setMarginStart(dp(10));
        tr.addView(bub, blp);
        tr.setVisibility(GONE); typingRow = tr;
        // staggered bounce (infinite 1.4s), per-dot phase offset
        final ValueAnimator dotAnim = ValueAnimator.ofFloat(0f, 1f);
        dotAnim.setDuration(1400); dotAnim.setRepeatCount(ValueAnimator.INFINITE);
        dotAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                float t = (Float) animator.getAnimatedValue();
                for (int i = 0; i < 3; i++) {
                    // Each dot lags the previous by 0.14 of the cycle, and adding 1 before % 1
                    // keeps the phase non-negative. A dot rises only during the first 0.3 of its
                    // phase, peaking 6 dp up at 0.15, and rests for the remaining 0.7; e.g. at t =
                    // 0.1 dot 1 has p = 0.96 and sits still.
                    float p = ((t - i * 0.14f) + 1f) % 1f;
                    float y = (p < 0.3f) ? -(float) Math.sin(p / 0.3f * Math.PI) * dp(6) : 0f;
                    dots.getChildAt(i).setTranslationY(y);
                }
            } });
        // The bounce runs only while the row is attached to a window; hiding the row with GONE
        // does not stop it.
        typingRow.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) { dotAnim.start(); }
            public void onViewDetachedFromWindow(View v) { dotAnim.cancel(); }
        });
        page.addView(typingRow, new LinearLayout.LayoutParams(-1, -2));

        // ── bottom composer: attached-file preview, recorder, input row ──
        LinearLayout bot = new LinearLayout(a); bot.setOrientation(LinearLayout.VERTICAL);
        bot.setBackgroundColor(Theme.bg(0xF7FFFFFF));
        bot.setPadding(dp(12), dp(10), dp(12), dp(12));

        LinearLayout prev = new LinearLayout(a);
        prev.setGravity(Gravity.CENTER_VERTICAL);
        prev.setBackground(box(0xFFF3F4F6, 14));
        prev.setPadding(dp(12), dp(8), dp(12), dp(8));
        FrameLayout tile = new FrameLayout(a);
        tile.setBackground(UI.grad(a, ACC, ACC2, 10));
        prevIconTv = UI.text(a, "📄", 22, WHITE, false);
        prevIconTv.setGravity(Gravity.CENTER);
        tile.addView(prevIconTv, new FrameLayout.LayoutParams(-1, -1));
        prevThumb = new ImageView(a);
        prevThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        prevThumb.setVisibility(GONE);
        tile.addView(prevThumb, new FrameLayout.LayoutParams(-1, -1));
        tile.setClipToOutline(true);
        prev.addView(tile, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout info = new LinearLayout(a); info.setOrientation(LinearLayout.VERTICAL);
        prevName = UI.text(a, "ملف", 13, OTXT, true);
        prevName.setSingleLine(true); prevName.setEllipsize(TextUtils.TruncateAt.END);
        prevSize = UI.text(a, "", 11, INKC, false);
        info.addView(prevName); info.addView(prevSize);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, -2, 1);
        ilp.setMarginStart(dp(10)); prev.addView(info, ilp);
        TextView pcancel = UI.text(a, "✕", 14, 0xFFEF4444, true);
        pcancel.setGravity(Gravity.CENTER); pcancel.setBackground(UI.oval(0xFFFEE2E2));
        pcancel.setOnClickListener(new OnClickListener() { public void onClick(View v) { cancelFile(); } });
        LinearLayout.LayoutParams pclp = new LinearLayout.LayoutParams(dp(28), dp(28)); pclp.setMarginStart(dp(10));
        prev.addView(pcancel, pclp);
        // Send button of the preview bar; it calls sendFile directly and setFileSending disables
        // it while an upload runs.
        LinearLayout sf = new LinearLayout(a);
        sf.setGravity(Gravity.CENTER);
        sf.setBackground(UI.grad(a, ACC, ACC2, 22));
        sf.setPadding(dp(16), dp(8), dp(16), dp(8));
        sfIcon = Icons.image(a, "ic_arrow_up", WHITE, 16);
        sf.addView(sfIcon, new LinearLayout.LayoutParams(dp(16), dp(16)));
        sfSpin = new ProgressBar(a);
        sfSpin.setIndeterminate(true);
        sfSpin.setIndeterminateTintList(ColorStateList.valueOf(WHITE));
        sfSpin.setVisibility(GONE);
        sf.addView(sfSpin, new LinearLayout.LayoutParams(dp(16), dp(16)));
        sfText = UI.text(a, "إرسال", 13, WHITE, true);
        sfText.setPaddingRelative(dp(6), 0, 0, 0);
        sf.addView(sfText);
        sfBtn = sf;
        sfBtn.setOnClickListener(new OnClickListener() { public void onClick(View v) { sendFile(); } });
        UI.press(sfBtn);
        LinearLayout.LayoutParams sflp = new LinearLayout.LayoutParams(-2, -2); sflp.setMarginStart(dp(8));
        prev.addView(sfBtn, sflp);
        // The preview bar starts hidden; onPicked shows it and cancelFile hides it again.
        prev.setVisibility(GONE);
        previewBar = prev;
        bot.addView(previewBar, UI.lp(a, -1, -2, 0, 8));

        // voice-recorder bar — replaces the normal row while recording
        LinearLayout recRow = new LinearLayout(a);
        recRow.setGravity(Gravity.CENTER_VERTICAL);
        // Stroke width is 1.5 dp computed from density here because dp takes whole numbers only.
        GradientDrawable rb = box(WHITE, 28); rb.setStroke(Math.round(a.getResources().getDisplayMetrics().density * 1.5f), Theme.bg(0x2E5B7CF7));
        recRow.setBackground(rb); recRow.setElevation(dp(2));
        recRow.setPadding(dp(14), dp(6), dp(8), dp(6));
        View rdot = new View(a); rdot.setBackground(UI.oval(0xFFEF4444));   // blinking red dot
        recRow.addView(rdot, new LinearLayout.LayoutParams(dp(9), dp(9)));
        recTimer = UI.text(activity, "00:00", 15, OTXT, true);
        recTimer.setTypeface(Fonts.bold);
        recTimer.setPaddingRelative(dp(8), 0, dp(8), 0);
        recRow.addView(recTimer);
        LinearLayout wv = new LinearLayout(a); wv.setGravity(Gravity.CENTER_VERTICAL);
        int[] wh = {6, 14, 8, 20, 10, 16, 7, 18, 11};                 // waveform bars
        for (int i = 0; i < wh.length; i++) {
            View b = new View(a); b.setBackground(UI.grad(a, ACC, ACC2, 2));
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(dp(3), dp(wh[i]));
            wlp.setMarginEnd(dp(3)); wv.addView(b, wlp);
        }
        recRow.addView(wv, new LinearLayout.LayoutParams(0, -2, 1));
        // The red dot's alpha pulses between 0.4 and 1 and the nine bars scale between 0.35 and
        // 1.15, each bar offset by 0.11 of the cycle; like the typing dots, this runs only while
        // recRow is attached.
        final ValueAnimator recAnim = ValueAnimator.ofFloat(0f, 1f);
        recAnim.setDuration(900); recAnim.setRepeatCount(ValueAnimator.INFINITE);
        recAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator an) {
                float t = (Float) an.getAnimatedValue();
                rdot.setAlpha(0.4f + 0.6f * (float) Math.abs(Math.cos(t * Math.PI)));
                for (int j = 0; j < wv.getChildCount(); j++)
                    wv.getChildAt(j).setScaleY(0.35f + 0.8f * (float) Math.abs(Math.sin((t + j * 0.11f) * Math.PI)));
            } });
        recRow.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) { recAnim.start(); }
            public void onViewDetachedFromWindow(View v) { recAnim.cancel(); }
        });
        TextView rcancel = UI.text(a, "✕", 17, 0xFFEF4444, true);
        rcancel.setGravity(Gravity.CENTER); rcancel.setBackground(UI.oval(0xFFFEE2E2));
        // Cancel calls stopRec(false), which discards the recording; the check button calls
        // stopRec(true), which uploads it.
        rcancel.setOnClickListener(new OnClickListener() { public void onClick(View v) { stopRec(false); } });
        recRow.addView(rcancel, new LinearLayout.LayoutParams(dp(36), dp(36)));
        FrameLayout rsend = new FrameLayout(a); rsend.setBackground(UI.gradOval(ACC, ACC2)); rsend.setElevation(dp(3));
        rsend.addView(Icons.image(a, "ic_check", WHITE, 20), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        rsend.setContentDescription("إرسال التسجيل");
        rsend.setOnClickListener(new OnClickListener() { public void onClick(View v) { stopRec(true); } });
        LinearLayout.LayoutParams rslp = new LinearLayout.LayoutParams(dp(42), dp(42)); rslp.setMarginStart(dp(6));
        recRow.addView(rsend, rslp);
        // The recorder bar starts hidden; startRec swaps it in for normalRow, stopRec swaps back,
        // and onInterceptTouchEvent ignores drawer drags while it is visible.
        recRow.setVisibility(GONE); recBar = recRow;
        bot.addView(recBar, new LinearLayout.LayoutParams(-1, -2));

        // normal row: mic · pill (attach + input) · send
        LinearLayout normRow = new LinearLayout(a);
        normRow.setGravity(Gravity.BOTTOM);

        FrameLayout voiceBtn = new FrameLayout(a);
        voiceBtn.setClickable(true);
        voiceBtn.addView(Icons.image(a, "ic_mic", ACC, 24), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        voiceBtn.setContentDescription("تسجيل صوتي");
        voiceBtn.setOnClickListener(new OnClickListener() { public void onClick(View v) { startRec(); } });
        UI.press(voiceBtn);
        normRow.addView(voiceBtn, new LinearLayout.LayoutParams(dp(40), dp(40)));

        final LinearLayout pill = new LinearLayout(a);
        pill.setGravity(Gravity.BOTTOM);
        pill.setBackground(pillBg(false));
        pill.setPadding(dp(12), dp(5), dp(12), dp(5));
        TextView attTv = UI.text(a, "+", 26, ACC, false);
        attTv.setGravity(Gravity.CENTER);
        attTv.setOnClickListener(new OnClickListener() { public void onClick(View v) { attachLayer.setVisibility(VISIBLE); } });
        pill.addView(attTv, new LinearLayout.LayoutParams(dp(30), dp(34)));

        input = new EditText(a);
        input.setBackground(null);
        input.setHint("اكتب رسالتك...");
        input.setHintTextColor(Theme.fg(GRAY));
        input.setTextColor(Theme.fg(OTXT));
        input.setTextSize(15);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setTypeface(Fonts.regular);
        input.setMaxLines(5);
        input.setPadding(dp(8), dp(6), 0, dp(6));
        input.setOnFocusChangeListener(new OnFocusChangeListener() { public void onFocusChange(View v, boolean hasFocus) {
            pill.setBackground(pillBg(hasFocus));                     // focus the pill, not the input
        } });
        pill.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0, -2, 1);
        plp.setMarginStart(dp(8)); plp.setMarginEnd(dp(8));
        normRow.addView(pill, plp);

        final FrameLayout sendBtn = new FrameLayout(a);
        sendBtn.setBackground(UI.gradOval(ACC, ACC2));
        sendBtn.setElevation(dp(3));
        sendBtn.addView(Icons.image(a, "ic_arrow_up", WHITE, 22), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        sendBtn.setContentDescription("إرسال الرسالة");
        sendBtn.setOnClickListener(new OnClickListener() { public void onClick(View v) { send(); } });
        UI.press(sendBtn);
        // Send starts dimmed; the watcher and onPicked raise it to full opacity and cancelFile
        // recomputes it. It stays clickable while dimmed, and send ignores empty text unless a
        // file is pending.
        sendBtn.setAlpha(0.35f);
        this.sendBtn = sendBtn;
        normRow.addView(sendBtn, new LinearLayout.LayoutParams(dp(40), dp(40)));
        this.normalRow = normRow;
        bot.addView(normalRow, new LinearLayout.LayoutParams(-1, -2));

        input.addTextChangedListener(new TextWatcher() {
            private long lastTyping = 0;
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Two jobs per edit: button opacity from the trimmed text, and a typing ping on a
            // fresh thread while the field is non-empty, with ping failures ignored. E.g. edits at
            // 0, 1.5 and 2.1 s send pings at 0 and 2.1 s, since lastTyping starts at 0 and 1.5 s
            // is within the window.
            public void afterTextChanged(Editable s) {
                sendBtn.setAlpha(s.toString().trim().length() > 0 ? 1f : 0.35f);
                long now = System.currentTimeMillis();
                if (s.length() > 0 && now - lastTyping > 2000) {     // typing ping at most every 2s
                    lastTyping = now;
                    new Thread(new Runnable() { public void run() {
                        try { Net.postForm("/chat/typing/" + ChatView.this.cid, new String[][]{}); } catch (Exception ignored) {}
                    } }).start();
                }
            }
        });

        // The composer is added only for peers, so system feeds are read-only; its views are still
        // built and their fields stay usable.
        if (!system) page.addView(bot, new LinearLayout.LayoutParams(-1, -2));
        rootLayer.addView(page, new FrameLayout.LayoutParams(-1, -1));

        // modal layers + toast (above everything)
        dotsLayer = buildDots();
        attachLayer = buildAttach();
        rootLayer.addView(dotsLayer, new FrameLayout.LayoutParams(-1, -1));
        rootLayer.addView(attachLayer, new FrameLayout.LayoutParams(-1, -1));
        // The drawer is added after the dots and attach layers so it draws above them, and the
        // toast is added last so it draws above the drawer.
        convDrawer = new ConvDrawer(activity, cid);
        rootLayer.addView(convDrawer, new FrameLayout.LayoutParams(-1, -1));
        toastTv = UI.text(activity, "", 13, WHITE, true);
        toastTv.setBackground(box(0xEB1E1E32, 30));
        toastTv.setPadding(dp(18), dp(9), dp(18), dp(9));
        toastTv.setAlpha(0);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tlp.topMargin = dp(78);
        rootLayer.addView(toastTv, tlp);

        // The first poll asks with last_id 0; like every poll, its reply schedules the next one
        // only if attached is true by then.
        poll();
        if (!system) checkOnline();
    }

    // ── helpers ──
    private int dp(int v) { return UI.dp(activity, v); }
    /**
     * Rounded rectangle whose fill goes through Theme.bg and whose radius is given in dp; most
     * panels, chips and menus in this view use it.
     */
    private GradientDrawable box(int fill, int r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(Theme.bg(fill)); d.setCornerRadius(dp(r)); return d;
    }
    // input pill: accent hairline only on focus; transparent (same size, no layout shift) when idle
    private GradientDrawable pillBg(boolean focused) {
        GradientDrawable d = box(OTHER, 24);
        d.setStroke(Math.round(activity.getResources().getDisplayMetrics().density * 1.5f),
                Theme.bg(focused ? ACC : 0x00000000));
        return d;
    }
    private LinearLayout.LayoutParams btnLp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(36), dp(36));
        p.setMarginStart(dp(4)); return p;
    }
    // call button → opens CallActivity as an outgoing call
    private FrameLayout callBtn(String icon, int ic, int bg, int stroke, String label, final boolean video) {
        FrameLayout b = new FrameLayout(activity);
        GradientDrawable d = UI.oval(bg); d.setStroke(dp(1), Theme.bg(stroke));
        b.setBackground(d);
        b.addView(Icons.image(activity, icon, ic, 18), new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        b.setContentDescription(label);
        b.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            activity.startActivity(CallActivity.outgoing(activity, cid, cname, cimage, video));
        } });
        UI.press(b);
        return b;
    }
    /**
     * Round icon button on BGC; flip mirrors the icon horizontally, which the back button uses.
     */
    private FrameLayout circleBtn(String icon, String label, boolean flip, OnClickListener l) {
        FrameLayout b = new FrameLayout(activity);
        b.setContentDescription(label);
        b.setBackground(UI.oval(BGC));
        android.widget.ImageView iv = Icons.image(activity, icon, ACC, 19);
        if (flip) iv.setScaleX(-1);
        b.addView(iv, new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER));
        b.setOnClickListener(l);
        UI.press(b);
        return b;
    }

    // white base + two soft radial accent glows
    private LayerDrawable chatBg() {
        GradientDrawable base = new GradientDrawable();
        base.setColor(Theme.bg(WHITE));
        GradientDrawable g1 = new GradientDrawable();
        g1.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The two glows sit near the top-right and bottom-left, each fading to fully transparent
        // over a 420 dp radius.
        g1.setGradientCenter(0.8f, 0.1f);
        g1.setGradientRadius(dp(420));
        g1.setColors(new int[]{0x0A5B7CF7, 0x005B7CF7});
        GradientDrawable g2 = new GradientDrawable();
        g2.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g2.setGradientCenter(0.1f, 0.8f);
        g2.setGradientRadius(dp(420));
        g2.setColors(new int[]{0x0A7C5CFC, 0x007C5CFC});
        return new LayerDrawable(new Drawable[]{base, g1, g2});
    }

    // full-screen click-catcher that hides itself when tapped outside its content
    private FrameLayout layer(final FrameLayout[] holder) {
        FrameLayout l = new FrameLayout(activity);
        l.setVisibility(GONE);
        l.setClickable(true);
        holder[0] = l;
        l.setOnClickListener(new OnClickListener() { public void onClick(View v) { holder[0].setVisibility(GONE); } });
        return l;
    }

    /**
     * Menu row with an icon and a bold label, red when danger is set; shared by the options menu
     * and the long-press dialog.
     */
    private View ddItem(String icon, int ic, String label, boolean danger, OnClickListener l) {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(18), dp(12), dp(18), dp(12));
        r.addView(Icons.image(activity, icon, ic, 18));
        TextView t = UI.text(activity, label, 14, danger ? 0xFFEF4444 : OTXT, true);
        t.setPaddingRelative(dp(12), 0, 0, 0);
        r.addView(t);
        r.setOnClickListener(l);
        UI.press(r);
        return r;
    }

    /**
     * Hairline divider with 4 dp above and below; it carries its own LinearLayout params so
     * callers can add it without arguments.
     */
    private View sep() {
        View v = new View(activity);
        v.setBackgroundColor(Theme.bg(0x0F000000));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 1);
        lp.topMargin = dp(4); lp.bottomMargin = dp(4);
        v.setLayoutParams(lp);
        return v;
    }

    // ⋮ menu: block · posts · rate · media viewer
    private FrameLayout buildDots() {
        final FrameLayout[] hold = new FrameLayout[1];
        FrameLayout l = layer(hold);
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackground(box(0xF7FFFFFF, 16));
        menu.setElevation(dp(12));
        menu.setPadding(0, dp(6), 0, dp(6));
        menu.setMinimumWidth(dp(200));
        // Every item hides the layer through hold[0] before acting, so the menu is gone before any
        // dialog or navigation appears.
        menu.addView(ddItem("ic_close", 0xFFEF4444, "حظر", true, new OnClickListener() { public void onClick(View v) {
            hold[0].setVisibility(GONE); confirmBlock(); } }));
        menu.addView(sep());
        menu.addView(ddItem("ic_article", ACC, "المنشورات", false, new OnClickListener() { public void onClick(View v) {
            hold[0].setVisibility(GONE); activity.openUrl("/user_posts/" + cid); } }));
        menu.addView(ddItem("ic_verified", ACC, "تقييم", false, new OnClickListener() { public void onClick(View v) {
            hold[0].setVisibility(GONE); activity.showRate(cid); } }));
        menu.addView(sep());
        menu.addView(ddItem("ic_apps", ACC, "رؤية الملفات", false, new OnClickListener() { public void onClick(View v) {
            hold[0].setVisibility(GONE); openMediaViewer(); } }));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
        lp.topMargin = dp(62); lp.leftMargin = dp(12);
        l.addView(menu, lp);
        return l;
    }

    /**
     * Attach entry: hides the attach layer and launches a chooser over ACTION_GET_CONTENT filtered
     * by mime, with CATEGORY_OPENABLE so only openable content is offered; the result comes back
     * to the activity under req.
     */
    private View attachItem(String icon, int c1, int c2, String label, final int req, final String mime) {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(14), dp(11), dp(14), dp(11));
        FrameLayout ic = new FrameLayout(activity);
        ic.setBackground(UI.grad(activity, c1, c2, 12));
        ic.addView(Icons.image(activity, icon, WHITE, 20), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        r.addView(ic, new LinearLayout.LayoutParams(dp(38), dp(38)));
        TextView t = UI.text(activity, label, 14, OTXT, true);
        t.setPaddingRelative(dp(12), 0, 0, 0);
        r.addView(t);
        r.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            attachLayer.setVisibility(GONE);
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType(mime);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(Intent.createChooser(i, "اختر"), req);
        } });
        UI.press(r);
        return r;
    }

    /**
     * Three entries, images, audio and any file, each with its own request code; the menu sits at
     * the bottom-right above the composer.
     */
    private FrameLayout buildAttach() {
        FrameLayout l = layer(new FrameLayout[1]);
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackground(box(0xF7FFFFFF, 20));
        menu.setElevation(dp(12));
        menu.setPadding(dp(10), dp(10), dp(10), dp(10));
        menu.setMinimumWidth(dp(180));
        menu.addView(attachItem("ic_image", 0xFFEC4899, 0xFFF97316, "صورة", REQ_IMG, "image/*"));
        menu.addView(attachItem("ic_music", 0xFF8B5CF6, 0xFF06B6D4, "صوت / موسيقى", REQ_AUDIO, "audio/*"));
        menu.addView(attachItem("ic_folder", ACC, ACC2, "ملف / فيديو", REQ_FILE, "*/*"));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
        lp.bottomMargin = dp(76); lp.rightMargin = dp(10);
        l.addView(menu, lp);
        return l;
    }

    /**
     * Cancels any running animation and restarts from hidden, so a new message replaces the old
     * one at once. setStartDelay(0) is required because the ViewPropertyAnimator keeps the 1800 ms
     * delay set by the previous fade-out. It slides down 16 dp while fading in over 250 ms, then
     * fades out over 300 ms after an 1800 ms hold.
     */
    private void showToast(String s) {
        toastTv.setText(s); toastTv.animate().cancel(); toastTv.setAlpha(0); toastTv.setTranslationY(-dp(16));
        toastTv.animate().alpha(1).translationY(0).setStartDelay(0).setDuration(250).withEndAction(new Runnable() { public void run() {
            toastTv.animate().alpha(0).setStartDelay(1800).setDuration(300).start();
        } }).start();
    }

    // ═══════════════════════════════════════════════════════════
    // LIFECYCLE — pause polling while detached, resume on reattach
    // ═══════════════════════════════════════════════════════════

    private boolean attached = false, everAttached;

    /**
     * attached gates every rescheduling of tick, and everAttached separates the first attach,
     * where the constructor has already polled, from later re-attaches that must restart polling.
     * If a poll from before the detach is still in flight, this poll returns at once and that
     * reply reschedules instead, since attached is true again.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (everAttached) {                       // re-attach after being closed → resume
            handler.removeCallbacks(tick);
            poll();
        }
        everAttached = true;
    }

    /**
     * Stops what would outlive the screen: both timers, the media viewer, the active audio player,
     * the active inline video and any recorder. cur.stop also ends its progress loop, because prog
     * stops rescheduling once playing is false.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        handler.removeCallbacks(tick);
        handler.removeCallbacks(recTick);
        if (mediaDl != null && mediaDl.isShowing()) mediaDl.dismiss();
        if (cur != null) cur.stop();
        if (curVideo != null) { curVideo.release(); curVideo = null; }
        if (rec != null) { try { rec.release(); } catch (Exception ignored) {} rec = null; }
    }

    /**
     * Restarts the thread for pull-to-refresh. Bumping gen makes any older poll reply or failure
     * return early, and inFlight is cleared so the new poll is not blocked by it. Dedupe set, row
     * maps, media lists, day and sender tracking, read state and the unread count are all wiped,
     * so the following poll with last_id 0 rebuilds the whole list.
     */
    private void refresh() {
        gen++; inFlight = false; refreshing = true;
        seen.clear(); rows.clear(); ownGroups.clear();
        mvImages.clear(); mvMusic.clear(); mvFiles.clear(); mvVideos.clear(); mvLinks.clear();
        if (curVideo != null) { curVideo.release(); curVideo = null; }
        msgs.removeAllViews();
        lastId = 0; readId = 0; lastDay = ""; lastSender = -1; receipt = null; unread = 0;
        handler.removeCallbacks(tick);
        poll();
        if (!system) checkOnline();
    }

    /**
     * sending is shared by text, file and voice sends so only one upload runs at a time; inFlight
     * keeps polls from overlapping.
     */
    private boolean inFlight = false, sending = false;
    /**
     * Counts successful poll replies; every 2nd triggers checkTyping and every 10th checkOnline,
     * roughly every 6 s and 30 s at the 3 s interval.
     */
    private int tickCount = 0;

    // ═══════════════════════════════════════════════════════════
    // POLL — new messages, read receipts, typing, online status
    // ═══════════════════════════════════════════════════════════

    private void poll() {
        // Fetches messages after lastId, renders ids not yet in seen, advances lastId and readId,
        // plays a sound and handles scrolling. g captures the generation, so a reply from before a
        // refresh returns before touching inFlight, which refresh has already reset.
        if (inFlight) return;   // overlap guard: a slow reply can't stack against the next
        inFlight = true;
        handler.removeCallbacks(tick);
        final int g = gen;
        // since is captured now, so messages that arrive while this request runs are picked up by
        // the next poll.
        final long since = lastId;
        // background polls run quietly: no error overlay
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                // QUIET is set just before the request and set back to null in finally, even when
                // Net.get throws.
                Net.QUIET.set(Boolean.TRUE);
                try { return Net.get("/chat/new_messages/" + cid + "?last_id=" + since); }
                finally { Net.QUIET.set(null); } } },
            new Bg.Ok<JSONObject>() {
                public void ok(JSONObject d) {
                    if (g != gen) return;
                    inFlight = false;
                    // wasBottom must be read before rows are added; once new rows extend the list,
                    // atBottom would report false even if the user had been at the bottom.
                    boolean wasBottom = atBottom();
                    JSONArray arr = d.optJSONArray("messages");
                    boolean added = false, incoming = false;
                    final long prevRead = readId;
                    if (arr != null) for (int i = 0; i < arr.length(); i++) {
                        JSONObject m = arr.optJSONObject(i);
                        if (m == null) continue;
                        long mid = m.optLong("id");
                        if (seen.contains(mid)) continue;
                        seen.add(mid);
                        if (mid > lastId) lastId = mid;
                        addMessage(m);
                        // Only messages whose sender_id differs from Me.id count as unread and
                        // incoming; own messages are rendered but never counted.
                        if (m.optLong("sender_id") != Me.id) { unread++; incoming = true; }
                        added = true;
                    }
                    // readId only moves forward: it keeps the larger of its value, any is_read
                    // flag addMessage just saw and the server's last_read_id.
                    long lr = d.optLong("last_read_id", 0);
                    if (lr > readId) readId = lr;
                    // No sounds during a refresh; an incoming message takes precedence over the
                    // read sound. The read sound needs prevRead > 0, so the first jump from 0
                    // stays silent; e.g. readId rising from 40 to 45 plays it.
                    if (!refreshing) {
                        if (incoming) ChatSfx.play(activity, "pop.mp3");
                        else if (prevRead > 0 && readId > prevRead) ChatSfx.play(activity, "read.mp3");
                    }
                    placeReceipt();
                    empty.setVisibility(msgs.getChildCount() == 0 ? View.VISIBLE : View.GONE);
                    // After a refresh the list jumps to the bottom without animation and unread is
                    // zeroed; otherwise new rows scroll smoothly only if the user was already at
                    // the bottom, else just the badge updates.
                    if (refreshing) {
                        refreshing = false; ptr.done(); unread = 0; toBottom(false);
                    } else if (added) {
                        if (wasBottom) { unread = 0; toBottom(true); } else updateScrollBtn();
                    }
                    tickCount++;
                    if (!system && tickCount % 2 == 0) checkTyping();
                    if (!system && tickCount % 10 == 0) checkOnline();
                    // The next poll is timed from this reply, not from the previous request, and
                    // is skipped once detached; onAttachedToWindow restarts it.
                    if (attached) handler.postDelayed(tick, 3000);
                }
            },
            new Bg.Fail() { public void fail(String m) {
                if (g != gen) return;
                inFlight = false;
                // a failed pull-to-refresh must still dismiss the spinner
                if (refreshing) { refreshing = false; ptr.done(); showToast("⚠ خطأ"); }
                // Failures retry after 6 s instead of 3, again only while attached.
                if (attached) handler.postDelayed(tick, 6000);
            } });
    }

    /**
     * Shows or hides the typing row from is_typing; the typing sound plays only when the row turns
     * visible. If the list is at the bottom it scrolls down again without animation. Failures are
     * ignored and the row keeps its last state.
     */
    private void checkTyping() {
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                return Net.get("/chat/check_typing/" + cid); } },
            new Bg.Ok<JSONObject>() {
                public void ok(JSONObject d) {
                    boolean t = d.optBoolean("is_typing");
                    if (t && typingRow.getVisibility() != View.VISIBLE) ChatSfx.play(activity, "typing.mp3");  // rising edge only
                    typingRow.setVisibility(t ? View.VISIBLE : View.GONE);
                    if (t && atBottom()) toBottom(false);
                } },
            new Bg.Fail() { public void fail(String m) {} });
    }

    // online presence: green dot + "online now", else gray dot + "last seen …"
    private void checkOnline() {
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.get("/chat/online_status/" + cid); } },
            new Bg.Ok<JSONObject>() {
                public void ok(JSONObject d) {
                    boolean online = d.optBoolean("online");
                    onlineDot.setBackground(dotBg(online));
                    if (online) {
                        subText.setText("متصل الآن");
                        subText.setTextColor(Theme.fg(GREEN));
                    } else {
                        // seconds_ago defaults to -1 when absent, which ago turns into an empty
                        // string, so the subtitle falls back to the plain offline text.
                        String ago = ago(d.optLong("seconds_ago", -1));
                        subText.setText(ago.length() > 0 ? "آخر ظهور " + ago : "غير متصل");
                        subText.setTextColor(Theme.fg(GRAY));
                    }
                } },
            new Bg.Fail() { public void fail(String m) {} });
    }

    // green = online, gray = offline, both with a white ring
    private GradientDrawable dotBg(boolean online) {
        GradientDrawable d = UI.oval(online ? GREEN : GRAY);
        d.setStroke(dp(2), Theme.bg(WHITE));
        return d;
    }

    /**
     * Buckets seconds into a relative Arabic phrase by integer division: under 60 s, then minutes,
     * hours and days, with a singular form for exactly 1. E.g. 7300 s gives mi = 121 and h = 2, so
     * the two-hours form; a negative input gives an empty string.
     */
    private static String ago(long s) {
        if (s < 0) return "";
        if (s < 60) return "منذ لحظات";
        long mi = s / 60; if (mi < 60) return mi == 1 ? "منذ دقيقة" : "منذ " + mi + " دقائق";
        long h = mi / 60; if (h < 24) return h == 1 ? "منذ ساعة" : "منذ " + h + " ساعات";
        long dd = h / 24; return dd == 1 ? "منذ يوم" : "منذ " + dd + " أيام";
    }

    // ═══════════════════════════════════════════════════════════
    // HELPERS — scroll, links, media
    // ═══════════════════════════════════════════════════════════

    private boolean atBottom() {
        // At the bottom when less than 120 dp of content lies below the visible window, or when
        // the ScrollView has no child yet. E.g. content 3000 px tall scrolled to 1800 in a 1000 px
        // view leaves 200 px below; if dp(120) is 240 px, that counts as at the bottom.
        View child = sv.getChildAt(0);
        if (child == null) return true;
        return child.getHeight() - (sv.getScrollY() + sv.getHeight()) < dp(120);
    }

    /**
     * The scroll is posted to the ScrollView so it runs after the pending layout has measured
     * freshly added rows. It also zeroes unread and re-evaluates the button.
     */
    private void toBottom(final boolean smooth) {
        sv.post(new Runnable() { public void run() {
            if (smooth) sv.smoothScrollTo(0, msgs.getHeight()); else sv.fullScroll(View.FOCUS_DOWN);
            unread = 0; updateScrollBtn();
        } });
    }

    /**
     * Away from the bottom it refreshes the badge, hidden at 0, and pops the button in if hidden;
     * at the bottom it shrinks and fades the button and sets GONE only when that animation ends.
     * It runs on every scroll change, so the visibility checks stop the animations restarting each
     * time.
     */
    private void updateScrollBtn() {
        if (!atBottom()) {
            unreadTv.setText(String.valueOf(unread)); unreadTv.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            if (scrollBtn.getVisibility() != View.VISIBLE) {
                scrollBtn.setVisibility(VISIBLE);
                scrollBtn.animate().alpha(1).scaleX(1).scaleY(1).setDuration(250).start();
            }
        } else if (scrollBtn.getVisibility() == View.VISIBLE) {
            scrollBtn.animate().alpha(0).scaleX(0).scaleY(0).setDuration(200).withEndAction(new Runnable() { public void run() { scrollBtn.setVisibility(GONE); } }).start();
        }
    }

    /**
     * Normalises stored media paths: null, empty or the string "null" give "", http and /static/
     * values pass through, and "static/x" gains a leading slash. Anything else goes under
     * /static/uploads/, e.g. "files/a.mp3" becomes "/static/uploads/files/a.mp3" and "/a.png"
     * becomes "/static/uploads/a.png".
     */
    private static String toUrl(String u) {
        if (u == null || u.length() == 0 || "null".equals(u)) return "";
        if (u.startsWith("http") || u.startsWith("/static/")) return u;
        if (u.startsWith("static/")) return "/" + u;
        return "/static/uploads/" + (u.startsWith("/") ? u.substring(1) : u);
    }

    /**
     * Compares the yyyy-MM-dd day with today and yesterday in the device's default time zone;
     * other days go to ChatsView.niceDay. Calendar.add rolls back across month and year
     * boundaries, so yesterday is computed correctly on the first of a month.
     */
    private String dayLabel(String day) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        String today = f.format(c.getTime());
        c.add(Calendar.DAY_OF_YEAR, -1);
        String yesterday = f.format(c.getTime());
        if (day.equals(today)) return "📅 اليوم";
        if (day.equals(yesterday)) return "📅 أمس";
        return ChatsView.niceDay(day);
    }

    /**
     * Centred day chip between two 1 px lines whose gradient is transparent at both ends, appended
     * straight into msgs.
     */
    private void addSeparator(String day) {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        View left = new View(activity), right = new View(activity);
        GradientDrawable fade = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Theme.bg(0), Theme.bg(0x14000000), Theme.bg(0)});
        left.setBackground(fade); right.setBackground(fade);
        r.addView(left, new LinearLayout.LayoutParams(0, 1, 1));
        TextView t = UI.text(activity, dayLabel(day), 11, GRAY, true);
        t.setBackground(box(0xFFF3F4F6, 20));
        t.setPadding(dp(10), dp(3), dp(10), dp(3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMarginStart(dp(10)); lp.setMarginEnd(dp(10));
        r.addView(t, lp);
        r.addView(right, new LinearLayout.LayoutParams(0, 1, 1));
        msgs.addView(r, UI.lp(activity, -1, -2, 18, 10));
    }

    /**
     * 88% of the screen width in pixels; text and file-name widths are capped relative to it. E.g.
     * a 1080 px wide screen gives 950.
     */
    private int maxW() { return (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88f); }

    /**
     * Renders one message as a row in msgs. A date change first inserts a separator and breaks
     * sender grouping. Broadcasts become a full-width card with an avatar; other messages get a
     * bubble from buildBubble, a hidden time chip toggled by tap and a long-press menu. Own
     * messages are registered in ownGroups and may raise readId from their is_read flag. Spacing,
     * gravity and the rows entry are set last.
     */
    private void addMessage(JSONObject m) {
        final long id = m.optLong("id");
        final boolean own = m.optLong("sender_id") == Me.id;
        String date = m.optString("date_sent", "");
        // The day is the first ten characters of date_sent, which dayLabel reads as yyyy-MM-dd;
        // shorter or missing dates insert no separator.
        String day = date.length() >= 10 ? date.substring(0, 10) : "";
        if (day.length() > 0 && !day.equals(lastDay)) {
            addSeparator(day);
            lastDay = day;
            lastSender = -1;
        }
        // In a system chat every message is drawn as a broadcast card, whatever its own flag says.
        boolean broadcast = m.optBoolean("is_system_broadcast") || system;
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(dp(2), 0, dp(2), 0);
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        if (broadcast) {
            // system broadcast card: sender, text, optional image and action button
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable cd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{Theme.bg(0xFFE8F4FD), Theme.bg(0xFFDBEEFF)});
            cd.setCornerRadius(dp(16));
            cd.setStroke(dp(1), Theme.bg(0xFFBEE3F8));
            card.setBackground(cd);
            card.setPadding(dp(16), dp(12), dp(16), dp(12));
            card.addView(UI.text(activity, "📣 " + m.optString("sender_name", "النظام"), 13, 0xFF2563EB, true),
                    UI.lp(activity, -2, -2, 0, 6));
            TextView body = UI.text(activity, m.optString("message"), 14, OTXT, false);
            body.setLineSpacing(0f, 1.3f);
            body.setMaxLines(Integer.MAX_VALUE);
            body.setSingleLine(false);
            Links.apply(body, 0xFF2563EB);
            card.addView(body, new LinearLayout.LayoutParams(-1, -2));
            String image = toUrl(m.optString("image_url", ""));
            if (image.length() > 0) card.addView(imageView(image, false), UI.lp(activity, -2, -2, 8, 0));
            String btnText = m.optString("button_text", "");
            final String link = m.optString("button_link", "");
            // The action button needs both text and link, each non-empty and not the string
            // "null".
            if (btnText.length() > 0 && !"null".equals(btnText) && link.length() > 0 && !"null".equals(link)) {
                TextView b = UI.text(activity, btnText, 13, WHITE, true);
                b.setBackground(UI.grad(activity, OWN1, ACC2, 10));
                b.setPadding(dp(16), dp(7), dp(16), dp(7));
                b.setOnClickListener(new OnClickListener() { public void onClick(View v) { activity.openUrl(link); } });
                card.addView(b, UI.lp(activity, -2, -2, 10, 0));
            }
            ImageView icon = ChatsView.avatar(activity, cid == 999999998L ? "local:bell" : "local:bot", 30);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(30), dp(30));
            ilp.setMarginEnd(dp(6));
            row.addView(icon, ilp);
            row.setGravity(Gravity.BOTTOM);
            group.addView(card, new LinearLayout.LayoutParams(-1, -2));
            row.addView(group, new LinearLayout.LayoutParams(0, -2, 1));
        } else {
            LinearLayout bubble = buildBubble(m, own);
            group.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
            final TextView meta = UI.text(activity, ChatsView.clock(date), 11, own ? ACC : INKC, true);
            meta.setVisibility(GONE);
            meta.setBackground(box(own ? 0xFFEEF2FF : 0xFFF3F4F6, 20));
            meta.setPadding(dp(10), dp(3), dp(10), dp(3));
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-2, -2);
            mlp.topMargin = dp(4);
            group.addView(meta, mlp);
            bubble.setOnClickListener(new OnClickListener() { public void onClick(View v) {   // tap → show / hide the time
                meta.setVisibility(meta.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            } });
            String raw = m.optString("message");
            final String txt = !"null".equals(raw) ? raw : "";
            String[] media = mediaOf(m);
            final String mediaUrl = media[0], mediaName = media[1];
            bubble.setOnLongClickListener(new OnLongClickListener() { public boolean onLongClick(View v) {
                ctxMenu(id, txt, mediaUrl, mediaName, own);
                return true;
            } });
            LinkCard.forwardLong(bubble, bubble);
            // Own messages align to the physical left and others to the right, both in the group
            // and in the row.
            group.setGravity(own ? Gravity.LEFT : Gravity.RIGHT);
            row.addView(group, new LinearLayout.LayoutParams(-2, -2));
            if (own) {
                ownGroups.put(id, group);
                // is_read is accepted as 1 or as a JSON boolean, since optInt falls back to 0 on a
                // boolean; a read own message raises readId, which placeReceipt then uses.
                if ((m.optInt("is_read", 0) == 1 || m.optBoolean("is_read", false)) && id > readId) readId = id;
            }
        }
        long sender = m.optLong("sender_id");
        // consecutive messages from the same sender sit closer together
        LinearLayout.LayoutParams lp = UI.lp(activity, -1, -2, lastSender == sender && !broadcast ? 6 : 16, 0);
        // Broadcasts reset lastSender to -1 so the next message is never grouped with them, and
        // they always take the wide gap themselves.
        lastSender = broadcast ? -1 : sender;
        row.setGravity(broadcast ? Gravity.BOTTOM : own ? Gravity.LEFT : Gravity.RIGHT);
        rows.put(id, row);
        msgs.addView(row, lp);
    }

    // moves the "read" mark under the newest own message the peer has read
    private void placeReceipt() {
        if (readId <= 0) return;
        long best = 0;
        // Finds the largest own id not above readId; e.g. own ids 10, 14 and 20 with readId 17
        // pick 14. Deleted messages are gone from ownGroups, so the mark falls back to an earlier
        // one.
        for (Long k : ownGroups.keySet()) if (k <= readId && k > best) best = k;
        if (best == 0) return;
        LinearLayout group = ownGroups.get(best);
        if (group == null) return;
        // The previous mark is detached first so only one exists; a new view is built each time
        // rather than moved.
        if (receipt != null && receipt.getParent() != null) ((ViewGroup) receipt.getParent()).removeView(receipt);
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.addView(Icons.image(activity, "ic_check", ACC, 14));
        TextView t = UI.text(activity, "تمت القراءة", 10, ACC, false);
        t.setPaddingRelative(dp(3), 0, 0, 0);
        r.addView(t);
        group.addView(r, UI.lp(activity, -2, -2, 2, 0));
        receipt = r;
    }

    /**
     * Draws the bubble and picks its content in fixed order: an image wins, then a file card
     * (music player, inline video or generic file by extension), then a voice or music player from
     * vocal_url, else plain text. It also records images, music, videos, files and the first link
     * into the mv lists for the media viewer.
     */
    private LinearLayout buildBubble(JSONObject m, boolean own) {
        String type = m.optString("content_type", "text");
        JSONObject cd = m.optJSONObject("content_data");
        String msg = m.optString("message", "");
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(dp(15), dp(10), dp(15), dp(10));
        b.setElevation(dp(1));
        // Own bubbles have a tight bottom-left corner and others a tight bottom-right, on the side
        // each is aligned to.
        float rr = dp(22), rs = dp(6);
        GradientDrawable bg;
        if (own) {
            bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Theme.bg(OWN1), Theme.bg(ACC2)});
            bg.setCornerRadii(new float[]{rr, rr, rr, rr, rr, rr, rs, rs});
        } else {
            bg = new GradientDrawable();
            bg.setColor(Theme.bg(OTHER));
            bg.setStroke(1, Theme.bg(0xFFE5E7EB));
            bg.setCornerRadii(new float[]{rr, rr, rr, rr, rs, rs, rr, rr});
        }
        b.setBackground(bg);
        int fg = own ? WHITE : OTXT;
        String image;
        // Image messages read image_url from content_data when present, else from the message;
        // file and audio messages never show an image, and any other type shows image_url when the
        // message carries one.
        if ("image".equals(type)) image = toUrl(cd != null ? cd.optString("image_url") : m.optString("image_url"));
        else if (!"file".equals(type) && !"audio".equals(type)) image = toUrl(m.optString("image_url", ""));
        else image = "";
        String link = LinkCard.firstUrl(msg);
        if (link != null && !mvLinks.contains(link)) mvLinks.add(link);
        String vocal;
        // vocal is read only for audio messages or messages with a top-level vocal_url, preferring
        // content_data's value when non-empty; the string "null" counts as none.
        if (!"audio".equals(type) && m.optString("vocal_url", "").length() <= 0) {
            vocal = "";
        } else {
            vocal = cd != null && cd.optString("vocal_url").length() > 0 ? cd.optString("vocal_url") : m.optString("vocal_url", "");
            if ("null".equals(vocal)) vocal = "";
        }
        if (image.length() > 0) {
            mvImages.add(image);
            b.addView(imageView(image, true));
            if (msg.length() > 0 && !"null".equals(msg)) {
                TextView t = msgText(msg, fg);
                b.addView(t, UI.lp(activity, -2, -2, 6, 0));
                LinkCard.attach(activity, b, msg, own, cardW(), t);
            }
        } else if ("file".equals(type) && cd != null) {
            String ext = cd.optString("file_ext", "").toLowerCase(Locale.US);
            String file = cd.optString("file_url", "");
            String fname = cd.optString("file_name", "ملف");
            // Downloads use the download_file route with the raw stored path, while playback and
            // viewing use toUrl of the same path.
            String dl = "/chat/download_file/" + file;
            // The extension picks the widget: five audio extensions get the music player, three
            // video extensions the inline video, anything else a generic file card.
            if (ext.equals("mp3") || ext.equals("wav") || ext.equals("ogg") || ext.equals("flac") || ext.equals("m4a")) {
                mvMusic.add(new String[]{fname, file});
                b.addView(new Player(toUrl(file), "🎵 " + fname, dl, own, true).root);
            } else if (ext.equals("mp4") || ext.equals("webm") || ext.equals("mov")) {
                mvVideos.add(new String[]{fname, toUrl(file), dl});
                b.addView(videoBox(toUrl(file), dl));
            } else {
                mvFiles.add(new String[]{fname, ext, file});
                b.addView(fileBox(cd.optString("icon", "📎"), fname, ext, dl, own));
            }
            // Captions that start with "[" are not shown under a file.
            if (msg.length() > 0 && !"null".equals(msg) && !msg.startsWith("[")) {
                TextView t = msgText(msg, fg);
                b.addView(t, UI.lp(activity, -2, -2, 6, 0));
                LinkCard.attach(activity, b, msg, own, cardW(), t);
            }
        } else if (vocal.length() > 0) {
            boolean isFile = vocal.startsWith("files/");   // uploaded music vs. recorded voice note
            // The title is parsed from messages shaped like [music:name]; e.g. "[music:Intro]"
            // gives "Intro". Other messages fall back to a fixed label, and voice notes get no
            // title at all.
            String title = msg.startsWith("[music:") ? msg.replace("[music:", "").replace("]", "") : "موسيقى";
            if (isFile) mvMusic.add(new String[]{title, vocal});
            b.addView(new Player(toUrl(vocal), isFile ? "🎵 " + title : "", "/chat/download_file/" + vocal,
                    own, isFile).root);
        } else {
            TextView t = msgText(msg, fg);
            b.addView(t);
            LinkCard.attach(activity, b, msg, own, cardW(), t);
        }
        return b;
    }

    /**
     * Link-card width: the text width limit less 26 dp, capped at 250 dp.
     */
    private int cardW() { return Math.min(maxW() - dp(26), dp(250)); }

    /**
     * Message text capped at maxW less 26 dp, with 1.3 line spacing and links passed to
     * Links.apply in the same colour.
     */
    private TextView msgText(String s, int color) {
        TextView t = UI.text(activity, s, 14, color, false);
        t.setTextSize(15);
        t.setLineSpacing(0f, 1.3f);
        t.setMaxWidth(maxW() - dp(26));
        Links.apply(t, color);
        return t;
    }

    /**
     * Fixed 200 × 220 dp tile, centre-cropped and clipped to the rounded background; a tap opens
     * the lightbox with the same URL.
     */
    private ImageView imageView(final String url, boolean inBubble) {
        ImageView iv = new ImageView(activity);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(box(UI.ELEV, 18));
        iv.setClipToOutline(true);
        iv.setElevation(dp(2));
        Img.load(activity, iv, url, 600);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(200), dp(220)));
        iv.setContentDescription("عرض الصورة");
        iv.setOnClickListener(new OnClickListener() { public void onClick(View v) { lightbox(url); } });
        return iv;
    }

    // ── download button → MediaSave of the given path ──
    private View dlBtn(final String url, int color) { return dlBtn(url, color, ""); }

    private View dlBtn(final String url, int color, final String name) {
        FrameLayout b = new FrameLayout(activity);
        android.widget.ImageView iv = Icons.image(activity, "ic_arrow_up", color, 18);
        iv.setRotation(180);                                   // pointing down
        iv.setAlpha(0.8f);
        b.addView(iv, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        b.setContentDescription("تنزيل");
        b.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            MediaSave.save(activity, url, name); } });
        UI.press(b);
        return b;
    }

    // full-screen image with close and save buttons
    private void lightbox(final String url) {
        final Dialog dl = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Theme.bg(0xEB000000));
        android.widget.ImageView iv = new android.widget.ImageView(activity);
        iv.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        Img.load(activity, iv, url, 1600);
        root.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        TextView x = UI.text(activity, "✕", 20, WHITE, false);
        x.setGravity(Gravity.CENTER);
        x.setBackground(UI.oval(0x26FFFFFF));
        FrameLayout.LayoutParams xlp = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.RIGHT);
        xlp.topMargin = dp(18); xlp.rightMargin = dp(18);
        root.addView(x, xlp);
        x.setOnClickListener(new OnClickListener() { public void onClick(View v) { dl.dismiss(); } });
        // save original
        FrameLayout sv = new FrameLayout(activity);
        sv.setBackground(UI.oval(0x26FFFFFF));
        android.widget.ImageView si = Icons.image(activity, "ic_arrow_up", WHITE, 20);
        si.setRotation(180);
        sv.addView(si, new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.LEFT);
        slp.topMargin = dp(18); slp.leftMargin = dp(18);
        root.addView(sv, slp);
        sv.setContentDescription("حفظ الصورة");
        sv.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            MediaSave.save(activity, url, "");
        } });
        // Tapping anywhere on the backdrop also closes the lightbox; the close and save buttons
        // handle their own taps first.
        root.setOnClickListener(new OnClickListener() { public void onClick(View v) { dl.dismiss(); } });
        dl.setContentView(root);
        dl.show();
    }

    // file card = icon tile + name + extension + download
    private View fileBox(String icon, String name, String ext, final String url, boolean own) {
        LinearLayout b = new LinearLayout(activity);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setBackground(box(own ? 0x2EFFFFFF : 0x0A000000, 18));
        b.setPadding(dp(14), dp(10), dp(14), dp(10));
        b.setMinimumWidth(dp(200));

        TextView tile = UI.text(activity, icon, 22, WHITE, false);
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(own ? box(0x40FFFFFF, 12) : UI.grad(activity, ACC, ACC2, 12));
        b.addView(tile, new LinearLayout.LayoutParams(dp(42), dp(42)));

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        int fg = own ? WHITE : OTXT;
        TextView n = UI.text(activity, name, 13, fg, true);
        n.setSingleLine(true); n.setEllipsize(TextUtils.TruncateAt.END);
        // The name width is maxW less 150 dp, leaving room for the tile, margins and download
        // button in the same row.
        n.setMaxWidth(maxW() - dp(150));
        TextView sl = UI.text(activity, ext.toUpperCase(Locale.US), 10, fg, true);
        sl.setAlpha(0.65f);
        col.addView(n); col.addView(sl);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, -2, 1);
        cl.setMarginStart(dp(12)); b.addView(col, cl);
        // make sure the saved file carries its extension
        String dlName = ext.length() > 0 && !name.toLowerCase(Locale.US).endsWith("." + ext.toLowerCase(Locale.US))
                ? name + "." + ext : name;
        // E.g. name "report" with ext "pdf" saves as report.pdf, while "Report.PDF" is kept as is
        // because the comparison ignores case.
        b.addView(dlBtn(url, fg, dlName), new LinearLayout.LayoutParams(dp(30), dp(30)));
        return b;
    }

    /**
     * Stacks a 240 × 150 dp inline player above a separate download link that saves the dl path.
     */
    private View videoBox(String url, final String dl) {
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.addView(new InlineVideo(url, dl).root, new LinearLayout.LayoutParams(dp(240), dp(150)));
        LinearLayout save = new LinearLayout(activity);
        save.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        save.setPadding(dp(6), dp(4), dp(6), 0);
        ImageView iv = Icons.image(activity, "ic_arrow_up", ACC, 15);
        iv.setRotation(180);
        save.addView(iv);
        TextView t = UI.text(activity, "تحميل", 11, ACC, true);
        t.setPaddingRelative(dp(4), 0, 0, 0);
        save.addView(t);
        save.setOnClickListener(new OnClickListener() { public void onClick(View v) { MediaSave.save(activity, dl, ""); } });
        b.addView(save, new LinearLayout.LayoutParams(-1, -2));
        return b;
    }

    // absolute media url + file name (with an extension) of a message, or {"", ""} if it has none
    private String[] mediaOf(JSONObject m) {
        JSONObject cd = m.optJSONObject("content_data");
        String url = "", name = "", ext = "";
        // content_data is checked in order file, image, vocal, then the top-level image_url and
        // vocal_url; only file entries carry a real name, the others supply an extension for a
        // derived one.
        if (cd != null) {
            if (cd.optString("file_url").length() > 0) {
                url = "/chat/download_file/" + cd.optString("file_url");
                name = cd.optString("file_name", "");
            } else if (cd.optString("image_url").length() > 0) {
                url = toUrl(cd.optString("image_url"));
                ext = ".jpg";
            } else if (cd.optString("vocal_url").length() > 0) {
                url = "/chat/download_file/" + cd.optString("vocal_url");
                ext = ".m4a";
            }
        }
        if (url.length() == 0 && m.optString("image_url", "").length() > 0 && !"null".equals(m.optString("image_url"))) {
            url = toUrl(m.optString("image_url"));
            ext = ".jpg";
        }
        if (url.length() == 0 && m.optString("vocal_url", "").length() > 0 && !"null".equals(m.optString("vocal_url"))) {
            url = "/chat/download_file/" + m.optString("vocal_url");
            ext = ".m4a";
        }
        if (url.length() == 0) return new String[]{"", ""};
        // Relative results are made absolute against Net.BASE, inserting a slash when missing.
        if (!url.startsWith("http")) url = Net.BASE + (!url.startsWith("/") ? "/" : "") + url;
        // Without a name, the last path segment before any query is used, and a name with no dot
        // gets the known extension or .bin. E.g. a vocal path ending in /ab gives "ab.m4a", and a
        // file named "notes" gives "notes.bin".
        if (name.length() == 0 || "null".equals(name)) {
            int q = url.indexOf('?');
            String path = q >= 0 ? url.substring(0, q) : url;
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        return new String[]{url, name.indexOf('.') < 0 ? name + (ext.length() <= 0 ? ".bin" : ext) : name};
    }

    // long-press menu: copy · forward · share · delete (own messages only)
    private void ctxMenu(final long id, final String text, final String media, final String mediaName, boolean own) {
        // Copy, forward and share act on the text when there is any, otherwise on the media URL;
        // delete appears only for own messages.
        final String content = text.length() > 0 ? text : media;
        final Dialog dl = new Dialog(activity);
        dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        list.setBackground(box(0xF7FFFFFF, 16));
        list.setPadding(0, dp(6), 0, dp(6));
        if (content.length() > 0) {
            list.addView(ddItem("ic_article", ACC, "نسخ", false, new OnClickListener() { public void onClick(View v) {
                dl.dismiss();
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("msg", content));
                showToast("✅ تم النسخ");
            } }));
            list.addView(sep());
            list.addView(ddItem("ic_send_plane", ACC, "إعادة توجيه", false, new OnClickListener() { public void onClick(View v) {
                dl.dismiss();
                // Media forwards go to forwardMedia with the file name and message text; plain
                // text goes to forwardText.
                if (media.length() > 0) activity.forwardMedia(media, mediaName, text);
                else activity.forwardText(content);
            } }));
            list.addView(sep());
            list.addView(ddItem("ic_open", ACC, "مشاركة", false, new OnClickListener() { public void onClick(View v) {
                dl.dismiss();
                // Media shares are handed to the activity; text goes through an ACTION_SEND
                // chooser, and a RuntimeException while starting it shows an error toast.
                if (media.length() > 0) { activity.shareMedia(media, mediaName, text); return; }
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, content);
                    activity.startActivity(Intent.createChooser(i, "مشاركة"));
                } catch (RuntimeException e) {
                    showToast("⚠ تعذر المشاركة");
                }
            } }));
        }
        if (own) {
            if (list.getChildCount() > 0) list.addView(sep());
            list.addView(ddItem("ic_close", 0xFFEF4444, "حذف من عند الكل", true, new OnClickListener() { public void onClick(View v) {
                dl.dismiss(); deleteMsg(id);
            } }));
        }
        dl.setContentView(list);
        // A transparent window background lets the list's rounded box show, and the dialog is
        // fixed at 230 dp wide.
        Window w = dl.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(dp(230), -2);
        }
        dl.show();
    }

    /**
     * Deletes for everyone with scope=all. Success is status "success" or a true success flag; the
     * row and its ownGroups entry go and placeReceipt runs again. seen still holds the id, so
     * later polls do not redraw the message.
     */
    private void deleteMsg(final long id) {
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.deleteJson("/chat/delete_message/" + id + "?scope=all"); } },
            new Bg.Ok<JSONObject>() {
                public void ok(JSONObject d) {
                    if ("success".equals(d.optString("status")) || d.optBoolean("success")) {
                        View row = rows.get(id);
                        if (row != null) msgs.removeView(row);
                        ownGroups.remove(id);
                        placeReceipt();
                        showToast("🗑 تم الحذف");
                    } else showToast("⚠ " + d.optString("message", "فشل"));
                } },
            new Bg.Fail() { public void fail(String m) { showToast("⚠ " + m); } });
    }

    /**
     * Confirmation dialog: only the confirm button leads to block, while cancel just dismisses.
     */
    private void confirmBlock() {
        final Dialog dl = new Dialog(activity);
        dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        box.setBackground(box(WHITE, 18));
        box.setPadding(dp(20), dp(20), dp(20), dp(14));
        box.addView(UI.text(activity, "⚠ تأكيد الحظر", 17, 0xFFEF4444, true));
        box.addView(UI.text(activity, "هل تريد حظر هذا المستخدم؟ لن تتمكنا من التراسل حتى تلغي الحظر.", 14, OTXT, false),
                UI.lp(activity, -1, -2, 10, 0));
        LinearLayout btns = new LinearLayout(activity);
        btns.setGravity(Gravity.CENTER_VERTICAL);
        TextView yes = UI.text(activity, "نعم، احظر", 14, WHITE, true);
        yes.setGravity(Gravity.CENTER);
        yes.setBackground(box(0xFFEF4444, 12));
        yes.setOnClickListener(new OnClickListener() { public void onClick(View v) { dl.dismiss(); block(); } });
        UI.press(yes);
        TextView no = UI.text(activity, "إلغاء", 14, OTXT, true);
        no.setGravity(Gravity.CENTER);
        no.setBackground(box(0xFFF1F5F9, 12));
        no.setOnClickListener(new OnClickListener() { public void onClick(View v) { dl.dismiss(); } });
        UI.press(no);
        btns.addView(yes, new LinearLayout.LayoutParams(0, dp(44), 1));
        btns.addView(new View(activity), new LinearLayout.LayoutParams(dp(10), 1));
        btns.addView(no, new LinearLayout.LayoutParams(0, dp(44), 1));
        box.addView(btns, UI.lp(activity, -1, -2, 18, 0));
        dl.setContentView(box);
        Window w = dl.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setLayout(dp(300), -2);
        }
        dl.show();
    }

    /**
     * Toggles the block on the server; on success it shows the server's message through the
     * activity and calls showChats(0), otherwise it shows the error in this view's toast.
     */
    private void block() {
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Net.postFormJson("/toggle_block/" + cid, new String[][]{}); } },
            new Bg.Ok<JSONObject>() {
                public void ok(JSONObject d) {
                    if (d.optBoolean("success")) {
                        activity.toast(d.optString("message", "تم"));
                        activity.showChats(0);
                    } else showToast("⚠ " + d.optString("error", "فشل"));
                } },
            new Bg.Fail() { public void fail(String m) { showToast("⚠ " + m); } });
    }

    // full-screen media viewer — tabs for images, videos, music, files and links
    private void openMediaViewer() {
        final Dialog dl = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mediaDl = dl;
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(Theme.bg(0xF70A0A19));
        // header: tabs + close
        LinearLayout hd = new LinearLayout(activity);
        hd.setGravity(Gravity.CENTER_VERTICAL); hd.setPadding(dp(16), dp(14), dp(16), dp(14));
        // Tab positions matter: show compares sel against 0 to 4 in this order, images, videos,
        // music, files and links.
        final String[] tabs = {"الصور", "الفيديوهات", "الموسيقى", "الملفات", "الروابط"};
        final TextView[] tv = new TextView[tabs.length];
        LinearLayout strip = new LinearLayout(activity);
        for (int i = 0; i < tabs.length; i++) {
            tv[i] = UI.text(activity, tabs[i], 13, 0x99FFFFFF, true);
            tv[i].setSingleLine(true);
            tv[i].setPadding(dp(14), dp(7), dp(14), dp(7));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2); tlp.setMarginEnd(dp(4));
            strip.addView(tv[i], tlp);
        }
        HorizontalScrollView strips = new HorizontalScrollView(activity);
        strips.setHorizontalScrollBarEnabled(false);
        strips.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        strips.addView(strip, new FrameLayout.LayoutParams(-2, -2));
        hd.addView(strips, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout x = new FrameLayout(activity); x.setBackground(UI.oval(0x1FFFFFFF));
        x.addView(Icons.image(activity, "ic_close", WHITE, 18), new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        x.setContentDescription("إغلاق");
        x.setOnClickListener(new OnClickListener() { public void onClick(View v) { dl.dismiss(); } });
        hd.addView(x, new LinearLayout.LayoutParams(dp(36), dp(36)));
        root.addView(hd, new LinearLayout.LayoutParams(-1, -2));
        final FrameLayout body = new FrameLayout(activity);
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        final int[] sel = {0};
        final Runnable[] show = new Runnable[1];
        // Rebuilds the whole body for the selected tab from the mv lists as they stand at that
        // moment, so every tab switch recreates the rows and reloads thumbnails.
        show[0] = new Runnable() { public void run() {
            for (int i = 0; i < tv.length; i++) {
                tv[i].setTextColor(Theme.fg(i == sel[0] ? WHITE : 0x99FFFFFF));
                tv[i].setBackground(i == sel[0] ? box(0x26FFFFFF, 20) : null);
            }
            body.removeAllViews();
            ScrollView sc = new ScrollView(activity);
            LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL);
            sc.addView(list, new FrameLayout.LayoutParams(-1, -2));
            if (sel[0] == 0) {           // images · 3-col grid
                // Cell side is the screen width less 8 dp, split in three, with 1 dp margins on
                // each side; e.g. a 1080 px screen where dp(8) is 24 px gives 352 px cells.
                int w = (activity.getResources().getDisplayMetrics().widthPixels - dp(8)) / 3;
                LinearLayout row = null;
                for (int i = 0; i < mvImages.size(); i++) {
                    // A new row starts at every third item, so row is never null when an item is
                    // added.
                    if (i % 3 == 0) { row = new LinearLayout(activity); list.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
                    final String u = mvImages.get(i);
                    android.widget.ImageView iv = new android.widget.ImageView(activity);
                    iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                    iv.setBackground(box(0x1AFFFFFF, 4));
                    Img.load(activity, iv, u, 300);
                    iv.setOnClickListener(new OnClickListener() { public void onClick(View v) { lightbox(u); } });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, w);
                    lp.setMargins(dp(1), dp(1), dp(1), dp(1));
                    row.addView(iv, lp);
                }
                if (mvImages.isEmpty()) list.addView(emptyTxt());
            } else if (sel[0] == 1) {    // videos · 3-col grid, tap = fullscreen player
                int w = (activity.getResources().getDisplayMetrics().widthPixels - dp(8)) / 3;
                LinearLayout row = null;
                for (int i = 0; i < mvVideos.size(); i++) {
                    if (i % 3 == 0) { row = new LinearLayout(activity); list.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
                    final String[] m = mvVideos.get(i);
                    FrameLayout cell = new FrameLayout(activity);
                    cell.setBackground(box(0xFF000000, 4));
                    android.widget.ImageView iv = new android.widget.ImageView(activity);
                    iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                    Img.videoThumb(activity, iv, m[1], null);          // first-frame poster
                    cell.addView(iv, new FrameLayout.LayoutParams(-1, -1));
                    FrameLayout pb = new FrameLayout(activity);        // ▶ badge
                    pb.setBackground(UI.oval(0x80000000));
                    pb.addView(Icons.image(activity, "ic_play", WHITE, 18),
                            new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
                    cell.addView(pb, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));
                    cell.setOnClickListener(new OnClickListener() { public void onClick(View v) {
                        VideoPlayer.show(activity, m[1], m[2]);
                    } });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, w);
                    lp.setMargins(dp(1), dp(1), dp(1), dp(1));
                    row.addView(cell, lp);
                }
                if (mvVideos.isEmpty()) list.addView(emptyTxt());
            } else if (sel[0] == 2) {
                for (int i = 0; i < mvMusic.size(); i++)
                    list.addView(mvRow("ic_music", mvMusic.get(i)[0], "", mvMusic.get(i)[1], true));
                if (mvMusic.isEmpty()) list.addView(emptyTxt());
            } else if (sel[0] == 3) {
                for (int i = 0; i < mvFiles.size(); i++)
                    list.addView(mvRow("ic_file", mvFiles.get(i)[0],
                            mvFiles.get(i)[1].toUpperCase(Locale.US), mvFiles.get(i)[2], false));
                if (mvFiles.isEmpty()) list.addView(emptyTxt());
            } else {                         // links shared in this chat, with previews
                // Each link row receives the dialog so it can close the viewer before opening the
                // link.
                for (int i = 0; i < mvLinks.size(); i++) list.addView(linkRow(mvLinks.get(i), dl));
                if (mvLinks.isEmpty()) list.addView(emptyTxt());
            }
            body.addView(sc, new FrameLayout.LayoutParams(-1, -1));
        } };
        for (int i = 0; i < tv.length; i++) {
            final int ti = i;
            tv[i].setOnClickListener(new OnClickListener() { public void onClick(View v) { sel[0] = ti; show[0].run(); } });
        }
        // The first render selects the images tab before the dialog is shown.
        show[0].run();
        dl.setContentView(root);
        dl.show();
    }

    private View emptyTxt() {
        TextView t = UI.text(activity, "لا توجد ملفات", 14, 0x59FFFFFF, false);
        t.setGravity(Gravity.CENTER); t.setPadding(dp(20), dp(60), dp(20), dp(60));
        return t;
    }

    // one link row with a thumbnail and title fetched lazily through LinkCard.preview
    private View linkRow(final String u, final Dialog dl) {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(18), dp(10), dp(18), dp(10));
        FrameLayout thumb = new FrameLayout(activity);             // globe icon under, preview image over
        thumb.setBackground(box(0x1AFFFFFF, 12));
        thumb.setClipToOutline(true);
        thumb.addView(Icons.image(activity, "ic_globe", 0x80FFFFFF, 24),
                new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        final android.widget.ImageView iv = new android.widget.ImageView(activity);
        iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        thumb.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        r.addView(thumb, new LinearLayout.LayoutParams(dp(64), dp(64)));

        LinearLayout col = new LinearLayout(activity); col.setOrientation(LinearLayout.VERTICAL);
        final TextView n = UI.text(activity, u, 13, WHITE, true);
        UI.start(n);
        n.setMaxLines(2); n.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(n);
        String host = u;                                            // host shown under the title
        try {
            host = android.net.Uri.parse(u.contains("://") ? u : "https://" + u).getHost();
            if (host == null) host = u; else if (host.startsWith("www.")) host = host.substring(4);
        } catch (RuntimeException ignored) {}
        TextView h = UI.text(activity, host, 11, 0x80FFFFFF, false);
        h.setSingleLine(true); h.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(h);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, -2, 1);
        cl.setMarginStart(dp(12));
        r.addView(col, cl);

        r.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            dl.dismiss();
            LinkCard.open(activity, u);
        } });
        // The title becomes the preview's title, else its name, and the image loads only when
        // longer than four characters; with neither, the row keeps the raw URL and the globe.
        LinkCard.preview(activity, u, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject d) {
                String title = d.optString("title");
                if (title.length() == 0) title = d.optString("name");
                if (title.length() > 0) n.setText(title);
                String img = d.optString("image");
                if (img.length() > 4) Img.load(activity, iv, img, 300);
            } });
        return r;
    }

    /**
     * Viewer list row: an icon tile, gradient when grad is set, the name, an optional subtitle and
     * a download button for /chat/download_file/ plus the stored path.
     */
    private View mvRow(String icon, String n, String sub, final String path, boolean grad) {
        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(dp(18), dp(14), dp(18), dp(14));
        FrameLayout ic = new FrameLayout(activity);
        ic.setBackground(grad ? UI.grad(activity, ACC, ACC2, 12) : box(0x1AFFFFFF, 12));
        ic.addView(Icons.image(activity, icon, WHITE, 22), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        r.addView(ic, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout col = new LinearLayout(activity); col.setOrientation(LinearLayout.VERTICAL);
        TextView t = UI.text(activity, n, 13, WHITE, true); UI.start(t);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(t);
        if (sub.length() > 0) col.addView(UI.start(UI.text(activity, sub, 11, 0x80FFFFFF, false)));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0, -2, 1);
        cl.setMarginStart(dp(12)); r.addView(col, cl);
        r.addView(dlBtn("/chat/download_file/" + path, 0x99FFFFFF), new LinearLayout.LayoutParams(dp(34), dp(34)));
        return r;
    }

    // ═══════════════════════════════════════════════════════════
    // SEND — text, files / photos, voice notes
    // ═══════════════════════════════════════════════════════════

    private View sendBtn; private EditText input;
    /**
     * normalRow and recBar are swapped by startRec and stopRec, so only one shows at a time.
     */
    private final View normalRow, recBar;
    private final TextView recTimer;
    /**
     * rec and recFile exist only between a successful startRec and stopRec or detach; recStart is
     * the wall-clock start the timer counts from.
     */
    private MediaRecorder rec; private File recFile; private long recStart;
    /**
     * Uris from a share intent waiting to be loaded one by one; nextShare takes from the front.
     */
    private final ArrayList<Uri> shareQ = new ArrayList<Uri>();

    private void send() {
        if (pendBytes != null && !sending) { sendFile(); return; }   // attached file → send it, not text
        // The trimmed text is cleared from the field and drawn as a faded placeholder. When the
        // request ends the placeholder is removed either way, and on success the real message
        // arrives through the next poll. On rejection or failure the text returns to the field,
        // and a privacy code shows the server's own message.
        final String t = input.getText().toString().trim();
        if (t.length() == 0 || sending) return;
        sending = true;
        input.setText("");
        final TextView pend = msgText(t, WHITE);                      // optimistic bubble
        float rr = dp(22), rs = dp(6);
        GradientDrawable pd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Theme.bg(OWN1), Theme.bg(ACC2)});
        pd.setCornerRadii(new float[]{rr, rr, rr, rr, rr, rr, rs, rs});
        pend.setBackground(pd); pend.setPadding(dp(13), dp(9), dp(13), dp(9));
        pend.setAlpha(0.6f);
        LinearLayout.LayoutParams plp = UI.lp(activity, -2, -2, 0, 4);
        // The placeholder is aligned on the physical left like own bubbles.
        plp.gravity = Gravity.LEFT; plp.setMarginStart(dp(2));
        msgs.addView(pend, plp);
        empty.setVisibility(View.GONE);
        toBottom(true);
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                return Net.postFormJson("/chat/send_message", new String[][]{
                        {"receiver_id", String.valueOf(cid)}, {"message", t}});
            } },
            new Bg.Ok<JSONObject>() {
                public void ok(JSONObject d) {
                    sending = false; msgs.removeView(pend);
                    // Success polls at once rather than waiting for the next tick; if a poll is
                    // already in flight, this call returns without fetching.
                    if ("success".equals(d.optString("status"))) { ChatSfx.play(activity, "pop.mp3"); poll(); }
                    else {
                        input.setText(t);
                        showToast("⚠ " + ("privacy".equals(d.optString("code")) ? d.optString("message", "لستم أصدقاء") : "فشل الإرسال"));
                    }
                } },
            new Bg.Fail() {
                public void fail(String m) { sending = false; msgs.removeView(pend); input.setText(t); showToast("⚠ " + m); } });
    }

    // reads a picked file (max 30 MB) into memory and shows it in the preview bar
    public void onPicked(final int req, final Uri uri) {
        Bg.go(activity, new Bg.Job<Object[]>() {
            public Object[] run() throws Exception {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    // The limit is checked after each 16 KiB chunk, so reading stops at the first
                    // chunk that pushes the total past 31 457 280 bytes (30 × 1024 × 1024).
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        if (out.size() > 31457280) throw new Bg.Msg("الملف كبير جداً");
                    }
                }
                String name = "file";
                // The name comes from the provider's DISPLAY_NAME column when present, else
                // "file"; a missing MIME type becomes application/octet-stream.
                Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
                if (c != null) {
                    try {
                        int col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (col >= 0 && c.moveToFirst()) name = c.getString(col);
                    } finally {
                        c.close();
                    }
                }
                String type = activity.getContentResolver().getType(uri);
                return new Object[]{out.toByteArray(), name, type == null ? "application/octet-stream" : type};
            } },
            new Bg.Ok<Object[]>() {
                public void ok(Object[] r) {
                    pendBytes = (byte[]) r[0];
                    pendName = (String) r[1];
                    pendMime = (String) r[2];
                    pendImage = req == REQ_IMG || pendMime.startsWith("image/");
                    prevName.setText(pendName);
                    // Sizes from 1 048 576 bytes up show in MB with one decimal, smaller ones in
                    // whole KB; e.g. 1 572 864 bytes shows "1.5 MB" and 5 000 bytes shows "4 KB".
                    prevSize.setText(pendBytes.length >= 1048576
                            ? String.format(Locale.US, "%.1f MB", pendBytes.length / 1048576f)
                            : (pendBytes.length / 1024) + " KB");
                    if (pendImage) {
                        prevIconTv.setVisibility(GONE);
                        prevThumb.setVisibility(VISIBLE);
                        prevThumb.setImageURI(uri);
                    } else {
                        prevThumb.setVisibility(GONE);
                        prevIconTv.setVisibility(VISIBLE);
                        prevIconTv.setText(pendMime.startsWith("audio/") ? "🎵" : "📄");
                    }
                    previewBar.setVisibility(VISIBLE);
                    // Audio files carry no caption, so the caption hint appears only for other
                    // types; sendFile likewise sends an empty caption for audio.
                    if (!pendMime.startsWith("audio/")) input.setHint("أضف تعليقاً (اختياري)...");
                    sendBtn.setAlpha(1f);
                } },
            new Bg.Fail() { public void fail(String m) { showToast("⚠ " + m); } });
    }

    // share-intent: text → draft, files → queue sent one by one
    public void handleShare(String text, List<Uri> uris) {
        if (text != null && text.length() > 0) {
            input.setText(text);
            input.setSelection(text.length());
        }
        // uris must not be null, and a new share replaces anything still queued. If a file is then
        // sent, the draft text goes with it as its caption unless the file is audio.
        shareQ.clear();
        shareQ.addAll(uris);
        nextShare();
    }

    /**
     * Loads only the next file into the preview bar; sendFile calls it after a successful upload,
     * so the queue advances one send at a time.
     */
    private void nextShare() { if (!shareQ.isEmpty()) onPicked(REQ_FILE, shareQ.remove(0)); }

    /**
     * Clears only pendBytes, which is what every other check tests, hides the bar, restores the
     * normal hint and recomputes the send button's opacity from the text.
     */
    private void cancelFile() {
        pendBytes = null;
        previewBar.setVisibility(GONE);
        input.setHint("اكتب رسالتك...");
        sendBtn.setAlpha(input.getText().toString().trim().length() > 0 ? 1f : 0.35f);
    }

    /**
     * The pending fields are copied first, so the upload uses exactly what was picked. Images go
     * to send_photo under the photo part, everything else to send_file under file. On success the
     * field is cleared only if a caption was sent, the preview closes, a poll fetches the message
     * and the next shared file loads; on failure the file stays pending for another try.
     */
    private void sendFile() {
        if (pendBytes == null || sending) return;
        sending = true;
        final byte[] data = pendBytes; final String name = pendName, mime = pendMime; final boolean img = pendImage;
        final String caption = (mime != null && mime.startsWith("audio/")) ? "" : input.getText().toString().trim();
        setFileSending(true);
        Bg.go(activity, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                return Net.postMultipartJson(img ? "/chat/send_photo" : "/chat/send_file",
                        new String[][]{{"receiver_id", String.valueOf(cid)}, {"caption", caption}},
                        img ? "photo" : "file", name, mime, data);
            } },
            new Bg.Ok<JSONObject>() {
                public void ok(JSONObject d) {
                    sending = false; setFileSending(false);
                    if ("success".equals(d.optString("status"))) {
                        if (caption.length() > 0) input.setText("");     // the caption went with the file
                        cancelFile();
                        showToast(img ? "✅ تم إرسال الصورة" : "✅ تم الإرسال");
                        ChatSfx.play(activity, "pop.mp3");
                        poll();
                        nextShare();   // next queued file from a share-intent
                    } else showToast("⚠ " + d.optString("message", "فشل الإرسال"));
                } },
            new Bg.Fail() { public void fail(String m) {
                sending = false; setFileSending(false); showToast("⚠ " + m); } });
    }

    // send button state: spinner + "جارٍ الإرسال" + disabled, else arrow + "إرسال"
    private void setFileSending(boolean busy) {
        sfIcon.setVisibility(busy ? View.GONE : View.VISIBLE);
        sfSpin.setVisibility(busy ? View.VISIBLE : View.GONE);
        sfText.setText(busy ? "جارٍ الإرسال" : "إرسال");
        sfBtn.setAlpha(busy ? 0.85f : 1f);
        sfBtn.setEnabled(!busy);
    }

    // ── voice recording ──
    private void startRec() {
        // Without RECORD_AUDIO on API 23 and up, it asks under REQ_MIC and returns; onMic, given
        // the result, starts again when granted.
        if (Build.VERSION.SDK_INT >= 23
                && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        // {audio source, output format, encoder}: AAC/MPEG-4 first, then AMR/3GP fallbacks
        int[][] configs = {
                {MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC},
                {MediaRecorder.AudioSource.DEFAULT, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC},
                {MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.AudioEncoder.AMR_NB},
                {MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.OutputFormat.THREE_GPP,
                        MediaRecorder.AudioEncoder.AMR_NB}};
        String err = "";
        // Tries each configuration in turn with a fresh temp file; the first whose prepare and
        // start succeed swaps in the recorder bar and starts the timer. A failing attempt resets
        // and releases its recorder and deletes its file before the next, and after all four fail,
        // the last exception's class and message go into the toast.
        for (int i = 0; i < 4; i++) {
            boolean aac = configs[i][2] == MediaRecorder.AudioEncoder.AAC;
            try {
                recFile = File.createTempFile("voice_", aac ? ".m4a" : ".3gp", activity.getCacheDir());
                rec = new MediaRecorder();
                rec.setAudioSource(configs[i][0]);
                rec.setOutputFormat(configs[i][1]);
                rec.setAudioEncoder(configs[i][2]);
                // Only AAC gets explicit mono, 44.1 kHz and 96 kbps settings; AMR-NB runs with its
                // defaults.
                if (aac) {
                    rec.setAudioChannels(1);
                    rec.setAudioSamplingRate(44100);
                    rec.setAudioEncodingBitRate(96000);
                }
                rec.setOutputFile(recFile.getAbsolutePath());
                rec.prepare();
                rec.start();
                recStart = System.currentTimeMillis();
                recTimer.setText("00:00");
                normalRow.setVisibility(GONE);
                recBar.setVisibility(VISIBLE);
                handler.post(recTick);
                return;
            } catch (Exception e) {
                err = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
                if (rec != null) {
                    try { rec.reset(); } catch (Exception ignored) {}
                    try { rec.release(); } catch (Exception ignored) {}
                    rec = null;
                }
                if (recFile != null) {
                    recFile.delete();
                    recFile = null;
                }
            }
        }
        showToast("⚠ تعذر التسجيل (" + err + ")");
    }

    /**
     * Takes the microphone permission result: retries startRec when granted, else shows that the
     * permission is required.
     */
    public void onMic(boolean granted) {
        if (granted) startRec();
        else showToast("⚠ يلزم إذن الميكروفون");
    }

    /**
     * Stops the timer and recorder and restores the normal row in every case, then uploads or
     * deletes the file. MediaRecorder.stop throws when no valid audio was captured, so a very
     * short recording leaves stopped false and its file is discarded.
     */
    private void stopRec(boolean send) {
        handler.removeCallbacks(recTick);
        boolean stopped;
        if (rec != null) {
            stopped = false;
            try { rec.stop(); stopped = true; } catch (Exception ignored) {}
            try { rec.release(); } catch (Exception ignored) {}
            rec = null;
        } else {
            // With no recorder a leftover recFile was never finalised, so it is not sent and is
            // deleted below.
            stopped = false;
        }
        recBar.setVisibility(GONE);
        normalRow.setVisibility(VISIBLE);
        final File f = recFile;
        recFile = null;
        if (f == null) return;
        // An upload needs send, a clean stop and no other send running; otherwise the recording is
        // dropped rather than queued.
        if (send && stopped && !sending) {
            sending = true;
            showToast("⏳ يُرسَل...");
            Bg.go(activity, new Bg.Job<JSONObject>() {
                public JSONObject run() throws Exception {
                    // The whole recording is read into memory and the temp file deleted before the
                    // multipart post, which sends it under the audio_file part of send_message.
                    FileInputStream in = new FileInputStream(f);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    in.close();
                    f.delete();
                    return Net.postMultipartJson("/chat/send_message",
                            new String[][]{{"receiver_id", String.valueOf(cid)}}, "audio_file",
                            "voice.mp3", "audio/mpeg", out.toByteArray());
                } },
                new Bg.Ok<JSONObject>() {
                    public void ok(JSONObject d) {
                        sending = false;
                        if ("success".equals(d.optString("status"))) {
                            showToast("✅ تم الإرسال");
                            poll();
                        } else {
                            showToast("⚠ " + ("privacy".equals(d.optString("code")) ? d.optString("message", "لستم أصدقاء") : "فشل"));
                        }
                    } },
                new Bg.Fail() { public void fail(String m) { sending = false; showToast("⚠ " + m); } });
            return;
        }
        // Cancelled, unfinished or skipped recordings end here with their temp file deleted.
        f.delete();
    }
}
