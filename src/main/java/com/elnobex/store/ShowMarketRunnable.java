/*
 * Runnable that opens the market screen on the activity when run.
 */
package com.elnobex.store;

class ShowMarketRunnable implements Runnable {
    final MainActivity activity;
    ShowMarketRunnable(MainActivity a) { this.activity = a; }
    public void run() { activity.showMarket(); }
}
