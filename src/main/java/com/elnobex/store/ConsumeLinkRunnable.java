/*
 * Runnable that asks the activity to open its pending link, if that is allowed.
 */
package com.elnobex.store;

class ConsumeLinkRunnable implements Runnable {
    final MainActivity activity;
    ConsumeLinkRunnable(MainActivity a) { this.activity = a; }
    public void run() { activity.consumeLink(); }
}
