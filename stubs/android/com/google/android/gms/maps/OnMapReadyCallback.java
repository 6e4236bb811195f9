// Stand-in for the Google Maps SDK's OnMapReadyCallback: told the GoogleMap once a MapFragment has it ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
