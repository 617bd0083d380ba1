/*
 * Covers posts end to end: writing one with an image, likes and comments arriving as pushes,
 * editing and deleting. It also follows a post link through the author's and a friend's profiles
 * and back, and tests reporting, liking and comment moderation. link opens a server URL in the app
 * as a view, while newestPostOf and lastPost read posts back through the API to confirm what the
 * screen shows.
 */
package com.elnobex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;

import server.Backend;

public class SocialPostsTest extends AppTest {
    static void link(Phone p, String path) {
        // The URL is Net.BASE plus the path, handed to the app as a view, followed by a 500 ms
        // wait before the caller reads the screen.
        p.view(Uri.parse(Net.BASE + path));
        p.waitMs(500);
    }

    /** Author's newest post as c sees it. */
    static org.json.JSONObject newestPostOf(Backend.Client c, Backend.Client author) throws Exception {
        // Reads the posts listing filtered to author, as c sees it, and takes index 0, the newest.
        return c.call("GET", "/api/n/posts?user=" + author.id).getJSONArray("posts").getJSONObject(0);
    }

    /** The newest post of this user. */
    static long lastPost(Backend.Client c) throws Exception {
        // Works like newestPostOf with c as its own author, returning only the id.
        return c.call("GET", "/api/n/posts?user=" + c.id).getJSONArray("posts").getJSONObject(0).getLong("id");
    }

