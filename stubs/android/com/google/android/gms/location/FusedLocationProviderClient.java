// Stand-in for the Fused Location Provider's FusedLocationProviderClient: without Google Play services the fix
// comes from the platform. requestLocationUpdates registers with the application's LocationManager (GPS provider)
// on the given looper (or, when null, the calling thread's looper, else the main one) and hands each fix to the
// LocationCallback as a LocationResult; removeLocationUpdates stops that. A callback stays registered once: asking
// again with the same callback replaces its earlier request, across client instances.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final Map<LocationCallback, android.location.LocationListener> registered = new HashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        android.location.LocationListener listener = startUpdates(context, request, looper, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        });
        android.location.LocationListener earlier;
        synchronized (registered) {
            earlier = registered.put(callback, listener);
        }
        if (earlier != null) {
            locationManager(context).removeUpdates(earlier);
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener;
        synchronized (registered) {
            listener = registered.remove(callback);
        }
        if (listener != null) {
            locationManager(context).removeUpdates(listener);
        }
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers with the GPS provider and passes each fix to target; returns the platform listener to remove later.
     */
    static android.location.LocationListener startUpdates(Context context, LocationRequest request, Looper looper,
                                                          final LocationListener target) {
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                target.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.getMinUpdateIntervalMillis(), request.getMinUpdateDistanceMeters(), listener, looper);
        return listener;
    }
}
