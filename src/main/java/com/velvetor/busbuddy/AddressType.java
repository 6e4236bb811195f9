/*
 * Holds the fields of one trip end with plain getters and setters; convertGPSCoord is the only
 * method that computes anything, parsing the stored coordinate text into GPScoord.
 */
package com.velvetor.busbuddy;

import com.google.android.gms.maps.model.LatLng;

/**
 * One end of a trip: an address, a landmark, a GPS coordinate, a bus stop or the current location.
 */
public class AddressType {
    /**
     * NONE until setType is called.
     */
    private LocationType type = LocationType.NONE;
    private String address;
    /**
     * Starts empty rather than null.
     */
    private String place_id = "";
    private String landMark;
    private String stopNumber;
    private String itemID;
    /**
     * Starts at (0, 0), so getGPScoord returns a coordinate before any has been set.
     */
    private LatLng GPScoord = new LatLng(0, 0);
    public String addressFromPlaces;   // stored in the stopNum column of tripLocation

    public LocationType getType() {
        return type;
    }

    public void setType(LocationType type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPlace_id() {
        return place_id;
    }

    public void setPlace_id(String place_id) {
        this.place_id = place_id;
    }

    public String getLandMark() {
        return landMark;
    }

    public void setLandMark(String landMark) {
        this.landMark = landMark;
    }

    public String getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(String stopNumber) {
        this.stopNumber = stopNumber;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public LatLng getGPScoord() {
        return GPScoord;
    }

    public void setGPScoord(LatLng GPScoord) {
        this.GPScoord = GPScoord;
    }

    /**
     * Reads the stored "lat:lng" form, e.g. "45.500000:-75.700000".
     */
    public void convertGPSCoord(String coord) {
        // The text before the first colon is the latitude and the next part the longitude, e.g.
        // "45.5:-75.7" gives LatLng(45.5, -75.7). Text without a colon throws
        // ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
        String[] parts = coord.split(":");
        GPScoord = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

}
