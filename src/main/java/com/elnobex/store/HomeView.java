package com.elnobex.store;

import android.widget.FrameLayout;

/**
 * حاوية الصفحة الرئيسية القديمة. لا ينشئها أحد اليوم (showHome يعرض المتجر)،
 * ويبقى منها ما تستدعيه MainActivity فقط.
 */
final class HomeView extends FrameLayout {

    HomeView(MainActivity a) {
        super(a);
    }

    /** لا طبقة داخلية تُغلق: false يترك الرجوع لـ MainActivity. */
    boolean onBack() { return false; }

    /** لا محتوى من الخادم يُعاد تحميله. */
    void refresh() {}
}
