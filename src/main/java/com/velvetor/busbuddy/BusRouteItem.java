package com.velvetor.busbuddy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

public class BusRouteItem extends Activity {

	public String x = "Empty ";
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x += "onCreate ";
	}
	
	protected void onStart() {
		super.onStart();
		x += "onStart";
		// onStart runs each time the screen becomes visible, so the layout and name are rebuilt
		// then.
		setContentView(R.layout.busrouteview);
		TextView busName = (TextView) findViewById(R.id.busName);

		// get the index of the bus selected
		Intent intent = getIntent();
		// If the extra is missing, index 1 is used.
		int index = intent.getIntExtra("busIndex",1);
		
		BusRoutes route = DataModel.getInstance().getRoutes().get(index);
		String busKey = route.getRouteNumber()+"-"+route.getRouteName();
		List<String> thisTrip = DataModel.getInstance().getTripForBusForDate(busKey, route,Utility.today());
		
		// This shows the first stop of today's first trip; a route with no trips today shows none.
		if (thisTrip.isEmpty()) return;
		busName.setText(DataModel.getInstance().getStopsForRoute(thisTrip.get(0))[0]);
	}
	protected void onStop() {
		super.onStop();
	}
}
