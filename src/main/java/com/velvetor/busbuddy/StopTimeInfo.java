/*
 * Holds one arrival of a route at a stop for display: scheduled and GPS arrival strings, route and
 * trip ids, headsign and end stop, vehicle type and engine, and flags read by StopTimeAdaptor.
 * Some values sit in private fields with accessors; others are public fields that callers and the
 * adapter use directly. setBusType derives the bike flag from the type string, and
 * getRouteStartTime left-pads the stored start time when it is shorter than five characters.
 */
package com.velvetor.busbuddy;

public class StopTimeInfo {
    private String arrivalTime;
    private String routeID;
    private String newRouteID;
    private String tripHeadSign;
    private String routeStartTime;
    private boolean isLastStop;

    private Stops stop;
    private BusRoutes bus;
    private boolean hasBike;

    private boolean routeCancelled;
    public String busType;
    public String engine;
    private String GPSarrivalTime;
    private int timeUntilArrival;

    public String tripEndStop;
    public int tripLength;
    /**
     * StopTimeAdaptor shows the trip as cancelled when this is 3.
     */
    public int rship;

    public Stops getStop () {
        return stop;
    }

    public void setStop (Stops s) {
        stop = s;
    }

    public boolean isRouteCancelled () {
        return routeCancelled;
    }

    public void setRouteCancelled (boolean v) {
        routeCancelled = v;
    }

    public boolean tripAdded;
    /**
     * Package-private; read through isGPSfound and set through setGPSfound.
     */
    boolean GPSfound;
    public String vehicleID;
    public String prototypeRouteID;
    public int minutesUntilArrival;
    public int dayNum;

    public boolean isGPSfound () {
        return GPSfound;
    }

    public void setVehicleID(String vid) { vehicleID = vid; }

    public String getVehicleID() { return vehicleID; }

    public String getBusType ()
    {
        return busType;
    }

    /**
     * Prints to standard output when the engine is unset and still returns null; the adapter turns
     * null into "".
     */
    public String getBusEngine()
    {
        if (engine == null) {
            System.out.println("ENGINE");
        }
        return engine;
    }
    public boolean hasBike () {
        return hasBike;
    }

    public void setGPSfound (boolean v) {
        GPSfound = v;
    }

    public void setLastStop (boolean v) {
        isLastStop = v;
    }

    public String getGPSarrivalTime() {
        return GPSarrivalTime;
    }

    public void setGPSarrivalTime (String gps) {
        GPSarrivalTime = gps;
    }

    public int getTimeUntilArrival () {
        return timeUntilArrival;
    }

    public void setTimeUntilArrival (int t) {
        timeUntilArrival = t;
    }

    public BusRoutes getBus() {
        return bus;
    }

    public void setBus(BusRoutes bus) {
        this.bus = bus;
    }

    /**
     * busType and vehicleID start empty, while the GPS arrival time and engine stay null until
     * set; the adapter calls length() on the GPS time, so that must be set before a row is drawn.
     */
    public StopTimeInfo (String arrivalTime_,
                                String routeID_,
                                String newRouteID_,
                                String tripHeadSign_,
                                String routeStartTime_,
                                Stops stop_,
                                boolean isLastStop_,
                                String tripTerminus_
    ) {
        arrivalTime = arrivalTime_;
        routeID = routeID_;
        newRouteID = newRouteID_;

        tripHeadSign = tripHeadSign_;
        routeStartTime = routeStartTime_;
        stop = stop_;
        isLastStop = isLastStop_;
        tripEndStop = tripTerminus_;

        busType = "";
        vehicleID = "";
    }

    /**
     * Copies only the ids, headsign, start time, arrival time and stop; last-stop is forced to
     * false and the end stop to "xxx". Bus, times until arrival, type, vehicle id and flags keep
     * Java defaults, so vehicleID and busType are null here.
     */
    public StopTimeInfo (StopTimeInfo r) {

        arrivalTime = r.arrivalTime;
        routeID = r.routeID;
        newRouteID = r.newRouteID;

        tripHeadSign = r.tripHeadSign;
        routeStartTime = r.routeStartTime;
        stop = r.stop;
        isLastStop = false;
        tripEndStop = "xxx";
    }

    public boolean lastStop() {
        return isLastStop;
    }

    public String getTripEndStop() {
        return tripEndStop;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public String getRouteID() {
        return routeID;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public String getNewRouteID() {
        return newRouteID;
    }

    public void setNewRouteID(String newRouteID) {
        this.newRouteID = newRouteID;
    }

    public String getTripHeadSign() {
        return tripHeadSign;
    }

    public void setTripHeadSign(String tripHeadSign) {
        this.tripHeadSign = tripHeadSign;
    }

    /**
     * Adds one leading zero per call and stores the result: "9:05" becomes "09:05", and later
     * calls return it as is. A null start time throws.
     */
    public String getRouteStartTime() {

         if (routeStartTime.length() < 5) {
             routeStartTime = "0" + routeStartTime;
         }

        return routeStartTime;
    }

    public void setRouteStartTime(String routeStartTime) {
        this.routeStartTime = routeStartTime;
    }



    /**
     * An empty type becomes "S" with no bike; otherwise any "B" in the string sets the bike flag
     * and the string is stored whole, so "LB" gives bike true and type "LB". A null argument
     * throws.
     */
    public void setBusType (String bt) {
        if (bt.length() == 0) {
            hasBike = false;
            busType = "S";
        } else {
            if (bt.contains("B")) {
                hasBike = true;
            } else {
                hasBike = false;
            }

            busType = bt; // overwrite
        }

    }
}
