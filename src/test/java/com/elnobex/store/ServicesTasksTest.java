/*
 * Exercises the service task market end to end: posting tasks, the wilaya filter and radar alerts,
 * offers, counter offers, acceptance with identity reveal, leaving, rejection, and deep links.
 * Backend clients set up owners and rival providers and post tasks or offers directly through the
 * API. The app, signed in as one provider, is then checked on screen, while room() and inMarket()
 * read the server's view to confirm what another user sees. title() gives each task a distinct
 * title, so tests can find their own task among tasks left by other tests on the same backend.
 */
package com.elnobex.store;

import static com.elnobex.store.ServicesTest.provider;
import static com.elnobex.store.ServicesTest.services;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import server.Backend;

/** Services: the task market, the radar, my tasks, offers and the negotiation room. */
public class ServicesTasksTest extends AppTest {
    /**
     * Counter appended to titles so two titles made in the same nanosecond window still differ.
     */
    private static int n;

    /** Posts a task as owner and returns its id. */
    static long task(Backend.Client owner, String title, boolean anonymous, String budget) throws Exception {
        // An empty anonymous value posts the task under the owner's name; "1" hides the owner.
        owner.call("POST", "/api/n/services/task", "title", title, "description", "تفاصيل " + title,
                "institution", "البلدية", "budget", budget, "anonymous", anonymous ? "1" : "");
        JSONArray t = owner.call("GET", "/api/n/services/my_tasks").optJSONArray("tasks");
        // Relies on index 0 of my_tasks being the task just posted.
        return t.getJSONObject(0).getLong("id");
    }

    /**
     * The nanosecond time keeps only five digits; for example, a time ending in 12345 while n goes
     * from 2 to 3 gives the number part "12345-3".
     */
    static String title() { return "طلب " + System.nanoTime() % 100000 + "-" + ++n; }

    static JSONObject room(Backend.Client c, long id) throws Exception { return c.call("GET", "/api/n/services/task/" + id); }

    /** The task titled title in c's market. */
    static JSONObject inMarket(Backend.Client c, String title) throws Exception {
        JSONArray m = c.call("GET", "/api/n/services/market").getJSONArray("tasks");
        // Matches the title exactly and returns null when the task is not visible to c.
        for (int i = 0; i < m.length(); i++) if (m.getJSONObject(i).optString("title").equals(title)) return m.getJSONObject(i);
        return null;
    }

    /**
     * The tests pass to as 0 when a provider makes the first offer, and the partner's id when the
     * owner replies in a thread.
     */
    static void say(Backend.Client c, long task, long to, String price, String text) throws Exception {
        c.call("POST", "/api/n/services/task/" + task + "/comment", "comment_text", text, "asked_price", price,
                "target_receiver", String.valueOf(to));
    }

    @Test
    public void providerSeesMarketOfWilayaAndAllAndSetsRadar() throws Exception {
        // near and me keep the sign-up wilaya; far moves to another wilaya so its task shows only
        // under all wilayas.
        Backend.Client near = provider(null), far = provider("31 - وهران"), me = provider(null);
        String t1 = title(), t2 = title(), t3 = title(), t4 = title();
        task(near, t1, false, "3000");
        task(far, t2, true, "");
        Phone p = services(me);
        String s = p.text();
        // The default filter is the provider's own wilaya, so far's task t2 is absent and the
        // radar is limited to that wilaya.
        assertTrue(s, s.contains("[ولايتي (16 - الجزائر)]") && s.contains(t1) && s.contains("[" + near.name + "]")
                && s.contains("3000 دج") && !s.contains(t2) && s.contains("ستصلك تنبيهات بطلبات ولايتك فقط"));
        p.tapNear(t1, "اتصال");                         // a named owner
        assertTrue(p.text().contains("opened: android.intent.action.DIAL tel:" + near.phone));

        p.tap("كل الولايات");
        s = p.text();
        // t2 was posted anonymously, so far's name must not appear, and an empty budget reads as
        // negotiable.
        assertTrue(s, s.contains(t1) && s.contains(t2) && s.contains("31 - وهران") && s.contains("صاحب الطلب مخفي")
                && !s.contains(far.name) && s.contains("قابل للتفاوض"));

        p.tap("الكل");                                  // radar: every wilaya
        assertTrue(p.text().contains("toast: ستصلك تنبيهات بكل الطلبات الجديدة"));
        // t3 is posted while the radar covers all wilayas and t4 after it is stopped, so only t3
        // must reach the notification list.
        task(far, t3, false, "");
        p.tap("إيقاف");
        assertTrue(p.text().contains("toast: لن تصلك تنبيهات بالطلبات الجديدة"));
        task(far, t4, false, "");
        p.back();
        drawer(p, p.getString(R.string.dr_notifs));
        s = p.text();
        assertTrue(s, s.contains("طلب خدمة جديد في 31 - وهران") && s.contains(t3) && !s.contains(t4));

        drawer(p, p.getString(R.string.dr_services));   // the mode is kept
        assertTrue(p.text().contains("لن تصلك تنبيهات بالطلبات الجديدة"));
    }

