/*
 * Settings tests that reach each screen from the drawer, then check the app's state and the
 * server. Privacy choices are read back from the privacy API and from another account's public
 * view. Theme, font and notification sound are read from the app's stored choices. The app-lock
 * test sets a PIN, then leaves and returns with the clock moved to hit the lock, the grace period
 * and the lockout, and finally signs out through the forgotten-PIN path. The support test makes an
 * editor with the admin client, then checks the intents opened by the contact buttons.
 */
package com.elnobex.store;

import static com.elnobex.store.AccountAuthTest.assertSessionEnded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import server.Backend;

/** Privacy, app settings (theme, font, notification sound), app lock and the support team. */
public class AccountSettingsTest extends AppTest {

    @Test
    public void privacySettingsAreReachedFromTheSettingsHub() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        Phone p = in(c);
        drawer(p, p.getString(R.string.dr_settings));
        p.tap("إعدادات الحساب");
        p.tapNear("إظهار رقم الهاتف للزوار", "إطفاء");
        p.tap("الأصدقاء فقط");
        p.tapNear("من يراك متصلًا", "لا أحد");
        JSONObject pr = c.call("GET", "/api/n/privacy").getJSONObject("privacy");
        assertFalse(pr.getBoolean("show_phone"));
        assertEquals("friends", pr.getString("msg_privacy"));
        assertEquals("none", pr.getString("online_privacy"));
        JSONObject pub = new Backend.Client().signUp().call("GET", "/api/n/public/" + c.id).getJSONObject("user");
        // With show_phone off, a different account sees a null phone in the public profile.
        assertTrue(pub.isNull("phone"));
    }

    @Test
    public void appSettingsChangeThemeFontAndNotificationSound() throws Exception {
        Phone p = in(new Backend.Client().signUp());
        drawer(p, p.getString(R.string.dr_settings));
        p.tap("إعدادات التطبيق");
        p.tap("داكن");
        assertEquals(UI.DARK, UI.mode);
        assertTrue(UI.dark);
        p.waitMs(100);                                 // the rebuilt screen is laid out
        // Taps the current font's name to open the list, then picks the next font. The modulo
        // wraps around, so with three fonts, choice 2 gives 0.
        p.tap(Fonts.NAMES[Fonts.choice(p.top())]);
        int other = (Fonts.choice(p.top()) + 1) % Fonts.NAMES.length;
        p.tap(Fonts.NAMES[other]);
        assertEquals(other, Fonts.choice(p.top()));

        String s = p.text();
        assertTrue(s, s.contains(p.getString(R.string.notif_sound_title)) && s.contains("[نغمة 1]"));
        p.tap("نغمة 1");
        p.tap(p.getString(R.string.notif_sound_vibrate));
        // Vibrate-only is stored as the special value @vibrate rather than as a sound.
        assertEquals("@vibrate", NotifSound.choice(p.top()));
        assertTrue(p.text().contains("[" + p.getString(R.string.notif_sound_vibrate) + "]"));
    }

    @Test
    public void appLockLocksOnReturnUnlocksLocksOutAndForgotPinSignsOut() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        Phone p = in(c);
        String cookie = Me.cookieHeader();
        drawer(p, p.getString(R.string.dr_settings));
        p.tap("الحماية والأمان");
        p.tap("قفل التطبيق");
        // The PIN is entered twice, once to set it and once to confirm it.
        pin(p, "2580");
        pin(p, "2580");
        assertTrue(p.text().contains("toast: تم حفظ الرمز وتفعيل قفل التطبيق"));
        assertTrue(AppLock.enabled(p.top()));

        String overlay = p.getString(R.string.overlay_title);
        // Away for 31 s, just past the grace window, so the return shows the lock.
        p.away(31_000);                                // the first return after sign-in is locked: nothing asked over the lock
        String s = p.text();
        assertTrue(s, s.contains("التطبيق مقفل") && !s.contains(overlay));
        pin(p, "1111");
        assertTrue(p.text(), p.text().contains("الرمز غير صحيح"));
        pin(p, "2580");
        assertFalse(p.text(), p.text().contains("التطبيق مقفل"));
        p.away(5_000);                                 // within the 30 s grace: no lock; unlocked, the overlay is asked for
        s = p.text();
        assertTrue(s, !s.contains("التطبيق مقفل") && s.contains(overlay));
        p.tap(p.getString(R.string.overlay_later));

        p.away(31_000);
        // Five wrong PINs start the 30 s lockout, during which even the right PIN is ignored.
        for (int i = 0; i < 5; i++) pin(p, "1111");
        assertTrue(p.text(), p.text().contains("محاولات كثيرة، انتظر 30 ثانية"));
        pin(p, "2580");                                // ignored while locked out
        assertTrue(p.text(), p.text().contains("التطبيق مقفل"));
        p.tap("نسيت الرمز؟");
        // Forgetting the PIN leads to logout, which signs out, turns the lock off and ends the
        // server session.
        p.tap(p.getString(R.string.logout));
        assertTrue(p.text(), p.text().contains(p.getString(R.string.auth_sub)) && !Me.in());
        assertFalse(AppLock.enabled(p.top()));
        assertSessionEnded(cookie);
    }

    @Test
    public void supportTeamOffersCallWhatsAppAndMail() throws Exception {
        Backend.Client editor = new Backend.Client().signUp();
        Backend.Client.admin().call("POST", "/api/n/admin/roles/set", "identifier", editor.phone, "new_role", "editor");
        Phone p = in(new Backend.Client().signUp());
        drawer(p, p.getString(R.string.sh_nav_support));
        assertTrue(p.text(), p.text().contains("المشرف العام") && p.text().contains(editor.name));
        p.tap(editor.name);
        p.tap("اتصال");
        assertTrue(p.text().contains("opened: android.intent.action.DIAL tel:" + editor.phone));
        p.tap("واتساب");
        // The link uses the phone without its first character after 213, e.g. 0512345678 becomes
        // 213512345678.
        assertTrue(p.text().contains("opened: android.intent.action.VIEW https://wa.me/213" + editor.phone.substring(1)));
        p.tap("إيميل");
        assertTrue(p.text().contains("opened: android.intent.action.SENDTO mailto:" + editor.email));
    }

    /**
     * Taps each digit on the keypad, then waits 200 ms for the screen to react to the whole PIN.
     */
    private static void pin(Phone p, String digits) {
        for (char d : digits.toCharArray()) p.tap(String.valueOf(d));
        p.waitMs(200);
    }
}
