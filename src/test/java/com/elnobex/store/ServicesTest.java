/*
 * Covers becoming a verified service provider and the admin's handling of verification requests.
 * The applicant and provider helpers build users through the backend: both upload an ID image with
 * a real name, and provider also has an admin approve it, optionally after moving the user to
 * another wilaya. services() opens the app at the services screen, and state() reads the
 * verification state from the server, so each test checks the screen and the server together.
 */
package com.elnobex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import server.Backend;

/** Services: becoming a verified provider, and the admin's review in the verify screen. */
public class ServicesTest extends AppTest {
    /**
     * Endpoint that takes the ID card upload and real name for verification.
     */
    static final String REGISTER = "/api/n/services/register";

    /** A user whose ID request waits for review. */
    static Backend.Client applicant() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        // The real name is the user's name with a fixed prefix, which the tests later look for on
        // screen.
        c.upload(REGISTER, "id_card", Backend.png(), "real_name", "الحقيقي " + c.name);
        return c;
    }

    /** A verified provider, living in wilaya (null = the sign-up one). */
    static Backend.Client provider(String wilaya) throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        // The profile is resaved with the new wilaya before the ID request, keeping the same name.
        if (wilaya != null) c.call("POST", "/api/n/profile", "name", c.name, "wilaya", wilaya, "service_type", "سباكة");
        c.upload(REGISTER, "id_card", Backend.png(), "real_name", "الحقيقي " + c.name);
        // The admin approves at once, so the returned user is already a verified provider.
        Backend.Client.admin().call("POST", "/api/n/admin/verify/" + c.id + "/approve");
        return c;
    }

    /** The app signed in as c, on the services screen reached from the drawer. */
    static Phone services(Backend.Client c) {
        Phone p = in(c);
        drawer(p, p.getString(R.string.dr_services));
        return p;
    }

    static String state(Backend.Client c) throws Exception {
        // Empty when the response has no state field.
        return c.call("GET", "/api/n/services/status").optString("state");
    }

    @Test
    public void userAsksToBecomeProviderWithIdCardAndWaits() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        Phone p = services(c);
        assertTrue(p.text(), p.text().contains("توثيق حساب مقدّم الخدمة"));
        p.tap("إرسال للتوثيق");
        // Sending with no name and no image is refused with a toast.
        assertTrue(p.text().contains("toast: أدخل اسمك واختر صورة الهوية"));

        p.type("الاسم الحقيقي الكامل", "سمير بن علي");
        p.tap("📷 اختيار صورة بطاقة التعريف");
        // Choosing the image opens a content picker for images, and pick() then supplies a PNG.
        assertTrue(p.text(), p.text().contains("picker: android.intent.action.GET_CONTENT image/*"));
        p.pick(Backend.png());
        assertTrue(p.text().contains("✅ تم اختيار الصورة"));
        p.tap("إرسال للتوثيق");
        String s = p.text();
        assertTrue(s, s.contains("طلبك قيد المراجعة") && s.contains("toast: ✅ تم إرسال طلب التوثيق"));
        assertEquals("pending", state(c));

        // While the request is pending, refreshing still shows the waiting screen and none of the
        // provider tabs.
        p.tap("تحديث الحالة");                          // still waiting: no tabs
        assertTrue(p.text().contains("طلبك قيد المراجعة"));
        assertFalse(p.text().contains("[عروضي]"));

        Backend.Client.admin().call("POST", "/api/n/admin/verify/" + c.id + "/approve");
        p.tap("تحديث الحالة");
        s = p.text();
        // After approval the same refresh shows the market, my tasks, my offers tabs and the
        // radar.
        assertTrue(s, s.contains("[السوق]") && s.contains("[طلباتي]") && s.contains("[عروضي]") && s.contains("رادار المهام"));
    }

    @Test
    public void adminApprovesRejectsAndRemovesVerificationInVerifyScreen() throws Exception {
        Backend.Client a = applicant(), b = applicant();
        Phone p = AdminIntelTest.hub();
        p.tap("الطلبات");
        p.tap("توثيق الحسابات");
        String s = p.text();
        assertTrue(s, s.contains("@" + a.name) && s.contains("@" + b.name) && s.contains("الحقيقي " + a.name)
                && s.contains(a.phone) && s.contains("بانتظار المراجعة"));

        p.tapNear("@" + a.name, "قبول");
        s = p.text();
        // An approved request leaves the review list at once.
        assertTrue(s, s.contains("toast: تم توثيق الحساب") && !s.contains("@" + a.name));
        assertEquals("approved", state(a));

        p.tapNear("@" + b.name, "رفض");
        p.tap("رفض");                                   // confirm
        s = p.text();
        assertTrue(s, s.contains("toast: تم رفض الطلب") && !s.contains("@" + b.name));
        assertEquals("rejected", state(b));

        p.type("ابحث بالاسم أو الهاتف…", a.phone);       // verified users are found by search
        p.tap("بحث");
        s = p.text();
        assertTrue(s, s.contains("@" + a.name) && s.contains("موثّق"));
        p.tap("نزع التوثيق");
        p.tap("نزع");
        s = p.text();
        // Removing verification drops the user from the verified search, so the same search now
        // finds nothing.
        assertTrue(s, s.contains("toast: تم نزع التوثيق") && s.contains("لا توجد نتائج لهذا البحث"));
        assertEquals("none", state(a));
    }

    @Test
    public void rejectedUserSeesNoteAndFormAgainAndResends() throws Exception {
        Backend.Client c = applicant();
        JSONObject r = Backend.Client.admin().call("POST", "/api/n/admin/verify/" + c.id + "/reject");
        assertEquals("success", r.optString("status"));
        Phone p = services(c);
        String s = p.text();
        // After rejection the form returns with the earlier real name filled in, so only the image
        // must be chosen again.
        assertTrue(s, s.contains("رُفض طلبك السابق") && s.contains("<الاسم الحقيقي الكامل: الحقيقي " + c.name + ">")
                && s.contains("[📷 اختيار صورة بطاقة التعريف]"));
        p.tap("📷 اختيار صورة بطاقة التعريف");
        p.pick(Backend.png());
        p.tap("إرسال للتوثيق");
        // Sending again puts the request back under review.
        assertTrue(p.text().contains("طلبك قيد المراجعة"));
    }
}
