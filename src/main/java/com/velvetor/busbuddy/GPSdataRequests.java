/*
 * Records a GPS data request for one bus route, taking the route number and name from it, and
 * counts it as current for five seconds after it is created.
 */
package com.velvetor.busbuddy;

import java.util.Date;

public class GPSdataRequests {
    private long timeStamp;
    private long expires;
    private String busNumber;
    private String busName;
    final int GPSvalidFor = 5; // seconds


    public GPSdataRequests(BusRoutes bus)
    {
        timeStamp =  new Date().getTime();
        // Example: created at 1,000,000 ms, it expires at 1,005,000 ms, and isExpired returns true
        // only after that instant.
        expires = timeStamp + (GPSvalidFor*1000);
        busNumber = bus.getRouteNumber();
        busName = bus.getRouteName();
    }

    public boolean isExpired()
    {
        long currentTime = new Date().getTime();
        return currentTime > expires;
    }
    public boolean isRequest(BusRoutes bus)
    {
        return  bus.getRouteNumber().equals(busNumber) && bus.getRouteName().equals(busName);
    }
}
