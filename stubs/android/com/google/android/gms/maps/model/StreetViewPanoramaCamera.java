// Stand-in for the Google Maps SDK's StreetViewPanoramaCamera: the direction a Street View panorama looks, as a
// compass bearing in degrees.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaCamera {

    public final float bearing;

    public StreetViewPanoramaCamera(float bearing) {
        this.bearing = bearing;
    }
}
