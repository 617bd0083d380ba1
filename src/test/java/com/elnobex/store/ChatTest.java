/*
 * Drives the conversation screens: opening a chat from the friends list, a profile or a user card,
 * sending text, photos, files and voice notes, read and typing marks, deleting, blocking,
 * forwarding, sharing from another app, and the conversation drawer. The static helpers (user,
 * thread, attach, send) are shared with ChatRulesTest. Each test builds users through the API,
 * drives the phone, then reads the thread as the peer sees it from the server. Fetching the thread
 * as the peer counts as reading it, which the read-mark checks rely on.
 */
package com.elnobex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import server.Backend;

/** Conversations: open, exchange, media, delete, block, forward and share, the conversation drawer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // as the start: decodes picked images
public class ChatTest extends AppTest {

    static Backend.Client user() throws Exception { return new Backend.Client().signUp(); }

    /** The peer's view of the thread. */
    static JSONArray thread(Backend.Client c, long peer) throws Exception {
        // With last_id=0 the whole thread comes back, oldest first, so an index is a message's
        // position in the conversation.
        return c.call("GET", "/chat/new_messages/" + peer + "?last_id=0").getJSONArray("messages");
    }

    /** Attaches f through the composer's "+" menu (kind: its row) and sends it. */
    static void attach(Phone p, String kind, File f) {
        // The composer's attach menu, then the row for the kind, the picked file, and the confirm
        // button.
        p.tap("+");
        p.tap(kind);
        p.pick(f);
        p.tap("إرسال");
    }

    /** Types text (null: leaves the input as it is) and taps the composer's send button. */
    static void send(Phone p, String text) {
        // The input is found by its hint text.
        if (text != null) p.type("اكتب رسالتك...", text);
        p.tap("إرسال الرسالة");
    }

    @Test
    public void openFromFriendsListAndFromProfile() throws Exception {
        Backend.Client me = user(), friend = user(), other = user();
        SocialFriendsTest.befriend(me, friend);
        Phone p = in(me);
        // Friends list, then the friend's profile, then its message button. Going back returns to
        // the friends list with its search field.
        drawer(p, "الأصدقاء");
        p.tap(friend.name);
        p.tap("رسالة");
        String s = p.text();
        assertTrue(s, s.contains(friend.name) && s.contains("اكتب رسالتك..."));
        assertTrue(s, s.contains("[مكالمة صوتية]") && s.contains("[مكالمة فيديو]"));
        p.back();
        assertTrue(p.text(), p.text().contains("ابحث عن صديق"));

        p.view(Uri.parse(Net.BASE + "/user/" + other.id));
        p.tap("مراسلة");
        s = p.text();
        assertTrue(s, s.contains(other.name) && s.contains("اكتب رسالتك..."));
        p.back();
        assertTrue(p.text(), p.text().contains("مراسلة"));

        // a link to a user in a message shows the user's card, whose "مراسلة" opens that chat
        friend.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", Net.BASE + "/user/" + other.id);
        p.view(Uri.parse(Net.BASE + "/chat/" + friend.id));
        s = p.text();
        assertTrue(s, s.contains(other.name) && s.contains("سباكة") && s.contains("[عرض الملف]"));
        p.tap("مراسلة");
        s = p.text();
        // The card's message button opens the chat with the linked user, and that chat shows no
        // card.
        assertTrue(s, s.contains(other.name) && !s.contains("[عرض الملف]"));
    }

    @Test
    public void exchangeTextWithReceiptAndTyping() throws Exception {
        Backend.Client me = user(), peer = user();
        peer.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "مرحبا");
        Phone p = in(me);
        drawer(p, "المحادثات");
        // [1] is the unread badge for the peer's one message.
        assertTrue(p.text(), p.text().contains("[1]"));     // one unread
        p.tap(peer.name);
        assertTrue(p.text(), p.text().contains("مرحبا"));
        send(p, "   ");                                 // a blank message is not sent
        // The count is still 1: only the peer's message is there, and the blank one was never
        // sent.
        assertEquals(1, thread(peer, me.id).length());
        send(p, "أهلاً بك");
        assertFalse(p.text(), p.text().contains("تمت القراءة"));
        // The peer fetching the thread counts as reading it. The mark shows only after the app's
        // next poll, hence the wait.
        JSONArray t = thread(peer, me.id);
        assertEquals("أهلاً بك", t.getJSONObject(1).getString("message"));
        p.waitMs(3500);
        assertTrue(p.text(), p.text().contains("تمت القراءة"));
        peer.call("POST", "/chat/typing/" + me.id);
        p.waitMs(6500);
        // The typing mark appears only after a longer wait, 6.5 s of app time.
        assertTrue(p.text(), p.text().contains("يكتب الآن"));
        peer.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "كيف حالك؟");
        p.waitMs(3500);
        String s = p.text();
        // The peer's new message clears the typing mark.
        assertTrue(s, s.contains("كيف حالك؟") && !s.contains("يكتب الآن"));
        // push() returns how many pushes it delivered, and the notification reads "name — text".
        assertTrue(p.push() > 0);
        assertTrue(p.notifs(), p.notifs().contains(peer.name + " — كيف حالك؟"));
        p.back();
        p.waitMs(2500);
        s = p.text();
        // Once the chat has been read, the list shows no unread badge.
        assertTrue(s, s.contains(peer.name) && !s.contains("[1]") && !s.contains("[2]"));
    }

    @Test
    public void sendPhotoFileAndVoiceNote() throws Exception {
        Backend.Client me = user(), peer = user();
        Phone p = in(me);
        p.view(Uri.parse(Net.BASE + "/chat/" + peer.id));
        attach(p, "صورة", Backend.png());
        String s = p.text();
        assertTrue(s, s.contains("تم إرسال الصورة"));
        File doc = new File(Files.createTempDirectory("docs").toFile(), "invoice.pdf");
        // 3000 bytes are shown as "2 KB", since 3000/1024 is about 2.93 and the size is not
        // rounded up.
        Files.write(doc.toPath(), new byte[3000]);
        p.tap("+");
        p.tap("ملف / فيديو");
        p.pick(doc);
        sees(p, "invoice.pdf", "2 KB");             // the picker tells the file's name and size
        p.tap("إرسال");
        p.tap("تسجيل صوتي");
        s = p.text();
        // The permission request is pending, and the warning shows only after a denial.
        assertTrue(s, s.contains("permission: android.permission.RECORD_AUDIO") && !s.contains("يلزم إذن الميكروفون"));
        p.permission("RECORD_AUDIO", false);
        sees(p, "⚠ يلزم إذن الميكروفون");
        p.tap("تسجيل صوتي");
        p.permission("RECORD_AUDIO", true);
        p.tap("إرسال التسجيل");             // the microphone recorded a short take
        until(p, "[▶]");                    // a poll already under way leaves the note to the next one
        p.tap("▶");                          // the voice note plays to its end
        s = sees(p, "[▶]");
        assertFalse(s, s.contains("تعذر التشغيل"));
        p.longTap("invoice.pdf");           // forward the file: downloaded, then offered to a chat
        p.tap("إعادة توجيه");
        p.tap(peer.name);
        p.tap("إرسال");
        JSONArray t = thread(peer, me.id);
        // The four messages are image, file, audio note and forwarded file, in that order.
        assertEquals(4, t.length());
        assertEquals("image", t.getJSONObject(0).getString("content_type"));
        assertEquals("audio", t.getJSONObject(2).getString("content_type"));
        for (int i : new int[]{1, 3}) {
            JSONObject f = t.getJSONObject(i).getJSONObject("content_data");
            assertEquals("invoice.pdf", f.getString("file_name"));
            try (java.io.InputStream in = new java.net.URL(Net.BASE + "/static/uploads/" + f.getString("file_url")).openStream()) {
                // Both file messages serve the full 3000 bytes, so the forwarded copy was
                // downloaded and uploaded again whole.
                assertEquals(3000, in.readAllBytes().length);
            }
        }
    }

    @Test
    public void receivedPhotoOpensFullScreenAndIsSavedAndAFileDownloads() throws Exception {
        Backend.Client me = user(), peer = user();
        peer.upload("/chat/send_photo", "photo", Backend.png(), "receiver_id", "" + me.id);
        File doc = File.createTempFile("invoice", ".pdf");
        Files.write(doc.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        peer.upload("/chat/send_file", "file", doc, "receiver_id", "" + me.id);
        Phone p = in(me);
        p.view(Uri.parse(Net.BASE + "/chat/" + peer.id));
        // Taps the download button nearest the file's name, since a thread can hold more than one.
        p.tapNear(doc.getName(), "تنزيل");
        sees(p, "toast: ✅ تم الحفظ في");
        p.tap("عرض الصورة");
        // The photo is saved from its full-screen view, and the same saved toast appears.
        p.tap("حفظ الصورة");
        sees(p, "toast: ✅ تم الحفظ في");
    }

    @Test
    public void deleteOwnMessageThenBlockAndUnblock() throws Exception {
        Backend.Client me = user(), peer = user();
        peer.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "سلام");
        Phone p = in(me);
        drawer(p, "المحادثات");
        p.tap(peer.name);
        send(p, "رسالة صحيحة");
        send(p, "رسالة خاطئة");
        thread(peer, me.id);                // the peer reads both
        until(p, "تمت القراءة");
        p.longTap("رسالة خاطئة");
        // Deletes for both sides, so the peer's thread drops it too.
        p.tap("حذف من عند الكل");
        String s = p.text();                // the read mark moves to the message before
        assertTrue(s, !s.contains("رسالة خاطئة") && s.contains("تمت القراءة"));
        // Two messages remain: the peer's greeting and the first message sent.
        assertEquals(2, thread(peer, me.id).length());

        p.tap("خيارات");
        p.tap("حظر");
        p.tap("نعم، احظر");
        s = p.text();
        assertTrue(s, s.contains("تم حظر المستخدم") && s.contains("1 محادثة"));
        JSONObject r = peer.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "لماذا؟");
        // After the block the server refuses the peer's send with code "privacy".
        assertEquals("privacy", r.optString("code"));
        // The blocked user also sees the blocker's public profile as "blocked".
        assertEquals("blocked", peer.call("GET", "/api/n/public/" + me.id).optString("status"));
        p.tap(peer.name);
        s = p.text();
        assertTrue(s, s.contains(p.getString(R.string.ch_blocked)));

        p.tap("الرئيسية");
        drawer(p, "المحظورون");
        p.tap("فك الحظر");
        // The first tap is on the row and the second confirms.
        p.tap("فك الحظر");
        s = p.text();
        assertTrue(s, s.contains("تم فك الحظر") && !s.contains(peer.name));
        r = peer.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "شكراً");
        // Once unblocked, the peer can send again.
        assertEquals("success", r.optString("status"));
    }

    @Test
    public void forwardShareFromAnotherAppAndSwitchWithTheDrawer() throws Exception {
        Backend.Client me = user(), b = user(), c = user();
        b.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "نص للتوجيه");
        c.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "أهلاً");
        Phone p = in(me);
        p.view(Uri.parse(Net.BASE + "/chat/" + b.id));
        p.longTap("نص للتوجيه");
        p.tap("إعادة توجيه");
        assertTrue(p.text(), p.text().contains("إرسال إلى…"));
        p.tap(c.name);
        // Forwarding fills the composer with the text and does not send it.
        assertTrue(p.text(), p.text().contains("<اكتب رسالتك...: نص للتوجيه>"));
        send(p, null);
        // Index 1, because c's own greeting is message 0.
        assertEquals("نص للتوجيه", thread(c, me.id).getJSONObject(1).getString("message"));

        // Text shared from another app asks for a conversation, then fills its input.
        p.share("نص من تطبيق آخر");
        p.tap(b.name);
        send(p, null);
        assertEquals("نص من تطبيق آخر", thread(b, me.id).getJSONObject(1).getString("message"));
        File doc = File.createTempFile("report", ".pdf");
        Files.write(doc.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        p.share(doc.getPath());
        p.tap(c.name);
        p.tap("إرسال");
        // Index 2, after c's greeting and the forwarded text.
        JSONObject f = thread(c, me.id).getJSONObject(2);
        assertEquals("file", f.getString("content_type"));

        // Swiping right opens the conversation drawer, which lists the other chats.
        p.swipe("right");
        String s = p.text();
        assertTrue(s, s.contains("المحادثات") && s.contains(b.name));
        p.tap(b.name);
        s = p.text();
        // Switching through the drawer shows b's thread and none of c's.
        assertTrue(s, s.contains("نص من تطبيق آخر") && !s.contains("أهلاً"));
    }
}
