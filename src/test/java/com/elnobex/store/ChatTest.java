package com.elnobex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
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

    /** The peer's view of the thread. */
    static JSONArray thread(Backend.Client c, long peer) throws Exception {
        return c.call("GET", "/chat/new_messages/" + peer + "?last_id=0").getJSONArray("messages");
    }

    /** Clicks the view right after v in its row (an icon button without text). */
    static void tapAfter(Phone p, View v) {
        ViewGroup row = (ViewGroup) v.getParent();
        row.getChildAt(row.indexOfChild(v) + 1).performClick();
        p.settle();
    }

    /** Attaches f through the composer's "+" menu (kind: its row) and sends it. */
    static void attach(Phone p, String kind, File f) {
        p.tap("+");
        p.tap(kind);
        p.pick(f);
        p.tap("إرسال");
    }

    /** The composer's send button: the one after the input's pill. */
    static void send(Phone p, String text) {
        if (text != null) p.type("اكتب رسالتك...", text);
        tapAfter(p, (View) p.view("اكتب رسالتك...").getParent());
    }

    @Test
    public void openFromFriendsListAndFromProfile() throws Exception {
        Backend.Client me = user(), friend = user(), other = user();
        SocialFriendsTest.befriend(me, friend);
        Phone p = in(me);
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
        assertTrue(s, s.contains(other.name) && !s.contains("[عرض الملف]"));
    }

    @Test
    public void exchangeTextWithReceiptAndTyping() throws Exception {
        Backend.Client me = user(), peer = user();
        peer.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "مرحبا");
        Phone p = in(me);
        drawer(p, "المحادثات");
        assertTrue(p.text(), p.text().contains("[1]"));     // one unread
        p.tap(peer.name);
        assertTrue(p.text(), p.text().contains("مرحبا"));
        send(p, "أهلاً بك");
        assertFalse(p.text(), p.text().contains("تمت القراءة"));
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
        assertTrue(p.push() > 0);
        assertTrue(p.notifs(), p.notifs().contains(peer.name + " — كيف حالك؟"));
        p.back();
        p.waitMs(2500);
        s = p.text();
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
        File doc = File.createTempFile("notes", ".txt");
        Files.write(doc.toPath(), "ملاحظات".getBytes("UTF-8"));
        attach(p, "ملف / فيديو", doc);
        p.tap("تسجيل صوتي");
        p.permission("RECORD_AUDIO", true);
        File[] takes = p.top().getCacheDir().listFiles((d, n) -> n.startsWith("voice_"));
        Files.write(takes[0].toPath(), "\0\0\0\030ftypM4A voice".getBytes("ISO-8859-1"));   // what the microphone captured
        tapAfter(p, p.view("✕"));           // the recorder bar: ✕ then ✓
        p.longTap("file");                  // forward the file: downloaded, then offered to a chat
        p.tap("إعادة توجيه");
        p.tap(peer.name);
        p.tap("إرسال");
        JSONArray t = thread(peer, me.id);
        assertEquals(4, t.length());
        assertEquals("file", t.getJSONObject(3).getString("content_type"));
        assertEquals("image", t.getJSONObject(0).getString("content_type"));
        assertEquals("file", t.getJSONObject(1).getString("content_type"));
        assertEquals("audio", t.getJSONObject(2).getString("content_type"));
    }

    /** The header's ⋮ button, after the video call button. */
    static void menu(Phone p) { tapAfter(p, p.view("مكالمة فيديو")); }

    @Test
    public void deleteOwnMessageThenBlockAndUnblock() throws Exception {
        Backend.Client me = user(), peer = user();
        peer.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "سلام");
        Phone p = in(me);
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

    /** A rightward swipe starting on the view showing text. */
    static void swipeRight(Phone p, String text) {
        View v = p.view(text);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + 10, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] act = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++)
            p.top().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, act[i], x + Math.min(i, 2) * 120, y, 0));
        p.settle();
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
        assertTrue(p.text(), p.text().contains("<اكتب رسالتك...: نص للتوجيه>"));
        send(p, null);
        assertEquals("نص للتوجيه", thread(c, me.id).getJSONObject(1).getString("message"));

        p.share("نص من تطبيق آخر");
        p.tap(b.name);
        send(p, null);
        assertEquals("نص من تطبيق آخر", thread(b, me.id).getJSONObject(1).getString("message"));
        File doc = File.createTempFile("report", ".pdf");
        Files.write(doc.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        p.share(doc.getPath());
        p.tap(c.name);
        p.tap("إرسال");
        JSONObject f = thread(c, me.id).getJSONObject(2);
        assertEquals("file", f.getString("content_type"));

        swipeRight(p, "نص للتوجيه");
        String s = p.text();
        assertTrue(s, s.contains("المحادثات") && s.contains(b.name));
        p.tap(b.name);
        s = p.text();
        assertTrue(s, s.contains("نص من تطبيق آخر") && !s.contains("أهلاً"));
    }
}
