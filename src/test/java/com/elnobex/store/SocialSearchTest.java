/*
 * Tests the worker search: workers get a day-long upgrade and an available profile, then are
 * searched by service and wilaya, rated, and paged through. worker writes the upgrade straight
 * into the server's database, available posts the full profile form, and search and rate drive the
 * app. The paging tests check that the show-more button disappears when the next page is empty,
 * and that it continues the search already shown even after a filter changes.
 */
package com.elnobex.store;

import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;

import org.junit.Test;

import server.Backend;

public class SocialSearchTest extends AppTest {
    /** A user with an active upgrade who offers this service in this wilaya and is available now. */
    static Backend.Client worker(String service, String wilaya) throws Exception {
        Backend.Client w = new Backend.Client().signUp();
        // The upgrade is set directly in the server's Db under its lock, to now plus 86,400,000
        // ms, which is 24 hours.
        synchronized (Backend.server().db) { Backend.server().db.user(w.id).upgradeUntil = System.currentTimeMillis() + 86_400_000L; }
        // The profile is saved after the upgrade, with the worker marked available.
        available(w, service, wilaya, true);
        return w;
    }

    static void available(Backend.Client w, String service, String wilaya, boolean on) throws Exception {
        // Every profile field is sent, so switching availability also rewrites the name, wilaya
        // and service; "1" or "0" carries the flag.
        w.call("POST", "/api/n/profile", "name", w.name, "wilaya", wilaya, "baladiya", "", "service_type", service,
                "description", "", "is_available", on ? "1" : "0", "show_phone", "1", "share_location", "0");
    }

    static void search(Phone p, String service, String wilaya) {
        drawer(p, "بحث عن عمال");
        p.tap("اختر نوع الخدمة");
        p.tap(service);
        // A null wilaya leaves the all-wilayas choice untouched.
        if (wilaya != null) { p.tap("كل الولايات"); p.tap(wilaya); }
        p.tap("ابحث الآن");
    }

    /** Taps star n (1–5) of the rating screen and sends. */
    static void rate(Phone p, int n) {
        ((ViewGroup) p.view("★").getParent()).getChildAt(n - 1).performClick();
        // Above, star n was clicked by its position among the first ★ view's siblings, at child n
        // − 1 (5 is index 4); this tap sends that rating.
        p.tap("إرسال التقييم");
    }

    @Test
    public void searchWorkersByServiceAndWilayaThenRateOneAndSeeItOnTheProfile() throws Exception {
        Backend.Client a = new Backend.Client().signUp();
        Backend.Client w = worker("تحفيظ القرآن", "16 - الجزائر"), o = worker("تحفيظ القرآن", "31 - وهران");
        Phone p = in(a);
        search(p, "تحفيظ القرآن", "16 - الجزائر");
        // Only the wilaya-16 worker is found, with no ratings yet.
        assertFalse(sees(p, "1 نتيجة", w.name, "(0)").contains(o.name));

        p.tap("★");                                            // the card's rate button
        rate(p, 5);
        sees(p, "تم إرسال التقييم");
        // Searching again refreshes the card to a 5.0 average over one rating.
        p.tap("ابحث الآن");
        sees(p, w.name, "5.0", "(1)");

        p.tap(w.name);
        sees(p, w.name, "5.0", "(1 تقييم)", "تحفيظ القرآن", w.phone);
        p.tap("تقييم");
        rate(p, 2);                                            // rating again replaces the first one
        sees(p, w.name, "2.0", "(1 تقييم)");
        p.back();
        // Adding this gender filter leaves no matching workers.
        p.tap("👩 أنثى");
        p.tap("ابحث الآن");
        sees(p, "لم يتم العثور على نتائج");
    }

    @Test
    public void showMoreHidesWhenTheNextPageComesBackEmpty() throws Exception {
        Backend.Client a = new Backend.Client().signUp();
        Backend.Client[] ws = new Backend.Client[11];
        // Eleven available workers make the results run to two pages.
        for (int i = 0; i < ws.length; i++) ws[i] = worker("تعليم اللغات", "16 - الجزائر");
        Phone p = in(a);
        search(p, "تعليم اللغات", null);
        sees(p, "11 نتيجة", "صفحة 1 من 2", "عرض المزيد");
        // Two workers become unavailable after the first page was fetched, and the second page
        // then comes back empty.
        available(ws[0], "تعليم اللغات", "16 - الجزائر", false);
        available(ws[1], "تعليم اللغات", "16 - الجزائر", false);
        p.tap("عرض المزيد");
        // The empty next page hides the button.
        assertFalse(p.text().contains("عرض المزيد"));
    }

    @Test
    public void showMoreContinuesTheSearchShownWhenAFilterChanged() throws Exception {
        Backend.Client a = new Backend.Client().signUp();
        for (int i = 0; i < 11; i++) worker("تدريب رياضي", "16 - الجزائر");
        Phone p = in(a);
        search(p, "تدريب رياضي", null);
        sees(p, "11 نتيجة", "صفحة 1 من 2");
        p.tap("كل الولايات");
        p.tap("31 - وهران");                                   // not searched yet
        p.tap("عرض المزيد");
        // The count and page follow the search already shown, not the unsearched wilaya 31.
        sees(p, "11 نتيجة", "صفحة 2 من 2");
    }
}
