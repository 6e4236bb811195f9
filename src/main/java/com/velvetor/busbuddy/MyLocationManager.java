/*
 * Tracks the position through the platform LocationManager's GPS provider and writes each fix into
 * the DataModel singleton. Updates are requested as soon as the object is built.
 * startTrackingLocations registers the same listener again after stopTrackingLocations has removed
 * it. isGPSready turns true at the first non-null fix, and nothing here resets it.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationManager {

    private Context context;
    LocationManager locationManager;
    boolean GPSstabalized;

    private Criteria criteria;
    MyLocationListener myLL;

    public MyLocationManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        myLL = new MyLocationListener();

        // Asks for a fix at most every 5000 ms and only after at least 5 m of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, myLL);

        GPSstabalized=false;
    }

    public LocationManager getLocationManager() { return locationManager; }

    /**
     * Builds criteria for fine accuracy and low power, with no altitude or bearing, and returns
     * the name of the best enabled provider that meets them.
     */
    private String setCriteria() {

        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        String provider = locationManager.getBestProvider(criteria, true);
        return(provider);
    }
    public void stopTrackingLocations() {
        System.out.println("GPS: stop tracking");
        locationManager.removeUpdates(myLL);
    }

    public void startTrackingLocations() {
        System.out.println("GPS: start tracking");
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5,myLL);
    }


    public boolean isGPSready() {
        return GPSstabalized;
    }

    private class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {
            if (location != null) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                DataModel dataModel = DataModel.getInstance();

                dataModel.setCurrentLocation(location);

                System.out.format("Current location = %s\n",
                        "The location is changed to " + "Lat: " + lat + " Lng: " +
                        lng);
                // Only this callback sets the flag; the empty status and provider callbacks leave
                // it unchanged.
                GPSstabalized = true;
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }
}
