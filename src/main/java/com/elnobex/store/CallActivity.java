/*
 * Runs one voice or video call screen from its launch intent to teardown. The static outgoing and
 * incoming builders pack the extras that onCreate reads. An outgoing call asks for permissions,
 * creates the call through Calls.start, then starts a CallEngine. An incoming call rings and polls
 * the call state every second, and on accept posts accept before starting the engine. CallEngine
 * reports progress through the Ui callbacks, which update the status text, attach video sinks and
 * run the mm:ss timer. The done flag is shared by every path: once set, teardown and late
 * callbacks return early, and serverEnded decides whether an end signal goes out.
 */
package com.elnobex.store;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Full-screen in-call / ringing UI. Owns the CallEngine.
 *
 *  - the in-call control bar and the ringing accept/reject row are SEPARATE groups that are
 *    swapped as a whole;
 *  - the timer is elapsedRealtime from onConnected.
 */
public class CallActivity extends Activity implements CallEngine.Ui {

    /**
     * Request code for the permission prompt; onRequestPermissionsResult ignores results carrying
     * any other code.
     */
    private static final int PERM = 77;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * ARGB white at alpha 0x33 (51 of 255, about 20% opacity), used as the idle tint of the round
     * call buttons.
     */
    private static final int GLASS = 0x33FFFFFF;

    // ---- session config ----
    private boolean incoming;
    /**
     * Drives the camera permission request, whether the camera and switch buttons are added,
     * whether renderers are created, and the speaker default in beginEngine.
     */
    private boolean video;
    /**
     * All three are normalised to empty strings in onCreate. For an outgoing call, callId stays
     * empty until Calls.start answers, and finishCall only signals an end while it is non-empty.
     */
    private String callId = "", name = "", avatar = "";
    private long peerId;
    private long startMs;
    /**
     * Also set by reject, by a failed accept request, by a ring poll that sees the call ended, and
     * after five failed polls in a row.
     */
    private boolean serverEnded;       // ended by the server (peer/cancel/miss/fail) → don't POST end
    private String endReason = "";
    private boolean rejectedByMe;
    private boolean connectedOnce;     // true once media connected

    /**
     * Main-looper handler for the timer, the ring poll and the delayed finishes, so
     * removeCallbacksAndMessages(null) in finishCall cancels all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until beginEngine creates it; code outside beginEngine checks it for null before use.
     */
    private CallEngine engine;

    // ---- UI ----
    private FrameLayout root;
    private LinearLayout center;       // avatar + name + status (centered)
    private View avView;
    private TextView nameTv, statusTv;
    private FrameLayout bMute, bSpeaker, bCam, bSwitch;
    private LinearLayout ctl;          // in-call control bar (group swap)
    private LinearLayout ringRow;      // accept/reject row (group swap)
    /**
     * Created only for video calls, inside beginEngine; releaseRenderers sets both back to null.
     */
    private SurfaceViewRenderer remote, local;
    private TextView dbgTv;

    // ---- media views ----
    private VideoTrack remoteTrack, localTrack;

    // ---- ringing ----
    private Ringtone ringtone;
    private Vibrator vibrator;
    /**
     * Ringback generator for the caller; null means no tone is playing, which startBackTone uses
     * as its guard.
     */
    private ToneGenerator tone;

    // ---- client accept state ----
    private boolean accepted;

    // ---- timer (UI-rendered) ----
    private long t0;
    /**
     * Shows whole seconds since t0 as mm:ss and re-posts itself every second until the handler's
     * callbacks are removed. For example, 125 s shows "02:05"; minutes are not capped, so 3725 s
     * shows "62:05".
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long s = (SystemClock.elapsedRealtime() - t0) / 1000L;
            statusTv.setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Outgoing calls carry no call_id; the id arrives later from the Calls.start response.
     */
    public static Intent outgoing(Context c, long peerId, String name, String avatar, boolean video) {
        return base(c, name, avatar, video).putExtra("mode", "out").putExtra("peer_id", peerId);
    }

    /**
     * The call_id is required: onCreate finishes at once when it is empty. The ring and
     * auto_accept extras read by onCreate are not set by this builder.
     */
    public static Intent incoming(Context c, String callId, long peerId, String name, String avatar, boolean video) {
        return base(c, name, avatar, video).putExtra("mode", "in")
            .putExtra("call_id", callId).putExtra("peer_id", peerId);
    }

