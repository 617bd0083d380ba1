// Stand-in for org.webrtc (Google WebRTC for Android): only the members this app calls; no media.
package org.webrtc;

public class PeerConnectionFactory {
    public static void initialize(InitializationOptions options) {}

    public static class InitializationOptions {
        public static Builder builder(android.content.Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Options {
        public boolean disableNetworkMonitor;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        public Builder setOptions(Options options) { return this; }
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory f) { return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory f) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    /**
     * The configuration is ignored here, unlike the real factory, which applies its ICE servers
     * and policies.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration cfg, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

    public void dispose() {}
}
