// Stand-in for the Fused Location Provider's LocationListener (the GoogleApiClient-era listener): told each new
// location.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
