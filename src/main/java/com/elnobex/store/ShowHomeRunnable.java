/*
 * Runnable that switches the activity to its home screen when run.
 */
package com.elnobex.store;

class ShowHomeRunnable implements Runnable {
    final MainActivity activity;
    ShowHomeRunnable(MainActivity a) { this.activity = a; }
    public void run() { activity.showHome(); }
}
