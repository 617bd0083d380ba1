package com.elnobex.store;

import android.content.Intent;

/**
 * The small chat window a chat head opens (extras kh_chat_id/kh_chat_name/kh_chat_image). As a
 * bubble it gets the short splash, the immediate lock and the sign-in guard; it has no
 * conversation drawer, and leaving the chat closes it.
 */
public class ChatPopupActivity extends BubbleActivity {

    /** Hands one of our own links to the full app, then closes the popup. */
    public void openApp(Intent view) {
        view.setClass(this, MainActivity.class);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try { startActivity(view); } catch (RuntimeException ignored) {}
        finish();
    }

    @Override
    public void leaveChat() { finish(); }
}
