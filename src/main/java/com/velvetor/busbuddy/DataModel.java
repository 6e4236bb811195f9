/*
 * Holds the transit data in static fields behind a singleton that createModel builds and
 * getInstance returns. The read*FromDB methods load stops, routes, trip details and day schedules
 * from the helper given to setDbHelper. Old trip ids are then mapped to new ids, and from there
 * through tripIndex to stop lists and minute offsets, which yield arrival times. busAtStop
 * rebuilds each route's stop set at most once per date, and routes are deduplicated per number and
 * direction. The class also wraps shared preferences, favourites, fused location updates, a
 * height-keyed bitmap reuse pool, route colour schemes and cancelled-trip bookkeeping.
 */
package com.velvetor.busbuddy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.velvetor.busbuddy.model.ColourScheme;
import com.velvetor.busbuddy.utils.DatabaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

/**
 * Class to keep all route and stop data in memory.
 */
public class DataModel {

    /**
     * Set by setContext. Preferences, location services, assets and the files directory all read
     * it, so setContext must run before any of those calls.
     */
    Context context;

    /**
     * Every stop loaded by readStopsFromDB. makeStopIndex, the favourite lookups, the area bounds
     * and the bus-at-stop rebuild all iterate this one list.
     */
    private static List<Stops> allStops;
    private static List<BusRoutes> routesInService;
    /**
     * Real-time arrival items. The constructor creates the list and clearGPSforStop edits it in
     * place, while setGPSdata swaps in a different list.
     */
    private static List<GPSArrivalItem> GPSdata;
    private static ArrayList<TripCancellationItem> tripCancelList;
    /**
     * Starts at -1 in the constructor; only the getter and setter touch it.
     */
    private int lastCancelListQuery;
    Location currentLocation;
    private static String dateForTrip;      // date a trip is being made for
    private static String timeForTrip;      // time a trip is being made for
    /**
     * Orders arrivals by minutesUntilArrival plus 1440 per dayNum, 1440 being the minutes in a
     * day. An item with dayNum 1 and 10 minutes (key 1450) therefore sorts after a dayNum 0 item
     * at 600.
     */
    private static Comparator<StopTimeInfo> COMPARATOR = new Comparator<StopTimeInfo>() {
        public int compare(StopTimeInfo o1, StopTimeInfo o2) {
            return (o1.minutesUntilArrival + o1.dayNum * 1440) - (o2.minutesUntilArrival + o2.dayNum * 1440);
        }
    };
    /**
     * RealTimeUpdates object made in the constructor and handed out by getRSSUpdater.
     */
    private static RealTimeUpdates update;
    private static String  lastDateUsedForBusAtStop;       //  used to determine if bus at stop needs to be redone
    private static List<TripDetails> tripIndex;         // index of all trips, allowing retrieval by trip index

    private static HashMap<String, Stops>       stopIndex;          // index into allStops using stop id
    private static HashMap<String, String>      transitWayStations; // list of transit way stations
    private static HashMap<String, String>      routeIndex;         // route index read from the database
    private static HashMap<String, RouteInfo>   routeCollection;    // route info collection read from the database
    private static ArrayList<String []>         dataList;           // data list read from the database

    private  static HashMap<String, String[]> daySchedule;          // schedule days for a date, key = date
    private  static HashMap<String, String[]> busSchedule;          // bus schedules read from the database
    private  static HashMap<String, BusRoutes> busIndex;            // bus route index
    private static List<BusRoutes> allRoutes;          // all bus routes

    private static GetTripPlan planHelper;                 //  class to help with trip planning
    private FusedLocationProviderClient fusedLocationClient;    //  location provider for google fused location project.
    private LocationCallback locationCallback;      // callback for location changes

    private static FavouriteDatabaseHelper favHelper;

    private static HashMap<String, List<StopTimeInfo>> savedArrivalTimes;       // cache list of arrival times for a route/stop combination
    /**
     * Seconds since the epoch of the last cache wipe. Because it starts at 0, the first
     * getArrivalTimesForBusAtStopUsingSaved call clears the cache.
     */
    private static long lastClearTime;                                  // time of last clear of arrivalTime cache.
    public int getLastCancelListQuery() {
        return lastCancelListQuery;
    }

    public void setLastCancelListQuery(int lastCancelListQuery) {
        this.lastCancelListQuery = lastCancelListQuery;
    }
    public FavouriteDatabaseHelper getFavHelper() {
        return favHelper;
    }

    /**
     * Pool of up to ten rows of ten bitmaps. Whether column 0 of a row is filled decides whether
     * that row is taken.
     */
    private static Bitmap [] [] reuseBitmaps;
    /**
     * Maps a bitmap height (0..998) to its row in reuseBitmaps. The last slot, 999, is shared by
     * all bitmaps saved with end set, and -1 means no row.
     */
    private static int [] bitmapIndex;
    /**
     * Holds the request object made by the latest createUniqueCode call.
     */
    private RemoteOperations remoteOps = null;
    private RemoteOperations fcmTokenOps = null;
    /**
     * Counts failed code requests over the life of the instance. createUniqueCode stops retrying
     * once it reaches 10.
     */
    private int codeTryAttempt = 0;


    /**
     * Route number to a map of cancelled trip ids. The value stored is always "1", so only the
     * presence of a key matters.
     */
    private HashMap<String, HashMap<String, String>> cancelledtrips = new HashMap<>();
    /**
     * Memo for findBusRouteFromDirectionAndID keyed "direction|routeID". Only hits are stored and
     * no entry is ever removed.
     */
    private HashMap<String, BusRoutes> busRoutesWithRouteIDandDirection = new HashMap<>();
    /**
     * Route images keyed "routeNumName-width-height". The first bitmap stored for a key is the one
     * kept.
     */
    private static HashMap<String, Bitmap> routeImages;



    /**
     * Values stored by setScreenSize and setScreenPixels; nothing here converts between the two
     * pairs.
     */
    public float screenWidth, screenHeight, screenPixels, screenPixelsHeight;

    /**
     * Set by setNext3AM to the next 03:00 local time.
     */
    public Date next3AM;

    MyLocationClient locationClient;
    MyLocationManager locationManager;
    /**
     * Becomes true in readStopsFromDB and is not reset anywhere in this class.
     */
    boolean dataLoaded = false;

    /**
     * Parsed colour file, loaded on first use by getStandardColors or routeColour.
     */
    private HashMap<String, Object> standardColors = null;

    private ColourScheme currentColourScheme;

    /**
     * Sorts stops nearest first by straight-line metres from currentLocation, so currentLocation
     * must be set before sorting. Each comparison builds two Location objects.
     */
    public Comparator<Stops> STOP_COMPARATOR = new Comparator<Stops>() {
        public int compare(Stops o1, Stops o2) {
            Location loc1 = new Location("");
            Location loc2 = new Location("");
            loc1.setLatitude(o1.getLatitude());
            loc1.setLongitude(o1.getLongitude());
            loc2.setLatitude(o2.getLatitude());
            loc2.setLongitude(o2.getLongitude());

            return Float.compare(currentLocation.distanceTo(loc1), currentLocation.distanceTo(loc2));

        }
    };

    /**
     * Orders routes by the string from Utility.getRouteNumberForSort, compared lexicographically.
     */
    private static Comparator<BusRoutes> ROUTE_COMPARATOR = new Comparator<BusRoutes>() {
        public int compare(BusRoutes b1, BusRoutes b2) {
            return Utility.getRouteNumberForSort(b1).compareTo(Utility.getRouteNumberForSort(b2));
        }
    };

    /**
     * Builds the client used by the _old start/stop methods and by isGPSready. It passes the
     * context held in the field, so setContext must come first.
     */
    public void createLocationManager(Context context)
    {
        locationClient = new MyLocationClient(this.context);
    }




