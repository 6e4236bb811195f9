package com.velvetor.busbuddy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the app's server for the next trips of one or more routes at one stop, one request per
 * route, and hands the arrivals to onGPSreceived on the main thread, once per post.
 */
public class GetURL implements GetGpsIF {

    Context mContext;
    Stops stop;
    List<BusRoutes> allBuses;
    // The routes postMultipleReqest still has to ask for; resetBusList fills it again.
    List<BusRoutes> busesLeft;

    /**
     * A route asked for less than 5 seconds ago is not asked again; the arrivals it got last time
     * are handed back instead, unless the post is forced.
     */
    private List<GPSdataRequests> recentRequests = new ArrayList<>();
    private HashMap<String, List<GPSArrivalItem>> lastArrivals = new HashMap<>();

    public GetURL(BusRoutes bus, Stops stop, Context context) {
        mContext = context;
        this.stop = stop;
        allBuses = new ArrayList<>();
        allBuses.add(bus);
        busesLeft = new ArrayList<>(allBuses);
    }

    public GetURL(List<BusRoutes> buses, Stops stop, Context context) {
        mContext = context;
        this.stop = stop;
        allBuses = new ArrayList<>(buses);
        busesLeft = new ArrayList<>(allBuses);
    }

    public void postRequest(boolean force) {
        List<BusRoutes> buses = new ArrayList<>();
        buses.add(allBuses.get(0));
        performBackgroundTask(buses, force);
    }

    /**
     * Asks for every route left in the list; the callback gets the arrivals of all of them.
     */
    public void postMultipleReqest() {
        List<BusRoutes> buses = new ArrayList<>(busesLeft);
        busesLeft.clear();
        performBackgroundTask(buses, false);
    }

    public void resetBusList() {
        busesLeft.clear();
        busesLeft.addAll(allBuses);
    }

