/*
 * Turns FCM data pushes into native notifications. onMessageReceived dispatches on the "type"
 * field: a ringing call notification, a call cancel, a chat head or chat notification, or a
 * like/comment notification; every push then ends with NotifCenter.ping(). onNewToken passes a
 * refreshed token to Push.send. On API 26+, each builder re-creates its channel before notifying,
 * and on API 30+ chat and post notifications can add a conversation shortcut and bubble metadata
 * opening BubbleActivity. Both read the shared "bubbles" flag in the "zchat_ui" preferences.
 */
package com.elnobex.store;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM token refreshes and pushes, and builds the app's native
 * notifications for incoming calls, chat messages and post activity.
 */
public class MyFirebaseService extends FirebaseMessagingService {
    /**
     * Android keeps a channel's sound and vibration once it exists, so a silent channel needs its
     * own id; show() deletes the earlier "kh_post_activity" id whenever it creates this one.
     */
    private static final String CHANNEL_ID   = "kh_post_activity2"; // v2: bubble-able + no sound
    /**
     * Chat counterpart of CHANNEL_ID; showChat deletes the earlier "kh_chat_messages" id when
     * creating it.
     */
    private static final String CHAT_CHANNEL = "kh_chat_messages2"; // v2: bubble-able + no sound
    /**
     * Built in incomingCall with the default ringtone and a vibration pattern, unlike the two
     * silent channels above.
     */
    private static final String CALL_CHANNEL = "kh_calls_v1";
    /**
     * Fixed id, so a newer call replaces the ringing notification and a "call_end" push can cancel
     * it without knowing the call id.
     */
    public  static final int CALL_NOTIF_ID = 7001;

