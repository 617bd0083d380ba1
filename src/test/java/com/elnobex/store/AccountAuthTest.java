/*
 * End-to-end account tests that drive the app through its screens, then check both the text it
 * shows and the server's answers. Most tests start from a freshly signed-up account, and the admin
 * test uses the fixed admin credentials. They cover registration with its mailed code, login
 * refusals and the rate limit, the admin key, saved-account quick login, logout, and a session
 * ended from elsewhere. The static helpers at the bottom call the server directly over HTTP with a
 * given cookie, and the other account test classes import them to check whether a session is still
 * accepted.
 */
package com.elnobex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;

import server.Backend;

/** Registration, login and its refusals, admin login, quick login, logout and session expiry. */
public class AccountAuthTest extends AppTest {

    @Test
    public void registersWithTheFormAndConfirmsTheMailedCode() {
        Phone p = start();
        p.tap(p.getString(R.string.create_account));
        // Fresh values for the form: the first goes into the phone field and the second into the
        // email field, which is also where the server mails the code.
        String[] f = Backend.fresh();
        p.type("مثال: محمد أمين", "سارة بن علي");
        p.type("05XXXXXXXX", f[0]);
        p.type("example@email.com", f[1]);
        p.tap("أنثى");
        p.type("8 أحرف على الأقل، حروف وأرقام", "sara2024x");
        p.tap("اختر الولاية");
        p.type("ابحث…", "الجزائر");
        p.tap("16 - الجزائر");
        p.tap("اختر نوع الخدمة");
        p.type("ابحث…", "سباكة");
        p.tap("سباكة");
        p.tap("إنشاء الحساب");
        assertTrue(p.text(), p.text().contains("أرسلنا رمز التحقق إلى " + f[1]));

        // A wrong code comes first, so the screen must stay on confirmation with its error and
        // still accept the right code afterwards.
        p.type("XXXXXXXX", "AAAA2222");
        p.tap("تأكيد الحساب");
        assertTrue(p.text(), p.text().contains("رمز التحقق غير صحيح"));

        // Backend.mailedCode reads the code the server sent to that email, so the test confirms
        // without a mailbox.
        p.type("XXXXXXXX", Backend.mailedCode(f[1]));
        p.tap("تأكيد الحساب");
        String s = p.text();
        assertTrue(s, s.contains("toast: " + p.getString(R.string.rg_done)) && s.contains(p.getString(R.string.auth_sub)));
        // Confirming returns to the login screen instead of signing in, so the new account then
        // logs in with the password it registered.
        login(p, f[0], "sara2024x");
        assertTrue(p.text(), Me.in());
        assertEquals("سارة بن علي", Me.name);
    }

