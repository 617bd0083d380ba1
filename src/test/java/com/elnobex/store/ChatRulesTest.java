/*
 * Tests the sends that are refused and the number of messages a thread keeps, using ChatTest's
 * helpers. Each test sets up users and server state through the API or the server's store, drives
 * the chat screen, and then checks the screen text along with the peer's thread as the server
 * returns it.
 */
package com.elnobex.store;

import static com.elnobex.store.ChatTest.attach;
import static com.elnobex.store.ChatTest.send;
import static com.elnobex.store.ChatTest.thread;
import static com.elnobex.store.ChatTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import server.Backend;

/** What a send is refused for, and what the thread keeps. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRulesTest extends AppTest {

    @Test
    public void friendsOnlyPrivacyAndTheOtherSidesBlockRefuse() throws Exception {
        Backend.Client me = user(), peer = user(), blocker = user();
        // Sets the peer's message privacy directly in the server's store. The lock on db keeps
        // this from racing the server's own threads.
        synchronized (Backend.server().db) { Backend.server().db.user(peer.id).msgPrivacy = "friends"; }
        Phone p = in(me);
        p.view(Uri.parse(Net.BASE + "/chat/" + peer.id));
        send(p, "مرحبا");
        String s = p.text();
        // After the refusal the typed text stays in the input, which the screen text shows as
        // <hint: text>.
        assertTrue(s, s.contains("يستقبل الرسائل من أصدقائه فقط") && s.contains("<اكتب رسالتك...: مرحبا>"));
        assertEquals(0, thread(peer, me.id).length());
        SocialFriendsTest.befriend(me, peer);
        // null resends what is left in the input, so once they are friends the same text goes
        // through.
        send(p, null);
        assertEquals(1, thread(peer, me.id).length());

        blocker.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "قبل الحظر");
        blocker.call("POST", "/toggle_block/" + me.id);
        p.view(Uri.parse(Net.BASE + "/chat/" + blocker.id));
        s = p.text();
        // A conversation with someone who blocked you is unavailable, and it hides even the
        // messages sent before the block.
        assertTrue(s, s.contains("المحادثة غير متاحة") && !s.contains("قبل الحظر"));
        p.view(Uri.parse(Net.BASE + "/chats"));
        p.tap(blocker.name);
        s = p.text();
        assertTrue(s, s.contains(p.getString(R.string.ch_blocked)));
    }

    @Test
    public void aPhotoMustBeAnImage() throws Exception {
        Backend.Client me = user(), peer = user();
        Phone p = in(me);
        p.view(Uri.parse(Net.BASE + "/chat/" + peer.id));
        // A text file picked as a photo is refused on the phone, so the peer's thread stays empty.
        File txt = File.createTempFile("not_image", ".txt");
        Files.write(txt.toPath(), "نص".getBytes("UTF-8"));
        attach(p, "صورة", txt);
        assertTrue(p.text(), p.text().contains("الملف ليس صورة"));
        assertEquals(0, thread(peer, me.id).length());
    }

    @Test
    public void aConversationKeepsItsLastFiftyMessages() throws Exception {
        Backend.Client me = user(), peer = user();
        // 52 messages are sent and 50 are kept, so messages 1 and 2 drop. The trailing " ." keeps
        // "رقم 1 ." from matching inside "رقم 12 .".
        for (int i = 1; i <= 52; i++)
            peer.call("POST", "/chat/send_message", "receiver_id", "" + me.id, "message", "رقم " + i + " .");
        Phone p = in(me);
        p.view(Uri.parse(Net.BASE + "/chat/" + peer.id));
        String s = p.text();
        assertTrue(s, s.contains("رقم 3 .") && s.contains("رقم 52 ."));
        assertFalse(s, s.contains("رقم 1 .") || s.contains("رقم 2 ."));
    }
}
