/*
 * Dialog button listener holding a ShowBusStops activity; its click handler does nothing, leaving
 * the dialog's default closing behaviour.
 */
package com.velvetor.busbuddy;

import android.content.DialogInterface;

class ShowBusStopsDismissListener implements android.content.DialogInterface.OnClickListener{

	final ShowBusStops activity;
	
	ShowBusStopsDismissListener(final ShowBusStops activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}

}