    @Test
    public void userPostsAnonymousTaskDeletesItThenPostsOneWithTheName() throws Exception {
        Backend.Client me = provider(null), other = provider(null);
        String t = title();
        Phone p = services(me);
        p.tap("طلباتي");
        assertTrue(p.text().contains("لم تنشر أي طلب بعد"));
        p.tap("جديد");
        p.tap("نشر الطلب");
        assertTrue(p.text().contains("toast: يرجى ملء الحقول المطلوبة"));
        p.type("مثال: استخراج وثيقة من البلدية", t);
        p.type("الجهة / المؤسسة (اختياري)", "الضرائب");
        p.type("اشرح طلبك بالتفصيل…", "أحتاج شهادة عدم الخضوع للضريبة");
        // The budget field has the hint 0; typing into it updates the budget line live.
        p.type("0", "2500");
        assertTrue(p.text().contains("الميزانية: 2500 دج"));
        p.tap("نشر الطلب");                              // anonymous is on by default
        String s = p.text();
        assertTrue(s, s.contains("toast: ✅ تم نشر طلبك") && s.contains(t) && s.contains("مفتوح")
                && s.contains("الضرائب") && s.contains("16 - الجزائر") && s.contains("2500 دج") && s.contains("0 عرض"));

        JSONObject seen = inMarket(other, t);
        assertTrue(seen.optBoolean("anonymous"));
        // The market as another user sees it must hide the owner's name, phone and id.
        assertFalse(seen.toString(), seen.toString().contains(me.name) || seen.toString().contains(me.phone)
                || seen.optLong("owner_id") == me.id);

        p.tapNear(t, "حذف الطلب");
        p.tap("تأكيد");
        s = p.text();
        assertTrue(s, s.contains("toast: ✅ تم حذف الطلب") && !s.contains(t) && s.contains("لم تنشر أي طلب بعد"));
        assertFalse(other.call("GET", "/api/n/services/market").toString().contains(t));

        p.tap("جديد");
        p.type("مثال: استخراج وثيقة من البلدية", t);
        p.type("اشرح طلبك بالتفصيل…", "بطاقة رمادية");
        // Tapping the switch turns anonymity off, so this post carries the owner's name.
        p.tap("النشر دون إظهار هويتي");                  // the switch: off
        p.tap("نشر الطلب");
        JSONObject named = inMarket(other, t);
        assertFalse(named.optBoolean("anonymous"));
        assertEquals(me.name, named.optString("owner_name"));
    }

