/*
 * Runs one audio or video call over WebRTC, with offer, answer and ICE candidates exchanged
 * through Calls by repeated polling. start saves the audio mode, begins the poll loop and fetches
 * ICE servers on the single network thread, then builds the peer connection on the main thread,
 * where the caller creates the offer. Each poll result comes back to the main thread; onPoll
 * reports call state and hands new signals, ordered by their sequence number n, to onOffer,
 * onAnswer or onIce, while local descriptions and candidates go out through sendSignal. ICE state
 * changes drive onConnected and onEnded, and close must be called to release media, restore audio
 * and stop the network thread.
 */
package com.elnobex.store;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One WebRTC call session. Signalling goes through Calls by short polling;
 * network work runs on a single thread and Ui callbacks come on the main thread.
 */
public final class CallEngine {

    /**
     * When false, log builds no runnable, so Ui.onDebug is never called from this class.
     */
    public static final boolean DEBUG = false;
    /** Disables WebRTC's network monitor. */
    private static final boolean NO_NET_MONITOR = true;
    /**
     * Posts through the main handler, so onDebug runs on the main thread even when logging from a
     * WebRTC callback.
     */
    private void log(String s) { if (DEBUG) main.post(new DebugLineRunnable(this, s)); }
    private static String candInfo(String sdp) {
        try {
            String[] p = sdp.split(" ");
            String type = "?", proto = p[2], addr = p[4];
            // Stops one short of the end so p[i + 1] stays in range; with no typ token the type
            // stays "?".
            for (int i = 0; i < p.length - 1; i++) if (p[i].equals("typ")) type = p[i + 1];
            // Address class only: IPv6 is reduced to "v6", IPv4 loses its last octet.
            int i = addr.lastIndexOf('.');
            // The colon test runs first, so an address holding both colons and dots is still shown
            // as v6.
            if (addr.contains(":")) addr = "v6";
            else if (i > 0) addr = addr.substring(0, i) + ".x";
            return type + " " + proto + " " + addr;
        } catch (Exception e) { return "?"; }
    }
    /**
     * Application context, so the engine holds no Activity; used for factory initialization,
     * camera enumeration and the audio service.
     */
    private final Context app;

    /**
     * One EGL context shared by the encoder, decoder and capture helper; close releases it, so the
     * context returned by eglContext must not be rendered with after close.
     */
    private final EglBase egl = EglBase.create();

    public EglBase.Context eglContext() { return egl.getEglBaseContext(); }

    /**
     * Most state flags below are read and written in runnables on this handler, which keeps them
     * on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so Calls requests run one at a time in submission order; once close shuts it
     * down, post drops new work.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    private final AudioManager am;

    /**
     * Callbacks arrive on the main thread, either through main.post or from createPc and onPoll,
     * which themselves run there.
     */
    public interface Ui {
        void onRinging();            // caller only: callee is being notified
        void onConnecting();         // caller only: callee accepted
        void onConnected();          // both: media path up
        void onLocalVideo(VideoTrack t);
        void onRemoteVideo(VideoTrack t);
        void onEnded(String reason);
        void onDebug(String line);
    }

    private void dumpStats(final String trigger) {}

