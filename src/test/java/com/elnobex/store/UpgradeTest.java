/*
 * Drives the app's upgrade screens end to end against the test backend. Each test signs up fresh
 * users through Backend.Client and sets up server state over HTTP, such as an admin code or
 * BaridiMob requests. It then taps through the app with Phone and checks both the screen and what
 * the server's API reports afterwards. hub and requests are the shared entry paths for a user and
 * for the admin, and send creates a pending request without any screens. Labels are matched as
 * literal Arabic strings, so a changed label in the app must be changed here too.
 */
package com.elnobex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import server.Backend;

/** The user's upgrade: the hub from the profile, codes, the ad link, BaridiMob requests and their review. */
public class UpgradeTest extends AppTest {
    /** The user's app on the upgrade hub, reached from the profile's badge. */
    static Phone hub(Backend.Client c) {
        Phone p = in(c);
        // The account entry is found through its string resource, while the upgrade button is
        // matched by its literal label.
        drawer(p, p.getString(R.string.sh_nav_account));
        p.tap("🚀 ترقية الآن 🚀");
        sees(p, "ترقية حسابك", "هل لديك كود؟");
        return p;
    }

    @Test
    public void redeemsAdminsCodeFromProfileHubAndAdLeavesForSite() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        // Building the code from the fresh phone number keeps it unique, so it cannot collide with
        // codes added by other tests.
        String code = "UP-" + c.phone;
        // The code has to exist on the server before the hub opens, and only the admin client can
        // add it.
        Backend.Client.admin().call("POST", "/api/n/admin/upgrades/codes/add", "code", code, "assigned_to", "");
        Phone p = hub(c);
        p.tap("مشاهدة إعلان للحصول على ترقية مؤقتة");
        // The ad button is checked only as the VIEW intent for the site's watch-ad page, seen
        // through the "opened:" line.
        sees(p, "opened: android.intent.action.VIEW " + Net.BASE + "/watch-ad");

        p.tap("هل لديك كود؟");
        p.type("أدخل الكود هنا", "NO-SUCH-CODE");
        p.tap("تفعيل");
        // An unknown code gives a toast and leaves the code form on screen, so the same field is
        // typed into again below.
        sees(p, "toast: الكود غير صالح", "🔑 تفعيل كود الترقية");
        p.type("أدخل الكود هنا", code);
        p.tap("تفعيل");
        String s = sees(p, "toast: تمت ترقية حسابك لمدة 30 يوماً", "✅ ترقيتك سارية: 30 يوم متبقٍّ");
        // After a valid code the form must be gone from the text that sees returned.
        assertFalse(s, s.contains("🔑 تفعيل كود الترقية"));
        p.tap("هل لديك كود؟");
        p.type("أدخل الكود هنا", code);
        p.tap("تفعيل");
        // The same code is refused as already used, even for the user who redeemed it.
        sees(p, "toast: هذا الكود مستعمل مسبقاً");
    }

    /** A BaridiMob request sent by c with a PNG receipt. */
    static void send(Backend.Client c, String note, String ref) throws Exception {
        // Posts straight to the endpoint without the app's screens, and the note carries the
        // duration label the admin list shows back.
        JSONObject r = c.upload("/api/n/upgrade/baridimob", "payment_image", Backend.png(), "note", note, "reference", ref);
        // The response body is the failure message, so a refused upload shows the server's reason.
        assertEquals(r.toString(), "success", r.optString("status"));
    }

    /** The admin's app on the upgrade requests, reached from the drawer's admin panel. */
    static Phone requests() {
        Phone p = asAdmin();
        drawer(p, p.getString(R.string.dr_admin_panel));
        p.tap("الطلبات");
        return p;
    }

    @Test
    public void sendsBaridiRequestWithReceiptAndSeesItPending() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        Phone p = hub(c);
        p.tap("الترقية بواسطة بريدي موب");
        p.tap("شهر واحد");
        p.type("أدخل رقم المرجع الموجود في الوصل", "BM" + c.phone);
        p.tap("إرسال معلومات التحويل");
        // Sending with a reference but no receipt must be refused before anything else happens.
        sees(p, "toast: يرجى إرفاق صورة التحويل أو ملف PDF!");
        p.tap("اضغط لاختيار صورة الوصل أو ملف PDF");
        p.tap("المعرض");
        sees(p, "picker: android.intent.action.GET_CONTENT image/*");
        // The generated PNG is handed back as the picker's result.
        p.pick(Backend.png());
        sees(p, "✓ المدة: شهر واحد (500 دج)", "✓ الوصل: صورة مرفقة");
        p.tap("إرسال معلومات التحويل");
        // The fixed wait gives the upload time to finish before the pending list is opened.
        p.waitMs(2000);
        p.tap("عرض الطلبات المعلقة");
        sees(p, "شهر واحد (500 دج)", "المرجع: BM" + c.phone, "● قيد المراجعة");
        assertNotNull("the receipt thumbnail", DepositAdminTest.receipt(p));
        p.back();
        p.back();
        // Two backs lead to the hub, which now shows the pending banner.
        sees(p, "⏳ طلب الترقية قيد المراجعة");
        // the transfer also waits among the wallet's pending items
        JSONObject w = c.call("GET", "/api/n/wallet").getJSONArray("pending_items").getJSONObject(0);
        assertEquals("BM" + c.phone, w.getString("ref"));
        assertEquals(500, w.getInt("amount"));
    }

    @Test
    public void adminAcceptsForThirtyDaysSoProfileCanBeAvailableAndRejectsAnother() throws Exception {
        Backend.Client c = new Backend.Client().signUp(), d = new Backend.Client().signUp();
        send(c, "شهر واحد (500 دج)", "AC" + c.phone);
        send(d, "3 أشهر (1300 دج)", "RJ" + d.phone);
        Phone p = requests();
        sees(p, c.name, "AC" + c.phone, d.name, "RJ" + d.phone, "3 أشهر (1300 دج)");
        // tapNear picks the button in the row found by its reference, so the two requests cannot
        // be confused, and the dialog's confirm follows.
        p.tapNear("AC" + c.phone, "قبول الترقية");
        p.tap("قبول");
        sees(p, "toast: تمت ترقية " + c.name + " لمدة 30 يوماً");
        p.tapNear("RJ" + d.phone, "رفض");
        p.tap("رفض الطلب");
        String s = sees(p, "toast: تم رفض الطلب وحذف الوصل");
        // After both decisions, neither reference may remain in the list.
        assertFalse(s, s.contains("AC" + c.phone) || s.contains("RJ" + d.phone));
        assertEquals("تم رفض طلب الترقية", d.call("GET", "/api/n/notifications").getJSONArray("notifications")
                .getJSONObject(0).getString("title"));
        // Rejection must also reset d's upgrade status on the server.
        assertEquals("none", d.call("GET", "/api/n/upgrade/info").getJSONObject("upgrade").getString("status"));

        p.back();
        // The same app is switched to c to see the result of the acceptance.
        switchAccount(p, c);
        drawer(p, p.getString(R.string.dr_notifs));
        sees(p, "تم قبول طلب الترقية", "تمت ترقية حسابك لمدة 30 يوماً");
        drawer(p, p.getString(R.string.sh_nav_account));
        sees(p, "👑 ✅ 30 يوم متبقي");
        p.tap("أنا متاح الآن للعمل");
        p.tap("حفظ التغييرات");
        sees(p, "toast: " + p.getString(R.string.pf_saved));
        // The availability switch is checked on the server, not only through the toast.
        assertTrue(c.call("GET", "/api/n/profile").getJSONObject("profile").getBoolean("is_available"));
    }
}