    @Test
    public void providerOffersOnAnonymousTaskAndSeesOwnerOnceAccepted() throws Exception {
        Backend.Client owner = provider(null), me = provider(null);
        String t = title();
        long id = task(owner, t, true, "");
        Phone p = services(me);
        p.tapNear(t, "دخول الغرفة");
        String s = p.text();
        // The room shows the offer form only until this provider has sent an offer.
        assertTrue(s, s.contains("غرفة الطلب") && s.contains("تفاصيل " + t) && s.contains("قدّم عرضك"));
        p.type("0", "1500");
        p.type("اشرح كيف ستنجز الطلب وفي كم من الوقت…", "أنجزه في يومين");
        p.tap("إرسال العرض");
        s = p.text();
        assertTrue(s, s.contains("toast: ✅ تم الإرسال") && s.contains("الهوية مخفية حتى القبول") && s.contains("1500 دج")
                && s.contains("أنجزه في يومين") && !s.contains("قدّم عرضك"));

        // Thread 0 on the owner's side is this provider's, and its partner_id addresses the
        // counter offer.
        JSONObject th = room(owner, id).getJSONArray("threads").getJSONObject(0);
        say(owner, id, th.getLong("partner_id"), "1200", "هل تقبل 1200؟");     // the owner counters
        p.back();
        p.tap("عروضي");
        assertTrue(p.text().contains("⏳ بانتظار الرد") && p.text().contains("1500 دج · عرضي"));
        p.tap("عرض الطلب");
        s = p.text();
        assertTrue(s, s.contains("1200 دج") && s.contains("هل تقبل 1200؟") && !s.contains(owner.name));
        p.tap("الرد على العرض");
        // The reply field comes prefilled with the owner's latest price.
        assertTrue(p.text().contains("<0: 1200>"));
        p.type("اكتب ردك…", "موافق على 1200");
        p.tap("إرسال");
        assertTrue(p.text().contains("موافق على 1200"));

        th = room(owner, id).getJSONArray("threads").getJSONObject(0);
        owner.call("POST", "/api/n/services/offer/" + th.getLong("last_offer_id") + "/accept");
        p.waitMs(8500);                                 // the room's poll
        s = p.text();
        // Once the owner accepts, the room reveals the owner's name and marks the offer accepted.
        assertTrue(s, s.contains(owner.name) && s.contains("تم كشف الهوية") && s.contains("مقبول"));
        p.tap("اتصال");
        assertTrue(p.text().contains("opened: android.intent.action.DIAL tel:" + owner.phone));
        p.tap("مراسلة");
        assertTrue(p.text(), p.text().contains("[" + owner.name + "]") && p.text().contains("اكتب رسالتك"));
        p.back();
        p.back();
        assertTrue(p.text(), p.text().contains("✅ مقبول"));
    }

    @Test
    public void ownerCountersThenAcceptsAndSeesProvider() throws Exception {
        Backend.Client me = provider(null), pro = provider(null), rival = provider(null);
        String t = title();
        long id = task(me, t, true, "2000");
        // Both providers offer before the app opens, so the owner sees two offers.
        say(pro, id, 0, "2200", "عرضي 2200");
        say(rival, id, 0, "2600", "عرض المنافس");
        Phone p = services(me);
        p.tap("طلباتي");
        assertTrue(p.text().contains("2 عرض"));
        p.tapNear(t, "إدارة");
        p.tapNear("عرض المنافس", "رفض العرض");
        p.tap("تأكيد");
        // A rejected provider's room has no thread left.
        assertEquals(0, room(rival, id).getJSONArray("threads").length());
        String s = p.text();
        assertTrue(s, s.contains("العروض المستلمة (1)") && s.contains("مقدّم خدمة") && s.contains("2200 دج")
                && !s.contains(pro.name) && !s.contains("عرض المنافس"));
        // The owner's reply form is prefilled with the provider's price, which is then replaced by
        // 1800.
        p.tap("رد");
        assertTrue(p.text().contains("<0: 2200>"));
        p.type("0", "1800");
        p.type("اكتب ردك…", "أقترح 1800");
        p.tap("إرسال");
        assertTrue(p.text().contains("1800 دج"));
        p.tap("قبول");
        p.tap("قبول");                                  // confirm
        s = p.text();
        // Acceptance reveals the provider's real name, which provider() registered with the
        // الحقيقي prefix.
        assertTrue(s, s.contains("toast: ✅ تم") && s.contains("الحقيقي " + pro.name) && s.contains("تم كشف الهوية"));
        p.tap("اتصال");
        assertTrue(p.text().contains("opened: android.intent.action.DIAL tel:" + pro.phone));
        p.tap("مراسلة");
        assertTrue(p.text(), p.text().contains("[الحقيقي " + pro.name + "]") && p.text().contains("اكتب رسالتك"));
        p.back();
        assertTrue(p.text().contains("غرفة الطلب"));

        // The provider's side now shows the owner's name, phone and id.
        JSONObject th = room(pro, id).getJSONArray("threads").getJSONObject(0);   // the provider's side
        assertTrue(th.optBoolean("accepted"));
        assertEquals(me.name, th.optString("name"));
        assertEquals(me.phone, th.optString("phone"));
        assertEquals(me.id, th.optLong("partner_id"));

        // Cancelling the agreement removes the provider's thread and reopens the task.
        p.tap("إلغاء الاتفاق");
        p.tap("تأكيد");
        assertEquals(0, room(pro, id).getJSONArray("threads").length());
        assertEquals("open", room(pro, id).getJSONObject("task").optString("status"));
    }

