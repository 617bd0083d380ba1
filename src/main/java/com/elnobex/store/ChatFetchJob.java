/*
 * Background job that fetches a peer's public record by id from the server, so that
 * ChatFetchSuccess can read it before the chat opens.
 */
package com.elnobex.store;

import org.json.JSONObject;

/** جلب البيانات العامة للمستخدم قبل فتح المحادثة */
class ChatFetchJob implements Bg.Job<JSONObject> {
    final MainActivity activity;
    private final long id;
    ChatFetchJob(MainActivity a, long id) { this.activity = a; this.id = id; }
    public JSONObject run() throws Exception {
        return Net.get("/api/n/public/" + id);
    }
}
