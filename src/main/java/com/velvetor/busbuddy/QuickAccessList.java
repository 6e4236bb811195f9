/*
 * Lists favourite stops, each followed by its favourite routes, or only the closest stop when
 * started with the "closest" extra. One GetURL request per stop is kept. A Timer fires after 1 s
 * and then every 40 s, posting Timer_Tick to the UI thread, which refills a queue and sends the
 * first request. Each "GPSReady" broadcast copies matching arrivals from the model's GPS data into
 * the bus rows and then sends the next queued request. The receiver and timer exist only between
 * onResume and onPause.
 */
package com.velvetor.busbuddy;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QuickAccessList extends ListActivity{

    boolean useTimer = false;

    Timer timer;
    TimerTask updateArrivalTimes;
    private DataModel model;
    private ListView lv;
    Menu menu;
    private QuickAccessAdapter listAdapter;
    private List<QuickAccessItem> quickItems;
    /**
     * One request per listed stop, built once in createList and reused on every timer cycle.
     */
    private List<GetURL> GPSRequests;
    /**
     * Requests still to send in the current cycle; launchQuery takes them from the front one at a
     * time.
     */
    private List<GetURL> GPSRequestQueue;


    /**
     * Replaces the queue with a fresh copy, so any requests left over from the previous cycle are
     * dropped.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            //This method runs in the same thread as the UI.
            System.out.println("timer has gone off");
            // queue a request for every stop again
            GPSRequestQueue = new ArrayList<>();
            GPSRequestQueue.addAll(GPSRequests);
            launchQuery();
        }
    };

    // Our handler for received Intents. This will be called whenever an Intent
    // with an action named "GPSReady" is broadcasted.

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {

            // Get intent extra
            Log.d("receiver", "Inside QuickAccessList ->> Got message: " + intent.getStringExtra("message"));

            updateTimes();
        }

    };


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without an initialized model, the activity goes back to MainMenu and returns before any
        // field is set. onResume checks the same condition, so neither a receiver nor a timer
        // starts.
        if (!DataModel.getInstance().modelInitialized()) {
            Intent intent1 = new Intent(this, MainMenu.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent1);
            return;
        }

        model = DataModel.getInstance();
        GPSRequests = new ArrayList<GetURL>();

        lv = getListView();
        Stops stop = null;

        Intent intent = getIntent();
        // With "closest", only the stop whose ID is in "closestStop" is listed.
        boolean closest = intent.getBooleanExtra("closest", false);
        if (closest) {
            String closestStop = intent.getStringExtra("closestStop");
            stop = model.getStopFromID(closestStop);
        }

        createList(closest, stop);
        showList();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // Shows the up arrow, which arrives in onOptionsItemSelected as android.R.id.home.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                // The exit animation is set right after finish so it applies to this close.
                finish();
                animationOut();
                return true;

        }

        return(super.onOptionsItemSelected(item));

    }

    @Override
    public void onResume() {
        super.onResume();

        if (DataModel.getInstance().modelInitialized()) {

            // Registered only while visible; onPause unregisters it.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter("GPSReady"));

            DataModel.getInstance().busAtStop();
            // start a timer to request more data
            setTimer();
        }

    }

    @Override
    public void  onPause (){
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // timer is null when onResume skipped setup. A cancelled Timer cannot be rescheduled, so
        // setTimer makes a new one on each resume.
        if (timer != null) {
            timer.cancel();
        }
    }

    private void showList() {
        listAdapter = new QuickAccessAdapter(this, quickItems);

        lv.setAdapter(listAdapter);


    }

    /**
     * Adds a stop row followed by one bus row per favourite route, with all times at -1. Only the
     * first route of each stop gets a GetURL request. For example, a stop with routes 7, 12 and 95
     * yields four rows and one request.
     */
    private void createList (boolean closest, Stops closestStop) {
        quickItems = new ArrayList<>();
        Stops s;
        QuickAccessItem item;
        ArrayList<BusRoutes> buses;
        boolean requestAdded = false;


        // populate the list from the favorite bus routes of the stops
        if (closest) { // just show the closest bus
            s = closestStop;
            item = new QuickAccessItem("stop", s);

            quickItems.add(item);

            buses = new ArrayList<>();
            buses.addAll(s.getFavBusList());

            for (BusRoutes b : buses) {
                quickItems.add(new QuickAccessItem("bus", b, s, -1, -1, -1));
                if (!requestAdded) {
                    GetURL get;
                    get = new GetURL(b, s, getApplicationContext());
                    GPSRequests.add(get);
                }
                requestAdded = true;
            }
        } else { // normal quick access
            for (Stops curStop : model.getStops()) {

                // Stops with no favourite routes get no rows and no request.
                if (curStop.getFavBusList().size() == 0) continue;
                s = curStop;

                item = new QuickAccessItem("stop", s);

                quickItems.add(item);

                buses = new ArrayList<>();
                buses.addAll(s.getFavBusList());

                // get favorite bus times for this stop

                requestAdded = false;
                for (BusRoutes b : buses) {
                    quickItems.add(new QuickAccessItem("bus", b, s, -1, -1, -1));

                    if (!requestAdded) {
                        GetURL get;
                        get = new GetURL(b, s, getApplicationContext());
                        GPSRequests.add(get);
                    }
                    requestAdded = true; // only first bus route on stop gives GPS times
                }
            }
        }

        lv.setOnItemClickListener(

                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                        QuickAccessItem q = quickItems.get(position);
                        // Only bus rows open stop times; stop and filler rows do nothing.
                        if (q.getType().equals("bus")) {
                            BusRoutes bus = q.getBus();
                            Stops stop = q.getStop();
                            // Unregisters so broadcasts arriving while ShowStopTimes is open do
                            // not touch this list; onResume registers again.
                            clearNotification();
                            Intent intent = new Intent(getApplicationContext(), ShowStopTimes.class);
                            intent.putExtra("stopID", stop.getId());
                            intent.putExtra("busKey", bus.getBusKey());
                            intent.putExtra("fromBusRoute", false);
                            startActivity(intent);
                            slideAnimation();
                        }


                    }
                });
    }

    private void clearNotification () {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Runs on the Timer's own thread, so it hands Timer_Tick to the UI thread, which owns the list
     * and adapter.
     */
    class UpdateArrivalTime extends TimerTask {
        public void run() {
            System.out.println("BACKGROUND: running update arrival time");
            runOnUiThread(Timer_Tick);
        }
    }

    private void launchQuery() {
        // Nothing is sent before the first tick creates the queue or after the queue is drained.
        if (GPSRequestQueue == null || GPSRequestQueue.size() == 0) return;
        GetURL url = GPSRequestQueue.get(0);
        GPSRequestQueue.remove(0);
        // Clearing the shared GPS data before each request means the next broadcast sees only that
        // request's arrivals.
        DataModel.getInstance().getGPSdata().clear();
        url.postRequest(false); // background request
    }

    /**
     * Fills each bus row's three slots, in GPS data order, with the first arrivals that match its
     * stop, direction and route number. Slots with no match keep their earlier values.
     */
    private void updateTimes() {
        Stops stop;
        BusRoutes bus;
        String nowTime = Utility.nowTime();
        List<GPSArrivalItem> list = model.getGPSdata();

        for (QuickAccessItem item : quickItems) {
            if (!item.getType().equals("bus")) continue;

            int fillTime = 0;
            for (GPSArrivalItem gpsItem : list){
                if (!gpsItem.getStopID().equals(item.getStop().getId())) continue;

                gpsItem.getBus();
                String routeLabel = gpsItem.getRouteLabel();
                String routeName = routeLabel.replaceAll(" ", "");

                routeName = routeName.replaceAll("\\.", "");

                String routeNumber = gpsItem.getRouteNum();
                String interestRouteName = item.getBus().getRouteName();

                interestRouteName = interestRouteName.replaceAll(" ", "");
                interestRouteName = interestRouteName.replaceAll("\\.", "");


                // Rows match on direction and route number. For example, a route 95 row in
                // direction 0 with matching arrivals at 3, 12, 20 and 31 minutes fills 3, 12 and
                // 20; the fourth is skipped because fillTime has reached 3.
                if (item.getBus().getDirection() == gpsItem.getDirectionID()
                        && item.getBus().getRouteNumber().equals(routeNumber) && fillTime < 3) {

                    // Minutes from now until the computed arrival; the GPS flag is set when the
                    // adjustment age is zero or more.
                    item.updateTimes(fillTime, Utility.minutesUntil(nowTime, gpsItem.getComputedArrivalTime()), gpsItem.getAdjustmentAge() >= 0.0);
                    fillTime++;

                }

            }

        }

        // Redraws the rows, then sends the next request, whose broadcast calls back into this
        // method.
        listAdapter.notifyDataSetChanged();
        launchQuery();
    }


    private void setTimer() {
        timer = new Timer();
        updateArrivalTimes = new UpdateArrivalTime();
        // First tick after 1000 ms, then every 40000 ms.
        timer.scheduleAtFixedRate(updateArrivalTimes, 1000, 40000);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animationOut();
        return;
    }

    private void animationOut() {

        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    private void slideAnimation() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


}
