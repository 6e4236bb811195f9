/*
 * Shows a searchable list of bus stops copied from the DataModel singleton after
 * DataModel.sortStops, either every stop or only favourites. In the normal mode each station's
 * stops collapse into one synthetic entry. Tapping that entry opens a nested instance of this
 * screen limited to that station's code. In trip-plan mode a tap broadcasts the chosen stop and
 * finishes. Otherwise a tap opens a popup whose route checkboxes fill the shared selections array,
 * and its stop times, save favourite and street view buttons read that array. A side bar of
 * distance labels jumps the list by setting routePosition and calling loadStops, so
 * createSelectView must run before loadStops builds that bar.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This lists bus stops in the city sorted by distance and allows searching
 */
public class ShowBusStops extends Activity {

	private EditText filterText = null;
	/**
	 * Recreated by every loadStops call; refreshList reuses it through initData instead.
	 */
	StopDetailAdapter listAdapter;
	LinearLayout fastScroll;
	/**
	 * A fresh ArrayList per load, so adding station entries or removing stops changes only this
	 * screen's list, not DataModel's.
	 */
	List<Stops> busStops;
	/**
	 * List index shown at the top after loadStops; set from groupPositions when a distance label
	 * is released.
	 */
	private int routePosition = 0;
	private PopupWindow cellContextMenu;
	private PopupWindow dotMenu;
	/**
	 * Parallel to groupPositions: label i is the distance to the stop at groupPositions[i], the
	 * first index of segment i.
	 */
	String[] distanceNames;
    int[] groupPositions;
    /**
     * Twenty label views created once; createStopSets reuses as many as it has segments, never
     * more than 12.
     */
    TextView[] selectViews;
    /**
     * Trip end value from the "trip_end" extra, returned unchanged in the stopSelected broadcast.
     */
    private int location;
	/**
	 * Non-null only when opened for one station; then the list holds just the stops with this
	 * code.
	 */
	String transitWayCode;

