// Stand-in for the Google Maps SDK's StreetViewPanorama: no imagery is shown; it keeps the position it is given.
// getPosition() lets tests read the position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class StreetViewPanorama {

    private LatLng position;

    StreetViewPanorama() {
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
