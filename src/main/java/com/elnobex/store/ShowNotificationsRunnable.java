/*
 * Runnable that switches the activity to the notifications screen when it is run.
 */
package com.elnobex.store;

class ShowNotificationsRunnable implements Runnable {
    final MainActivity activity;
    ShowNotificationsRunnable(MainActivity a) { this.activity = a; }
    public void run() { activity.showNotifications(); }
}
