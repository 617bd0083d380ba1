/*
 * Runnable that switches the activity to the shop screen when run.
 */
package com.elnobex.store;

class ShowShopRunnable implements Runnable {
    final MainActivity activity;
    ShowShopRunnable(MainActivity a) { this.activity = a; }
    public void run() { activity.showShop(); }
}
