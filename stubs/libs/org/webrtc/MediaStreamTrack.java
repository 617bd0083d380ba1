// Stand-in for org.webrtc (Google WebRTC for Android): only the members this app calls; no media.
package org.webrtc;

public class MediaStreamTrack {
    final String id;

    MediaStreamTrack(String id) { this.id = id; }

    public void setEnabled(boolean enable) {}

    public void dispose() {}
}
