package com.velvetor.busbuddy.model;

import com.google.android.gms.maps.model.LatLng;
import com.velvetor.busbuddy.LocationType;

/**
 * Plain data holder for one selectable place, with display text, address lines, a type code, a
 * location type and coordinates.
 */
public class ItemChoice {
    public String place_id;
    public String textToDisplay; // Place to display
    public String objectKey;
    public String addressLine1;
    public String addressLine2;
    public int choiceType;
    public LocationType placeType;
    public LatLng gpsCoord;
}
