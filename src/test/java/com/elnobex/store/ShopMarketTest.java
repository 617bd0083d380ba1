/*
 * Follows a guest through the public market: opening a product by its link, searching and
 * filtering the listing, and placing a cash-on-delivery order. The same emulated app is then
 * handed to the merchant, who sees the order counted and notified. Products come from
 * ShopTest.product and delivery prices from the server's reset endpoint.
 */
package com.elnobex.store;

import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;

import server.Backend;

/** The public market, a product's page (also by its link) and a guest's cash-on-delivery order. */
public class ShopMarketTest extends AppTest {

    @Test
    public void guestFiltersMarketAndOrdersAndTheMerchantSeesIt() throws Exception {
        Backend.Client m = ShopTest.merchant();
        // The phone's tail makes the product names unique, so the search below matches only this
        // run's two products.
        String tag = m.phone.substring(6);
        long id = ShopTest.product(m, "سماعات " + tag, "3200");
        // The extra pair is appended after the default category, and the electronics filter below
        // hides the shirt, so it is listed as clothing.
        ShopTest.product(m, "قميص " + tag, "1500", "category", "ملابس");
        // Resetting gives the store default delivery prices, which the wilaya filter and the order
        // form below rely on.
        m.call("POST", "/api/n/shipping/reset");

        Phone p = start();
        p.view(Uri.parse(ShopView.link(id)));
        assertTrue(p.text().contains("البائع: " + m.name));
        p.back();
        p.tap("تصفّح السوق كزائر");
        p.type("ابحث باسم المنتج أو رقمه…", tag);
        String s = p.text();
        assertTrue(s, s.contains("سماعات " + tag) && s.contains("قميص " + tag));
        p.tap("كل الفئات");
        p.tap("إلكترونيات");
        p.tap("الولاية");
        p.tap("31 - وهران");
        assertTrue(p.text().contains("لا توجد منتجات مطابقة"));
        // The wilaya picker now shows the chosen 31, so it is opened by that label before 16 is
        // picked.
        p.tap("31 - وهران");
        p.tap("16 - الجزائر");
        s = p.text();
        assertTrue(s, s.contains("سماعات " + tag) && !s.contains("قميص " + tag));

        p.tap("سماعات " + tag);
        s = p.text();
        assertTrue(s, s.contains("البائع: " + m.name) && s.contains("3,200 DA"));
        p.type("👤  الاسم الكامل", "كريم");
        p.tap("اطلب الآن");
        assertTrue(p.text().contains("toast: يرجى ملء الحقول المطلوبة"));
        p.type("📱  رقم الهاتف", "0661223344");
        p.tap("اختر الولاية");
        p.tap("16 - الجزائر");
        p.tap("اختر البلدية");
        p.tap("القصبة");
        // Plus raises the quantity to 2: 2 × 3,200 = 6,400, plus the 600 home delivery to wilaya
        // 16, gives 7,000 DA.
        p.tap("+");
        s = p.text();
        assertTrue(s, s.contains("7,000 DA"));
        p.tap("اطلب الآن");
        s = p.text();
        assertTrue(s, s.contains("شكراً كريم!"));

        // ShopTest.next clears the saved session and signs the merchant in on a new phone.
        p = ShopTest.next(p, m);
        s = p.text();
        assertTrue(s, s.contains("⏳ 1 قيد الانتظار") && s.contains("🛍 1 طلب"));
        drawer(p, "الإشعارات");
        s = p.text();
        assertTrue(s, s.contains("طلب جديد") && s.contains("كريم طلب «سماعات " + tag + "» × 2 — الجزائر"));
    }
}
