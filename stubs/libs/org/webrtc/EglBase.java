// Stand-in for org.webrtc (Google WebRTC for Android): only the members this app calls; no media.
package org.webrtc;

public interface EglBase {
    interface Context {}

    static EglBase create() {
        final Context ctx = new Context() {};
        return new EglBase() {
            public Context getEglBaseContext() { return ctx; }
            public void release() {}
        };
    }

    Context getEglBaseContext();

    void release();
}
