package com.elnobex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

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

    /** Signed in, past the "remember this account?" question. */
    static Phone phone(Backend.Client c) {
        Phone p = signedIn(c);
        if (p.text().contains("حفظ معلومات تسجيل الدخول؟")) p.tap("لا");
        return p;
    }

    static void befriend(Backend.Client a, Backend.Client b) throws Exception {
        a.call("POST", "/send_friend_request/" + b.id);
        b.call("POST", "/send_friend_request/" + a.id);
    }

    /** The peer's view of the thread. */
    static JSONArray thread(Backend.Client c, long peer) throws Exception {
        return c.call("GET", "/chat/new_messages/" + peer + "?last_id=0").getJSONArray("messages");
    }

    static void drawer(Phone p, String row) {
        p.tap(p.getString(R.string.dr_open));
        p.tap(row);
    }

    /** The composer's send button: the one after the input's pill. */
    static void send(Phone p, String text) {
        p.type("اكتب رسالتك...", text);
        View pill = (View) p.view("اكتب رسالتك...").getParent();
        ViewGroup row = (ViewGroup) pill.getParent();
        row.getChildAt(row.indexOfChild(pill) + 1).performClick();
        p.settle();
    }

    @Test
    public void openFromFriendsListAndFromProfile() throws Exception {
        Backend.Client me = user(), friend = user(), other = user();
        befriend(me, friend);
        Phone p = phone(me);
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
    }

    @Test
    public void exchangeTextWithReceiptAndTyping() throws Exception {
        Backend.Client me = user(), peer = user();
        peer.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "مرحبا");
        Phone p = phone(me);
        drawer(p, "المحادثات");
        System.out.println(p.text());
        p.tap(peer.name);
        assertTrue(p.text(), p.text().contains("مرحبا"));
        send(p, "أهلاً بك");
        JSONArray t = thread(peer, me.id);
        assertEquals("أهلاً بك", t.getJSONObject(1).getString("message"));
        p.waitMs(3500);
        assertTrue(p.text(), p.text().contains("تمت القراءة"));
        peer.call("POST", "/chat/typing/" + me.id);
        p.waitMs(6500);
        assertTrue(p.text(), p.text().contains("يكتب الآن"));
        peer.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "كيف حالك؟");
        p.waitMs(3500);
        String s = p.text();
        assertTrue(s, s.contains("كيف حالك؟") && !s.contains("يكتب الآن"));
        System.out.println(s);
        assertTrue(p.push() > 0);
        assertTrue(p.notifs(), p.notifs().contains(peer.name));
    }

    @Test
    public void sendPhotoFileAndVoiceNote() throws Exception {
        Backend.Client me = user(), peer = user();
        Phone p = phone(me);
        p.view(Uri.parse(Net.BASE + "/chat/" + peer.id));
        p.tap("+");
        p.tap("صورة");
        p.pick(Backend.png());
        p.tap("إرسال");
        String s = p.text();
        assertTrue(s, s.contains("تم إرسال الصورة"));
        File doc = File.createTempFile("notes", ".txt");
        Files.write(doc.toPath(), "ملاحظات".getBytes("UTF-8"));
        p.tap("+");
        p.tap("ملف / فيديو");
        p.pick(doc);
        p.tap("إرسال");
        p.tap("تسجيل صوتي");
        p.permission("RECORD_AUDIO", true);
        System.out.println(p.text());
        File[] takes = p.top().getCacheDir().listFiles((d, n) -> n.startsWith("voice_"));
        Files.write(takes[0].toPath(), "\0\0\0\030ftypM4A voice".getBytes("ISO-8859-1"));   // what the microphone captured
        View x = p.view("✕");
        ViewGroup bar = (ViewGroup) x.getParent();
        bar.getChildAt(bar.indexOfChild(x) + 1).performClick();
        p.settle();
        JSONArray t = thread(peer, me.id);
        assertEquals(3, t.length());
        assertEquals("image", t.getJSONObject(0).getString("content_type"));
        assertEquals("file", t.getJSONObject(1).getString("content_type"));
        assertEquals("audio", t.getJSONObject(2).getString("content_type"));
    }

    /** The header's ⋮ button, after the video call button. */
    static void menu(Phone p) {
        View v = p.view("مكالمة فيديو");
        ViewGroup head = (ViewGroup) v.getParent();
        head.getChildAt(head.indexOfChild(v) + 1).performClick();
        p.settle();
    }

    @Test
    public void deleteOwnMessageThenBlockAndUnblock() throws Exception {
        Backend.Client me = user(), peer = user();
        peer.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "سلام");
        Phone p = phone(me);
        drawer(p, "المحادثات");
        p.tap(peer.name);
        send(p, "رسالة خاطئة");
        p.longTap("رسالة خاطئة");
        p.tap("حذف من عند الكل");
        assertFalse(p.text(), p.text().contains("رسالة خاطئة"));
        assertEquals(1, thread(peer, me.id).length());

        menu(p);
        p.tap("حظر");
        p.tap("نعم، احظر");
        String s = p.text();
        assertTrue(s, s.contains("تم حظر المستخدم") && s.contains("1 محادثة"));
        JSONObject r = peer.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "لماذا؟");
        assertEquals("privacy", r.optString("code"));
        assertEquals("blocked", peer.call("GET", "/api/n/public/" + me.id).optString("status"));
        p.tap(peer.name);
        s = p.text();
        assertTrue(s, s.contains(p.getString(R.string.ch_blocked)));

        p.tap("الرئيسية");
        drawer(p, "المحظورون");
        p.tap("فك الحظر");
        p.tap("فك الحظر");
        s = p.text();
        assertTrue(s, s.contains("تم فك الحظر") && !s.contains(peer.name));
        r = peer.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "شكراً");
        assertEquals("success", r.optString("status"));
    }
}
