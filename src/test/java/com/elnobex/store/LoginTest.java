package com.elnobex.store;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.Backend;

public class LoginTest extends AppTest {
    @Test
    public void userSignsInWithPhoneAndPassword() throws Exception {
        Backend.Client c = new Backend.Client().signUp();
        Phone p = signedIn(c);
        assertTrue(p.text(), Me.in());
    }
}
