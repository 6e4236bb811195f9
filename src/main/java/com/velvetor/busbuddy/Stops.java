/*
 * Describes one transit stop: name, id, code, description and coordinates, plus route collections
 * tied to it and flags for favorites, map display and time lookup. The arrival times are guarded
 * by a validity flag, so getBusArrivalTime returns "" until a set call and again after
 * clearBusArrivalTime. getBusAtStop fills its list on demand by asking DataModel to populate it
 * when it is empty. ROUTE_COMPARATOR orders routes by Utility's sort key and then by route name,
 * and getSortedFavBusList uses it.
 */
package com.velvetor.busbuddy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Stops  {

    private String _name;
    private String _id;
    private String _code;
    private String _desc;
    private double _longitude;
    private double _latitude;

    private Set<BusRoutes> busList;

    private Set<BusRoutes> favBusList;
    private List<BusRoutes> busAtStop;
    /**
     * Unlike the other collections, this is not created in the constructor, so it stays null until
     * setBusForTimes.
     */
    private List<BusRoutes> busForTimes; // selected buses to find out times for

    private boolean favorite; // is this a favorite stop
    private String favDescription;
    private boolean showOnMap;

    private boolean busArrivalTimeValid;

    public boolean isTransitway;

    private long timeSelectedForTimes;
    private boolean selectedForTimes; //is this stop currently selected as one to look at buses for
    private boolean GPSTimeRequested; // gps time already requested

    public String getFavDescription() {
        return favDescription;
    }

    public void setFavDescription (String fd) {
        favDescription = fd;
    }

    /**
     * The selection expires 20 minutes after setSelectedForTimes without clearing the flag:
     * selected at time T, it reads false from T plus 20 minutes and 1 ms. With the timestamp still
     * 0 it reads false.
     */
    public boolean getSelecteForTimes() {

        if ((System.currentTimeMillis() - timeSelectedForTimes) > 20*60*1000) { // turn off after 20 minutes
            return false;
        }

        return selectedForTimes;
    }

    public boolean isGPSTimeRequested () {
        return GPSTimeRequested;
    }

    public void setGPSTimeRequested (boolean t) {
        GPSTimeRequested = t;
    }

    public void setSelectedForTimes() {
        selectedForTimes = true;
        timeSelectedForTimes = System.currentTimeMillis();
    }

    private String busArrivalTime;
    /**
     * Package-private and set only with busArrivalTime; clearBusArrivalTime leaves it unchanged.
     */
    String GPSarrivalTime;

    /**
     * Compares the concatenation of sort key and route name as strings, so routes with the same
     * key are ordered by name.
     */
    public static Comparator<BusRoutes> ROUTE_COMPARATOR = new Comparator<BusRoutes>() {
        @Override
        public int compare(BusRoutes bl, BusRoutes br) {
            String nl = Utility.getRouteNumberForSort(bl);
            String nr = Utility.getRouteNumberForSort(br);

            nl += bl.getRouteName();
            nr += br.getRouteName();

            return nl.compareTo(nr);

        }
    };


    /**
     * Storing the times also marks them valid.
     */
    public void setBusArrivalTime (String sbt, String gps_) {

        busArrivalTime = sbt;
        GPSarrivalTime = gps_;
        busArrivalTimeValid = true;
    }

    /**
     * Marks the stored time valid without changing it.
     */
    public void setBusArrivalTimeAlreadySet () {
        busArrivalTimeValid = true;
    }

    public void clearBusArrivalTime () {
        busArrivalTime = "";
        busArrivalTimeValid = false;
    }

    public String getBusArrivalTime () {
        if (busArrivalTimeValid) {
            return busArrivalTime;
        } else {
            return "";
        }
    }

    public boolean isBusArrivalTimeValid() {
        return busArrivalTimeValid;
    }

    public void setShowOnMap (boolean v) {
        showOnMap = v;
    }

    public boolean isShowOnMap() {
        return showOnMap;
    }

    public void setBusForTimes (List<BusRoutes> v) {
        busForTimes = v;
    }

    public List<BusRoutes> getBusForTimes () {
        return busForTimes;
    }

    public boolean isFavorite () {
        return favorite;
    }

    public void setFavorite (boolean v) {
        favorite = v;
    }

    public Set<BusRoutes> getFavBusList() {
        return  favBusList;
    }

    public ArrayList<BusRoutes> getSortedFavBusList() {

        // Sorting a copy leaves the favorite set itself unordered and unchanged.
        ArrayList<BusRoutes> favList = new ArrayList<BusRoutes>(favBusList);

        Collections.sort (favList , ROUTE_COMPARATOR);

        return favList;
    }

    public void setFavBusList(Set<BusRoutes> x) {
        favBusList = x;
    }

    public void removeBusFromFav (BusRoutes bus) {
        favBusList.remove(bus);

    }

    public Set<BusRoutes> getBusList() {
        return busList;
    }

    public void setBusList(Set<BusRoutes> fullBusList) {
        this.busList = fullBusList;
    }

    public void addBusToStop (BusRoutes x) {
        busList.add (x);
    }

    public void addBusToFavList (BusRoutes x) {
        favBusList.add(x);
    }

    public void clearBusList () {
        busList.clear();
    }

    public void clearFavBusList () {
       favBusList.clear();
    }


    public void clearBusAtStop () {
        busAtStop.clear();
    }


    public Stops(String name, String id, String code, String desc,
                 double latitude, double longitude) {

        super();
        _name = name;
        _id = id;
        _code = code;
        _desc = desc;
        _longitude = longitude;
        _latitude = latitude;

        // The route collections start empty; the sets drop duplicates by BusRoutes equality, while
        // busAtStop keeps them.
        busList = new HashSet<>();
        favBusList = new HashSet<>();
        busAtStop = new ArrayList<>();
        favDescription = null;
        timeSelectedForTimes = 0;
        GPSTimeRequested = false;
        isInMajorStation = false;
    }

    public void addBusAtStop (BusRoutes bus) {
        busAtStop.add(bus); // may have duplicates
    }

    public void removeBusAtStop (BusRoutes bus) {
        busAtStop.remove(bus);
    }

    /**
     * On an empty list, DataModel.busesAtStop is asked to fill it, and the same live list is
     * returned, which may still be empty; each call on an empty list asks again.
     */
    public List<BusRoutes> getBusAtStop() {

        if (busAtStop.size() > 0) {
            return busAtStop;
        } else {
            DataModel.getInstance().busesAtStop (this);
            return busAtStop;
        }
    }

    public boolean isInMajorStation() {
        return isInMajorStation;
    }

    public void setInMajorStation(boolean inMajorStation) {
        isInMajorStation = inMajorStation;
    }

    /**
     * Declared after its accessors, which Java permits for fields.
     */
    private boolean isInMajorStation;


    public String getName() {
        return _name;
    }

    public String getId() {
        return _id;
    }

    public String getCode() {
        return _code;
    }

    public String getDesc() {
        return _desc;
    }

    public double getLatitude() {
        return _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }


}
