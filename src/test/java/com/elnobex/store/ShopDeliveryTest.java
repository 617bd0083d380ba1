/*
 * Drives the merchant's delivery screens on an emulated phone against the test server. One test
 * builds the default price table, changes one wilaya's price and turns another off, then checks
 * the product page's wilaya list and prices before restoring the defaults. The other connects a
 * delivery company after failed connection tests and then disconnects it. Both start from
 * ShopTest.merchant, a merchant whose plan is already active, since without a plan the delivery
 * screen refuses to manage prices.
 */
package com.elnobex.store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.Backend;

/** Delivery prices per wilaya and the delivery company link. */
public class ShopDeliveryTest extends AppTest {

    @Test
    public void merchantSetsPricesSavesResetsAndThePageOffersOnlyAvailableWilayas() throws Exception {
        Backend.Client m = ShopTest.merchant();
        // The product gives the store a page to open when the customer's wilaya list is checked
        // later.
        ShopTest.product(m, "حقيبة ظهر", "4000");
        Phone p = in(m);
        drawer(p, "التوصيل");
        // Starting from the defaults gives every one of the 58 wilayas a row, which the count "58
        // of 58" confirms.
        p.tap("إنشاء الأسعار الافتراضية");
        String s = p.text();
        assertTrue(s, s.contains("عرض 58 من 58"));

        p.type("ابحث عن ولاية بالاسم أو الرقم", "16");
        // The field is addressed by the value it shows, so wilaya 16's default home price of 600
        // becomes 750.
        p.type("600", "750");
        p.tap("حفظ");
        assertTrue(p.text().contains("✅ تم حفظ الولاية"));
        p.type("ابحث عن ولاية بالاسم أو الرقم", "31");
        // Tapping wilaya 31's availability toggle turns it off, so after saving its row reads as
        // unavailable.
        p.tap("متاحة");
        p.tap("حفظ");
        s = p.text();
        assertTrue(s, s.contains("✅ تم حفظ الولاية") && s.contains("غير متاحة"));

        p.back();
        p.tap("حقيبة ظهر");
        p.tap("اختر الولاية");
        s = p.text();
        // Wilaya 30 stays listed while 31 is gone: only wilayas marked available appear in the
        // customer's list.
        assertTrue(s, s.contains("16 - الجزائر") && s.contains("30 - ورقلة") && !s.contains("31 - وهران"));
        p.tap("16 - الجزائر");
        assertTrue(p.text().contains("سعر التوصيل: \u2066750 DA\u2069"));
        // Switching to office pickup shows that wilaya's other price, 400 DA, while the home price
        // stays at the edited 750.
        p.tap("🏢 الاستلام من المكتب");
        assertTrue(p.text().contains("سعر التوصيل: \u2066400 DA\u2069"));
        p.back();

        drawer(p, "التوصيل");
        p.type("ابحث عن ولاية بالاسم أو الرقم", "16");
        assertTrue(p.text().contains("<: 750>"));
        // The label is tapped twice before the result is read; afterwards all 58 wilayas are
        // available again and no 750 remains.
        p.tap("استعادة الافتراضي");
        p.tap("استعادة الافتراضي");
        s = p.text();
        assertTrue(s, s.contains("✅ تم الحفظ") && s.contains("متاحة  58") && !s.contains("750"));
    }

    @Test
    public void merchantConnectsAndDisconnectsADeliveryCompany() throws Exception {
        Phone p = in(ShopTest.merchant());
        p.tap("ربط شركة التوصيل");
        // Testing with nothing filled in must fail before any company or key is checked.
        p.tap("اختبار الاتصال");
        assertTrue(p.text().contains("❌ يرجى ملء جميع الحقول"));
        p.tap("اختر شركة التوصيل");
        p.tap("Yalidine");
        p.type("API Key", "abc");
        p.type("Centre ID", "160");
        p.tap("اختبار الاتصال");
        assertTrue(p.text().contains("❌ مفتاح API غير صالح"));
        // The key field now shows abc, so it is found by that text; the replacement key passes the
        // connection test.
        p.type("abc", "YAL-77aa91k2");
        p.tap("اختبار الاتصال");
        assertTrue(p.text().contains("✅ الاتصال ناجح"));
        p.tap("حفظ");
        String s = p.text();
        assertTrue(s, s.contains("✅ تم حفظ إعدادات الشحن") && s.contains("[مرتبط]"));

        p.tap("ربط شركة التوصيل");
        // Reopening the screen shows the saved company name in capitals.
        assertTrue(p.text().contains("الشركة المرتبطة: YALIDINE"));
        p.tap("إلغاء الربط");
        p.tap("حذف");
        s = p.text();
        assertTrue(s, s.contains("[غير مرتبط]"));
        assertFalse(s, s.contains("الشركة المرتبطة"));
    }
}
