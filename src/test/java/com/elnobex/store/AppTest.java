package com.elnobex.store;

import static org.junit.Assert.assertTrue;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Backend;

/** The app on a phone under Robolectric, against the backend stand-in started once per run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static { Backend.server(); }

    /** Starts the app and lets the splash end. */
    protected static Phone start() {
        Phone p = new Phone();
        p.waitMs(4000);
        return p;
    }

    /** Starts the app and signs in through the login screen, as the user does. */
    protected static Phone signedIn(String phone, String password) {
        Phone p = start();
        login(p, phone, password);
        p.waitMs(1500);
        return p;
    }

    protected static Phone signedIn(Backend.Client c) { return signedIn(c.phone, c.password); }

    /** Signed in as c through the login screen, the offer to save the login declined, notifications allowed. */
    protected static Phone in(Backend.Client c) {
        Phone p = signedIn(c);
        p.tap("لا");
        if (p.text().contains("permission: android.permission.POST_NOTIFICATIONS")) p.permission("POST_NOTIFICATIONS", true);
        return p;
    }

    /** Signed in through the login screen, then with the admin key the login screen asks for. */
    protected static Phone asAdmin(String phone, String password) {
        Phone p = signedIn(phone, password);
        p.type(p.getString(R.string.hint_admin_key), Backend.ADMIN_KEY);
        p.tap(p.getString(R.string.btn_login));
        p.waitMs(1500);
        return p;
    }

    /** The app signed in as the super admin. */
    protected static Phone asAdmin() { return asAdmin(Backend.ADMIN_PHONE, Backend.ADMIN_PASSWORD); }

    /** Fills the login screen and taps its button. */
    protected static void login(Phone p, String phone, String password) {
        p.type(p.getString(R.string.hint_phone), phone);
        p.type(p.getString(R.string.hint_pass), password);
        p.tap(p.getString(R.string.btn_login));
    }

    /** Signs out from the drawer (confirmed), then in as c on the login screen, declining to save it. */
    protected static void switchAccount(Phone p, Backend.Client c) {
        drawer(p, p.getString(R.string.logout));
        p.tap(p.getString(R.string.logout));
        login(p, c.phone, c.password);
        p.waitMs(1500);
        p.tap("لا");
    }

    /** Opens a drawer row; screens without the menu button are left through their home button. */
    protected static void drawer(Phone p, String row) {
        try { p.view(p.getString(R.string.dr_open)); } catch (AssertionError e) { p.tap("الرئيسية"); }
        p.tap(p.getString(R.string.dr_open));
        p.tap(row);
        p.waitMs(500);
    }

    /** The screen's text, which must show every one of texts. */
    protected static String sees(Phone p, String... texts) {
        String s = p.text();
        for (String t : texts) assertTrue("no \"" + t + "\" on:\n" + s, s.contains(t));
        return s;
    }

    /** Lets the app's clock run until its screen shows text (at most 8 s). */
    protected static void until(Phone p, String text) {
        for (int i = 0; i < 80 && !p.text().contains(text); i++) p.waitMs(100);
        assertTrue(p.text(), p.text().contains(text));
    }
}
