/*
 * Dialog button handler that starts the system screen for the permission chat heads need to draw
 * overlays; any failure to start it is ignored.
 */
package com.elnobex.store;

import android.content.DialogInterface;

class PermissionClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    PermissionClickListener(MainActivity a) { this.activity = a; }
    public void onClick(DialogInterface d, int w) {
                    try { activity.startActivity(ChatHeadService.permissionIntent(activity)); }
                    catch (RuntimeException e) { }
                }
}
