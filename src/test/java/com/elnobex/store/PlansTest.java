package com.elnobex.store;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import server.Backend;

public class PlansTest extends AppTest {
    @Test
    public void userBuysThePlanTheBalanceCovers() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        DepositTest.deposit(c, "1500", "PL" + c.phone);
        DepositTest.review("PL" + c.phone, "approve", "final_amount", "1500");
        Phone p = in(c);
        drawer(p, "الباقات");
        p.waitMs(1000);
        String s = sees(p, "الباقة الأساسية", "الباقة الذهبية", "الباقة الماسية", "صالحة لمدة 30 يوم", "حتى 20 منتج");
        // only the 1,000 plan is within a 1,500 balance; the others show a label that does nothing
        assertEquals(s, 1, s.split("\\[اشترك الآن\\]", -1).length - 1);
        assertEquals(s, 2, s.split("رصيدك غير كافٍ", -1).length - 1);
        p.tap("رصيدك غير كافٍ");
        assertEquals(0, p.text().split("سيُخصم سعر الباقة", -1).length - 1);
        p.tap("اشترك الآن");
        sees(p, "سيُخصم سعر الباقة من رصيد محفظتك");
        p.tap("اشترك الآن");
        p.waitMs(1500);
        sees(p, "toast: تم تفعيل الباقة الأساسية لمدة 30 يوم", "محفظتي", "500", "اشتراك الباقة الأساسية");
        // back on the plans screen as it was: buying again is refused by the server
        p.back();
        p.tap("اشترك الآن");
        p.tap("اشترك الآن");
        sees(p, "toast: ❌ رصيدك غير كافٍ لهذه الباقة");
        // the shop shows the plan
        drawer(p, "المنتجات");
        p.waitMs(1000);
        sees(p, "الباقة الأساسية", "500 دج");
    }
}
