/*
 * Shows live vehicle positions and their route paths on a Google map. onCreate sends the user back
 * to MainMenu when the shared DataModel isn't initialized; otherwise it inflates the layout and
 * asks for the map asynchronously. onMapReady stores the map and calls setUpMap, which centres the
 * camera and only then requests all vehicles through RemoteOperations. The JSON reply arrives in
 * the anonymous RemoteOperations subclass built in onCreate, which hands it to showVehiclesOnMap
 * to draw polylines and markers. busIconStore keeps route icons for the life of the activity, so
 * later responses reuse them.
 */
package com.velvetor.busbuddy.Screens;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.velvetor.busbuddy.BusRoutes;
import com.velvetor.busbuddy.DataModel;
import com.velvetor.busbuddy.MainMenu;
import com.velvetor.busbuddy.R;
import com.velvetor.busbuddy.RemoteOperations;
import com.velvetor.busbuddy.RemoteOperationsIF;
import com.velvetor.busbuddy.Utility;
import com.velvetor.busbuddy.utils.DatabaseHelper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as its own map-ready callback through getMapAsync in onCreate.
 */
public class ShowAllBusesOnMap extends FragmentActivity implements OnMapReadyCallback, RemoteOperationsIF {
    View bottomOfToolBar;
    RemoteOperations remoteOperations;
    Context mContext;
    String mapType;
    List<BusRoutes> allBuses;

