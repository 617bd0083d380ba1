/*
 * Checks the active-device screen against real sessions. Two extra sessions are opened over HTTP
 * with a desktop and a phone user agent. The app then ends one of them, then the others, then all,
 * each time behind a password prompt. After each step the stored cookies are replayed against the
 * server to confirm which sessions still get 200 and which get 401.
 */
package com.elnobex.store;

import static com.elnobex.store.AccountAuthTest.code;
import static com.elnobex.store.AccountAuthTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.Backend;

/** Active devices from the profile menu: list, end one, end the others, end all. */
public class AccountDevicesTest extends AppTest {
    /**
     * User-Agent strings from which the device list must show the words Windows and iPhone.
     */
    private static final String WINDOWS = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)",
            IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X)";

    @Test
    public void listsDevicesAndEndsOneThenTheOthersThenAll() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        String pc = session(c.phone, c.password, WINDOWS), iphone = session(c.phone, c.password, IPHONE);
        Phone p = in(c);
        String mine = Me.cookieHeader();
        drawer(p, p.getString(R.string.sh_nav_account));
        p.tap("الحماية والأمان");
        p.tap("إدارة الأجهزة");
        String s = p.text();
        assertTrue(s, s.contains("جهازك الحالي") && s.contains("أجهزة أخرى نشطة") && s.contains("Windows")
                && s.contains("iPhone") && s.contains("📱 تطبيق أندرويد"));

        p.tapNear("Windows", "إنهاء الجلسة");
        // A wrong password must be refused before any session ends, so the Windows row is still
        // there for the correct try.
        p.type(p.getString(R.string.pw_hint), "wrong1234");
        p.tap("تأكيد");
        assertTrue(p.text(), p.text().contains("كلمة المرور غير صحيحة"));
        p.type(p.getString(R.string.pw_hint), c.password);
        p.tap("تأكيد");
        s = p.text();
        assertTrue(s, s.contains("toast: ✅ تم إنهاء الجلسة") && !s.contains("Windows") && s.contains("iPhone"));
        assertEquals(401, code("/api/n/me", pc));
        assertEquals(200, code("/api/n/me", iphone));

        p.tap("باقي الأجهزة");
        p.type(p.getString(R.string.pw_hint), c.password);
        p.tap("تأكيد");
        s = p.text();
        assertTrue(s, s.contains("toast: ✅ تم طرد باقي الأجهزة") && !s.contains("iPhone") && !s.contains("أجهزة أخرى نشطة"));
        // The client's own session from signUp is one of the other devices, so it ends too, while
        // the app's cookie still gets 200.
        c.call("GET", "/api/n/me");
        assertEquals(401, c.code);
        assertEquals(401, code("/api/n/me", iphone));
        assertEquals(200, code("/api/n/me", mine));

        // Ending all includes the current device, so the app falls back to the login screen and
        // its cookie gets 401.
        p.tap("طرد الكل");
        p.type(p.getString(R.string.pw_hint), c.password);
        p.tap("تأكيد");
        assertTrue(p.text(), p.text().contains(p.getString(R.string.auth_sub)));
        assertFalse(Me.in());
        assertEquals(401, code("/api/n/me", mine));
    }
}
