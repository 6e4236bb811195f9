// Stand-in for the Fused Location Provider's LocationServices: the entry points to the location API (a client for
// a Context, or the GoogleApiClient-era API object and FusedLocationApi). Location comes from the platform.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    /**
     * A client built with this API drops its location updates when it disconnects.
     */
    public static final Api API = new Api() {
        @Override
        public void onDisconnect(GoogleApiClient client) {
            FusedLocationApi.removeAll(client);
        }
    };

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
