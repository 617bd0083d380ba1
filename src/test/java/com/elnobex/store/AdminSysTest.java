/*
 * System-tool tests on the admin hub. They check the ID check table, uploading a file into the
 * server's static folder and fetching it back byte for byte, and a manual database backup whose
 * time then shows on the hub.
 */
package com.elnobex.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import server.Backend;

/** The hub's system tools: ID check, static-folder upload, backup. */
public class AdminSysTest extends AppTest {
    @Test
    public void idCheckListsTablesAndLatestUsers() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        Phone p = AdminIntelTest.hub();
        p.tap("مزامنة");
        p.tap("فحص المعرفات");
        String s = p.text();
        // The table must show users as in sync, and the new account as id, name, real flag and
        // phone on consecutive lines.
        assertTrue(s, s.contains("\nusers\nمتزامن\n") && s.contains("#" + c.id + "\n" + c.name + "\nحقيقي\n" + c.phone));
    }

    @Test
    public void imageUploadedToStaticFolderIsServed() throws Exception {
        String name = "logo" + System.nanoTime() % 1000000 + ".png";
        File png = Backend.png();
        Phone p = AdminIntelTest.hub();
        p.tap("النظام");
        p.tap("صور النظام");
        // A folder that climbs out of static is refused, and the chosen file stays selected for
        // the retry with static.
        p.type("static", "../etc");
        p.type("مثال: logo.png", name);
        p.tap("اختيار ملف");
        p.pick(png);
        p.tap("رفع الملف");
        assertTrue(p.text().contains("toast: المجلد يجب أن يكون داخل static"));
        p.type("static", "static");
        p.tap("رفع الملف");
        String s = p.text();
        assertTrue(s, s.contains("toast: ✅ تم رفع الملف إلى static/" + name) && s.contains("لم يتم اختيار ملف"));
        try (InputStream in = new URL(Net.BASE + "/static/" + name).openStream()) {
            assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void backupRunReportsItsTimeOnTheHub() throws Exception {
        Phone p = AdminIntelTest.hub();
        p.tap("النظام");
        p.tap("النسخ الاحتياطي");
        p.tap("نسخ القاعدة الآن");
        p.tap("نسخ");
        String s = p.text();
        // The backup time must look like 20yy-mm-dd hh:mm:ss.
        assertTrue(s, s.contains("✅ تم النسخ: القاعدة ") && s.matches("(?s).*آخر نسخة: 20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
        p.back();
        s = p.text();
        // Splitting with -1 keeps empty ends, so a length of 3 means exactly two fresh marks on
        // the hub.
        assertTrue(s, s.contains("النظام يعمل بشكل ممتاز") && s.split("✓ حديثة", -1).length == 3);
    }
}
