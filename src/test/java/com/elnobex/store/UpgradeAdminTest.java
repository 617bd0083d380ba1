/*
 * Drives the admin's upgrade screens as an admin and as an editor, checking each action against
 * the server's upgrade status. coded gives a user an upgrade through a code assigned to them, and
 * status reads that user's current upgrade state. The first test removes one upgrade, bans a user
 * from codes and lifts the ban, adds and deletes codes, grants upgrades to one user and then to
 * everyone, and withdraws the grant to everyone. The second shows an editor limited to viewing
 * requests and grants while still able to manage codes.
 */
package com.elnobex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import org.junit.Test;

import server.Backend;
import server.Db;

/** The admin's upgrade screens: upgraded users, codes, grants, and what an editor may do there. */
public class UpgradeAdminTest extends AppTest {
    /** c redeems a new code made for them; returns the code. */
    static String coded(Backend.Client c, String prefix) throws Exception {
        // Prefix plus phone gives each user a distinct code that the screen search can find.
        String code = prefix + c.phone;
        // The admin assigns the code to c's email.
        Backend.Client.admin().call("POST", "/api/n/admin/upgrades/codes/add", "code", code, "assigned_to", c.email);
        // Redemption must succeed, or the upgrade the test relies on never starts.
        assertEquals("success", c.call("POST", "/api/n/upgrade/code", "code", code).getString("status"));
        return code;
    }

    static String status(Backend.Client c) throws Exception {
        // Reads the upgrade's status field, such as none or active.
        return c.call("GET", "/api/n/upgrade/info").getJSONObject("upgrade").getString("status");
    }

    @Test
    public void adminRemovesBansUnbansGrantsManualThenAllAndRemovesCustom() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), b = new Backend.Client().signUp(), m = new Backend.Client().signUp();
        String ca = coded(a, "RM-");
        coded(b, "BN-");
        Phone p = asAdmin();
        drawer(p, p.getString(R.string.dr_admin_panel));
        String search = "ابحث بالاسم أو الهاتف أو البريد أو الكود";
        p.type(search, ca);
        // Searching by a's code shows the upgrade came from a code, with 30 days left.
        sees(p, a.name, "بكود", "باقي 30 يوماً", "الكود: " + ca);
        p.tap("إزالة الترقية");
        p.tap("إزالة");
        // After removal, the search for that code finds no upgraded user.
        sees(p, "toast: تمت إزالة ترقية " + a.name, "لا توجد نتائج");
        p.type(search, b.phone);
        p.tap("حظر من الأكواد");
        p.tap("حظر");
        sees(p, "toast: تم حظر " + b.name + " من أكواد الترقية");
        assertEquals("none", status(a));
        // Banning b also ends b's upgrade, as the status none shows.
        assertEquals("none", status(b));
        // A fresh code assigned to nobody is made, so only the ban can be the reason b is refused.
        Backend.Client.admin().call("POST", "/api/n/admin/upgrades/codes/add", "code", "AGAIN-" + b.phone, "assigned_to", "");
        assertEquals("تم حظرك من استعمال أكواد الترقية",
                b.call("POST", "/api/n/upgrade/code", "code", "AGAIN-" + b.phone).getString("message"));

        p.tap("الأكواد");
        // The codes tab lists b as banned and still keeps a's redeemed code, assigned to a's
        // email.
        sees(p, "المحظورون من الأكواد", b.name, "RM-" + a.phone, "مخصص لـ " + a.email);
        p.tapNear(b.name, "رفع الحظر");
        sees(p, "toast: تم رفع الحظر");
        // With the ban lifted, the same code b was refused now succeeds.
        assertEquals("success", b.call("POST", "/api/n/upgrade/code", "code", "AGAIN-" + b.phone).getString("status"));
        p.type("أدخل كود الترقية", "NEW-" + m.phone);
        p.tap("إضافة الكود");
        // A code added from the screen shows as unused.
        sees(p, "toast: تمت إضافة الكود", "NEW-" + m.phone, "غير مستعمل");
        p.tapNear("BN-" + b.phone, "حذف");              // b's first code, its upgrade already withdrawn
        p.tap("حذف الكود");
        String s = sees(p, "toast: تم حذف الكود");
        assertFalse(s, s.contains("BN-" + b.phone));

        p.tap("المنح");
        p.type("البريد الإلكتروني أو رقم الهاتف", m.phone);
        p.type("عدد الأيام (مثلاً 30)", "90");
        p.tap("ترقية المستخدم");
        // The manual grant gives m 90 days.
        sees(p, "toast: تمت ترقية " + m.name + " لمدة 90 يوماً");
        p.type("مدة الترقية بالأيام", "3");
        p.tap("منح الترقية للجميع");
        p.tap("منح للجميع");
        sees(p, "toast: تم منح الترقية لـ ");
        // Granting to everyone for 3 days upgrades a, whose own upgrade had been removed.
        assertEquals("active", status(a));
        p.tap("نزع كل الترقيات المخصّصة");
        p.tap("نزع الكل");
        sees(p, "toast: تم نزع ", "الترقيات المخصّصة النشطة الآن: 0");
        // a loses the upgrade that came from the grant to everyone, while m's 90-day grant and b's
        // code upgrade stay active.
        assertEquals("none", status(a));
        assertEquals("active", status(m));
        assertEquals("active", status(b));      // the code redeemed after the unban stays
    }

    @Test
    public void editorSeesUpgradesReadOnlyButManagesCodes() throws Exception {
        Backend.Client e = new Backend.Client().signUp(), u = new Backend.Client().signUp();
        Db db = Backend.server().db;
        // The editor role is set directly in the server's Db under its lock.
        synchronized (db) { db.user(e.id).role = "editor"; }
        // u files an upgrade request so the editor has one to see.
        UpgradeTest.send(u, "6 أشهر (2500 دج)", "ED" + u.phone);
        Phone p = in(e);
        // The requests screen is opened by its server link.
        p.view(Uri.parse(Net.BASE + "/admin/upgrade_requests"));
        String s = sees(p, "عرض فقط: قبول الطلبات ورفضها من صلاحيات المشرف.", "ED" + u.phone);
        // Neither accept nor reject is offered.
        assertFalse(s, s.contains("قبول الترقية") || s.contains("[رفض]"));
        // The server refuses the accept call too, with the admin-only message.
        assertEquals("هذا الإجراء من صلاحيات المشرف فقط", e.call("POST", "/api/n/admin/upgrades/requests/accept",
                "identifier", u.email, "days", "30").getString("message"));
        p.tap("المنح");
        // The grants tab shows its admin-only notice instead of the form.
        sees(p, "منح الترقيات من صلاحيات المشرف فقط");
        p.tap("الأكواد");
        p.type("أدخل كود الترقية", "ED-" + e.phone);
        p.tap("إضافة الكود");
        // Unlike grants, adding a code works for an editor.
        sees(p, "toast: تمت إضافة الكود", "ED-" + e.phone);
        p.tapNear("ED-" + e.phone, "حذف");
        p.tap("حذف الكود");
        sees(p, "toast: تم حذف الكود");
        // a plain user is refused, not signed out
        assertEquals("error", u.call("GET", "/api/n/admin/upgrades/summary").getString("status"));
        assertEquals(403, u.code);
    }
}
