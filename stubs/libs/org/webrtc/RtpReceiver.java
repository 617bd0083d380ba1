// Stand-in for org.webrtc (Google WebRTC for Android): only the members this app calls; no media.
package org.webrtc;

public abstract class RtpReceiver {
    public abstract MediaStreamTrack track();
}
