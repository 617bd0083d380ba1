/*
 * Success callback for the peer lookup. A "blocked" status only shows a warning toast. Otherwise
 * the chat opens with the returned user's name and image, or with empty strings when no user
 * object came back.
 */
package com.elnobex.store;

import org.json.JSONObject;

class ChatFetchSuccess implements Bg.Ok<JSONObject> {
    final MainActivity activity;
    private final long id;
    ChatFetchSuccess(MainActivity a, long id) { this.activity = a; this.id = id; }
    public void ok(JSONObject o) {
        if ("blocked".equals(o.optString("status"))) {
            activity.toast("⚠ المحادثة غير متاحة");
            return;
        }
        JSONObject u = o.optJSONObject("user");
        if (u == null) { activity.openChat(id, "", ""); return; }
        activity.openChat(id, u.optString("name"), u.optString("image"));
    }
}
