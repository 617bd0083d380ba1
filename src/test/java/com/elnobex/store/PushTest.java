/*
 * Drives the app through chat, like and comment pushes sent by a second signed-up client, then
 * checks the notifications, bubbles and chat heads they produce. Each test signs the app in as one
 * user, lets another user act through the backend, and calls push() before reading what was
 * posted. The notif helper finds the notification by title so that openNotif and openBubble get
 * the right index. The chat head test first grants the overlay permission, because a head appears
 * only after that grant and after the app is left.
 */
package com.elnobex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.junit.Test;

import server.Backend;

/** Chat, like and comment pushes: notifications and chat heads that open what they tell of. */
public class PushTest extends AppTest {
    /** The index of the posted notification with this title. */
    private static int notif(Phone p, String title) {
        // Each title is read through String.valueOf, so a notification with no title compares as
        // "null" and does not match a real name. A miss fails with the full notification list so
        // the failure shows what was posted.
        for (int i = 0; i < p.notifications().size(); i++)
            if (title.equals(String.valueOf(p.notifications().get(i).extras.getCharSequence(Notification.EXTRA_TITLE)))) return i;
        throw new AssertionError("no notification " + title + " in\n" + p.notifs());
    }

    @Test
    public void chatMessageShowsANotificationWhoseBubbleAndTapOpenTheChat() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), b = new Backend.Client().signUp();
        Phone p = in(a);
        b.call("POST", "/chat/send_message", "receiver_id", "" + a.id, "message", "هل المحل مفتوح اليوم؟");
        p.push();
        // Each notification reads as the sender's name, a dash, then the message text.
        assertTrue(p.notifs(), p.notifs().contains(b.name + " — هل المحل مفتوح اليوم؟"));
        p.openNotif(notif(p, b.name));
        until(p, "هل المحل مفتوح اليوم؟");
        assertTrue(p.text(), p.text().contains("[مكالمة صوتية]"));

        // After the chat is closed, a second message is opened through its bubble rather than by
        // tapping the notification.
        p.back();
        b.call("POST", "/chat/send_message", "receiver_id", "" + a.id, "message", "سأمرّ بعد قليل");
        p.push();
        p.openBubble(notif(p, b.name));
        assertEquals(BubbleActivity.class, p.top().getClass());
        until(p, "سأمرّ بعد قليل");
    }

    @Test
    public void likeAndCommentOnMyPostShowNotificationsThatOpenThePost() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), b = new Backend.Client().signUp();
        a.call("POST", "/api/n/posts/create", "content", "أقدّم خدمات السباكة في العاصمة");
        long post = SocialPostsTest.lastPost(a);
        Phone p = in(a);
        b.call("POST", "/api/n/posts/" + post + "/like");
        b.call("POST", "/api/n/posts/" + post + "/comment", "comment", "كم السعر؟");
        p.push();
        String n = p.notifs();
        assertTrue(n, n.contains("❤️ " + b.name + " — أعجب بمنشورك") && n.contains("💬 " + b.name + " — كم السعر؟"));
        // The like and comment notifications have separate titles, marked by their emoji, so each
        // can be opened on its own.
        p.openNotif(notif(p, "❤️ " + b.name));
        until(p, "أقدّم خدمات السباكة في العاصمة");
        p.back();
        // Going back must leave the post, which proves the notification opened a separate screen.
        assertFalse(p.text(), p.text().contains("أقدّم خدمات السباكة في العاصمة"));
        p.openNotif(notif(p, "💬 " + b.name));
        until(p, "أقدّم خدمات السباكة في العاصمة");
    }

    @Test
    public void chatHeadInTheBackgroundOpensThePopupWhoseLinkOpensTheApp() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), b = new Backend.Client().signUp();
        Phone p = in(a);
        // On the first time away the app offers chat heads; allowing it sends the user to the
        // system overlay permission screen.
        p.away(1000);
        assertTrue(p.text(), p.text().contains("فقاعات المحادثة"));
        p.tap("السماح");
        String t = p.text();
        assertTrue(t, t.contains("permission: android.permission.SYSTEM_ALERT_WINDOW"));
        p.permission("SYSTEM_ALERT_WINDOW", true);       // allowed in the system screen
        p.away(1000);
        assertFalse("asked once", p.text().contains("فقاعات المحادثة"));

        p.leave();
        b.call("POST", "/chat/send_message", "receiver_id", "" + a.id, "message", "الإشعارات هنا " + Net.BASE + "/notif_center");
        p.push();
        // Once the overlay is allowed and the app is left, a chat message gives no notification at
        // all.
        assertEquals("a head instead of a notification", "", p.notifs());
        assertTrue(p.text(), p.text().contains(b.name + "\nالإشعارات هنا"));
        p.tap(b.name);
        assertTrue(p.top() instanceof ChatPopupActivity);
        until(p, "الإشعارات هنا");
        assertFalse(p.text(), p.text().contains(b.name + "\nالإشعارات هنا"));    // the head went
        ChatTest.send(p, "نعم، وصلت");
        // Index 1 is the reply, because b's message is first in the thread.
        assertEquals("نعم، وصلت", ChatTest.thread(b, a.id).getJSONObject(1).getString("message"));

        // A link to the site's notification centre inside the popup leaves the popup and opens the
        // main screen there.
        p.tap(Net.BASE + "/notif_center");
        assertEquals(MainActivity.class, p.top().getClass());
        until(p, "لا توجد إشعارات جديدة");
    }
}
