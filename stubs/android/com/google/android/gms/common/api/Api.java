// Stand-in for Google Play services' Api: one API a GoogleApiClient is built with (LocationServices.API). The
// client tells it when it disconnects, so the API can drop what was registered through that client.
package com.google.android.gms.common.api;

public class Api {

    public void onDisconnect(GoogleApiClient client) {
    }
}
