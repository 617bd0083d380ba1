/*
 * Admin hub tests, signed in as the super admin. They cover the health card with free space and
 * database size, a shared database copy, the big-file tools in the system images screen, and the
 * maintenance and export jobs. hub() opens the hub and is also used by the system-tool tests.
 * sized() makes temp files of an exact size to test the upload limit.
 */
package com.elnobex.store;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import server.Backend;

/** The admin hub: health card, data copy, big files, maintenance jobs and the export. */
public class AdminIntelTest extends AppTest {
    /** The hub, opened from the drawer by the super admin. */
    static Phone hub() {
        Phone p = asAdmin();
        drawer(p, p.getString(R.string.dr_intel));
        return p;
    }

    /** A file of this many MB for the picker. */
    static File sized(int mb, String ext) throws Exception {
        File f = File.createTempFile("big", ext);
        f.deleteOnExit();
        // setLength sizes the file without writing data. With 4, the size is 4 × 1024 × 1024 =
        // 4,194,304 bytes, computed in long so that large sizes cannot overflow an int.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(mb * 1024L * 1024L); }
        return f;
    }

    @Test
    public void hubFromDrawerShowsHealthAndSharesDataCopy() throws Exception {
        Phone p = hub();
        String s = p.text();
        // The free space must sit on its own line as a decimal number followed by GB or MB.
        assertTrue(s, s.contains("المساحة الحرة") && s.matches("(?s).*\\n\\d+\\.\\d+ (GB|MB)\\n.*")
                && s.contains("الحجم الحالي: ") && s.contains("آخر تحديث للتقرير"));
        p.tap("تنزيل نسخة من قاعدة البيانات");
        p.tap("تنزيل");
        assertTrue(p.text().contains("opened: android.intent.action.SEND"));
        // The shared copy is written to the FwdProvider folder as Shop_Backup.sql and must hold
        // the super admin as user 1.
        String sql = new String(Files.readAllBytes(new File(FwdProvider.dir(p.top()), "Shop_Backup.sql").toPath()), "UTF-8");
        assertTrue(sql, sql.contains("INSERT INTO users VALUES (1, 'المشرف العام', '" + Backend.ADMIN_PHONE + "'"));
    }

    @Test
    public void bigFileIsRenamedReplacedAndDeleted() throws Exception {
        String name = "clip" + System.nanoTime() % 1000000 + ".mp4";
        Phone p = hub();
        p.tap("النظام");
        p.tap("صور النظام");
        p.type("مثال: logo.png", name);
        p.tap("اختيار ملف");
        p.pick(sized(4, ".mp4"));
        p.tap("رفع الملف");
        p.back();
        String s = p.text();
        assertTrue(s, s.contains(name) && s.contains("4.0 MB"));

        // Rename changes only the name, and the new name must then appear on its own line.
        p.tap("اسم");
        p.type("الاسم الجديد مع اللاحقة", "new-" + name);
        p.tap("حفظ");
        s = p.text();
        assertTrue(s, s.contains("toast: تم تغيير الاسم إلى new-" + name) && s.contains("\nnew-" + name));

        p.tap("استبدال");
        // 26 MB is over the 25 MB limit and is refused. The 5 MB file is then accepted, and the
        // listed size goes from 4.0 to 5.0 MB.
        p.pick(sized(26, ".mp4"));
        assertTrue(p.text().contains("toast: الملف أكبر من 25MB"));
        p.tap("استبدال");
        p.pick(sized(5, ".mp4"));
        s = p.text();
        assertTrue(s, s.contains("toast: تم استبدال new-" + name) && s.contains("5.0 MB"));

        // The first tap opens the confirmation and the second deletes.
        p.tap("حذف");
        p.tap("حذف");
        s = p.text();
        assertTrue(s, s.contains("toast: تم حذف new-" + name) && !s.contains("\nnew-" + name));
    }

    @Test
    public void syncJobsAndExportRun() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        Phone p = hub();
        p.tap("مزامنة");
        p.tap("تحديث الأعمدة");
        assertTrue(p.text().contains("toast: ✅ تم تحديث الأعمدة"));
        p.tap("مزامنة");
        p.tap("تحديث التوفر");
        assertTrue(p.text().contains("toast: ✅ تم تحديث التوفر"));
        p.tap("تصدير لـ Google Sheets");
        // The second tap confirms the export.
        p.tap("تصدير لـ Google Sheets");
        String s = p.text();
        Matcher m = Pattern.compile("toast: ✅ تم تصدير \\d+ حساب إلى (exports/\\S+\\.csv)").matcher(s);
        assertTrue(s, m.find());
        // The toast gives a path relative to the data folder next to uploads, whose name is the
        // uploads path plus -data.
        File f = new File(Backend.server().uploads.getPath() + "-data", m.group(1));
        assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("\"" + c.phone + "\""));
    }
}
