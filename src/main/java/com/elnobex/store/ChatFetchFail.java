/*
 * Failure callback for the peer lookup: it still opens the chat, with empty name and image.
 */
package com.elnobex.store;

class ChatFetchFail implements Bg.Fail {
    final MainActivity activity;
    private final long id;
    ChatFetchFail(MainActivity a, long id) { this.activity = a; this.id = id; }
    public void fail(String reason) { activity.openChat(id, "", ""); }
}
