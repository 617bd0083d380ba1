// Stand-in for org.webrtc (Google WebRTC for Android): only the members this app calls; no media.
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final String description;

    public SessionDescription(Type type, String description) { this.description = description; }
}