    /**
     * Default: the arrivals go into the model's GPS data and "GPSReady" is broadcast.
     */
    @Override
    public void onGPSreceived(List<GPSArrivalItem> gpsItem, boolean success) {
        synchronized (DataModel.getInstance().getGPSdata()) {
            DataModel.getInstance().getGPSdata().addAll(gpsItem);
        }
        Intent intent = new Intent("GPSReady");
        intent.putExtra("message", success ? "success" : "failed");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void performBackgroundTask(final List<BusRoutes> buses, final boolean force) {

        // Recent arrivals are taken now; only the other routes are asked for.
        final List<GPSArrivalItem> items = new ArrayList<>();
        final List<BusRoutes> toAsk = new ArrayList<>();
        // With several routes, the post worked when at least one of its requests did.
        boolean worked = buses.size() == 0;
        for (BusRoutes bus : buses) {
            List<GPSArrivalItem> busItems = recentArrivals(bus, force);
            if (busItems == null) {
                toAsk.add(bus);
            } else {
                items.addAll(busItems);
                worked = true;
            }
        }
        final boolean recentWorked = worked;

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executorService.execute(new Runnable() {
            @Override
            public void run() {

                // BACKGROUND THREAD
                final List<String> results = new ArrayList<>();
                for (BusRoutes bus : toAsk) {
                    results.add(requestTrips(bus));
                }

                // The replies are read and the callback runs on the main thread.
                handler.post(new Runnable() {   //  Do UI Thread stuff here
                    @Override
                    public void run() {
                        boolean success = recentWorked;
                        for (int i = 0; i < toAsk.size(); i++) {
                            List<GPSArrivalItem> busItems = parseTrips(toAsk.get(i), results.get(i));
                            if (busItems != null) {
                                items.addAll(busItems);
                                success = true;
                            }
                        }
                        onGPSreceived(items, success);
                    }
                });
            }
        });
        executorService.shutdown();
    }

    /**
     * The arrivals of a request for this route made less than 5 seconds ago, or null when a new
     * request is due.
     */
    private synchronized List<GPSArrivalItem> recentArrivals(BusRoutes bus, boolean force) {
        List<GPSdataRequests> current = new ArrayList<>();
        for (GPSdataRequests r : recentRequests) {
            if (!r.isExpired()) {
                current.add(r);
            }
        }
        recentRequests = current;
        if (force) {
            return null;
        }
        for (GPSdataRequests r : recentRequests) {
            if (r.isRequest(bus) && lastArrivals.get(bus.getBusKey()) != null) {
                System.out.println("GPS: recent request for " + bus.getBusKey());
                return new ArrayList<>(lastArrivals.get(bus.getBusKey()));
            }
        }
        return null;
    }

    private synchronized void saveArrivals(BusRoutes bus, List<GPSArrivalItem> items) {
        recentRequests.add(new GPSdataRequests(bus));
        lastArrivals.put(bus.getBusKey(), items);
    }

    /**
     * One request for the next trips of the route at the stop: the reply, or null when the server
     * could not be asked.
     */
    private String requestTrips(BusRoutes bus) {
        String theURL = "https://server.example/busbuddy/ottawa/1.0/sq.php";
        Map<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put("action", "nexttrips");
        nameValuePairs.put("stopNo", stop.getCode());
        nameValuePairs.put("routeNo", bus.getRouteNumber());
        nameValuePairs.put("direction", "" + bus.getDirection());

        try {
            return RemoteOperations.post(theURL, nameValuePairs);
        } catch (Exception e) {
            System.out.println("GPS request failed: " + e.toString());
            return null;
        }
    }

    /**
     * The arrivals in a reply, or null when there is no reply or it is not "OK".
     */
    private List<GPSArrivalItem> parseTrips(BusRoutes bus, String result) {
        if (result == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (!jsonObject.getString("status").equals("OK")) {
                return null;
            }
            List<GPSArrivalItem> items = new ArrayList<>();
            JSONArray trips = jsonObject.optJSONArray("trips");
            // Cancelled trips are kept in the model by route and direction, under the trip id and
            // under "start time|trip length|direction", the keys the screens look them up by.
            String routeKey = bus.getRouteNumber() + "-" + bus.getDirection();
            DataModel.getInstance().clearCancelledTrips(routeKey);
            for (int i = 0; trips != null && i < trips.length(); i++) {
                JSONObject trip = trips.getJSONObject(i);
                String tripID = trip.optString("trip_id", "");
                int tripLength = DataModel.getInstance().getStopsForRoute(tripID).length;
                String tripDestination = trip.getString("TripDestination");
                GPSArrivalItem item = new GPSArrivalItem(bus, stop.getId(), bus.getRouteNumber(),
                        trip.getString("TripStartTime"), trip.getDouble("AdjustmentAge"),
                        trip.getString("AdjustedScheduleTime"), tripDestination,
                        trip.optString("route_label", ""), trip.optDouble("Longitude", 0),
                        trip.optDouble("Latitude", 0), trip.optDouble("GPSSpeed", 0),
                        trip.optString("BusType", ""), bus.getDirection(), tripID,
                        trip.optInt("trip_sr", 0), tripLength);
                // AdjustedScheduleTime is minutes from now
                item.setComputedArrivalTime(Utility.addMinutesToTime(Utility.nowTime(), trip.getInt("AdjustedScheduleTime")));
                item.vehicleID = trip.optString("vehicle_id", "");
                item.headSign = tripDestination;
                // An age of -1 means the time comes from the schedule only.
                item.setGPSfound(item.getAdjustmentAge() >= 0);
                if (item.rship == 3) {
                    DataModel.getInstance().addCancelledTrip(routeKey, tripID);
                    DataModel.getInstance().addCancelledTrip(routeKey, item.getRouteStartTime() + "|" + tripLength + "|" + bus.getDirection());
                }
                items.add(item);
            }
            saveArrivals(bus, items);
            return items;
        } catch (Exception e) {
            System.out.println("GPS reply not understood: " + e.toString());
            return null;
        }
    }
}