    /**
     * Only stores settings and looks up AudioManager; no audio, network or WebRTC work happens
     * until start.
     */
    public CallEngine(
            final Context context,
            final String callId, final boolean caller, final boolean video,
            boolean speakerDefault, final Ui ui) {
        this.app = context.getApplicationContext();
        this.callId = callId;
        this.caller = caller;
        this.video = video;
        this.speaker = speakerDefault;
        this.ui = ui;
        am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private final String callId;
    private final boolean caller, video;
    /**
     * Package-private so DebugLineRunnable can reach onDebug.
     */
    final Ui ui;

    private PeerConnectionFactory factory;
    private PeerConnection pc;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private VideoSource videoSource;
    private VideoTrack videoTrack, remoteVideo;
    private CameraVideoCapturer capturer;
    private SurfaceTextureHelper helper;

    /**
     * Remote candidates that arrive before the remote description is set; adding them to the
     * connection earlier would fail, so drainIce adds them once remoteSet is true.
     */
    private final ArrayList<IceCandidate> pendingIce = new ArrayList<>();
    /**
     * gotRemote admits only the first offer or answer, ended and the two Seen flags make their
     * callbacks one-shot, and polling marks a request in flight.
     */
    private boolean gotRemote = false, remoteSet = false, closed = false, ended = false, connected = false,
            ringingSeen = false, connectingSeen = false, polling = false, speaker;
    /**
     * Highest signal sequence number handled; sent as the poll cursor and used to drop signals
     * already seen.
     */
    private int lastN = 0;
    private final long born = System.currentTimeMillis();
    /**
     * savedMode and savedSpeaker are captured in start and restored in close; started keeps
     * setSpeaker from touching AudioManager before start.
     */
    private int savedMode; private boolean savedSpeaker, started = false;
    /**
     * Static so PeerConnectionFactory.initialize runs once per process, however many engines are
     * created.
     */
    private static boolean inited = false;

    /** SDP observer that ends the call on any failure. */
    private class Sdp implements SdpObserver {
        public void onCreateSuccess(SessionDescription d) {}
        public void onSetSuccess() {}
        public void onCreateFailure(String e) { fail(); }
        public void onSetFailure(String e) { fail(); }
        /**
         * Ends the call on the main thread, where endWith's ended flag is kept; the closed check
         * suppresses the report after close.
         */
        private void fail() {
            main.post(new Runnable() { public void run() {
                if (!closed) endWith("failed");
            } });
        }
    }

    public void start() {
        // Saved before being changed so close can put them back.
        savedMode = am.getMode();
        savedSpeaker = am.isSpeakerphoneOn();
        started = true;
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(speaker);
        // The poll loop starts before the peer connection exists; onPoll still reports call state
        // meanwhile but leaves signals unread until pc is set.
        main.post(pollTask);
        // ICE server lookup is network I/O, so it runs on the net thread and only the result is
        // posted back; the closed check stops a late result from building a connection after
        // close.
        post(new Runnable() { public void run() {
            final List<PeerConnection.IceServer> ice = Calls.ice();
            main.post(new Runnable() { public void run() { if (!closed) createPc(ice); } });
        } });
    }

    public void close() {
        // A second call returns at once.
        if (closed) return;
        closed = true;
        // Both timers are stopped first so no poll or drop runnable fires into released objects.
        main.removeCallbacks(pollTask);
        main.removeCallbacks(dropTask);
        // Each release sits in its own try so one failure does not skip the rest; the connection
        // is closed before capture stops, and the factory is disposed after all tracks and
        // sources.
        try { if (pc != null) pc.close(); } catch (Throwable t) {}
        try { if (capturer != null) capturer.stopCapture(); } catch (Throwable t) {}
        try { if (capturer != null) capturer.dispose(); } catch (Throwable t) {}
        try { if (pc != null) pc.dispose(); } catch (Throwable t) {}
        try { if (videoTrack != null) videoTrack.dispose(); } catch (Throwable t) {}
        try { if (videoSource != null) videoSource.dispose(); } catch (Throwable t) {}
        try { if (audioTrack != null) audioTrack.dispose(); } catch (Throwable t) {}
        try { if (audioSource != null) audioSource.dispose(); } catch (Throwable t) {}
        try { if (helper != null) helper.dispose(); } catch (Throwable t) {}
        try { if (factory != null) factory.dispose(); } catch (Throwable t) {}
        try { egl.release(); } catch (Throwable t) {}
        try { am.setMode(savedMode); am.setSpeakerphoneOn(savedSpeaker); } catch (Throwable t) {}
        // shutdown still runs already queued tasks, so an end request posted by sendEnd just
        // before close is sent; anything posted afterwards is dropped.
        net.shutdown();
    }

    /** Runs on its own thread, so it does not depend on the engine's pool. */
    public static void sendAsync(final String id, final String act) {
        new Thread(new Runnable() { public void run() {
            // Failures are swallowed; the caller learns nothing about the outcome.
            try { Calls.act(id, act); } catch (Exception ignored) {}
        } }).start();
    }

    /**
     * Must be called before close, since after net shuts down post drops the request.
     */
    public void sendEnd() {
        post(new Runnable() { public void run() {
            try { Calls.act(callId, "end"); } catch (Exception ignored) {}
        } });
    }

    /**
     * Before createPc has made audioTrack this does nothing, and the mute choice is not remembered
     * for the track created later.
     */
    public void setMuted(boolean m) { if (audioTrack != null) audioTrack.setEnabled(!m); }

    /**
     * Before start the value is only stored; start then applies it.
     */
    public void setSpeaker(boolean s) {
        speaker = s;
        if (!started) return;
        try { am.setSpeakerphoneOn(s); } catch (Throwable t) {}
    }
    /**
     * Like setMuted, a call made before the video track exists has no lasting effect.
     */
    public void setCameraEnabled(boolean on) { if (videoTrack != null) videoTrack.setEnabled(on); }
    public void switchCamera() { try { if (capturer != null) capturer.switchCamera(null); } catch (Throwable t) {} }

    // ------------------------------------------------------------------

    private void createPc(final List<PeerConnection.IceServer> ice) {
        // Runs on the main thread from start; any exception while building the factory, connection
        // or tracks ends the call with "failed".
        try {
            if (!inited) {
                PeerConnectionFactory.initialize(PeerConnectionFactory
                        .InitializationOptions.builder(app).createInitializationOptions());
                inited = true;
            }
            PeerConnectionFactory.Options opts = new PeerConnectionFactory.Options();
            opts.disableNetworkMonitor = NO_NET_MONITOR;
            // Both boolean options of DefaultVideoEncoderFactory (Intel VP8 and H.264 high
            // profile) are enabled, and both codec factories share the EGL context.
            factory = PeerConnectionFactory.builder()
                    .setOptions(opts)
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                    .createPeerConnectionFactory();

            // The TURN URL count is for the log line only.
            int nturn = 0; for (PeerConnection.IceServer is : ice) for (String u2 : is.urls) if (u2.startsWith("turn")) nturn++; log("netmon=off ice servers=" + ice.size() + " turn=" + nturn + " video=" + video + " caller=" + caller);
            PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(ice);
            // Unified Plan matches the addTrack calls and the onTrack callback used below.
            cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            // Gathering continues after the first round, so candidates found later still go out
            // through onIceCandidate.
            cfg.continualGatheringPolicy =
                    PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            pc = factory.createPeerConnection(cfg, observer);
            // createPeerConnection can return null rather than throw, so this is checked on its
            // own.
            if (pc == null) { endWith("failed"); return; }

            audioSource = factory.createAudioSource(new MediaConstraints());
            audioTrack = factory.createAudioTrack("a0", audioSource);
            // Audio and the optional video track share stream id "s0", so the remote side sees
            // them as one stream.
            pc.addTrack(audioTrack, Arrays.asList("s0"));

            // Tracks are added before the offer so it describes them; the callee makes no offer
            // and waits for one from the poll.
            if (video) startVideo();
            if (caller) makeOffer();
            // Stats snapshot if still not connected after 8 s.
            main.postDelayed(new Runnable() { public void run() { if (!connected) dumpStats("t+8"); } }, 8000);
        } catch (Throwable t) { endWith("failed"); }
    }

    /**
     * Prefers a front camera, else the first listed; with no camera or no capturer it returns and
     * the call goes on audio-only.
     */
    private void startVideo() {
        Camera2Enumerator ce = new Camera2Enumerator(app);
        String front = null;
        for (String n : ce.getDeviceNames()) {
            if (ce.isFrontFacing(n)) { front = n; break; }
        }
        if (front == null && ce.getDeviceNames().length > 0) front = ce.getDeviceNames()[0];
        if (front == null) return;
        capturer = ce.createCapturer(front, null);
        if (capturer == null) return;
        helper = SurfaceTextureHelper.create("elnobex-capture", egl.getEglBaseContext());
        videoSource = factory.createVideoSource(false);
        capturer.initialize(helper, app, videoSource.getCapturerObserver());
        capturer.startCapture(960, 540, 24);
        videoTrack = factory.createVideoTrack("v0", videoSource);
        pc.addTrack(videoTrack, Arrays.asList("s0"));
        // Called within createPc, hence on the main thread.
        ui.onLocalVideo(videoTrack);
    }

    /**
     * Chains createOffer, setLocalDescription and sendSignal, so the offer is sent only after it
     * is set locally; a failure at either step ends the call through Sdp.fail.
     */
    private void makeOffer() {
        pc.createOffer(new Sdp() {
            public void onCreateSuccess(final SessionDescription sdp) {
                pc.setLocalDescription(new Sdp() {
                    public void onSetSuccess() { log("local offer set"); sendSignal("offer", sdp.description); }
                }, sdp);
            }
        }, new MediaConstraints());
    }

    /**
     * Same chain as makeOffer, started by onOffer once the remote offer is set.
     */
    private void makeAnswer() {
        pc.createAnswer(new Sdp() {
            public void onCreateSuccess(final SessionDescription sdp) {
                pc.setLocalDescription(new Sdp() {
                    public void onSetSuccess() { log("local answer set"); sendSignal("answer", sdp.description); }
                }, sdp);
            }
        }, new MediaConstraints());
    }

    /**
     * Callee side. gotRemote is set before the asynchronous set so a repeated or later offer is
     * ignored; on success remoteSet is flipped on the main thread, queued candidates are added,
     * and only then is the answer made.
     */
    private void onOffer(final String sdp) {
        if (gotRemote) return;
        gotRemote = true;
        pc.setRemoteDescription(new Sdp() {
            public void onSetSuccess() {
                main.post(new Runnable() { public void run() {
                    if (closed) return;
                    remoteSet = true; log("remote offer set, queued ice=" + pendingIce.size());
                    drainIce();
                    makeAnswer();
                } });
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    /**
     * Caller side, mirroring onOffer without the answer step.
     */
    private void onAnswer(final String sdp) {
        if (gotRemote) return;
        gotRemote = true;
        pc.setRemoteDescription(new Sdp() {
            public void onSetSuccess() {
                main.post(new Runnable() { public void run() {
                    if (closed) return;
                    remoteSet = true; log("remote answer set, queued ice=" + pendingIce.size());
                    drainIce();
                } });
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    /**
     * Expects the m, i and c keys written by onIceCandidate; unparsable data is dropped without
     * ending the call.
     */
    private void onIce(String data) {
        try {
            JSONObject o = new JSONObject(data);
            IceCandidate c = new IceCandidate(
                    o.optString("m"), o.optInt("i"), o.optString("c"));
            log("remote cand " + candInfo(c.sdp));
            if (remoteSet) pc.addIceCandidate(c);
            else pendingIce.add(c);
        } catch (Exception ignored) {}
    }

    /**
     * Called only right after remoteSet becomes true, and the clear keeps a candidate from being
     * added twice.
     */
    private void drainIce() {
        for (IceCandidate c : pendingIce) pc.addIceCandidate(c);
        pendingIce.clear();
    }

    /**
     * onTrack and onAddTrack can both report the same receiver track; the identity check keeps
     * onRemoteVideo to one call per track, and non-video tracks are ignored.
     */
    private void remoteTrack(final MediaStreamTrack track) {
        if (!(track instanceof VideoTrack)) return;
        main.post(new Runnable() { public void run() {
            if (closed) return;
            if (remoteVideo != track) {
                remoteVideo = (VideoTrack) track;
                ui.onRemoteVideo(remoteVideo);
            }
        } });
    }

    /**
     * Reached from both ICE and peer connection state changes; the flag makes onConnected fire
     * once and switches polling to the slower rate.
     */
    private void markConnected() {
        if (connected) return;
        connected = true;
        ui.onConnected();
    }

    /**
     * Reports the end once, whatever its source; it releases nothing, which is close's job.
     */
    private void endWith(String reason) {
        if (ended) return;
        ended = true;
        ui.onEnded(reason);
    }

    // ------------------------------------------------------------------
    // Network plane: one thread, every call on it.

    private void post(final Runnable r) {
        // After net shuts down, execute throws RejectedExecutionException, caught here so late
        // posts vanish quietly.
        try { net.execute(r); } catch (RuntimeException ignored) {}
    }

    private void sendSignal(final String kind, final String data) {
        if (closed) return;
        post(new Runnable() { public void run() {
            // Up to two attempts; if both fail the signal is lost, and a lost offer or answer
            // ends the call.
            for (int i = 0; i < 2; i++) {
                try { Calls.signal(callId, kind, data); return; }
                catch (Exception ignored) {}
            }
            // A lost candidate is tolerated since others may still connect; only a lost offer or
            // answer is fatal.
            if ("ice".equals(kind)) return;
            main.post(new Runnable() { public void run() {
                if (!closed) endWith("failed");
            } });
        } });
    }

    /**
     * A JSON null becomes "" rather than the text "null", so a null reason falls back to "hangup".
     */
    private static String s(JSONObject o, String k) {
        return o.isNull(k) ? "" : o.optString(k, "");
    }

    /** Main-thread half of the poll. */
    private void onPoll(JSONObject r) {
        // An ended state wins over everything else; an empty reason becomes "hangup".
        String st = s(r, "state");
        if ("ended".equals(st)) {
            String reason = s(r, "reason");
            endWith(reason.length() > 0 ? reason : "hangup");
            return;
        }
        // Caller-only progress notices, each fired once: ringing, then active.
        if (caller) {
            if ("ringing".equals(st) && !ringingSeen) { ringingSeen = true; ui.onRinging(); }
            if ("active".equals(st) && !connectingSeen) { connectingSeen = true; ui.onConnecting(); }
        }
        // lastN is not advanced here, so the next poll asks with the same cursor and these signals
        // are not skipped as already seen.
        if (pc == null) return;
        JSONArray a = r.optJSONArray("signals");
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            JSONObject sg = a.optJSONObject(i);
            if (sg == null) continue;
            int n = sg.optInt("n");
            // With lastN 5 and signals n=4, 5, 6, only 6 is handled and lastN becomes 6; a signal
            // without n reads as 0 and is skipped.
            if (n <= lastN) continue;
            lastN = n;
            String kind = sg.optString("kind"), data = sg.optString("data");
            // Each side takes only the description it expects, the callee offers and the caller
            // answers; candidates are taken on both sides.
            if ("offer".equals(kind) && !caller) onOffer(data);
            else if ("answer".equals(kind) && caller) onAnswer(data);
            else if ("ice".equals(kind)) onIce(data);
        }
    }

    /**
     * Re-posts itself every 700 ms until connected, then every 2000 ms, until close removes it.
     */
    private final Runnable pollTask = new Runnable() { public void run() {
        if (closed) return;
        // One poll in flight at a time; a tick that finds one running is skipped, not queued.
        if (!polling) {
            polling = true;
            // The cursor is captured when the request is made, not when it returns.
            final int after = lastN;
            post(new Runnable() { public void run() {
                JSONObject r = null; boolean gone = false;
                // A Bg.Msg from Calls.get ends the call as "hangup"; any other failure leaves r
                // null and the next tick retries.
                try { r = Calls.get(callId, after); }
                catch (Bg.Msg m) { gone = true; }
                catch (Exception e) {}
                final boolean g = gone; final JSONObject rr = r;
                main.post(new Runnable() { public void run() {
                    // Cleared before the closed check so the flag never stays set.
                    polling = false;
                    if (closed) return;
                    if (g) endWith("hangup");
                    else if (rr != null) onPoll(rr);
                } });
            } });
        }
        // The next tick is scheduled even while a request is still running.
        main.postDelayed(this, connected ? 2000 : 700);
    } };

    /** Network died without anyone saying goodbye: give ICE a grace window. */
    private final Runnable dropTask = new Runnable() { public void run() {
        // Armed only by an ICE DISCONNECTED state 10 s earlier, and cancelled by a reconnect.
        if (!closed) endWith("failed");
    } };

    // ------------------------------------------------------------------

    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        public void onSignalingChange(PeerConnection.SignalingState state) { log("signaling " + state); }
        public void onIceConnectionReceivingChange(boolean b) {}
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) { log("gathering " + state); }
        public void onAddStream(MediaStream stream) {}
        public void onRemoveStream(MediaStream stream) {}
        public void onDataChannel(DataChannel dc) {}
        public void onRenegotiationNeeded() {}
        public void onIceCandidatesRemoved(IceCandidate[] c) {}

        public void onIceCandidate(IceCandidate candidate) {
            log("local cand " + candInfo(candidate.sdp));
            try {
                // One signal per candidate.
                JSONObject o = new JSONObject()
                        .put("m", candidate.sdpMid)
                        .put("i", candidate.sdpMLineIndex)
                        .put("c", candidate.sdp);
                sendSignal("ice", o.toString());
            } catch (Exception ignored) {}
        }

        // Compares state names as strings: DISCONNECTED restarts the 10 s grace timer, CONNECTED
        // or COMPLETED cancels it and marks the call connected, FAILED ends the call at once.
        public void onIceConnectionChange(PeerConnection.IceConnectionState state_) {
            final String state = state_.name(); log("ice " + state);
            main.post(new Runnable() { public void run() {
                if (closed) return;
                if (state.equals("CONNECTED") || state.equals("COMPLETED")) {
                    main.removeCallbacks(dropTask);
                    markConnected();
                } else if (state.equals("DISCONNECTED")) {
                    main.removeCallbacks(dropTask);
                    main.postDelayed(dropTask, 10000);
                } else if (state.equals("FAILED")) {
                    dumpStats("ice failed");
                    endWith("failed");
                }
            } });
        }

        // A peer connection CONNECTED also marks the call connected; its FAILED state does not end
        // the call, which is left to the ICE FAILED path and the drop timer.
        public void onConnectionChange(final PeerConnection.PeerConnectionState state) {
            log("conn " + state);
            main.post(new Runnable() { public void run() {
                if (closed) return;
                if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                    main.removeCallbacks(dropTask);
                    markConnected();
                } else if (state == PeerConnection.PeerConnectionState.FAILED) {
                    dumpStats("failed");
                }
            } });
        }

        // onTrack and onAddTrack both feed remoteTrack, which filters out the duplicate.
        public void onTrack(RtpTransceiver t) {
            try { remoteTrack(t.getReceiver().track()); } catch (Throwable ignored) {}
        }

        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            try { remoteTrack(receiver.track()); } catch (Throwable ignored) {}
        }
    };
}
