// Stand-in for the Google Maps SDK's OnStreetViewPanoramaReadyCallback: told the StreetViewPanorama once its fragment
// has it ready.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
