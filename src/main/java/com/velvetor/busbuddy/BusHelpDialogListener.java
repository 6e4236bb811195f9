/*
 * Dialog button handler that, whichever button is pressed, sets the "bus-help" preference to true
 * through the shared data model.
 */
package com.velvetor.busbuddy;

import android.content.DialogInterface;

class BusHelpDialogListener implements DialogInterface.OnClickListener {
    final ShowBusRoutes activity;
    BusHelpDialogListener(final ShowBusRoutes activity) { this.activity = activity;}
    @Override
    public void onClick(DialogInterface dialog, int which) {
        DataModel.getInstance().setPreference("bus-help", true);

    }
}
