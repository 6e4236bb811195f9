package com.velvetor.busbuddy.model;

/**
 * Plain data holder for one scheduled arrival: trip, direction, route, times, length and status
 * flags.
 */
public class StaticArrivalInfo {
    public String tripID;
    public String directionID;
    public String routeNo;
    public String tripStartTime;
    public String arrivalTime;
    public int tripLength;
    public boolean GPS;
    public boolean cancelled;
    public boolean addedTrip;
}
