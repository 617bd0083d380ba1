/*
 * Holds the shared fixtures the other store tests use, along with tests of the merchant's own
 * store. merchant signs up a user, then pays for and subscribes to a plan entirely through server
 * calls; product and order add data the same way. next hands the emulated app to another user with
 * no saved session. The tests drive the dashboard to add, edit, search and delete products, work
 * through orders newest first, and run into the plan requirement and its 20-product cap.
 */
package com.elnobex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import server.Backend;

/** The merchant's store: dashboard, products, orders, plan limits. */
public class ShopTest extends AppTest {

    /** A fresh merchant who bought the cheapest plan with a deposit an admin approved. */
    static Backend.Client merchant() throws Exception {
        // signUp returns the client itself, so the chain yields a newly signed-in user.
        Backend.Client m = new Backend.Client().signUp();
        // The first plan the server lists is taken; its price and id drive the deposit and the
        // subscription.
        JSONObject plan = m.call("GET", "/api/n/plans").getJSONArray("plans").getJSONObject(0);
        // The deposit reference, "T" plus the phone, differs for each user, so the review call
        // below finds this one deposit.
        DepositTest.deposit(m, plan.getString("price"), "T" + m.phone);
        // The admin approves it with the final amount set to the plan's price, matching what the
        // subscription below costs.
        DepositTest.review("T" + m.phone, "approve", "final_amount", plan.getString("price"));
        m.call("POST", "/api/n/plans/" + plan.getLong("id") + "/subscribe");
        return m;
    }

    /** A product of m's store, made through the server, with one image; returns its id. */
    static long product(Backend.Client m, String name, String price, String... more) throws Exception {
        // Names and values alternate; the empty fields make a plain product in the electronics
        // category.
        String[] f = {"name", name, "price", price, "category", "إلكترونيات", "description", "", "colors", "",
                "sizes", "", "types", ""};
        // more goes after the defaults, so 14 defaults plus a 4-item more give an 18-entry array,
        // and a repeated key such as category comes after its default.
        String[] all = Arrays.copyOf(f, f.length + more.length);
        System.arraycopy(more, 0, all, f.length, more.length);
        // One Backend.png() image goes under the images field; the id is read from the server's
        // reply.
        return m.upload("/api/n/shop/product", "images", Backend.png(), all).getLong("id");
    }

    /** A customer's order placed without a session, as the landing page sends it. */
    static int order(long productId, String name, String wilaya, String commune) throws Exception {
        // This client never signs up, so the order goes out with no session, as from the landing
        // page.
        Backend.Client guest = new Backend.Client();
        // Shipping price and total are sent as 0 and quantity as 2, yet the orders test shows
        // 5,600 DA for a 2,500 product, so the amounts the merchant sees do not come from these
        // fields.
        guest.call("POST", "/place-order/" + productId, "name", name, "phone", "0661000000", "wilaya", wilaya,
                "commune", commune, "delivery_type", "home", "color", "", "size", "", "type", "", "latitude", "",
                "longitude", "", "shipping_price", "0", "quantity", "2", "total_amount", "0");
        // The HTTP status is returned instead of the body, so callers can assert 200.
        return guest.code;
    }

    /** Another phone signed in as c (a phone of its own: no earlier session), this one put away. */
    static Phone next(Phone p, Backend.Client c) {
        // Finishing the top activity and settling closes the old phone before its session is
        // wiped.
        p.top().finish();
        p.settle();
        // commit writes the cleared kh_session preferences before returning, so in(c) finds no
        // earlier sign-in.
        Phone.app().getSharedPreferences("kh_session", Context.MODE_PRIVATE).edit().clear().commit();
        return in(c);
    }

