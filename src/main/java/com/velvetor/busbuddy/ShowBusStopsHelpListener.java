/*
 * Dialog button listener that stores the "stop-help" preference as true through DataModel whenever
 * one of its dialog's buttons is clicked.
 */
package com.velvetor.busbuddy;

import android.content.DialogInterface;

class ShowBusStopsHelpListener implements android.content.DialogInterface.OnClickListener{

	final ShowBusStops activity;

	ShowBusStopsHelpListener(final ShowBusStops activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		DataModel.getInstance().setPreference("stop-help", true);
	}

}
