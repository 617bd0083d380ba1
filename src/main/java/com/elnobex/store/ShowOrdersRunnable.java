/*
 * Runnable that holds an offer id and its title, and opens that offer's orders screen on the
 * activity when it is run.
 */
package com.elnobex.store;

class ShowOrdersRunnable implements Runnable {
    final MainActivity activity;
    private final long offerId;
    private final String offerTitle;
    ShowOrdersRunnable(MainActivity a, long offerId, String offerTitle) { this.activity = a; this.offerId = offerId; this.offerTitle = offerTitle; }
    public void run() { activity.showOrders(offerId, offerTitle); }
}