    /**
     * Null names and avatars become empty strings. FLAG_ACTIVITY_NEW_TASK allows starting the
     * screen from a context that is not an activity.
     */
    private static Intent base(Context c, String name, String avatar, boolean video) {
        Intent i = new Intent(c, CallActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("name", name == null ? "" : name);
        i.putExtra("avatar", avatar == null ? "" : avatar);
        i.putExtra("video", video);
        return i;
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // No title bar — a clean canvas behind the video.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Fonts.init(this); UI.init(this); Net.init(this); Me.load(this);

        Intent in = getIntent();
        // A RESUME action, or a false result from Me.in(), exits before any call state is read.
        // Setting done makes the finishCall run from onDestroy return at once, so nothing is
        // signalled.
        if ("elnobex.RESUME".equals(in.getAction()) || !Me.in()) {
            done = true;
            finish();
            return;
        }

        // Any mode other than "in" is treated as an outgoing call.
        incoming = "in".equals(in.getStringExtra("mode"));
        video    = in.getBooleanExtra("video", false);
        name     = in.getStringExtra("name");
        avatar   = in.getStringExtra("avatar");
        peerId   = in.getLongExtra("peer_id", 0);
        callId   = in.getStringExtra("call_id");
        if (callId == null) callId = "";
        if (name == null) name = ""; if (avatar == null) avatar = "";
        startMs = System.currentTimeMillis();

        Window w = getWindow();
        w.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // API 27 and later use the activity methods to show over the lock screen and wake the
        // display; older versions use window flags, which also dismiss the keyguard.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                     | android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                     | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Bars use the call backdrop colour so they read as part of the call screen.
        w.setStatusBarColor(0xFF0D0F1F);
        w.setNavigationBarColor(0xFF0D0F1F);
        // Hardware volume keys then adjust the voice-call stream, which also carries the ringback
        // tone.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Must run before the branches below, because they write to statusTv and ringRow.
        buildUi();

        if (incoming) {
            // An incoming call without an id cannot be polled, answered or rejected, so the screen
            // closes without sending anything.
            if (callId.length() == 0) { done = true; finish(); return; }
            statusTv.setText(video ? R.string.call_video_in : R.string.call_audio_in);
            ringRow.setVisibility(View.VISIBLE);       // set once: ringing
            // The ringtone and vibration start only when the launcher set the ring extra.
            if (in.getBooleanExtra("ring", false)) startRinging();
            // The first poll runs one second later. If auto_accept accepts the call first, the
            // poll returns without rescheduling because accepted is set.
            handler.postDelayed(ringPoll, 1000);
            if (in.getBooleanExtra("auto_accept", false)) accept();
        } else {
            // Outgoing calls wait for permissions. On denial finishCall runs while callId is still
            // empty, so no end is sent.
            ensurePerms(new Runnable() { @Override public void run() { startOutgoing(); } });
        }
    }

    @Override
    protected void onNewIntent(Intent i) { super.onNewIntent(i); }   // single setup; ignored

    /**
     * Set by finishCall, by the early exits in onCreate, and by a failed outgoing start. Every
     * later callback checks it, so work after teardown is skipped.
     */
    private boolean done;

    /** Tear down cleanly on destroy so nothing leaks or keeps ringing. */
    @Override
    protected void onDestroy() {
        // Because finishCall returns when done is already set, a destroy after a normal end adds
        // nothing. Destroying a live call ends it and signals the peer unless serverEnded is set.
        finishCall();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A ringing call must be answered/declined deliberately — ignore Back while ringing.
        if (incoming && !accepted) return;
        // A live call: send the app to the background but KEEP the call running.
        // We never end an in-progress call from a stray Back press.
        moveTaskToBack(true);
    }

    // ---------------- UI build ----------------

    /** A round avatar view: the name's initial over a solid disc, with the photo on top once it loads. */
    private View makeAvatar(int size) {
        // The initial is the first code point of the trimmed name, so a character stored as a
        // surrogate pair is not split. For example, "  Ana " gives "A"; an empty name gives only
        // the coloured disc.
        FrameLayout wrap = new FrameLayout(this);
        wrap.setBackground(UI.oval(0xFF3B4A8C));
        String initial = "";
        String nm = name.trim();
        if (nm.length() > 0) {
            // Returns the char index just past the first code point: 1 for an ordinary character,
            // 2 for a surrogate pair.
            int cp = nm.offsetByCodePoints(0, 1);
            initial = nm.substring(0, cp);
        }
        // The letter's text size is half the avatar size, so 120 gives 60.
        TextView t = UI.text(this, initial, size / 2, 0xFFFFFFFF, true);
        t.setGravity(Gravity.CENTER);
        wrap.addView(t, new FrameLayout.LayoutParams(-1, -1));
        // The photo view is stacked above the initial, so the letter only shows while no image
        // covers it.
        if (avatar.length() > 0) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            wrap.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            Img.load(this, iv, avatar, 300);
        }
        Img.circle(wrap);
        return wrap;
    }

