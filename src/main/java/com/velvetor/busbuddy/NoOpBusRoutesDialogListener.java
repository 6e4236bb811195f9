/*
 * Dialog button handler that takes no action on click; it only keeps a reference to the owning
 * routes activity.
 */
package com.velvetor.busbuddy;

import android.content.DialogInterface;

class NoOpBusRoutesDialogListener implements DialogInterface.OnClickListener {
    final ShowBusRoutes activity;
    NoOpBusRoutesDialogListener(final ShowBusRoutes activity) { this.activity = activity;}
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
