package com.elnobex.store;

import org.junit.Test;
import server.Backend;

public class AccountProbeTest extends AppTest {
    @Test
    public void probe() throws Exception {
        Phone p = signedIn(new Backend.Client().signUp());
        p.tap("لا");
        AccountAuthTest.drawer(p, p.getString(R.string.dr_settings));
        p.tap("إعدادات التطبيق");
        android.view.View v = p.view("IBM Plex Sans Arabic");
        System.out.println("V " + v + " parent " + v.getParent());
        android.widget.Spinner sp = (android.widget.Spinner) v.getParent();
        System.out.println("mode " + sp.getClass() + " click=" + sp.performClick());
        p.settle();
        for (android.view.View r : Phone.roots()) System.out.println("ROOT " + r + " shown=" + r.isShown() + " ctx=" + r.getContext());
        System.out.println("=== AFTER\n" + p.text());
    }
}