    @Override
    public void onNewToken(String token) {
        // Me.load runs before Push.send, the same load-first order incomingCall uses before
        // checking Me.in().
        Me.load(this);
        Push.send(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        // String.valueOf turns a missing "type" into the text "null", which matches no branch, so
        // only the ping below runs.
        String type = String.valueOf(d.get("type"));
        // call → ringing; chat → head or notification; like/comment → post notification.
        if ("call".equals(type)) incomingCall(d);
        else if ("call_end".equals(type))
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(CALL_NOTIF_ID);
        else if ("chat".equals(type)) {
            // A missing or non-numeric from_id leaves from at 0, and only positive ids reach
            // showChat, so such chats are dropped.
            long from = 0; try { from = Long.parseLong(d.get("from_id")); } catch (Exception ignored) {}
            if (from > 0) showChat(from, str(d, "title"), str(d, "avatar"), str(d, "body"));
        } else if ("like".equals(type) || "comment".equals(type)) {
            // Unlike chat, an unparseable post_id stays 0 and the notification is still shown;
            // show() then derives its ids from 0.
            long post = 0; try { post = Long.parseLong(d.get("post_id")); } catch (Exception ignored) {}
            show(str(d, "title"), str(d, "body"), str(d, "url"), post, "comment".equals(type));
        }
        // Every push also refreshes the unread count.
        NotifCenter.ping();
    }

    /**
     * Maps absent keys to "" so notification text and intent extras never receive null.
     */
    private static String str(Map<String, String> d, String key) {
        String v = d.get(key);
        return v == null ? "" : v;
    }

    /** Full-screen incoming-call notification. */
    private void incomingCall(Map<String, String> d) {
        Me.load(this);
        // Logged-out users and pushes without a call_id get no ring at all.
        if (!Me.in()) return;     // not logged in -> nothing to ring
        String callId = d.get("call_id");
        if (callId == null || callId.length() == 0) return;
        String title  = d.get("title")  == null ? "" : d.get("title");
        String avatar = d.get("avatar") == null ? "" : d.get("avatar");
        // Only the exact value "1" marks a video call; anything else, including a missing key, is
        // audio.
        boolean video = "1".equals(d.get("video"));
        long fromId = 0; try { fromId = Long.parseLong(d.get("from_id")); } catch (Exception ignored) {}
        android.content.Intent full = CallActivity.incoming(this, callId, fromId, title, avatar, video);
        // When MainActivity is in front, CallActivity is started directly with "ring" set and no
        // notification is posted.
        if (MainActivity.foreground) { // already open -> ring in place
            full.putExtra("ring", true);
            startActivity(full);
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Used by the channel on API 26+ and by the builder itself below 26, where channels do not
        // exist.
        android.net.Uri ringUri = android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_RINGTONE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CALL_CHANNEL, getString(R.string.call_channel),
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(ringUri, new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ch.enableVibration(true);
            // Timings in ms: 0 delay, 700 vibrate, 500 pause, 700 vibrate.
            ch.setVibrationPattern(new long[]{0, 700, 500, 700});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        // FLAG_UPDATE_CURRENT lets a new call overwrite the extras of an existing pending intent.
        // The distinct request codes 5001 and 5003 keep open and accept apart, because their
        // intents differ only in extras, which intent matching ignores.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) piFlags |= PendingIntent.FLAG_IMMUTABLE;

        PendingIntent openPi = PendingIntent.getActivity(this, 5001, full, piFlags);
        // Reject goes to CallReceiver as a broadcast carrying only the call id.
        PendingIntent rejectPi = PendingIntent.getBroadcast(this, 5002,
                new android.content.Intent(this, CallReceiver.class).putExtra("call_id", callId), piFlags);
        // A fresh intent is built so auto_accept is not added to the full intent that openPi and
        // the full-screen launch use.
        PendingIntent acceptPi = PendingIntent.getActivity(this, 5003,
                CallActivity.incoming(this, callId, fromId, title, avatar, video)
                        .putExtra("auto_accept", true), piFlags);

        Notification.Builder nb;
        if (Build.VERSION.SDK_INT >= 26) nb = new Notification.Builder(this, CALL_CHANNEL);
        else nb = new Notification.Builder(this);
        nb.setSmallIcon(Build.VERSION.SDK_INT >= 23 ? R.drawable.ic_phone : R.drawable.ic_launcher)
          .setContentTitle(title)
          .setContentText(getString(video ? R.string.call_video_in : R.string.call_audio_in))
          .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PUBLIC)
          .setOngoing(true).setAutoCancel(false)
          .setContentIntent(openPi).setFullScreenIntent(openPi, true)
          .addAction(R.drawable.ic_close, getString(R.string.call_reject), rejectPi)
          .addAction(R.drawable.ic_phone, getString(R.string.call_accept), acceptPi);
        // Below 26, priority, sound and vibration must be set per notification. On 26+ they come
        // from the channel, and the notification removes itself after 45 s.
        if (Build.VERSION.SDK_INT < 26) {
            nb.setPriority(Notification.PRIORITY_MAX).setSound(ringUri, android.media.AudioManager.STREAM_RING)
              .setVibrate(new long[]{0, 700, 500, 700});
        } else {
            nb.setTimeoutAfter(45000L);
        }
        Notification n = nb.build();
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the user
        // interacts with it.
        n.flags |= Notification.FLAG_INSISTENT; // keep the ring repeating
        nm.notify(CALL_NOTIF_ID, n);
    }

    /** Short, readable preview of an incoming chat message. */
    static String previewOf(String msg) {
        // Example: a message of 130 plain characters returns its first 120 plus an ellipsis. A
        // message starting with one of the listed file icons followed by a space and "notes.txt"
        // matches the file pattern and returns the fixed file text.
        String m = msg == null ? "" : msg.trim();
        if (m.length() == 0) return m;
        // codePointAt reads a whole surrogate pair, so icons above U+FFFF compare as one value.
        int firstCodePoint = m.codePointAt(0);
        // The pattern means one non-space token, whitespace, then any text ending in a dot and 1–6
        // letters or digits, like a filename.
        boolean file = m.matches("(?s)^\\S+\\s+.+\\.[A-Za-z0-9]{1,6}$");
        // These length limits count UTF-16 units, so a supplementary icon already uses 2 of them.
        if (firstCodePoint == 0x1F5BC && m.length() <= 8) return "أرسل لك صورة";
        if (firstCodePoint == 0x1F399 && m.length() <= 20) return "أرسل لك صوتاً";
        if (firstCodePoint == 0x1F3B5 && file) return "أرسل لك صوتاً";
        if (firstCodePoint == 0x1F3AC && file) return "أرسل لك فيديو";
        int[] fileIcons = {0x1F4C4,0x1F4DD,0x1F4CA,0x1F4C3,0x1F40D,0x1F310,0x1F3A8,0x26A1,0x1F527,0x1F4CB,
                0x1F5DC,0x1F4CE};
        // The icon list is checked only when the text also looks like a filename.
        if (file) for (int e : fileIcons) if (e == firstCodePoint) return "أرسل لك ملفاً";
        return m.length() > 120 ? m.substring(0, 120) + "…" : m;
    }

    /** Avatar as a small bitmap for the notification icon (best effort). */
    private android.graphics.Bitmap avatar(String url) {
        // The literal "null" is treated as no avatar; relative paths are resolved against
        // Net.BASE.
        if (url == null || url.length() == 0 || "null".equals(url)) return null;
        try {
            String u = url.startsWith("http") ? url : Net.BASE + url;
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(u).openConnection();
            java.io.InputStream in = null;
            try {
                // The 4-second timeouts limit how long showChat blocks on this download before
                // posting.
                c.setConnectTimeout(4000); c.setReadTimeout(4000);
                in = c.getInputStream();
                android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeStream(in);
                if (b == null) return null;
                // The result is always 192×192. Any decode or network failure yields null, and the
                // caller falls back to the launcher icon.
                return android.graphics.Bitmap.createScaledBitmap(b, 192, 192, true);
            } finally {
                if (in != null) try { in.close(); } catch (java.io.IOException ignored) {}
                c.disconnect();
            }
        } catch (Exception e) { return null; }
    }

    private void showChat(long chatId, String name, String image, String previewRaw) {
        String preview = previewOf(previewRaw);
        // Floating chat-head first, if enabled and the app isn't in front.
        android.content.SharedPreferences uiPref = getSharedPreferences("zchat_ui", MODE_PRIVATE);
        // Bubbles default to on when the user has never set the preference.
        boolean bubbles = uiPref.getBoolean("bubbles", true);
        boolean haveHead = bubbles && ChatHeadService.canShow(this);
        // A chat head is used only when the app is not in front and ChatHeadService.show succeeds;
        // otherwise a regular notification is built below.
        if (haveHead && !MainActivity.foreground
                && ChatHeadService.show(this, chatId, name, image, preview)) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Force-delete the old channel so its sound settings can't linger —
        // rebuild with sound null + vibration off.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHAT_CHANNEL,
                    getString(R.string.notif_channel_chat), NotificationManager.IMPORTANCE_HIGH);
            if (Build.VERSION.SDK_INT >= 29) ch.setAllowBubbles(true);
            ch.setSound(null, null);    // no ringtone/beep
            ch.enableVibration(false);  // no vibration
            nm.deleteNotificationChannel("kh_chat_messages");   // retire the old channel
            nm.createNotificationChannel(ch);
        }
        // Example: chatId 42 gives 100042. Every chat keeps one notification that newer messages
        // replace, and that chat's pending intent keeps its own extras. Masking to 30 bits keeps
        // 100000 plus the id within int range.
        int nid = 100000 + (int)(chatId & 0x3fffffff);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) piFlags |= PendingIntent.FLAG_IMMUTABLE;
        android.content.Intent intent = new android.content.Intent(this, MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity instance receives the chat extras instead of a
        // new copy being stacked.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("kh_chat_id", chatId)
              .putExtra("kh_chat_name", name)
              .putExtra("kh_chat_image", image == null ? "" : image);
        PendingIntent pi = PendingIntent.getActivity(this, nid, intent, piFlags);

        Notification.Builder nb;
        if (Build.VERSION.SDK_INT >= 26) nb = new Notification.Builder(this, CHAT_CHANNEL);
        else nb = new Notification.Builder(this);
        nb.setSmallIcon(Build.VERSION.SDK_INT >= 23 ? R.drawable.ic_notif : R.drawable.ic_launcher)
                .setColor(0xFF1A56DB).setContentTitle(name)
                .setContentText(preview).setContentIntent(pi).setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT < 26) nb.setPriority(Notification.PRIORITY_HIGH);

