/*
 * Runnable that puts an already built chat view back on screen through restoreChat.
 */
package com.elnobex.store;

class RestoreChatRunnable implements Runnable {
    final MainActivity activity;
    private final ChatView v;
    RestoreChatRunnable(MainActivity a, ChatView v) { this.activity = a; this.v = v; }
    public void run() { activity.restoreChat(v); }
}
