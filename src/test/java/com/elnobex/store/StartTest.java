package com.elnobex.store;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashEndsInTheLoginScreen() {
        Phone p = new Phone();
        p.waitMs(4000);
        String s = p.text();
        assertTrue(s, s.contains("تسجيل الدخول"));
        assertTrue(s, p.top().getWindow().getDecorView().findViewById(android.R.id.content) != null);
    }
}
