/*
 * Drives the app's call screens end to end, with a second Backend.Client acting as the other phone
 * through the call API (start, accept, signal, reject, end). The helpers register a push token so
 * that pushes can be pulled, read a call's state and signals, make the other side answer, and
 * start a call from a chat header, which is how a test learns the call id. Each test checks two
 * things: what the phone shows (ringing, the running timer, the end texts, whether CallActivity is
 * on top) and the state and reason the server records. After answering, the tests wait before they
 * check the timer.
 */
package com.elnobex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.webrtc.SurfaceViewRenderer;

import server.Backend;

/** Calls between the app's user and another phone (a Client doing what its app would). */
public class CallTest extends AppTest {
    /**
     * A single host candidate on the loopback address, posted with kind ice by the other phone,
     * whether it is answering or calling.
     */
    private static final String CAND = "{\"m\":\"0\",\"i\":0,\"c\":\"candidate:1 1 udp 1 127.0.0.1 50000 typ host\"}";

    /** A user who registered a push token, so pushes for it can be read. */
    static Backend.Client withToken() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        // The token is "tok" plus the phone number, so pulled() can rebuild it from the client
        // alone.
        c.call("POST", "/update_token", "token", "tok" + c.phone);
        return c;
    }

    static JSONArray pulled(Backend.Client c) throws Exception {
        // The tests read index 0 here as the newest event, first a call push and later a call_end
        // push. They therefore rely on each pull returning only pushes that were not pulled
        // before.
        return c.call("GET", "/fcm/pull?token=tok" + c.phone).getJSONArray("messages");
    }

    static JSONObject state(Backend.Client c, String id) throws Exception {
        // With after=0 every signal comes back from the start, so signals[0] is the caller's first
        // one.
        return c.call("GET", "/api/n/calls/" + id + "?after=0");
    }

    /** The other phone answers the call: accepts, reads the offer, sends its answer and a candidate. */
    static void answers(Backend.Client c, String id) throws Exception {
        // The call is accepted first, then the other phone sends its answer, whose data is only an
        // SDP version line.
        c.call("POST", "/api/n/calls/" + id + "/accept");
        c.call("POST", "/api/n/calls/" + id + "/signal", "kind", "answer", "data", "v=0\r\n");
        c.call("POST", "/api/n/calls/" + id + "/signal", "kind", "ice", "data", CAND);
    }

    /** The app calls c from their chat header; returns the call id c's phone was pushed. */
    static String callFromChat(Phone p, Backend.Client c, String button) throws Exception {
        p.view(Uri.parse(Net.BASE + "/chat/" + c.id));
        p.tap(button);
        // The permission request shows only when the app asks for it. Mic and camera are granted
        // in one answer, so video calls pass through here too.
        if (p.text().contains("permission: ")) p.permission("RECORD_AUDIO,CAMERA", true);
        p.waitMs(1500);
        // The callee's first pending push must be the call, and its call_id is the only way the
        // test learns the id.
        JSONObject push = pulled(c).getJSONObject(0);
        assertEquals("call", push.getString("type"));
        return push.getString("call_id");
    }

    @Test
    public void voiceCallFromChatHeaderRingsThenRunsUntilTheFriendHangsUp() throws Exception {
        // b holds the push token and receives the call. a is the app's user and places it.
        Backend.Client b = withToken(), a = new Backend.Client().signUp();
        Phone p = in(a);
        String id = callFromChat(p, b, "مكالمة صوتية");
        assertTrue(p.text(), p.text().contains("يرنّ…"));
        JSONObject s = state(b, id);
        assertEquals("ringing", s.getString("state"));
        // The app has already posted its offer while the call is still ringing.
        assertEquals("offer", s.getJSONArray("signals").getJSONObject(0).getString("kind"));

        answers(b, id);
        p.waitMs(2500);
        // "00:0" matches the timer during its first ten seconds, which shows that the call
        // connected.
        assertTrue(p.text(), p.text().contains("00:0"));
        JSONArray sig = state(b, id).getJSONArray("signals");
        assertEquals("active", state(b, id).getString("state"));
        // The app has posted ICE candidates of its own after the answer.
        assertTrue(sig.toString(), sig.toString().contains("ice"));

        b.call("POST", "/api/n/calls/" + id + "/end");
        until(p, "انتهت المكالمة");
        p.waitMs(1500);
        assertFalse(p.top() instanceof CallActivity);
        // When the other side hangs up during an active call, the recorded reason is "ended".
        assertEquals("ended", state(b, id).getString("reason"));
    }

    @Test
    public void incomingCallRingsOnPushAndIsAnsweredThenHungUp() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), b = new Backend.Client().signUp();
        Phone p = in(a);
        // video "0" starts a voice call. b needs no token because a's phone gets the push through
        // p.push().
        String id = b.call("POST", "/api/n/calls/start", "peer_id", "" + a.id, "video", "0").getString("id");
        // The offer and candidate are queued before the push, so the app finds them when it
        // answers.
        b.call("POST", "/api/n/calls/" + id + "/signal", "kind", "offer", "data", "v=0\r\n");
        b.call("POST", "/api/n/calls/" + id + "/signal", "kind", "ice", "data", CAND);
        p.push();
        assertTrue(p.top() instanceof CallActivity);
        String t = p.text();
        assertTrue(t, t.contains(b.name) && t.contains("مكالمة صوتية واردة") && t.contains("[ردّ]"));

        p.tap("ردّ");
        // The mic permission is asked only when the user answers, not while ringing.
        p.permission("RECORD_AUDIO", true);
        p.waitMs(2500);
        assertTrue(p.text(), p.text().contains("00:0"));
        String got = state(b, id).getJSONArray("signals").toString();
        // Answering made the app post both an answer and its own candidates.
        assertTrue(got, got.contains("answer") && got.contains("ice"));

        p.tap("إنهاء");
        assertFalse(p.top() instanceof CallActivity);
        assertEquals("ended", state(b, id).getString("reason"));

        // the next call is declined on the ringing screen
        id = b.call("POST", "/api/n/calls/start", "peer_id", "" + a.id, "video", "0").getString("id");
        // This call has no offer posted, yet the ringing screen still shows, and declining records
        // "rejected".
        p.push();
        p.tap("رفض");
        assertFalse(p.top() instanceof CallActivity);
        assertEquals("rejected", state(b, id).getString("reason"));
    }

    @Test
    public void callerSeesRejectionCancelsWhileRingingAndMissesAnUnansweredCall() throws Exception {
        Backend.Client b = withToken(), a = new Backend.Client().signUp();
        Phone p = in(a);
        String id = callFromChat(p, b, "مكالمة صوتية");
        // The callee rejects, so the caller's screen shows the rejection and then closes by
        // itself.
        b.call("POST", "/api/n/calls/" + id + "/reject");
        until(p, "رُفضت المكالمة");
        p.waitMs(1500);
        assertFalse(p.top() instanceof CallActivity);

        id = callFromChat(p, b, "مكالمة صوتية");
        // Hanging up while still ringing records "cancelled" and pushes call_end to the callee.
        p.tap("إنهاء");
        assertFalse(p.top() instanceof CallActivity);
        assertEquals("cancelled", state(b, id).getString("reason"));
        assertEquals("call_end", pulled(b).getJSONObject(0).getString("type"));

        id = callFromChat(p, b, "مكالمة صوتية");
        p.waitMs(3000);
        // After 3 s of app time the call is still ringing, so the miss below comes only from the
        // server's clock jump.
        assertEquals("ringing", state(b, id).getString("state"));
        server.Calls.pass(45_000);      // the server's clock is real: 45 s of ringing pass at once
        until(p, "لم يتم الرد");
        p.waitMs(1500);
        assertFalse(p.top() instanceof CallActivity);
        assertEquals("missed", state(b, id).getString("reason"));
        // A missed call can no longer be accepted, and the server answers with status "error".
        assertEquals("error", b.call("POST", "/api/n/calls/" + id + "/accept").getString("status"));
    }

    @Test
    public void videoCallGoesOnWithTheCameraOff() throws Exception {
        Backend.Client b = withToken(), a = new Backend.Client().signUp();
        Phone p = in(a);
        String id = callFromChat(p, b, "مكالمة فيديو");
        // The offer of a video call carries an m=video line.
        assertTrue(state(b, id).getJSONArray("signals").getJSONObject(0).getString("data").contains("m=video"));
        answers(b, id);
        p.waitMs(2500);
        // The second SurfaceViewRenderer, in tree order, is taken as the local camera preview.
        View preview = renderers(p.top().getWindow().getDecorView()).get(1);
        assertEquals(View.VISIBLE, preview.getVisibility());
        p.tap("الكاميرا");
        // Turning the camera off hides the preview with INVISIBLE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, preview.getVisibility());
        p.waitMs(2000);
        assertTrue(p.text(), p.text().contains("00:0") && p.top() instanceof CallActivity);
        assertEquals("active", state(b, id).getString("state"));
    }

    private static List<View> renderers(View v) {
        List<View> out = new ArrayList<>();
        // Collects renderers depth first in preorder, a parent before its children, so indexes
        // follow layout order.
        if (v instanceof SurfaceViewRenderer) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(renderers(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void ringingNotificationInTheBackgroundRejectsOrGoesWhenTheCallerHangsUp() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), b = new Backend.Client().signUp();
        Phone p = in(a);
        // With the app in the background, the push becomes a notification instead of a ringing
        // screen.
        p.leave();
        String id = b.call("POST", "/api/n/calls/start", "peer_id", "" + a.id, "video", "1").getString("id");
        p.push();
        assertTrue(p.notifs(), p.notifs().contains(b.name + " — مكالمة فيديو واردة"));
        p.notifAction(0, "رفض");
        // The notification action reaches the server on its own time, so this polls in real time
        // for up to 2 s.
        for (int i = 0; i < 20 && !"ended".equals(state(b, id).getString("state")); i++) Thread.sleep(100);
        assertEquals("rejected", state(b, id).getString("reason"));
        assertEquals("", p.notifs());

        b.call("POST", "/api/n/calls/start", "peer_id", "" + a.id, "video", "0");
        p.push();
        assertTrue(p.notifs(), p.notifs().contains("مكالمة صوتية واردة"));
        // The second call's id is taken as the first id plus one, so no other call may start in
        // between.
        b.call("POST", "/api/n/calls/" + (Long.parseLong(id) + 1) + "/end");
        // The call_end push removes the ringing notification.
        p.push();
        assertEquals("", p.notifs());
    }

    @Test
    public void callAcrossABlockIsRefused() throws Exception {
        Backend.Client b = withToken(), a = new Backend.Client().signUp();
        Phone p = in(a);
        p.view(Uri.parse(Net.BASE + "/chat/" + b.id));
        // b blocks a after the chat is already open, so the header still offers the call buttons.
        b.call("POST", "/toggle_block/" + a.id);
        p.tap("مكالمة صوتية");
        p.permission("RECORD_AUDIO", true);
        until(p, "لا يمكن الاتصال بهذا المستخدم");
        p.waitMs(2500);
        assertFalse(p.top() instanceof CallActivity);
        // The refused call never sent b a push.
        assertEquals(0, pulled(b).length());
    }
}
