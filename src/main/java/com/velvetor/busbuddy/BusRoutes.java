package com.velvetor.busbuddy;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One bus route: a route number and name (one direction of travel), with its trips per schedule,
 * its type and colours from OCrouteinfo and the colours of the current scheme.
 */
public class BusRoutes {
    private String busNumber;
    private String busName;
    public String route_id;                          // AllBusTrips.route_id
    public Map<String, String[]> allTripIDs;         // schedule code -> old trip ids

    private int direction;                           // GTFS direction 0 or 1
    private String directionName;                    // Northbound ... Loop, null until known
    private String extraType;
    private String extraBackgroundColor;
    private String extraTextColor;
    private String colourKey;                        // N, S, E, W or L of the colour scheme (Utility.setBusColors)
    private String backgroundColour = "#000000";     // the default colours, used while colourKey is null
    private String textColour = "#ffffff";

    private boolean favorite;
    private boolean favAtCurrentStop;
    private boolean inService;
    private boolean inServiceToday;
    private boolean selectedBus;
    private boolean tripIDprovided;
    private String currentTripID;
    private ArrayList<String> allNewTrips = new ArrayList<>();
    private Set<String> allStops;
    private String longestTrip;

    public BusRoutes(String busNumber, String busName) {
        this.busNumber = busNumber;
        this.busName = busName;
        allTripIDs = new HashMap<>();
    }

    public String getRouteNumber() {
        return busNumber;
    }

    public String getBusRouteNumber() {
        return busNumber;
    }

    public String getRouteName() {
        return busName;
    }

    public String getBusKey() {
        return getRouteNumber() + "-" + getRouteName();
    }

    /**
     * The key of the route's badge in DataModel's image cache: with the colours, so a badge drawn
     * in another scheme is not reused.
     */
    public String getRouteNumName() {
        return getBusKey() + getBackgroundColour() + getTextColour();
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getDirectionName() {
        return directionName;
    }

    public void setDirectionName(String directionName) {
        this.directionName = directionName;
    }

    public void setExtraInfo(String type, String backgroundColor, String textColor) {
        extraType = type;
        extraBackgroundColor = backgroundColor;
        extraTextColor = textColor;
    }

    public String extraType() {
        return extraType;
    }

    public String extraBackgroundColor() {
        return extraBackgroundColor;
    }

    public String extraTextColor() {
        return extraTextColor;
    }

    /**
     * The route takes the colours of entry key (N, S, E, W or L) of the current colour scheme, read
     * each time, so choosing another scheme recolours it; null gives the default colours.
     */
    public void setColourKey(String key) {
        colourKey = key;
    }

    public String getBackgroundColour() {
        return colourKey == null ? backgroundColour : DataModel.getInstance().routeColour(colourKey, true);
    }

    public String getTextColour() {
        return colourKey == null ? textColour : DataModel.getInstance().routeColour(colourKey, false);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavAtCurrentStop() {
        return favAtCurrentStop;
    }

    public void setFavAtCurrentStop(boolean favAtCurrentStop) {
        this.favAtCurrentStop = favAtCurrentStop;
    }

    public boolean isInService() {
        return inService;
    }

    public void setInService(boolean inService) {
        this.inService = inService;
    }

    public boolean isInServiceToday() {
        return inServiceToday;
    }

    public void setInServiceToday(boolean inServiceToday) {
        this.inServiceToday = inServiceToday;
    }

    public boolean isSelectedBus() {
        return selectedBus;
    }

    public void setSelectedBus(boolean selectedBus) {
        this.selectedBus = selectedBus;
    }

    public boolean isTripIDprovided() {
        return tripIDprovided;
    }

    public void setTripIDprovided(boolean tripIDprovided) {
        this.tripIDprovided = tripIDprovided;
    }

    public void setCurrentTripID(String currentTripID) {
        this.currentTripID = currentTripID;
    }

    public ArrayList<String> getAllNewTrips() {
        return allNewTrips;
    }

    public void setAllNewTrips(ArrayList<String> allNewTrips) {
        this.allNewTrips = allNewTrips;
    }

    public Set<String> getAllStops() {
        return allStops;
    }

    public void setAllStops(Set<String> allStops) {
        this.allStops = allStops;
    }

    public String getLongestTrip() {
        return longestTrip;
    }

    public void setLongestTrip(String longestTrip) {
        this.longestTrip = longestTrip;
    }

    /**
     * The route's badge: its number in the colours of the current scheme.
     */
    public Bitmap getBusRouteImage(Context context) {
        return Utility.busNumImage(this, context);
    }

    /**
     * The route number as HTML in the route's colours, for Html.fromHtml.
     */
    public String getPrettyBusNumber() {
        return "<font color=\"" + getTextColour() + "\"><span style=\"background-color:" + getBackgroundColour() + "\">&nbsp;"
                + busNumber + "&nbsp;</span></font>";
    }

    public String getPrettyBusRoute() {
        return busNumber + " " + busName + (directionName == null ? "" : " (" + directionName + ")");
    }
}
