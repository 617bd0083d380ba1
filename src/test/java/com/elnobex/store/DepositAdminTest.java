/*
 * Drives the super admin's deposit queue: finding a request by phone, opening its receipt,
 * approving it with an edited amount or despite a duplicate reference, and reading the financial
 * record. queue() signs in as admin and opens the queue from the deposit notification. receipt()
 * finds the receipt image in the front window by its blue pixel color, because the views carry no
 * ids. Requests are created through DepositTest.deposit, and the duplicate case approves one
 * request server-side while the app's screen is open.
 */
package com.elnobex.store;

import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import server.Backend;

public class DepositAdminTest extends AppTest {
    /** The super admin's app on the deposit queue, reached from the deposit_request notification. */
    static Phone queue() {
        // The queue is reached through the notification the deposit request created.
        Phone p = asAdmin();
        drawer(p, "الإشعارات");
        p.tap("طلب إيداع جديد");
        p.waitMs(1000);
        return p;
    }

    /** The first image of the front window showing the receipt Backend.png() (a plain blue square). */
    static ImageView receipt(Phone p) { return receipt(p.windows().get(p.windows().size() - 1)); }

    /** Blue also after the app's JPEG re-encoding of an upload. */
    private static ImageView receipt(View v) {
        // Hidden views and their children are skipped, so a closed lightbox is not found.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            // The pixel at (1,1) is read, one step inside the edge.
            int c = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getPixel(1, 1);
            // Accepts a pixel whose red, green and blue differences from 0x33, 0x66, 0xCC add up
            // to less than 30. For example 0x35, 0x64, 0xD0 gives 2+2+4=8 and matches.
            if (Math.abs(Color.red(c) - 0x33) + Math.abs(Color.green(c) - 0x66) + Math.abs(Color.blue(c) - 0xCC) < 30) return (ImageView) v;
        }
        // Searches depth first and returns the first match.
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
        sees(p, "AP" + c.phone, "2,345 دج", c.name);
        ImageView r = receipt(p);
        assertNotNull("receipt thumbnail", r);
        r.performClick();
        p.settle();
        // The image is now found in the new front window, which is the lightbox.
        assertNotNull("receipt lightbox", receipt(p));
        p.back();
        // The amount field is found by the amount it shows, 2345.
        p.type("2345", "2000");
        sees(p, "الرصيد بعد الشحن: 2,000 دج  •  تم تعديل المبلغ");
        p.tap("تأكيد الشحن");
        sees(p, "toast: تم شحن 2,000 دج لحساب " + c.name);
        p.tap("مقبولة");
        // The accepted tab shows the credited amount, the balance before and after, and the admin
        // who approved.
        sees(p, "تم الشحن  +2,000 دج", "0 دج  ←  2,000 دج", "المسؤول: المشرف العام");
    }

    @Test
    public void approvedReferenceIsFlaggedAndTheHistoryKeepsIt() throws Exception {
        Backend.Client a = new Backend.Client().signUp(), b = new Backend.Client().signUp();
        String ref = "DUP-" + a.phone;
        DepositTest.deposit(a, "1111", ref);
        // b's reference has a space for the dash, yet it is still flagged as the same reference as
        // a's.
        DepositTest.deposit(b, "2222", ref.replace("-", " "));
        Phone p = queue();
        p.type("ابحث بالاسم أو الهاتف أو المرجع", b.phone);
        // the same reference approved meanwhile: approving b's now needs a confirmation
        DepositTest.review(ref, "approve", "final_amount", "1111");
        // The app's view is stale, so the first tap only gets the duplicate warning.
        p.tap("تأكيد الشحن");
        sees(p, "toast: هذا المرجع مقبول مسبقاً في الطلب #",
                "⚠ مرجع مكرر — هذا المرجع مقبول مسبقاً في الطلب #", a.name + " (مستخدم آخر)");
        p.tap("تأكيد الشحن");
        // The second tap asks to confirm, and this accepts despite the duplicate.
        p.tap("قبول رغم التكرار");
        sees(p, "toast: تم شحن 2,222 دج لحساب " + b.name);
        // the super admin's financial record
        p.tap("السجل المالي");
        p.waitMs(1000);
        p.tap("التصفية والبحث");
        p.type("اسم المستخدم أو الهاتف أو المرجع", b.phone);
        // The financial record keeps the duplicate flag along with who approved the reference
        // first.
        sees(p, "مرجع مكرر وقد قُبل! سبق قبوله في الطلب #", "(قبله: المشرف العام)", "0 ← 2,222", "+2,222 دج");
    }
}