    /**
     * One flag per route at the stop whose popup is open, index-aligned with that stop's
     * getBusAtStop list; replaced each time a popup opens.
     */
    boolean[] selections;
	private boolean isTransitwayStation = false;
	/**
	 * Coordinates of the stop last sent to street view; streetView does nothing while this is
	 * null.
	 */
	private LatLng keyLocation;
	/**
	 * Anchor view below which both popups are dropped.
	 */
	private View bottomOfToolBar;
	private boolean selectFavOnly;
	/**
	 * Trip-plan mode from the "trip_plan" extra: taps pick a stop instead of opening the route
	 * popup.
	 */
	private boolean selectStop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checked before any layout is set, so on failure the activity only starts MainMenu and
		// returns with no content view.
		if (!DataModel.getInstance().modelInitialized()) {
			// something has gone wrong, back off to main menu
			Intent intent = new Intent(this, MainMenu.class);
			// CLEAR_TOP makes an existing MainMenu instance the top of the task, closing this
			// screen and any above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.stoplistview);
        bottomOfToolBar = findViewById(R.id.toolbar);
		Intent intent = getIntent();
		String parent = intent.getStringExtra("parent");

		transitWayCode = intent.getStringExtra(Constants.TRANSITWAY_CODE);
		// The presence of the code alone switches loadStops and the tap handler into
		// single-station mode.
		if (transitWayCode != null) isTransitwayStation = true;
		String transitWayName = intent.getStringExtra(Constants.TRANSITWAY_NAME);

		TextView labelHeading = (TextView) findViewById(R.id.title);
        labelHeading.setText(R.string.bus_stops);
		if (isTransitwayStation) labelHeading.setText(transitWayName);

		TextView parentView = (TextView) findViewById(R.id.lastscreen);
		parentView.setText(parent);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Banner sized to the width held in DataModel; if the SDK returns INVALID the view keeps
        // its layout size.
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize( this, (int) DataModel.getInstance().screenWidth);
        if (adSize!= AdSize.INVALID) mAdView.setAdSize(adSize);
        AdRequest adRequest = Utility.addTestDevices(true);
        mAdView.loadAd(adRequest);

		fastScroll = (LinearLayout) findViewById(R.id.fastscroll);
		filterText = (EditText) findViewById(R.id.search_box);
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(filterText.getWindowToken(), 0);	// hide soft keyboard initially
		// Sorting happens before loadStops copies the stop lists, so the copies come out in that
		// order.
		DataModel.getInstance().sortStops();

		filterText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				System.out.println("Text [" + s + "]");
				listAdapter.getFilter().filter(s.toString());
				// Any non-empty filter hides the distance bar, whose indexes describe the
				// unfiltered busStops list.
				if (s.length() > 0) fastScroll.setVisibility(View.GONE);
                else fastScroll.setVisibility(View.VISIBLE);
			}
		});

		DataModel.getInstance().startLocationUpdates();
		// These extras must be read before loadStops, which branches on selectFavOnly and wires
		// handlers that read selectStop and location.
		selectStop = intent.getBooleanExtra("trip_plan", false);
		location = intent.getIntExtra("trip_end", 0);
		selectFavOnly = intent.getBooleanExtra("only_fav", false);

        // Must precede loadStops, whose createStopSets fills selectViews.
        createSelectView();
		loadStops();

 		if (!selectStop) showHelp();
		else {
			TextView tripPlanMsg = findViewById(R.id.trip_plan_message);
			tripPlanMsg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Same guard as onCreate, since resuming can find the model uninitialised; location
		// updates restart here and stop again in onPause.
		if (!DataModel.getInstance().modelInitialized()) {
			// something has gone wrong, back off to main menu
System.out.println("resuming but model not initialized. Need to restart the app");
			Intent intent = new Intent(this, MainMenu.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}
		DataModel.getInstance().startLocationUpdates();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DataModel.getInstance().stopLocationUpdates();
	}

	/**
	 * The exit slide is set right after finish so it replaces the default close transition.
	 */
	public void backbutton(View view) {
        finish();
		animationOut();
	}

	public void showMenu(View view) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.busstop_dotmenu, null);
		// Focusable popup stored in dotMenu so doMenuAction can dismiss it; a new one is built on
		// each call.
		dotMenu = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		int width = (int) DataModel.getInstance().screenPixels;
		// The x offset is the screen width less 8 pixels, pushing the menu to the right edge of
		// the toolbar.
		dotMenu.showAsDropDown(bottomOfToolBar, width - 8, 0);
		Utility.dimBehind(dotMenu);
		dotMenu.setOutsideTouchable(true);
		// Touching the popup background, outside its menu items, closes it.
		popupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dotMenu.dismiss();
				return true;
			}
		});
	}

	/**
	 * Requires showMenu to have run, since dotMenu is dismissed first; the refresh id maps to 1,
	 * showmap to 2, and any other id to the no-op 0.
	 */
	public void doMenuAction(View view) {
		dotMenu.dismiss();
		int action = (view.getId() == R.id.refresh)?1:0;
		if (view.getId() == R.id.showmap) action = 2;
		switch (action) {
			case 1:
				refreshList();
				break;
			case 2:
				showMap();
				break;
			default:
				break;
		}
	}

	/**
	 * Rebuilds the list from DataModel on each call: copies all or favourite stops, narrows to one
	 * station or merges station stops, makes a new adapter, scrolls to routePosition and rebuilds
	 * the distance bar.
	 */
	public void loadStops() {
		ListView listView = (ListView) findViewById(R.id.list);

		DataModel dataModel = DataModel.getInstance();
		// Clears route selections held in DataModel before the list is rebuilt.
		dataModel.clearAllSelectedBusRoutes();
		if (selectFavOnly) {
			busStops = new ArrayList<>();
			busStops.addAll(dataModel.getFavStops());
		} else {
			busStops = new ArrayList<>();
			busStops.addAll(dataModel.getStops());
		}

		if (isTransitwayStation) {
			stopsAtStation(transitWayCode,busStops);
		} else {
			replaceStopsInTransitWay(busStops);
		}
		listAdapter = new StopDetailAdapter(this, busStops, true);
		listView.setAdapter(listAdapter);
		// routePosition stays 0 until a distance label sets it.
		listView.setSelection(routePosition);


		createStopSets();
		// A long press never drills into a station; it picks the stop in trip-plan mode or opens
		// the route popup.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				final Stops stopSelected = listAdapter.getItem(position);

				if (selectStop) {
					onStopSelected(stopSelected, location);
					return true;
				}
				ArrayList<BusRoutes> buses = new ArrayList<>();
				buses.addAll(stopSelected.getBusAtStop());
				popUpView(buses, stopSelected);
				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Stops stopSelected = listAdapter.getItem(position);
				// Outside station mode, replaceStopsInTransitWay has removed every real station
				// stop, so only synthetic station entries pass this test.
				if (stopSelected.isInMajorStation() && !isTransitwayStation) {
					Intent intent = new Intent(getApplicationContext(), ShowBusStops.class);
					intent.putExtra("parent", "Bus Stops");
					intent.putExtra(Constants.TRANSITWAY_CODE, stopSelected.getCode());
					// Mode extras pass through so the nested screen selects, filters and returns
					// like this one.
					intent.putExtra("trip_plan", selectStop);
					intent.putExtra("trip_end", location);
					intent.putExtra("only_fav", selectFavOnly);
					// The station title keeps all but the last two words of the entry name, each
					// followed by a space: a four-word name "A B C D" gives "A B ", and two words
					// or fewer give an empty title.
					String[] stationNameParts = stopSelected.getName().split(" ");
					String stationName = "";
					for (int i = 0; i < stationNameParts.length - 2; i++)
						stationName += stationNameParts[i] + " ";

					intent.putExtra(Constants.TRANSITWAY_NAME, stationName);
					startActivity(intent);
					// Slide-in is set right after startActivity to replace its default transition.
					slideAnimation();
					return;
				}

				if (selectStop) {
					onStopSelected(stopSelected, location);
					return;
				}

				ArrayList<BusRoutes> buses = new ArrayList<>();
				buses.addAll(stopSelected.getBusAtStop());
				popUpView(buses, stopSelected);
			}
		});

	}

	/**
	 * Builds a drop-down popup for one stop. The header image shows favourite routes and the route
	 * list toggles selections. The buttons open stop times, save favourites, open street view or
	 * cancel.
	 */
	private void popUpView(ArrayList<BusRoutes> buses, final Stops theStop) {

        // buses is a copy of theStop.getBusAtStop, so index i here, in items and in the button
        // handlers names the same route.
        selections = new boolean[buses.size()];

		int screenPixels = (int) DataModel.getInstance().screenPixels;
		int screenPixelsHeight = (int) DataModel.getInstance().screenPixelsHeight;

		hideKeyboard(this);
		// show favourites
		final List<BusRoutes> items = theStop.getBusAtStop();
		final Set<BusRoutes> favBuses = theStop.getFavBusList();
		final List<BusRoutes> favouriteBusList = new ArrayList<>();
		// Pre-checks the routes already in the stop's favourite set and records the result on each
		// shared route object.
		for (int i=0; i<buses.size(); i++) {
			if (favBuses.contains(items.get(i))){
				selections[i] = true;
				items.get(i).setFavAtCurrentStop(true);
				favouriteBusList.add(buses.get(i));
			}else {
				items.get(i).setFavAtCurrentStop(false);
			}

		}


		// A lone route is checked and shown in the header, but favourites change only when Save is
		// pressed.
		if (buses.size() == 1) {		// always select the single choice
			selections[0] = true;
			if (!items.get(0).isFavAtCurrentStop()) {
				// automatically add to favourites
				favouriteBusList.add(items.get(0));
				items.get(0).setFavAtCurrentStop(true);
			}
		}

		// Row height is the dimen row plus a 1dp divider; 10 remains when the stop has no routes,
		// which keeps the division at listRows from being by zero.
		int listHeight = 10;
		if (items.size() > 0) {
			int pic = Utility.busRouteImage(items.get(0), this).getHeight();
			listHeight = Utility.convertToPx(1, this);
			int row = getResources().getDimensionPixelSize(R.dimen.routeselectionheight);
			listHeight = row + listHeight;
		}

		int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbarheight);
		int adheight = getResources().getDimensionPixelSize(R.dimen.adheight);
		int fudge = Utility.convertToPx(25,this);
		// Usable height is the screen height less toolbar, ad and a 25dp margin; the list also
		// loses the 40dp header image and two button heights.
		int available = screenPixelsHeight - (toolbarHeight+adheight) - fudge;
		int imageSize = Utility.convertToPx(40,this);
		int buttonRows = getResources().getDimensionPixelSize(R.dimen.buttonheight)*2;
		int availableForList = available  - imageSize - buttonRows;
		int listRows = availableForList/listHeight;

		int realListHeight;
        // Shows every route if all fit, else only whole rows: with 50px rows and 420px free,
        // listRows is 8, so 5 routes take 250px and 12 routes take 400px and scroll.
        if (listRows>items.size()) {
            realListHeight = items.size()*listHeight;
        }else realListHeight = listRows * listHeight;
        int realHeight = Utility.convertToPx(40,this) + realListHeight + buttonRows;
		// Half the unused height, so the popup sits centred vertically within the space below the
		// toolbar.
		int yOffset = (available-realHeight)/2;

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.alert_dialog_stops, null);

		TextView stopID_title = popupView.findViewById(R.id.stopid);
		TextView stopName_title = popupView.findViewById(R.id.stopName);
		final ImageView busList = popupView.findViewById(R.id.buslist);

		String stopID = theStop.getCode();
		stopID_title.setText(stopID);
		stopID_title.setTypeface(null, Typeface.BOLD);
		stopID_title.setTextColor(Color.WHITE);
		stopID_title.setTextSize(13);
		stopID_title.setBackgroundResource(R.drawable.stopbackgroundn);

		stopName_title.setText(theStop.getName());
		stopName_title.setTypeface(null, Typeface.BOLD);
		stopName_title.setTextColor(Color.WHITE);
		stopName_title.setTextSize(15);

		Bitmap stopDetail = Utility.busStopDetail(favouriteBusList, null, 0.6f,this);
		busList.setImageBitmap(stopDetail);

		// Width is nine tenths of the screen in integer steps: 1080px gives 1080/10*9 = 972px, and
		// the x offset of 1080/20 = 54px at show time leaves 54px either side.
		cellContextMenu = new PopupWindow(popupView, screenPixels/10*9, realHeight, true);
		// Touches on the popup's own background close it.
		popupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				cellContextMenu.dismiss();
				return true;
			}
		});

		final Context mContext = this;
        BusRouteChoiceAdapter busRouteAdapter = new BusRouteChoiceAdapter(this, buses);
		ListView busRouteList = (ListView) popupView.findViewById(R.id.list);
		busRouteList.setAdapter(busRouteAdapter);

		// Each tap flips the route's flag and checkbox, then redraws the header from all routes
		// now checked.
		busRouteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				TextView checkBox = (TextView) view.findViewById(R.id.checkbox);
				selections[position] = !selections[position];
				if (selections[position]) {
					checkBox.setBackgroundResource(R.drawable.checkbox_filled);
				} else {
					checkBox.setBackgroundResource(R.drawable.checkbox_empty);
				}
				ArrayList<BusRoutes> selectedRoutes = new ArrayList<>();
				for (int i = 0; i < selections.length; i++) {
					if (selections[i]) {
						selectedRoutes.add(buses.get(i));
					}
				}
				// Writes the new flag onto the shared route object, which outlives this popup.
				buses.get(position).setFavAtCurrentStop(selections[position]);
				Bitmap stopDetail = Utility.busStopDetail(selectedRoutes, null, 0.6f,mContext);

				busList.setImageBitmap(stopDetail);
			}

		});


		Button times = (Button) popupView.findViewById(R.id.stoptimes);
		// Gathers the checked routes in stop order and hands them to the stop via setBusForTimes.
		// ShowStopTimes opens only if at least one route is checked, and the popup closes either
		// way.
		times.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ShowStopTimes.class);
				intent.putExtra("parent", getString(R.string.bus_stops));
				intent.putExtra("stopID", theStop.getId());

				List<BusRoutes> routes = theStop.getBusAtStop();
				List<BusRoutes> busList = new ArrayList<>();
				for (int i=0; i< selections.length; i++) {
					if (selections[i]) busList.add(routes.get(i));
				}
				theStop.setBusForTimes(busList);
				intent.putExtra("busKey", "list");
				int nosItems = busList.size();
				if (nosItems >0) {
					startActivity(intent);
				}
				cellContextMenu.dismiss();
			}
		});

		Button addFavourite = (Button) popupView.findViewById(R.id.savefavourite);
		// Replaces the stop's favourite set with the checked routes. The stop stays a favourite
		// only if one or more are checked, and it is passed to addStopToFavourites in both cases.
		addFavourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataModel dataModel = DataModel.getInstance();

				List<BusRoutes> routes = theStop.getBusAtStop();
				Set<BusRoutes> busList = theStop.getFavBusList();
				busList.clear();
				boolean selected = false;
				for (int i=0; i< selections.length; i++) {
					if (selections[i]) {
						theStop.addBusToFavList(routes.get(i));
						selected = true;
					}
				}
				theStop.setFavorite(selected);
				dataModel.addStopToFavourites(theStop);
				// Redraws the list so rows reflect the new favourite state.
				listAdapter.notifyDataSetChanged();
				cellContextMenu.dismiss();
			}
		});

		Button streetView = (Button) popupView.findViewById(R.id.streetview);
		streetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// keyLocation must be set first, as streetView returns early while it is null.
				keyLocation = new LatLng(theStop.getLatitude(), theStop.getLongitude());
				streetView(theStop);
				cellContextMenu.dismiss();
			}
		});

		Button cancel = (Button) popupView.findViewById(R.id.cancel_action);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cellContextMenu.dismiss();
			}
		});

		// The offsets centre the popup horizontally and vertically within the space below the
		// toolbar.
		cellContextMenu.showAsDropDown(bottomOfToolBar, screenPixels/20, yOffset);
		Utility.dimBehind(cellContextMenu);

	}


	/**
	 * Same route selection as popUpView, shown in an AlertDialog whose list is the route adapter
	 * and whose body holds the same buttons.
	 */
	private void AlertDialogView(ArrayList<BusRoutes> buses, final Stops theStop, boolean isdotMenu) {

		selections = new boolean[buses.size()];

		// show favourites
		final List<BusRoutes> items = theStop.getBusAtStop();
		final Set<BusRoutes> favBuses = theStop.getFavBusList();

		for (int i=0; i<buses.size(); i++) {
			if (favBuses.contains(items.get(i))){
				selections[i] = true;
				items.get(i).setFavAtCurrentStop(true);
			}else {
				items.get(i).setFavAtCurrentStop(false);
			}

		}

		// A lone route is checked and flagged but not added to favourites until Save is pressed.
		if (buses.size() == 1) {		// always select the single choice
			selections[0] = true;
			items.get(0).setFavAtCurrentStop(true);
		}

		String stopName = theStop.getName();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(stopName);
		LayoutInflater inflater = this.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.alert_dialog_stops, null);
		builder.setView(dialogView);

        BusRouteChoiceAdapter busRouteAdapter = new BusRouteChoiceAdapter(this, buses);
		builder.setAdapter(busRouteAdapter, null);
		final AlertDialog alert = builder.create();

        ListView busRouteList = alert.getListView();

		busRouteList.setItemsCanFocus(false);
		alert.getListView().setBackgroundColor(Color.parseColor("#404040"));
		// Multiple choice lets several routes stay checked; the click handler keeps selections in
		// step with the rows.
		busRouteList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		alert.getListView().setDivider(new ColorDrawable(Color.WHITE));

		busRouteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

				TextView checkBox = (TextView) view.findViewById(R.id.checkbox);
				selections[position] = !selections[position];
				if (selections[position]) {
					checkBox.setBackgroundResource(R.drawable.checkbox_filled);
				} else {
					checkBox.setBackgroundResource(R.drawable.checkbox_empty);
				}
				buses.get(position).setFavAtCurrentStop(selections[position]);
			}

		});


		if (!isdotMenu || isdotMenu) {
			Button times = (Button) dialogView.findViewById(R.id.stoptimes);
			times.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), ShowStopTimes.class);
					intent.putExtra("parent", getString(R.string.bus_stops));
					intent.putExtra("stopID", theStop.getId());

					List<BusRoutes> routes = theStop.getBusAtStop();
					List<BusRoutes> busList = new ArrayList<>();
					for (int i=0; i< selections.length; i++) {
						if (selections[i]) busList.add(routes.get(i));
					}
					theStop.setBusForTimes(busList);
					intent.putExtra("busKey", "list");
					int nosItems = busList.size();
					if (nosItems >0) {
						startActivity(intent);
					}
					alert.dismiss();
				}
			});
		}

		if (isdotMenu || !isdotMenu) {
			Button addFavourite = (Button) dialogView.findViewById(R.id.savefavourite);
			addFavourite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataModel dataModel = DataModel.getInstance();

					List<BusRoutes> routes = theStop.getBusAtStop();
					Set<BusRoutes> busList = theStop.getFavBusList();
					busList.clear();
					boolean selected = false;
					for (int i=0; i< selections.length; i++) {
						if (selections[i]) {
							theStop.addBusToFavList(routes.get(i));
							selected = true;
						}
					}
					theStop.setFavorite(selected);
					dataModel.addStopToFavourites(theStop);
					listAdapter.notifyDataSetChanged();
					alert.dismiss();
				}
			});
		}


		Button streetView = (Button) dialogView.findViewById(R.id.streetview);
		streetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keyLocation = new LatLng(theStop.getLatitude(), theStop.getLongitude());
				streetView(theStop);
				alert.dismiss();
			}
		});


		Button cancel = (Button) dialogView.findViewById(R.id.cancel_action);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});

		alert.show();
		// Tints the dialog's window background dark once it is shown.
		alert.getWindow().getDecorView().getBackground().setColorFilter(new
				LightingColorFilter(Color.BLACK, Color.parseColor("#151515")));

	}

	/**
	 * Older dialog form taking ready-made route labels. The builder's multi-choice list is seeded
	 * from selections. isdotMenu picks the buttons: stop times and YellowPages when false, save
	 * favourite and street view when true.
	 */
	private void AlertDialogViewOLD(Spanned[] buses, final Stops theStop, boolean isdotMenu) {

		selections = new boolean[buses.length];

		// show favourites
		final List<BusRoutes> items = theStop.getBusAtStop();
		final Set<BusRoutes> favBuses = theStop.getFavBusList();
		
		for (int i=0; i<buses.length; i++) {
			if (favBuses.contains(items.get(i))){
				selections[i] = true;
			}else {
				items.get(i).setFavAtCurrentStop(false);
			}

		}
		
		if (buses.length == 1) {		// always select the single choice
			selections[0] = true;
		}

		String stopName = theStop.getName();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(stopName);
		builder.setMultiChoiceItems(buses, selections, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog,int which, boolean isChecked) {

			}

		});

		if (!isdotMenu) {
			builder.setPositiveButton("Stop Times", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getApplicationContext(), ShowStopTimes.class);
					intent.putExtra("parent", getString(R.string.bus_stops));
					intent.putExtra("stopID", theStop.getId());

					List<BusRoutes> routes = theStop.getBusAtStop();
					List<BusRoutes> busList = new ArrayList<>();
					for (int i=0; i< selections.length; i++) {
						if (selections[i]) busList.add(routes.get(i));
					}
					theStop.setBusForTimes(busList);
					intent.putExtra("busKey", "list");
					int nosItems = busList.size();
					if (nosItems >0) {
						startActivity(intent);
					}
				}
			});
		}

		if (isdotMenu) {
			builder.setNeutralButton("Save Favourite", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					Toast.makeText(ShowBusStops.this, "save to favourites", Toast.LENGTH_SHORT).show();
					DataModel dataModel = DataModel.getInstance();

					List<BusRoutes> routes = theStop.getBusAtStop();
					Set<BusRoutes> busList = theStop.getFavBusList();
					busList.clear();
					boolean selected = false;
					for (int i=0; i< selections.length; i++) {
						if (selections[i]) {
							theStop.addBusToFavList(routes.get(i));
							selected = true;
						}
					}
					theStop.setFavorite(selected);
					dataModel.addStopToFavourites(theStop);
					listAdapter.notifyDataSetChanged();

				}
			});
		} else {
			builder.setNeutralButton("YellowPages", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getApplicationContext(), YellowPageSearch.class);
					intent.putExtra("stopID", theStop.getId());
					startActivity(intent);
				}
			});
		}
		if (isdotMenu) {
			builder.setPositiveButton("Street View", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					keyLocation = new LatLng(theStop.getLatitude(), theStop.getLongitude());
					streetView(theStop);

				}
			});
		}
		builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Opens the all-stops map centred on the first visible row; nothing happens if the list is
	 * empty.
	 */
	void showMap() {
		ListView list = (ListView) findViewById(R.id.list);
		int count = list.getCount();
		if (count == 0) {
			return;
		}
		Intent intent = new Intent(getApplicationContext(), ShowMap.class);
		intent.putExtra("maptype", "allstops");

		Stops station = (Stops) list.getItemAtPosition(list.getFirstVisiblePosition());
		// a station entry is no stop of its own ("xx"): the map centres on one of its stops
		for (Stops s : DataModel.getInstance().getStops()) {
			if (station.isTransitway && s.getCode().equals(station.getCode())) station = s;
		}
		intent.putExtra("stop", station.getId());

		startActivity(intent);
	}

	/**
	 * Re-sorts DataModel stops and refills the existing adapter through initData, unlike
	 * loadStops, which makes a new adapter; the search text is then cleared.
	 */
	private void refreshList() {

		DataModel dataModel = DataModel.getInstance();
		dataModel.sortStops();

		if (selectFavOnly) {
			busStops = new ArrayList<>();
			busStops.addAll(dataModel.getFavStops());
		} else {
			busStops = new ArrayList<>();
			busStops.addAll(dataModel.getStops());
		}

		if (isTransitwayStation) {
			stopsAtStation(transitWayCode,busStops);
		} else {
			replaceStopsInTransitWay(busStops);
		}

		listAdapter.initData(busStops);
		listAdapter.notifyDataSetChanged();
		createStopSets();
		// Clearing the filter also fires onTextChanged, which reapplies an empty filter.
		filterText.setText("");
		fastScroll.setVisibility(View.VISIBLE);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
System.out.println("back pressed");
		animationOut();
	}

	private void showHelp() {
		DataModel.getInstance().getPreferenceBool("stop-help");
	}

	/**
	 * Needs keyLocation set by the caller; sends its coordinates and the stop id to StreetView.
	 */
	private void streetView(final Stops theStop) {

		if (keyLocation == null) {
			return;
		}

		Intent androidStreetView = new Intent(getApplicationContext(), StreetView.class);
		androidStreetView.putExtra("lat", keyLocation.latitude);
		androidStreetView.putExtra("lng", keyLocation.longitude);
		androidStreetView.putExtra("parent", getString(R.string.bus_stops));
		androidStreetView.putExtra("stop",theStop.getId());
		startActivity(androidStreetView);

	}

	private void animationOut() {
		overridePendingTransition( android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	}

	/**
	 * Returns the chosen stop id and trip end through a local "stopSelected" broadcast, then
	 * closes this screen.
	 */
	private void onStopSelected(Stops stop, int location) {
		SystemClock.sleep(0);
		Intent intent = new Intent("stopSelected");
		intent.putExtra("stop", stop.getId());
		intent.putExtra("location", location);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

    /**
     * Rebuilds the distance bar, which is hidden for favourites or for fewer than 30 stops.
     */
    private void createStopSets() {
        LinearLayout fastScroll = (LinearLayout) findViewById(R.id.fastscroll);	// vertical linear layout
        // Labels are reused, and a view that still has a parent cannot be added again, so the bar
        // is emptied first.
        if (fastScroll.getChildCount() > 0) fastScroll.removeAllViews();
		DataModel dataModel = DataModel.getInstance();

		if (busStops.size() < 30 | selectFavOnly) {
			fastScroll.setVisibility(View.GONE);
			return;
		}

		fastScroll.setVisibility(View.VISIBLE);
        int segmentSize = 5;
        int nosSets = 20;
        // Grows segments by 3 until at most 12 are needed: 100 stops give 13 segments of 8, then
        // 10 of 11, so labels start at 0, 11, …, 99.
        while (nosSets > 12) {
            segmentSize += 3;
            nosSets = busStops.size() / segmentSize;
            if (busStops.size() % segmentSize > 0) nosSets += 1;
        }
        distanceNames = new String[nosSets];
        groupPositions = new int[nosSets];
        for (int i=0; i<nosSets; i++) {
            groupPositions[i] = segmentSize*i;
            // Distance to the first stop of the segment, rounded to a whole km and padded to width
            // 3: 2.4 gives "  2km".
            distanceNames[i] = String.format(Locale.US,"%3.0fkm",Utility.distanceFromStopToMe(busStops.get(segmentSize*i)));
            // Weight 1 splits the bar's spare height equally between labels.
            LinearLayout.LayoutParams segmentLine = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT,1);
            segmentLine.setMargins(0 ,0, 0, dpToPixel(1));
            selectViews[i].setLayoutParams(segmentLine);
            selectViews[i].setTextColor(Color.parseColor("#ffffff"));
            selectViews[i].setGravity(Gravity.CENTER);
            // Being clickable makes the label consume ACTION_DOWN, so its listener, which returns
            // false, still receives the ACTION_UP that performs the jump.
            selectViews[i].setClickable(true);
            selectViews[i].setTextSize(14);
            selectViews[i].setTypeface(Typeface.DEFAULT_BOLD);
            selectViews[i].setPadding(dpToPixel(1),dpToPixel(1),dpToPixel(1)*5,dpToPixel(1));
            fastScroll.addView(selectViews[i]);
            selectViews[i].setText(distanceNames[i]);
            selectViews[i].setVisibility(View.VISIBLE);
		}
    }

    /**
     * Truncates toward zero: 1dp at density 2.625 gives 2px.
     */
    private int dpToPixel(int dp) {
        Resources r = getResources();
        int px = (int) (dp * r.getDisplayMetrics().density);
        return px;
    }

    /**
     * Creates the 20 reusable labels once; each remembers its segment index.
     */
    private void createSelectView() {
        selectViews = new TextView[20]; // initial set
        for (int i = 0; i < 20; i++) {
            selectViews[i] = new TextView(this);
            final int group = i;
            selectViews[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A pressed label shows inverted colours until released.
                            view.setBackgroundColor(Color.WHITE);
                            ((TextView) view).setTextColor(Color.BLACK);
                            break;
                        case MotionEvent.ACTION_UP:
                            view.setBackgroundColor(Color.TRANSPARENT);
                            ((TextView) view).setTextColor(Color.WHITE);
                            // Release jumps by reloading the whole list at the segment's first
                            // index.
                            routePosition = groupPositions[group];
                            loadStops();
                            break;
                    }
                    return false;
                }
            });
        }
    }

	/**
	 * Hides the soft keyboard using the content view's window token; does nothing if that view is
	 * absent.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		// use the content view to get a window token
		View view = activity.findViewById(android.R.id.content);
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Merges each station's stops into one synthetic entry per station code, placed at the first
	 * member's coordinates, then re-sorts the list.
	 */
	private void replaceStopsInTransitWay(List<Stops> theStops) {

	    ArrayList<Stops> majorStops = new ArrayList<>();
		ArrayList<Stops> toRemove = new ArrayList<>();
	    HashMap<String,Stops> stationsCovered = new HashMap<>();
        for(Stops stop : theStops) {
            if (!stop.isInMajorStation()) continue;
			String code = stop.getCode();
            Stops majorStop = stationsCovered.get(code);
            // The first stop of a station creates its entry; later stops with the same code add to
            // it.
            if (majorStop == null) {
                majorStop = new Stops(DataModel.getInstance().getTransitWayName(code) +" "+getString(R.string.transitway_station), "xx",
                        code, "", stop.getLatitude(), stop.getLongitude());
                majorStops.add(majorStop);
				majorStop.setInMajorStation(true);
				majorStop.isTransitway = true;
            }
            List<BusRoutes> stationRoutes = majorStop.getBusAtStop();
            // Routes are unioned without duplicates, and the entry becomes a favourite if any
            // member stop that has routes is one.
            for (BusRoutes route : stop.getBusAtStop()) {
            	if (!stationRoutes.contains(route)) stationRoutes.add(route);
            	if (stop.isFavorite()) majorStop.setFavorite(true);
            }
			Collections.sort(stationRoutes,Stops.ROUTE_COMPARATOR);
            stationsCovered.put(code, majorStop);
			// Removal waits until after the loop, since removing from theStops while iterating it
			// would throw ConcurrentModificationException.
			toRemove.add(stop);	// take out minor stop at station
        }

		for (Stops stop : toRemove) {
			theStops.remove(stop);
		}

		for (Stops stop : majorStops) {
			theStops.add(stop);
		}
		// Appended entries sit at the end until this sort with DataModel's STOP_COMPARATOR places
		// them.
		Collections.sort(theStops, DataModel.getInstance().STOP_COMPARATOR);
	}

	/**
	 * Keeps, in their order, only the stops whose code equals the station code. Matches are
	 * gathered first, then the list is cleared and refilled, so the caller's list object is
	 * reused.
	 */
	private void stopsAtStation(String code, List<Stops> theStops) {

	    List<Stops> majorStops = new ArrayList<>();
        for(Stops stop : theStops) {
           if (stop.getCode().equals(code)) {
               majorStops.add(stop);
           }
        }
        theStops.clear();
        theStops.addAll(majorStops);
	}

	/**
	 * Slide-in from the right for screens opened forward, the reverse of animationOut.
	 */
	private void slideAnimation() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

}
