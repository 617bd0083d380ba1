/*
 * Drives the app's notifications screen against the test backend. Helper calls through
 * Backend.Client make the server create security notifications for an account. A Phone signed into
 * that account then reads, opens, marks and deletes them, and each step is checked both on the
 * screen and against the server's /api/n/notifications answer. The second test checks that
 * switching accounts shows only the new account's notifications and that the list pages by forty.
 */
package com.elnobex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import server.Backend;

/** The notifications inbox: what the server made for the user, read, opened and deleted. */
public class NotifTest extends AppTest {
    /**
     * Title fragments of the two notification kinds, used to find rows on the screen:
     * passwordChanged produces PASS rows and deviceSignedOut produces KICK rows.
     */
    private static final String PASS = "تم تغيير كلمة المرور", KICK = "تم تسجيل خروج جهاز";

    /** The user changes the password on another device (a security notification each time). */
    private static void passwordChanged(Backend.Client c, int times) throws Exception {
        // Each call sets the password to its current value, so later sign-ins still work while the
        // server records a change each time; 41 calls give the paging test its 41 rows.
        for (int i = 0; i < times; i++) {
            c.call("POST", "/api/n/password", "current_password", c.password, "new_password", c.password);
        }
    }

    /** Signed in again elsewhere, the user ends the older session of that device. */
    private static void deviceSignedOut(Backend.Client c) throws Exception {
        // signIn opens a second session for this client, so its earlier session is no longer
        // current. Only sessions that are neither current nor flagged is_app are ended, each kick
        // re-sending the password.
        c.signIn();
        JSONArray devs = c.call("GET", "/api/n/devices").getJSONArray("devices");
        for (int i = 0; i < devs.length(); i++) {
            JSONObject d = devs.getJSONObject(i);
            if (!d.getBoolean("is_current") && !d.getBoolean("is_app"))
                c.call("POST", "/api/n/devices/kick", "device_id", "" + d.getLong("id"), "password", c.password);
        }
    }

    private static JSONObject inbox(Backend.Client c) throws Exception { return c.call("GET", "/api/n/notifications"); }

    /**
     * Counts screen() lines containing s. screen() gives each visible text its own line, so this
     * counts views showing s. Like every screen() call, it also consumes pending toast and opened
     * lines.
     */
    private static int count(Phone p, String s) {
        int n = 0;
        for (String l : p.screen()) if (l.contains(s)) n++;
        return n;
    }

    /**
     * One kick and two password changes leave three unread. Opening KICK takes the count to 2,
     * marking PASS read from its long-press menu takes it to 1, and the mark-all option takes it
     * to 0, with the server's unread field checked at 2 and 0. Deleting one of the three leaves
     * two on both sides, and the confirmed delete-all leaves none.
     */
    @Test
    public void inboxListsOpensMarksReadAndDeletesAsTheCountFollows() throws Exception {
        Backend.Client a = new Backend.Client().signUp();
        Phone p = in(a);
        deviceSignedOut(a);
        passwordChanged(a, 2);
        // Pulls and hands over what the server queued before the unread count is checked, so
        // NotifCenter has all three.
        p.push();
        assertEquals(3, NotifCenter.unread());

        drawer(p, "الإشعارات");
        String t = p.text();
        // PASS appearing above KICK means the later password change is listed before the earlier
        // sign-out.
        assertTrue(t, t.contains("3 إشعارات غير مقروءة") && t.contains("غير المقروءة (3)") && t.contains("اليوم")
                && t.contains("أمان") && t.contains("الآن") && t.indexOf(PASS) < t.indexOf(KICK));

        p.tap(KICK);                      // read and opened: /change_password
        // Opening a notification marks it read on the server too, so the unread field has already
        // fallen from 3 to 2 before going back.
        assertEquals(2, inbox(a).getInt("unread"));
        assertTrue(p.text(), p.text().contains("تحديث كلمة المرور"));
        p.back();
        assertTrue(p.text(), p.text().contains("2 إشعارات غير مقروءة"));

        p.longTap(PASS);
        p.tap("تحديد كمقروء");
        assertTrue(p.text(), p.text().contains("1 إشعار غير مقروء"));
        p.tap("تحديد الكل كمقروء");
        assertTrue(p.text(), p.text().contains("لا توجد إشعارات جديدة"));
        assertEquals(0, inbox(a).getInt("unread"));

        p.tap("خيارات");
        p.tap("حذف الإشعار");
        // Half a second of app time lets the deletion reach the server before its list is read.
        p.waitMs(500);
        assertEquals(2, inbox(a).getJSONArray("notifications").length());
        assertEquals(2, count(p, "أمان"));
        p.tap("حذف الكل");
        p.tap("حذف الكل");                // confirmed
        assertEquals(0, inbox(a).getJSONArray("notifications").length());
        assertFalse(p.text().contains("أمان"));
    }

    /**
     * Account a gets one KICK notification and account c gets 41 PASS ones. After switching from a
     * to c, no KICK row shows, the first page holds 40 PASS rows, and the extra button adds the
     * 41st and then no longer shows.
     */
    @Test
    public void theNextAccountSeesOnlyItsOwnInboxPagedByForty() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), c = new Backend.Client().signUp();
        Phone p = in(a);
        deviceSignedOut(a);
        // 41 is one more than a page of forty, so exactly one row waits behind the paging button.
        passwordChanged(c, 41);
        drawer(p, "الإشعارات");
        assertTrue(p.text(), p.text().contains(KICK));

        switchAccount(p, c);
        drawer(p, "الإشعارات");
        assertFalse(p.text().contains(KICK));
        assertEquals(40, count(p, PASS));
        p.tap("عرض المزيد");
        assertEquals(41, count(p, PASS));
        assertFalse(p.text().contains("عرض المزيد"));
    }
}