        // Conversation-style notification (API 28+) with the sender's avatar.
        if (Build.VERSION.SDK_INT >= 28) {
            // The avatar is fetched synchronously here, and only on API 28+, where MessagingStyle
            // can show it.
            android.graphics.Bitmap av = avatar(image);
            Icon icon = (av != null) ? Icon.createWithAdaptiveBitmap(av)
                    : Icon.createWithResource(this, R.drawable.ic_launcher);
            android.app.Person sender = new android.app.Person.Builder()
                    .setName(name).setKey("u" + chatId).setIcon(icon).build();
            android.app.Person own = new android.app.Person.Builder()
                    .setName(getString(R.string.app_name)).build();
            Notification.MessagingStyle ms = new Notification.MessagingStyle(own);
            ms.addMessage(preview, System.currentTimeMillis(), sender);
            nb.setStyle(ms);

            // Bubble (API 30+): a conversation shortcut plus BubbleMetadata that opens
            // BubbleActivity. Skipped if the user disabled bubbles in chat settings or
            // a chat-head is available.
            if (Build.VERSION.SDK_INT >= 30 && bubbles && !haveHead) {
                // The shortcut id must match setShortcutId. If pushing the shortcut throws, the
                // bubble metadata below is still attached.
                String sid = "chat_" + chatId;
                try {
                    ShortcutManager sm = (ShortcutManager) getSystemService(SHORTCUT_SERVICE);
                    android.content.Intent si = new android.content.Intent(this, BubbleActivity.class)
                            .setAction(android.content.Intent.ACTION_VIEW);
                    si.putExtra("kh_chat_id", chatId)
                      .putExtra("kh_chat_name", name)
                      .putExtra("kh_chat_image", image == null ? "" : image);
                    sm.pushDynamicShortcut(new ShortcutInfo.Builder(this, sid)
                            .setShortLabel(name.length() > 0 ? name : getString(R.string.app_name))
                            .setLongLived(true).setIntent(si).setPerson(sender).setIcon(icon).build());
                    nb.setShortcutId(sid);
                } catch (Exception ignore) { /* shortcut unsupported -> no shortcut id */ }
                android.content.Intent bi = new android.content.Intent(this, BubbleActivity.class)
                        .setAction("bubble_" + chatId);
                bi.putExtra("kh_chat_id", chatId)
                  .putExtra("kh_chat_name", name)
                  .putExtra("kh_chat_image", image == null ? "" : image);
                int bf = PendingIntent.FLAG_UPDATE_CURRENT;
                // The bubble pending intent is mutable on API 31+, unlike the immutable content
                // intent.
                if (Build.VERSION.SDK_INT >= 31) bf |= PendingIntent.FLAG_MUTABLE;
                PendingIntent bubbleIntent = PendingIntent.getActivity(this, nid, bi, bf);
                nb.setBubbleMetadata(new Notification.BubbleMetadata.Builder(
                        bubbleIntent, icon).setDesiredHeight(640).build());
            }
        }
        nm.notify(nid, nb.build());
        // The chat channel is built silent, and NotifSound.alert is called after every notify.
        NotifSound.alert(this);
    }

    private void show(String title, String msg, String path, long postId, boolean isComment) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // v2 channel: HIGH importance + bubble opt-in; the old channel is deleted.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notif_channel_posts), NotificationManager.IMPORTANCE_HIGH);
            if (Build.VERSION.SDK_INT >= 29) ch.setAllowBubbles(true);  // bubble-able
            ch.setSound(null, null);    // gentle — no sound
            ch.enableVibration(false);  // no vibration
            nm.deleteNotificationChannel("kh_post_activity");   // retire the old channel
            nm.createNotificationChannel(ch);
        }
        // opens the post's path in MainActivity
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(Net.BASE + path));
        intent.setClass(this, MainActivity.class);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Example: a like on post 5 gets id 15, so later likes on that post replace it. Each
        // comment gets a time-based id and stays separate.
        int nid = isComment ? (int)(System.currentTimeMillis() & 0x3fffffff) : (int)(postId & 0x3fffffff) + 10;
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) piFlags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, nid, intent, piFlags);

        Notification.Builder nb;
        if (Build.VERSION.SDK_INT >= 26) nb = new Notification.Builder(this, CHANNEL_ID);
        else nb = new Notification.Builder(this);
        nb.setSmallIcon(Build.VERSION.SDK_INT >= 23 ? (isComment ? R.drawable.ic_comment : R.drawable.ic_heart) : R.drawable.ic_launcher)
                .setContentTitle(title).setContentText(msg)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setContentIntent(pi).setAutoCancel(true);
        if (Build.VERSION.SDK_INT < 26) nb.setPriority(Notification.PRIORITY_HIGH);

        // Bubble (API 30+), if the user left bubbles on in chat settings.
        if (Build.VERSION.SDK_INT >= 30) {
            // Reads the same chat-settings flag showChat uses.
            boolean bubbles = getSharedPreferences("zchat_ui", MODE_PRIVATE)
                    .getBoolean("bubbles", true);
            // Any exception skips the rest of this bubble setup, and the notification is still
            // posted below.
            if (bubbles) try {
                Icon icon = Icon.createWithResource(this, R.drawable.ic_launcher);
                android.app.Person snd = new android.app.Person.Builder().setName(title)
                        .setKey("post" + (isComment ? "c" : "l") + postId).setIcon(icon).build();
                // minimal self person
                android.app.Person owner = new android.app.Person.Builder()
                        .setName(getString(R.string.app_name)).build();
                Notification.MessagingStyle ms = new Notification.MessagingStyle(owner);
                ms.addMessage(msg, System.currentTimeMillis(), snd);
                nb.setStyle(ms);
                // Bubbles need a long-lived dynamic conversation shortcut.
                String sid = "post_" + (postId != 0 ? postId : nid);
                ShortcutManager sm = (ShortcutManager) getSystemService(SHORTCUT_SERVICE);
                // The shortcut and the bubble both open the post URL in BubbleActivity. The bubble
                // intent shares request code nid with pi but targets a different component, so
                // they do not overwrite each other.
                android.content.Intent si = new android.content.Intent(this, BubbleActivity.class)
                        .setAction(android.content.Intent.ACTION_VIEW)
                        .setData(Uri.parse(Net.BASE + path));
                sm.pushDynamicShortcut(new ShortcutInfo.Builder(this, sid)
                        .setShortLabel(title.length() > 0 ? title : getString(R.string.app_name))
                        .setLongLived(true).setIntent(si).setPerson(snd).setIcon(icon).build());
                nb.setShortcutId(sid);
                // The bubble itself shows the post via BubbleActivity.
                android.content.Intent bi = new android.content.Intent(this,
                        com.elnobex.store.BubbleActivity.class)
                        .setAction(android.content.Intent.ACTION_VIEW)
                        .setData(Uri.parse(Net.BASE + path));
                int bf = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 31) bf |= PendingIntent.FLAG_MUTABLE;
                PendingIntent bubbleIntent = PendingIntent.getActivity(this, nid, bi, bf);
                nb.setBubbleMetadata(new Notification.BubbleMetadata.Builder(
                        bubbleIntent, icon).setDesiredHeight(640).build());
            } catch (Exception ignore) { /* bubble unsupported -> plain notification */ }
        }
        nm.notify(nid, nb.build());
        // Like chats, the post channel is silent, and NotifSound.alert follows the notify.
        NotifSound.alert(this);
    }
}
