/*
 * Profile tests that edit fields, upload a photo and share a location in the app, then read each
 * result back through a second account's public view of the user. Location runs on Robolectric
 * shadows: GPS is first enabled with no fix, so the failure and timeout path runs, and then a
 * known location is set for the success path. Other tests cover a save the server refuses until an
 * upgrade, a password change with its validation messages and security push, and account deletion.
 * The private helpers fill the three password fields that share one hint and search the window
 * trees for the drawer's photo.
 */
package com.elnobex.store;

import static com.elnobex.store.AccountAuthTest.code;
import static com.elnobex.store.AccountAuthTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import server.Backend;
import server.Db;

/** My profile (fields, photo, location, the drawer's photo), password change and account deletion. */
public class AccountProfileTest extends AppTest {

    @Test
    public void editsProfileUploadsPhotoAndSharesThenHidesLocation() throws Exception {
        // viewer is a separate signed-up account, so the checks read what other users see, not the
        // owner's own profile.
        Backend.Client c = new Backend.Client().signUp(), viewer = new Backend.Client().signUp();
        Phone p = in(c);
        drawer(p, p.getString(R.string.sh_nav_account));
        String s = p.text();
        assertTrue(s, s.contains("<: " + c.phone + ">") && s.contains("<: " + c.name + ">") && s.contains("[سباكة]"));

        p.type(c.name, "نبيل السبّاك");
        p.type("اكتب وصفاً مختصراً عن خدمتك...", "سباكة المنازل والعمارات");
        p.tap("حفظ التغييرات");
        assertTrue(p.text().contains("toast: " + p.getString(R.string.pf_saved)));
        JSONObject pub = viewer.call("GET", "/api/n/public/" + c.id).getJSONObject("user");
        assertEquals("نبيل السبّاك", pub.getString("name"));
        assertEquals("سباكة المنازل والعمارات", pub.getString("description"));

        p.tap(p.getString(R.string.pf_pick_photo));
        p.pick(Backend.png());
        assertTrue(p.text().contains("toast: " + p.getString(R.string.pf_photo_ok)));
        String img = viewer.call("GET", "/api/n/public/" + c.id).getJSONObject("user").getString("image");
        // The server stores the picked image under /static/uploads/, and the drawer header must
        // then show an ImageView tagged with that same path.
        assertTrue(img, img.startsWith("/static/uploads/"));
        p.tap("فتح القائمة");
        assertNotNull("the drawer header does not show " + img, imageShowing(p, img));
        p.tap(p.getString(R.string.close));

        // Only the provider is enabled and no location is set, so the request can only end by
        // timing out.
        LocationManager lm = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);   // GPS on, but no fix comes (indoors)
        p.tap("السماح بمشاركة موقعي الجغرافي");
        p.tap("تحديث موقعي الحالي (GPS)");
        assertTrue(p.text(), p.text().contains("permission: android.permission.ACCESS_FINE_LOCATION"));
        p.permission("ACCESS_FINE_LOCATION", true);
        // Runs the main looper a minute ahead, so the pending location timeout fires without real
        // waiting.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        p.settle();
        s = p.text();
        assertTrue(s, s.contains("toast: تعذر تحديد موقعك، حاول مرة أخرى"));
        // After the failure the app must have removed its listener, so the manager has no update
        // listeners left.
        assertTrue("the request still holds the provider", shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // With a known location the update succeeds, and the public profile shows the same
        // latitude to within 1e-6.
        p.location(36.7538, 3.0588);                     // the phone knows where it is
        p.tap("تحديث موقعي الحالي (GPS)");
        assertTrue(p.text().contains("toast: ✅ تم تحديث الموقع بنجاح"));
        assertEquals(36.7538, viewer.call("GET", "/api/n/public/" + c.id).getJSONObject("user").getDouble("lat"), 1e-6);

        // A second tap turns sharing off, and after saving, the public profile's lat is null.
        p.tap("السماح بمشاركة موقعي الجغرافي");
        p.tap("حفظ التغييرات");
        assertTrue(viewer.call("GET", "/api/n/public/" + c.id).getJSONObject("user").isNull("lat"));
    }

