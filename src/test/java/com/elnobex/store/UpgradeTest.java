package com.elnobex.store;

import static com.elnobex.store.DepositTest.see;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import server.Backend;

/** The user's upgrade: the hub from the profile, codes, the ad link, BaridiMob requests and their review. */
public class UpgradeTest extends AppTest {
    /** The user's app on the upgrade hub, reached from the profile's badge. */
    static Phone hub(Backend.Client c) {
        Phone p = DepositTest.open(c);
        AccountAuthTest.drawer(p, p.getString(R.string.sh_nav_account));
        p.tap("🚀 ترقية الآن 🚀");
        see(p, "ترقية حسابك", "هل لديك كود؟");
        return p;
    }

    @Test
    public void redeemsAdminsCodeFromProfileHubAndAdLeavesForSite() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        String code = "UP-" + c.phone;
        Backend.Client.admin().call("POST", "/api/n/admin/upgrades/codes/add", "code", code, "assigned_to", "");
        Phone p = hub(c);
        p.tap("مشاهدة إعلان للحصول على ترقية مؤقتة");
        see(p, "opened: android.intent.action.VIEW " + Net.BASE + "/watch-ad");

        p.tap("هل لديك كود؟");
        p.type("أدخل الكود هنا", "NO-SUCH-CODE");
        p.tap("تفعيل");
        see(p, "toast: الكود غير صالح", "🔑 تفعيل كود الترقية");
        p.type("أدخل الكود هنا", code);
        p.tap("تفعيل");
        String s = see(p, "toast: تمت ترقية حسابك لمدة 30 يوماً", "✅ ترقيتك سارية: 29 يوم متبقٍّ");
        assertFalse(s, s.contains("🔑 تفعيل كود الترقية"));
        p.tap("هل لديك كود؟");
        p.type("أدخل الكود هنا", code);
        p.tap("تفعيل");
        see(p, "toast: هذا الكود مستعمل مسبقاً");
    }

    /** A BaridiMob request sent by c with a PNG receipt. */
    static void send(Backend.Client c, String note, String ref) throws Exception {
        JSONObject r = c.upload("/api/n/upgrade/baridimob", "payment_image", Backend.png(), "note", note, "reference", ref);
        assertEquals(r.toString(), "success", r.optString("status"));
    }

    /** Taps the view showing target (text or description) inside the smallest group that also shows anchor. */
    static void tapNear(Phone p, String anchor, String target) {
        View v = p.view(anchor), t = null;
        while (t == null && v.getParent() instanceof ViewGroup) { v = (View) v.getParent(); t = find(v, target); }
        assertNotNull("no \"" + target + "\" near \"" + anchor + "\"", t);
        while (!t.hasOnClickListeners()) t = (View) t.getParent();
        t.performClick();
        p.settle();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)
                || text.equals(String.valueOf(v.getContentDescription()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The admin's app on the upgrade requests, reached from the drawer's admin panel. */
    static Phone requests() {
        Phone p = AdminIntelTest.asAdmin();
        AccountAuthTest.drawer(p, p.getString(R.string.dr_admin_panel));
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
        see(p, "toast: يرجى إرفاق صورة التحويل أو ملف PDF!");
        p.tap("اضغط لاختيار صورة الوصل أو ملف PDF");
        p.tap("المعرض");
        see(p, "picker: android.intent.action.GET_CONTENT image/*");
        p.pick(Backend.png());
        see(p, "✓ المدة: شهر واحد (500 دج)", "✓ الوصل: صورة مرفقة");
        p.tap("إرسال معلومات التحويل");
        p.waitMs(2000);
        p.tap("عرض الطلبات المعلقة");
        see(p, "شهر واحد (500 دج)", "المرجع: BM" + c.phone, "● قيد المراجعة");
        assertTrue("the receipt thumbnail", blue(p.windows().get(p.windows().size() - 1)));
        p.back();
        p.back();
        see(p, "⏳ طلب الترقية قيد المراجعة");
        // the transfer also waits among the wallet's pending items
        JSONObject w = c.call("GET", "/api/n/wallet").getJSONArray("pending_items").getJSONObject(0);
        assertEquals("BM" + c.phone, w.getString("ref"));
        assertEquals(500, w.getInt("amount"));
    }

    /** Whether an image shows the receipt Backend.png() (blue, after the app's JPEG re-encoding). */
    static boolean blue(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            int c = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getPixel(1, 1);
            if (Math.abs(Color.red(c) - 0x33) + Math.abs(Color.green(c) - 0x66) + Math.abs(Color.blue(c) - 0xCC) < 30) return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE && blue(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    @Test
    public void adminAcceptsForThirtyDaysSoProfileCanBeAvailableAndRejectsAnother() throws Exception {
        Backend.Client c = new Backend.Client().signUp(), d = new Backend.Client().signUp();
        send(c, "شهر واحد (500 دج)", "AC" + c.phone);
        send(d, "3 أشهر (1300 دج)", "RJ" + d.phone);
        Phone p = requests();
        see(p, c.name, "AC" + c.phone, d.name, "RJ" + d.phone, "3 أشهر (1300 دج)");
        tapNear(p, "AC" + c.phone, "قبول الترقية");
        p.tap("قبول");
        see(p, "toast: تمت ترقية " + c.name + " لمدة 30 يوماً");
        tapNear(p, "RJ" + d.phone, "رفض");
        p.tap("رفض الطلب");
        String s = see(p, "toast: تم رفض الطلب وحذف الوصل");
        assertFalse(s, s.contains("AC" + c.phone) || s.contains("RJ" + d.phone));
        assertEquals("تم رفض طلب الترقية", d.call("GET", "/api/n/notifications").getJSONArray("notifications")
                .getJSONObject(0).getString("title"));
        assertEquals("none", d.call("GET", "/api/n/upgrade/info").getJSONObject("upgrade").getString("status"));

        p.back();
        AccountAuthTest.drawer(p, p.getString(R.string.logout));
        p.tap(p.getString(R.string.logout));
        AccountAuthTest.login(p, c.phone, c.password);
        p.waitMs(1500);
        p.tap("لا");
        AccountAuthTest.drawer(p, p.getString(R.string.dr_notifs));
        see(p, "تم قبول طلب الترقية", "تمت ترقية حسابك لمدة 30 يوماً");
        AccountAuthTest.drawer(p, p.getString(R.string.sh_nav_account));
        see(p, "👑 ✅ 29 يوم متبقي");
        p.tap("أنا متاح الآن للعمل");
        p.tap("حفظ التغييرات");
        see(p, "toast: " + p.getString(R.string.pf_saved));
        assertTrue(c.call("GET", "/api/n/profile").getJSONObject("profile").getBoolean("is_available"));
    }
}
