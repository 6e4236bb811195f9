package com.velvetor.busbuddy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BusRouteDetail extends Activity {

	HashMap<String, Number>routeMapping; // this is a map of each trip to its index in uniqueTrips

	private ListView lv;
	private StopDetailAdapter listAdapter;

	private Menu menu;
	private TextView busInfo;
	private ImageView busInfoImage;
	private TextView origin;
	private TextView destination;
	private ImageButton hamburger;
	private TableLayout routeVariantView;
	private ArrayList<CircularTextView> variantViews;
	private ImageView favYes, favNo;

	private View topOfList;
	private TextView routeName;
	private TextView routeType;
	private String busKey;

	List<String> uniqueTrips;
	List<String> trips;
	BusRoutes bus;
	private int routeIndex = 0;
	private List<Stops>stopList;
	private PopupWindow popupWindow;
	private boolean variantListShowing = false;
	private String routeIDSelectedFromStopTimes;
	private boolean fromStopTimes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		variantViews = new ArrayList<CircularTextView>();

		// Without an initialized model, no views are set up and the app returns to MainMenu. The
		// fields stay null, so onResume repeats this check.
		if (!DataModel.getInstance().modelInitialized()) {
			Intent intent = new Intent(BusRouteDetail.this,MainMenu.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else {
			setContentView(R.layout.busroutedetail);
			lv = (ListView) findViewById(R.id.list);
			origin = (TextView) findViewById(R.id.triporigin);
			destination = (TextView) findViewById(R.id.tripdestination);
			hamburger = (ImageButton) findViewById(R.id.hamburgerbutton);
			topOfList = findViewById(R.id.tripdestination);
			routeName = (TextView) findViewById(R.id.busName);
			routeType = (TextView) findViewById(R.id.routeinfo);
			favYes = (ImageView) findViewById(R.id.faviconyes);
			favNo = (ImageView) findViewById(R.id.faviconno);
			hamburger.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					System.out.println("Hamburger");
					routeVariantView.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
					// If the menu is showing, then close it
					if (variantListShowing) {
						routeVariantView.setVisibility(View.GONE);
						variantListShowing = false;
					}
					else {
						routeVariantView.setVisibility(View.VISIBLE);
						variantListShowing = true;
					}
				}
			});
			origin.setTextColor(Color.WHITE);
			destination.setTextColor(Color.WHITE);
			busInfoImage = (ImageView) findViewById(R.id.businfoimage);
			Intent intent = getIntent();
			String parent = intent.getStringExtra("parent");
			fromStopTimes = intent.getBooleanExtra("fromStopTimes", false);

			TextView last = (TextView) findViewById(R.id.lastscreen);
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(R.string.route_detail);
			last.setText(parent);

			// set up the adMob banner
			AdView mAdView1 = (AdView) findViewById(R.id.adView);

			AdSize size;
			float screenWidth = (int)DataModel.getInstance().screenWidth;
			size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int)screenWidth);
			if (size != AdSize.INVALID)
				mAdView1.setAdSize(size);

			// Only the layout's AdView loads an ad.
			mAdView1.loadAd(Utility.addTestDevices(true));	
			// showRoute must run before createRouteVariants, because the grid is sized from
			// uniqueTrips and highlights routeIndex, and both are set by showRoute. It also builds
			// routeMapping, which updateBusRoute needs on the first onResume.
			showRoute();
			createRouteVariants();
		}
	}

	// invoked when we return to the screen
	public void onResume() {
		super.onResume();

		if (!DataModel.getInstance().modelInitialized()) {
			System.out.println("resuming but model not initialized. Need to restart the app");
			Intent intent = new Intent(BusRouteDetail.this,MainMenu.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else {
			DataModel dm = DataModel.getInstance();
			dm.startLocationUpdates();
			if (dm.modelInitialized())
				updateBusRoute();
		}
	}
	// invoked when we leave the screen.
	public void onPause() {
		super.onPause();	
		DataModel.getInstance().stopLocationUpdates();
	}

	public void backbutton(View v) {    	// the back button - goes back to the StopTime page
		// overridePendingTransition after finish sets the exit animation for this screen.
		finish();
		BusRouteDetail.this.animationOut();
		DataModel.getInstance().freeBitmaps();
	}

	public void showMenu(View view) {
		// Inflate the bus_route_detail_dotmenu layout
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.bus_route_detail_dotmenu, null);

		// Creating the PopupWindow
		popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

		int xOffset = (int)DataModel.getInstance().screenPixels;
		final int padding = 8;
		
		// Displaying the popup at the specified location, + offsets.
		popupWindow.showAsDropDown(topOfList, xOffset-padding, 0);

		Utility.dimBehind(popupWindow);

		TextView favourite = (TextView) layout.findViewById(R.id.favourite);
		if (bus.isFavorite())
			favourite.setText("Delete Favourite");
		else
			favourite.setText("Add Favourite");

		// close the popup when touched outside or on the popup itself
		popupWindow.setOutsideTouchable(true);

		// A touch anywhere on the popup's own layout closes it.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				popupWindow.dismiss();
				return true;
			}
		});
	}
	public void doMenuAction(View v) {
		popupWindow.dismiss();
		int id = v.getId();
		if (id == R.id.map) {		// View on Map
			showMap(routeIndex);
		}
		if (id == R.id.favourite) // toggle Favourite Status
			flipFavourite();
	}
	//
	// display the bus Route
	//

	private void showRoute() {

		lv.setScrollingCacheEnabled(false);
		DataModel dm = DataModel.getInstance();

		Intent intent = getIntent();
		busKey = intent.getStringExtra("busKey");

		DataModel model = DataModel.getInstance();
		bus = model.getBusRoute(busKey);
		uniqueTrips = bus.getAllNewTrips();

		//check for duplicates.  Some bus routes have reported 2 routes for a day, which are the same, back and forth
		uniqueTrips = uniquePathsFromTrips(uniqueTrips);		// create a list of unique paths
		routeIndex = dm.findLongestRoute(uniqueTrips,true);

		setVariantText();

		String thisTrip = uniqueTrips.get(routeIndex);
		String stopIDs[] = dm.getStopsForNewRoute(thisTrip);

		adjustTripEnds(stopIDs);

		stopList = new ArrayList<Stops>();
		busInfoImage.setImageBitmap(Utility.busNumImage(bus, this));

		// Arrival times stay hidden until updateBusRoute finds a route chosen from stop times.
		bus.setTripIDprovided(false);
		routeIDSelectedFromStopTimes = null;
		routeIDSelectedFromStopTimes = intent.getStringExtra("routeID");
		routeName.setText(bus.getRouteName());

		// display route information
		if (!bus.isInServiceToday()) {
			routeType.setText("No Service");
			routeType.setTextColor(Color.parseColor("#000000"));		// change background color of route type
			routeType.setBackgroundColor(Color.parseColor("#fcd2c4"));
		}
		else {
			routeType.setTextColor(Color.parseColor(bus.extraTextColor()));				// change the text colour
			routeType.setBackgroundColor(Color.parseColor(bus.extraBackgroundColor()));		// change background color of route type
			routeType.setText(bus.extraType());
		}

		manageFavourite();

		double nearest = 999999;
		int nearIndex = 0;
		int idx=0;
		for (String stopID : stopIDs) {
			Stops stop = dm.getStopFromID(stopID);

			stopList.add(stop);
			stop.clearBusArrivalTime();

			if (stop.getFavBusList().contains(bus)) {
				stop.setFavorite(true);
			} else {
				stop.setFavorite(false);
			}
			
			double distance = Utility.distanceFromStopToMe(stop);

			if (distance < nearest) {
				nearIndex = idx;
				nearest = distance;
			}
			idx++;
		}
		listAdapter = new StopDetailAdapter(this, stopList, false);
		lv.setAdapter(listAdapter);
		
		final int pos = nearIndex;
		// Posting defers the scroll until the list has been laid out. If no stop is nearer than
		// 999999, the list stays at the first stop.
		lv.post(new Runnable() {
			@Override
			public void run() {
				lv.smoothScrollToPosition(pos);
			}
		});


		//  Process a long item Click.  Used to add to Favourite Buses.
		//  Select FavouriteBusList, and gets the check boxes checked if already set up
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				DataModel dm = DataModel.getInstance();

				BusRoutes bus = dm.getBusRoute(busKey);
				Stops stop = dm.getStopFromID(stopList.get(position).getId());

				// add or drop the bus from this stop
				if (stop.getFavBusList().contains(bus))		// do we have the bus assigned already?  If so, drop it
					stop.removeBusFromFav(bus);

				else {										// must be new, so add it
					stop.addBusToFavList(bus);
				}

				// check the favourite status of the stop
				if (stop.getFavBusList().size() > 0) 
					stop.setFavorite(true);
				else
					stop.setFavorite(false);

				listAdapter.notifyDataSetChanged();
				// This is called whether the bus was added or removed.
				dm.addStopToFavourites(stop);	// ensure stop is in the favourites list

				return true;
			}
		});

		// process the item Click.  Used to show stop times
		// but if we came from the StopTime page, no need to show the stop times
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Arriving from the stop-time screen disables navigation back into it.
				if (fromStopTimes)						// No action is you came from the StopTime page
					return;

				Intent intent = new Intent(getApplicationContext(), ShowStopTimes.class);
				intent.putExtra("parent", getString(R.string.route_detail));
				DataModel m = DataModel.getInstance();

				intent.putExtra("stopID",stopList.get(position).getId());	// the stopID
				intent.putExtra("busKey",busKey);  					// pass in the key to the bus selected
				intent.putExtra("fromBusRoute", true);				// tells that we came from a bus route
				List<StopTimeInfo>busTimes = m.getArrivalTimesForBusAtStopUsingSaved(m.getBusRoute(busKey),m.getStopFromID(stopList.get(position).getId()));		// get all stop times for the bus for today
				// only want to go in there if we have a stop time records (ie. not night time)
				if (busTimes.size() > 0) {
					startActivity(intent);
					BusRouteDetail.this.slideAnimation();
				}
				else
					noStopTimes();			// pop-up to explain
			}
		});
	}
	// show the favourite icon matching the bus's favourite status
	private void manageFavourite() {
		if (bus.isFavorite()) {
			favNo.setVisibility(View.GONE);
			favYes.setVisibility(View.VISIBLE);
		} else {
			favYes.setVisibility(View.GONE);
			favNo.setVisibility(View.VISIBLE);
		}
	}

	// handle the flipping of favourite
	private void flipFavourite() {

		boolean current = bus.isFavorite();
		// The flag is flipped first, then the DataModel list and the icons are synced to the new
		// value.
		bus.setFavorite(!current);		// flip it
		if (bus.isFavorite())
			DataModel.getInstance().addBusToFavourites(bus);
		else
			DataModel.getInstance().removeBusFromFavourites(bus);
		
		manageFavourite();
	}

	// used when we return from ShowStop times, when we selected a new route
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data != null) {
			Bundle bundle = data.getExtras();
			routeIDSelectedFromStopTimes = bundle.getString("routeID");
		}
		else
			routeIDSelectedFromStopTimes = null;
	}
	// next route had been selected from the routeVariant - display the next route
	void nextRoute(int route) {
		// route is the 1-based variant number from the circle's tag.
		routeIndex = route-1;
		setCurrentRouteVariant(route);
		setVariantText();
		String thisTrip = uniqueTrips.get(routeIndex);
		String stopIDs[] = DataModel.getInstance().getStopsForNewRoute(thisTrip);
		bus.setTripIDprovided(false);
		// A variant picked by hand drops any route chosen on the stop-time screen. Later resumes
		// then stay on this variant and show no arrival times.
		routeIDSelectedFromStopTimes = null;
		adjustTripEnds(stopIDs);
		stopList.clear();
		for (String stopID : stopIDs) {		// add the list of stops to the StopList - one bus stop per row
			Stops stop = DataModel.getInstance().getStopFromID(stopID);
			stopList.add(stop);
			stop.clearBusArrivalTime();
			if (stop.getFavBusList().contains(bus))
				stop.setFavorite(true);
			else
				stop.setFavorite(false);
		}
		listAdapter.notifyDataSetChanged();
	}

	void setVariantText() {
	}

	// show the map for this bus
	void showMap(int route) {
		Intent intent = new Intent(getApplicationContext(), ShowMap.class);
		String thisTrip = uniqueTrips.get(route);
		intent.putExtra("buskey", busKey);  				// pass in the key to the bus selected
		intent.putExtra("maptype", "busroute");  				// the type of map to show
		intent.putExtra("routeindex", route);				// the routeindex number
		intent.putExtra("newTripID", thisTrip);
		intent.putExtra("parent", getString(R.string.route_detail));
		startActivity(intent);  			
		slideAnimation();
	}

	// stop times clicked; get the route that corresponds to that one
	void updateBusRoute() {
		String tripID;
		// This is set from the "routeID" extra in showRoute or by onActivityResult. Android
		// delivers the result before onResume, so a choice returned from ShowStopTimes is applied
		// here.
		if (routeIDSelectedFromStopTimes != null) {					// route has been chosen from the stop time?
			bus.setTripIDprovided(true);

			// map the selected route ID to its new route ID
			String newRouteID = DataModel.getInstance().newRouteIDfromOld(routeIDSelectedFromStopTimes);

			// The mapped ID must be a key of routeMapping, which holds every trip. A duplicate
			// trip resolves to the index of the first trip with the same stops.
			routeIndex = routeMapping.get(newRouteID).intValue();;
			tripID = uniqueTrips.get(routeIndex);		// get the triID of the route selected

			// Add 1 because variant tags are 1-based.
			setCurrentRouteVariant(routeIndex+1);
			setVariantText();
		}
		else
			tripID = uniqueTrips.get(routeIndex);		// stay on the current route

		String stopIDs[] = DataModel.getInstance().getStopsForNewRoute(tripID);
		adjustTripEnds(stopIDs);
		stopList.clear();

		for (String stopID : stopIDs) {		// add the list of stops to the StopList - one bus stop per row
			Stops stop = DataModel.getInstance().getStopFromID(stopID);
			stopList.add(stop);
			// Arrival times are filled only when a route came from the stop-time screen. Otherwise
			// any time left on a shared stop is cleared.
			if (bus.isTripIDprovided()) {
				stop.isBusArrivalTimeValid();
				StopTimeInfo arrivalObj = DataModel.getInstance().getArrivalTimeForBusAtStopForRouteID(bus, stop, this.routeIDSelectedFromStopTimes);

				stop.setBusArrivalTime(arrivalObj.getArrivalTime(), "");
			}
			else
				stop.clearBusArrivalTime();

			if (stop.getFavBusList().contains(bus))
				stop.setFavorite(true);
			else
				stop.setFavorite(false);
		}
		listAdapter.notifyDataSetChanged();
	}

	// put the trip origin and destination into the header
	void adjustTripEnds(String[] stopIDs) {
		DataModel model = DataModel.getInstance();

		// stopIDs must hold at least one ID. With a single stop, origin and destination show the
		// same name.
		Stops origStop = model.getStopFromID(stopIDs[0]);
		Stops destinationStop = model.getStopFromID(stopIDs[stopIDs.length-1]);

		origin.setText(origStop.getName());
		destination.setText(destinationStop.getName());
	}

	// Create the row of circular textviews to choose different route variants
	private void createRouteVariants() {
		routeVariantView = (TableLayout)findViewById(R.id.routevariants);

		int count = uniqueTrips.size();

		if (count == 1) {
			routeVariantView.setVisibility(View.GONE);			// gone, not invisible
			hamburger.setVisibility(View.GONE);
		}
		// Clearing first keeps a rebuild from stacking duplicate rows.
		if (routeVariantView.getChildCount() > 0)
			routeVariantView.removeAllViews();

		// determine number of rows and columns needed to place all the route variant numbers
		CircularTextView tempCircle = new CircularTextView(this);
		float textSize = 14;
		tempCircle.setTextSize(textSize);
		tempCircle.setText("99");
		tempCircle.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		float height = tempCircle.getMeasuredHeight();
		DataModel dm = DataModel.getInstance();
		int topAndBottom = convertToPx(150);
		int badgeSize = convertToPx(30);
		// Rows are the screen height less 150dp, divided by one circle plus a 30dp badge. For
		// example, 1920px at density 3 with 60px circles gives (1920-450)/(60+90) = 9 rows.
		int rows = (int)((dm.screenPixelsHeight-topAndBottom)/(height+badgeSize));
		// Variants fill the grid column by column. With 7 variants and 3 rows there are (7-1)/3+1
		// = 3 columns, so row 0 holds 1,4,7, row 1 holds 2,5 and row 2 holds 3,6.
		int columns = (count-1)/rows + 1;

		for (int i=0;i<rows;i++) {
			TableRow row = new TableRow(this);
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			int m = convertToPx(10);
			layoutParams.setMargins(m, m, m, m);
			row.setLayoutParams(layoutParams);

			for (int j=0;j<columns;j++) {
				// Variant numbers and tags are 1-based, while routeIndex is a 0-based index into
				// uniqueTrips. nextRoute and setCurrentRouteVariant take the 1-based number.
				int theNumber = j*rows+i+1;
				if (theNumber > count)
					break;
				String label = String.format(Locale.US,"%d",theNumber);
				CircularTextView tv = new CircularTextView(this);
				tv.setText(label);
				tv.setTextColor(Color.parseColor("#000000"));		// black text
				tv.setGravity(Gravity.CENTER);
				tv.setStrokeColor("#000000");
				tv.setStrokeWidth(1);
				tv.setSolidColor("#ffffff");			// the fill colour is white
				tv.setPadding(5, 5, 5, 5);
				tv.setTextSize(textSize);
				tv.setClickable(true);
				tv.setTag(theNumber);
				tv.setOnClickListener(new View.OnClickListener() {		// route variant clicked
					@Override
					public void onClick(View v) {
						System.out.println("Clicked view " + (int)v.getTag());
						int tag = (int)v.getTag();
						nextRoute(tag);
					}
				});
				variantViews.add(tv);
				tv.setLayoutParams(layoutParams);
				row.addView(tv);
				tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				height = tv.getMeasuredHeight();
				System.out.println("text hight = " + height);
			}
			routeVariantView.addView(row);
		}
		// The grid always starts hidden, and the hamburger toggles it. With one variant the
		// hamburger is hidden too, so the grid never appears.
		routeVariantView.setVisibility(View.GONE);				// start out by saying that its gone

		setCurrentRouteVariant(routeIndex+1);
	}
	// change the background and text colour for this variant to be the current one
	void setCurrentRouteVariant(int routeVariant) {
		for (CircularTextView v : variantViews) {
			if ((int)v.getTag() == routeVariant) {
				v.setSolidColor("#ff0000");			// red = current trip
				v.setTextColor(Color.parseColor("#ffffff"));
			}
			else {
				v.setSolidColor("#ffffff");			// white = an available trip
				v.setTextColor(Color.parseColor("#000000"));
			}
		}
	}
	// remove duplicate trips going the route path
	// There are two trip numbers per routepath (ie. for the same set of stops in different order)
	// we don't need two
	// ---------------
	private List<String> uniquePathsFromTrips(List<String> trips) {
		// Trips collapse only when their stop ID sequences match exactly, in the same order (the IDs
		// are joined with commas, so "A1"+"2" and "A"+"12" stay apart). Every
		// trip, kept or not, gets an entry in routeMapping. For trips A, B and C where C has the
		// same stops as A, the result is [A, B] with A→0, B→1 and C→0.
		ArrayList<String> unique = new ArrayList<String>();
		routeMapping = new HashMap<String,Number>();

		HashMap<String, String> map = new HashMap<String, String>();
		for (String trip : trips) {
			int i=0;

			String stops[] = DataModel.getInstance().getStopsForNewRoute(trip);
			String stopString = "";
			int len = stops.length;
			for (i=0;i<len;i++) {
				stopString += stops[i] + ",";
			}
			String value = map.get(stopString);
			if (value != null) {
				Number num = routeMapping.get(value);
				routeMapping.put(trip,num);
			}
			else {
				unique.add(trip);
				map.put(stopString,trip);
				Integer num = unique.size()-1;
				routeMapping.put(trip,num);
			}
		}
		return unique;
	}
	private void noStopTimes() {
		String message = getResources().getString(R.string.nostoptimes);
		showAlert("",message);
	}
	// shows an alert message
	private void showAlert(String title, String message) {
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.alert_message, null);

		TextView titleView = (TextView) layout.findViewById(R.id.title);
		TextView messageView = (TextView)layout.findViewById(R.id.textbox);

		titleView.setText(title);
		messageView.setText(message);

		TextView save = (TextView)layout.findViewById(R.id.save);
		save.setText("OK");
		save.setVisibility(View.VISIBLE);
		// Measure at an exact width of screenWidth-100 in px with free height, then size the popup
		// from that result.
		layout.measure(View.MeasureSpec.makeMeasureSpec(Utility.convertToPx((int)DataModel.getInstance().screenWidth-100, this), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		int popupHeight = layout.getMeasuredHeight();
		int popupWidth =  layout.getMeasuredWidth();
		final PopupWindow popUp = new PopupWindow(layout, popupWidth,popupHeight, true);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popUp.dismiss();
			}
		});
		popUp.showAsDropDown(topOfList,Utility.convertToPx(50, this),Utility.convertToPx(30, this));
		Utility.dimBehind(popUp);	// generate the dim effect 
	}
	// convert a dp value to pixels
	private int convertToPx(int dp) {
		// For example, 150dp at density 2.0 gives 300px; the result is truncated to int.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	public void onBackPressed() {
	   super.onBackPressed();
	   DataModel.getInstance().freeBitmaps();
	   animationOut();
	}
	private void animationOut() {
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);	
	}
	private void slideAnimation() {
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("DESTROY: busRouteDetail");
		if (bus != null)
			bus.setTripIDprovided(false);
	}
}
