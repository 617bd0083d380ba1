/*
 * Role and block management tests. The super admin opens the roles screen, assigns, promotes and
 * revokes staff, and unblocks or deletes blocked users. After each change, the affected account's
 * own client calls the server right away to see its new rights take effect without signing in
 * again. A demoted admin must get permission messages while staying signed in, and a plain user
 * sees no admin row.
 */
package com.elnobex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;

import server.Backend;
import server.Db;

/** Staff roles and blocked users, and what a role change does at once. */
public class AdminRolesTest extends AppTest {
    /** No app or server path blocks an account (the web panel did): the test sets the block itself. */
    private static void block(Backend.Client c, String reason) {
        Db db = Backend.server().db;
        // Both fields are set under the db's lock; the reason is what the blocked list shows.
        synchronized (db) { Db.User u = db.user(c.id); u.blockReason = reason; u.blockedAt = System.currentTimeMillis(); }
    }

    private static Phone roles() {
        Phone p = asAdmin();
        drawer(p, p.getString(R.string.dr_roles));
        return p;
    }

    @Test
    public void editorByPhoneThenAdminThenRevoked() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        Phone p = roles();
        p.tap("تعيين");
        // An unknown phone comes first: the server refuses it, and the input keeps the typed
        // value.
        p.type("رقم الهاتف أو البريد", "0500000001");
        p.tap("تعيين الدور");
        p.tap("تعيين");
        String s = p.text();
        assertTrue(s, s.contains("toast: لا يوجد مستخدم بهذا المعرّف") && s.contains("0500000001>"));

        p.type("رقم الهاتف أو البريد", c.phone);
        p.tap("تعيين الدور");
        p.tap("تعيين");
        assertTrue(p.text().contains("toast: تم تعيين " + c.name + " محرراً"));
        // at once on the server: the editor is still refused the admin tools, without a 401
        assertEquals("error", c.call("GET", "/api/n/admin/intel").optString("status"));
        // 403 rather than 401 means the session is still accepted but the role lacks the rights.
        assertEquals(403, c.code);
        p.tap("الفريق");
        p.tapNear(c.name, "اجعله مشرفاً");
        p.tap("تأكيد");
        assertTrue(p.text().contains("toast: تم تعيين " + c.name + " مشرفاً"));
        // As admin, the same client can now read the roles list.
        assertEquals("success", c.call("GET", "/api/n/admin/roles").optString("status"));
        p.tapNear(c.name, "سحب الصلاحية");
        p.tap("سحب");
        s = p.text();
        assertTrue(s, s.contains("toast: تم سحب صلاحيات " + c.name) && !s.contains("\n" + c.name + "\n"));
        // After revoking, /api/n/me reports the role as user again.
        assertEquals("user", c.call("GET", "/api/n/me").optJSONObject("user").optString("role"));
    }

    @Test
    public void blockedUserUnblockedAndAnotherDeleted() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), b = new Backend.Client().signUp();
        block(a, "إزعاج");
        block(b, "احتيال");
        Phone p = roles();
        p.tap("المحظورون");
        assertTrue(p.text().contains("السبب: إزعاج"));
        p.tapNear(a.name, "رفع الحظر");
        p.tap("رفع الحظر");
        assertTrue(p.text().contains("toast: تم رفع الحظر عن " + a.name));
        // signIn returning the same id shows that the unblocked account can log in again.
        assertEquals(a.id, a.signIn().id);
        p.tapNear(b.name, "حذف نهائي");
        p.tap("حذف");
        String s = p.text();
        assertTrue(s, s.contains("toast: تم حذف " + b.name + " نهائياً") && !s.contains("\n" + a.name + "\n")
                && !s.contains("\n" + b.name + "\n"));
        // The deleted account can no longer log in, and the login answer carries an error status.
        assertEquals("error", b.call("POST", "/login", "phone", b.phone, "password", b.password).optString("status"));
    }

    @Test
    public void demotedAdminGetsErrorsAndStaysSignedIn() throws Exception {
        Backend.Client c = new Backend.Client().signUp(), su = Backend.Client.admin();
        su.call("POST", "/api/n/admin/roles/set", "user_id", String.valueOf(c.id), "new_role", "admin");
        Phone p = asAdmin(c.phone, c.password);
        // Demoted to editor while the app is open, the admin screens show a no-permission message
        // instead of ending the session. After the revoke, the roles screen does the same, and the
        // user stays signed in.
        su.call("POST", "/api/n/admin/roles/set", "user_id", String.valueOf(c.id), "new_role", "editor");
        drawer(p, p.getString(R.string.dr_intel));
        assertTrue(p.text().contains("ليست لديك صلاحية للوصول إلى أدوات الإدارة"));
        su.call("POST", "/api/n/admin/roles/" + c.id + "/revoke");
        p.back();
        drawer(p, p.getString(R.string.dr_roles));
        assertTrue(p.text().contains("ليست لديك صلاحية للوصول إلى أدوات الإدارة"));
        assertTrue(Me.in());
    }

    @Test
    public void plainUserHasNoAdminRow() throws Exception {
        Phone p = in(new Backend.Client().signUp());
        p.tap(p.getString(R.string.dr_open));
        String s = p.text();
        assertFalse(s, s.contains(p.getString(R.string.dr_sec_admin)) || s.contains(p.getString(R.string.dr_intel)));
        // Opening the roles page as a link is caught by the app and refused with a toast for a
        // plain user.
        p.view(Uri.parse(Net.BASE + "/manage_roles"));
        assertTrue(p.text().contains("toast: ليست لديك صلاحية إدارة الصلاحيات"));
    }
}