    private DataModel model;
    private GoogleMap map; // Null until the map is ready.
    private LatLng current;
    /**
     * Route icons keyed by route number followed by direction; a bitmap is built only on a miss
     * and is then reused by later vehicles and responses.
     */
    private HashMap<String, Bitmap> busIconStore = new HashMap<>();
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Overrides the JSON callback so the vehicles reply gets drawn. A reply with success false
        // draws nothing, and an exception while drawing is only logged.
        remoteOperations = new RemoteOperations(this) {
            @Override
            public void onRemoteResultJSON(JSONObject json, boolean success) {
                System.out.println("got result");
                if (success) {
                    try {
                        System.out.println("Vehicles = " + json.toString());
                        showVehiclesOnMap(json);
                    } catch (Exception e) {
                        System.out.println("Exception in show map: "+e.toString());
                    }
                }
            }
            @Override
            public void onRemoteResult(HashMap<String, Object> result, boolean success) {
            }
        };
        mContext = this;
        // Finishes first and then overrides the pending transition, so the screen closes with the
        // slide-in-left, slide-out-right animation; backbutton does the same.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                ShowAllBusesOnMap.this.finish();
                ShowAllBusesOnMap.this.animationOut();
            }
        };

        this.getOnBackPressedDispatcher().addCallback(this, callback);
        // setUpMap reads the covered area and routes from the model. Without it the screen clears
        // back to MainMenu and returns before any layout is set, so the map is never requested and
        // map stays null.
        if (!DataModel.getInstance().modelInitialized()) {
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        setContentView(R.layout.testmap);
        findViewById(R.id.dotmenu).setVisibility(View.GONE);
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        // The map object arrives later in onMapReady; the camera, listeners and vehicle request
        // all wait for it.
        mapFragment.getMapAsync(this);
        model = DataModel.getInstance();
        Intent intent = getIntent();
        // The caller's name from the "parent" extra is shown in the lastscreen label when the
        // layout has one; the "maptype" extra is only stored.
        String callerScreen = intent.getStringExtra("parent");
        mapType = intent.getStringExtra("maptype");
        TextView textView = findViewById(R.id.lastscreen);
        if (textView != null) {
            textView.setText(callerScreen);
        }
        bottomOfToolBar = findViewById(R.id.toolbar);
    }
    public void backbutton(View view) {
        finish();
        animationOut();
    }
    private void animationOut() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    /**
     * Opposite of animationOut: the incoming screen slides in from the right while this one leaves
     * to the left.
     */
    private void slideAnimation() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the model to start location updates each time the screen returns to the foreground.
        DataModel.getInstance().startLocationUpdates();
    }


    /**
     * The map is stored before setUpMap so every later step, including the drawing in the result
     * callback, works against a non-null map.
     */
    public void onMapReady( GoogleMap googleMap ) {
        map = googleMap;
        setUpMap();
    }

    private void setUpMap() {
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled( true );

        // The my-location layer is switched on only when the NO LOCATION preference is unset and
        // fine or coarse permission is already granted; no permission is requested here.
        if( !DataModel.getInstance().getPreferenceBool( "NO LOCATION" ) ) {
            if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled( true );
            }
        }
        // The camera opens at zoom 13 on the centre of the model's covered-area bounds, as
        // computed by Utility.getCenter.
        LatLng centre = Utility.getCenter( DataModel.getInstance().getAreaCovered().build() );
        map.moveCamera( CameraUpdateFactory.newLatLngZoom( centre, 13 ) );
        map.setOnMapLoadedCallback( new GoogleMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                restOfMapSetup();
            }
        } );
        // The vehicle request starts only after map is assigned, so the reply has a map to draw
        // on. restOfMapSetup runs on its own once tiles load.
        remoteOperations.getAllVehicles();
    }

    /**
     * Adds one marker per vehicle and one black polyline per distinct path. The paths map is
     * local, so duplicates are only skipped within a single response. A vehicle that throws (a
     * missing key, non-integer IDs, no matching route, an empty trip list) is skipped; the other
     * vehicles are still drawn.
     */
    private void showVehiclesOnMap(JSONObject json) {
        // First get all unique paths
        HashMap<String,Boolean> paths = new HashMap<>();
        try {
            // A reply with no "vehicles" array is caught by the outer handler, and then nothing is
            // drawn.
            JSONArray vehicles = json.getJSONArray("vehicles");
            for (int count=0;count<vehicles.length();count++) {
                try {
                    JSONObject vehicle = vehicles.getJSONObject(count);
                    // Get GPS Position
                    double latitude = vehicle.getDouble("latitude");
                    double longitude = vehicle.getDouble("longitude");
                    String tripID = vehicle.getString("trip_id");
                    String routeID = vehicle.getString("route_id");
                    String directionID = vehicle.getString("direction");
                    int vehicleID = Integer.parseInt(vehicle.getString("vehicle_id"));
                    LatLng gpsPosition = new LatLng(DataModel.getInstance().getCurrentLocation().getLatitude(), DataModel.getInstance().getCurrentLocation().getLongitude());
                    BusRoutes br = DataModel.getInstance().findBusRouteFromDirectionAndID(Integer.parseInt(directionID), routeID);
                    System.out.println("Bus name = " + br.getPrettyBusRoute());

                    // Key is the route number, a hyphen, then the route name, e.g. number 7 and
                    // name Centre give "7-Centre".
                    String currentRouteKey = br.getRouteNumber()+"-"+br.getRouteName();
                    // Get today's scheduled trips; the first one is the fallback when the trip ID has no mapping
                    List<String> todaysTrips = DataModel.getInstance().getTripForBusForDate(currentRouteKey, br, Utility.today());

                    // The feed's trip ID is translated into the ID that getEncodedPath looks up in
                    // the local database.
                    String newID = DataModel.getInstance().newRouteIDfromOld(tripID);
                    // When the vehicle's trip ID has no mapping, the first of today's trips is used
                    // instead. An empty list throws, which skips this vehicle.
                    if (newID == null) newID = DataModel.getInstance().newRouteIDfromOld(todaysTrips.get(0));
                    // Each translated ID draws its path at most once per reply. An empty encoded
                    // path isn't recorded, so a later vehicle with the same ID queries the
                    // database again.
                    if (paths.get(newID) == null) {
                        String path = DatabaseHelper.getInstance().getEncodedPath(newID);
                        if (path.length()>0) {
                            List<LatLng> points = PolyUtil.decode(path);
                            // Width 1 is converted to pixels for this screen by
                            // Utility.convertToPx.
                            int widthOfPolyline = Utility.convertToPx(1, this);
                            map.addPolyline(new PolylineOptions().addAll(points).width(widthOfPolyline).color(Color.BLACK));
                            paths.put(newID, true);
                        }
                    }
                    // The marker uses the vehicle's reported coordinates, not the device location.
                    LatLng loc = new LatLng(latitude, longitude);
                    vehicle.getString("trip_sr").equals("1");
                    Bitmap bmp = busIconStore.get(br.getRouteNumber()+br.getDirection());
                    if (bmp == null) {
                        bmp =  Utility.createBusIcon(br, this);
                        busIconStore.put(br.getRouteNumber()+br.getDirection(), bmp);
                    }

                    // Anchor (0.5, 0.75) puts the vehicle position at the horizontal centre, three
                    // quarters of the way down the icon, so most of the icon sits above that
                    // point.
                    map.addMarker(new MarkerOptions().position(loc).icon(BitmapDescriptorFactory.fromBitmap(bmp)).anchor(0.5f, 0.75f));
                } catch (Exception e) {
                    System.out.println("Error with jaon: "+e.toString());
                }
            }

        } catch (Exception e) {
            System.out.println("Error with jaon: "+e.toString());
        }

    }

    /**
     * The activity's own interface callbacks only log or do nothing; vehicle replies are handled
     * by the anonymous RemoteOperations from onCreate.
     */
    @Override
    public void onRemoteResultJSON(JSONObject data, boolean success) {
        System.out.println("Got vehicles");

    }
    @Override
    public void onRemoteResult(HashMap<String, Object> result, boolean success) {

    }
    /**
     * Called from the map-loaded callback set in setUpMap; has no steps.
     */
    private void restOfMapSetup() {

    }
}
