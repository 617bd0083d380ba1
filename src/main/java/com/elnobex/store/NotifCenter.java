/*
 * Keeps the shared unread-notification count and tells registered listeners about changes on the
 * main thread. ping refreshes the count from the server and set stores it, while markRead,
 * markAllRead, delete and deleteAll send server actions. Both ping and the actions run on one
 * single-thread executor, so they reach the server in the order they were called. The class also
 * maps notification types to their colour, icon and label, formats times as relative Arabic text,
 * and groups dates into day buckets counted in Africa/Algiers days.
 */
package com.elnobex.store;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * مركز الإشعارات: عدّاد غير المقروءة ومستمعوه، أنواع الإشعارات وألوانها،
 * الوقت النسبي، وأفعال القراءة والحذف على الخادم.
 */
final class NotifCenter {

    private NotifCenter() {}

    interface Listener { void onCount(int unread); }

    /** شكل نوع الإشعار: اللون، اسم الأيقونة، ونص الشارة. */
    static final class Kind {
        final int color;
        final String icon;
        final String label;

        Kind(int color, String icon, String label) {
            this.color = color;
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * Shared fallback for null or unrecognised types; each recognised type builds a new Kind on
     * every call.
     */
    private static final Kind SYSTEM = new Kind(0xFF64748B, "ic_bell", "النظام");

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** خيط واحد يحفظ ترتيب أفعال الخادم (قراءة ثم حذف…). */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread, so queued requests do not keep the VM alive.
        Thread t = new Thread(r, "notif-net");
        t.setDaemon(true);
        return t;
    });
    /**
     * listen ignores a listener that is already registered, so each listener gets at most one
     * callback per change.
     */
    private static final ArrayList<Listener> LISTENERS = new ArrayList<>();
    private static volatile int unread;

    static void listen(Listener l) {
        if (!LISTENERS.contains(l)) LISTENERS.add(l);
    }

    static void unlisten(Listener l) { LISTENERS.remove(l); }

    static int unread() { return unread; }

    /** يحفظ العدد (لا يقل عن 0) ويبلّغ المستمعين على الخيط الرئيسي. */
    static void set(int n) {
        // Negative counts are clamped, so set(-3) stores and reports 0.
        final int v = Math.max(0, n);
        unread = v;
        Runnable tell = new Runnable() {
            @Override public void run() {
                // Loops over a copy, so a listener can call unlisten from inside onCount without
                // changing the list being iterated.
                for (Listener l : new ArrayList<>(LISTENERS)) l.onCount(v);
            }
        };
        // On the main thread listeners are called synchronously before set returns; from any other
        // thread the call is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) tell.run();
        else MAIN.post(tell);
    }

    /** عند وصول دفع: يجلب العدد من الخادم بهدوء. */
    static void ping() {
        // Returns at once when Me.in() is false.
        if (!Me.in()) return;
        NET.execute(new Runnable() {
            @Override public void run() {
                try {
                    // limit=1 keeps the reply small, since only the unread field is read. A reply
                    // without that field, or a failed request, leaves the count unchanged.
                    JSONObject j = Net.getLive("/api/n/notifications?limit=1");
                    if (j.has("unread")) set(j.optInt("unread", 0));
                } catch (Exception ignored) {}
            }
        });
    }

    /** عند الخروج: يصفّر العدد وينسى ما يخصّ الحساب السابق. */
    static void reset() {
        set(0);
        // Besides zeroing the count, reset clears per-account state held in NotificationsView,
        // SideMenu and StoreDrawer.
        NotificationsView.forget();
        SideMenu.invalidateAvatar();
        StoreDrawer.balance = -1;
    }

    static void markRead(long id) { post("/api/n/notifications/" + id + "/read"); }

    static void markAllRead() { post("/api/n/notifications/read_all"); }

    static void delete(long id) { post("/api/n/notifications/" + id + "/delete"); }

    static void deleteAll() { post("/api/n/notifications/delete_all"); }

    /** طلب يُطلق وينسى: الواجهة حدّثت نفسها محلياً. */
    private static void post(final String path) {
        NET.execute(new Runnable() {
            @Override public void run() {
                try { Net.postForm(path, new String[0][]); } catch (Exception ignored) {}
            }
        });
    }

