package com.elnobex.store;

import android.content.Intent;
import android.os.Bundle;

/**
 * Entry point opened from the chat bubble. If there is no session,
 * it forwards to MainActivity and closes itself.
 */
public class BubbleActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Me.in()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A failed launch is ignored so finish still runs and this screen never stays open
            // without a session.
            try { startActivity(intent); } catch (RuntimeException ignored) {}
            finish();
        }
    }
}
