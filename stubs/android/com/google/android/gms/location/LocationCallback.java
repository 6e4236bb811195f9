// Stand-in for the Fused Location Provider's LocationCallback: subclassed by the app to receive location updates.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