    /** يفتح رابط الإشعار: روابطنا داخل التطبيق والبقية خارجه. */
    static void open(MainActivity a, String url) { a.openUrl(url); }

    static Kind kind(String type) {
        if (type == null) return SYSTEM;
        switch (type) {
            case "order": return new Kind(0xFF3B82F6, "ic_basket", "طلب");
            case "security": return new Kind(0xFFEF4444, "ic_shield", "أمان");
            case "account": return new Kind(0xFF8B5CF6, "ic_person", "الحساب");
            case "deposit": return new Kind(0xFF10B981, "ic_payments", "إيداع");
            case "deposit_rejected": return new Kind(0xFFEF4444, "ic_payments", "إيداع مرفوض");
            case "deposit_request": return new Kind(0xFFF59E0B, "ic_wallet", "طلب إيداع");
            case "staff_added": return new Kind(0xFF0EA5E9, "ic_person_add", "فريق العمل");
            case "staff_left": return new Kind(0xFF94A3B8, "ic_people", "فريق العمل");
            default: return SYSTEM;
        }
    }

    /** «yyyy-MM-dd HH:mm:ss» بتوقيت UTC (يُقبل T)، أو null. */
    private static Date parse(String s) {
        // Needs at least 19 characters and reads only the first 19, with 'T' turned into a space.
        // For example, "2020-01-02T03:04:05.123Z" is parsed as 2020-01-02 03:04:05 UTC, and the
        // fraction and zone suffix are ignored.
        if (s == null || s.length() < 19) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s.substring(0, 19).replace('T', ' '));
        } catch (Exception e) { return null; }
    }

    /** وقت نسبي بالعربية: «الآن»، «منذ 5 دقائق»…، أو "" لتاريخ غير مقروء. */
    static String ago(String createdAt) {
        Date d = parse(createdAt);
        if (d == null) return "";
        // Whole minutes elapsed; a time in the future clamps to 0 and shows as "now". For example,
        // 125 minutes gives h=2 and the two-hours form.
        long m = Math.max(0, (System.currentTimeMillis() - d.getTime()) / 60000);
        if (m < 1) return "الآن";
        if (m < 60) return "منذ " + unit(m, "دقيقة", "دقيقتين", "دقائق", "دقيقة");
        long h = m / 60;
        if (h < 24) return "منذ " + unit(h, "ساعة", "ساعتين", "ساعات", "ساعة");
        return "منذ " + unit(h / 24, "يوم", "يومين", "أيام", "يوم");
    }

    private static String unit(long n, String one, String two, String few, String many) {
        // 1 and 2 use their own words. Counts from 3 to 10 use the plural form and larger counts
        // use the singular form after the number, so 5 gives "5 دقائق" and 11 gives "11 دقيقة".
        return n == 1 ? one : n == 2 ? two : (n <= 10 ? n + " " + few : n + " " + many);
    }

    /** مجموعة التاريخ بأيام الجزائر: 0 اليوم، 1 أمس، 2 هذا الأسبوع، 3 أقدم. */
    static int bucket(String createdAt) {
        Date d = parse(createdAt);
        if (d == null) return 3;
        // The difference in calendar days, not in elapsed hours: 23:50 yesterday counts as 1 even
        // ten minutes later. A future date gives a negative difference and lands in bucket 0.
        long days = dayNumber(new Date()) - dayNumber(d);
        if (days <= 0) return 0;
        if (days == 1) return 1;
        return days <= 6 ? 2 : 3;
    }

    /**
     * Reads the year, month and day in Africa/Algiers, then rebuilds that date as UTC midnight.
     * Dividing by the milliseconds in a day then makes consecutive local days differ by exactly 1.
     */
    private static long dayNumber(Date d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Algiers"), Locale.US);
        c.setTime(d);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        utc.clear();
        utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis() / 86400000L;
    }

    static String bucketName(int g) {
        switch (g) {
            case 0: return "اليوم";
            case 1: return "أمس";
            case 2: return "هذا الأسبوع";
            default: return "أقدم";
        }
    }
}