    @Test
    public void acceptedTaskLeavesMarketAndRejectedProviderCannotOfferAgain() throws Exception {
        Backend.Client owner = provider(null), rival = provider(null), me = provider(null);
        String t = title();
        long id = task(owner, t, false, "");
        say(rival, id, 0, "900", "عرض المنافس");
        say(me, id, 0, "1000", "عرضي");
        Phone p = services(me);
        p.tap("عروضي");
        p.tap("عرض الطلب");
        // Leaving closes this provider's thread, so the offer and the offer form are both gone
        // from the room.
        p.tap("خروج");                                  // the provider leaves the room
        p.tap("تأكيد");
        String s = p.text();
        assertTrue(s, s.contains(t) && !s.contains("عرضي") && !s.contains("قدّم عرضك"));
        p.back();
        p.tap("عروضي");
        assertTrue(p.text(), p.text().contains("مغلق"));

        JSONObject th = room(owner, id).getJSONArray("threads").getJSONObject(0);
        // Only the rival's thread remains after this provider left.
        assertEquals(1, room(owner, id).getJSONArray("threads").length());
        // Accepting the rival's offer takes the task out of the market.
        owner.call("POST", "/api/n/services/offer/" + th.getLong("last_offer_id") + "/accept");
        p.tap("السوق");
        assertFalse(p.text().contains(t));
        owner.call("POST", "/api/n/services/offer/" + th.getLong("last_id") + "/reject");   // the deal is cancelled
        // Switching to another tab and back reloads the market, which then lists the reopened
        // task.
        p.tap("طلباتي");
        p.tap("السوق");
        assertTrue(p.text().contains(t));
    }

    @Test
    public void linksOpenTaskRoomAndMyOffers() throws Exception {
        Backend.Client owner = provider(null), me = provider(null);
        String t = title();
        long id = task(owner, t, true, "");
        say(me, id, 0, "700", "عرض عبر الرابط");
        Phone p = services(me);
        // The app leaves the services screen first, so each link below has to open its screen
        // itself.
        p.back();
        // The task link opens the room of that task with the provider's earlier offer in it.
        p.view(Uri.parse(Net.BASE + "/task/" + id));
        String s = p.text();
        assertTrue(s, s.contains("غرفة الطلب") && s.contains("تفاصيل " + t) && s.contains("عرض عبر الرابط"));
        p.view(Uri.parse(Net.BASE + "/custom-services/my-offers"));
        s = p.text();
        // The my-offers link opens the offers tab, not the market, whose radar section must be
        // absent.
        assertTrue(s, s.contains("عروضي") && s.contains(t) && s.contains("⏳ بانتظار الرد") && !s.contains("رادار المهام"));
    }
}
