// Stand-in for org.webrtc (Google WebRTC for Android): only the members this app calls; no media.
package org.webrtc;

/** Reports one front camera; its capturer captures nothing. */
public class Camera2Enumerator {
    public Camera2Enumerator(android.content.Context context) {}

    public String[] getDeviceNames() { return new String[] {"0"}; }

    public boolean isFrontFacing(String deviceName) { return true; }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler handler) {
        return new CameraVideoCapturer() {
            public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {}
            public void startCapture(int width, int height, int framerate) {}
            public void stopCapture() {}
            public void dispose() {}
            public void switchCamera(CameraSwitchHandler h) {}
        };
    }
}
