/*
 * Runs a caller's job on a shared pool of four threads, turns any exception into a message string,
 * and posts either the result or that message back to the activity's UI thread. A Msg keeps its
 * own text, while IOException and other failures map to string resources.
 */
package com.elnobex.store;

import android.app.Activity;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs blocking work off the UI thread, then delivers the result
 * back to the activity. Uses a small fixed thread pool.
 */
public final class Bg {

    public interface Job<T> { T run() throws Exception; }
    public interface Ok<T> { void ok(T result); }
    public interface Fail { void fail(String message); }

    /** Carries a user-facing message in an exception. */
    public static class Msg extends Exception {
        public Msg(String message) { super(message); }
    }

    /**
     * Shared by every call, so at most four jobs run at once and the rest queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);

    private Bg() {}

    public static <T> void go(final Activity activity,
                              final Job<T> job,
                              final Ok<T> ok,
                              final Fail fail) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                String error = null;
                try {
                    result = job.run();
                } catch (Msg m) {
                    // Caught before IOException and Exception so its own text reaches the user.
                    error = m.getMessage();
                } catch (IOException e) {
                    error = activity.getString(R.string.err_net);
                } catch (Exception e) {
                    error = activity.getString(R.string.err_generic);
                }
                // Copies into finals because the reassigned locals can't be captured by the inner
                // Runnable.
                final T fResult = result;
                final String fError = error;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the outcome once the activity is finishing, so neither callback
                        // runs.
                        if (activity.isFinishing()) return;
                        // A null error means success, so ok can still receive a null result.
                        if (fError != null) fail.fail(fError);
                        else ok.ok(fResult);
                    }
                });
            }
        });
    }
}
