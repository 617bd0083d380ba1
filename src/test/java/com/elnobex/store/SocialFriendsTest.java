/*
 * Checks friend requests through both the app and the server, with befriend linking two users by
 * server calls alone. In one test a user accepts one incoming request from the sender's profile
 * and rejects the other from the list. In the other, a user opens a profile by link, sends and
 * cancels a request there, opens that user's posts, and then views their own profile.
 */
package com.elnobex.store;

import static com.elnobex.store.SocialPostsTest.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import server.Backend;

public class SocialFriendsTest extends AppTest {
    /** x asks y, y accepts. */
    static void befriend(Backend.Client x, Backend.Client y) throws Exception {
        // The send call's result is not used to get the request id, so y reads the id back from
        // its request list.
        x.call("POST", "/send_friend_request/" + y.id);
        // Only the first pending request in y's list is taken, so y should have no other pending
        // request when this runs.
        long req = y.call("GET", "/api/n/friend_requests").getJSONArray("requests").getJSONObject(0).getLong("id");
        y.call("POST", "/accept_friend_request/" + req);
    }

    @Test
    public void incomingRequestsAreAcceptedFromTheProfileOrRejectedFromTheList() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), x = new Backend.Client().signUp(), y = new Backend.Client().signUp();
        // Two requests reach a, one from each sender, so the list shows both names.
        x.call("POST", "/send_friend_request/" + a.id);
        y.call("POST", "/send_friend_request/" + a.id);
        Phone p = in(a);
        drawer(p, "طلبات الصداقة");
        sees(p, x.name, y.name);

        p.tap(x.name);                                         // X's profile: the request can be accepted there
        p.tap("قبول الطلب");
        sees(p, "تم قبول طلب الصداقة", "صديق");
        p.back();
        p.waitMs(3500);                                        // the list polls
        // Once x is accepted, only y remains in the list.
        assertFalse(sees(p, y.name).contains(x.name));
        // tapNear picks the reject button next to y's name rather than another one.
        p.tapNear(y.name, "رفض");
        sees(p, "تم رفض طلب الصداقة", "لا توجد طلبات صداقة حالياً");
        drawer(p, "الأصدقاء");                                 // the chats screen's friends tab
        assertFalse(sees(p, x.name).contains(y.name));
        // The server shows the friendship from x's side too: a is x's first friend.
        assertEquals(a.id, x.call("GET", "/api/n/friends").getJSONArray("friends").getJSONObject(0).getLong("id"));
    }

    @Test
    public void aSentRequestCanBeCancelledTheirPostsOpenAndOwnProfileHasNoActions() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), z = new Backend.Client().signUp();
        z.call("POST", "/api/n/posts/create", "content", "منشور من زد");
        Phone p = in(a);
        link(p, "/user/" + z.id);
        p.tap("إضافة صديق");
        sees(p, "تم إرسال طلب الصداقة", "إلغاء الطلب");
        // The request reaches z's list at once, and after cancelling it is gone, so the count
        // drops to 0.
        assertEquals(1, z.call("GET", "/api/n/friend_requests").getJSONArray("requests").length());
        p.tap("إلغاء الطلب");
        sees(p, "تم إلغاء طلب الصداقة", "إضافة صديق");
        assertEquals(0, z.call("GET", "/api/n/friend_requests").getJSONArray("requests").length());
        p.tap("منشوراته");
        // Another user's posts page lacks the post-writing field, which is checked by its hint
        // string.
        assertFalse(sees(p, "منشورات " + z.name, "منشور من زد").contains(p.getString(R.string.posts_create_ph)));

        link(p, "/user/" + a.id);
        // The own-profile notice shows, and there is no message button.
        assertFalse(sees(p, "هذا ملفك كما يراه الآخرون", a.name).contains("مراسلة"));
    }
}
