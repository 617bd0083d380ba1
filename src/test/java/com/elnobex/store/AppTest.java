package com.elnobex.store;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Backend;

/** The app on a phone under Robolectric, against the backend stand-in started once per run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static { Backend.server(); }

    /** Starts the app and lets the splash end. */
    protected static Phone start() {
        Phone p = new Phone();
        p.waitMs(4000);
        return p;
    }

    /** Starts the app and signs in through the login screen, as the user does. */
    protected static Phone signedIn(String phone, String password) {
        Phone p = start();
        p.type(p.getString(R.string.hint_phone), phone);
        p.type(p.getString(R.string.hint_pass), password);
        p.tap(p.getString(R.string.btn_login));
        p.waitMs(1500);
        return p;
    }

    protected static Phone signedIn(Backend.Client c) { return signedIn(c.phone, c.password); }
}
