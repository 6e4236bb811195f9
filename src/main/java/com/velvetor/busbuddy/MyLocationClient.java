/*
 * Drives fused location updates through a GoogleApiClient and publishes each fix to the DataModel
 * singleton. startTrackingLocations starts a connection but registers the listener only when the
 * client is already connected. Because connecting is asynchronous, onConnected finishes the job by
 * storing the last known location and calling startTrackingLocations again. The
 * locationUpdateActive flag blocks a second registration and is cleared by stopTrackingLocations
 * and by a suspended connection. Each new fix also sets the stabilized flag and sends a local
 * LOCATION_CHANGED broadcast.
 */
package com.velvetor.busbuddy;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class MyLocationClient implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private Context mContext; //Used to create GoogleApiClient
    private GoogleApiClient locationClient;
    /**
     * This flag is false until the first non-null fix arrives, and nothing in this class sets it
     * back to false.
     */
    private boolean GPSstabalized;
    /**
     * The flag is set once updates are requested, so repeat calls to startTrackingLocations return
     * at once.
     */
    private boolean locationUpdateActive=false;
    private LocationRequest locationrequest;

    private static final String[] LOCATION_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public MyLocationClient(Context mContext) {
        this.mContext = mContext;
        locationClient = new GoogleApiClient.Builder(this.mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public GoogleApiClient getLocationClient() {
        return locationClient;
    }

    public boolean isGPSready() {
        return GPSstabalized;
    }

    public void startTrackingLocations() {

        // The lock covers checking and setting locationUpdateActive, so concurrent starts cannot
        // both register.
        synchronized (this) {
            if (locationUpdateActive) { return; }

            locationClient.connect();
            if (locationClient == null) { //not initialized
                Log.v("locationListener", "no LocationManager!");
            } else {
                // When the client is not yet connected nothing is registered here, and onConnected
                // calls back in after the connection completes.
                if (locationClient.isConnected()) {
                    Log.v("location", "Location Updates started");

                    locationrequest = LocationRequest.create();
                    locationrequest.setInterval(3000); //1000 = 1 sec //get new point every 3 seconds
                    locationrequest.setSmallestDisplacement(10);  //get new point if you've moved 10 meters

                    // With the NO LOCATION preference set, no updates are requested but the flag
                    // is still set. Later starts then return early until a stop or a suspension
                    // clears it.
                    if (hasPermission(LOCATION_PERMS[0]) == true) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationrequest, mLocationListener);
                    }
                    locationUpdateActive = true;
                    Log.d("LocationClient", "Start Location Updates");
                }
            }
        }
    }


    public void stopTrackingLocations() {
        // A connection still coming up is dropped too, so onConnected registers nothing.
        if (locationUpdateActive == false) {locationClient.disconnect(); return;}

        locationClient.disconnect();
        locationUpdateActive = false;
    }

    public void onConnected(Bundle connectionHint) {
        System.out.println("LocationClient: onConnected");
        Location myloc = null;

        // The last known location can be null, for example when there has been no earlier fix, so
        // DataModel is updated only when one exists.
        if (hasPermission(LOCATION_PERMS[0]) == true) {
            myloc = LocationServices.FusedLocationApi.getLastLocation(locationClient);
        }

        if (myloc != null) {
            DataModel.getInstance().setCurrentLocation(myloc);
        }

        startTrackingLocations();
    }

    /**
     * Clearing the flag lets the next call to startTrackingLocations request updates again.
     */
    public void onConnectionSuspended(int i) { locationUpdateActive = false;}

    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    //location is allowed unless the "NO LOCATION" preference is set
    private boolean hasPermission(String permission) {
        boolean noLocation;
        noLocation =DataModel.getInstance().getPreferenceBool("NO LOCATION");

        return(!noLocation);
    }

    LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                DataModel dataModel = DataModel.getInstance();

                dataModel.setCurrentLocation(location);

                System.out.format("Current location = %s\n",
                        "The location is changed to " + "Lat: " + lat + " Lng: " +
                                lng);
                GPSstabalized = true;

                //now notify listeners of the new location
                Intent i = new Intent("LOCATION_CHANGED");
                i.putExtra("message", "new location");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);

            }
        }
    };
}
