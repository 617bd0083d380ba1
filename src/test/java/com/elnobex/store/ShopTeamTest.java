/*
 * Exercises the store team under the merchant's plan, which allows one member, as the counter [1 /
 * 1] shows. The owner is refused an unknown phone, adds one user as manager, and is refused a
 * second user over the limit. The owner then removes the first member and adds the other with the
 * default role. That member opens the store, sees orders but no product editing, and leaves, and
 * each side gets a notification.
 */
package com.elnobex.store;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.Backend;

/** The store's team: members added by phone within the plan, removed by the owner, leaving on their own. */
public class ShopTeamTest extends AppTest {

    @Test
    public void ownerAddsAndRemovesMembersAndAHandlerWorksThenLeaves() throws Exception {
        Backend.Client m = ShopTest.merchant(), a = new Backend.Client().signUp(), b = new Backend.Client().signUp();
        long id = ShopTest.product(m, "عطر فاخر", "7000");
        m.call("POST", "/api/n/shipping/reset");
        // A guest order gives the handler something to find in the orders list.
        ShopTest.order(id, "ليلى", "الجزائر", "القصبة");

        Phone p = in(m);
        p.tap("فريق العمل");
        p.type("رقم الهاتف أو اسم المستخدم", "0500000001");
        p.tap("إضافة");
        assertTrue(p.text().contains("❌ لا يوجد مستخدم بهذا الرقم أو الاسم"));
        p.type("0500000001", a.phone);
        // The role picker shows the handler role by default; it is opened by that label and
        // switched to manager.
        p.tap("معالج الطلبات");
        p.tap("مدير المتجر");
        p.tap("إضافة");
        assertTrue(p.text().contains("تمت إضافة " + a.name + " إلى الفريق"));
        p.tap("فريق العمل");
        String s = p.text();
        assertTrue(s, s.contains("[1 / 1]") && s.contains(a.phone) && s.contains("مدير المتجر"));
        p.type("رقم الهاتف أو اسم المستخدم", b.phone);
        p.tap("إضافة");
        // The limit is checked before the user is added, so the error quotes the plan's cap of 1.
        assertTrue(p.text().contains("❌ بلغت الحد الأقصى لعدد الموظفين في باقتك (1)"));
        p.tap("إزالة «" + a.name + "» من الفريق");
        p.tap("حذف");
        p.tap("فريق العمل");
        s = p.text();
        assertTrue(s, s.contains("[0 / 1]") && !s.contains(a.phone));
        p.type("رقم الهاتف أو اسم المستخدم", b.phone);
        p.tap("إضافة");
        p.tap("فريق العمل");
        s = p.text();
        // No role is chosen, so b joins as handler and the manager label is gone.
        assertTrue(s, s.contains(b.phone) && !s.contains("مدير المتجر"));

        p = ShopTest.next(p, b);
        p.tap("كل المتاجر");
        p.tap("متجر " + m.name);
        p.tap("خيارات «عطر فاخر»");
        s = p.text();
        // The options menu keeps the view entry but offers no edit or delete, which a handler
        // lacks.
        assertTrue(s, s.contains("عرض صفحة المنتج") && !s.contains("تعديل") && !s.contains("حذف المنتج"));
        p.back();
        p.tap("عرض الطلبات");
        assertTrue(p.text().contains("ليلى"));
        p.back();
        p.tap("مغادرة هذا المتجر");
        p.tap("تأكيد");
        s = p.text();
        // After leaving, b no longer sees the store's product.
        assertTrue(s, s.contains("غادرت المتجر") && !s.contains("عطر فاخر"));
        drawer(p, "الإشعارات");
        assertTrue(p.text().contains("أضافك " + m.name + " إلى فريق متجره بدور معالج الطلبات"));

        p = ShopTest.next(p, m);
        drawer(p, "الإشعارات");
        s = p.text();
        assertTrue(s, s.contains(b.name + " غادر فريق متجرك"));
    }
}
