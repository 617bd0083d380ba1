package com.elnobex.store;

import android.graphics.Bitmap;
import android.widget.ImageView;

import org.json.JSONObject;

/** صورة المستخدم الحالي في الدرج: تُجلب مرّة من الملف الشخصي وتُحفظ لكل حساب. */
final class SideMenu {

    private SideMenu() {}

    /** رابط الصورة المحفوظ وصاحبه. */
    private static String avatar;
    private static long avatarOf;

    /**
     * يعرض صورة المستخدم مستديرة في iv، وأيقونة شخص بلون color وحجم size (dp)
     * ريثما تصل أو إن لم توجد.
     */
    static void bindAvatar(final MainActivity a, final ImageView iv, int color, int size) {
        iv.setScaleType(ImageView.ScaleType.CENTER);
        iv.setImageDrawable(Icons.get(a, "ic_person", color, size));
        iv.setBackground(UI.oval(0xFFFFFFFF));
        Img.circle(iv);
        if (!Me.in()) return;
        final long uid = Me.id;
        if (avatar != null && avatarOf == uid) { show(a, iv, avatar); return; }
        Bg.go(a, new Bg.Job<String>() {
            @Override public String run() throws Exception {
                Net.QUIET.set(Boolean.TRUE);
                try {
                    JSONObject p = Net.get("/api/n/profile").optJSONObject("profile");
                    return p == null ? "" : p.optString("image", "");
                } finally { Net.QUIET.remove(); }
            }
        }, new Bg.Ok<String>() {
            @Override public void ok(String url) {
                // الحساب تغيّر أثناء الجلب
                if (Me.id != uid) return;
                avatar = url;
                avatarOf = uid;
                show(a, iv, url);
            }
        }, new Bg.Fail() { @Override public void fail(String m) {} });
    }

    private static void show(MainActivity a, final ImageView iv, String url) {
        if (url.length() == 0) return;
        Img.load(a, iv, url, 200, new Img.ThumbDone() {
            @Override public void done(Bitmap b) { iv.setScaleType(ImageView.ScaleType.CENTER_CROP); }
        });
    }

    /** بعد تغيير الصورة أو الخروج: الربط التالي يجلبها من جديد. */
    static void invalidateAvatar() {
        avatar = null;
        avatarOf = 0;
    }
}
