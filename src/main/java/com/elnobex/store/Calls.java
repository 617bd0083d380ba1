package com.elnobex.store;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Call signalling client: start, accept/reject/end, polling, signals and ICE servers. Stateless,
 * so any thread may use it. A server refusal throws Bg.Msg with the server's message.
 */
final class Calls {
    private Calls() {}

    private static String path(String callId) { return "/api/n/calls/" + Uri.encode(callId); }

    /** Status "success"/"ok", else Bg.Msg with the server's text. */
    private static JSONObject ok(JSONObject r, String fallback) throws Bg.Msg {
        if (ShopUI.ok(r)) return r;
        String m = r.optString("message", "");
        throw new Bg.Msg(m.length() > 0 ? m : fallback);
    }

    /** Starts a call to peerId; the reply carries the call "id". */
    static JSONObject start(long peerId, boolean video) throws Exception {
        return ok(Net.postFormJson("/api/n/calls/start", new String[][] {
                {"peer_id", String.valueOf(peerId)}, {"video", video ? "1" : "0"}}), "تعذّر بدء المكالمة");
    }

    /** action: accept, reject or end. */
    static JSONObject act(String callId, String action) throws Exception {
        return ok(Net.postFormJson(path(callId) + "/" + action, new String[0][]), "انتهت المكالمة");
    }

    /**
     * State, reason and the peer's signals numbered above after. Bg.Msg only when the call is gone
     * (status "error", or 401); a network failure throws IOException so the caller retries.
     */
    static JSONObject get(String callId, int after) throws Exception {
        JSONObject r = Net.getLive(path(callId) + "?after=" + after);
        if ("error".equals(r.optString("status"))) throw new Bg.Msg(r.optString("message", "انتهت المكالمة"));
        return r;
    }

    /** kind: offer, answer or ice; data is opaque to the server. */
    static JSONObject signal(String callId, String kind, String data) throws Exception {
        return ok(Net.postFormJson(path(callId) + "/signal", new String[][] {{"kind", kind}, {"data", data}}), "signal");
    }

    /** The server's STUN/TURN list; never null, empty on any failure. */
    static List<PeerConnection.IceServer> ice() {
        List<PeerConnection.IceServer> out = new ArrayList<>();
        try {
            JSONArray a = Net.getLive("/api/n/calls/ice").optJSONArray("ice_servers");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject s = a.optJSONObject(i);
                if (s == null) continue;
                // "urls" may be one string or a list.
                List<String> urls = new ArrayList<>();
                JSONArray ua = s.optJSONArray("urls");
                if (ua != null) for (int k = 0; k < ua.length(); k++) urls.add(ua.optString(k));
                else if (s.optString("urls").length() > 0) urls.add(s.optString("urls"));
                if (urls.isEmpty()) continue;
                out.add(PeerConnection.IceServer.builder(urls)
                        .setUsername(s.optString("username", ""))
                        .setPassword(s.optString("credential", ""))
                        .createIceServer());
            }
        } catch (Throwable t) { /* calls on one network still work without ICE servers */ }
        return out;
    }
}
