/*
 * Cancels the incoming-call notification and, when the intent carries a call_id, sends a reject
 * for that call on a new thread.
 */
package com.elnobex.store;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Declines an incoming call from its notification. */
public class CallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent in) {
        final String id = in.getStringExtra("call_id");
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(MyFirebaseService.CALL_NOTIF_ID);
        if (id == null || id.length() == 0) return;
        Me.load(c);
        // goAsync keeps the broadcast alive until finish runs, which happens whether or not the
        // reject succeeds.
        final PendingResult r = goAsync();
        new Thread(new Runnable() { public void run() {
            try { Calls.act(id, "reject"); } catch (Exception e) {}
            r.finish();
        } }).start();
    }
}
