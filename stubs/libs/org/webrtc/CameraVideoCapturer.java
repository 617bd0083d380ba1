// Stand-in for org.webrtc (Google WebRTC for Android): only the members this app calls; no media.
package org.webrtc;

public interface CameraVideoCapturer {
    interface CameraEventsHandler {}
    interface CameraSwitchHandler {}

    void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer);
    void startCapture(int width, int height, int framerate);
    void stopCapture() throws InterruptedException;
    void dispose();
    void switchCamera(CameraSwitchHandler handler);
}
