/*
 * Covers deposit requests from the user's side: the wallet's top-up form with its checks, sending
 * a receipt, the pending list, and how an admin's review reaches the user. deposit() sends a
 * request through the API, and review() approves or rejects one as the super admin, found by its
 * reference among the pending requests. DepositAdminTest reuses both helpers.
 */
package com.elnobex.store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import server.Backend;

public class DepositTest extends AppTest {
    /** A deposit request sent by c with a PNG receipt. */
    static void deposit(Backend.Client c, String amount, String ref) throws Exception {
        // A multipart upload of the PNG receipt with the amount and reference.
        JSONObject r = c.upload("/api/n/deposit", "receipt", Backend.png(), "amount", amount, "transaction_number", ref);
        assertTrue(r.toString(), "success".equals(r.optString("status")));
    }

    /** Server-side review by the super admin: "approve" (with final_amount) or "reject". */
    static JSONObject review(String ref, String action, String... form) throws Exception {
        Backend.Client a = Backend.Client.admin();
        // Only pending requests are searched, so a request that was already reviewed is not found.
        JSONArray l = a.call("GET", "/api/n/admin/deposits?status=pending").getJSONArray("requests");
        for (int i = 0; i < l.length(); i++)
            if (ref.equals(l.getJSONObject(i).optString("transaction_number")))
                return a.call("POST", "/api/n/admin/deposits/" + l.getJSONObject(i).optLong("id") + "/" + action, form);
        // Fails when no pending request has this reference.
        throw new AssertionError("no pending " + ref);
    }

    @Test
    public void userSendsDepositWithReceiptAndSeesItPending() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        String ref = "TX" + c.phone;
        Phone p = in(c);
        drawer(p, "المحفظة");
        // A new account's wallet has no transactions.
        sees(p, "لا توجد عمليات");
        p.tap("شحن الرصيد");
        // refused before sending, one missing field at a time
        p.tap("إرسال الطلب للمراجعة");
        sees(p, "toast: يرجى إدخال المبلغ المحول!");
        p.type("مثال: 1000", "1500");
        p.tap("إرسال الطلب للمراجعة");
        sees(p, "toast: يرجى إدخال رقم المرجع");
        p.type("أدخل الرقم الموجود في وصل العملية", ref);
        p.tap("إرسال الطلب للمراجعة");
        sees(p, "toast: يرجى رفع صورة الوصل");
        // a file that is neither image nor PDF: the server's refusal shows and the form stays
        File txt = File.createTempFile("note", ".txt");
        Files.write(txt.toPath(), "not a receipt".getBytes());
        p.tap("اضغط لرفع الصورة أو ملف PDF");
        p.tap("الملفات");
        p.pick(txt);
        p.tap("إرسال الطلب للمراجعة");
        // The server refuses the text file and the submit button is still there, so the form was
        // kept.
        sees(p, "toast: الوصل يجب أن يكون صورة أو ملف PDF", "[إرسال الطلب للمراجعة]");
        // the receipt from the gallery
        p.tap(txt.getName());                 // the picked file, under its own name
        p.tap("المعرض");
        p.pick(Backend.png());
        p.tap("إرسال الطلب للمراجعة");
        p.waitMs(2000);
        sees(p, "تم إرسال طلبك بنجاح");
        p.tap("عرض الطلبات المعلقة");
        // The pending list formats 1500 as "1,500".
        sees(p, "1,500 دج", "المرجع: " + ref, "قيد المراجعة");
    }

    @Test
    public void reviewReachesTheUser() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        deposit(c, "700", "RJ" + c.phone);
        deposit(c, "900", "OK" + c.phone);
        Phone p = in(c);
        drawer(p, "المحفظة");
        // Pending requests are summed, 700+900 gives 1,600.
        sees(p, "طلب شحن بقيمة 1,600 دج قيد المراجعة");
        review("RJ" + c.phone, "reject");
        // Both reviews happen while the wallet screen is already open.
        review("OK" + c.phone, "approve", "final_amount", "850");
        // Tapping the pending line reloads it, and both requests are gone.
        p.tap("طلب شحن بقيمة 1,600 دج قيد المراجعة");
        sees(p, "لا توجد طلبات معلقة");
        drawer(p, "المنتجات");
        p.waitMs(1000);
        // The admin approved 850, not the 900 that was asked.
        p.tap("850 دج");
        p.waitMs(1500);
        // No transaction is still under review.
        assertFalse(sees(p, "850", "شحن رصيد").contains("قيد المراجعة"));
        drawer(p, "الإشعارات");
        // The rejection and the approval each left a notification.
        sees(p, "تم رفض طلب الشحن", "تم قبول طلب الشحن", "أُضيف 850 دج إلى رصيدك");
    }
}
