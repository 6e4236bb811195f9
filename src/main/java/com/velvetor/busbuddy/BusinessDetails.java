/*
 * Parses one listing into fields through extractData. Until that call the fields are null, and
 * getDistance returns -1 unless an origin was given.
 */
package com.velvetor.busbuddy;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One business from a directory listing: {id, name, address:{street, city, prov, pcode},
 * geoCode:{latitude, longitude}}.
 */
public class BusinessDetails {
    private String listingID;
    private String businessName;
    private String street;
    private String city;
    private String postalCode;
    private Location location;
    // km from the origin given to extractData; -1 without one
    private double distance = -1;

    public BusinessDetails() {
    }

    public void extractData(JSONObject listing, Location origin) throws JSONException {
        // id, name, address and geoCode are required: getString and getJSONObject throw
        // JSONException when one is absent, while street, city and pcode default to empty.
        listingID = listing.getString("id");
        businessName = listing.getString("name");
        JSONObject address = listing.getJSONObject("address");
        street = address.optString("street", "");
        city = address.optString("city", "");
        postalCode = address.optString("pcode", "");
        JSONObject geoCode = listing.getJSONObject("geoCode");
        // The empty provider name is not read again; only latitude and longitude are set.
        location = new Location("");
        location.setLatitude(geoCode.getDouble("latitude"));
        location.setLongitude(geoCode.getDouble("longitude"));
        if (origin != null) {
            // distanceTo gives metres, so 2500 m becomes 2.5 km.
            distance = origin.distanceTo(location) / 1000.0;
        }
    }

    public Location getLocation() {
        return location;
    }

    public String getListingID() {
        return listingID;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getAddress() {
        // An empty street gives a leading comma, e.g. ", City".
        return street + ", " + city;
    }

    public double getDistance() {
        return distance;
    }
}
