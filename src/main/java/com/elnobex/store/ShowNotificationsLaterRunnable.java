/*
 * Runnable that opens the notifications screen on the activity when it is run.
 */
package com.elnobex.store;

class ShowNotificationsLaterRunnable implements Runnable {
    final MainActivity activity;
    ShowNotificationsLaterRunnable(MainActivity a) { this.activity = a; }
    public void run() { activity.showNotifications(); }
}
