/*
 * Shows one business passed in as JSON, lists the bus stops near it, and can open a map of the
 * business and those stops. onCreate parses the "business" extra into a BusinessDetails, starts a
 * detail query for its listing, picks stops from the shared DataModel that lie within 200 metres
 * (or else the single nearest one), and binds them to the list with a StopDetailAdapter. The phone
 * number is filled in later, from a local broadcast with action "YPbusiness". The receiver accepts
 * that broadcast only between onResume and onPause, the same window in which DataModel location
 * updates run. The map screen gets the same stop list, so getClosestStops must have run before
 * showMap.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowBusiness  extends Activity {
    ListView lv;
    StopDetailAdapter listAdapter;
    BusinessDetails businessEntry;
    List<Stops> stopList;
    TextView _businessName,_phoneNumber, _postalCode,_address, _url;

    /**
     * Active only while registered in onResume; it hands the broadcast's "message" extra, a JSON
     * string, to updateBusinessDetails so the phone field can be filled after the screen is
     * already shown.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("SHOWBUSINESS", "Got message: " + message);
            updateBusinessDetails(message);
        }
    };
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.businessmenu, menu);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity and plays the slide-out animation; the map item opens
        // the map but still falls through to the superclass result.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            animationOut();
            return true;
        } else if (item.getItemId() == R.id.map) {
            showMap();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an initialized shared model there are no stops to search, so the user goes back
        // to MainMenu; CLEAR_TOP removes activities above an existing MainMenu, and the early
        // return skips the layout and all parsing.
        if (!DataModel.getInstance().modelInitialized()) {
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        setContentView(R.layout.showbusiness);
        lv = (ListView)findViewById(R.id.list);
        _businessName = (TextView) findViewById(R.id.businessName);
        _postalCode = (TextView) findViewById(R.id.postalcode);
        _phoneNumber = (TextView) findViewById(R.id.phonenumber);
        _address = (TextView) findViewById(R.id.address);

        Intent intent=getIntent();
        String businessJSON = intent.getStringExtra("business");

        try {
            JSONObject json = new JSONObject(businessJSON);

            businessEntry=new BusinessDetails();
            businessEntry.extractData(json, null);

        } catch (JSONException e) {

            e.printStackTrace();
        }
        System.out.println("Business latitude = " + businessEntry.getLocation().getLatitude());
        String businessID = businessEntry.getListingID();
        String businessName = businessEntry.getBusinessName();

        // Starts the detail lookup with the listing id and name; the screen does not wait for it,
        // and the phone number appears only when a "YPbusiness" broadcast arrives.
        new YPBusinessDetailQuery(this).doit(businessID, businessName);

        System.out.println("JSON = " + businessJSON);

        // getClosestStops fills stopList, which showBusiness hands to the adapter, so this order
        // must stay.
        getClosestStops();
        showBusiness();

        _businessName.setText(businessEntry.getBusinessName());
        _postalCode.setText(businessEntry.getPostalCode());
        _address.setText(businessEntry.getAddress());

    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mMessageReceiver, new IntentFilter("YPbusiness"));
        DataModel.getInstance().startLocationUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        DataModel.getInstance().stopLocationUpdates();
    }
    private void showBusiness() {
        listAdapter = new StopDetailAdapter(this, stopList, true);

        lv.setAdapter(listAdapter);

    }
    /**
     * Scans every stop in the model and keeps those less than 0.20 km from the business, e.g. a
     * stop 150 m away gives 0.15 and is kept, while one 250 m away gives 0.25 and is not. The
     * nearest stop is tracked in the same pass, so when nothing lies inside the radius the list
     * still holds one stop; it stays empty only if the model has no stops.
     */
    private void getClosestStops() {
        Location businessLocation = businessEntry.getLocation();
        stopList = new ArrayList();
        // Far larger than any distance on Earth in kilometres, so the first stop checked always
        // becomes the closest.
        double closestDistance = 999999.99;
        Stops closestStop = null;
        for (Stops s : DataModel.getInstance().getStops()) {
            // The empty provider name does not matter here; the Location only serves to call
            // distanceTo, which returns metres.
            Location stopLocation = new Location("");
            stopLocation.setLatitude(s.getLatitude());
            stopLocation.setLongitude(s.getLongitude());
            double distance = stopLocation.distanceTo(businessLocation);
            // metres to kilometres; stops within 200 metres are kept
            distance=distance/1000.0;
            if (distance < 0.20) {
                stopList.add(s);
            }

            if (distance < closestDistance) {
                closestStop = s;
                closestDistance = distance;
            }
        }
        if (stopList.size() == 0 && closestStop != null) {
            stopList.add(closestStop);
        }
    }
    /**
     * Parses the broadcast JSON and shows the dispNum of the first entry in "phones"; merchantUrl
     * is read but only logged. A missing key or an empty phones array raises JSONException, which
     * is printed and leaves the field as it was.
     */
    private void updateBusinessDetails(String data) {
        try {
            JSONObject json = new JSONObject(data);
            String merchantURL = (String) json.get("merchantUrl");
            JSONArray phoneList = (JSONArray) json.get("phones");
            JSONObject phone = (JSONObject) phoneList.get(0);
            String phoneNumber = (String) phone.get("dispNum");
            System.out.println("DETAILS = " + merchantURL + " >> " + phoneNumber);
            // update display
            _phoneNumber.setText(phoneNumber);

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }
    private void showMap() {
        // Locale.US keeps the decimal point a '.' whatever the device language, e.g. 45.4215 and
        // -75.6972 become "45.421500,-75.697200".
        String businessLocation= String.format(Locale.US, "%f,%f",businessEntry.getLocation().getLatitude(), businessEntry.getLocation().getLongitude() );
        Intent intent=new Intent(getApplicationContext(),ShowMap.class);
        intent.putExtra("maptype", "business");
        intent.putExtra("businessName", businessEntry.getBusinessName());
        intent.putExtra("businessAddress", businessEntry.getAddress());
        intent.putExtra("businessCoord",businessLocation);
        // Joins stop ids with commas and no trailing comma, e.g. ids 3000 and 3001 give
        // "3000,3001"; an empty stopList gives an empty string.
        String nearestStops = "";
        String delim = "";
        for (Stops e : stopList) {
            nearestStops += delim + e.getId();
            delim = ",";
        }
        intent.putExtra("busStops", nearestStops);
        startActivity(intent);
        slideAnimation();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animationOut();
    }
    /**
     * Called right after finish or the back press, so the leaving screen slides out to the right.
     */
    private void animationOut() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    /**
     * Used just after starting the map, so the new screen slides in from the right.
     */
    private void slideAnimation() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }
}
