package com.elnobex.store;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: MainActivity under Robolectric against the server at -Dstore.base (default
 * http://127.0.0.1:8080), one user command a line from standard input; the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static { if (System.getProperty("store.base") == null) System.setProperty("store.base", "http://127.0.0.1:8080"); }

    @Test
    public void run() throws Exception {
        Phone p = new Phone();
        p.waitMs(4000);     // the splash ends, as at a user's start
        System.out.println(p.text());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        System.out.print("> "); System.out.flush();
        while (p.alive() && (line = in.readLine()) != null) {
            if (line.trim().isEmpty()) continue;
            if (line.trim().equals("quit")) break;
            try { System.out.println(p.command(line)); }
            catch (Throwable e) { System.out.println("! " + e.getMessage()); }
            System.out.print("> "); System.out.flush();
        }
    }
}