    @Test
    public void merchantAddsEditsFiltersAndDeletesProducts() throws Exception {
        Backend.Client m = merchant();
        product(m, "مصباح قديم", "900");
        Phone p = in(m);
        String s = p.text();
        // The product made through the server already counts toward the plan's 20.
        assertTrue(s, s.contains("الباقة الأساسية") && s.contains("📦 1/20 منتج") && s.contains("مصباح قديم"));

        p.tap("إضافة منتج");
        p.type("مثال: ساعة ذكية", "ساعة ذكية");
        p.type("5800", "5800");
        // Two images are attached, one pick per tap, and the landing check below counts them.
        for (int i = 0; i < 2; i++) { p.tap("إضافة صور"); p.pick(Backend.png()); }
        p.tap("نشر المنتج");
        s = p.text();
        assertTrue(s, s.contains("✅ تم حفظ المنتج") && s.contains("البائع: " + m.name) && s.contains("5,800 DA"));
        p.back();
        assertTrue(p.text().contains("📦 2/20 منتج"));
        JSONObject shop = m.call("GET", "/api/n/shop?merchant_id=all");
        // The first product in the listing is taken to be the new watch; the two-image assertion
        // depends on that order.
        long id = shop.getJSONArray("products").getJSONObject(0).getLong("id");
        assertEquals(2, m.call("GET", "/api/n/landing/" + id).getJSONArray("images").length());

        p.tap("خيارات «ساعة ذكية»");
        p.tap("تعديل");
        p.type("مثال: ساعة ذكية", "ساعة ذكية برو");
        p.type("5800", "6100");
        p.tap("حفظ");
        s = p.text();
        assertTrue(s, s.contains("ساعة ذكية برو") && s.contains("6,100 DA"));
        p.back();

        p.type("ابحث عن منتج…", "مصباح");
        s = p.text();
        assertTrue(s, s.contains("مصباح قديم") && !s.contains("ساعة ذكية برو"));
        p.type("مصباح", "لا شيء");
        assertTrue(p.text().contains("لا توجد منتجات مطابقة للبحث"));
        // The field now holds the no-match text; typing an empty string clears the search so both
        // products show again.
        p.type("لا شيء", "");

        p.tap("خيارات «مصباح قديم»");
        p.tap("حذف المنتج");
        p.tap("حذف");
        s = p.text();
        assertTrue(s, s.contains("✅ تم حذف المنتج") && !s.contains("مصباح قديم") && s.contains("ساعة ذكية برو"));
    }

    @Test
    public void merchantOpensOrdersNewestFirstAndConfirmsOne() throws Exception {
        Backend.Client m = merchant();
        long id = product(m, "قميص صيفي", "2500");
        m.call("POST", "/api/n/shipping/reset");
        // Both orders must be accepted with status 200 before the dashboard can count them as
        // pending.
        assertEquals(200, order(id, "سعاد الأولى", "الجزائر", "القصبة"));
        assertEquals(200, order(id, "كريم الثاني", "وهران", "السانية"));
        Phone p = in(m);
        String s = p.text();
        assertTrue(s, s.contains("⏳ 2 قيد الانتظار"));

        p.tap("عرض الطلبات");
        s = p.text();
        // The later order sits above the earlier one; 5,600 DA is a quantity of 2 at 2,500 plus a
        // 600 delivery price.
        assertTrue(s, s.indexOf("كريم الثاني") < s.indexOf("سعاد الأولى") && s.contains("وهران · السانية")
                && s.contains("5,600 DA") && s.contains("قيد الانتظار"));
        p.tap("تغيير الحالة");
        p.tap("مؤكد");
        s = p.text();
        assertTrue(s, s.contains("✅ تم تحديث الطلب") && s.contains("مؤكد"));

        p.tap("عرض المنتج");
        assertTrue(p.text().contains("اطلب الآن والدفع عند الاستلام"));
        p.back();
        s = p.text();
        assertTrue(s, s.contains("كريم الثاني"));
        p.back();
        s = p.text();
        // Confirming one order drops the pending count from 2 to 1, while the total order count
        // stays at 2.
        assertTrue(s, s.contains("⏳ 1 قيد الانتظار") && s.contains("🛍 2 طلب"));
    }

    @Test
    public void planIsNeededAndItsProductLimitHolds() throws Exception {
        // A new user with no plan sees the notice that no subscription is active.
        Phone p = in(new Backend.Client().signUp());
        assertTrue(p.text().contains("لا يوجد اشتراك فعّال"));
        p.tap("إضافة منتج");
        p.type("مثال: ساعة ذكية", "كتاب");
        p.type("5800", "300");
        p.tap("نشر المنتج");
        String s = p.text();
        assertTrue(s, s.contains("❌ تحتاج اشتراكاً فعّالاً"));
        p.back();
        drawer(p, "التوصيل");
        s = p.text();
        assertTrue(s, s.contains("تحتاج اشتراكاً فعّالاً لإدارة أسعار التوصيل"));

        Backend.Client m = merchant();
        // Twenty products added through the server fill the plan's cap without using the screen.
        for (int i = 0; i < 20; i++) product(m, "منتج " + i, "100");
        p = next(p, m);
        s = p.text();
        assertTrue(s, s.contains("📦 20/20 منتج") && s.contains("بلغت الحد الأقصى لعدد المنتجات في باقتك"));
        p.tap("إضافة منتج");
        p.type("مثال: ساعة ذكية", "زائد");
        p.type("5800", "300");
        p.tap("نشر المنتج");
        s = p.text();
        assertTrue(s, s.contains("❌ بلغت الحد الأقصى لعدد المنتجات في باقتك (20)"));
        // The refused product never reached the server's listing.
        assertFalse(m.call("GET", "/api/n/shop?merchant_id=all").toString().contains("زائد"));
    }
}
