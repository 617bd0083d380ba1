package server;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Voice and video calls: each call's state (ringing → active → ended with a reason) and the
 * offer/answer/ICE signals passed in order to the other side, which polls for them.
 */
public final class Calls {
    /** An unanswered call ends as missed after this long. */
    static final long RING_MS = 45_000;

    private static final class Signal { long n, from; String kind, data; }

    private static final class Call {
        long id, from, to, rang;
        boolean video;
        String state = "ringing", reason = "";
        final List<Signal> signals = new ArrayList<>();
    }

    private final StoreServer srv;
    private final Db db;
    private final Map<Long, Call> calls = new HashMap<>();
    /** The running server's calls (see pass). */
    private static Calls live;

    Calls(StoreServer srv) { this.srv = srv; this.db = srv.db; live = this; }

    /** Tests: lets ms of ringing pass at once, as the server's clock is real time. */
    public static void pass(long ms) {
        synchronized (live.db) { for (Call c : live.calls.values()) c.rang -= ms; }
    }

    void routes() {
        db.onDelete.add(id -> calls.values().removeIf(c -> c.from == id || c.to == id));

        srv.route("POST", "/api/n/calls/start", q -> {
            Db.User me = q.user(), peer = db.user(q.num("peer_id"));
            if (peer == null) return Req.err("المستخدم غير موجود");
            if (peer.id == me.id) return Req.err("لا يمكنك الاتصال بنفسك");
            if (db.blocked.test(me.id, peer.id)) return Req.err("لا يمكن الاتصال بهذا المستخدم");
            Call c = new Call();
            c.id = db.next("calls"); c.from = me.id; c.to = peer.id; c.video = q.bool("video");
            c.rang = System.currentTimeMillis();
            calls.put(c.id, c);
            Map<String, String> d = new LinkedHashMap<>();
            d.put("type", "call"); d.put("call_id", String.valueOf(c.id)); d.put("from_id", String.valueOf(me.id));
            d.put("title", me.name); d.put("avatar", me.image); d.put("video", c.video ? "1" : "0");
            db.push(peer.id, d);
            return Req.ok("id", String.valueOf(c.id));
        });

        srv.route("GET", "/api/n/calls/ice", q -> { q.user(); return Req.ok("ice_servers", new JSONArray()); });

        srv.route("GET", "/api/n/calls/{id}", q -> {
            long me = q.user().id;
            Call c = call(q, me);
            long after = q.num("after");
            JSONArray a = new JSONArray();
            for (Signal s : c.signals)
                if (s.from != me && s.n > after) a.put(Req.json("n", s.n, "kind", s.kind, "data", s.data));
            return Req.ok("state", c.state, "reason", c.reason, "signals", a);
        });

        srv.route("POST", "/api/n/calls/{id}/signal", q -> {
            long me = q.user().id;
            Call c = call(q, me);
            String kind = q.str("kind");
            if (c.state.equals("ended")) return Req.err("انتهت المكالمة");
            if (!kind.equals("offer") && !kind.equals("answer") && !kind.equals("ice")) return Req.err("إشارة غير معروفة");
            Signal s = new Signal();
            s.n = c.signals.size() + 1; s.from = me; s.kind = kind; s.data = q.str("data");
            c.signals.add(s);
            return Req.ok();
        });

        srv.route("POST", "/api/n/calls/{id}/{action}", q -> {
            long me = q.user().id;
            Call c = call(q, me);
            String act = q.path("action");
            if (c.state.equals("ended")) return Req.err("انتهت المكالمة");
            boolean ringing = c.state.equals("ringing");
            switch (act) {
                case "accept":
                    if (me != c.to || !ringing) return Req.err("لا يمكن الرد على هذه المكالمة");
                    c.state = "active";
                    return Req.ok();
                case "reject":
                    if (me != c.to || !ringing) return Req.err("لا يمكن رفض هذه المكالمة");
                    end(c, "rejected", c.from);
                    return Req.ok();
                case "end":
                    end(c, !ringing ? "ended" : me == c.from ? "cancelled" : "rejected", me == c.from ? c.to : c.from);
                    return Req.ok();
                default:
                    throw Req.halt(404, "غير موجود");
            }
        });
    }

    /** Call {id} when the user takes part in it (else 404), ended as missed once it rang too long. */
    private Call call(Req q, long me) {
        Call c = calls.get(q.pathId("id"));
        if (c == null || (c.from != me && c.to != me)) throw Req.halt(404, "المكالمة غير موجودة");
        if (c.state.equals("ringing") && System.currentTimeMillis() - c.rang >= RING_MS) end(c, "missed", c.to);
        return c;
    }

    /** Ends the call and tells the other side's devices (its ringing notification goes). */
    private void end(Call c, String reason, long tell) {
        c.state = "ended"; c.reason = reason;
        Map<String, String> d = new LinkedHashMap<>();
        d.put("type", "call_end"); d.put("call_id", String.valueOf(c.id));
        db.push(tell, d);
    }
}
