/*
 * Checks that after the splash screen a fresh app lands on the login screen.
 */
package com.elnobex.store;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void splashEndsInTheLoginScreen() {
        String s = start().text();
        assertTrue(s, s.contains("تسجيل الدخول"));
    }
}
