// Stand-in for the Fused Location Provider's FusedLocationProviderApi (LocationServices.FusedLocationApi, used with a
// connected GoogleApiClient): updates come from the platform's GPS provider on the calling thread's looper (else
// the main one), and end when the client disconnects; getLastLocation is the provider's last known location.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<GoogleApiClient, List<android.location.LocationListener>> registered = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        android.location.LocationListener platformListener =
                FusedLocationProviderClient.startUpdates(client.getContext(), request, null, listener);
        synchronized (registered) {
            List<android.location.LocationListener> list = registered.get(client);
            if (list == null) {
                list = new ArrayList<>();
                registered.put(client, list);
            }
            list.add(platformListener);
        }
    }

    public Location getLastLocation(GoogleApiClient client) {
        return FusedLocationProviderClient.locationManager(client.getContext())
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    void removeAll(GoogleApiClient client) {
        List<android.location.LocationListener> list;
        synchronized (registered) {
            list = registered.remove(client);
        }
        if (list != null) {
            LocationManager manager = FusedLocationProviderClient.locationManager(client.getContext());
            for (android.location.LocationListener l : list) {
                manager.removeUpdates(l);
            }
        }
    }
}
