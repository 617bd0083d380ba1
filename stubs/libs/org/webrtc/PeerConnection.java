// Stand-in for org.webrtc (Google WebRTC for Android): only the members this app calls; no media.
package org.webrtc;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Callbacks come synchronously on the calling thread. Offers and answers name the added tracks;
 * one host candidate follows the first setLocalDescription; CONNECTED is reported once both
 * descriptions are set and a remote candidate was added.
 */
public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }
    public enum SignalingState {}
    public enum IceGatheringState {}
    public enum IceConnectionState { CONNECTED }
    public enum PeerConnectionState { CONNECTED, FAILED }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) { this.urls = urls; }

        public static Builder builder(String url) { return builder(List.of(url)); }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;

            private Builder(List<String> urls) { this.urls = urls; }

            /**
             * Credentials are dropped here, while the real builder keeps the username and password
             * for TURN servers.
             */
            public Builder setUsername(String username) { return this; }
            public Builder setPassword(String password) { return this; }
            public IceServer createIceServer() { return new IceServer(urls); }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;

        /**
         * The ICE server list is ignored here, whereas the real configuration stores it for
         * gathering.
         */
        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dc);
        void onRenegotiationNeeded();
        default void onConnectionChange(PeerConnectionState state) {}
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    private final Observer observer;
    private final StringBuilder media = new StringBuilder();
    private int mids;
    private boolean localSet, remoteSet, remoteCandidate, connected;

    PeerConnection(Observer observer) { this.observer = observer; }

    /**
     * close and dispose do nothing here, whereas the real ones shut the connection down and free
     * its native resources.
     */
    public void close() {}

    public void dispose() {}

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        media.append("m=").append(track instanceof VideoTrack ? "video" : "audio")
                .append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(mids++)
                .append("\r\na=msid:").append(String.join(",", streamIds)).append(' ').append(track.id)
                .append("\r\n");
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription d) {
        boolean first = !localSet;
        localSet = true;
        sdpObserver.onSetSuccess();
        if (first) observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 "
                + InetAddress.getLoopbackAddress().getHostAddress() + " "
                + (49152 + new Random().nextInt(16384)) + " typ host"));
        checkConnected();
    }

    /**
     * Any description is accepted without parsing, unlike the real method, which reports
     * onSetFailure for malformed SDP.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription d) {
        remoteSet = true;
        sdpObserver.onSetSuccess();
        checkConnected();
    }

    public void addIceCandidate(IceCandidate candidate) {
        remoteCandidate = true;
        checkConnected();
    }

    private String sdp() {
        return "v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n" + media;
    }

    private void checkConnected() {
        if (connected || !localSet || !remoteSet || !remoteCandidate) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }
}
