/*
 * Shows one Google map screen whose content depends on the "maptype" intent extra. The modes are a
 * bus route with live vehicles, one stop with the buses heading to it, the covered-area rectangle,
 * a multi-leg journey drawn from encoded polylines, a business with its nearby stops, and all or
 * only favourite stops. onCreate sets the layout and requests the map. onMapReady and setUpMap
 * centre the camera, and restOfMapSetup waits for onMapLoaded before it branches on the mode. Each
 * mode fills the shared mapBounds builder, which zoom and showme fit the camera to. Vehicle
 * positions arrive through the RemoteOperations callback, and tapping a stop opens a popup for
 * favourites, stop times and street view.
 */
package com.velvetor.busbuddy;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.velvetor.busbuddy.utils.DatabaseHelper;
import com.velvetor.busbuddy.utils.PointDatabaseHelper;
import com.velvetor.busbuddy.utils.ShapeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also listens for marker drags, though the drag callbacks only log.
 */
public class ShowMap extends FragmentActivity implements
        GoogleMap.OnMarkerDragListener, OnMapReadyCallback {

    /**
     * Null until onMapReady stores the map; restOfMapSetup checks it before doing anything.
     */
    private GoogleMap map;
    /**
     * Assigned in onCreate only when the data model is already initialised.
     */
    private DataModel model;
    private String busStop;
    private String mapType;
    /**
     * Bounds that the camera fits: each mode rebuilds it, and zoom() uses it, doing nothing while
     * it is null.
     */
    LatLngBounds.Builder mapBounds;
    /**
     * The user's position as read by showme(), which includes it in the fitted bounds.
     */
    private LatLng current;
    /**
     * Stops near the business, looked up from the comma-separated ids in the "busStops" extra.
     */
    private List<Stops> closeBusStops;
    private boolean showOnlyFavStops;
    private String businessName;
    private String businessAddress;
    private LatLng businessLoc;
    /**
     * In "allstops" mode, lets only the first qualifying camera-idle event seed mapBounds with the
     * visible region.
     */
    private boolean firstTime;
    /**
     * Exists only between onResume and onPause, and only in "busstop" mode.
     */
    private Timer timer;
    private Context mContext;
    private UpdateArrivalTime updateArrivalTimes;
    /**
     * Makes showBusStop register mMessageReceiver at most once, however often it is called again.
     */
    private boolean broadcastRegistered;
    private Menu menu;
    /**
     * Last position set by the info window, showBusStop or the street-view button; streetView()
     * reads it.
     */
    private LatLng keyLocation;
    /**
     * The overflow menu built by showMenu; doMenuAction dismisses it, so showMenu must have run
     * first.
     */
    private PopupWindow popupWindow;
    private View bottomOfToolBar;
    /**
     * Ensures the stop marker in "busstop" mode is added once, while vehicle markers are redrawn
     * on each refresh.
     */
    private boolean stopShown;
    /**
     * The stop popup from popUpView; every button handler in it dismisses it.
     */
    private PopupWindow cellContextMenu;
    /**
     * Parallel to the bus list shown in the popup: entry i is true when bus i is checked.
     */
    boolean[] selections;
    private ShapeUtil shapeUtil;
    /**
     * Current visibility of the route's stop markers, so hideOrShowStopsOnRoute only touches them
     * when the state changes.
     */
    private boolean busRouteMarkersVisible;
    /**
     * Replaced by each showBusRoute call, so only the markers of the latest call are toggled by
     * zoom.
     */
    private List<Marker> busRouteMarkers;
    private RemoteOperations remoteOperations;
    /**
     * STOP_COMPARATOR measures from this point, so it must be set before that comparator is used.
     */
    Location middleOfView;

    /**
     * Stop id to marker for stops on the map, letting addStopsToMap add and remove markers
     * incrementally instead of redrawing all.
     */
    private HashMap<String, Marker> visibleMarkers = new HashMap<>();

    /**
     * Keeps the "zoom in" dialog to one showing per activity.
     */
    boolean alertShown = false;
    /**
     * Set in the stop modes; zoom() then finishes at zoom level 14.5, where addStopsToMap draws
     * stops.
     */
    boolean showingStops = false;

    // Orders stops by their distance from the middle of the view
    private Comparator<Stops> STOP_COMPARATOR = new Comparator<Stops>() {
        @Override
        public int compare(Stops s1, Stops s2) {
            // Providerless Location objects serve only as coordinate holders so that distanceTo
            // can be used.
            Location loc1 = new Location("");
            Location loc2 = new Location("");
            loc1.setLatitude(s1.getLatitude());
            loc1.setLongitude(s1.getLongitude());
            loc2.setLatitude(s2.getLatitude());
            loc2.setLongitude(s2.getLongitude());
            // Returns -1 only when s1 is strictly closer and 1 otherwise, never 0; two equidistant
            // stops therefore compare as 1 in either order.
            if (middleOfView.distanceTo(loc1) < middleOfView.distanceTo(loc2)) {
                return -1;
            }
            return 1;
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keep the map before setup, because every later method reads this field.
        map = googleMap;
        setUpMap();
    }

    public void showMenu(View view) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.showmap_menu, null);
        // The last argument makes the popup focusable, so it receives touches and back presses
        // before the map does.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(cd);
        // When a touch event happens outside of the window
        // make it go away
        popupWindow.setOutsideTouchable(true);
        // Horizontal offset from the toolbar's left edge is the stored screen width minus 8
        // pixels.
        int screenpixels = (int) DataModel.getInstance().screenPixels;
        popupWindow.showAsDropDown(bottomOfToolBar, screenpixels - 8, 0);
        Utility.dimBehind(popupWindow);
        popupWindow.setOutsideTouchable(true);
        // Any touch on the popup's own view dismisses it.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent ev) {
                popupWindow.dismiss();
                return true;
            }
        });
    }

    /**
     * The popup is dismissed first, then the tapped view's id selects one of four actions; any
     * other id does nothing.
     */
    public void doMenuAction(View view) {
        popupWindow.dismiss();
        int id = view.getId();
        if (id == R.id.zoom) {
            zoom();
        }
        if (id == R.id.hybrid) {
            hybrid();
        }
        if (id == R.id.showme) {
            showme();
        }
        if (id == R.id.normal) {
            normal();
        }
    }

    public void setUpMap() {
        map.getUiSettings().setMyLocationButtonEnabled(true);
        // The my-location layer is enabled only if the "NO LOCATION" preference is off and fine or
        // coarse location permission is granted, since the Maps API rejects enabling it without
        // permission.
        if (!DataModel.getInstance().getPreferenceBool("NO LOCATION")) {
            if (
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }
        }
        // The camera starts at zoom 13 over the centre of the covered area until a mode moves it.
        LatLngBounds bounds = DataModel.getInstance().getAreaCovered().build();
        LatLng center = Utility.getCenter(bounds);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 13));

        // Mode setup waits for the map to finish loading, because bounds-based camera updates need
        // the map laid out.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                restOfMapSetup();
            }
        });

    }

    /**
     * Runs once the map has loaded and uses the "maptype" extra, which must be present, to pick
     * one mode.
     */
    public void restOfMapSetup() {
        if (map != null) {
            map.setOnMarkerDragListener(this);
            Intent intent = getIntent();
            mapType = intent.getStringExtra("maptype");

            System.out.println("Maptype = " + mapType);
            final TextView title = (TextView) findViewById(R.id.title);
            if (mapType.equals("busroute")) {
                title.setText("Route Map");
                // In route mode the intent must carry "buskey" and "newTripID"; the vehicle
                // request returns later through onRemoteResultJSON.
                busKey = intent.getStringExtra("buskey");
                String tripID = intent.getStringExtra("newTripID");
                map.setInfoWindowAdapter(new MyInfo());
                ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.routeinfomation);
                constraintLayout.setVisibility(View.VISIBLE);
                ImageView busNum = (ImageView) findViewById(R.id.businfoimage);

                BusRoutes bus = DataModel.getInstance().getBusRoute(busKey);
                int direction = bus.getDirection();
                String rn = bus.getRouteNumber();
                remoteOperations.getVehicleLocations(rn, bus.route_id, direction);

                Bitmap b = Utility.busNumImage(bus, this);

                busNum.setImageBitmap(b);


                String newTripID = intent.getStringExtra("newTripID");

                // The first and last stop ids of the trip label the origin and destination, so the
                // trip needs at least one stop.
                String stopIDs[] = DataModel.getInstance().getStopsForNewRoute(newTripID);
                Stops startStop = DataModel.getInstance().getStopFromID(stopIDs[0]);
                Stops endStop = DataModel.getInstance().getStopFromID(stopIDs[ stopIDs.length-1]);
                TextView origin = (TextView) findViewById(R.id.triporigin);
                TextView dest = (TextView) findViewById(R.id.tripdestination);
                origin.setText(startStop.getName());
                dest.setText(endStop.getName());
                TextView busName = (TextView) findViewById(R.id.busName);
                busName.setText(bus.getRouteName());

                // Tapping a stop's info window opens stop times for this route at the stop id
                // stored in the marker title.
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        showStopTimes(busKey, marker.getTitle());
                    }
                });
                // A route index of -1 tells showBusRoute to draw the given trip id instead of
                // choosing one of today's trips.
                showBusRoute(busKey, -1, tripID);

                // Each time the camera settles, the route's stop markers are shown or hidden by
                // zoom level.
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        hideOrShowStopsOnRoute();
                    }
                });

            } else if (mapType.equals("busstop")) {
                title.setText("Bus Stop");
                busStop = intent.getStringExtra("stop");
                busKey = intent.getStringExtra("buskey");
                map.setInfoWindowAdapter(new MyInfo());
                // busKey may be a single route key or "fav" or "list", which showBusStop treats as
                // groups of routes.
                showBusStop(busStop, busKey);
            } else if (mapType.equals("area")) {
                title.setText("Area Covered");
                showAreaCovered();
            } else if (mapType.equals("polyline")) {
                title.setText("Route");
                Bundle bundle = getIntent().getExtras();
                // The three arrays are parallel: index i holds one leg's encoded path, its type
                // and a "title|snippet" comment.
                String polyline[] = bundle.getStringArray("polylines");
                String polylineType[] = bundle.getStringArray("polytypes");
                String comments[] = bundle.getStringArray("comments");

                mapBounds = new LatLngBounds.Builder();

                int routeChoice = 0;
                for (int i=0; i<polyline.length; i++) {
                    addPathToMap(polyline[i], polylineType[i], comments[i], routeChoice);
                    if (polylineType[i].equals("bus")) {
                        // Only bus legs flip the colour choice, so bus, walk, bus gives choices 0,
                        // 1, 1: blue, red for the walk, then orange.
                        routeChoice = 1 - routeChoice; // flip it between 0 and 1
                    }
                }
            } else if (mapType.equals("business")) {
                map.setInfoWindowAdapter(new MyInfo());
                String businessCoord = intent.getStringExtra("businessCoord");
                businessName = intent.getStringExtra("businessName");
                businessAddress = intent.getStringExtra("businessAddress");
                // The coordinate must be "lat,lng"; a missing part or bad number is caught and
                // leaves businessLoc null, so no business marker is drawn.
                String parts[] = businessCoord.split(",");
                try {
                    double lat = Double.parseDouble(parts[0]);
                    double lng = Double.parseDouble(parts[1]);
                    businessLoc = new LatLng(lat, lng);
                } catch (Exception e) {
                    businessLoc = null;
                }

                closeBusStops = new ArrayList<>();
                String busStops = intent.getStringExtra("busStops");
                if (busStops != null) {
                    String individualStops[] = busStops.split(",");
                    for (String ind : individualStops) {
                        Stops s = DataModel.getInstance().getStopFromID(ind);
                        // Each id is looked up and added as returned; addStopAndBusiness then
                        // reads its coordinates.
                        closeBusStops.add(s);
                    }
                }
                addStopAndBusiness();
                // Fit the camera around the business and stops that were just added to mapBounds.
                zoom();
            } else if (mapType.equals("allstops") || mapType.equals("favstops")) {
                showingStops = true;
                // The "stop" extra picks the starting centre for all-stops mode; favourites mode
                // centres on the current location instead.
                final Stops centreStop = DataModel.getInstance().getStopFromID(intent.getStringExtra("stop"));
                showOnlyFavStops = mapType.equals("favstops");
                if (!showOnlyFavStops) {
                    title.setText("All Stops");
                    firstTime = true;
                    // Zoom 14.5 equals the threshold in addStopsToMap, so stops appear on the
                    // first idle without zooming in.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centreStop.getLatitude(), centreStop.getLongitude()), 14.5f));
                } else {
                    title.setText("Favourite");
                    LatLng centre = new LatLng(DataModel.getInstance().currentLocation.getLatitude(), DataModel.getInstance().getCurrentLocation().getLongitude());
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 14.5f));
                }

                // Stop markers carry the stop id as their title, so a tap can look up the stop and
                // open its popup.
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        System.out.println("MAP: clicked on stop " + marker.getTitle());
                        Stops s = DataModel.getInstance().getStopFromID(marker.getTitle());
                        processStop(s);
                    }
                });
                map.setInfoWindowAdapter(new MyInfo());

                if (!showOnlyFavStops) {
                    // All-stops mode redraws the stops on every camera-idle event, while
                    // favourites are drawn once.
                    map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            addStopsToMap(centreStop);
                        }
                    });
                } else {
                    addFavStopsToMap();
                }
            } else {
                Toast.makeText(this, "No other maps types ready yet", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * finish() comes before animationOut() so the slide-out transition applies to this closing
     * activity.
     */
    public void backbutton(View view) {
        finish();
        animationOut();
    }

    /**
     * Returning null from getInfoWindow keeps the Maps API's default window frame, filled by
     * getInfoContents.
     */
    private class MyInfo implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Vehicle markers tagged "bus" get the default contents, which are empty because they
            // have no title.
            if (marker.getTag() != null && marker.getTag().equals("bus")) {
                return null;
            }
            // Recorded for any marker that is not a vehicle, even one that gets the default window
            // below.
            keyLocation = marker.getPosition();
            String snippet = marker.getSnippet();
            // Only markers whose snippet is "stop" get the custom stop layout; others, such as the
            // business or journey markers, show their title and snippet.
            if (!snippet.equals("stop"))
                return null;
            View v = getLayoutInflater().inflate(R.layout.infowindowforstopnew, null);
            TextView code = (TextView) v.findViewById(R.id.stopid);
            System.out.println("Marker title = " + marker.getTitle());
            Stops s = model.getStopFromID(marker.getTitle());
            if (s == null) {
                return null;
            }
            code.setText(s.getCode());
            code.setTypeface(null, Typeface.BOLD);
            code.setTextColor(Color.WHITE);
            code.setBackgroundResource(R.drawable.stopbackgroundn);
            TextView stopName = (TextView) v.findViewById(R.id.stopName);
            stopName.setText(s.getName());
            stopName.setTypeface(null, Typeface.BOLD);
            stopName.setTextColor(Color.BLACK);
            ImageView buslist = (ImageView) v.findViewById(R.id.buslist);
            // Called before the buses at the stop are read for the image drawn below.
            Utility.getBusList(s);
            Bitmap bitmap = Utility.busStopDetail(s.getBusAtStop(), 0f, getApplicationContext());
            buslist.setImageBitmap(bitmap);
            return v;
        }
    }

    /**
     * The route key from the intent; in "busstop" mode it may also be "fav" or "list".
     */
    String busKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the JSON callback is used; a successful result draws vehicles, and any exception
        // while drawing is printed and ignored.
        remoteOperations = new RemoteOperations(this) {
            @Override
            public void onRemoteResult(HashMap<String, Object> results, boolean success) {

            }

            @Override
            public void onRemoteResultJSON(JSONObject json, boolean success) {
                System.out.println("got result");
                if (success) {
                    try {
                        System.out.println("Vehicles = " + json.toString());
                        showVehiclesOnMap(json);
                    } catch (Exception e) {
                        System.out.println("Exception in show map: " + e.toString());
                    }

                }
            }
        };

        mContext = this;

        // showRoutePath posts its drawing to the UI thread, so this callback does not need to run
        // there; empty paths are skipped.
        shapeUtil = new ShapeUtil(this) {
            @Override
            public void onPathReceived(String polyline, boolean ok) {
                super.onPathReceived(polyline, ok);
                if (polyline.length() > 0) {
                    showRoutePath(polyline);
                }
            }
        };

        // If the data model is not ready, control goes to MainMenu with CLEAR_TOP, and no layout
        // or map is set up here.
        if (!DataModel.getInstance().modelInitialized()) {
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            setContentView(R.layout.testmap);
            MapFragment mapFragment =
                    (MapFragment) getFragmentManager()
                            .findFragmentById(R.id.map);
            // The map arrives later in onMapReady.
            mapFragment.getMapAsync(this);
            model = DataModel.getInstance();

            Intent intent = getIntent();
            String parent = intent.getStringExtra("parent");
            // Read now so that onResume, which runs before the map loads, can tell whether to
            // start the refresh timer.
            mapType = intent.getStringExtra("maptype");
            TextView t = (TextView) findViewById(R.id.lastscreen);
            if (t != null) {
                // Shows the name of the calling screen passed in the "parent" extra.
                t.setText(parent);
            }
            bottomOfToolBar = findViewById(R.id.toolbar);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates and the refresh timer stop while the activity is not visible.
        DataModel.getInstance().stopLocationUpdates();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DataModel.getInstance().startLocationUpdates();
        // Any old timer is cancelled first so a repeated resume never schedules two refresh loops.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // If the model was not ready, mapType stays null, and this null-tolerant check simply
        // skips the timer.
        if ("busstop".equals(mapType)) {
            timer = new Timer();
            updateArrivalTimes = new UpdateArrivalTime();
            // Fires at once and then every 20000 ms, that is every 20 seconds.
            timer.scheduleAtFixedRate(updateArrivalTimes, 0, 20000);
        }
    }

    /**
     * Route ids already drawn in "busstop" mode, so refreshes draw each route at most once during
     * the activity's life.
     */
    Set<String> tripsAlreadyDrawn = new HashSet<>();

    /**
     * Draws a trip's path as one black line and its stops as markers, then fits the camera to the
     * stops with 5 px of padding. A route index of 0 or more picks the trip from today's trips for
     * busKey; -1 uses tripID as given.
     */
    void showBusRoute(String busKey, int routeIndex, String tripID) {
        busRouteMarkersVisible = true;
        busRouteMarkers = new ArrayList<>();
        List<String> tripIDs = null;
        Bitmap bm = Utility.getBitmapFromXML(R.drawable.circle_outline, this);
        Bitmap smallStart = BitmapFactory.decodeResource(getResources(), R.drawable.startofroute);
        Bitmap smallEnd = BitmapFactory.decodeResource(getResources(), R.drawable.endofroute);
        int size = 0;
        PointDatabaseHelper pointDatabaseHelper = new PointDatabaseHelper(this);
        pointDatabaseHelper.openPointDatabase();
        if (routeIndex >= 0) {
            BusRoutes bus = DataModel.getInstance().getBusRoute(busKey);
            tripIDs = DataModel.getInstance().getTripForBusForDate(busKey, bus, Utility.today());
            tripID = model.getUnqiueRouteIndexForOldRoute(tripIDs).get(routeIndex);
        }
        // The trip must have at least one stop, since the last stop is taken from the list below.
        String stopIDs[] = DataModel.getInstance().getStopsForNewRoute(tripID);

        String route = DatabaseHelper.getInstance().getEncodedPath(tripID);
        // An empty encoded path draws no line, but the stop markers are still added.
        if (route.length() > 0) {
            List<LatLng> points = PolyUtil.decode(route);
            size = Utility.convertToPx(2, this);
            map.addPolyline(new PolylineOptions()
                    .addAll(points)
                    .width(size)
                    .color(Color.BLACK));
        }
        List<Stops> stops = new ArrayList<>();
        for (String id : stopIDs) {
            Stops stop = model.getStopFromID(id);
            stops.add(stop);
        }
        // Identity with this object marks the end-of-route icon; a one-stop trip gets only the
        // start icon, because the first-stop check wins.
        Stops lastStop = stops.get(stops.size() - 1);
        boolean first = true;
        // A fresh builder, so mapBounds covers only this trip's stops and any bounds from before
        // are dropped.
        mapBounds = new LatLngBounds.Builder();
        for (Stops stop : stops) {
                LatLng loc = new LatLng(stop.getLatitude(), stop.getLongitude());
                Bitmap bmm = bm;
                if (first) {
                    bmm = smallStart;
                    first = false;
                } else {
                    if (stop == lastStop) {
                        bmm = smallEnd;
                    }
                }
                mapBounds.include(loc);
                // Title holds the stop id and snippet "stop", which MyInfo and the info-window
                // click handler rely on.
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(loc)
                        .title(stop.getId())
                        .snippet("stop")
                        .icon(BitmapDescriptorFactory.fromBitmap(bmm))
                        .anchor(.5f, .5f));
                busRouteMarkers.add(marker);
        }
        CameraUpdate update;
        try {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 5);
            map.animateCamera(cu);
            System.out.println("Set with padding");
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            update = CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 400, 400, 0);
            map.animateCamera(update);
            System.out.println("Set with wh");
        }
        pointDatabaseHelper.closeDatabase();
    }

    /**
     * Fits the camera to mapBounds with 30 px of padding, then in stop modes zooms to 14.5 so stop
     * markers are drawn.
     */
    void zoom() {
        if (mapBounds != null) {
            CameraUpdate update;
            try {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 30);
                map.animateCamera(cu);
                System.out.println("Set with padding");
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                update = CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 400, 400, 0);
                map.animateCamera(update);
                System.out.println("Set with wh");
            }
            if (showingStops) {
                // Issued right after the fit, so in stop modes the final zoom level is 14.5.
                map.animateCamera(CameraUpdateFactory.zoomTo(14.5f));
            }
        }
    }

    /**
     * Satellite imagery with road labels.
     */
    void hybrid() {
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }

    /**
     * Back to the standard road map.
     */
    void normal() {
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * This fits both the current bounds and the user's location. Until some view has set
     * mapBounds, the visible region stands in for it.
     */
    void showme() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        LatLngBounds shown = mapBounds != null ? mapBounds.build() : map.getProjection().getVisibleRegion().latLngBounds;
        builder.include(shown.northeast);
        builder.include(shown.southwest);
        // Requires a current location from the model; its coordinates are read directly.
        Location me = model.getCurrentLocation();
        current = new LatLng(me.getLatitude(), me.getLongitude());
        // With bounds from SW (0,0) to NE (1,1) and the user at (2,0.5), the result runs from SW
        // (0,0) to NE (2,1).
        builder.include(current);
        CameraUpdate update;
        try {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 30);
            map.animateCamera(cu);
            System.out.println("Set with padding");
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            update = CameraUpdateFactory.newLatLngBounds(builder.build(), 400, 400, 0);
            map.animateCamera(update);
            System.out.println("Set with wh");
        }
    }

    /**
     * Posted to the UI thread by UpdateArrivalTime, it sends a local broadcast with action
     * "refresh".
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            System.out.println("timer has gone off");
            Intent intent = new Intent("refresh");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    };


    /**
     * Bus icons cached by route number followed by direction, for example route "12" direction 1
     * gives "121", so each icon is drawn once.
     */
    private HashMap<String, Bitmap> busIconStore = new HashMap<>();

    /**
     * Registered for "NewData"; intents whose "message" extra is not "GPS" are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (!message.equals("GPS")) {
                return;
            }

            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
            // Seeding mapBounds with the current view makes the zoom at the end of showBusStop
            // keep roughly the user's view, unless a newly seen route makes showBusRoute reset it.
            mapBounds = new LatLngBounds.Builder();
            mapBounds.include(bounds.northeast);
            mapBounds.include(bounds.southwest);
            showBusStop(busStop, busKey);
        }
    };

    ArrayList<GPSArrivalItem> busLocations;
    /**
     * Vehicle markers from the last showBusStop call, removed at the start of the next one.
     */
    private ArrayList<Marker> busMarkers = new ArrayList<>();

    /**
     * Draws a stop and the buses heading to it from the model's GPS data, then fits the camera.
     * "fav" uses the stop's favourite routes, "list" the routes chosen for times, and any other
     * key a single route.
     */
    void showBusStop(String stopID, String busKey) {
        Stops stop = DataModel.getInstance().getStopFromID(stopID);
        List<GPSArrivalItem> buses = DataModel.getInstance().getGPSdata();
        List<BusRoutes> desiredBuses = new ArrayList<>();
        if (busKey.equals("fav") || busKey.equals("list")) {
            if (busKey.equals("fav")) {
                desiredBuses.addAll(stop.getFavBusList());
            } else {
                desiredBuses.addAll(stop.getBusForTimes());
            }
        } else {
            BusRoutes singleBus = model.getBusRoute(busKey);
            desiredBuses.add(singleBus);
        }
        keyLocation = new LatLng(stop.getLatitude(), stop.getLongitude());
        if (!stopShown) {
            Marker m = this.map.addMarker(new MarkerOptions()
                    .position(keyLocation)
                    .title(stop.getId())
                    .snippet("stop")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.stopmarker)));
            stopShown = true;
        }
        double age = 0.0;
        // Old vehicle markers go first so each refresh shows only current positions.
        for (Marker m : busMarkers) {
            m.remove();
        }

        for (GPSArrivalItem item : buses) {
            BusRoutes desiredBus = null;
            boolean doit = false;
            // A GPS item matches a wanted route only if both route number and direction agree; the
            // first match is used.
            for (BusRoutes bus : desiredBuses) {
                if (bus.getRouteNumber().equals(item.getRouteNum())) {
                    if (bus.getDirection() == item.getDirectionID()) {
                        desiredBus = bus;
                        doit = true;
                        break;
                    }
                }
            }
            age = item.getAdjustmentAge();
            // Items with a negative adjustment age or no wanted route are skipped.
            if (age < 0 || !doit) {
                continue;
            }

            double lt = item.getLatitude();
            double lg = item.getLongitude();

            LatLng markerLoc = new LatLng(lt, lg);
            Bitmap bm = busIconStore.get(desiredBus.getRouteNumber() + desiredBus.getDirection());
            if (bm == null) {
                bm = Utility.createBusIcon(desiredBus, this);
                busIconStore.put(desiredBus.getRouteNumber() + desiredBus.getDirection(), bm);
            }

            Marker m = this.map.addMarker(new MarkerOptions()
                    .position(markerLoc)
                    .title(item.getRouteNum() + " - " + item.getBus().getRouteName() + ", ends at " + item.getTripDestination())
                    .snippet("Arrival " + (item.isGPSfound() ? "(GPS) " : " (Sched) ") + item.getComputedArrivalTime())
                    .icon(BitmapDescriptorFactory.fromBitmap(bm))
                    .anchor(.5f, .75f));
            busMarkers.add(m);

            // A "number-name" key; showBusRoute uses it only when the route index is 0 or more,
            // which is not the case here.
            String busKey2 = desiredBus.getRouteNumber() + "-" + desiredBus.getRouteName();
            if (item.oldRouteID == null) {
                System.out.println("huh??");
                continue;
            }
            if (item.newRouteID == null) {
                // All items without a new route id share this placeholder, so it occupies one
                // entry in tripsAlreadyDrawn and is passed to showBusRoute once.
                item.newRouteID = "whatever";
            }
            if (tripsAlreadyDrawn.contains(item.newRouteID)) {
                continue;
            } else {
                tripsAlreadyDrawn.add(item.newRouteID);
            }

            // Drawing a new route replaces mapBounds with that route's stops before the zoom
            // below.
            showBusRoute(busKey2, -1, item.newRouteID);
        }
        zoom();
        if (!broadcastRegistered) {
            // Registering
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter("NewData"));
            broadcastRegistered = true;
        }
    }

    /**
     * Outlines the model's covered area as a red, unfilled rectangle through NE, NW, SW and SE
     * back to NE, then fits to it.
     */
    void showAreaCovered() {
        mapBounds = DataModel.getInstance().getAreaCovered();
        double NorthEastlat = mapBounds.build().northeast.latitude;
        double NorthEastLng = mapBounds.build().northeast.longitude;
        double SouthWestLat = mapBounds.build().southwest.latitude;
        double SouthWestLng = mapBounds.build().southwest.longitude;
        LatLng point1 = new LatLng(NorthEastlat, NorthEastLng);
        LatLng point2 = new LatLng(NorthEastlat, SouthWestLng);
        LatLng point3 = new LatLng(SouthWestLat, SouthWestLng);
        LatLng point4 = new LatLng(SouthWestLat, NorthEastLng);
        PolygonOptions options = new PolygonOptions()
                .add(point1)
                .add(point2)
                .add(point3)
                .add(point4)
                .add(point1)
                .strokeColor(Color.RED)
                .fillColor(Color.TRANSPARENT);
        map.addPolygon(options);
        zoom();
    }

    /**
     * The bounds cover the business and its nearby stops for the zoom() that follows. A business
     * without a location gets no marker.
     */
    private void addStopAndBusiness() {
        mapBounds = new LatLngBounds.Builder();
        if (businessLoc != null) {
            mapBounds.include(businessLoc);
            Marker m = map.addMarker(new MarkerOptions()
                    .position(businessLoc)
                    .title(businessName)
                    .snippet(businessAddress)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                    );
        }
        // Each entry must be a stop found by id; its "stop" snippet gives it the custom stop
        // window.
        for (Stops stop : closeBusStops) {
            LatLng loc = new LatLng(stop.getLatitude(), stop.getLongitude());
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(loc)
                    .title(stop.getId())
                    .snippet("stop")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.stopmarker)));
            // Included after the marker is added, so the later zoom covers every nearby stop as
            // well as the business.
            mapBounds.include(loc);
        }
    }

    /**
     * Only favourite stops get markers. The fit to them, with 50 px of padding, waits for
     * onMapLoaded. With no favourites, the camera stays on the current location and mapBounds
     * stays unset.
     */
    void addFavStopsToMap() {
        LatLngBounds bounds;
        if (map != null) {
            bounds = map.getProjection().getVisibleRegion().latLngBounds;
        } else {
            return;
        }

        mapBounds = new LatLngBounds.Builder();
        boolean atLeastOneFav = false;
        for (Stops s : DataModel.getInstance().getStops()) {
            if (s.isFavorite()) {
                MarkerOptions options = getMarkerForItem(s);
                Marker marker = map.addMarker(options);
                // Kept by stop id like the all-stops markers, though favourites are drawn once and
                // never diffed.
                visibleMarkers.put(s.getId(), marker);
                atLeastOneFav = true;
                s.setShowOnMap(true);
                mapBounds.include(new LatLng(s.getLatitude(), s.getLongitude()));
            }
        }
        if (atLeastOneFav) {
            // Built now from the favourites' bounds and applied when the map reports it has
            // loaded.
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(mapBounds.build(), 50);
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(cu);
                }
            });
        } else {
            mapBounds = null;
        }
    }

    /**
     * Below zoom 14.5 all stop markers are removed, with a one-time alert if any were shown. At
     * 14.5 or more, stops inside the visible bounds are flagged and compared with visibleMarkers,
     * so markers are added for stops entering the view and removed for those leaving it.
     */
    void addStopsToMap(Stops s) {
        CameraPosition position = map.getCameraPosition();
        if (position.zoom < 14.5) {
            if (visibleMarkers.size() > 0) {
                alertView();
            }
            for (Marker m : visibleMarkers.values()) {
                m.remove();
            }
            visibleMarkers.clear();
            return;
        }

        LatLngBounds bounds;
        if (map != null) {
            bounds = map.getProjection().getVisibleRegion().latLngBounds;
        } else {
            return;
        }

        // The first visible region at a usable zoom seeds mapBounds, so the menu's zoom has
        // something to fit.
        if (firstTime) {
            mapBounds = new LatLngBounds.Builder();
            mapBounds.include(bounds.northeast);
            mapBounds.include(bounds.southwest);
            firstTime = false;
        }

        // Flags are set for every stop first; the second pass then turns them into marker changes.
        for (Stops stop : DataModel.getInstance().getStops()) {
            LatLng loc = new LatLng(stop.getLatitude(), stop.getLongitude());
            if (bounds.contains(loc)) {
                stop.setShowOnMap(true);
            } else {
                stop.setShowOnMap(false);
            }
        }

        for (Stops stop : DataModel.getInstance().getStops()) {
            if (stop.isShowOnMap()) {
                // Stops that already have a marker keep it, so panning does not recreate markers
                // still in view.
                if (!visibleMarkers.containsKey(stop.getId())) {
                    MarkerOptions options = getMarkerForItem(stop);
                    Marker marker = map.addMarker(options);
                    visibleMarkers.put(stop.getId(), marker);
                }
            } else {
                if (visibleMarkers.containsKey(stop.getId())) {
                    Marker marker = visibleMarkers.get(stop.getId());
                    marker.remove();
                    visibleMarkers.remove(stop.getId());
                }
            }
        }
    }

    /**
     * The one marker style for stops, with the stop id as title and "stop" as snippet for MyInfo.
     */
    MarkerOptions getMarkerForItem(Stops stop) {
        LatLng loc = new LatLng(stop.getLatitude(), stop.getLongitude());
        return new MarkerOptions()
                .position(loc)
                .title(stop.getId())
                .snippet("stop")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.stopmarker));
    }

    /**
     * Hides the second stop of every ordered pair closer than 25 by Utility.distanceBetweenStops.
     * Both orders of each pair are visited, so for stops A and B 10 apart, (A,B) hides B and (B,A)
     * hides A.
     */
    void reduceVisibleStops(List<Stops> stops) {

        for (Stops s1 : stops) {
            for (Stops s2 : stops) {
                if (s1 == s2) {
                    continue;
                }
                double distance = Utility.distanceBetweenStops(s1, s2);
                if (distance < 25.0) {
                    s2.setShowOnMap(false);
                }

            }
        }

    }

    /**
     * Runs on the timer's thread and only posts Timer_Tick to the UI thread.
     */
    class UpdateArrivalTime extends TimerTask {
        public void run() {
            runOnUiThread(Timer_Tick);
        }
    }

    /**
     * The OK button has no action of its own; pressing it closes the dialog.
     */
    private void alertView() {
        if (alertShown) {
            return;
        }
        alertShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Show Bus Stops");
        builder.setMessage("Please zoom in to view stops");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Starts at 0 so the first camera-idle event always applies the visibility rule.
     */
    float currentZoomLevel = 0;

    private void hideOrShowStopsOnRoute() {
        float zoomLevel = map.getCameraPosition().zoom;
        if (zoomLevel != currentZoomLevel ) {
            currentZoomLevel = zoomLevel;
            System.out.printf("zoom level = %f\n", currentZoomLevel);
            // Above 11.5 the stop markers show; at exactly 11.5 or below they hide, so zooming
            // from 12 to 11 hides them.
            if (currentZoomLevel > 11.5) {
                if (!busRouteMarkersVisible) {
                    busRouteMarkersVisible = true;
                    for (Marker m : busRouteMarkers) {
                        m.setVisible(true);
                    }
                }
            } else {
                if (busRouteMarkersVisible){
                    busRouteMarkersVisible = false;
                    for (Marker m : busRouteMarkers) {
                        m.setVisible(false);
                    }
                }
            }
        }
    }

    public int getDrawableIdentifier(String name){
        // Looks up a drawable by name in this package and returns 0 when there is no such
        // resource.
        int id = getResources().getIdentifier(name, "drawable", "com.velvetor.busbuddy");
        return id;
    }

    /**
     * Opens stop times for one route at one stop, named by the info window's stop id.
     */
    private void showStopTimes(String busKey, String stopID) {
        Intent intent = new Intent(getApplicationContext(), ShowStopTimes.class);
        intent.putExtra("stopID", stopID);
        intent.putExtra("busKey", busKey);
        intent.putExtra("fromBusRoute", false);
        intent.putExtra("parent", "Show Map");
        startActivity(intent);
        slideAnimation();
    }

    private void processStop(Stops stop) {
        ArrayList<BusRoutes> busesAtStop = new ArrayList<>();
        // A copy of the stop's bus list; popUpView also indexes the stop's own list, so positions
        // in both match.
        busesAtStop.addAll(stop.getBusAtStop());
        popUpView(busesAtStop, stop);
    }

    /**
     * Builds the stop popup: a checkable list of the stop's buses with favourites pre-checked,
     * plus buttons for stop times, saving favourites, street view and cancel. Its height is sized
     * so the list fits between the toolbar, the ad and the buttons.
     */
    private void popUpView(ArrayList<BusRoutes> items, Stops stop) {

        selections = new boolean[items.size()];

        int buttonheightdp = 40;
        int blankheightdp = 25;

        int screenwidth = (int) (DataModel.getInstance().screenPixels);
        int screenheight = (int) (DataModel.getInstance().screenPixelsHeight);
        List<BusRoutes> busMenu = stop.getBusAtStop();
        Set<BusRoutes> favs = stop.getFavBusList();
        List<BusRoutes> favList = new ArrayList<>();
        // Favourite buses start checked and flagged for this stop; favList feeds the first bus
        // image.
        for (int i = 0; i < items.size(); i++) {
            if (favs.contains(busMenu.get(i))) {
                selections[i] = true;
                busMenu.get(i).setFavAtCurrentStop(true);
                favList.add(items.get(i));
            } else {
                busMenu.get(i).setFavAtCurrentStop(false);
            }
        }

        // A stop served by one bus has it pre-checked and added to the image even when it is not a
        // favourite.
        if (items.size() == 1) {
            selections[0] = true;
            if (!busMenu.get(0).isFavAtCurrentStop()) {
                favList.add(busMenu.get(0));
                busMenu.get(0).setFavAtCurrentStop(true);
            }
        }

        // Rows take the routeselectionheight dimension plus 1 dp; with no buses a 10 px
        // placeholder avoids dividing by zero.
        int listheight = 10;
        if (busMenu.size() > 0) {
            Bitmap b = Utility.busRouteImage(busMenu.get(0), this);
            int imageheight = b.getHeight() + Utility.convertToPx(1, this);
            listheight = getResources().getDimensionPixelSize(R.dimen.routeselectionheight);
            listheight = listheight + Utility.convertToPx(1, this);
        }

        int toolbarheight = getResources().getDimensionPixelSize(R.dimen.toolbarheight);
        int adheight = getResources().getDimensionPixelSize(R.dimen.adheight);
        int blankheight = Utility.convertToPx(blankheightdp, this);
        // Space left after the toolbar, the ad and a 25 dp gap.
        int availableheight = screenheight - toolbarheight - adheight - blankheight;
        int listspace = availableheight - Utility.convertToPx(buttonheightdp, this) - getResources().getDimensionPixelSize(R.dimen.buttonheight)*2;
        // With 1000 px of list space and 100 px rows, 10 rows fit; a stop with 4 buses then gets a
        // 400 px list.
        int numRows = listspace / listheight;
        listspace = numRows > busMenu.size() ? busMenu.size() * listheight : numRows * listheight;
        int popupheight = Utility.convertToPx(buttonheightdp, this) + listspace
               + getResources().getDimensionPixelSize(R.dimen.buttonheight)*2;

        // Centre the popup vertically within the space available for it
        int screenPadding = (availableheight - popupheight) / 2;

        final Stops finalstop = stop;
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.alert_dialog_stops, null);
        TextView stopID = (TextView) popupView.findViewById(R.id.stopid);
        TextView stopname = (TextView) popupView.findViewById(R.id.stopName);
        ImageView buslist = (ImageView) popupView.findViewById(R.id.buslist);
        stopID.setText(stop.getCode());
        stopID.setTypeface(null, Typeface.BOLD);
        stopID.setTextColor(Color.WHITE);
        stopID.setTextSize(13);
        stopID.setBackgroundResource(R.drawable.stopbackgroundn);
        stopname.setText(stop.getName());
        stopname.setTypeface(null, Typeface.BOLD);
        stopname.setTextColor(Color.WHITE);
        stopname.setTextSize(15);
        float barwidth = 0.6f;
        Bitmap busimage = Utility.busStopDetail(favList, null,barwidth, this);
        buslist.setImageBitmap(busimage);

        // Width is nine tenths of the screen and the x offset below is one twentieth, so on a 1080
        // px screen the 972 px popup sits 54 px in from each side.
        cellContextMenu = new PopupWindow(popupView, screenwidth / 10 * 9, popupheight);

        // Focus makes the popup take touch events, so the map behind it gets none while it is
        // open.
        cellContextMenu.setFocusable(true); // make sure it steals the touchevents

        // A touch on the popup's background dismisses it.
        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                cellContextMenu.dismiss();
                return true;
            }
        });

        BusRouteChoiceAdapter adapter = new BusRouteChoiceAdapter(this, items);

        ListView listView = (ListView) popupView.findViewById(R.id.list);
        listView.setAdapter(adapter);

        final Context mContext = this;
        // Each tap flips that bus's check, checkbox art and favourite-at-stop flag, then redraws
        // the image from all checked buses.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                TextView img = (TextView) v.findViewById(R.id.checkbox);
                selections[position] = !selections[position];
                if (selections[position]) {
                    img.setBackgroundResource(R.drawable.checkbox_filled);
                } else {
                    img.setBackgroundResource(R.drawable.checkbox_empty);
                }

                ArrayList<BusRoutes> buses = new ArrayList<>();
                for (int i=0; i<items.size(); i++) {
                    if (selections[i]) {
                        buses.add(items.get(i));
                    }
                }
                BusRoutes item = items.get(position);
                item.setFavAtCurrentStop(selections[position]);
                Bitmap bim = Utility.busStopDetail(buses, null, barwidth, mContext);

                buslist.setImageBitmap(bim);
            }
        });


        Button stopTimes = (Button) popupView.findViewById(R.id.stoptimes);

        // Checked buses become the stop's list for times, which ShowStopTimes receives as busKey
        // "list"; with none checked nothing opens, but the popup still closes.
        stopTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ShowStopTimes.class);
                intent.putExtra("parent", "Map");
                intent.putExtra("stopID", finalstop.getId());
                List<BusRoutes> busesAtStop = finalstop.getBusAtStop();
                List<BusRoutes> busesForTimes =new ArrayList<>();
                for (int i = 0; i < selections.length; i++) {
                    if (selections[i]) {
                        busesForTimes.add(busesAtStop.get(i));
                    }
                }
                finalstop.setBusForTimes(busesForTimes);
                intent.putExtra("busKey", "list");
                if (busesForTimes.size() > 0) {
                    startActivity(intent);
                }

                cellContextMenu.dismiss();
            }
        });

        Button saveFav = (Button) popupView.findViewById(R.id.savefavourite);

        // The favourite list is rebuilt from the checks, and the stop counts as favourite only if
        // one or more buses are checked.
        saveFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataModel model = DataModel.getInstance();             // save favourite data here
                List<BusRoutes> buses = finalstop.getBusAtStop();
                finalstop.getFavBusList().clear();
                boolean stopConsidereFavorite = false;
                for (int i = 0; i < selections.length; i++) {
                    if (selections[i]) {
                        finalstop.addBusToFavList(buses.get(i));
                        stopConsidereFavorite = true;
                    }
                }

                finalstop.setFavorite(stopConsidereFavorite);
                model.addStopToFavourites(finalstop);                 //  set favorite based on buses selected > 0
                cellContextMenu.dismiss();
            }
        });

        Button streetview = (Button) popupView.findViewById(R.id.streetview);

        streetview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set here because streetView reads keyLocation, not the stop's own coordinates.
                keyLocation = new LatLng(finalstop.getLatitude(), finalstop.getLongitude());
                streetView(finalstop);
                cellContextMenu.dismiss();
            }
        });

        Button cancel = popupView.findViewById(R.id.cancel_action);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cellContextMenu.dismiss();
            }
        });

        cellContextMenu.setTouchable(true);
        // Dropped below the toolbar at screenPadding, 5% in from the left.
        cellContextMenu.showAsDropDown(bottomOfToolBar, screenwidth / 20, screenPadding);
        Utility.dimBehind(cellContextMenu);


    }

    /**
     * Opens street view at keyLocation and passes the stop id; nothing happens while keyLocation
     * is null.
     */
    private void streetView(Stops stop) {
        LatLng loc = keyLocation;
        if (loc == null) {
            return;
        }
        double lat = loc.latitude;
        double lng = loc.longitude;
        Intent intent = new Intent(getApplicationContext(), StreetView.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        intent.putExtra("parent", "Map");
        intent.putExtra("stop", stop.getId());
        startActivity(intent);

    }

    public void onBackPressed() {
        // The default back handling finishes the activity, so the slide-out animation comes right
        // after it.
        super.onBackPressed();
        animationOut();
    }

    private void animationOut() {  // call right after finish()
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    private void slideAnimation() { // call right after startActivity()
        overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        // Drag callbacks only log the marker's id and position.
        System.out.println("Marker " + marker.getId() + " Drag@" + marker.getPosition());
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        System.out.println("Marker " + marker.getId() + " DragEnd");
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        System.out.println("Marker " + marker.getId() + " DragStart");
    }

    /**
     * Draws one journey leg segment by segment, 8 px wide, adds every point to mapBounds and
     * refits after each leg. The comment must hold a "|": "A|B" gives the start marker title A and
     * snippet B, shown in the default window because the snippet is not "stop".
     */
    private void addPathToMap(String polyline, String polylineType, String comment, int routeChoice) {
        System.out.println("polyline = " + polyline);
        System.out.println("comments = " + comment);
        // Colour choice 0 is blue and 1 is orange; a walk leg is red whatever the choice.
        int color = routeChoice == 0 ? Color.BLUE : Color.parseColor("#ff8000");
        if (polylineType.equals("walk")) {
            color = Color.RED;
        }
        if (polyline == null) {
            return;
        }
        List<LatLng> points = PolyUtil.decode(polyline);
        // The decoded path needs at least one point; that point carries the leg's marker.
        LatLng startPt = points.get(0);
        mapBounds.include(startPt);
        String data[] = comment.split("\\|");
        Marker marker = map.addMarker(new MarkerOptions()
                .position(startPt)
                .title(data[0])
                .snippet(data[1]));


        for (int i = 1; i < points.size(); i++) {
            LatLng endPt = points.get(i);
            map.addPolyline(new PolylineOptions()
                    .add(startPt, endPt)
                    .width(8)
                    .color(color)
                    .geodesic(false));
            mapBounds.include(endPt);
            startPt = endPt;
        }
        zoom();
    }

    /**
     * Draws a decoded path as black segments of the given width without touching mapBounds.
     */
    private void drawPoints(String polyline, int size) {
        List<LatLng> points = PolyUtil.decode(polyline);
        LatLng startPt = points.get(0);
        for (int i = 1; i < points.size(); i++) {
            LatLng endPt = points.get(i);
            map.addPolyline(new PolylineOptions()
                    .add(startPt, endPt)
                    .width(size)
                    .color(Color.BLACK)
                    .geodesic(false));
            startPt = endPt;
        }
    }

    private void showRoutePath(final String encodedPath) {
        runOnUiThread(new Runnable() {
            public void run() {
                List<LatLng> points = PolyUtil.decode(encodedPath);
                // The 2 dp line width is converted to pixels, matching the route line in
                // showBusRoute.
                int size = Utility.convertToPx(2, mContext);
                map.addPolyline(new PolylineOptions()
                        .addAll(points)
                        .width(size)
                        .color(Color.BLACK));
            }
        });
    }

    /**
     * Vehicles are tagged "bus" so MyInfo gives them the default window. Each new route id is
     * drawn once per response. A vehicle with a parsing error is skipped; the others are still
     * drawn.
     */
    private void showVehiclesOnMap(JSONObject json) {
        // Route ids drawn during this one response, so buses on the same route do not redraw it.
        Set<String> vehiclesProcessed = new HashSet<>();
        try {
            JSONArray vehiclesArray = json.getJSONArray("vehicles");
            for (int i=0; i<vehiclesArray.length(); i++) {
                try {
                    JSONObject vehicle = vehiclesArray.getJSONObject(i);
                    double latitude = vehicle.getDouble("latitude");
                    double longitude = vehicle.getDouble("longitude");
                    // Read but not used; a vehicle lacking an integer bearing still fails here and
                    // is skipped.
                    int bearing = vehicle.getInt("bearing");
                    String tripID = vehicle.getString("trip_id");

                    Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus))
                            .anchor(0.5f, 0.5f));
                    // The tag makes MyInfo return the default window for vehicle markers.
                    marker.setTag("bus");
                    // The marker is already placed, so a trip id with no matching new route id
                    // still shows its bus, only without a route line.
                    String newRouteID = DataModel.getInstance().newRouteIDfromOld(tripID);
                    if (newRouteID != null) {
                        if (!vehiclesProcessed.contains(newRouteID)) {
                            // busKey matters to showBusRoute only when a route index of 0 or more
                            // is given, so here the new route id alone picks the trip.
                            showBusRoute(busKey, -1, newRouteID);
                            vehiclesProcessed.add(newRouteID);
                        }
                    }
                } catch (Exception ex) {
                    // this vehicle is skipped
                }
            }
        } catch (Exception ex) {

        }
    }

}