    @Test
    public void writePostWithImageOthersLikeAndCommentThenEditAndDelete() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), b = new Backend.Client().signUp();
        Phone p = in(a);
        drawer(p, "المنشورات");
        // Fields and buttons are found by the app's resource strings, so the test follows the
        // app's own texts.
        p.type(p.getString(R.string.posts_create_ph), "أبحث عن سباك في الجزائر");
        p.tap(p.getString(R.string.posts_add_imgs));
        p.pick(Backend.png());
        p.tap(p.getString(R.string.posts_publish));
        sees(p, p.getString(R.string.posts_published));
        long pid = lastPost(a);
        // The server holds the post with exactly one image.
        assertEquals(1, a.call("GET", "/api/n/posts?post=" + pid).getJSONArray("posts").getJSONObject(0).getJSONArray("images").length());

        // Another user likes and comments: both reach the author's phone as pushes.
        b.call("POST", "/api/n/posts/" + pid + "/like");
        b.call("POST", "/api/n/posts/" + pid + "/comment", "comment", "كم السعر؟");
        // Two pushes arrive, one for the like and one for the comment.
        assertEquals(2, p.push());
        String n = p.notifs();
        assertTrue(n, n.contains(b.name) && n.contains("أعجب بمنشورك") && n.contains("كم السعر؟"));
        p.openNotif(0);                                        // the post alone
        // The opened post appears without the post-writing field, so this is the single-post
        // screen and not the feed.
        assertFalse(sees(p, "منشور", "أبحث عن سباك في الجزائر").contains(p.getString(R.string.posts_create_ph)));
        p.tap("رجوع");                                         // back where the notification found the app
        sees(p, p.getString(R.string.posts_create_ph));

        drawer(p, "منشوراتي");
        sees(p, "منشورات " + a.name);
        p.tapNear("أبحث عن سباك في الجزائر", "التعليقات");
        sees(p, "كم السعر؟");
        p.back();
        // The author's like adds to b's, which is why the likers list below shows 2 and includes
        // the author as "you".
        p.tapNear("أبحث عن سباك في الجزائر", "إعجاب");          // my own like
        p.tap(p.getString(R.string.posts_likers));
        sees(p, b.name, "أنت", "2");
        p.back();

        p.tap("المزيد");
        p.tap("تعديل المنشور");
        // The text field is found by its current content and replaced with the new text.
        p.type("أبحث عن سباك في الجزائر", "أبحث عن سباك في وهران");
        p.tap("حفظ التعديل");
        sees(p, "أبحث عن سباك في وهران");
        // b, another user, reads the edited content from the server.
        assertEquals("أبحث عن سباك في وهران", b.call("GET", "/api/n/posts?post=" + pid).getJSONArray("posts").getJSONObject(0).getString("content"));

        p.tap("المزيد");
        p.tap("حذف المنشور");
        p.tap(p.getString(R.string.posts_yes));
        // Deleting the only post leaves the empty-feed message.
        sees(p, p.getString(R.string.posts_deleted), p.getString(R.string.posts_empty_t));
    }

    @Test
    public void postLinkOpensPostThenAuthorAndFriendProfilesAndBackAlongTheTrail() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), b = new Backend.Client().signUp(), c = new Backend.Client().signUp();
        b.call("POST", "/api/n/posts/create", "content", "أقدّم دروس رياضيات");
        // c and b become friends first, so b will have two friends once a joins.
        SocialFriendsTest.befriend(c, b);
        Phone p = in(a);
        link(p, "/post/" + lastPost(b));
        sees(p, "منشور", "أقدّم دروس رياضيات");

        p.tap(b.name);
        p.tap("إضافة صديق");
        sees(p, "إلغاء الطلب");
        // b accepts through the server while a's screen still shows the pending request.
        long req = b.call("GET", "/api/n/friend_requests").getJSONArray("requests").getJSONObject(0).getLong("id");
        b.call("POST", "/accept_friend_request/" + req);
        p.back();                                              // the post again
        p.tap(b.name);                                         // a fresh profile: now friends, B's friends shown
        // The friends count of 2 covers c and a, and the add button is gone because a is now a
        // friend.
        assertFalse(sees(p, "الأصدقاء (2)").contains("إضافة صديق"));

        p.tap(c.name);
        // c's profile still offers adding, since a and c are not friends.
        sees(p, c.name, "إضافة صديق");
        p.back();
        // Back returns through b's profile to the post, one screen at a time.
        sees(p, b.name, "الأصدقاء (2)");
        p.back();
        sees(p, "أقدّم دروس رياضيات");
        p.back();                                              // where the link found the app
        assertFalse(p.text(), p.text().contains("أقدّم دروس رياضيات"));
    }

    @Test
    public void reportsRemoveAPostAndTheAuthorDeletesAnothersComment() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), b = new Backend.Client().signUp();
        b.call("POST", "/api/n/posts/create", "content", "منشور مخالف للقواعد");
        long bad = lastPost(b);
        a.call("POST", "/api/n/posts/create", "content", "منشوري للتعليق");
        b.call("POST", "/api/n/posts/" + lastPost(a) + "/comment", "comment", "تعليق مزعج");
        Phone p = in(a);
        drawer(p, "المنشورات");
        p.tap(p.getString(R.string.posts_all_w));
        // Switching to all posts shows the locked-filter notice.
        sees(p, p.getString(R.string.posts_filter_locked));

        p.tapNear("منشور مخالف للقواعد", "المزيد");
        p.tap("إبلاغ عن المنشور");
        p.tap(p.getString(R.string.posts_yes));
        sees(p, p.getString(R.string.posts_reported));
        p.tapNear("منشور مخالف للقواعد", "المزيد");
        p.tap("إبلاغ عن المنشور");
        p.tap(p.getString(R.string.posts_yes));
        // A second report from the same user gets the already-reported message instead of counting
        // again.
        sees(p, p.getString(R.string.posts_reported_before));
        new Backend.Client().signUp().call("POST", "/api/n/posts/" + bad + "/report");
        new Backend.Client().signUp().call("POST", "/api/n/posts/" + bad + "/report");
        // After a and two more new users report it, the post no longer comes back for a.
        assertEquals(0, a.call("GET", "/api/n/posts?post=" + bad).getJSONArray("posts").length());

        // Each tap toggles a's like, so the count goes to 1 and then back to 0 on the second tap.
        p.tapNear("منشوري للتعليق", "إعجاب");                  // a post with no likes yet
        assertEquals(1, newestPostOf(b, a).getInt("likes_count"));
        p.tapNear("منشوري للتعليق", "إعجاب");
        assertEquals(0, newestPostOf(b, a).getInt("likes_count"));
        p.tapNear("منشوري للتعليق", "التعليقات");
        p.type(p.getString(R.string.posts_comment_hint), "شكراً");
        p.tap("إرسال");
        sees(p, "شكراً");
        p.longTap("شكراً");
        p.tap("تعديل");
        p.type(p.getString(R.string.posts_comment_hint), "شكراً جزيلاً");
        p.tap("إرسال");
        // The edited comment is marked as edited.
        sees(p, "شكراً جزيلاً", "تم التعديل");
        // b's comment sits at index 0, so a's edited comment is the second entry.
        assertEquals("شكراً جزيلاً", newestPostOf(b, a).getJSONArray("comments").getJSONObject(1).getString("content"));
        p.longTap("شكراً جزيلاً");
        p.tap("حذف");
        p.tap(p.getString(R.string.posts_yes));
        // The author can also delete b's comment on the author's own post.
        p.longTap("تعليق مزعج");
        p.tap("حذف");
        p.tap(p.getString(R.string.posts_yes));
        assertFalse(p.text(), p.text().contains("تعليق مزعج") || p.text().contains("شكراً"));
        // The server agrees that both comments are gone.
        assertEquals(0, newestPostOf(b, a).getJSONArray("comments").length());
    }
}
