// Stand-in for org.webrtc (Google WebRTC for Android): only the members this app calls; no media.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) { super(id); }

    public void addSink(VideoSink sink) {}

    public void removeSink(VideoSink sink) {}
}