    @Test
    public void wrongPasswordIsRefusedWithoutEndingTheScreenThenRateLimited() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        Phone p = start();
        login(p, c.phone, "wrong9999");
        assertTrue(p.text(), p.text().contains(p.getString(R.string.err_login)) && !Me.in());
        // Counts login attempts until the rate-limit message shows, starting at one for the wrong
        // try above. It gives up at eight, so a missing limit fails the assertion instead of
        // looping forever.
        int tries = 1;
        while (!p.text().contains(p.getString(R.string.err_rate)) && tries < 8) { login(p, c.phone, "wrong9999"); tries++; }
        assertTrue("no 429 after " + tries + " tries", tries < 8);
        login(p, c.phone, c.password);          // locked for a while, even with the right password
        assertTrue(p.text(), p.text().contains(p.getString(R.string.err_rate)) && !Me.in());
        p.tap(p.getString(R.string.forgot));
        assertTrue(p.text().contains("opened: android.intent.action.VIEW " + Net.BASE + "/forgot_password"));
    }

    @Test
    public void superAdminSignsInWithTheAdminKey() {
        Phone p = start();
        login(p, Backend.ADMIN_PHONE, Backend.ADMIN_PASSWORD);
        // The right admin password alone leaves the user signed out and asks for the admin key; a
        // wrong key is then refused with the ordinary login error.
        assertTrue(p.text(), p.text().contains(p.getString(R.string.err_admin_need)) && !Me.in());
        p.type(p.getString(R.string.hint_admin_key), "not-the-key");
        p.tap(p.getString(R.string.btn_login));
        assertTrue(p.text(), p.text().contains(p.getString(R.string.err_login)) && !Me.in());
        p.type(p.getString(R.string.hint_admin_key), Backend.ADMIN_KEY);
        p.tap(p.getString(R.string.btn_login));
        assertTrue(p.text(), Me.in() && "admin".equals(Me.role));
        assertFalse("admin logins are never offered for saving", p.text().contains("حفظ معلومات تسجيل الدخول؟"));
    }

    @Test
    public void savedAccountLogsInAgainAfterLogoutFromTheDrawer() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        Phone p = signedIn(c);
        p.tap("نعم");
        // Kept before logout so that the same cookie can be replayed against the server
        // afterwards.
        String cookie = Me.cookieHeader();
        assertEquals(200, code("/api/n/me", cookie));
        drawer(p, p.getString(R.string.logout));
        p.tap(p.getString(R.string.logout));     // confirm
        assertFalse(Me.in());
        assertSessionEnded(cookie);

        // Because the account was saved, logout shows the quick-login list, and tapping the name
        // signs in without a password and without a second save prompt.
        assertTrue(p.text(), p.text().contains("الدخول السريع"));
        p.tap(c.name);
        assertTrue(p.text(), Me.in() && Me.id == c.id);
        assertFalse(p.text().contains("حفظ معلومات تسجيل الدخول؟"));

        drawer(p, p.getString(R.string.logout));
        p.tap(p.getString(R.string.logout));
        p.tap("إزالة " + c.name);
        p.tap("إزالة");                          // confirm
        assertFalse(p.text(), p.text().contains("الدخول السريع") || p.text().contains(c.name));
        assertEquals(0, SavedAccounts.list(p.top()).length());
    }

    @Test
    public void endedSessionBringsTheLoginScreen() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        Phone p = in(c);
        c.call("POST", "/api/n/devices/kick_others", "password", c.password);   // from the user's other device
        p.tap("فتح القائمة");           // the drawer fetches the profile photo: its 401 ends the session here
        assertTrue(p.text(), p.text().contains(p.getString(R.string.auth_sub)) && !Me.in());
    }

    // ───── steps shared by the account tests ─────

    /** The server soon refuses this session cookie (the logout is sent in the background). */
    static void assertSessionEnded(String cookie) throws Exception {
        // Polls up to 40 times with 50 ms pauses, about 2 s in all, because the logout is sent in
        // the background. The assertion after the loop gives the failure message if the cookie
        // still works.
        for (int i = 0; i < 40 && code("/api/n/me", cookie) != 401; i++) Thread.sleep(50);
        assertEquals("the old session still works after logout", 401, code("/api/n/me", cookie));
    }

    /** Another device signing in with this user agent: its session cookie, or null. */
    static String session(String phone, String password, String userAgent) throws Exception {
        // Posts the login form straight to the server, so tests can open sessions under a chosen
        // User-Agent, as the device list needs.
        HttpURLConnection c = (HttpURLConnection) new URL(Net.BASE + "/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("User-Agent", userAgent);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("phone=" + phone + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        }
        // Reading the status makes the request complete before the headers are read; the status
        // itself is not checked, and callers look only at the cookie.
        c.getResponseCode();
        String sc = c.getHeaderField("Set-Cookie");
        // Keeps only the part before the first semicolon. For example, "sid=abc; Path=/" gives
        // "sid=abc", the form a Cookie header takes.
        return sc == null ? null : sc.split(";")[0];
    }

    /** HTTP status of a GET made with this cookie. */
    static int code(String path, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Net.BASE + path).openConnection();
        c.setRequestProperty("Cookie", cookie);
        return c.getResponseCode();
    }
}
