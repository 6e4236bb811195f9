/*
 * Mutable holder for one place result filled by the PlacesAPI parse methods.
 */
package com.velvetor.busbuddy;

import com.google.android.gms.maps.model.LatLng;

public class PlacesAddress {

    public LatLng coord;
    public String locationName;
    public String place_id;
    public String nextPage;
    public String vicinity;
}