    @Test
    public void savingAvailabilityWithoutUpgradeKeepsTheUsersEdits() throws Exception {
        // Setting upgradeUntil one second in the past makes the upgrade expired while the account
        // is still marked available. The write is done under the db's lock.
        Backend.Client c = SocialSearchTest.worker("سباكة", "16 - الجزائر");
        Db db = Backend.server().db;
        synchronized (db) { db.user(c.id).upgradeUntil = System.currentTimeMillis() - 1000; }   // the upgrade ran out

        Phone p = in(c);
        drawer(p, p.getString(R.string.sh_nav_account));
        p.type("اكتب وصفاً مختصراً عن خدمتك...", "وصف لم يُحفظ بعد");
        p.tap("حفظ التغييرات");                        // still "available": refused, on to the upgrade
        // Back from the upgrade screen, the typed description must still be in its field. The
        // second save then stores it, with is_available turned off.
        p.back();
        assertTrue(p.text(), p.text().contains("<اكتب وصفاً مختصراً عن خدمتك...: وصف لم يُحفظ بعد>"));
        p.tap("حفظ التغييرات");
        assertTrue(p.text().contains("toast: " + p.getString(R.string.pf_saved)));
        JSONObject pr = c.call("GET", "/api/n/profile").getJSONObject("profile");
        assertFalse(pr.getBoolean("is_available"));
        assertEquals("وصف لم يُحفظ بعد", pr.getString("description"));
    }

    @Test
    public void changesPasswordThenDeletesTheAccount() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        Phone p = signedIn(c);
        p.tap("نعم");                                  // saved for quick login
        drawer(p, p.getString(R.string.sh_nav_account));
        p.tap("الحماية والأمان");
        p.tap("تغيير كلمة السر");
        assertTrue(p.text(), p.text().contains(c.email));

        passwords(p, "wrong1234", "newpass99", "newpass99");
        assertTrue(p.text(), p.text().contains("كلمة المرور الحالية غير صحيحة"));
        passwords(p, "", "newpass99", "newpass99");
        assertTrue(p.text(), p.text().contains("املأ جميع الحقول"));
        passwords(p, c.password, "newpass99", "newpass98");
        assertTrue(p.text(), p.text().contains("غير متطابقين"));
        passwords(p, c.password, "short", "short");
        assertTrue(p.text(), p.text().contains("8 أحرف على الأقل"));
        // The app's push token, used with the server's pull endpoint before the change so that the
        // later count reflects the change.
        String token = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult();
        code("/fcm/pull?token=" + token, "");          // nothing older waits for this phone
        passwords(p, c.password, "newpass99", "newpass99");
        String s = p.text();
        assertTrue(s, s.contains("toast: ✅ تم تحديث كلمة المرور بنجاح!") && s.contains("ملفك الشخصي"));
        // The old password no longer opens a session and the new one does; session returns null
        // when no cookie comes back.
        assertNull(session(c.phone, c.password, "test"));
        assertNotNull(session(c.phone, "newpass99", "test"));
        assertTrue("no push reached this phone's token", p.push() > 0);   // the server's security notice

        p.tap("الحماية والأمان");
        p.tap("تغيير كلمة السر");
        p.tap("حذف حسابي نهائيًا");
        // Deletion is refused with a wrong password and the user stays signed in. With the right
        // one the app shows the login header, and the quick-login entry is gone too.
        p.type(p.getString(R.string.pw_hint), "newpass00");
        p.tap("نعم، احذف حسابي");
        assertTrue(p.text(), p.text().contains("كلمة المرور غير صحيحة") && Me.in());
        p.type(p.getString(R.string.pw_hint), "newpass99");
        p.tap("نعم، احذف حسابي");
        s = p.text();
        assertTrue(s, s.contains(p.getString(R.string.auth_header)) && !Me.in());
        assertFalse("the deleted account is still offered for quick login", s.contains("الدخول السريع"));
        assertNull(session(c.phone, "newpass99", "test"));
    }

    /** Fills the three fields of the same hint, top to bottom, and taps the button. */
    private static void passwords(Phone p, String current, String newPassword, String confirm) {
        String hint = p.getString(R.string.pw_hint);
        // The #n suffix picks the nth field carrying that hint.
        p.type(hint + "#1", current);
        p.type(hint + "#2", newPassword);
        p.type(hint + "#3", confirm);
        p.tap("تحديث كلمة المرور");
    }

    /** The drawer's image view showing this url. */
    private static View imageShowing(Phone p, String url) {
        // Searches each window's view tree in turn and returns the first match, or null if none
        // holds it.
        for (View w : p.windows()) { View v = image(w, url, false); if (v != null) return v; }
        return null;
    }

    private static View image(View v, String url, boolean inDrawer) {
        // A hidden view and its whole subtree are skipped.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Once a StoreDrawer is passed, the flag stays true for its whole subtree, so only images
        // inside the drawer count.
        inDrawer |= v instanceof StoreDrawer;
        // A match needs the url as the view's tag and a non-null drawable, so an image that has
        // not loaded yet does not count.
        if (inDrawer && v instanceof ImageView && url.equals(v.getTag()) && ((ImageView) v).getDrawable() != null) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = image(((ViewGroup) v).getChildAt(i), url, inDrawer);
                if (f != null) return f;
            }
        return null;
    }
}
