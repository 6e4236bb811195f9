package com.velvetor.busbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.velvetor.busbuddy.utils.DatabaseHelper;
import com.velvetor.busbuddy.utils.PointDatabaseHelper;
import com.velvetor.busbuddy.utils.ShapeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

// GPS: the GPS info is used to update the listed times relative to what the buses
// are really doing now. The reported bus positions are matched up with the scheduled
// times shown on the list so the adjusted times can be fed to the list adapter.

public class ShowStopTimes extends Activity implements
        OnMapReadyCallback {
    View header;
    ImageView favIconyes;
    ImageView favIconno;
    Context mContext;
    boolean multipleBus;
    TextView timerClock;
    boolean fromBusRoute;

    /**
     * Ascending minutes until arrival. Collections.sort is stable, so equal times keep their
     * order.
     */
    private static Comparator<StopTimeInfo> STOPTIME_COMPARITOR = new Comparator<StopTimeInfo>() {
        public int compare(StopTimeInfo c1, StopTimeInfo c2) {
            if (c1.getTimeUntilArrival() < c2.getTimeUntilArrival()) return -1;
            else if (c1.getTimeUntilArrival() > c2.getTimeUntilArrival()) return 1;
            else return 0;
        }
    };
    private static Comparator<BusRoutes> ROUTE_COMPARATOR = new Comparator<BusRoutes>() {
        public int compare(BusRoutes c1, BusRoutes c2) {
            return Utility.getRouteNumberForSort(c1).compareTo(Utility.getRouteNumberForSort(c2));
        }
    };
    /**
     * Set by refresh and cleared when GPS results are applied or the request fails.
     */
    boolean refreshingList = false;
    boolean getURLobjectCreated = false;

    private TextView stopNumber;
    private TextView stopName;
    private PopupWindow dotMenu;
    ListView lv;
    Stops stop;
    private List<StopTimeInfo> reducedArrivalInfo;
    private ImageView routeList;
    private StopTimeAdaptor listAdaptor;
    private String stopID;
    private String busKey;
    List<BusRoutes> busList;
    private LatLngBounds.Builder mapBounds;
    private FrameLayout mapContainer;
    private View bottomOfToolBar;
    private float initialY;
    private List<StopTimeInfo> arrivalInfo;
    private boolean mapPresent;

    // A map fragment to show the map if we need it.
    final MapFragment mapF = MapFragment.newInstance();

    /**
     * newRouteIDs whose paths have been drawn, so each is drawn once per activity.
     */
    Set<String> tripsAlreadyDrawn = new HashSet<>();

    private RealTimeUpdates updates;
    private GoogleMap map;
    private LatLng keyLocation;
    private boolean stopMarkerShown = false;
    /**
     * Bus markers from the last draw, removed before redrawing.
     */
    List<Marker> busPositionMarkers = new ArrayList<>();
    private List<GPSArrivalItem> GPSinfo;
    private UpdateArrivalTime updateArrivalTimes;
    private Menu menu;
    private boolean isCurrentFav;
    private SwipeRefreshLayout swipeContainer;
    private long lastRefreshTime;
    private boolean mapReady;
    private ShapeUtil shapeUtil;
    private int timeUntilUpdate = 15;
    private HashMap<String, Bitmap> busIconStore = new HashMap<String, Bitmap>();
    private Timer timer;
    /**
     * GPS-only trips already added to arrivalInfo.
     */
    private final HashSet<String> addedTripIDs = new HashSet<>();

    /**
     * Runs on the UI thread through runOnUiThread, so it may update views.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {

            //This method runs in the same thread as the UI.
            System.out.println("timer has gone off");
            timeUntilUpdate--;
            timerClock.setText(String.format(Locale.US, "%d", timeUntilUpdate));
            if (timeUntilUpdate <= 0) {
                refresh(); // will refresh and reset the counter.
                // This is set after refresh() sets 15, so automatic refreshes repeat every 20
                // ticks.
                timeUntilUpdate = 20;
            }

        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;

        // Path callbacks go through showRoutePath, which posts to the UI thread; an empty path is
        // ignored.
        shapeUtil = new ShapeUtil(this) {
            @Override
            public void onPathReceived(String encoded, boolean succeed) {
                super.onPathReceived(encoded,succeed);
                System.out.println("Encoded " + encoded);
                if(encoded.length() > 0) showRoutePath(encoded);
            }

        };

        // With no loaded model, the user is sent to the main menu; returning before setContentView
        // leaves no views.
        if (!DataModel.getInstance().modelInitialized()) {

            // just in case user came in cold....
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("refresh"));

        updates = DataModel.getInstance().getRSSUpdater();
        updates.fetch(this);

        GPSinfo = new ArrayList<>();

        setContentView(R.layout.showtimes);

        String prev = getIntent().getStringExtra("parent");
        bottomOfToolBar = findViewById(R.id.header);

        // set the title of this page. Also the parent page so user knows the page they're coming from
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(this.getResources().getString(R.string.stop_times_title));
        TextView parentView = findViewById((R.id.lastscreen));
        parentView.setText(prev);

        timerClock = (TextView) findViewById(R.id.countdown);
        timerClock.setText("");
        // Configure the refreshing colors
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Swipes within 20000 ms (20 s) of the last refresh only stop the spinner; otherwise the
        // spinner would keep spinning.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                long now = new Date().getTime();
                if(now - lastRefreshTime < 20000) {
                    swipeContainer.setRefreshing(false);
                    return;// ignore multiple requests in 20 seconds
                }
                lastRefreshTime = now;
                refresh();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        AdView adView = (AdView)findViewById(R.id.adView);

        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ShowStopTimes.this, (int)DataModel.getInstance().screenWidth);

        // Set the adaptive ad size on the ad view.
        if(adSize != AdSize.INVALID) adView.setAdSize(adSize);

        AdRequest adRequest = Utility.addTestDevices(true);
        adView.loadAd(adRequest);


        lv = (ListView) findViewById(R.id.list);
        stopNumber = (TextView) findViewById(R.id.stopid);
        stopName = (TextView) findViewById(R.id.stopname);

        // clear the data from the last screen
        reducedArrivalInfo = new ArrayList<>();


        // Add the images for this screen
        routeList = (ImageView) findViewById(R.id.buslist);
        favIconyes = (ImageView) findViewById(R.id.faviconyes);
        favIconno = (ImageView) findViewById(R.id.faviconno);
        header = findViewById(R.id.header);
        // A touch in the left 30% of the screen width and lower two thirds of the header toggles
        // the favourite, e.g. x under 324 on a 1080 px screen. Returning false lets the touch
        // continue to other handlers.
        header.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                System.out.println("STAR:" + x + " : " + y + "H height" + header.getMeasuredHeight());
                if (x < DataModel.getInstance().screenPixels * 0.3 && y > header.getMeasuredHeight() / 3) {
                    manageFavourite(true);
                }
                return false;
            }
        });

        // Times are loaded before the map is embedded because setUpMap reads stop and GPSinfo.
        showTimes();
        if (isFinishing()) return;   // an unknown stop or no times: no map to embed

        // If the user specified they want no map, hide the map area.
        if (!DataModel.getInstance().getPreferenceBool(Constants.PREFERENCE_NO_MAP)) {
            imbedMap();
        } else {
            FrameLayout sizerContainer = (FrameLayout) findViewById(R.id.mapsizer);
            sizerContainer.setVisibility(View.GONE);
        }
    }    // end of onCreate


    public void showRoutePath(String encoded) {
        // Map calls must run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<LatLng> coordinateList = PolyUtil.decode(encoded);
                // Simplify tolerance is 0.5 metres, which thins out nearly collinear points.
                coordinateList = PolyUtil.simplify(coordinateList,.5);
                int width = Utility.convertToPx(2,mContext);
                map.addPolyline(new PolylineOptions()    // draw the route on maps.
                        .addAll(coordinateList).width(width).color(Color.BLACK));
            }
        });
    }

    private void removeMap() {
        if (!mapPresent) return;
        FragmentManager fManager = getFragmentManager();
        FragmentTransaction fTran = fManager.beginTransaction();
        fManager.popBackStack();
        fTran.commit();
    }


    /**
     * Cancelling the timer stops ticks after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();

    }

    /**
     * The title follows isCurrentFav from setFavIcon.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (isCurrentFav) {
            // Find the menu item you want to change and change it
            MenuItem menuItem = menu.findItem(R.id.fav);
            menuItem.setTitle("Remove from Favourites");
        } else {
            MenuItem menuItem = menu.findItem(R.id.fav);
            menuItem.setTitle("Add to Favourites");
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // if the model isn't initialized, go to main menu
        if (!DataModel.getInstance().modelInitialized()) {
            System.out.println("resuming but model not initialized. Need to restart the app");
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        DataModel.getInstance().startLocationUpdates();

        // Any old timer is cancelled first so only one countdown runs.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        // The first tick fires immediately, so from 10 the first automatic refresh comes about 9
        // seconds after resuming.
        timeUntilUpdate = 10;
        timer = new Timer();
        updateArrivalTimes = new UpdateArrivalTime();
        timer.scheduleAtFixedRate(updateArrivalTimes,0, 1000);
    }


    // -------------------
    @Override
    public void onPause() {
        super.onPause();
        // Let's stop the updates on locations
        DataModel.getInstance().stopLocationUpdates();
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // ---------- timer task that ticks the countdown on the UI thread
    class UpdateArrivalTime extends TimerTask {
        public void run() {
            runOnUiThread(Timer_Tick);
        }
    }

    public void backbutton(View view) {
        finish();
        animationOut();
    }

    /**
     * The popup is anchored below the toolbar and shifted right by the screen width minus 8 px.
     * Touching its background dismisses it.
     */
    public void showMenu(View v) {
        System.out.println("hi");
        LayoutInflater mInflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);
        View popView = mInflater.
                inflate(R.layout.stoptime_dot_menu, null);

        // Create a PopupWindow with it
        dotMenu = new PopupWindow(popView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        int x = (int) DataModel.getInstance().screenPixels;

        dotMenu.showAsDropDown(bottomOfToolBar,
                x - 8, 0);

        Utility.dimBehind(dotMenu);

        TextView favCtrl = (TextView) popView.findViewById(R.id.favourite);

        if (isCurrentFav) favCtrl.setText("Delete from Favourites");
        else favCtrl.setText("Add to Favourites");

        dotMenu.setOutsideTouchable(true);

        popView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                dotMenu.dismiss();
                return true;
            }
        });


    }

    /**
     * The popup is dismissed before acting. The favourite action passes false so the icon is not
     * animated.
     */
    public void doMenuAction(View popView) {
        dotMenu.dismiss();

        int selection = 0;
        if (popView.getId() == R.id.refresh) selection = 1;
        if (popView.getId() == R.id.map) selection = 2;
        if (popView.getId() == R.id.favourite) selection = 3;

        switch (selection) {
            case 1:
                refresh();
                break;

            case 2:
                showMap();
                break;

            case 3:
                manageFavourite(false);
                break;

            default:
                break;
        }
    }

    // BroadcastReceiver for "refresh" requests
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }

    };

    // ------------------------------------------------------------------------------------------

    private void showTimes() {
        lv.setScrollingCacheEnabled(false);

        DataModel model = DataModel.getInstance();
        Intent i = getIntent();
        busKey = i.getStringExtra("busKey");
        stopID = i.getStringExtra("stopID");
        fromBusRoute = i.getBooleanExtra("fromBusRoute",false);
        stop = model.getStopFromID(stopID);
        if (stop == null) { finish(); return; }

        stop.setSelectedForTimes();


        stopName.setText(stop.getName());
        stopName.setTextColor(Color.parseColor("#ffffff"));
        stopNumber.setText(stop.getCode());
        stopNumber.setTextColor(Color.parseColor("#ffffff"));
        stopNumber.setBackgroundResource(R.drawable.stopbackgroundn);

        arrivalInfo = new ArrayList<>();

        boolean allFavourite = true;
        boolean singleBus;

        // busKey "fav" shows this stop's favourite routes, "list" all routes at the stop, and any
        // other value one route key.
        if (busKey.equals("fav") || busKey.equals("list")) {
            //  All Fav and All buttons
            singleBus = false;
            busList = new ArrayList<>();
            if (busKey.equals("fav")) busList.addAll(stop.getFavBusList());
            else busList.addAll(stop.getBusForTimes());

            Collections.sort(busList, ROUTE_COMPARATOR);
            Bitmap bm = Utility.busStopDetail(busList, null, 0.6f, this);
            routeList.setImageBitmap(bm);

            for (BusRoutes b : busList) {
                if (!stop.getFavBusList().contains(b)) {
                    allFavourite = false;
                    break;
                }
            }
            setFavIcon(allFavourite, false);

            for (BusRoutes b : busList) {
                List<StopTimeInfo> justThisBus = model.getArrivalTimesForBusAtStopUsingSaved(b, stop);
                arrivalInfo.addAll(justThisBus);
            }
            multipleBus = true;

            // Only one fetcher is created per activity; a failed response leaves the GPS data and
            // list as they were and ends the refresh. A good one replaces GPSinfo whole and
            // reapplies it.
            if (!getURLobjectCreated) {
                urlFetcher = new GetURL(busList,stop,this) {
                    @Override
                    public void onGPSreceived(List<GPSArrivalItem> g,boolean success) {
                        if(!success) { refreshingList = false; swipeContainer.setRefreshing(false); return; }
                        GPSinfo.clear();
                        GPSinfo.addAll(g);
                        adjustTimeUntilArrival(true);
                    }
                };
                getURLobjectCreated = true;
            }

        } else {
            singleBus = true;// showtimes for single bus
            BusRoutes b = model.getBusRoute(busKey);
            busList = new ArrayList<>();
            busList.add(b);

            allFavourite = stop.getFavBusList().contains(b);


            setFavIcon(allFavourite, false);

            Bitmap bm = Utility.busStopDetail(busList, null, 0.5f, this);
            routeList.setImageBitmap(bm);

            List<StopTimeInfo> justThisBus = model.getArrivalTimesForBusAtStopUsingSaved(b, stop);
            arrivalInfo.addAll(justThisBus);
            b.setTripIDprovided(false);
            multipleBus = false;

            if (!getURLobjectCreated) {

                urlFetcher = new GetURL(b, stop, this) {
                    @Override
                    public void onGPSreceived(List<GPSArrivalItem> g,boolean success) {
                        if(!success) { refreshingList = false; swipeContainer.setRefreshing(false); return; }
                        GPSinfo.clear();
                        GPSinfo.addAll(g);
                        adjustTimeUntilArrival(true);
                    }
                };
                getURLobjectCreated = true;
            }


        }

        // With no times left, the user is told and the screen closes.
        if (arrivalInfo.size() == 0) {
            Toast.makeText(this, "No Stop Times to show", Toast.LENGTH_SHORT).show();
            this.alertView("No stop times left for today");
            finish();
            animationOut();
            return;
        }

        // Minutes until arrival plus 1440 per day of offset. Example: if minutesUntil gives 25 for
        // a 08:25 arrival at 08:00, dayNum 0 yields 25 and dayNum 1 yields 1465.
        for (StopTimeInfo si : arrivalInfo) { // compute the time until arrival for each item
            String arrivalTiming = si.getArrivalTime();
            int daysOffset = si.dayNum;
            si.setTimeUntilArrival(Utility.minutesUntil(Utility.nowTime(), arrivalTiming) + daysOffset * 1440);
            si.setGPSarrivalTime("");
            si.setGPSfound(false);
            String routeID = si.getRouteID();

            // if we don't find an item to adjust, we will at least know whether it's a last stop
            String[] allStopsForRoute = model.getStopsForRoute(routeID);
            // The last stop ID in the route's list is its end, so an item there is flagged as a
            // last stop.
            if (allStopsForRoute[allStopsForRoute.length - 1].equals(si.getStop().getId())) {
                si.setLastStop(true);

            } else si.setLastStop(false);
        }


        // pare down the list to the items that haven't passed yet.
        for(StopTimeInfo si : arrivalInfo) {
            int tua = si.getTimeUntilArrival();
            // Keeps entries from one minute past (greater than -2) up to below 1000000 minutes.
            if(tua < 1000000 && tua > -2) reducedArrivalInfo.add(si);
        }

        // Soonest arrival first.
        Collections.sort(reducedArrivalInfo, STOPTIME_COMPARITOR);

        listAdaptor = new StopTimeAdaptor(this, reducedArrivalInfo);
        lv.setAdapter(listAdaptor);

        // GPS data from an earlier screen is dropped before the first request so stale positions
        // are not matched.
        GPSinfo.clear();
        DataModel.getInstance().clearGPSforStop(stopID);

        // A single route uses postRequest; the "fav" and "list" modes use the multi-route request.
        if(singleBus) urlFetcher.postRequest(false);
        else urlFetcher.postMultipleReqest();

        // The first load counts as a refresh, so a swipe within 20 seconds of opening is ignored.
        lastRefreshTime =(new Date()).getTime();

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v,
                                           int i, long id) {

                // Returning true consumes the long press so no click follows it.
                return true;
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                StopTimeInfo sti = reducedArrivalInfo.get(position);

                Stops theStop = reducedArrivalInfo.get(position).getStop();

                // The scheduled and GPS times are stored on the stop before the detail screen
                // opens.
                theStop.setBusArrivalTime(sti.getArrivalTime(), sti.getGPSarrivalTime());
                theStop.setBusArrivalTimeAlreadySet();

                BusRoutes b = sti.getBus();
                b.setCurrentTripID(sti.getRouteID());

                Intent intent = new Intent(getApplicationContext(), BusRouteDetail.class);
                intent.putExtra("busKey", b.getBusKey());
                // A GPS-only trip opens the detail page with its prototype's scheduled trip ID
                // instead of its own.
                if(sti.tripAdded)
                    intent.putExtra("routeID", sti.prototypeRouteID);
                else
                    intent.putExtra("routeID", sti.getRouteID());

                intent.putExtra("parent", getResources().getString(R.string.stop_times_title));

                intent.putExtra("fromStopTimes",true);
                startActivity(intent);
                slideAnimation();
            }
        });
    }

    /**
     * Each pass rebuilds the list in three steps: add items for GPS trips missing from the
     * schedule (rship 1), recompute every time from the schedule and overlay matched GPS times,
     * then publish the filtered GPS data and rebuild the adapter. Matching and list rebuilding
     * happen only when fromGPS is true.
     */
    private void adjustTimeUntilArrival(boolean fromGPS) {


           /*  First we copy the reported bus positions to the current arrivalInfo.  This way
                when we sort it for display, the times will be correct.
            */

        if (fromGPS) {
            // if we didn't get here from getGPS, then the "RSSused" flag won't be set.
            // so if we get here from the time update, then we don't reset the used flag
            for (GPSArrivalItem g : GPSinfo) {
                g.setItemUsed(false);
            }
        }


        // handle the case where GPS shows a trip not in schedule
        for (GPSArrivalItem gpsInfo : GPSinfo) {
            // rship 1 marks a trip missing from the schedule. addedTripIDs blocks the same trip in
            // later passes, but in one pass both directions may each add an item.
            if (gpsInfo.rship == 1) { // new trip flag. Don't modify arrival data. We'll create a new item instead.
                if (addedTripIDs.contains(gpsInfo.tripID)) continue; // already added this TripID
                String routeNumber = gpsInfo.getRouteNum();
                int direction = gpsInfo.getDirectionID();
                BusRoutes gpsBus = gpsInfo.getBus();

                for(int dir = 0; dir < 2;dir++) {
                   // use a direction from both possible directions
                   BusRoutes theBus = DataModel.getInstance().getBusFromDirection(routeNumber, dir);
                   Stops theStop = DataModel.getInstance().getStopFromID(gpsInfo.getStopID());
                   if (theBus == null || theStop == null) continue; // no such bus or stop.


                    StopTimeInfo si = new StopTimeInfo(gpsInfo.getComputedArrivalTime(), gpsInfo.tripID,
                            "", "", "", theStop, false, "");

                    si.setBus(theBus);
                    si.tripAdded = true;
                    si.tripLength = gpsInfo.tripLength;   // matched against the GPS item's below

                       // Direction and bus are set before getPrototype so the lookup uses the
                       // direction being tried; the item's own are put back after the loop.
                       gpsInfo.setDirectionID(dir);
                       gpsInfo.setBus(theBus);

                       // get the Tripheadsign for a route that matches this one
                       // to deal with case where none is provided....
                       StopTimeInfo prototype = Utility.getPrototype(gpsInfo,arrivalInfo);
                       // Without a scheduled trip to copy from, nothing is added for this
                       // direction.
                       if(prototype == null) continue;// no scheduled trip to use as a prototype
                       si.prototypeRouteID = prototype.getRouteID();// this is the trip id of the prototype found in schedule
                       si.setNewRouteID(prototype.getNewRouteID());
                       si.setTripHeadSign(prototype.getTripHeadSign());

                       si.setTripHeadSign(gpsInfo.headSign);
                       si.tripEndStop = prototype.tripEndStop;

                       arrivalInfo.add(si);
                       // The route ID becomes the GPS trip ID after adding so the trip ID test in
                       // the matching loop finds this item.
                       si.setRouteID(gpsInfo.tripID);
                       addedTripIDs.add(gpsInfo.tripID);// once added we don't want to add it again
                }
                gpsInfo.setDirectionID(direction);
                gpsInfo.setBus(gpsBus);
            }
        }

        for (StopTimeInfo si : arrivalInfo) {
            try {
                String arrivalTiming = si.getArrivalTime(); // matches what we will set in the bus position
                String nowTime = Utility.nowTime();
                // Every pass starts again from the scheduled time and clears the GPS fields below,
                // so an entry that no longer matches a GPS item falls back to its schedule.
                si.setTimeUntilArrival(Utility.minutesUntil(nowTime, arrivalTiming) + 1440 * si.dayNum);
                if (si.lastStop()) {
                    System.out.println("TEST: Last stop for route arrival time = " + si.getArrivalTime());
                }
                String routeStartTime = si.getRouteStartTime();
                BusRoutes b = si.getBus();

                String routeIDnum = b.getRouteNumber();

                String rLabel = b.getRouteName();
                rLabel = rLabel.replaceAll(" ", "");
                rLabel = rLabel.replaceAll("\\.", "");
                String scheduleStopID = si.getStop().getId();
                si.setGPSarrivalTime("");
                si.setGPSfound(false);

                if (fromGPS) {
                    // loop through all the busPosition items for this stop
                    // look for a match to what we have here.

                    synchronized (GPSinfo) {
                        // A GPS item matches only if every test passes in order: same trip ID or
                        // same route start time, then same trip length, then same direction, then
                        // the same added-trip kind, then the same route number and stop ID. The
                        // first unused match wins and is marked used, so one GPS item adjusts at
                        // most one list entry per pass.
                        for (GPSArrivalItem g : GPSinfo) {


                            if (g.isItemUsed()) continue;

                            boolean routeStartTimeMatch = false;
                            boolean directionMatch = false;
                            boolean routeLengthMatch = false;
                            boolean rshipMatch = false;

                            if (si.getRouteID().equals(g.tripID)) routeStartTimeMatch = true;
                            if (si.getRouteStartTime().equals(g.getRouteStartTime()))
                                routeStartTimeMatch = true;
                            if (routeStartTimeMatch) {
                                if (si.tripLength == g.tripLength) routeLengthMatch = true;
                            }

                            if (routeLengthMatch) {
                                // sometimes two directions will have same scheduled corresponding trip.

                                if (si.getBus().getDirection() == g.getDirectionID())
                                    directionMatch = true;
                            }

                            if (directionMatch) {
                                // Added items accept only rship 1 reports and scheduled items
                                // accept only the others, so a GPS-only trip never overrides a
                                // scheduled entry and the reverse.
                                if(si.tripAdded) {
                                    if(g.rship == 1) rshipMatch = true; // this is part of how an item from GPS represents a trip not in scheduled.
                                }
                                else if(g.rship != 1) rshipMatch = true; // this is part of how an item from GPS represents a trip not in scheduled.
                            }

                            if (rshipMatch) {
                                if (si.getRouteID().equals(g.tripID)) System.out.println("MATCH!!!");
                                if (routeIDnum.equals(g.getRouteNum())) {
                                    if (scheduleStopID.equals(g.getStopID())) {

                                        // got one !!!!
                                        g.setItemUsed(true);// this flag will be cleared at the next update

                                        // get the route ID which will be needed to get the path

                                        g.newRouteID = si.getNewRouteID();
                                        g.oldRouteID = si.getRouteID();

                                        si.setGPSfound(true);
                                        // now we need the actual arrival time.

                                        double age = g.getAdjustmentAge();

                                        // With a negative age the entry is still flagged as
                                        // GPS-found but keeps its scheduled time. Example: now
                                        // 08:00, computed arrival 08:07, dayNum 0 gives 7 minutes.
                                        if (age >= 0) {

                                            //  get elapsed time in mins
                                            String newARR = g.getComputedArrivalTime();
                                            int theMins = Utility.minutesUntil(nowTime, newARR);
                                            si.setGPSarrivalTime(newARR);
                                            si.setTripHeadSign(g.getTripDestination());
                                            si.setBusType(g.getBusType());
                                            si.setVehicleID(g.vehicleID);
                                            si.engine = g.engine;
                                            si.setTripHeadSign(g.headSign);
                                            si.rship = g.rship;
                                            si.setTimeUntilArrival(theMins + 1440 * si.dayNum);
                                        }
                                        break; // break from the gpsinfo loop after processing the first one

                                    }
                                }
                            }
                        }
                    }
                } // end of if(fromGPS) block

            } catch (Exception e) {
                System.out.println("Exception  " + e.toString());
            }
        }

        // get the GPS updates into the datamodel so map displays can show it

        synchronized (DataModel.getInstance().getGPSdata()) {
            // we only want to show GPS for the what's displayed on the screen
            ArrayList<GPSArrivalItem> goodGPS = new ArrayList<>();
            for (GPSArrivalItem gi : GPSinfo) {
                // Only GPS items whose direction equals their bus's direction are published for
                // the map and other screens.
                if (gi.getDirectionID() == gi.getBus().getDirection()) goodGPS.add(gi);
            }
            DataModel.getInstance().setGPSdata(goodGPS);
            // this signals to other screens
            // that the schedule has new data.

            Intent intent = new Intent("NewData");

            intent.putExtra("message", "GPS");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        // If the map is not ready yet, onMapReady draws it later.
        if (mapReady) setUpMap();
        // if it's not up,it will be set up when it's ready.

        // now we pare the list down again and
        // sort the list so that the shortest time is first
        if (fromGPS) {

            reducedArrivalInfo.clear();
            for (StopTimeInfo si : arrivalInfo) {
                int tua = si.getTimeUntilArrival();
                // The GPS pass keeps buses up to two minutes late (greater than -3), one minute
                // more than the first load.
                if(tua < 1000000 && tua > -3) {
                    reducedArrivalInfo.add(si);
                }
            }

            Collections.sort(reducedArrivalInfo, STOPTIME_COMPARITOR);
            listAdaptor = new StopTimeAdaptor(this, reducedArrivalInfo);
            lv.setAdapter(listAdaptor);
        }

        // Clearing the flag lets the next refresh run and stops the swipe spinner.
        refreshingList = false;
        swipeContainer.setRefreshing(false);
    }


    /**
     * Requests arriving while one is in progress are dropped until adjustTimeUntilArrival clears
     * the flag. The countdown is reset to 15.
     */
    private void refresh() {

        if (refreshingList) return; // ignore repeated requests to update in middle of one
        Toast.makeText(this, this.getResources().getString(R.string.refreshing), Toast.LENGTH_SHORT).show();
        refreshingList = true;
        timeUntilUpdate = 15;

        if(multipleBus) {
            // For several routes, the fetcher's bus list is reset before the request.
            urlFetcher.resetBusList();
            urlFetcher.postMultipleReqest();
        }
        else urlFetcher.postRequest(false);


    }

    // -------------------------------------
    GetURL urlFetcher;


    // -------------------------------------
    void showMap() {
        Intent intent = new Intent(getApplicationContext(), ShowMap.class);


        intent.putExtra("stop", stopID);
        intent.putExtra("maptype", "busstop");
        intent.putExtra("buskey", busKey);

        // set the GPS data for just the bus(es) we're showing

        ArrayList<GPSArrivalItem> goodGPS = new ArrayList<>();
        for (GPSArrivalItem g : GPSinfo) {

            if (g.getDirectionID() == g.getBus().getDirection()) goodGPS.add(g);

        }
        DataModel.getInstance().setGPSdata(goodGPS);

        startActivity(intent);
        slideAnimation();

    }

    // ---------------------------------------------------------------


    private Boolean isFavourite() {
        boolean isFav = true;
        for (BusRoutes b : busList) {
            if (!stop.getFavBusList().contains(b)) {
                isFav = false;
                break;
            }
        }
        return isFav;
    }


    // toggle between set favorite and remove
    private void manageFavourite(boolean fromIcon) {


        // first see if it's set
        boolean allFavourite = true;
        for (BusRoutes b : busList) {
            if (!stop.getFavBusList().contains(b)) {
                allFavourite = false;
                break;
            }
        }

        if (allFavourite) { // turn it off.....
            if (busList.size() != stop.getFavBusList().size()) stop.setFavorite(true);
            else stop.setFavorite(false);
            for (BusRoutes b : busList) stop.removeBusFromFav(b);
            DataModel.getInstance().addStopToFavourites(stop);
        } else { // turn it on
            stop.getFavBusList().addAll(busList);
            stop.setFavorite(true);
            DataModel.getInstance().addStopToFavourites(stop);
        }
        // The new icon state is the opposite of the state before the toggle.
        setFavIcon(allFavourite ? false : true, fromIcon);// if I click on the icon then I want to scale it up
        // but do not recompute the bus image

    }

    /**
     * isCurrentFav set here drives the menu titles. Only taps on the icon animate it.
     */
    private void setFavIcon(boolean fav, boolean fromIcon) {
        if (fav) {
            favIconyes.setVisibility(View.VISIBLE);
            favIconno.setVisibility(View.GONE);
            if (fromIcon) Utility.scaleView(favIconyes, 1.0f, 1.3f);
        } else {
            favIconno.setVisibility(View.VISIBLE);
            favIconyes.setVisibility(View.GONE);
            if (fromIcon) Utility.scaleView(favIconno, 1.0f, 1.1f);
        }
        isCurrentFav = fav;
    }

    // ------  region for map handling-----------

    private void imbedMap() {
        // replace the current frame content with the map
        FragmentManager fManager = this.getFragmentManager();
        FragmentTransaction fTran = fManager.beginTransaction();

        fTran.add(R.id.myFrame, mapF);
        fTran.addToBackStack("myFrag");
        fTran.commit();
        fManager.executePendingTransactions();
        mapPresent = true;

        mapF.getMapAsync(this);

        mapContainer = (FrameLayout) findViewById(R.id.myFrame);
        FrameLayout sizerContainer = (FrameLayout) findViewById(R.id.mapsizer);
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mapContainer.getLayoutParams();


        // limit the initial size of the map to 1/4 of screen
        int height = (int) DataModel.getInstance().screenPixelsHeight;
        // The map starts at a quarter of the screen height, e.g. 2000 px gives 500 px.
        lp.height = height / 4;
        mapContainer.setLayoutParams(lp);


        // dragging the sizer resizes the map
        sizerContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                float startHeight = mapContainer.getHeight();
                final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mapContainer.getLayoutParams();
                float screenH = DataModel.getInstance().screenPixelsHeight;
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        initialY = event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float diff = event.getY() - initialY;
                        float newH = startHeight + diff;
                        if (newH < 40) newH = 0.0f;
                        // don't let user make the map more than 2/3 of screen
                        if (newH < screenH * 2 / 3 && newH >= 0) {

                            lp.height = (int) newH;
                            mapContainer.setLayoutParams(lp);
                        }
                        break;


                    case MotionEvent.ACTION_UP:

                        setUpMap();

                        break;
                }
                return true;
            }
        });

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        System.out.println("SHOWTIMES: OnMapReady");
        map = googleMap;
        // mapReady lets GPS updates redraw the map from now on.
        mapReady = true;
        map.setInfoWindowAdapter(new InfoWindow());
        setUpMap();
    }

    /**
     * Republishes filtered GPS, fits bounds around the stop, draws the stop marker once, and
     * replaces all bus markers on every call.
     */
    private void setUpMap() {

        Stops s = stop;

        ArrayList<GPSArrivalItem> goodGPS = new ArrayList<>();
        for (GPSArrivalItem g : GPSinfo) {

            if (g.getDirectionID() == g.getBus().getDirection()) goodGPS.add(g);

        }
        DataModel.getInstance().setGPSdata(goodGPS);


        List<GPSArrivalItem> currentData = DataModel.getInstance().getGPSdata();

        mapBounds = new LatLngBounds.Builder();

        LatLng position = new LatLng(s.getLatitude(), s.getLongitude());
        keyLocation = position;

        mapBounds.include(keyLocation);

        // draw a marker at the stop position
        if (!stopMarkerShown) { // draw the marker once
            map.addMarker(new MarkerOptions()
                    .position(position)
                    .title(s.getId())
                    .snippet("stop")
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.stopmarker)));
            stopMarkerShown = true;
        }
        // for freq refreshed data, remove any previous markers.
        for (Marker m : busPositionMarkers) {
            m.remove();
        }
        busPositionMarkers.clear();

        Set<BusRoutes> bMap = new HashSet<>();

        int itemCount = 0;

        for (GPSArrivalItem g : currentData) {
            BusRoutes theBus = null;
            // A bus is chosen only when route number and direction both match. With no match
            // theBus stays null, the code below throws, and the catch skips that item.
            for (BusRoutes b : busList) {
                int gpsDir = g.getDirectionID();
                int routeDir = b.getDirection();
                String gpsRouteNum = g.getRouteNum();
                String routeNum = b.getRouteNumber();

                if (routeDir == gpsDir && (routeNum.equals(gpsRouteNum))) {
                    theBus = b;
                    break;
                }
            }

            try {
                // A latitude of -1 means no position was reported, so no marker is drawn.
                if (g.getLatitude() != -1) { // report only the ones with position info
                    double lat = g.getLatitude();
                    double lng = g.getLongitude();
                    LatLng centre = mapBounds.build().getCenter();// limit radius to no longer than bounds

                    double diff = Utility.distanceBetweenLatLng(centre, position);

                    position = new LatLng(lat, lng);

                    // The first position of each route always widens the bounds; later ones only
                    // when diff is under 500.
                    if (!bMap.contains(theBus) || diff < 500) {
                        mapBounds.include(position);
                        bMap.add(theBus);
                    }

                    // Since creating the bus marker is very time-consuming
                    // we save in a map to avoid recreating it when new positions are added.

                    Bitmap busMarker = busIconStore.get(theBus.getRouteNumber() + theBus.getDirection());
                    if (busMarker == null) {
                        busMarker = Utility.createBusIcon(theBus, this);
                        busIconStore.put(theBus.getRouteNumber() + theBus.getDirection(), busMarker);
                    }

                    Marker m = map.addMarker(new MarkerOptions()
                            .position(position)
                            .title(g.getRouteNum() + " - " + g.getBus().getRouteName() + ", ends at " + g.getTripDestination())
                            .snippet("Arrival " + (g.isGPSfound() ? "(GPS) " : " (Sched) ") + g.getComputedArrivalTime())
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(busMarker))
                            .anchor(0.5f, .75f));

                    // add to a list of markers so we
                    // can delete them from the list when new positions come in
                    busPositionMarkers.add(m);
                }
                // see if we have not yet drawn the route
                try {
                    String rouNum = theBus.getRouteNumber();
                    String key = rouNum + "-" + theBus.getRouteName();

                    // oldRouteID is set only when a GPS item matched a list entry, so unmatched
                    // items never draw a route.
                    if (g.oldRouteID == null) { // do this or the encoded string lookup causes exception
                        System.out.println("huh??");
                        continue;
                    }
                    // Every item lacking a newRouteID shares this key, so only the first of them
                    // draws a route.
                    if (g.newRouteID == null) g.newRouteID = "whatever";
                    if (tripsAlreadyDrawn.contains(g.newRouteID)) {
                        System.out.println("SHOWTIMES: We already showed route " + g.newRouteID);
                        continue;
                    }
                    tripsAlreadyDrawn.add(g.newRouteID);

                    // itemCount is passed as the offset for each route drawn in this call.
                    showBusRoute(key, -1, g.newRouteID,itemCount);
                    itemCount++;
                } catch (Exception e) {
                    System.out.println("Exception " + e.toString());
                }

            } catch (Exception e) {
                System.out.println("Exception " + e.toString());
            }
        }

        // After a route is drawn, showBusRoute has replaced mapBounds with that route's stops, so
        // the zoom fits the route rather than the stop and buses.
        zoom();

    }// end of setupmap

    // show the stops and the path of the trip on the map
    void showBusRoute(String rowLabel, int travelMin, String tripID,int shift) {
        Bitmap bOutline = Utility.getBitmapFromXML(R.drawable.circle_outline,this);

        Bitmap bStart = BitmapFactory.decodeResource(getResources(),R.drawable.startofroute);
        Bitmap bEnd = BitmapFactory.decodeResource(getResources(),R.drawable.endofroute);

        PointDatabaseHelper db = new PointDatabaseHelper(this);
        db.openPointDatabase();

        String[] stopInfo = DataModel.getInstance().getStopsForNewRoute(tripID);



        DatabaseHelper dbx = DatabaseHelper.getInstance();
        String encodedString = dbx.getEncodedPath(tripID);

        // An empty encoded path draws no line, but the stops are still drawn.
        if(encodedString.length() > 0) {

            List<LatLng> coordinateList = PolyUtil.decode(encodedString);
            int width = Utility.convertToPx(2,this);
            map.addPolyline(new PolylineOptions()    // draw the route on maps.
                    .addAll(coordinateList).width(width).color(Color.BLACK));
        }

        List<Stops> stops = new ArrayList<>();
        DataModel.getInstance().getBusRoute(rowLabel);
        for (String stopID : stopInfo) {
            Stops s = DataModel.getInstance().getStopFromID(stopID);
            stops.add(s);
        }

        Stops lastStop = stops.get(stops.size() - 1);


        // Bounds restart here so the camera fits only this route's stops.
        mapBounds = new LatLngBounds.Builder();

        boolean startSymbol = true;
        for (Stops theStop : stops) {
            LatLng loc = new LatLng(theStop.getLatitude(), theStop.getLongitude());

            Bitmap bm;

            if(startSymbol) {
                bm = bStart;
            }
            else if (theStop == lastStop) { // last stop
                bm = bEnd;
            } else {
                bm = bOutline;
            }

            mapBounds.include(loc);

            map.addMarker(new MarkerOptions()
                    .position(loc)
                    .title(theStop.getId())
                    .snippet("stop")
                    .icon(BitmapDescriptorFactory
                            .fromBitmap(bm))
                    .anchor(0.5f,0.5f));

            Utility.adjustCoord(loc,shift);

            startSymbol = false;
        }

        // The padding-only form throws IllegalStateException if the map has not been laid out yet;
        // the width and height form avoids needing the layout.
        try { // this will throw exception if the bounds only had one coordinate
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 5);
            map.animateCamera(cu);
            System.out.println("Set with padding");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 400, 400, 0);
            map.animateCamera(cu);
            System.out.println("Set with wh");
        }
        db.closeDatabase();
    }

    private void drawPoints(String segmentStr,int width, int shift) {

        List<LatLng> segCoords = PolyUtil.decode(segmentStr);

        LatLng last = segCoords.get(0);

        last = Utility.adjustCoord(last, shift);
        for (int i = 1; i < segCoords.size(); i++) {

            LatLng next = segCoords.get(i);
            next = Utility.adjustCoord(next, shift);

            map.addPolyline(new PolylineOptions().add(last, next)
                    .width(width).color(Color.BLACK).geodesic(false));
            last = next; //for next segment
        }

    }

    /**
     * Returns 0 when no drawable has that name.
     */
    public int getDrawableIdentifier(String name) {
        return getResources().getIdentifier(name, "drawable", "com.velvetor.busbuddy");
    }


    void zoom() {

        if (mapBounds != null) {
            try { // this will throw exception if the bounds only had one coordinate
                // Padding of 80 px keeps markers off the map edges.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 80);
                map.animateCamera(cu);
                System.out.println("Set with padding");
            } catch (IllegalStateException e) {
                e.printStackTrace();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 400, 400, 0);
                map.animateCamera(cu);
                System.out.println("Set with wh");
            }
        }
    }

    private void alertView(String msg) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle("Arrival Info");
        dlgAlert.setMessage(msg);


        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlgAlert.show();
    }

    private void slideAnimation() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void animationOut() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animationOut();
    }


    /**
     * getInfoWindow returns null so the default frame wraps getInfoContents. Non-stop markers
     * return null and get the default title and snippet contents.
     */
    private class InfoWindow implements GoogleMap.InfoWindowAdapter {

        public View getInfoWindow(Marker marker) {
            return null;
        }

        public View getInfoContents(Marker marker) {
            keyLocation = marker.getPosition();
            ImageView busImage;
            String snippet = marker.getSnippet();
            // Only markers with snippet "stop" get the custom stop view.
            if (!snippet.equals("stop")) return null;
            View popup = getLayoutInflater().inflate(R.layout.infowindowforstopnew, null);


            TextView t1 = (TextView) popup.findViewById(R.id.stopid);

            System.out.println("Marker title = " + marker.getTitle());
            Stops s = DataModel.getInstance().getStopFromID(marker.getTitle());
            if (s == null) return null;

            t1.setText(s.getCode());
            t1.setTypeface(null, Typeface.BOLD);
            t1.setTextColor(Color.WHITE);
            t1.setBackgroundResource(R.drawable.stopbackgroundn);

            TextView t2 = (TextView) popup.findViewById(R.id.stopName);
            t2.setText(s.getName());
            t2.setTypeface(null, Typeface.BOLD);
            t2.setTextColor(Color.BLACK);

            Utility.getBusList(s);
            busImage = (ImageView) popup.findViewById(R.id.buslist);
            Bitmap bm = Utility.busStopDetail(s.getBusAtStop(), 0f, getApplicationContext());

            busImage.setImageBitmap(bm);


            return popup;
        }


    }
}// end of activity