    /**
     * Creates the fused location client and the callback that startLocationUpdates registers. It
     * returns the client built by createLocationManager, which is null if that was never called.
     * Each result stores the newest fix as currentLocation and sends a local "LOCATION_CHANGED"
     * broadcast so listeners can re-read it.
     */
    public MyLocationClient getLocationManager()
    {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        locationCallback =  new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    Location location = locationResult.getLastLocation();
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    setCurrentLocation( location);
                    String msg = "The location is changed to Lat: " + lat + " Lng: " + lng;
                    System.out.format("Current location = %s\n", msg);

                    Intent intent = new Intent("LOCATION_CHANGED");
                    // You can also include some extra data.
                    intent.putExtra("message", "new location");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        };
        return locationClient;
    }

    /**
     * Same setup as getLocationManager but returns nothing. One of the two must run before
     * startLocationUpdates or stopLocationUpdates, because those use the fields assigned here.
     */
    public void setupLocationCallBack()
    {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        locationCallback =  new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    Location location = locationResult.getLastLocation();
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    setCurrentLocation( location);
                    String msg = "The location is changed to Lat: " + lat + " Lng: " + lng;
                    System.out.format("Current location = %s\n", msg);

                    Intent intent = new Intent("LOCATION_CHANGED");
                    // You can also include some extra data.
                    intent.putExtra("message", "new location");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

            }
        };

    }
    public void stopLocationUpdates_old()
    {
        if (locationClient != null) {
            locationClient.stopTrackingLocations();
        }
    }

    public void startLocationUpdates_old()
    {
        if (locationClient != null) {
            locationClient.startTrackingLocations();
        }
    }


    /**
     * Asks for high-accuracy fixes about every 3 s, no faster than every 2.5 s, with batching
     * delay capped at 100 ms, and only after a move of at least 10 m. If neither fine nor coarse
     * location permission is granted, it returns without registering anything.
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
            LocationRequest locationRequest =
                    new LocationRequest.Builder(3 * 1000)
                            .setMinUpdateIntervalMillis(2500)
                            .setMaxUpdateDelayMillis(100)
                            .setWaitForAccurateLocation(false)
                            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                            .setMinUpdateDistanceMeters(10)
                            .build();

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Unregisters whichever callback object locationCallback holds at the time of the call.
     */
    public void stopLocationUpdates()
    {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    public boolean isGPSready()
    {
        return locationClient.isGPSready();
    }


    public void setScreenSize(float width, float height)
    {
        screenWidth = width;
        screenHeight = height;
    }

    public float getScreenWidth()
    {
        return screenWidth ;
    }

    public float getScreenHeight() {
        return screenHeight;
    }

    public void setScreenPixels(float pixels, float pixelsHeight)
    {
        screenPixels = pixels;
        screenPixelsHeight = pixelsHeight;
    }

    public boolean hasDataBeenLoaded()
    {
        return dataLoaded;
    }
    /**
     * Also builds a new GetTripPlan from the context, replacing the static plan helper on every
     * call.
     */
    public void setContext(Context context)
    {
        this.context = context;

        planHelper = new GetTripPlan(context);
    }

    public void setCurrentLocation(Location location) {
        currentLocation = location;
    }


    public void setBusNames(String[][] busNames) {
        DataModel.busNames = busNames;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }




    /**
     * Returns the first route in allRoutes with this number and direction that runs today, or
     * null.
     */
    public BusRoutes getBusFromDirection  (String busRouteNumber, int direction)
    {
        for (BusRoutes b : allRoutes) {
            if (b.isInServiceToday() && b.getBusRouteNumber().equals(busRouteNumber) && direction == b.getDirection()) {
                return b;
            }
        }
        return null;
    }


    /**
     * Prefers a matching route in service today. Otherwise it falls back to the last matching
     * route seen that is not in service today, and returns "" when nothing matches.
     */
    public String getBusNameNew(String routeNumber, int direction)
    {
        BusRoutes noServiceToday = null;
        for (BusRoutes r : allRoutes) {
            if (routeNumber.equals(r.getRouteNumber())) {
                if (direction == r.getDirection()) {
                    if (r.isInServiceToday()) {
                        return r.getRouteName();
                    }
                    noServiceToday = r;
                }
            }
        }
        // didn't find an entry with service today but we found one that was not in service today
        if (noServiceToday != null) {
            return noServiceToday.getRouteName();
        } else {
            return "";
        }
    }

    public List<GPSArrivalItem> getGPSdata() {
        return GPSdata;
    }

    public void setGPSdata(List<GPSArrivalItem> GPSdata) {
        DataModel.GPSdata = GPSdata;
    }

    /**
     * Rebuilds GPSdata in place from a copy, dropping every item for stopID, so any holder of the
     * list sees the change.
     */
    public void clearGPSforStop(String stopID) {
        ArrayList<GPSArrivalItem> oldData = new ArrayList<>();
        oldData.addAll(GPSdata);
        GPSdata.clear();
        for (GPSArrivalItem item : oldData) {
            if (item.getStopID().equals(stopID)) {
            } else {
                GPSdata.add(item);
            }
        }
    }

    private static String [][] busNames;

    /**
     * Returns at once when a code is already saved. Otherwise it builds six letters, each drawn
     * from 21 letters (the alphabet without A, E, I, O and U), for 21^6 = 85,766,121 possible
     * codes, and sends it to the server. The value finally saved is the reply's "code" field.
     */
    public void createUniqueCode() {
        String savedCode = getPreferenceString("unique code-rt");
        if (savedCode.length() > 0) {
            System.out.println("Code = " + savedCode);
            return;
        }
        String[] letterArray = new String[]{
                "B",
                "C",
                "D",
                "F",
                "G",
                "H",
                "J",
                "K",
                "L",
                "M",
                "N",
                "P",
                "Q",
                "R",
                "S",
                "T",
                "V",
                "W",
                "X",
                "Y",
                "Z"
        };
        String newCode = "";
        for (int j = 0; j < 6; j++) {
            int rand = new Random().nextInt(21);
            newCode = newCode + letterArray[rand];
        }
        // On success it stores the returned code and, if an FCM token is saved, sends that too. On
        // failure it retries with a fresh code until the counter, shared across calls, reaches 10.
        // Any exception, such as a reply without "code", is swallowed.
        remoteOps = new RemoteOperations(context) {
            @Override
            public void onRemoteResult(HashMap<String, Object> map, boolean success) {

            }

            @Override
            public void onRemoteResultJSON(JSONObject obj, boolean success) {
                System.out.println("got result");
                try {
                    if (success) {
                        String code = obj.get("code").toString();
                        setPreference("unique code-rt", code);
                        // now check the FCM
                        String token = getInstance().getPreferenceString("fcm token");
                        if (token.length() > 0) {
                            saveFCMToken(token);
                        }
                    } else {
                        codeTryAttempt++;
                        if (codeTryAttempt < 10) {
                            DataModel.this.createUniqueCode();
                        }
                    }
                } catch (Exception ex) {
                }
            }
        };
        remoteOps.createUniqueCode(newCode);
        System.out.println("Code = " + savedCode);
    }

    /**
     * Sends the token through a RemoteOperations whose JSON callback only defers to the base
     * class.
     */
    private void saveFCMToken(String token)
    {
        fcmTokenOps = new RemoteOperations(context) {
            @Override
            public void onRemoteResultJSON(JSONObject obj, boolean success) {
                super.onRemoteResultJSON(obj, success);
            }
        };
        fcmTokenOps.setFCMTOken(token);

    }

    public RealTimeUpdates getRSSUpdater()
    {
        return update;
    }

    public ArrayList<TripCancellationItem> getTripCancelList() {
        return tripCancelList;
    }

    public String getDateForTrip() {
        return dateForTrip;
    }


    public GetTripPlan getPlanHelper() {
        return planHelper;
    }

    public void setDateForTrip(String dateForTrip) {
        DataModel.dateForTrip = dateForTrip;
    }

    public void setTimeForTrip(String timeForTrip) {
        DataModel.timeForTrip = timeForTrip;
    }

    public String getTimeForTrip() {
        return timeForTrip;
    }

    /**
     * Stores a non-empty marker. Unless Utility.today() returns the same text, the next busAtStop
     * call clears every stop's bus list and rebuilds.
     */
    public void clearLastDateUsedForBusAtStop() {
        lastDateUsedForBusAtStop="000000";
    }


    /*-----------------------
            Implementation below of singleton pattern
     -----------------------*/
    private DataModel() {
        System.out.println("MEMORY: Creating a new dataModel instance");
        stopIndex       = new HashMap<String, Stops>();
        GPSdata         = new ArrayList<>();
        tripCancelList  = new ArrayList<>();
        lastCancelListQuery = -1;
        update = new RealTimeUpdates();
        // Empty means busAtStop has never run, which lets the first run skip clearBusAtStop.
        lastDateUsedForBusAtStop = "";

        // 10 rows of 10 reusable bitmaps, rows are found through bitmapIndex by bitmap height
        reuseBitmaps = new Bitmap[10][10];
        // One slot per height 0..998 plus slot 999 for end bitmaps. -1 marks heights that have no
        // pool row.
        bitmapIndex = new int[1000];
        Arrays.fill(bitmapIndex, -1);
        routeImages = new HashMap<>();
        savedArrivalTimes = new HashMap<>();
    }

    private static DataModel instance;
    private static boolean modelExists;
    private static DatabaseHelper dbHelper;

    /**
     * Returns null until createModel has run.
     */
    public static DataModel getInstance() {
        return instance;
    }

    /**
     * Each call builds a fresh instance whose constructor reassigns the static stop index, GPS
     * list, cancel list, bitmap pool and caches, discarding their earlier contents.
     */
    public static void createModel() {
        instance = new DataModel();
    }

    /**
     * True only after readStopsFromDB has set modelExists and loaded at least one stop.
     * clearModelInitialized makes it false again.
     */
    public boolean modelInitialized() {
        if (!modelExists)
            return false;
        return null == allStops || allStops.size() == 0 ? false : true;
    }

    public void clearAllStops() {
        allStops.clear();
    }

    public void clearModelInitialized() {
        modelExists = false;
        favHelper = null;
    }

    /**
     * Must be called before any read*FromDB method or any lookup that goes through dbHelper.
     */
    public void setDbHelper(DatabaseHelper dbHelperP, FavouriteDatabaseHelper favHelper)
    {
        dbHelper = dbHelperP;
        DataModel.favHelper = favHelper;
    }
    /**
     * First looks for a route running today whose "number-name" equals routeID, so a route with
     * service today wins over others with the same key. Otherwise it falls back to busIndex,
     * filled by readRoutesFromDB.
     */
    public BusRoutes getBusRoute(String routeID)
    {
        for (BusRoutes b: allRoutes) {
            if (b.isInServiceToday()) {
                String routeName = b.getBusRouteNumber() + "-" + b.getRouteName();
                if (routeName.equals(routeID)) {
                    return b;
                }
            }
        }
        return busIndex.get(routeID);
    }
    /**
     * Needs setDbHelper first. makeStopIndex has to follow getAllStops because it indexes the list
     * just loaded, and its clear drops ids left over from an earlier load.
     */
    public void readStopsFromDB() {
        modelExists = true;
        dataLoaded = true;

        transitWayStations = new HashMap<>();
        dbHelper.readTransitWayStations(transitWayStations);

        allStops       = new ArrayList<>();
        dbHelper.getAllStops(allStops);
        // make the hash index, used to find stop objects from a key = stop id
        makeStopIndex();
    }

    /**
     * True when the stop id appears in the transitway station map read by readStopsFromDB.
     */
    public boolean isStopInMajorStation(String stopID) {
        return (transitWayStations.get(stopID) != null);
    }

    /**
     * Replaces every route structure with new empty ones before dbHelper fills them, so route
     * objects from a previous load are no longer in allRoutes.
     */
    public void readRoutesFromDB() {
        dataList = new ArrayList<>();

        dbHelper.createDataList(dataList);

        busSchedule = new HashMap<>();
        allRoutes       = new ArrayList<>();
        routesInService = new ArrayList<>();
        busIndex        = new HashMap<>();

        // used to force do bus at stop to be executed
        clearLastDateUsedForBusAtStop();
         dbHelper.getAllRoutes(allRoutes,    busSchedule, busIndex);
    }

    public void readRouteIndexFromDB() {
        routeIndex = new HashMap<>();
        routeCollection = new HashMap<>();
        dbHelper.readRouteIndex(routeIndex, routeCollection);
    }

    public String getTransitWayName(String stopID) {
            return transitWayStations.get(stopID);
    }

    /**
     * A trip's position in tripIndex is its new id as an integer; getStopsForNewRoute and the
     * arrival-time methods index the list that way.
     */
    public void readTripIndexFromDB() {
        tripIndex = new ArrayList<>();
        dbHelper.readTripDetails(tripIndex);
    }

    /**
     * return the trip details for a trip index.
     * @param tripIndex an integer, as a string, of the index offset in the Array List.  If not found will return
     *             null
     * @return TripDetails object if trip index is found.
     */
    public TripDetails getTripDetails(String tripIndex) {
        // Bad numbers, out-of-range offsets and an unloaded index are all caught here and all give
        // null.
        try {
            int index = Integer.parseInt(tripIndex);
            return DataModel.tripIndex.get(index);
        } catch (Exception ex) {
            // could not find the trip index
            return null;
        }
    }
    /**
     * Fills a map from a date string to the schedule-day codes active on that date.
     * getTripForBusForDate looks these codes up in each route's allTripIDs.
     */
    public void readDayScheduleFromDB() {
        daySchedule = new HashMap<>();
         dbHelper.getDailySchedule(daySchedule);
        System.out.printf("schedule expires = %s\n", dbHelper.getDateScheduleExpires());
    }

    /**
     * Returns null when the date has no schedule entry.
     */
    public String [] scheduleForDate(String date) {
        return daySchedule.get(date);
    }





    public List<Stops> getStops() {
        return allStops;
    }

    /**
     * Builds a new list of the stops flagged favourite, in allStops order.
     */
    public List<Stops> getFavStops() {
        List<Stops> stops = new ArrayList<>();
        for (Stops s : allStops) {
            if (s.isFavorite()) {
                stops.add(s);
            }
        }
        return stops;
    }

    public List<BusRoutes> getRoutes() { return allRoutes; }


    /**
     * Clears and refills the one shared routesInService list, so references returned earlier
     * change too. Among routes in service, each "number|direction" key keeps the first route seen
     * unless a later one runs today, or neither runs today, in which case the later one wins.
     * Example: A (not today) then B (today) keeps B, and a following C (not today) leaves B in
     * place.
     */
    public List<BusRoutes> getRoutesInService() {

        routesInService.clear();

            // first pass count the number of bus number/direction, could have 2 entries , both in service, because of exception.

        Map<String, BusRoutes> busRouteDup = new HashMap<>();
            for (BusRoutes r : allRoutes) {
                if (r.isInService()) {
                    String key = r.getBusRouteNumber() + "|" + r.getDirection();
                    BusRoutes existingBus = busRouteDup.get(key);
                    if (existingBus == null) {
                        busRouteDup.put(key, r);
                    } else {
                        // if our new item is in service today then remove the old one and add this one
                        if (r.isInServiceToday()) {
                            busRouteDup.put(key, r);
                        } else if (!existingBus.isInServiceToday()) {
                            // neither is in service today, use the later one
                            if (r.isInService()) {
                                busRouteDup.put(key, r);
                            }
                        }
                    }
                }
            }
            // The second pass adds the winning routes in allRoutes order rather than in map order.
            for (BusRoutes r : allRoutes) {
                String key = r.getBusRouteNumber() + "|" + r.getDirection();
                BusRoutes existingBus = busRouteDup.get(key);
                if (r == existingBus) {
                    // this route is in service, add it to the routesInService list
                    routesInService.add(r);
                }
            }
        return routesInService;
    }

    /**
     * Collects every route serving a stop within maxDistance, in the units
     * Utility.distanceFromStopToMe returns. The set removes repeats and ROUTE_COMPARATOR orders
     * the result. It relies on each stop's bus list having been filled.
     */
    public List<BusRoutes> getClosebyRoutesInService(double maxDistance) {

        Set<BusRoutes> busRoutes = new HashSet<BusRoutes>();
        List<Stops> allStops = getStops();
        for (Stops s : allStops) {
            double distFromStop = Utility.distanceFromStopToMe(s);
            if (distFromStop > maxDistance) {
                continue;
            }
            for (BusRoutes r : s.getBusAtStop() ) {

                busRoutes.add(r);

            }
        }
        ArrayList<BusRoutes> sortedRoutes = new ArrayList<>();
        sortedRoutes.addAll(busRoutes);
        Collections.sort(sortedRoutes, ROUTE_COMPARATOR);
        return sortedRoutes;
    }

    /**
     * Looks up the schedule-day codes for scheduleDate. For each code the route lists in
     * allTripIDs, it appends that code's trip ids in order. Returns an empty list when the date
     * has no schedule.
     */
    public List<String> getTripForBusForDate(String date, BusRoutes b, String scheduleDate) {
        String [] listForTheDay = daySchedule.get(scheduleDate);
        List<String> aListOfRouteTimeForBus = new ArrayList<>();
        if (null == listForTheDay) {
            // no trips today
            return aListOfRouteTimeForBus;
        }
        for (String scheduleDay : listForTheDay) {
            if (b.allTripIDs.containsKey(scheduleDay)) {
                String [] dayTrips = b.allTripIDs.get(scheduleDay);
                for (String trip : dayTrips) {
                    aListOfRouteTimeForBus.add(trip);

                }
            }
        }
        return aListOfRouteTimeForBus;
    }

    /**
     * make stopIndex, hash of stop_id to Stop object.  Used to find stop object from its stop_id
     */
    private void makeStopIndex() {
        // Later ids overwrite earlier ones, so for a repeated stop id the last stop in allStops
        // wins.
        stopIndex.clear();

        for (Stops s : allStops) {
            String stopID = s.getId();
            stopIndex.put(stopID, s);
        }
    }

    private void clearBusAtStop() {
        for (Stops s : allStops) {
            s.clearBusAtStop();
        }
    }

    /**
     * For each route, merges trip ids for today and the next three days after mapping them to new
     * ids, so a trip that runs on several days counts once. Service today is judged from today's
     * trips alone, because the i == 0 check runs before later days add to the set. The longest
     * trip is the first one found with strictly more stops, so set iteration order decides ties.
     */
    public void findAllStopsForAllRoutes() {

        Iterator it = allRoutes.iterator();
        while (it.hasNext()) {
            BusRoutes b = (BusRoutes) it.next();

            // need to find all stops for all trips for bus.  Do this for today and the next 3 days
            Set<String> trips = new HashSet<>();
            boolean serviceToday = false;
            for (int i = 0; i < 4; i++) {
                String date = Utility.dateFromToday(i);
                List<String> allRoutesForDate = getTripForBusForDate(b.getBusKey(), b, date);
                for (String routeTime : allRoutesForDate) {
                    String newKey = newForOld(routeTime);
                    trips.add(newKey);
                }
                if (i == 0) {
                    // check if the bus is in service today
                    serviceToday = (trips.size() > 0);
                    b.setInServiceToday(serviceToday);
                }
            }
            b.setAllNewTrips(new ArrayList<String>(trips));
            Set<String> stops = new HashSet<>();
            Iterator it2 = trips.iterator();
            int maxStops = 0;
            while (it2.hasNext()) {
                String tripID = (String) it2.next();
                // Stop ids from every trip go into one set, so the route's stop set is the union
                // of its trips over the four days.
                String [] stopsForRoute = getStopsForNewRoute(tripID);
                List<String> list = new ArrayList<>(Arrays.asList(stopsForRoute));
                stops.addAll(list);
                if (stopsForRoute.length > maxStops) {
                    maxStops = stopsForRoute.length;
                    b.setLongestTrip(tripID);
                }
            }
            // A route counts as in service when it has any trip in the four-day window, even if
            // none runs today.
            b.setInService(trips.size() > 0);
            b.setAllStops(stops);
        }
    }

    /**
     * Runs the route-stop rebuild at most once per value of Utility.today() and returns true only
     * when it ran. Per-stop bus lists are cleared only after an earlier run (non-empty marker);
     * busesAtStop fills them again.
     */
    public boolean busAtStop() {
        String today=Utility.today();
        if (today.equals(lastDateUsedForBusAtStop)) {
            // already done today, no reason to redo.
            return false;
        }
        System.out.println("need to redo BUS AT STOP");
        if (lastDateUsedForBusAtStop.length() > 0) {
            clearBusAtStop();
        }
        lastDateUsedForBusAtStop =today;
        findAllStopsForAllRoutes();

        return true;
    }

    /**
     * Adds to the stop each route whose stop set contains it, one route per "number|direction". A
     * later duplicate replaces the earlier one only when the earlier is not in service today, so a
     * route running today is never displaced. Needs findAllStopsForAllRoutes to have set every
     * route's stops.
     */
    public void busesAtStop (Stops s) {
        Map<String, BusRoutes> busDupList = new HashMap<>();
        Iterator it = allRoutes.iterator();
        while (it.hasNext()) {
            BusRoutes b = (BusRoutes) it.next();

            if (b.getAllStops().contains(s.getId())) {
                String key = b.getBusRouteNumber() + "|" + b.getDirection();
                BusRoutes existingBus = busDupList.get(key);
                if (existingBus == null) {
                    busDupList.put(key, b);
                    s.addBusAtStop(b);
                } else {
                    // only add the new item if the existing item is not in service today
                    if (existingBus.isInServiceToday() == false) {
                        busDupList.put(key, b);
                        s.removeBusAtStop(existingBus);
                        s.addBusAtStop(b);
                    }
                }
            }
        }
    }

    /**
     * Overwrites dupRoutesAtStop.txt in the app's files directory with one comma-separated line
     * per stop and route: stop id, code, name, route number, direction and route name. Errors are
     * only printed.
     */
    public void checkDupBus() {
         File file = new File (context.getFilesDir(), "dupRoutesAtStop.txt");
        try {
            FileOutputStream output = new FileOutputStream(file);
            for (Stops s : allStops) {
                for (BusRoutes b : s.getBusAtStop()) {
                    String item = s.getId()+","+s.getCode()+","+s.getName()+","+b.getRouteNumber()+","+b.getDirection()+","+b.getRouteName()+"\n";
                    output.write(item.getBytes());
                }
            }
            output.close();
        }catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Maps an old trip id to a new id, a decimal index into tripIndex. Callers such as
     * getStopsForRoute treat a null result as no mapping.
     */
    private String newForOld(String oldRouteID) {
        return dbHelper.newRouteIDforOldRouteID(oldRouteID);
    }

    /**
     * Returns the one-element array {"xxx"} instead of null when the id is null or unmapped.
     * Otherwise the path is old id, then new id, then the tripIndex entry, then its stop-list
     * index, then the stop ids from dbHelper.
     */
    public String [] getStopsForRoute(String oldRouteID) {
        if (oldRouteID == null) {
            return new String [] {"xxx"};
        }
        String newKey = newForOld(oldRouteID);
        if (newKey == null) {
            return new String [] {"xxx"};
        }
        int tripIndex = Integer.parseInt(newKey);
        int stopIndex = DataModel.tripIndex.get(tripIndex).get_stopIndex();

        String [] stops = dbHelper.getStopsForRoute(stopIndex);
        return stops;
    }
    /**
     * Keeps, in input order, the first old trip id for each distinct stop-list index, so trips
     * with identical stop sequences collapse to one. Every id must map to a new id, or parseInt
     * throws.
     */
    public List<String> getUnqiueRouteIndexForOldRoute(List<String> trips) {
        List<String> uniqueTripList = new ArrayList<>();
        Set<Integer> stopIndexSet = new HashSet<>();
        for (String trip : trips) {
            String newKey = newForOld(trip);
            int tripIndex = Integer.parseInt(newKey);
            int stopIndex = DataModel.tripIndex.get(tripIndex).get_stopIndex();
            if (!stopIndexSet.contains(stopIndex)) {
                // first trip with this stop list
                stopIndexSet.add(stopIndex);
                uniqueTripList.add(trip);
            }
        }
        return uniqueTripList;
    }

        // given a bus route and the trip_id, return the offset into the list of trips with a unique stop list.
        public int getIndexOfUniqueTripForRoute(BusRoutes b, String tripID) {
            List<String> trips = getTripForBusForDate(b.getBusKey(), b, Utility.today());
            List<String> uniqueTripList = new ArrayList<>();
            Set<Integer> stopIndexSet = new HashSet<>();
            for (String trip : trips) {
                String newKey = newForOld(trip);

                if (tripID.equals(newKey)) {
                    // this is what we are looking for, return the current size
                    return uniqueTripList.size();
                }
                int tripIndex = Integer.parseInt(newKey);
                int stopIndex = DataModel.tripIndex.get(tripIndex).get_stopIndex();
                if (!stopIndexSet.contains(stopIndex)) {
                    // first trip with this stop list
                    stopIndexSet.add(stopIndex);
                    uniqueTripList.add(trip);
                }
            }
            return 0;
        }



    /**
     * Both arguments are old ids. Returns the position of the first id in allRouteID whose trip
     * uses the same stop list as oldRouteID, or -1.
     */
    public int findEquivalentRouteIDGOOD(List<String> allRouteID, String oldRouteID) {
        int tripIndex = Integer.parseInt(newForOld(oldRouteID));
        int stopIndex = DataModel.tripIndex.get(tripIndex).get_stopIndex();
        for (int i = 0; i < allRouteID.size(); i++) {
            String oldRoute = allRouteID.get(i);
            tripIndex = Integer.parseInt(newForOld(oldRoute));
            int stopIndex2 = DataModel.tripIndex.get(tripIndex).get_stopIndex();
            if (stopIndex2 == stopIndex) {
                // these are the same routes, stopping at the same stops.
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search as findEquivalentRouteIDGOOD, but allRouteID holds new ids, which index
     * tripIndex directly; oldRouteID is still an old id.
     */
    public int findEquivalentRouteID(List<String> allRouteID, String oldRouteID) {
        int tripIndex = Integer.parseInt(newForOld(oldRouteID));
        int stopIndex = DataModel.tripIndex.get(tripIndex).get_stopIndex();
        for (int i = 0; i < allRouteID.size(); i++) {
            String newRoute = allRouteID.get(i);
            tripIndex = Integer.parseInt(newRoute);
            int stopIndex2 = DataModel.tripIndex.get(tripIndex).get_stopIndex();
            if (stopIndex2 == stopIndex) {
                // these are the same routes, stopping at the same stops.
                return i;
            }
        }
        return -1;
    }



    /**
     * Returns the list position of the first trip with the most stops. Later ties don't replace
     * it, and an empty list gives 0. areTripNewIndexes says whether the ids must go through
     * newForOld first.
     */
    public int findLongestRoute(List<String> trips, boolean areTripNewIndexes) {
        int maxStops = 0;
        int found = 0;
        int currentOffset = 0;
        for (String oldTripIndex:trips) {
            if (!areTripNewIndexes) {
                oldTripIndex = newForOld(oldTripIndex);
            }
            int tripIndex = Integer.parseInt(oldTripIndex);
            int stopIndex = DataModel.tripIndex.get(tripIndex).get_stopIndex();
            String [] stops = dbHelper.getStopsForRoute(stopIndex);
            if (stops.length > maxStops) {
                maxStops = stops.length;
                found = currentOffset;
            }
            currentOffset++;
        }
        return found;
    }

    /**
     * newRouteID must be a decimal index within tripIndex; a bad value throws rather than
     * returning a marker value.
     */
    public String [] getStopsForNewRoute(String newRouteID) {
        int tripIndex = Integer.parseInt(newRouteID);
        int stopIndex = DataModel.tripIndex.get(tripIndex).get_stopIndex();
        String [] stops = dbHelper.getStopsForRoute(stopIndex);
        return stops;
    }

    /**
     * Returns null when the stop is not on the trip. The arrival is the trip's start time plus the
     * stop's minute offset. Unlike getArrivalTimesForBusAtStop, it does not set dayNum,
     * minutesUntilArrival or tripLength.
     */
    public StopTimeInfo getArrivalTimeForBusAtStopForRouteID(BusRoutes b, Stops s, String tripID) {
         /*
        1.  From bus, get time offset for stop using new trips (if can't find then return null)
        2.  use stop time to get start time
        a.  this gives us arrival time (start time + arrival offset)
        3.  use trip ID to get headSign
        4.  create entry for StopTimeInfo array
         */
        String oldTripID = tripID;
        tripID = newForOld(tripID);
        int index = Integer.parseInt(tripID);
        TripDetails td = tripIndex.get(index);
        int stopIndex = td.get_stopIndex();
        int timeIndex = td.get_timeIndex();

        String[] stops = dbHelper.getStopsForRoute(stopIndex);
        String[] times = dbHelper.getTimesForRoute(timeIndex);

        RouteInfo ri = dbHelper.getRouteInfo(oldTripID);
        String startTime = ri.get_routeStartTime();

        // use bus id and time to find stop arrival time.
        boolean found = false;
        // Linear search for the stop's position in the trip's stop list. stopNum then indexes the
        // parallel times array, which holds minute offsets from the trip's start.
        int stopNum = 0;
        do {
            if (s.getId().equals(stops[stopNum]) == true) {
                found = true;
            } else {
                stopNum++;
            }
        } while (!found && stopNum < stops.length);

        if (found == false) {
            return null;
        }
        // we found the stop. Use the stop time to adjust the start time and find the arrival time.
        int timeAdd = Integer.parseInt(times[stopNum]);
        String arrivalTime = Utility.addMinutesToTime(startTime, timeAdd);
        boolean isEndOfTrip = stopNum == stops.length - 1;
        // get the name of the last station
        Stops lastStop = getStopFromID(stops[stops.length - 1]);
        String endStop = lastStop.getName();
        StopTimeInfo info = new StopTimeInfo(arrivalTime, oldTripID, tripID, ri.get_headSign(), startTime, s, isEndOfTrip, endStop);

        info.setBus(b);

        return info;
    }


    /**
     * find the next arrival time for a bus at a particular stop
     *
     * @param b   a bus that has a made a trip to the stop.
     * @param s   the stop that a bus is expected to arrive at.
     * @return a array of all arrivals times of the bus at the stop.
     */

    public List<StopTimeInfo> getArrivalTimesForBusAtStop(BusRoutes b, Stops s) {
        List<StopTimeInfo> array = new ArrayList<>();
        /*
        1.  From bus, get all trip IDs
        2.  for today and tomorrow
        3.  for all trip IDs
        4.  get stops (for trip ID), see if stop id is found.  If found yes
        5.  use start time and stop time offset to get the arrival time
        6.  put all arrivals into the array
        */
        String busKey = b.getRouteNumber() + "-" + b.getRouteName();
        // Covers today (i = 0) and tomorrow (i = 1). Tomorrow's arrivals are shifted by 1440
        // minutes, so the sort places them after today's. Example: timeAdd 12 on a trip for
        // tomorrow passes 1452 to Utility.addMinutesToTimeString.
        for (int i = 0; i < 2; i++) {
            String currentDate = Utility.dateFromToday(i);
            List<String> listForTheDay = getTripForBusForDate(busKey, b, currentDate);
            for (String oldRouteID : listForTheDay) {
                String newRouteID = newForOld(oldRouteID);

                int index = Integer.parseInt(newRouteID);
                // for this trip ID, get the stop information
                TripDetails td = tripIndex.get(index);
                int stopIndex = td.get_stopIndex();
                int timeIndex = td.get_timeIndex();

                String [] stops = dbHelper.getStopsForRoute(stopIndex);
                String [] times = dbHelper.getTimesForRoute(timeIndex);
                RouteInfo ri = dbHelper.getRouteInfo(oldRouteID);
                String startTime = ri.get_routeStartTime();

                // use bus id and time to find stop arrival time.
                boolean found = false;
                int stopNum = 0;
                do {
                    if (s.getId().equals(stops[stopNum]) == true) {
                        found = true;
                    } else {
                        stopNum++;
                    }
                } while (!found && stopNum < stops.length);

                // Trips of the route that skip this stop are left out instead of failing the whole
                // call.
                if (found == false) {
                    continue;
                }
                // we found the stop. Use the stop time to adjust the start time and find the arrival time.
                boolean isEndOfTrip = stopNum == stops.length -1;
                int timeAdd = Integer.parseInt(times[stopNum]);
                String arrivalTime = Utility.addMinutesToTime(startTime, timeAdd);

                String endStop = getStopFromID(stops[stops.length -1]).getName();
                StopTimeInfo stopTime = new StopTimeInfo(arrivalTime, oldRouteID, newRouteID, ri.get_headSign(), startTime, s, isEndOfTrip, endStop);
                stopTime.dayNum = i;
                stopTime.minutesUntilArrival = Utility.addMinutesToTimeString(startTime, i * 1440 + timeAdd);
                stopTime.tripLength = stops.length;
                stopTime.setBus(b);

                array.add(stopTime);
            }
        }
        // Sorting with COMPARATOR puts the arrivals in day-then-minute order, whatever order the
        // schedule listed the trips in.
        Collections.sort(array, COMPARATOR);

        return array;
    }

    public String newRouteIDfromOld(String oldRouteID) {
        return newForOld(oldRouteID);
    }
    /**
     * Returns null for an id not in stopIndex.
     */
    public Stops getStopFromID(String stopID) {
        return stopIndex.get(stopID);
    }

    /**
     * Clears the selection flag on every loaded route, including those not in service.
     */
    public void clearAllSelectedBusRoutes() {
        Iterator it = allRoutes.iterator();
        while (it.hasNext()) {
            BusRoutes bus = (BusRoutes) it.next();
            bus.setSelectedBus(false);
        }
    }


    /**
     * Sorts the shared allStops list in place; currentLocation must be non-null.
     */
    public void sortStops() {
        Collections.sort(allStops, STOP_COMPARATOR);
    }
    public void sortStops(List<Stops> stops) {
        Collections.sort(stops, STOP_COMPARATOR);
    }

    public void addBusToFavourites(BusRoutes bus) {
        favHelper.addBusToFavourites(bus);
    }

    public void removeBusFromFavourites(BusRoutes bus) { favHelper.removeBusFromFavourites(bus);}

    public void addStopToFavourites(Stops stop)
    {
        favHelper.addStopToFavourites(stop);
    }

    public void setFavStopDescription(String stopID, String description)
    {
        favHelper.updateFavStopDescription(stopID, description);
    }

    /**
     * Fills the cache that findTripWithID searches; getFavTrips refreshes the same cache on each
     * call.
     */
    public void readFavTrips() {
        favTrips = favHelper.readTrips();
    }

    private static List<TripPlanDetails> favTrips;

    public List <TripPlanDetails> getFavTrips() {
        favTrips = favHelper.readTrips();
        return favTrips;
    }




    public void readFavDescriptions()
    {
        favHelper.readFavStopDescription();
    }

    /**
     * Searches the cached list, so readFavTrips or getFavTrips must have run first. Returns null
     * when no id matches.
     */
    public TripPlanDetails findTripWithID(String tripID) {
        for (TripPlanDetails tpd : favTrips) {
            if (tpd.getTripID().equals(tripID)) {
                return tpd;
            }
        }
        System.out.printf("could not find trip with id = %s\n", tripID );
        return null;
    }
    public void addNewTrip(TripPlanDetails tripDetails) {
        favHelper.addNewTrip(tripDetails);
    }

    public void deleteTrip(TripPlanDetails tripDetails) {
        favHelper.deleteTrip(tripDetails);
    }

    /**
     * Skips saving when a stored address has the same place_id; stored addresses without one never
     * count as a match. A new item's id is the current time in milliseconds followed by "-F".
     */
    public void saveFoundLocation(AddressType at) {
        List<AddressType> addresses = getSavedLocations();
        for (AddressType address : addresses) {
            if (address.getPlace_id() != null) {
                if (address.getPlace_id().equals(at.getPlace_id())) {
                    // this address is already in database.
                    return;
                }
            }
        }
        // if we are here need to save the address
        at.setItemID(String.format(Locale.US ,"%d-F", System.currentTimeMillis()));
        favHelper.addLocation(at);
    }

    public List<AddressType> getSavedLocations() {
       return favHelper.getSavedLocations();

    }

    /**
     * Marks routes as favourite using the stored keys, resolved through getBusRoute; keys that
     * match no route are skipped.
     */
    public void readFavBus() {

        List<String> favBuses = favHelper.readFavBusRoutes();
        for (String bus:favBuses) {
            // find the bus in allRoutesIndex
            BusRoutes b = getBusRoute(bus);
            if (b == null) {
                continue;
            }
            b.setFavorite(true);
        }
    }

    
    /**
     * Each stored entry has the form "stopID|routeKey,routeKey", for example "1234|95-Name".
     * Entries with no route part or an unknown stop are skipped, and unknown route keys are
     * dropped. It also records in preferences whether the favourite list is empty.
     */
    public void readFavStop() {
        List<String> favStops = favHelper.readFavStops();
        getInstance().setPreference(Constants.NO_FAVOURITES, favStops.size() == 0 ? true : false);
        for (String favStop : favStops) {
            String [] parts = favStop.split("\\|");
            System.out.format("fav stop entry = %s\n", favStop);

            String stopID = parts[0];
            System.out.format("stopID = %s\n", stopID);

            if (parts.length > 1) {
                String [] busRoutes = parts[1].split(",");
                Stops s = stopIndex.get(stopID);
                if (s != null) {
                    s.setFavorite(true);
                    for (String b:busRoutes) {  // for all bus
                        // from the key, find the bus
                        BusRoutes busRoute = getBusRoute(b);
                        if (busRoute != null) {
                            s.addBusToFavList(busRoute);
                        }
                    }
                }
            }
        }
    }

    /*
    methods to save and read to prefs
     */
    public String getPreferenceString(String key) {
        // The preference getters read the default shared preferences and return "", false or 0 for
        // a missing key.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, "");
    }

    public boolean getPreferenceBool(String key) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, false);
    }

    public float getPreferenceFloat(String key) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getFloat(key, 0);
    }

    /**
     * A null value is ignored, which leaves any earlier value in place. commit writes
     * synchronously.
     */
    public void setPreference(String key, String value) {
        if (value == null) {
            return;
        }
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putString(key, value);
        prefEditor.commit();
    }

    public void setPreference(String key, boolean value) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putBoolean(key, value);
        prefEditor.commit();
    }

    public void setPreference(String key, float value) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putFloat(key, value);
        prefEditor.commit();
    }
    /**
     * Null until createAreaCovered runs; calling addToAreaCovered before then throws.
     */
    private  static LatLngBounds.Builder areaCovered = null;

    public void addToAreaCovered(double latitude, double longitude) {
        LatLng newPoint = new LatLng(latitude, longitude);
        areaCovered.include(newPoint);
    }

    public LatLngBounds.Builder getAreaCovered() {
        return areaCovered;
    }

    /**
     * Starts a new bounds builder and includes every loaded stop, so it must follow
     * readStopsFromDB.
     */
    public void createAreaCovered() {
        areaCovered = new LatLngBounds.Builder();
        for (Stops s : allStops) {
            addToAreaCovered(s.getLatitude(), s.getLongitude());
        }
    }
    /**
     * "L" picks the date-schedule expiry from dbHelper; any other value picks the simple expiry
     * date.
     */
    public String scheduleExpiryDate(String schedule) {

        if (schedule.equals("L")) {
            return dbHelper.getDateScheduleExpires();
        } else {
            return dbHelper.getSimpleExpiryDate();
        }

    }

    /**
     * A pending new-data flag counts as expired. Otherwise the two dates are compared as strings,
     * which follows calendar order only when both use the same fixed-width, year-first layout. A
     * today equal to the expiry date is not expired.
     */
    public boolean hasScheduleExpired() {
        if (getPreferenceBool(Constants.NEW_BUSDATA_AVAILABLE)) {
            return true;
        }
        String today = Utility.today();
        String expiryDate = dbHelper.getSimpleExpiryDate();
        if (today.compareTo(expiryDate) > 0) {
            // need to update schedule
            return true;
        } else {
            return false;
        }
    }


    /**
     * Changes only routes with no direction name. Routes out of service get "Northbound". Routes
     * with no longest trip, or with an empty stop list, keep a null name. For the rest, the first
     * and last stops of the longest trip decide the direction. Needs findAllStopsForAllRoutes to
     * have set the longest trips.
     */
    public void addMissingRouteDirection () {
        List<BusRoutes> allRoutes = DataModel.getInstance().getRoutes();
        for (BusRoutes b : allRoutes) {
            if (b.getDirectionName() == null) {
                // direction not found, need to find it.  If the route is not in service
                // do not include it.
                if (b.isInService() == false) {
                    Utility.setBusColors(b, "Northbound");
                    b.setDirectionName("Northbound");
                    continue;
                }
                String direction   = "Northbound";  // default to northbound
                DataModel dm = DataModel.getInstance();
                String idToUse = b.getLongestTrip();
                if (idToUse == null) {
                    continue;
                }

                String [] stops = DataModel.getInstance().getStopsForNewRoute(idToUse);
                if (stops.length == 0) {
                    // this item has no stops, do not process it.
                    continue;
                }
                Stops firstStop = dm.getStopFromID(stops[0]);
                Stops lastStop = dm.getStopFromID(stops[stops.length -1]);
                double distance = Utility.distanceBetweenStops(firstStop, lastStop);
                PointF stopDistances = Utility.distanceBetweenGPS(firstStop, lastStop);
                // When the x part of Utility.distanceBetweenGPS is below the y part, latitude
                // decides. A first stop at a higher latitude than the last gives Southbound,
                // otherwise the default Northbound stays. When x is not below y, longitude picks
                // Westbound or Eastbound.
                if (stopDistances.x < stopDistances.y) {
                    if (firstStop.getLatitude() > lastStop.getLatitude()) {
                        direction = "Southbound";
                    }
                } else {
                    if (firstStop.getLongitude() > lastStop.getLongitude()) {
                        direction = "Westbound";
                    } else {
                        direction = "Eastbound";
                    }
                }
                // check for looping
                if (distance < 250) {
                    direction = "Loop";
                }
                Utility.setBusColors(b, direction);
                b.setDirectionName(direction);
            }
        }
    }

    /**
     * Memoized scan of all routes for a matching direction and route_id. A miss returns null and
     * is not stored, so every later miss scans again.
     */
    public BusRoutes findBusRouteFromDirectionAndID(int direction, String routeID) {
        String key = direction+"|"+routeID;
        BusRoutes b = busRoutesWithRouteIDandDirection.get(key);
        if (b != null) {
            return b;
        }
       List<BusRoutes> routes = getInstance().getRoutes();

        for (BusRoutes b2 : routes) {
            if (b2.getDirection() == direction) {
                if (b2.route_id.equals(routeID)) {
                    busRoutesWithRouteIDandDirection.put(key, b2);
                    return b2;
                }
            }
        }
        return null;
    }

    /**
     * Calls getRoutesInService, which also rebuilds the shared in-service list as a side effect.
     */
    public List<BusRoutes> findBusRoutesWithNumber(String busNumber) {
        ArrayList<BusRoutes> newList = new ArrayList<>();
        List<BusRoutes> busRoutes = getRoutesInService();
        for (BusRoutes b: busRoutes) {
            if (busNumber.equals(b.getBusRouteNumber())) {
                newList.add(b);
            }
        }
        return newList;
    }

    /**
     * Returns the first of today's trips whose start time equals firstTime, or null if none does.
     * The end time is the start plus the last stop's offset; an offset of 45 gives 45 minutes
     * after the start. Being within 3 minutes of time only adds a log line and does not change
     * what is returned.
     */
    public String findRouteWithBusAndTimes(BusRoutes b, String firstTime, String time) {
        String todaysDate = Utility.today();
        String busKey = b.getBusKey();
        List<String> listForTheDay = getTripForBusForDate(busKey, b, todaysDate);
        for (String oldRouteID : listForTheDay) {
            String newRouteID = newForOld(oldRouteID);

            int index = Integer.parseInt(newRouteID);
            // for this trip ID, get the stop information
            TripDetails td = tripIndex.get(index);
            int timeIndex = td.get_timeIndex();

            String[] times = dbHelper.getTimesForRoute(timeIndex);
            RouteInfo ri = dbHelper.getRouteInfo(oldRouteID);
            String startTime = ri.get_routeStartTime();
            // check if the start time matches

            if (startTime.equals(firstTime)) {
                String endTime = times[times.length-1];
                String endTimeString = Utility.addMinutesToTime(startTime, Integer.parseInt(endTime));
                // now check if cancel time is with 3 minutes of the calculated time.
                int diff = Utility.minutesApart(endTimeString, time);
                diff = Math.abs(diff);
                if (diff < 3) {
                    System.out.println("CANCEL: we found the route that was cancelled > " + oldRouteID);
                }
                return oldRouteID;
            }
        }
        return null;
    }

    /**
     * Heights of 999 and above are ignored, even with end set. An unmapped height claims the first
     * row whose column 0 is empty and stores the bitmap there. A mapped height fills the first
     * empty column from 1 to 9. When every row or every column is taken, the bitmap is not kept.
     */
    public void saveBitmap(Bitmap bitmap, boolean end) {
        if (bitmap.getHeight() >= bitmapIndex.length - 1) {
            return;
        }
        int index = 0;
        if (bitmap.getHeight() <= bitmapIndex.length - 1) {
            if (end) {
                index = bitmapIndex.length - 1;
            } else {
                index = bitmap.getHeight();
            }
        }
        if (bitmapIndex[index] == -1) {
            // we have not seen this item before, find a row for it.
            boolean found = false;
            int r = 0;
            do {
                if (reuseBitmaps[r][0] == null) {
                    found = true;
                } else {
                    r++;
                }
            } while (found == false && r < 10);
            if (found == true) {
                bitmapIndex[index] = r;
                reuseBitmaps[r][0] = bitmap;
            }



        } else {
            int r = bitmapIndex[index];
            int c = 1;
            boolean saved = false;
            do {
                if (reuseBitmaps[r][c] == null) {
                    saved = true;
                    reuseBitmaps[r][c] = bitmap;
                } else {
                    c++;
                }
            } while (saved == false && c < 10);
        }
    }

    /**
     * height indexes bitmapIndex directly, so it must be in 0..998 unless end is set.
     */
    public Bitmap getReuseBitmap(int height, boolean end) {
        int index;
        if (end) {
            index = bitmapIndex.length - 1;
        }else {
            index = height;
        }
        // Takes from the highest filled column down to column 0, nulling the slot it takes. Taking
        // column 0 releases the row and unmaps the height, so saveBitmap can give the row to
        // another height. Example: saving height 48 twice fills columns 0 and 1 of its row; two
        // gets return column 1, then column 0, and unmap 48.
        int offset = bitmapIndex[index];
        if (offset == -1) {
            // Not in the array, yet, need to allocate one.
            return null;
        }
        // there is a column in the row, try to find a bitmap from the end.
        boolean found = false;
        Bitmap foundBitmap = null;
        int c = 9;
        do {
            if (reuseBitmaps[offset][c] != null) {
                foundBitmap = reuseBitmaps[offset][c];
                reuseBitmaps[offset][c] = null;
                if (c == 0) {
                    bitmapIndex[index] = -1;
                }
                found = true;
            }
            c--;
        } while (!found && c >= 0);
        // if we reach here the row is empty, mark the bitmap row as empty.
        if (foundBitmap == null) {
            bitmapIndex[index] = -1;
        }
        return foundBitmap;
    }
    /**
     * Empties every pool slot and unmaps every height; the ten-by-ten arrays themselves are kept.
     */
    public void freeBitmaps() {
        System.out.println("Freeing bitmaps");
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {

                reuseBitmaps[i][j] = null;
            }
        }
        Arrays.fill(bitmapIndex, -1);
    }

    /**
     * Keeps the first bitmap for a given route and size; later calls with the same key are
     * ignored.
     */
    public void saveRouteImage(BusRoutes b, int w, int h, Bitmap bitmap) {
        String key = String.format(Locale.US, "%s-%d-%d", b.getRouteNumName(), w, h);
        Bitmap b2 = routeImages.get(key);
        if (b2 != null) {
            return;
        }
        routeImages.put(key, bitmap);
    }

    public Bitmap getRouteImage(BusRoutes b, int w, int h) {
        String key = String.format(Locale.US, "%s-%d-%d", b.getRouteNumName(), w, h);
        return routeImages.get(key);
    }

    /**
     * Results are memoized under "routeNumber+direction-stopId". The whole cache is dropped once
     * more than 300 seconds have passed since the last drop, so a cached list is served for about
     * five minutes at most. Callers receive the cached list object itself.
     */
    public List<StopTimeInfo> getArrivalTimesForBusAtStopUsingSaved(BusRoutes b, Stops stop) {

        long currentTime = System.currentTimeMillis()/1000;
        if (currentTime - lastClearTime > 300) {
            // clear the cache every 5 minutes
            lastClearTime = currentTime;
            savedArrivalTimes.clear();
        }

        String key = b.getRouteNumber() + "+" + b.getDirection() + "-" + stop.getId();
        List<StopTimeInfo> listOfTime = savedArrivalTimes.get(key);
        if (listOfTime == null) {
            List<StopTimeInfo> stopList = getArrivalTimesForBusAtStop(b, stop);
            savedArrivalTimes.put(key, stopList);
            return stopList;
        } else {
            return listOfTime;
        }

    }

    /**
     * Reads the asset named by R.string.colour_file as UTF-8 text and parses it into
     * standardColors with Gson. Read errors are swallowed, and whatever text was read before the
     * error is what gets parsed.
     */
    public void initializeRouteColors() {
        StringBuilder buf=new StringBuilder();
        String colorFileName = context.getResources().getString(R.string.colour_file);
        try {
            InputStream json=context.getAssets().open(colorFileName);
            BufferedReader in=
                    new BufferedReader(new InputStreamReader(json, "UTF-8"), 0x800);
            String str;
            while ((str=in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
        } catch (Exception ex) {
        }
        Gson gson = new Gson();
        String jsonString = buf.toString();
        standardColors = gson.fromJson(jsonString, HashMap.class);
    }

    /**
     * On first use, loads the colours and picks the current scheme.
     */
    public HashMap<String, Object> getStandardColors() {
        if (standardColors == null) {
            getInstance().initializeRouteColors();
            getInstance().setCurrentColourScheme();
        }
        return standardColors;
    }
    /**
     * Needs standardColors loaded unless the personal flag is on, in which case the saved personal
     * scheme is used. The saved key, or "000" when empty or unknown, selects a scheme. Its keys N,
     * E, W, S and L each map to a two-item list, background first, then text colour. Gson returns
     * nested objects as LinkedTreeMap and arrays as ArrayList, which is why the casts are needed.
     */
    public void setCurrentColourScheme() {
        String colourScheme = getInstance().getPreferenceString(Constants.COLOUR_KEY);
        if (getInstance().getPreferenceBool(Constants.USE_PERSONAL_COLORS)) {
            setCurrentColourSchemeToPersonal();
            return;
        }
        colourScheme = colourScheme.length() == 0 ? "000" : colourScheme;
        Object scheme = standardColors.get(colourScheme);
        if (scheme == null) {
            scheme = standardColors.get("000");

        }
        currentColourScheme = new ColourScheme();
        String [] keys = new String [] {"N", "E", "W", "S", "L"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            ArrayList<String> colours = (ArrayList<String>) ((LinkedTreeMap) scheme).get(key);
            currentColourScheme.setBackgroundColour(key, colours.get(0));
            currentColourScheme.setTextColour(key, colours.get(1));
        }
    }

    /**
     * Parses the saved JSON and reads the scheme stored under "XXX" with the same five keys. An
     * empty preference or any parse failure turns the personal flag off and falls back to
     * setCurrentColourScheme. Because the flag is then false, that call cannot come back here.
     */
    public void setCurrentColourSchemeToPersonal() {
        String colourScheme = getInstance().getPreferenceString(Constants.PERSONAL_COLORS);
        if (colourScheme.length() == 0) {
            getInstance().setPreference(Constants.USE_PERSONAL_COLORS,  false);
            setCurrentColourScheme();
            return;
        }
        try {
            Gson gson = new Gson();
            HashMap<String, Object> schemes = gson.fromJson(colourScheme, HashMap.class);
            Object scheme = schemes.get("XXX");
            currentColourScheme = new ColourScheme();
            String[] keys = new String[]{"N", "E", "W", "S", "L"};
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                ArrayList<String> colours = (ArrayList<String>) ((LinkedTreeMap) scheme).get(key);
                currentColourScheme.setBackgroundColour(key, colours.get(0));
                currentColourScheme.setTextColour(key, colours.get(1));
            }
        } catch (Exception ex) {
            getInstance().setPreference(Constants.USE_PERSONAL_COLORS,  false);
            setCurrentColourScheme();

        }
    }

    /**
     * Builds a scheme from JSON the same way but does not store it; bad input throws to the
     * caller.
     */
    public ColourScheme getTempColourScheme(String colourScheme) {
        Gson gson = new Gson();
        HashMap<String, Object> schemes = gson.fromJson(colourScheme, HashMap.class);
        Object scheme = schemes.get("XXX");
        ColourScheme tempColourScheme = new ColourScheme();
        String [] keys = new String [] {"N", "E", "W", "S", "L"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            ArrayList<String> colours = (ArrayList<String>) ((LinkedTreeMap)scheme).get(key);
            tempColourScheme.setBackgroundColour(key, colours.get(0));
            tempColourScheme.setTextColour(key, colours.get(1));

        }
        return tempColourScheme;
    }


    public ColourScheme getCurrentColourScheme() {
        return currentColourScheme;
    }
    /**
     * Loads colours on first use, then returns the current scheme's background or text colour for
     * one of the five direction keys.
     */
    public String routeColour(String key, boolean background) {
        if (standardColors == null) {
            getInstance().initializeRouteColors();
            getInstance().setCurrentColourScheme();

        }
        if (background) {
            return currentColourScheme.getBackgroundColour(key);
        } else {
            return currentColourScheme.getTextColour(key);
        }
    }

    /**
     * Creates the route's map on first use; adding the same trip id again has no further effect.
     */
    public void addCancelledTrip(String routeID, String tripID) {
        HashMap<String, String> trips = cancelledtrips.get(routeID);
        if (trips == null) {
            trips = new HashMap<>();
            cancelledtrips.put(routeID, trips);
        }
        trips.put(tripID, "1");
    }

    /**
     * A trip counts as cancelled when either its new id or its old id is in the route's map.
     */
    public boolean isTripCancelled(String routeNumber, String tripID, String oldTripID) {
        if (cancelledtrips.get(routeNumber) == null) {
            return false;
        }
        if (cancelledtrips.get(routeNumber).get(tripID) != null) {
            return true;
        }
        if (cancelledtrips.get(routeNumber).get(oldTripID) != null) {
            return true;
        }
        return false;
    }

    /**
     * Leaves an empty map for the route, creating one if needed.
     */
    public void clearCancelledTrips(String routeNumber) {
        HashMap<String, String> trips = cancelledtrips.get(routeNumber);
        if (trips == null) {
            trips = new HashMap<>();
            cancelledtrips.put(routeNumber, trips);
        }
        trips.clear();
    }

    /**
     * Only the hour is compared. At 02:30 the result is 03:00 today; at 03:00 or any later hour it
     * is 03:00 tomorrow.
     */
    public void setNext3AM()
    {
        Calendar calendar = Calendar.getInstance();

        // Get the current hour in 24-hour format
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        // If it's after 3 AM, set the date to tomorrow
        if (currentHour >= 3) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Set the time to 3 AM
        calendar.set(Calendar.HOUR_OF_DAY, 3);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        next3AM = calendar.getTime();
    }

    public SQliteDatabaseHelper getHelper() {
        return null;
    }
}
