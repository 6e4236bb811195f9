// Stand-in for the Google Maps SDK's StreetViewPanorama: no imagery is shown; it keeps the position it is given and
// a camera facing north. getPosition() lets tests read the position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

public final class StreetViewPanorama {

    private LatLng position;
    private final StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0f);

    StreetViewPanorama() {
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }
}
