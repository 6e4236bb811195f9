/*
 * Drives the home screen: it loads or downloads the schedule database when the model is not yet
 * initialized, then lists favourite stops, routes or trips and, for stops, shows the next arrivals
 * by merging scheduled times with real-time results. Start-up goes from onResume either through
 * the inner Larry loader or straight to startApp, then to showMainMenu and restOnResume, which
 * sets readyToGo and fills the list. A java.util.Timer posts ticks to the UI thread, and a tick
 * either rebuilds the list or calls shouldMakeQueries, which may start a round of GetURL requests
 * sent one at a time from the requestObjects queue. Each request's callback sends the next one,
 * and when the queue empties the collected results replace localGPSdata and updateNextBus fills in
 * the times, re-sorts by distance and restarts the timer. onPause stops location updates and the
 * timer and clears readyToGo, which gates the popups, press feedback and timer until the next
 * resume.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.model.LatLng;
import com.velvetor.busbuddy.Screens.ColourChooser;
import com.velvetor.busbuddy.Screens.ColourSchemeChooser;
import com.velvetor.busbuddy.Screens.ShowAllBusesOnMap;
import com.velvetor.busbuddy.model.StaticArrivalInfo;
import com.velvetor.busbuddy.utils.DatabaseHelper;
import com.velvetor.busbuddy.utils.DownloadFirebase;
import com.velvetor.busbuddy.utils.ModeInitializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainMenu extends Activity {
	private TestMainMenuAdapater listAdapter;
	/**
	 * Stays null until showMainMenu creates it, and onResume relies on that to tell a screen that
	 * was never built from a return. refreshDisplayedMenu clears and refills this same list
	 * instead of replacing it.
	 */
	private List<MainMenuDescriptor> menuItems;
	/**
	 * One flag per route in the stop editor popup, indexed like the list passed to popUpView. The
	 * popup's row, save and stop-times listeners all read and write it.
	 */
	boolean[] selections;
	private ListView lv;
	/**
	 * Queue of pending real-time requests for the current round; makeQueries fills it and
	 * makeNextRequest takes from the head, one request at a time.
	 */
	private List<MainMenuUpdateItem> requestObjects;
	private Timer timer;
	private TimerTask updateArrivalTimes;
	/**
	 * Current tab: 1 favourite stops, 2 favourite routes, 3 favourite trips, matching favstops,
	 * favroutes and favtrips.
	 */
	private int menuShowing;
	private TextView message;
	private ProgressBar progressBar;
	private PopupWindow popupWindow, cellContextMenu, preferencesMenu;
	/**
	 * Collects the results of the round in progress; it is copied into localGPSdata only when the
	 * queue is empty, so the display never works from half a round.
	 */
	private ArrayList<GPSArrivalItem> tempGPSdata;
	/**
	 * Real-time results of the last finished round, read by updateNextBus when it fills in arrival
	 * times.
	 */
	private ArrayList<GPSArrivalItem> localGPSdata;
	private boolean dateChanged;
	private DataModel model;
	private RemoteOperations remoteOps;
	private DownloadFirebase fDownload;
	private ModeInitializer MI;
	private View endTopView;
	private View settingsView;
	private Context mContext;
	private RealTimeUpdates update;
	/**
	 * True from the start of a makeQueries round until updateNextBus runs; while it is set,
	 * neither shouldMakeQueries nor makeQueries starts another round.
	 */
	boolean refreshingList;
	/**
	 * When false, setTimer and clearTimer return at once, so no ticks ever run.
	 */
	boolean useTimer = true;
	private LatLng keyLocation;
	/**
	 * Holds one GetURL per route and stop, keyed "busKey:stopId", so later rounds reuse the helper
	 * and its callback instead of creating new ones.
	 */
	private HashMap<String, GetURL> getURLset;
	/**
	 * Wall-clock time of the last onPause, compared on resume against a 45 s limit.
	 */
	private long timeWhenPaused;
	/**
	 * Location seen at the previous location broadcast; significantLocationChange measures each
	 * move from it.
	 */
	private Location lastLocation;
	private Menu menu;
	private SwipeRefreshLayout swipeContainer;
	/**
	 * Runs on the UI thread for each timer tick. When DataModel.busAtStop() returns true the whole
	 * list is rebuilt; otherwise shouldMakeQueries decides whether a new real-time round is due.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			System.out.println("timer has gone off");

			dateChanged = DataModel.getInstance().busAtStop();
			if (dateChanged) {
				refreshMenu();
			} else {
				shouldMakeQueries();
			}
		}
	};

	/**
	 * Set by restOnResume and cleared by onPause; while it is false the popups and press feedback
	 * do nothing and the two-argument setTimer starts no timer.
	 */
	private boolean readyToGo;
	/**
	 * Time in ms when the last makeQueries round started, 0 until the first round.
	 * shouldMakeQueries keeps rounds at least 8 s apart with it, and updateNextBus uses 0 to
	 * choose a 0 s timer over a 10 s one.
	 */
	private long lastRefreshTime = 0;
	public static final int REQUEST_LOCATION = 1;
	/**
	 * True until the first refreshDisplayedMenu, which then starts the 2 s timer; restOnResume
	 * reads it before refreshing so the first pass leaves the queries to that timer.
	 */
	private boolean firstTime = true;

	/**
	 * Opens the three-dot popup under endTopView. The x offset comes from DataModel.screenPixels,
	 * which showMainMenu stores before restOnResume sets readyToGo, so the guard also ensures that
	 * value exists. Touching the popup's own view dismisses it.
	 */
	public void showMenu (View v) {
		if (!readyToGo)
			return;
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		View popupView = layoutInflater.inflate(R.layout.main_threedotmenu,
				null);

		popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);

		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		popupWindow.setBackgroundDrawable(dw);
		int offset = (int) DataModel.getInstance().screenPixels;
		popupWindow.showAsDropDown(endTopView,offset - 8,0);
		Utility.dimBehind(popupWindow);
		popupWindow.setOutsideTouchable(true);

		popupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				popupWindow.dismiss();
				return true;
			}
		});

	}

	/**
	 * Gives the four main buttons press feedback; their clicks are handled elsewhere, because the
	 * touch listener returns false.
	 */
	private void setupMainButtons() {
		TextView button;
		button = (TextView) findViewById(R.id.showStopButton);
		addListener (button) ;

		button = (TextView) findViewById(R.id.showRoutes);
		addListener (button);

		button = (TextView) findViewById(R.id.showfavtypes);
		addListener (button);

		button = (TextView) findViewById(R.id.planTrip);
		addListener(button);
	}

	/**
	 * Returning true without calling super swallows every touch while canTouch is false, so
	 * nothing on screen reacts until onResume finds the model ready or the loader's onDataLoaded
	 * runs.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (!canTouch)
			return true;
		else
			return super.dispatchTouchEvent(ev);
	}

	/**
	 * forceRequest is set on every resume and passed to GetURL.postRequest by makeNextRequest.
	 * makeQueries clears it right after posting the round's first request, so requests posted
	 * later from callbacks that run after that see false.
	 */
	private boolean canTouch = false , forceRequest = false;
	/**
	 * On press the view dims to 60% opacity and shrinks to 95% over 30 ms; on release or any other
	 * action it returns to full size. Returning false lets the view's normal click handling still
	 * run, and before readyToGo nothing changes.
	 */
	private void addListener (View view) {

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!readyToGo)
					return false;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setAlpha(0.6f);
						v.animate().scaleX(0.95f)
								.scaleY(0.95f)
								.setDuration(30);
						break;
					case MotionEvent.ACTION_UP:
					default:
						v.setAlpha(1.0f);
						v.animate().scaleX(1f)
								.scaleY(1f)
								.setDuration(30);
				}
				return false;

			}

		});
	}

	/**
	 * Maps the tapped item's id to 1 service updates, 2 the favourite stops map and 3 the area map
	 * of all buses. An unknown id leaves 0 and only dismisses the popup.
	 */
	public void doMenuAction (View view) {
		 popupWindow.dismiss();
		int which = 0;
		if (view.getId() == R.id.serviceupdates)
			which = 1;
		if (view.getId() == R.id.showfavstops)
			which = 2;
		if (view.getId() == R.id.showallroutes)
			which = 3;
		switch (which) {
			case 1:
				showUpdates();
				break;
			case 2:
				showFavStops();
				break;
			case 3:
				Intent showMap = new Intent(
						getApplicationContext(),
						ShowAllBusesOnMap.class);
				showMap.putExtra("maptype", "area");
				showMap.putExtra("parent", getResources().getString(R.string.main_menu_title));
				startActivity(showMap);
				slideAnimation ();
				break;
		}

	}

	/**
	 * Each setting has two ids, its label and its box or action arrow, and both map to the same
	 * code. Settings 1 to 3 toggle in place and keep the popup open, with 2 and 3 also rebuilding
	 * the list so it reflects the new value; settings 4 to 8 open another screen or popup and
	 * dismiss the settings popup.
	 */
	public void doSettingsAction (View view) {
		int which = 0;
		if (view.getId() == R.id.timebox || view.getId() == R.id.timeformat)
			which = 1;
		if (view.getId() == R.id.showtimes || view.getId() == R.id.showtimesbox)
			which = 2;
		if (view.getId() == R.id.nomapdisplay || view.getId() == R.id.nomapdisplaybox)
			which = 3;
		if (view.getId() == R.id.areacovered || view.getId() == R.id.areaaction)
			which = 4;
		if (view.getId() == R.id.schedulemanager || view.getId() == R.id.schedaction)
			which = 5;
		if (view.getId() == R.id.colouraction || view.getId() == R.id.colourscheme)
			which = 6;
		if (view.getId() == R.id.colourpick || view.getId() == R.id.chooseraction)
			which = 7;
		if (view.getId() == R.id.choosefont || view.getId() == R.id.choosefontaction)
			which = 8;
		switch (which) {
			case 1:
				settings_checkbox(R.id.timebox,"hour12");
				break;
			case 2:
				settings_checkbox(R.id.showtimesbox,"show_times_main");
				refreshMenu();
				break;
			case 3:
				settings_checkbox(R.id.nomapdisplaybox,Constants.PREFERENCE_NO_MAP);
				refreshMenu();
				break;
			case 4:
				showAreaCovered();
				preferencesMenu.dismiss();
				break;
			case 5:
				startScheduleManager();
				preferencesMenu.dismiss();
				break;
			case 6:
				colourScheme();
				preferencesMenu.dismiss();
				break;

			case 7:
				chooseColours();
				preferencesMenu.dismiss();
				break;

			case 8:
				adjustFontSize();
				preferencesMenu.dismiss();
			default:
				break;

		}
	}

	/**
	 * Treats 15 to 120 as the range of the stored maximum font size and maps it onto a 0 to 100
	 * seek bar and back. For example a stored 57 gives (57 - 15) / 105 * 100 = 40, and moving the
	 * bar to 40 stores 0.4 * 105 + 15 = 57. Each change saves the value and rebuilds the list at
	 * once.
	 */
	private void adjustFontSize() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		View popupView = layoutInflater.inflate(R.layout.font_size_slider,
				null);
		int popupWidth = (int) DataModel.getInstance().screenWidth;
		// Taken as dp, since it is converted to pixels before the popup is measured.
		popupWidth -= 40;

		SeekBar seekBar = (SeekBar) popupView.findViewById(R.id.fontseek);
		seekBar.setMax(100);
		float size = DataModel.getInstance().getPreferenceFloat(Constants.PREFERENCE_MAX_FONT_SIZE);
		size -= 15f;
		size /= (120f-15f);
		size *= 100;
		seekBar.setProgress((int) size);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float fProgress = (float) progress;
				fProgress /= 100;
				fProgress *= 120f - 15f;
				fProgress += 15f;
				DataModel.getInstance().setPreference(Constants.PREFERENCE_MAX_FONT_SIZE,fProgress);
				refreshMenu();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});


		popupWidth = Utility.convertToPx(popupWidth, this);
		// Measured at the exact width with unbounded height, so the window can be sized to its
		// content.
		popupView.measure(View.MeasureSpec.makeMeasureSpec(popupWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		int measuredHeight = popupView.getMeasuredHeight();
		final PopupWindow questions = new PopupWindow(popupView, popupWidth, measuredHeight, true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		questions.setBackgroundDrawable(dw);
		int offset = 20;
		// Shown 20 dp to the right of endTopView and 200 dp below it.
		questions.showAsDropDown(endTopView,Utility.convertToPx(offset,this),Utility.convertToPx(200,this));
		Utility.dimBehind(questions);

	}

	/**
	 * Flips the boolean preference b and draws the box for the new value, so a preference that was
	 * false becomes true and gets the filled box. It needs settingsView, which Settings sets when
	 * the popup opens.
	 */
	private void settings_checkbox(int resource, String b) {
		TextView boxView = (TextView) settingsView.findViewById(resource);
		boolean checked = DataModel.getInstance().getPreferenceBool(b);
		DataModel.getInstance().setPreference(b, !checked);
		if (!checked) {
			boxView.setBackgroundResource(R.drawable.checkbox_filled);
		} else {
			boxView.setBackgroundResource(R.drawable.checkbox_empty);
		}
	}

	/**
	 * Prepares only the model, preferences, ads and layout; loading data and building the list
	 * happen in onResume. The three updateMenu calls leave menuShowing at 1, so the
	 * favourite-stops tab shows first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		readyToGo = false;
		mContext = this;
		setTheme(R.style.afterlaunch);
		localGPSdata = new ArrayList<GPSArrivalItem>();
		DataModel.getInstance().setContext(this);
		DataModel.getInstance().setPreference("use_gps_data_app",true);
		DataModel.getInstance().setPreference("userDate", "");
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		MobileAds.initialize(this);
		DataModel.getInstance().setupLocationCallBack();
		DataModel.getInstance().modelInitialized();
		DataModel.getInstance().createUniqueCode();
		// An empty colour key gets a default before the route colours and the colour scheme are
		// set up from it.
		if (DataModel.getInstance().getPreferenceString(Constants.COLOUR_KEY).length() == 0)
			DataModel.getInstance().setPreference(Constants.COLOUR_KEY, "000");
		DataModel.getInstance().initializeRouteColors();
		DataModel.getInstance().setCurrentColourScheme();
		DataModel.getInstance().getPreferenceString("unique code-rt");
		getURLset = new HashMap<String, GetURL>();
		System.out.println("RESTARTING ACTIVITY MAIN");
		tempGPSdata = new ArrayList<GPSArrivalItem>();
		menuShowing = 1;
		setContentView(R.layout.newmainmenu);
		setupMainButtons();
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(getResources().getString(R.string.main_menu_title));

		View backButton = findViewById(R.id.backbutton);
		backButton.setVisibility(View.GONE);
		View rightButton = findViewById(R.id.lastscreen);
		rightButton.setVisibility(View.GONE);

		endTopView = findViewById(R.id.endtopview) ;
		View settingsButton = findViewById(R.id.settings) ;
		settingsButton.setVisibility(View.VISIBLE);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest;
		adRequest= Utility.addTestDevices(true);
		message = (TextView) findViewById(R.id.message);
		mAdView.loadAd(adRequest);
		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

		// Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull cancels any timer and schedules a tick about 20 ms away; that tick still
				// goes through shouldMakeQueries, so within 8 s of the last round the spinner just
				// stops.
				clearTimer();
				setTimer(0,"OnrefreshListener");
			}
		});



		lv = (ListView) findViewById(R.id.list);
		requestObjects = new ArrayList<MainMenuUpdateItem>();
		updateArrivalTimes = new UpdateArrivalTime();
		model = DataModel.getInstance();
		updateMenu(2, findViewById(R.id.routes));
		updateMenu(3, findViewById(R.id.trips));
		updateMenu(1, findViewById(R.id.stops));
		fDownload = new DownloadFirebase(progressBar,true,this) {
			@Override
			public void onGetFileDate(String date, boolean ok) {
				super.onGetFileDate(date, ok);
				System.out.println("got file date:" + date);
			}


		};
		// Larry.checkDbVersion later reads the NEW_BUSDATA_AVAILABLE preference to decide whether
		// to offer a new schedule.
		fDownload.setFlagIfNeedNewDatabase();


	}


	/**
	 * Three paths: with the model not yet initialized the Larry loader runs and start-up continues
	 * from its callbacks; with menuItems still null the list was never built, so startApp builds
	 * it; otherwise this is a return to a built screen. On a return, once the model's next3AM time
	 * has passed, the stops for all routes are recomputed and a new next3AM is set.
	 */
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("LIFECYCLE: on Resume ");
		if (!DataModel.getInstance().modelInitialized()) {
			Larry larry = new Larry(this);
			larry.loadData();
		} else {
			// canTouch is set here as well as in onDataLoaded because this path skips the loader.
			canTouch = true;
			message.setVisibility(View.GONE);
			if (menuItems == null)
				startApp();
			else {
				Date d = new Date();
				if (model.next3AM.before(d)) {
					model.findAllStopsForAllRoutes();
					model.setNext3AM();
				}
				restOnResume();
			}
		}
	}

	/**
	 * Registers the location receiver, which onPause unregisters. It also sets readyToGo, which
	 * gates the popups, button feedback and the timer, and which onPause clears.
	 */
	private void restOnResume() {
		readyToGo = true;
		forceRequest = true;
		DataModel.getInstance().startLocationUpdates();
		DataModel.getInstance().getPreferenceString("userDate");
		LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,new IntentFilter("LOCATION_CHANGED"));
		if (DataModel.getInstance().modelInitialized()) {
			long currentTime = System.currentTimeMillis();
			currentTime -= timeWhenPaused;
			// After more than 45 s away the real-time results are dropped: a 30 s pause keeps them
			// and a 60 s pause clears them. timeWhenPaused is 0 before the first pause, so the
			// first resume always clears them, while both lists are still empty.
			if (currentTime > 45000) {
				localGPSdata.clear();
				tempGPSdata.clear();
			}
			System.out.println("Size of GPS re-entering main = " + localGPSdata.size());
			dateChanged = DataModel.getInstance().busAtStop();
			update = DataModel.getInstance().getRSSUpdater();
			update.fetch(MainMenu.this);
			// firstTime is read before refreshMenu because refreshDisplayedMenu sets it false. On
			// the first pass queries are left to the 2 s timer that refreshDisplayedMenu starts;
			// on later passes they run at once.
			boolean firstPass = firstTime;
			refreshMenu();
			if (!firstPass)
				makeQueries();
			Utility.favToJson();

		}
		boolean userSet = DataModel.getInstance().getPreferenceString("unique code").length() > 0;

		// The first_time_rt message shows at most once: the flag is set true right after whether
		// or not it was shown, so a user with no unique code at this point never sees it.
		if (!DataModel.getInstance().getPreferenceBool(Constants.RT_FIRST_TIME) && userSet) {
			showMessage(getString(R.string.first_time_rt), 1);
		}
		DataModel.getInstance().setPreference(Constants.RT_FIRST_TIME,true);
	}


	/**
	 * Stops the location feed and the receiver registered in restOnResume, cancels the timer and
	 * clears readyToGo so no timer starts while paused. The pause time feeds the 45 s check in
	 * restOnResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		System.out.println("Size of GPS leaving main = " + localGPSdata.size());
		DataModel.getInstance().stopLocationUpdates();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
		clearTimer();
		readyToGo = false;
		timeWhenPaused = System.currentTimeMillis();
	}

	/**
	 * Listens for the local "LOCATION_CHANGED" broadcast; the message extra is only logged, and
	 * each broadcast goes through the distance check in shouldUpdateBusLocation.
	 */
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String data = intent.getStringExtra("message");
			Log.d("receiver", "Inside MainMenu ->> Got message: " + data);
			shouldUpdateBusLocation();
		}
	};

	/**
	 * After a significant move a query round starts. makeQueries returns early when times are off,
	 * so in that case the list is re-sorted by distance and rebuilt instead.
	 */
	private void shouldUpdateBusLocation() {
		boolean shouldMove;
		shouldMove = significantLocationChange();
		if (shouldMove) {
			// we need to potentially re-sort the list plus re-run any queries
			makeQueries();
			if (!DataModel.getInstance().getPreferenceBool("show_times_main")) {
				Collections.sort(menuItems, new CustomComparator());
				listAdapter.notifyDataSetChanged();
				refreshDisplayedMenu();
			}

		}
	}

	/**
	 * The first call after the activity is created returns true. Later calls compare with the
	 * location saved at the previous call and then replace it, so each step is judged alone:
	 * several moves of .04 each never trigger, while one of .06 does, in whatever unit
	 * Utility.distanceFromMeToHere returns.
	 */
	private boolean significantLocationChange() {
		if (lastLocation == null) {
			lastLocation = DataModel.getInstance().currentLocation;
			return true;
		} else {
			double distance = Utility.distanceFromMeToHere(lastLocation);
			lastLocation = DataModel.getInstance().currentLocation;
			System.out.println("SIGN " + distance);
			return distance > .05d;
		}
	}

	/**
	 * Seeds DataModel with a fixed default location before any real fix arrives. The first time,
	 * unless "NO LOCATION" is set, it opens AskPermission and returns; menuItems stays null, so
	 * the next onResume calls startApp again and, with "loc requested" now set, goes on to
	 * showMainMenu.
	 */
	void startApp() {
		DataModel.getInstance().setContext(this);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		message = (TextView) findViewById(R.id.message);
		progressBar.setVisibility(View.GONE);
		message.setVisibility(View.GONE);

		Location loc = new Location("");
		loc.setLatitude(45.4215296);
		loc.setLongitude(-75.6971931);
		DataModel.getInstance().setCurrentLocation(loc);
		boolean gpsNotRequested = DataModel.getInstance().getPreferenceBool("NO LOCATION");
		if (!DataModel.getInstance().getPreferenceBool("loc requested") && !gpsNotRequested) {
			Intent locationWindow = new Intent(getApplicationContext(),
					AskPermission.class);
			// change the flag on preference so that we will not ask every time!
			DataModel.getInstance().setPreference("loc requested",true);
			startActivity(locationWindow);
			return;
		}

		showMainMenu();
		return;

	}

	/**
	 * Records the screen size in dp and pixels for the popup sizing code, wires the list's click
	 * and long-click handlers, creates the empty menuItems and its adapter, then calls
	 * restOnResume, which fills the list. menuItems is non-null from here on, so later resumes
	 * skip startApp.
	 */
	private void showMainMenu() {
		Display display = getWindowManager().getDefaultDisplay();
		float widthDp, heightDp;
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// Pixels divided by density give dp, e.g. 1080 px at density 2.625 is about 411 dp.
		float density1 = getResources().getDisplayMetrics().density;
		heightDp = outMetrics.heightPixels / density1;
		widthDp = outMetrics.widthPixels / density1;

		DataModel.getInstance().setScreenSize(widthDp, heightDp);

		System.out.println("screen width = " + widthDp);

		DataModel.getInstance().setScreenPixels(outMetrics.widthPixels, outMetrics.heightPixels);

		lv.setScrollingCacheEnabled(false);

		// A long press opens the context menu for the row's type, and showContextMenu keeps the
		// row index for doAction.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view,
										   int position, long id) {
				MainMenuDescriptor item = (MainMenuDescriptor) lv
						.getItemAtPosition(position);
				String type = item.getTypeOfItem();
				if (type.equals("stop"))
					showContextMenu("stop", position);
				if (type.equals("bus"))
					showContextMenu("bus", position);
				if (type.equals("trip"))
					showContextMenu("trip", position);
				return true;
			}

		});

		DataModel.getInstance().getStops();

		menuItems = new ArrayList<MainMenuDescriptor>();

		listAdapter = new TestMainMenuAdapater(this, menuItems);

		lv.setAdapter(listAdapter);
		// The list is still empty here, so on the stops or routes tab the intro message shows
		// until the refresh fills it.
		if (menuItems.size() == 0 && menuShowing < 3) {
			message.setVisibility(View.VISIBLE);
			message.setText(getResources().getString(R.string.intro_message));
		} else {
			message.setVisibility(View.GONE);
		}
		// A stop row opens ShowStopTimes for all its favourite routes through setBusForTimes and
		// the busKey "list", or the route editor if it has none. A route row makes that route the
		// only selected one and opens BusRouteDetail only if it has trips today. A trip row opens
		// TripPlan with its trip id.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long id) {
				String type = menuItems.get(position).getTypeOfItem();
				if (type.equals("stop")) {
					Stops stop = menuItems.get(position).getFavBusStop();

					Intent showStops = new Intent(getApplicationContext(),
							ShowStopTimes.class);
					showStops.putExtra("parent", getResources().getString(R.string.main_menu_title));
					showStops.putExtra("stopID",stop.getId());
					if (stop.getFavBusList().size() == 0) {
						editFavStop(position);
					} else {
						List<BusRoutes> theList = new ArrayList<BusRoutes>();
						Set<BusRoutes> s = stop.getFavBusList();
						for (BusRoutes r : s) {
							theList.add(r);
						}
						stop.setBusForTimes(theList);
						showStops.putExtra("busKey", "list");
						startActivity(showStops);
					}
				}

				if (type.equals("bus")) {
					BusRoutes route = menuItems.get(position)
							.getFavBusRoute();
					Intent showTimes = new Intent(getApplicationContext(),
							BusRouteDetail.class);
					String bKey = route.getRouteNumber() + "-"
							+ route.getRouteName();
					showTimes.putExtra("busKey",bKey);
					DataModel.getInstance().clearAllSelectedBusRoutes();
					route.setSelectedBus(true);

					if (DataModel.getInstance().getTripForBusForDate(bKey, route, Utility.today()).size() > 0 ) {
						startActivity(showTimes);
						slideAnimation();
					} else {
						Toast.makeText(MainMenu.this, "No trips today", Toast.LENGTH_SHORT).show();

					}

				}


				if (type.equals("trip")) {
					TripPlanDetails trip = menuItems.get(position).getTripPlan();
					Intent intent = new Intent(
							getApplicationContext(), TripPlan.class);
					intent.putExtra("tripID", trip.getTripID());
					intent.putExtra("parent", getResources().getString(R.string.main_menu_title));
					startActivity(intent);
					slideAnimation();

				}

			}
		});

		restOnResume();
	}



	/**
	 * Does nothing until restOnResume has set readyToGo.
	 */
	public void showStops(View view) {
		if (!readyToGo)
			return;
		Intent showStops = new Intent(getApplicationContext(),
				ShowBusStops.class);
		showStops.putExtra("parent",getResources().getString(R.string.main_menu_title));
		startActivity(showStops);
		slideAnimation ();
	}



	/**
	 * Routes and trips share one layout and stops have their own. The popup is placed like the
	 * three-dot menu, and the row is saved in rowSelected for doAction.
	 */
	public void showContextMenu(String which, int position) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		View popupView = null;

		if (which.equals("stop"))
			popupView = layoutInflater.inflate(
					R.layout.main_menu_stop_cell_context, null);

		if (which.equals("bus"))
			popupView = layoutInflater.inflate(
					R.layout.main_menu_route_cell_context, null);

		if (which.equals("trip"))
			popupView = layoutInflater.inflate(
					R.layout.main_menu_route_cell_context, null);


		cellContextMenu = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);

		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		cellContextMenu.setBackgroundDrawable(dw);

		int offset = (int) DataModel.getInstance().screenPixels;
		cellContextMenu.showAsDropDown(endTopView,offset - 8,0);
		Utility.dimBehind(cellContextMenu);
		cellContextMenu.setOutsideTouchable(true);

		rowSelected = position;

	}

	/**
	 * Row of the last long-pressed item, set by showContextMenu and read by doAction.
	 */
	private int rowSelected = 0;
	/**
	 * Maps the tapped menu item to an action on rowSelected: 1 street view, 2 edit description, 3
	 * edit the stop's routes, 4 remove from favourites. Street view and both edit actions read the
	 * row as a stop.
	 */
	public void doAction(View view) {
		cellContextMenu.dismiss();
		int id = 0;
		if (view.getId() == R.id.streetview)
			id = 1;

		if (view.getId() == R.id.editdescription)
			id = 2;

		if (view.getId() == R.id.editfavourite)
			id = 3;

		if (view.getId() == R.id.delete)
			id = 4;

		switch (id) {
			case 1:
				streetView(rowSelected);
				break;
			case 2:
				editFavDescription(rowSelected);
				break;
			case 3:
				editFavStop(rowSelected);
				break;
			case 4:
				deleteFavorite(rowSelected);
				break;
			default:
				break;


		}
	}

	/**
	 * Opens the tab chooser below the tapped view; selectFav, which dismisses this popup, turns
	 * the chosen button into a tab.
	 */
	public void showFavTypes(View view) {
		Utility.locateView(view);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.favpopup, null);
		popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(view);
		Utility.dimBehind(popupWindow);

		popupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				popupWindow.dismiss();
				return true;
			}
		});
	}

	public void showRoutes(View view) {

		Intent showRoutes = new Intent(getApplicationContext(),
				ShowBusRoutes.class);
		showRoutes.putExtra("parent",getResources().getString(R.string.main_menu_title));
		startActivity(showRoutes);
		slideAnimation ();
	}

	public void showUpdates () {

		Intent intent = new Intent(getApplicationContext(),
				ListOfServiceUpdates.class);
		startActivity(intent);
		slideAnimation ();

	}

	public void showFavStops() {
		Intent showMap = new Intent(getApplicationContext(),
				ShowMap.class);
		showMap.putExtra("maptype", "favstops");
		showMap.putExtra("parent", getResources().getString(R.string.main_menu_title));
		startActivity(showMap);
		slideAnimation ();
	}

	public void planTrip(View view) {

		Intent intent = new Intent(getApplicationContext(),
				TripPlan.class);
		intent.putExtra("tripID", "none");
		intent.putExtra("parent", getResources().getString(R.string.main_menu_title));
		startActivity(intent);
		slideAnimation ();
	}

	/**
	 * Maps the tapped button to the trips, stops or routes tab; an unknown id only closes the
	 * popup.
	 */
	public void selectFav(View view) {
		popupWindow.dismiss();
		int id = 0;
		if (view.getId() == R.id.favtripbutton)
			id = 1;
		if (view.getId() == R.id.favstopbutton)
			id = 2;
		if (view.getId() == R.id.favroutebutton)
			id = 3;


		switch (id) {
			case 1:
				favtrips(view);
				break;
			case 2:
				favstops(view);
				break;
			case 3:
				favroutes(view);
				break;
			default:
				break;

		}
	}

	/**
	 * Pull-to-refresh is off on the trip and route tabs, since only stop rows get live times; the
	 * list is rebuilt only when the tab actually changes.
	 */
	public void favtrips(View view) {
		swipeContainer.setEnabled(false);
		if (menuShowing != 3) {
			updateMenu(3, view);
			refreshMenu();
		}
	}

	/**
	 * Also starts a query round at once, because refreshMenu only fills times from real-time data
	 * already held.
	 */
	public void favstops(View view) {
				swipeContainer.setEnabled(true);
		if (menuShowing != 1) {
			updateMenu(1, view);
			refreshMenu();
			makeQueries();
		}
	}

	public void favroutes(View view) {
		swipeContainer.setEnabled(false);
		if (menuShowing != 2) {
			updateMenu(2, view);
			refreshMenu();
		}
	}

	/**
	 * Only records the current tab; callers rebuild the list with refreshMenu.
	 */
	private void updateMenu(int which, View view) {
		menuShowing = which;

	}

	/**
	 * For example tag 305 gives favourite row 3 and route index 4 in that stop's sorted favourite
	 * list; tag 300 gives route index -1, and the method returns without opening anything.
	 */
	public void showstopinfo(View view) {

		// the tag holds the favourite index * 100 plus the 1-based route index
		int favindex = (Integer) view.getTag() / 100;
		int routeindex = (Integer) view.getTag() % 100 - 1;

		Stops selectedBusStop = menuItems.get(favindex).getFavBusStop();

		Intent showStops = new Intent(getApplicationContext(),
				ShowStopTimes.class);
		showStops.putExtra("parent", getResources().getString(R.string.main_menu_title));
		showStops.putExtra("stopID", selectedBusStop.getId());
		List<BusRoutes> busList = selectedBusStop.getSortedFavBusList();
		if (routeindex < 0)
			return;
		BusRoutes route = busList.get(routeindex);
		showStops.putExtra("busKey", route.getRouteNumber() + "-" + route.getRouteName());
		startActivity(showStops);
		slideAnimation ();
	}

	/**
	 * Opens the full AppPreferences screen.
	 */
	public void Settingsx (View view) {
		Intent intent = new Intent(
				getApplicationContext(),
				AppPreferences.class);
		startActivity(intent);
		slideAnimation ();

	}

	/**
	 * Opens the settings popup and sets each of its three checkboxes from the current preference.
	 * settingsView keeps the popup's view so settings_checkbox can redraw a box after a tap, and
	 * touching the popup's own background dismisses it.
	 */
	public void Settings (View v) {
		if (!readyToGo)
			return;
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		View popupView = inflater.inflate(R.layout.settings_menu,
				null);
		settingsView = popupView;
		preferencesMenu = new PopupWindow(popupView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		preferencesMenu.setBackgroundDrawable(dw);
		preferencesMenu.setOutsideTouchable(true);
		preferencesMenu.showAsDropDown(endTopView, 0, 0);
		Utility.dimBehind (preferencesMenu);
		boolean preferenceSelected = DataModel.getInstance().getPreferenceBool("hour12");
		TextView box = (TextView) popupView.findViewById(R.id.timebox);
		if (preferenceSelected) {
			box.setBackgroundResource(R.drawable.checkbox_filled);

		} else {
			box.setBackgroundResource(R.drawable.checkbox_empty);

		}

		preferenceSelected = DataModel.getInstance().getPreferenceBool(Constants.PREFERENCE_NO_MAP);
		box = (TextView) popupView.findViewById(R.id.nomapdisplaybox);
		if (preferenceSelected) {
			box.setBackgroundResource(R.drawable.checkbox_filled);

		} else {
			box.setBackgroundResource(R.drawable.checkbox_empty);

		}
		preferenceSelected = DataModel.getInstance().getPreferenceBool("show_times_main");
		TextView times = (TextView) popupView.findViewById(R.id.showtimesbox);
		if (preferenceSelected) {
			times.setBackgroundResource(R.drawable.checkbox_filled);

		} else {
			times.setBackgroundResource(R.drawable.checkbox_empty);

		}
		preferencesMenu.setOutsideTouchable(true);
		popupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				preferencesMenu.dismiss();
				return true;
			}
		});
	}

	private void showAreaCovered() {
		Intent showMap = new Intent(getApplicationContext(),
				ShowMap.class);
		showMap.putExtra("maptype", "area");
		showMap.putExtra("parent", getResources().getString(R.string.main_menu_title));
		startActivity(showMap);
		slideAnimation ();
	}

	private void colourScheme() {

		Intent intent = new Intent(
				getApplicationContext(),
				ColourSchemeChooser.class);
		startActivity(intent);
		slideAnimation ();

	}

	private void chooseColours() {

		Intent intent = new Intent(
				getApplicationContext(),
				ColourChooser.class);
		startActivity(intent);
		slideAnimation ();

	}

	/**
	 * What is removed depends on the row type: a route is unflagged and removed from the saved
	 * favourites; a stop loses all its chosen routes and its flag and is then saved through
	 * addStopToFavourites, the same call the stop editor saves with; a trip is deleted. The list
	 * is then rebuilt so the row goes away.
	 */
	void deleteFavorite(int position) {
		Stops busStop = null;
		BusRoutes busRoute = null;
		TripPlanDetails trip = null;

		String type = menuItems.get(position).getTypeOfItem();

		if (type.equals("bus")) {
			busRoute = menuItems.get(position).getFavBusRoute();
			busRoute.setFavorite(false);
			DataModel.getInstance().removeBusFromFavourites(busRoute);
		}

		if (type.equals("stop")) {
			busStop = menuItems.get(position).getFavBusStop();
			busStop.clearFavBusList();
			busStop.setFavorite(false);
			DataModel.getInstance().addStopToFavourites(busStop);
		}

		if (type.equals("trip")) {
			trip = menuItems.get(position).getTripPlan();
			DataModel.getInstance().deleteTrip(trip);
		}

		refreshMenu();
	}

	/**
	 * Only logs and hands over to refreshDisplayedMenu.
	 */
	void refreshMenu() {
		System.out.println("REF: Refresh Menu");
		refreshDisplayedMenu();
	}

	/**
	 * Builds the stop editor: one checkbox row per route at the stop, a preview image of the
	 * chosen routes, and buttons for stop times, save, street view and cancel. selections starts
	 * from the stop's current favourites, and a stop with a single route has it checked. The popup
	 * is 9/10 of the screen width with an x offset of 1/20, which centres it.
	 */
	private void popUpView(final ArrayList<BusRoutes> list, final Stops stop) {
		selections = new boolean[list.size()];
		int popupWidth = (int)DataModel.getInstance().screenPixels;
		int popupHeight = (int)DataModel.getInstance().screenPixelsHeight;
		int itemHeight;
		List<BusRoutes> busList = stop.getBusAtStop();
		List<BusRoutes> selectedLIst = new ArrayList<BusRoutes>();
		Set<BusRoutes> stopList = stop.getFavBusList();
		// Marks each route already in the stop's favourite set and collects it for the preview.
		// The index walks list and getBusAtStop() together; editFavStop builds list as a new
		// ArrayList from getBusAtStop(), so both have the same order.
		for (int i = 0 ; i < list.size();i++) {
			if (stopList.contains(busList.get(i))) {
				selections[i] = true;
				busList.get(i).setFavAtCurrentStop(true);
				selectedLIst.add(list.get(i));
			} else {
				busList.get(i).setFavAtCurrentStop(false);
			}
		}
		if (list.size() == 1) {
			selections[0] = true;
			if (!busList.get(0).isFavAtCurrentStop()) {
				selectedLIst.add(busList.get(0));
				busList.get(0).setFavAtCurrentStop(true);
			}
		}
		// Row height is the route-selection dimension plus 1 dp, or 10 px when the stop has no
		// routes.
		if (busList.size() > 0) {
			Utility.busRouteImage(busList.get(0), this);
			itemHeight = getResources().getDimensionPixelSize(R.dimen.routeselectionheight);
			itemHeight += Utility.convertToPx(1, this);
		} else {
			itemHeight = 10;
		}
		int barheight = getResources().getDimensionPixelSize(R.dimen.toolbarheight);
		int mheight = getResources().getDimensionPixelSize(R.dimen.searchbarheight);
		int adheight = getResources().getDimensionPixelSize(R.dimen.adheight);
		// screen height available below the toolbar and above the ad
		popupHeight -= barheight + Utility.convertToPx(44, this) + adheight;
		popupHeight -= Utility.convertToPx(25, this);
		int buttonsHeight = Utility.convertToPx(40, this) + 2 * getResources().getDimensionPixelSize(R.dimen.buttonheight);
		// Rows that fit below the limit after the buttons: with 1000 px available, 300 px of
		// buttons and 100 px rows, 7 fit. With 3 routes the list takes 300 px, the popup 600 px,
		// and offset (1000 - 600) / 2 = 200 centres it; with 12 routes the list is capped at 7
		// rows.
		int maxNoHeight = (popupHeight - buttonsHeight) / itemHeight;
		int listHeight;
		if (maxNoHeight > busList.size())
			listHeight = busList.size() * itemHeight;
		else
			listHeight = maxNoHeight * itemHeight;
		int popupHeightRequired = listHeight + buttonsHeight;

		int offset = (popupHeight - popupHeightRequired) / 2;

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.alert_dialog_stops, null);
		TextView stopNumber = (TextView) popupView.findViewById(R.id.stopid);
		TextView stopName = (TextView) popupView.findViewById(R.id.stopName);
		ImageView imageView = (ImageView) popupView.findViewById(R.id.buslist);
		stopNumber.setText(stop.getCode());
		stopNumber.setTypeface(null, Typeface.BOLD);
		stopNumber.setTextColor(Color.WHITE);
		stopNumber.setTextSize(13);
		stopNumber.setBackgroundResource(R.drawable.stopbackgroundn);
		stopName.setText(stop.getName());
		stopName.setTypeface(null, Typeface.BOLD);
		stopName.setTextColor(Color.WHITE);
		stopName.setTextSize(15);
		imageView.setImageBitmap(Utility.busStopDetail(selectedLIst, null, .6f, MainMenu.this));
		cellContextMenu = new PopupWindow(popupView,(popupWidth / 10) * 9,
				popupHeightRequired, true);

		// Touching the popup's own background closes it without saving.
		popupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				cellContextMenu.dismiss();
				return true;
			}
		});

		BusRouteChoiceAdapter adapter = new BusRouteChoiceAdapter(this,list);
		ListView listView = (ListView) popupView.findViewById(R.id.list);
		listView.setAdapter(adapter);
		final MainMenu activity = this;
		// Toggles the tapped route, redraws its checkbox and rebuilds the preview from every
		// checked route. Nothing is saved until the save button; only the route's favAtCurrentStop
		// flag changes here.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int i, long l) {
				TextView checkbox = (TextView) view.findViewById(R.id.checkbox);
				selections[i] = !selections[i];
				if (selections[i])
					checkbox.setBackgroundResource(R.drawable.checkbox_filled);
				else
					checkbox.setBackgroundResource(R.drawable.checkbox_empty);
				ArrayList<BusRoutes> sel = new ArrayList<BusRoutes>();
				for (int j = 0; j < list.size(); j++)
					if (selections[j]) {
						sel.add(list.get(j));

					}
				list.get(i).setFavAtCurrentStop(selections[i]);
				Bitmap bitmap = Utility.busStopDetail(sel, null, 0.6f,activity);
				imageView.setImageBitmap(bitmap);

			}
		});


		Button action = (Button) popupView.findViewById(R.id.stoptimes);
		// Opens ShowStopTimes for the routes checked right now, saved or not; with none checked it
		// only closes the popup.
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent showStops = new Intent(getApplicationContext(),
						ShowStopTimes.class);
				showStops.putExtra("parent", getResources().getString(R.string.bus_stops));
				showStops.putExtra("stopID",stop.getId());
				List<BusRoutes> busList = stop.getBusAtStop();
				List<BusRoutes> routeList = new ArrayList<BusRoutes>();
				for (int i = 0; i < selections.length; i++)
					if (selections[i])
						routeList.add(busList.get(i));
				stop.setBusForTimes(routeList);
				showStops.putExtra("busKey", "list");
				if (routeList.size() > 0)
					startActivity(showStops);
				cellContextMenu.dismiss();
			}


		});

		action = (Button) popupView.findViewById(R.id.savefavourite);
		// Replaces the stop's favourite set with the checked routes, marks the stop favourite only
		// if at least one is checked, and saves it. The adapter is told to redraw, but the list is
		// not rebuilt here.
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataModel m = DataModel.getInstance();
				List<BusRoutes> busList = stop.getBusAtStop();
				Set<BusRoutes> busListSet = stop.getFavBusList();
				busListSet.clear();
				boolean isFavorite = false;
				for (int i = 0; i < selections.length; i++)
					if (selections[i]) {
						stop.addBusToFavList(busList.get(i));
						isFavorite = true;
					}
				stop.setFavorite(isFavorite);
				m.addStopToFavourites(stop);
				listAdapter.notifyDataSetChanged();
				cellContextMenu.dismiss();
			}


		});



		action = (Button) popupView.findViewById(R.id.streetview);
		// keyLocation is set first because streetView(Stops) does nothing without it.
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keyLocation = new LatLng(stop.getLatitude(),stop.getLongitude());
				streetView(stop);
				cellContextMenu.dismiss();
			}
		});
		action = (Button) popupView.findViewById(R.id.cancel_action);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cellContextMenu.dismiss();
			}
		});
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		cellContextMenu.setBackgroundDrawable(dw);
		cellContextMenu.setOutsideTouchable(true);
		cellContextMenu.showAsDropDown(endTopView,popupWidth / 20,offset);
		Utility.dimBehind(cellContextMenu);

	}

	/**
	 * Opens the editor on a copy of the routes at the row's stop.
	 */
	void editFavStop(final int position) {

		Stops busStop;

		busStop = menuItems.get(position)
				.getFavBusStop();
		List<BusRoutes> list = busStop.getBusAtStop();
		popUpView(new ArrayList<BusRoutes>(list), busStop);

	}

	void editFavDescription(int position) {
		Stops busStop;
		busStop = menuItems.get(position)
				.getFavBusStop();
		getFavDescription(busStop);
	}
	/**
	 * Rebuilds menuItems for the current tab from DataModel. The stops tab lists favourite stops
	 * with at least one chosen route, nearest first, and updateNextBus then fills their times from
	 * the real-time data already held; the routes tab lists favourite routes and the trips tab
	 * every saved trip.
	 */
	void refreshDisplayedMenu() {

		List<Stops> busStops;
		List<BusRoutes> busRoutes;
		List<TripPlanDetails > planList;

		menuItems.clear();

		busStops = DataModel.getInstance().getStops();


		busRoutes = DataModel.getInstance().getRoutes();
		planList = DataModel.getInstance().getFavTrips();

			switch (menuShowing) {
				case 1:

					for (Stops stop : busStops) {
						if (stop.isFavorite() && stop.getFavBusList().size() > 0) {
							MainMenuDescriptor descriptor = new MainMenuDescriptor(
									"stop", stop);
							descriptor.setDistance(Utility.distanceFromStopToMe(stop));
							menuItems.add(descriptor);
						}
					}

					Collections.sort(menuItems, new CustomComparator());



					updateNextBus();
					break;
				case 2:

					for (BusRoutes busRoute : busRoutes) {
						if (busRoute.isFavorite()) {
							MainMenuDescriptor descriptor = new MainMenuDescriptor(
									"bus", busRoute);
							menuItems.add(descriptor);
						}
					}
					break;

				case 3:

					for (TripPlanDetails tripPlan : planList) {
						MainMenuDescriptor descriptor = new MainMenuDescriptor(
								"trip",tripPlan);
						menuItems.add(descriptor);
					}
					break;
			}


		// The intro message shows for an empty stops or routes tab but not for trips.
		if (menuItems.size() == 0 && menuShowing < 3) {
			message.setVisibility(View.VISIBLE);
			message.setText(getResources().getString(R.string.intro_message));
		} else {
			message.setVisibility(View.GONE);
		}

		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();

		// On the first rebuild the tick schedule starts 2 s out. setTimer cancels any earlier
		// timer, so this replaces the 0 s timer updateNextBus starts on the stops tab when no
		// round has run yet.
		if (firstTime)
			setTimer(2,"refresh menu");

		firstTime = false;

	}

	/**
	 * java.util.Timer runs tasks on its own background thread, so each tick is handed to the UI
	 * thread, where Timer_Tick touches views and lists.
	 */
	class UpdateArrivalTime extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(Timer_Tick);
		}
	}

	/**
	 * Gate for timer ticks and pull-to-refresh. No round starts while one is running, within 8 s
	 * of the last round's start, or before the list exists, and in the last two cases the spinner
	 * is stopped. With the last round at t = 0, a tick at 5 s is skipped and one at 10 s goes
	 * ahead.
	 */
	private void shouldMakeQueries() {
		System.out.println("TIMER: Make queries");
		if (refreshingList)
			return;

		if (lastRefreshTime != 0
				&& new Date().getTime() - lastRefreshTime < 8000) {
			swipeContainer.setRefreshing(false);
			return;
		}

		if (menuItems == null) {
			swipeContainer.setRefreshing(false);
			return;
		}

		makeQueries();
	}

	/**
	 * Builds one queue of real-time requests for the favourite stops and sends the first. Stops go
	 * in list order, which refreshDisplayedMenu sorts nearest first; the first stop is always
	 * queried, and after it any stop farther than 1.3 by Utility.distanceFromStopToMeQuick is
	 * skipped unless getSelecteForTimes() is set. Each favourite route of a queried stop adds one
	 * request, and the timer stays cancelled until updateNextBus restarts it.
	 */
	private void makeQueries() {
		if (!DataModel.getInstance().getPreferenceBool("show_times_main")) {
			swipeContainer.setRefreshing(false);
			return;
		}

		// A round in flight finishes on its own; a second one would share its queue.
		if (refreshingList)
			return;
		System.out.println("Update times\n");

		List<BusRoutes> routes ;
		requestObjects.clear();
		lastRefreshTime = new Date().getTime();
		Stops stop;
		int nearestStopDone = 1; // stays 1 until the first stop has been queried
		refreshingList = true;
		clearTimer();
		for (int i = 0; i < menuItems.size(); i++) {
			System.out.println("Update times " + i);

			String type = menuItems.get(i).getTypeOfItem();
			if (type.equals("stop")) {
				stop = menuItems.get(i).getFavBusStop();
				// once the first stop is queried, far away stops are skipped unless selected for times
				if (!stop.getSelecteForTimes() && Utility.distanceFromStopToMeQuick(stop) > 1.3 && nearestStopDone == 0) {
					continue;
				}
				routes = new ArrayList<BusRoutes>(stop.getFavBusList());
				for (BusRoutes route : routes) {
					// The key joins the route's bus key and the stop id, e.g. route key K at stop
					// S gives "K:S".
					String key = String.format(Locale.US, "%s:%s", route.getBusKey(), stop.getId());
					GetURL getURL=  getURLset.get(key);
					if (getURL == null) {
						final Stops stop1 = stop;
						 // The callback is bound to stop1, the stop the helper was made for; the
						 // cache key includes the stop id, so a reused helper always serves that
						 // same stop.
						 getURL = new GetURL(route, stop, getApplicationContext()) {
							@Override
							public void onGPSreceived(List<GPSArrivalItem> result, boolean success) {
								// When the request failed, this callback stops the spinner and moves on to the
								// next request, so the round still ends.
								if (!success) {
									clearRefreshOnMainThread();
									stop1.setGPSTimeRequested(false);
									makeNextRequestOnMainThread();
								} else {
									// Results only accumulate here; localGPSdata is replaced when
									// the whole queue is done.
									tempGPSdata.addAll(result);
									makeNextRequestOnMainThread();
									stop1.setGPSTimeRequested(true);
								}
							}
						};
						getURLset.put(key, getURL);
					}


					MainMenuUpdateItem request = new MainMenuUpdateItem(getURL, route, stop.getCode());
					requestObjects.add(request);
					System.out.println("Update times: \t" + i);
				}
				nearestStopDone = 0;
			}
		}
		// Cleared after the queue is built and before the first request goes out, so it holds only
		// this round's results. An empty queue goes straight to makeNextRequest's finishing
		// branch.
		tempGPSdata.clear();
		makeNextRequest();
		swipeContainer.setRefreshing(false);
		forceRequest = false;

	}

	/**
	 * Sends the head of the queue, or, when it is empty, copies the round's results into
	 * localGPSdata and calls updateNextBus. Each GetURL callback calls this again, so requests run
	 * strictly one after another.
	 */
	private void makeNextRequest () {
		if (requestObjects.size()== 0) {
			localGPSdata.clear();
			localGPSdata.addAll(tempGPSdata);
			updateNextBus();
		} else {
			GetURL getURL = requestObjects.get(0).getURLHelper();
			requestObjects.remove(0);
			getURL.postRequest(forceRequest);
		}

	}

	private void clearRefreshOnMainThread() {
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						swipeContainer.setRefreshing(false);
					}
				});
	}

	/**
	 * Posting to the UI thread keeps queue handling and view updates there whatever thread the
	 * callback runs on.
	 */
	private void makeNextRequestOnMainThread() {
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						makeNextRequest();
					}
				});
	}

	/**
	 * Ends a round: clears refreshingList and the spinner and restarts the timer, 10 s out if a
	 * round has run (first tick at 10020 ms) or at once if none has. With times on, each stop row
	 * gets a fresh distance and, for each of its first 16 sorted favourite routes, up to three
	 * next arrivals; the rows are then re-sorted nearest first.
	 */
	private void updateNextBus() {

		if (!DataModel.getInstance().getPreferenceBool("show_times_main")) {
			refreshingList = false;
			swipeContainer.setRefreshing(false);
			if (lastRefreshTime > 0)
				setTimer(10,"A1");
			else
				setTimer(0,"A2");

			return;
		}
		swipeContainer.setRefreshing(false);
		refreshingList = false;
		System.out.println("all request done, update the menu");

		Stops stop;
		for (int i = 0; i < menuItems.size(); i++) {

			String type = menuItems.get(i).getTypeOfItem();
			if (type.equals("stop")) {
				stop = menuItems.get(i).getFavBusStop();
				menuItems.get(i).setDistance(Utility.distanceFromStopToMeQuick(stop));
				ArrayList<BusRoutes> list = stop.getSortedFavBusList();
				// More than 15 routes keeps the first 16, e.g. 20 become 16; the list returned by
				// getSortedFavBusList is itself trimmed.
				if (list.size() > 15)
				{
					ArrayList<BusRoutes> temp = new ArrayList<BusRoutes>();
					for (int j = 0; j < 16; j++) {
						BusRoutes b = list.get(j);
						temp.add(b);
					}
					list.clear();
					list.addAll(temp);

				}
				int j = 0;
				for (BusRoutes r : list) {
					String stopID = stop.getId();
					// Scheduled times from an hour back, at most 20 of them, merged with the last
					// round's real-time data for this route and stop.
					ArrayList<StaticArrivalInfo> arrival =
					getNextArrivalTimes(getArrivalTimes(r, stop,-60, 20), localGPSdata, r, stopID);
					menuItems.get(i).clearArrivalTime(j);
					// Slot j is the route's position in the sorted favourite list and k the
					// arrival rank, so at most three arrivals show per route.
					for (int k = 0; k < Math.min(arrival.size(), 3);k++) {
						menuItems.get(i).setNextBusArrival(arrival.get(k).arrivalTime, j, k);
						menuItems.get(i).setGPS(arrival.get(k).GPS, j, k);
						menuItems.get(i).setShow(true,j,k);
						menuItems.get(i).setTripID(arrival.get(k).tripID,j,k);
					}

					j += 1;
				}



			}
		}
		Collections.sort(menuItems, new CustomComparator());

		listAdapter.notifyDataSetChanged();
		if (lastRefreshTime > 0)
			setTimer(10,"A1");
		else
			setTimer(0,"A2");

	}
	/**
	 * The first tick comes after time seconds plus 20 ms, then one every 10 s. For example,
	 * setTimer(2) fires at 2020 ms, then at 12020 ms. A fresh TimerTask is needed each time
	 * because a java.util.TimerTask can be scheduled only once. While the screen is paused no
	 * timer starts; the next resume starts it again.
	 */
	private void setTimer (int time, String reason) {
		if (!useTimer || !readyToGo)
			return;
		System.out.println("TIMER: 1" + reason);
		clearTimer();
		timer = new Timer();
		updateArrivalTimes = new UpdateArrivalTime();
		timer.scheduleAtFixedRate(updateArrivalTimes, time * 1000 + 20, 10000);
	}

	private void setTimer (String reason) {
		if (!useTimer)
			return;

		System.out.println("TIMER: 2" + reason);

		clearTimer();
		timer = new Timer();
		updateArrivalTimes = new UpdateArrivalTime();
		timer.scheduleAtFixedRate(updateArrivalTimes, 1000, 10000);
	}

	/**
	 * Timer.cancel stops future ticks; a tick already posted to the UI thread still runs.
	 */
	private void clearTimer () {
		if (!useTimer)
			return;
		if (timer != null)
			timer.cancel();
		timer = null;
	}

	/**
	 * Orders arrivals by their minutes value, smaller first; comparing parsed numbers rather than
	 * strings puts "3" before "12". If either value fails to parse, the pair counts as equal.
	 */
	public class TimeComparator implements Comparator<StaticArrivalInfo> {
		@Override
		public int compare(StaticArrivalInfo arg0, StaticArrivalInfo arg1) {
			int a, b;
			try {
				a = Integer.parseInt(arg0.arrivalTime);
				b = Integer.parseInt(arg1.arrivalTime);
			} catch (Exception e) {
				return 0;
			}
			if (b > a) {
				return -1;
			} else {
				return 1;
			}

		}

	}
	/**
	 * Orders rows by the distance stored on each descriptor, nearest first.
	 */
	public class CustomComparator implements Comparator<MainMenuDescriptor> {
		@Override
		public int compare(MainMenuDescriptor o1, MainMenuDescriptor o2) {
			double a = o1.getDistance();
			double b = o2.getDistance();
			if (b > a)
				return -1;
			else
			return 1;
		}
	}

	public void quickView() {
		Intent showAccess = new Intent(
				getApplicationContext(),
				QuickAccessList.class);
		startActivity(showAccess);
		slideAnimation ();

	}

	private void startScheduleManager() {

		Intent intent = new Intent(
				getApplicationContext(),
				ScheduleManager.class);
		startActivity(intent);
		slideAnimation ();

	}

	@Override
	protected void onDestroy() {
		System.out.println("LIFECYCLE: onDestroy MainMenu");
		super.onDestroy();
	}

	private void shareOnFacebook() {
		boolean facebookAppFound = false;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.velvetor.busbuddy");

		List<ResolveInfo> matches = getPackageManager().queryIntentActivities(shareIntent, 0);
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook")) {
				shareIntent.setPackage(info.activityInfo.packageName);
				facebookAppFound = true;
				break;
			}
		}
		if (!facebookAppFound) {
			String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=http://play.google.com/store/apps/details?id=com.velvetor.busbuddy";
			shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
		}

		startActivity(shareIntent);
	}

	/**
	 * The field starts with the current description. Ok stores the typed text on the stop and in
	 * DataModel under the stop id; Cancel keeps the old one.
	 */
	private void getFavDescription(final Stops thisStop) {
		AlertDialog alert;
		AlertDialog.Builder dialog;
		dialog = new AlertDialog.Builder(this);

		dialog.setTitle("Favourite Stop");
		dialog.setMessage("Enter a description for this stop");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		dialog.setView(input);
		String desc = thisStop.getFavDescription();
		input.setText(desc);

		dialog.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int whichButton) {
						String value = input.getText().toString();
						System.out.println("User typed = " + value);
						thisStop.setFavDescription(value);
						DataModel.getInstance().setFavStopDescription(thisStop.getId(),value);
					}
				});

		dialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int whichButton) {

					}
				});
		alert = dialog.create();
		alert.show();

	}

	/**
	 * Called right after startActivity so the next screen slides in from the right and this one
	 * out to the left.
	 */
	private void slideAnimation () {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}



	private void reallyInitializeApp() {

	}

	void deleteTrip(int position) {

	}

	/**
	 * Loads data while DataModel reports the model uninitialized: shows progress, offers or forces
	 * a schedule download when needed, opens the databases, initializes the model and then hands
	 * over to startApp. Each step continues from a download, dialog or ModeInitializer callback
	 * rather than returning a result.
	 */
	private class Larry {
		private Context mContext;
		private ProgressBar progressBar;
		private TextView message;
		private DownloadFirebase fDownload;
		private final String dbVersion = "97";
		private DataModel model;
		private DatabaseHelper newHelp;
		private FavouriteDatabaseHelper favouriteDb;
		private SQliteDatabaseHelper help;
		/**
		 * Set after a successful download so newStartApp skips the expiry check for the schedule
		 * just fetched.
		 */
		boolean newScheduleLoaded = false;

		public Larry(final Context context) {
			mContext = context;
		}

		/**
		 * The downloader built here is the one the dialogs use. On success it records newDbVersion
		 * as the current dbVersion, clears the initialized mark and restarts initialization; on
		 * failure it offers a retry.
		 */
		public void loadData() {
			progressBar = (ProgressBar) findViewById(
					R.id.progress);
			message = (TextView) findViewById(R.id.message);
			progressBar.setVisibility(View.VISIBLE);
			message.setVisibility(View.VISIBLE);
			model = DataModel.getInstance();
			fDownload = new DownloadFirebase(progressBar, true, mContext) {
				@Override
				public void onDatabaseDownloaded(String msg, boolean noError) {
					super.onDatabaseDownloaded(msg, noError);
					if (noError) {
						Log.d("receiver", "we're done - lets get this ball rolling");
						model.setPreference("dbVersion", model.getPreferenceString("newDbVersion"));
						newScheduleLoaded = true;
						DataModel.getInstance().clearModelInitialized();
						initializeApp();
					} else {
						alertView(1);
					}
				}
				@Override
				public void onDatabaseVersionDownloaded(String msg, boolean noError) {
					super.onDatabaseVersionDownloaded(msg, noError);
				}
			};

			checkDbVersion();


		}

		/**
		 * Reached when the loaded schedule has expired. If a new schedule is already flagged the
		 * download starts without asking; otherwise a dialog that can't be cancelled offers it.
		 * Network state is read once, when the dialog is built, and with no network OK leads to
		 * alert 99, whose Ok continues initialization.
		 */
		private void mustDownloadAlert() {
			boolean autoDownload = DataModel.getInstance().getPreferenceBool(Constants.NEW_BUSDATA_AVAILABLE);
			if (autoDownload) {
				DatabaseHelper.getInstance().closeDatabase();
				fDownload.downloadScheduleFile();
				return;
			}

			final boolean networkAvailable = isNetworkAvailable();

			AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);

			builder.setTitle("Bus Schedule has expired");

			builder.setMessage("Press OK to download an updated schedule");
			builder.setCancelable(false);


			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (networkAvailable) {
						message.setText("Downloading new schedule, please wait....");
						DatabaseHelper.getInstance().closeDatabase();
						fDownload.downloadScheduleFile();

					} else
						alertView(99);

				}
			});
			builder.show();

		}

		/**
		 * With a new schedule flagged, alert 99 reports no network and alert 0 offers the
		 * download, and start-up continues from the dialog's buttons. Without the flag
		 * initialization starts at once.
		 */
		private void checkDbVersion() {
			boolean flagAvailable = DataModel.getInstance().getPreferenceBool(Constants.NEW_BUSDATA_AVAILABLE);
			if (flagAvailable) {

				if (isNetworkAvailable() == false) {
					alertView(99);
					return;
				} else {
					alertView(0);
				}
				return;
			}
			initializeApp();
		}

		/**
		 * Runs once model data has loaded. An expired schedule, unless one was just downloaded,
		 * clears the model and stops and asks for a download; otherwise startApp builds the
		 * screen.
		 */
		private void newStartApp() {
			if (!newScheduleLoaded) {
				if (model.hasScheduleExpired()) {
					model.clearModelInitialized();
					model.clearAllStops();
					mustDownloadAlert();
					return;
				}
			}
			startApp();
			return;

		}


		/**
		 * Calls Larry's own reallyInitializeApp below.
		 */
		private void initializeApp() {

				reallyInitializeApp();
		}

		/**
		 * If DatabaseHelper.createHelper returns true the database is used as it is; otherwise the
		 * schedule is downloaded first. fDownload is replaced by a downloader whose success path
		 * clears the new-data flag and opens the database before completing, so later retries from
		 * alertView use it.
		 */
		private void reallyInitializeApp() {
			progressBar = (ProgressBar) findViewById(
					R.id.progress);
			message.setText("Initializing......");

			if (DatabaseHelper.createHelper(mContext)) {
				completeInitialization();
			} else {
				fDownload = new DownloadFirebase(progressBar, true, mContext) {
						@Override
						public void onDatabaseDownloaded(String msg, boolean noError) {
							super.onDatabaseDownloaded(msg, noError);
							if (noError) {
								Log.d("receiver", "we're done - lets get this ball rolling");
								newScheduleLoaded = true;
								DataModel.getInstance().setPreference(Constants.NEW_BUSDATA_AVAILABLE,false);
								DataModel.getInstance().clearModelInitialized();
								DatabaseHelper.getInstance().openDatabase();
								completeInitialization();

							} else {
								alertView(1);
							}


						}
					};
				fDownload.downloadScheduleFile();
			}
		}

		/**
		 * Hands the schedule and favourites databases to DataModel, then lets ModeInitializer load
		 * the model while its callbacks drive the progress bar and message; onDataLoaded
		 * re-enables touches and continues with newStartApp.
		 */
		private void completeInitialization() {
			newHelp = DatabaseHelper.getInstance();
			favouriteDb = new FavouriteDatabaseHelper(mContext);
			model.setDbHelper(newHelp, favouriteDb);
			favouriteDb.createDataBase();
			MI = new ModeInitializer() {
				@Override
				public void onDataLoaded(boolean success) {
					super.onDataLoaded(success);
					canTouch = true;
					newStartApp();

				}

				@Override
				public void updateProgress(int progressUpdate) {
					progressBar.setProgress(progressUpdate, true);
				}

				@Override
				public void setMessage(String s) {
					message.setText(s);
				}
			};
			MI.initializeModel(mContext);

		}

		/**
		 * Codes: 0 offers a download and shows the size from NEW_BUSDATA_SIZE, 1 offers a retry
		 * after a failed download, 99 reports no network. Code 99 gets a single Ok that continues
		 * without downloading; the others get YES, which downloads with the current fDownload, and
		 * NO or Cancel, which both continue without it.
		 */
		private void alertView (int whichAlert) {

			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(MainMenu.this);

			builder.setTitle("BusBuddy");
			String scheduleSize = DataModel.getInstance().getPreferenceString(Constants.NEW_BUSDATA_SIZE);
			switch (whichAlert) {
				case 0:
					builder.setMessage("Do you want to download a new schedule - size of file = " + scheduleSize);
					break;
				case 1:
					builder.setMessage("Download failed.  Try again?");
					break;
				case 99:
					builder.setMessage("Schedule update available, but Internet is not reachable at the moment");
					break;
				default:
					builder.setMessage("bad type in alertView\t");
			}
			builder.setCancelable(false);



			if (whichAlert == 99)
				builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						initializeApp();
					}
				});
			else {
				builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						message.setText(R.string.downloading_new_schedule_please_wait);
						fDownload.downloadScheduleFile();
					}
				});
				builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						initializeApp();

					}
				});
				builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						initializeApp();
					}
				});
			}

			builder.show();



		}
		/**
		 * True only when an active network exists and is connected; any exception while reading it
		 * counts as no network.
		 */
		private boolean isNetworkAvailable() {
			boolean networkAvailable = false;
			try {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				networkAvailable = activeNetwork != null && activeNetwork.isConnected();
			} catch (Exception e) {

			}
			return networkAvailable;
		}


	}

	/**
	 * Uses keyLocation, which both callers set from this stop just before; while it is null
	 * nothing opens.
	 */
	private void streetView (Stops stop) {
		if (keyLocation == null)
			return;
		Intent intent = new Intent(getApplicationContext(),
				StreetView.class);
		intent.putExtra("lat", keyLocation.latitude);
		intent.putExtra("lng", keyLocation.longitude);
		intent.putExtra("parent", getResources().getString(R.string.main_menu_title));
		intent.putExtra("stop",stop.getId());

		startActivity(intent);
	}


	private void streetView (int position) {
		Stops stop = menuItems.get(position)
				.getFavBusStop();
		keyLocation = new LatLng(stop.getLatitude(),stop.getLongitude());
		streetView(stop);
	}

	private void changeDateTime () {
		Intent intent = new Intent(getApplicationContext(),
				SetAlternateDateTime.class);
		startActivity(intent);
	}

	/**
	 * Merges scheduled arrivals with real-time items for one route and stop in three passes.
	 * First, items with rship 1 matching route, direction and stop go to the front as added trips
	 * with start time "xxx". Next, each entry takes the minutes until a matching item's computed
	 * time, matched by trip id or by start time and trip length; added entries match only rship 1
	 * items, scheduled ones only others, and rship 3 marks the entry cancelled. Last, entries are
	 * filtered and sorted by minutes.
	 */
	private ArrayList<StaticArrivalInfo> getNextArrivalTimes(ArrayList<StaticArrivalInfo> arrivalListIn, List<GPSArrivalItem> GPSListIn, BusRoutes route, String stopID) {
		ArrayList<StaticArrivalInfo> staticList, retList;

		String nowTimeString = Utility.nowTime();
		staticList = arrivalListIn;
		List<GPSArrivalItem> GPSlist = GPSListIn;

		int count;

		// add trips that exist only in the real-time data
		for (GPSArrivalItem item : GPSlist) {

			if ((item.getDirectionID() == route.getDirection())
					&& item.getRouteNum().equals(route.getRouteNumber())
					&& item.getStopID().equals(stopID)
					&& item.rship == 1
					) {
				StaticArrivalInfo staticInfo = new StaticArrivalInfo();

				staticInfo.tripID = item.tripID;
				staticInfo.tripLength = item.tripLength;
				staticInfo.directionID = "" + route.getDirection();
				staticInfo.routeNo = route.getRouteNumber();
				staticInfo.arrivalTime = item.getComputedArrivalTime();
				staticInfo.tripStartTime = "xxx";
				staticList.add(0,staticInfo);
				staticInfo.addedTrip = true;
			}
		}

			// replace scheduled times with real-time ones where a trip matches
			for (StaticArrivalInfo staticInfo : staticList) {
				for (GPSArrivalItem item : GPSlist) {
					if ((item.getDirectionID() == route.getDirection())
							&& item.getRouteNum().equals(route.getRouteNumber()) && item.getStopID().equals(stopID) &&
							(item.tripID.equals(staticInfo.tripID) ||
									(item.getRouteStartTime().equals(staticInfo.tripStartTime) &&
											item.tripLength == staticInfo.tripLength
									))
								&& (staticInfo.addedTrip?item.rship == 1:item.rship != 1)) {
						if (staticInfo.tripStartTime.equals("xxx"))
							System.out.println("got through");
						// For example a computed time 7 minutes from now gives "7" and marks the
						// entry as real-time.
						int n = Utility.minutesUntil(nowTimeString, item.getComputedArrivalTime());
						staticInfo.arrivalTime = String.format(Locale.US, "%d", n);
						staticInfo.GPS = true;
						if (item.rship == 3)
							staticInfo.cancelled = true;
					}

				}
			}


		// Kept entries must not be cancelled in the real-time data or in DataModel, must not end
		// at this stop, and must be 0 or more minutes away. The -60 window in getArrivalTimes lets
		// a scheduled trip up to an hour old still show when real-time data moves it into the
		// future; otherwise negative times drop here. Since count is checked after each entry, at
		// most six are kept.
		retList = new ArrayList<StaticArrivalInfo>();
		count = 0;

		for (StaticArrivalInfo staticInfo : staticList) {
			if (!staticInfo.cancelled) {
				String[] tripStops = DataModel.getInstance().getStopsForRoute(staticInfo.tripID);
				// skip trips that end at this stop
				if (stopID.equals(tripStops[tripStops.length-1]))
					continue;
				String schedKey = staticInfo.routeNo + "-" + staticInfo.directionID;
				String oldTripID = staticInfo.tripStartTime + "|" + staticInfo.tripLength + "|" + staticInfo.directionID;
				if (DataModel.getInstance().isTripCancelled(schedKey, staticInfo.tripID,oldTripID))
					continue;
				int minutesTilArrival = Integer.parseInt(staticInfo.arrivalTime);
				if (minutesTilArrival < 0)
					continue;
				retList.add(staticInfo);
				count++;
			}
			if (count > 5)
				break;
		}
		Collections.sort(retList, new TimeComparator());

		return retList;
	}

	/**
	 * Turns saved stop times into minutes from now, adding 1440 per dayNum: a helper result of -30
	 * with dayNum 0 stays -30 and passes a minMin of -60, while -30 with dayNum 1 becomes 1410.
	 * Entries at or below minMin are skipped, and the loop stops once maxNo entries are kept, so
	 * 20 gives at most 20.
	 */
	private ArrayList<StaticArrivalInfo> getArrivalTimes(BusRoutes route, Stops stop, int minMin, int maxNo) {

		String nowTimeString;
		ArrayList<StaticArrivalInfo> staticList = new ArrayList<StaticArrivalInfo>();
		int count;
			List<StopTimeInfo> stopTimeInfos = model.getArrivalTimesForBusAtStopUsingSaved(route, stop);
			String thisTime;

		nowTimeString = Utility.nowTime();
			count = 0;
			for (StopTimeInfo s : stopTimeInfos) {
				thisTime = s.getArrivalTime();
				int n = Utility.minutesUntilWithoutAdjustingTime(nowTimeString, thisTime);
				n += 1440 * s.dayNum;
				if (n > minMin) { //-60 for past arrivals
					thisTime = String.format(Locale.US, "%d", n);
					StaticArrivalInfo item = new StaticArrivalInfo();
					item.arrivalTime = thisTime;
					item.tripID = s.getRouteID();
					item.tripStartTime = s.getRouteStartTime();
					// tripLength is the trip's stop count; together with the start time it lets
					// getNextArrivalTimes match real-time items whose trip id differs.
					item.tripLength = model.getStopsForRoute(item.tripID).length;
					item.routeNo = route.getRouteNumber();
					item.directionID = "" + route.getDirection();
					staticList.add(item);
					count++;
					if (count > maxNo - 1)
						break;

				}
			}

		return staticList;
	}

	/**
	 * Plain dialog whose OK button only closes it.
	 */
	private void showMessage (String s, int type) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(MainMenu.this);

		builder.setTitle("BusBuddy");
		builder.setMessage(s);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {


			}
		});
		builder.show();

	}
}
