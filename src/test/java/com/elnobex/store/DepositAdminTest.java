package com.elnobex.store;

import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import server.Backend;

public class DepositAdminTest extends AppTest {
    /** The super admin's app on the deposit queue, reached from the deposit_request notification. */
    static Phone queue() {
        Phone p = signedIn(Backend.ADMIN_PHONE, Backend.ADMIN_PASSWORD);
        p.type(p.getString(R.string.hint_admin_key), Backend.ADMIN_KEY);
        p.tap(p.getString(R.string.btn_login));
        p.waitMs(1500);
        if (p.text().contains("حفظ معلومات تسجيل الدخول")) p.tap("لا");
        p.tap(p.getString(R.string.dr_open));
        p.tap("الإشعارات");
        p.tap("طلب إيداع جديد");
        p.waitMs(1000);
        return p;
    }

    /** The first image showing the receipt Backend.png() (a plain blue square). */
    static ImageView receipt(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getPixel(1, 1) == 0xFF3366CC) return (ImageView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView f = receipt(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void adminApprovesWithEditedAmount() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        DepositTest.deposit(c, "2345", "AP" + c.phone);
        Phone p = queue();
        p.type("ابحث بالاسم أو الهاتف أو المرجع", c.phone);
        DepositTest.see(p, "AP" + c.phone, "2,345 دج", c.name);
        ImageView r = receipt(p.windows().get(p.windows().size() - 1));
        assertNotNull("receipt thumbnail", r);
        r.performClick();
        p.settle();
        assertNotNull("receipt lightbox", receipt(p.windows().get(p.windows().size() - 1)));
        p.back();
        p.type("2345", "2000");
        DepositTest.see(p, "الرصيد بعد الشحن: 2,000 دج  •  تم تعديل المبلغ");
        p.tap("تأكيد الشحن");
        DepositTest.see(p, "toast: تم شحن 2,000 دج لحساب " + c.name);
        p.tap("مقبولة");
        DepositTest.see(p, "تم الشحن  +2,000 دج", "0 دج  ←  2,000 دج", "المسؤول: المشرف العام");
    }

    @Test
    public void approvedReferenceIsFlaggedAndTheHistoryKeepsIt() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), b = new Backend.Client().signUp();
        String ref = "DUP-" + a.phone;
        DepositTest.deposit(a, "1111", ref);
        DepositTest.deposit(b, "2222", ref.replace("-", " "));
        Phone p = queue();
        p.type("ابحث بالاسم أو الهاتف أو المرجع", b.phone);
        // the same reference approved meanwhile: approving b's now needs a confirmation
        DepositTest.review(ref, "approve", "final_amount", "1111");
        p.tap("تأكيد الشحن");
        DepositTest.see(p, "toast: هذا المرجع مقبول مسبقاً في الطلب #",
                "⚠ مرجع مكرر — هذا المرجع مقبول مسبقاً في الطلب #", a.name + " (مستخدم آخر)");
        p.tap("تأكيد الشحن");
        p.tap("قبول رغم التكرار");
        DepositTest.see(p, "toast: تم شحن 2,222 دج لحساب " + b.name);
        // the super admin's financial record
        p.tap("السجل المالي");
        p.waitMs(1000);
        p.tap("التصفية والبحث");
        p.type("اسم المستخدم أو الهاتف أو المرجع", b.phone);
        DepositTest.see(p, "مرجع مكرر وقد قُبل! سبق قبوله في الطلب #", "(قبله: المشرف العام)", "0 ← 2,222", "+2,222 دج");
    }
}
