/*
 * Runnable that opens a chat with the stored peer id through the activity's openChatWith.
 */
package com.elnobex.store;

class OpenChatWithRunnable implements Runnable {
    final MainActivity activity;
    private final long peer;
    OpenChatWithRunnable(MainActivity a, long peer) { this.activity = a; this.peer = peer; }
    public void run() { activity.openChatWith(peer); }
}