    private int dp(int d) { return UI.dp(this, d); }

    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0D0F1F);
        // With the RTL direction, the first child added to a horizontal row sits on the right. So
        // mute is rightmost in the control bar, and reject appears to the right of accept.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setContentView(root);

        // ---------- center: avatar, name, status ----------
        center = new LinearLayout(this);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER_HORIZONTAL);

        avView = makeAvatar(120);
        center.addView(avView, UI.lp(this, 120, 120));

        nameTv = UI.text(this, name, 26, WHITE, true);
        nameTv.setGravity(Gravity.CENTER);
        nameTv.setShadowLayer(8, 0, 0, 0xFF000000);
        center.addView(nameTv, UI.lp(this, -2, -2, 20, 0));

        statusTv = UI.text(this, "", 16, 0xFFD3D7F2, false);
        statusTv.setGravity(Gravity.CENTER);
        statusTv.setShadowLayer(8, 0, 0, 0xFF000000);
        center.addView(statusTv, UI.lp(this, -2, -2, 6, 0));

        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // This 110dp top offset drops to 48dp in onRemoteVideo, once remote video fills the
        // screen.
        clp.topMargin = dp(110);
        root.addView(center, clp);

        // ---------- in-call control bar (hidden until the call starts) ----------
        bMute = round("ic_mic", GLASS); bMute.setContentDescription(getString(R.string.call_mute));
        bMute.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { toggleMute(); } });
        bSpeaker = round("ic_volume_up", GLASS); bSpeaker.setContentDescription(getString(R.string.call_speaker));
        bSpeaker.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { toggleSpeaker(); } });
        bCam = round("ic_videocam", GLASS); bCam.setContentDescription(getString(R.string.call_camera));
        bCam.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { toggleCamera(); } });
        bSwitch = round("ic_cameraswitch", GLASS); bSwitch.setContentDescription(getString(R.string.call_switch));
        bSwitch.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) {
            if (engine != null) engine.switchCamera();
        } });
        FrameLayout bEnd = round("ic_call_end", UI.ERROR);
        bEnd.setContentDescription(getString(R.string.call_end));
        bEnd.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { finishCall(); } });

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER);
        controls.addView(labeled(bMute, 56, getString(R.string.call_mute), 8));
        controls.addView(labeled(bSpeaker, 56, getString(R.string.call_speaker), 8));
        // Camera and switch buttons are only added for video calls, although their listeners are
        // set either way.
        if (video) {
            controls.addView(labeled(bCam, 56, getString(R.string.call_camera), 8));
            controls.addView(labeled(bSwitch, 56, getString(R.string.call_switch), 8));
        }
        ctl = new LinearLayout(this);
        ctl.setOrientation(LinearLayout.VERTICAL);
        ctl.setGravity(Gravity.CENTER_HORIZONTAL);
        ctl.addView(controls, UI.lp(this, -2, -2));
        ctl.addView(bEnd, UI.lp(this, 72, 72, 24, 0));
        // The bar stays hidden until showCallControls, which runs when an outgoing call starts or
        // an incoming one is accepted.
        ctl.setVisibility(View.GONE);
        FrameLayout.LayoutParams cp2 = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cp2.bottomMargin = dp(40);
        root.addView(ctl, cp2);

        // ---------- accept / reject row (shown only while ringing) ----------
        FrameLayout bReject = round("ic_call_end", UI.ERROR);
        bReject.setContentDescription(getString(R.string.call_reject));
        bReject.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { reject(); } });
        FrameLayout bAccept = round("ic_phone", UI.SUCCESS);
        bAccept.setContentDescription(getString(R.string.call_accept));
        bAccept.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { accept(); } });
        ringRow = new LinearLayout(this);
        ringRow.setOrientation(LinearLayout.HORIZONTAL);
        ringRow.setGravity(Gravity.CENTER);
        ringRow.addView(labeled(bReject, 72, getString(R.string.call_reject), 36));
        ringRow.addView(labeled(bAccept, 72, getString(R.string.call_accept), 36));
        // Hidden here; onCreate shows it only for incoming calls.
        ringRow.setVisibility(View.GONE);
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        rp.bottomMargin = dp(56);
        root.addView(ringRow, rp);
    }

    private FrameLayout round(String icon, int tint) {
        return UI.roundIcon(this, icon, tint, WHITE);
    }

    /**
     * Replaces the background states and swaps the icon of child 0; the cast requires that first
     * child to be an ImageView.
     */
    private void setBtn(FrameLayout b, String icon, int tint) {
        UI.tap(b, UI.oval(tint), UI.oval(0xFF000000));
        ((ImageView) b.getChildAt(0)).setImageDrawable(Icons.get(this, icon, WHITE, 24));
    }

    /**
     * Wraps a button and its caption in a column with sideDp margins on both sides. In the ring
     * row, 36dp each side puts 72dp between reject and accept.
     */
    private LinearLayout labeled(FrameLayout b, int sz, String label, int sideDp) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.addView(b, UI.lp(this, sz, sz));
        TextView t = UI.text(this, label, 13, 0xFFDDE0F5, false);
        t.setGravity(Gravity.CENTER);
        col.addView(t, UI.lp(this, -2, -2, 6, 0));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.setMargins(dp(sideDp), 0, dp(sideDp), 0);
        col.setLayoutParams(p);
        return col;
    }

    /**
     * Both renderers share the engine's EGL context, so beginEngine must create the engine first.
     * Remote is inserted at index 0, behind every other view. Local is a 108x144dp media overlay,
     * so its surface draws above the remote surface. Both stay hidden until their tracks arrive.
     */
    private void initRenderers() {
        remote = new SurfaceViewRenderer(this);
        remote.init(engine.eglContext(), null);
        remote.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        remote.setEnableHardwareScaler(true);
        remote.setVisibility(View.GONE);
        root.addView(remote, 0, new FrameLayout.LayoutParams(-1, -1));

        local = new SurfaceViewRenderer(this);
        local.init(engine.eglContext(), null);
        local.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        local.setEnableHardwareScaler(true);
        local.setMirror(true);
        local.setZOrderMediaOverlay(true);
        local.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(108), dp(144), Gravity.TOP | Gravity.END);
        lp.topMargin = dp(48);
        // Under the RTL root, END resolves to the left, so the self-view sits in the top-left
        // corner.
        lp.setMarginEnd(dp(16));
        root.addView(local, lp);
    }

    private void releaseRenderers() {
        // Sinks are detached before the renderers are released. Each step has its own try, so one
        // failure does not skip the rest.
        try { if (remoteTrack != null && remote != null) remoteTrack.removeSink(remote); } catch (Throwable ignored) {}
        try { if (localTrack != null && local != null) localTrack.removeSink(local); } catch (Throwable ignored) {}
        try { if (remote != null) remote.release(); } catch (Throwable ignored) {}
        try { if (local != null) local.release(); } catch (Throwable ignored) {}
        // Nulling the fields makes onLocalVideo and onRemoteVideo skip attaching to released
        // renderers.
        remote = null; local = null;
    }

    /** Swap the bottom button group to the in-call bar (on starting or accepting a call). */
    private void showCallControls() {
        ringRow.setVisibility(View.GONE);
        ctl.setVisibility(View.VISIBLE);
    }

    // ---------------- permissions ----------------

    private Runnable afterPerms;

    /**
     * Below API 23 permissions come with the install, so r runs immediately. Camera is requested
     * only for video calls. Otherwise r is stored in afterPerms and runs from the permission
     * result.
     */
    private void ensurePerms(Runnable r) {
        java.util.List<String> need = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.RECORD_AUDIO);
            if (video && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.CAMERA);
        }
        if (need.isEmpty()) { r.run(); return; }
        afterPerms = r;
        requestPermissions(need.toArray(new String[0]), PERM);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        if (code != PERM) return;
        // An empty result array, as when the prompt is interrupted, counts as a denial.
        boolean ok = r.length > 0;
        for (int x : r) if (x != PackageManager.PERMISSION_GRANTED) ok = false;
        // afterPerms is cleared before running, so a repeated result cannot run the same action
        // twice.
        Runnable run = afterPerms;
        afterPerms = null;
        if (ok && run != null) run.run();
        else {
            Toast.makeText(this, R.string.call_perm, Toast.LENGTH_LONG).show();
            // An incoming call that is denied sends a reject. An outgoing call has no id yet, so
            // finishCall simply closes.
            if (incoming) reject();
            else finishCall();
        }
    }

    // ---------------- outgoing flow ----------------

    private void startOutgoing() {
        // The control bar, including the end button, appears before the request, so the user can
        // hang up while it runs.
        showCallControls();
        statusTv.setText(R.string.call_connecting);
        Bg.go(this, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception {
                JSONObject d = Calls.start(peerId, video);
                // A hang-up while the request ran has finished the activity, so ok never runs;
                // the new call is ended here instead.
                String id = jsonStringOrEmpty(d, "id");
                if (done && !serverEnded && id.length() > 0) CallEngine.sendAsync(id, "end");
                return d;
            }
        }, new Bg.Ok<JSONObject>() {
            // callId is set before beginEngine, which returns without starting anything if the
            // screen was already finished.
            public void ok(JSONObject d) { callId = jsonStringOrEmpty(d, "id"); beginEngine(); }
        }, new Bg.Fail() {
            public void fail(String m) {
                // done is set directly rather than through finishCall, so the error stays visible
                // for 2.2 s. The later finish() leads to an onDestroy whose finishCall returns at
                // once.
                done = true;
                ctlGone();
                statusTv.setText(m);
                handler.postDelayed(new Runnable() { public void run() { finish(); } }, 2200);
            }
        });
    }

    // ---------------- incoming flow ----------------

    private void accept() {
        // Ringing and the notification stop on the tap itself, even while a permission prompt is
        // still open; accepted is only set in doAccept.
        if (accepted) return;
        stopRinging();
        cancelNotif();
        ensurePerms(new Runnable() { public void run() { doAccept(); } });
    }

    private void doAccept() {
        if (accepted) return;
        // Set before the request goes out, so repeat taps are ignored, ringPoll stops
        // rescheduling, and Back moves the task to the background instead of being ignored.
        accepted = true;
        showCallControls();
        statusTv.setText(R.string.call_connecting);
        Bg.go(this, new Bg.Job<JSONObject>() {
            public JSONObject run() throws Exception { return Calls.act(callId, "accept"); }
        }, new Bg.Ok<JSONObject>() {
            public void ok(JSONObject d) { beginEngine(); }
        }, new Bg.Fail() {
            // A failed accept marks serverEnded, so finishCall sends no end for a call the server
            // refused.
            public void fail(String m) { Toast.makeText(CallActivity.this, m, Toast.LENGTH_LONG).show(); serverEnded = true; finishCall(); }
        });
    }

    private void reject() {
        // Fire-and-forget reject signal, then tear down without POSTing an end.
        stopRinging();
        cancelNotif();
        // The reject signal replaces an end: serverEnded, set next, keeps finishCall from sending
        // a second message.
        if (callId.length() > 0) CallEngine.sendAsync(callId, "reject");
        rejectedByMe = true;
        serverEnded = true;
        finishCall();
    }

    // ---------------- engine ----------------

    private void beginEngine() {
        // Returns if the call already ended, for example after a hang-up during the request, or if
        // an engine exists, so it runs at most once.
        if (done || engine != null) return;
        // The speaker starts on for video calls and off for voice calls; the button tint below
        // matches that choice.
        speaker = video;
        engine = new CallEngine(getApplicationContext(), callId, !incoming, video, speaker, this);
        // Renderers need engine.eglContext(), so they are created right after the engine and
        // before start.
        if (video) initRenderers();
        setBtn(bSpeaker, "ic_volume_up", speaker ? UI.ACCENT : GLASS);
        try {
            Intent svc = new Intent(this, CallService.class)
                .putExtra("name", name).putExtra("video", video);
            // From API 26 a service started from the app must use startForegroundService. Any
            // failure is ignored and the call proceeds without the service.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
            else startService(svc);
        } catch (Throwable ignored) {}
        engine.start();
    }

    private void finishCall() {
        if (done) return;
        done = true;
        // Clears the timer, the ring poll and any delayed finish still pending.
        handler.removeCallbacksAndMessages(null);
        stopRinging();
        stopBackTone();
        cancelNotif();
        if (!serverEnded && callId.length() > 0) {
            // We're ending it (hang-up / cancel-while-calling / outgoing fail) → signal the peer.
            if (engine != null) engine.sendEnd();
            else CallEngine.sendAsync(callId, "end");
        }
        releaseRenderers();
        // The engine closes only after the end signal is sent and the renderers have dropped their
        // sinks.
        if (engine != null) engine.close();
        try { stopService(new Intent(this, CallService.class)); } catch (Throwable ignored) {}
        finish();
    }

    /**
     * Hides both button groups while the end message is shown.
     */
    private void ctlGone() {
        ringRow.setVisibility(View.GONE);
        ctl.setVisibility(View.GONE);
    }

    /**
     * Maps a server reason to its text; null or any unknown reason falls through to the generic
     * ended text.
     */
    private String endText(String reason) {
        if ("rejected".equals(reason))  return getString(R.string.call_rejected);
        if ("cancelled".equals(reason)) return getString(R.string.call_cancelled);
        if ("missed".equals(reason))    return getString(R.string.call_missed);
        if ("failed".equals(reason))    return getString(R.string.call_failed);
        return getString(R.string.call_ended);   // normal "ended" / server-initiated end
    }

    // ---------------- UI actions ----------------

    private boolean muted, speaker, camOn = true;

    /**
     * Each toggle flips a local flag, forwards it to the engine when one exists, and recolours the
     * button with ACCENT for the active state: muted, speaker on, or camera off.
     */
    private void toggleMute() {
        muted = !muted;
        if (engine != null) engine.setMuted(muted);
        setBtn(bMute, muted ? "ic_mic_off" : "ic_mic", muted ? UI.ACCENT : GLASS);
    }

    private void toggleSpeaker() {
        speaker = !speaker;
        if (engine != null) engine.setSpeaker(speaker);
        setBtn(bSpeaker, "ic_volume_up", speaker ? UI.ACCENT : GLASS);
    }

    private void toggleCamera() {
        camOn = !camOn;
        if (engine != null) engine.setCameraEnabled(camOn);
        // INVISIBLE rather than GONE keeps the self-view's place in the layout while the camera is
        // off.
        if (local != null) local.setVisibility(camOn ? View.VISIBLE : View.INVISIBLE);
        setBtn(bCam, camOn ? "ic_videocam" : "ic_videocam_off", camOn ? GLASS : UI.ACCENT);
    }

    // ---------------- CallEngine.Ui ----------------

    @Override public void onRinging() {
        if (done) return;
        statusTv.setText(R.string.call_ringing);
        startBackTone();
    }

    @Override public void onConnecting() {
        if (done) return;
        stopBackTone();
        statusTv.setText(R.string.call_connecting);
    }

    @Override public void onConnected() {
        if (done) return;
        stopBackTone();
        connectedOnce = true;
        // The control bar is already shown — just start the timer.
        t0 = SystemClock.elapsedRealtime();
        handler.post(tick);
    }

    @Override public void onLocalVideo(VideoTrack track) {
        // The track is stored even if it is not attached, so releaseRenderers can still remove its
        // sink.
        localTrack = track; if (local != null && !done) { local.setVisibility(View.VISIBLE); track.addSink(local); }
    }

    @Override public void onRemoteVideo(VideoTrack track) {
        remoteTrack = track;
        if (remote != null && !done) {
            remote.setVisibility(View.VISIBLE);
            track.addSink(remote);
            // Once remote video shows, the avatar is hidden and the name and status move up to
            // 48dp from the top.
            avView.setVisibility(View.GONE);
            FrameLayout.LayoutParams clp = (FrameLayout.LayoutParams) center.getLayoutParams();
            clp.topMargin = dp(48);
            center.setLayoutParams(clp);
        }
    }

    /**
     * dbgAll keeps every message, while dbgLast keeps only the newest 12: the 13th message drops
     * the first. The overlay text is updated only when dbgTv is set.
     */
    private final StringBuilder dbgAll = new StringBuilder();
    private final ArrayList<String> dbgLast = new ArrayList<String>();
    @Override public void onDebug(String msg) {
        dbgAll.append(msg).append('\n');
        dbgLast.add(msg); while (dbgLast.size() > 12) dbgLast.remove(0);
        if (dbgTv == null) return;
        StringBuilder sb = new StringBuilder();
        for (String l : dbgLast) sb.append(l).append('\n');
        dbgTv.setText(sb.toString());
    }

    @Override public void onEnded(String reason) {
        if (done) return;
        // A null reason becomes empty, which endText shows as the generic ended text.
        endReason = reason == null ? "" : reason;
        serverEnded = !"failed".equals(reason);   // server/normal end → don't POST; failed → POST
        stopBackTone(); stopRinging();
        handler.removeCallbacks(tick);
        ctlGone();
        statusTv.setText(endText(reason));
        // The reason stays visible for 1.1 s, then finishCall sends an end only when the reason
        // was "failed".
        handler.postDelayed(new Runnable() { public void run() { finishCall(); } }, 1100);
    }

    // ---------------- ringing (incoming) + ringback (outgoing) ----------------

    private void startRinging() {
        // Ringtone and vibration have separate try blocks, so a missing ringtone does not stop the
        // vibration. Looping requires API 28; older versions play the ringtone once.
        try {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
            ringtone.play();
        } catch (Throwable ignored) {}
        try {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The pattern is 0 ms wait, 800 ms on, 800 ms off, with repeat index 0, so it loops
            // until cancel.
            vibrator.vibrate(new long[]{0, 800, 800}, 0);
        } catch (Throwable ignored) {}
    }

    private void stopRinging() {
        try { if (ringtone != null) ringtone.stop(); } catch (Throwable ignored) {}
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
        ringtone = null; vibrator = null;
    }

    private void startBackTone() {
        // The guard keeps a single generator, so repeated onRinging calls do not stack tones.
        if (tone != null) return;
        try {
            // Volume is 60 on ToneGenerator's 0–100 scale.
            tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60);
            tone.startTone(ToneGenerator.TONE_SUP_RINGTONE);   // continuous ringback to the caller
        } catch (Throwable ignored) { tone = null; }
    }

    private void stopBackTone() {
        try { if (tone != null) { tone.stopTone(); tone.release(); } } catch (Throwable ignored) {}
        // Resetting to null lets a later startBackTone create a fresh generator.
        tone = null;
    }

    /**
     * isNull is true for both a missing key and a JSON null. This avoids optString turning a JSON
     * null into the text "null"; for example, {"id":null} yields "".
     */
    private static String jsonStringOrEmpty(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    // ---------------- polling: caller-cancel / server-end during ringing ----------------

    private int ringFails;
    /**
     * Each poll schedules the next only after its answer, so requests never overlap. Polls follow
     * 1 s after a success and 1.5 s after a failure, and stop once the call is accepted or
     * finished.
     */
    private final Runnable ringPoll = new Runnable() {
        @Override public void run() {
            if (done || accepted) return;
            Bg.go(CallActivity.this, new Bg.Job<JSONObject>() {
                public JSONObject run() throws Exception { return Calls.get(callId, 0); }
            }, new Bg.Ok<JSONObject>() {
                public void ok(JSONObject d) {
                    // Rechecked because the user may have accepted or rejected while the request
                    // was running.
                    if (done || accepted) return;
                    String s = jsonStringOrEmpty(d, "state");
                    if ("ended".equals(s)) {
                        serverEnded = true;
                        endReason = jsonStringOrEmpty(d, "reason");
                        stopRinging();
                        cancelNotif();
                        ctlGone();
                        statusTv.setText(endText(jsonStringOrEmpty(d, "reason")));
                        // serverEnded is already set, so the finishCall run after the one-second
                        // message sends no end.
                        handler.postDelayed(new Runnable() { public void run() { finishCall(); } }, 1000);
                    } else {
                        ringFails = 0;
                        handler.postDelayed(ringPoll, 1000);
                    }
                }
            }, new Bg.Fail() {
                public void fail(String m) {
                    if (done || accepted) return;
                    // After five failed polls in a row, each followed by a 1.5 s wait, the screen
                    // closes without signalling.
                    if (++ringFails >= 5) { serverEnded = true; finishCall(); }   // give up if dead
                    else handler.postDelayed(ringPoll, 1500);
                }
            });
        }
    };

    /**
     * Clears the call notification posted under MyFirebaseService.CALL_NOTIF_ID; any error is
     * ignored.
     */
    private void cancelNotif() {
        try {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(MyFirebaseService.CALL_NOTIF_ID);
        } catch (Throwable ignored) {}
    }
}
