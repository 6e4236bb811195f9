/*
 * Holds one live arrival record for a bus at a stop: schedule times, the vehicle's position, speed
 * and type, trip identifiers, and flags that callers set while processing it. The constructor
 * fills most fields and the rest are reached through plain getters and setters, with setBus's null
 * check as the only logic.
 */
package com.velvetor.busbuddy;

import java.util.Date;

public class GPSArrivalItem {

    public String tripID;
	public int rship;
    public int tripLength;
    private BusRoutes bus;

	public String oldRouteID;
	public String newRouteID;
	public String vehicleID;
	public String engine;
	public String lastStop;

    public String headSign;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean itemUsed;
    private boolean GPSfound;

    /**
     * Text direction, separate from the int direction_id that the constructor and setDirectionID
     * set.
     */
    private String direction;

    /**
     * Null until setTimeStamp is called; the constructor does not set it.
     */
    private Date timeStamp;

    public boolean isItemUsed() {
        return itemUsed;
    }

    public void setItemUsed(boolean itemUsed) {
        this.itemUsed = itemUsed;
    }

    public boolean isGPSfound() {
        return GPSfound;
    }

    public void setGPSfound(boolean GPSfound) {
        this.GPSfound = GPSfound;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Copies every argument into its field; computedArrivalTime, direction and timeStamp stay
     * null, the flags stay false and headSign starts as an empty string rather than null.
     */
    public GPSArrivalItem (BusRoutes bus, String stopID, String routeNum, String routeStartTime, double adjustmentAge, String adjustedScheduleTime, String tripDestination, String routeLabel,
						   double longitude, double latitude, double busSpeed, String busType, int direction_id, String tripID, int rship, int tripLength){
        this.bus = bus;
        this.stopID = stopID;
        this.routeNum = routeNum;
        this.routeStartTime = routeStartTime;
        this.adjustmentAge = adjustmentAge;
        this.adjustedScheduleTime = adjustedScheduleTime;
        this.tripDestination = tripDestination;
        this.longitude = longitude;
        this.latitude = latitude;
        this.busSpeed = busSpeed;
        this.busType = busType;
        this.routeLabel = routeLabel;
        this.direction_id = direction_id;
        this.tripID = tripID;
        this.rship = rship;
        this.tripLength = tripLength;

        headSign = "";
    }

    /**
     * routeLabel has no setter, so it keeps its constructor value.
     */
    public String getRouteLabel() {
        return routeLabel;
    }

    public BusRoutes getBus() {
		return bus;
	}

	public void setBus(BusRoutes bus) {
		// A null argument is ignored, so the item keeps its previous route.
		if(bus != null)
			this.bus = bus;
	}

	public String getStopID() {
		return stopID;
	}

	public void setStopID(String stopID) {
		this.stopID = stopID;
	}

	public String getRouteNum() {
		return routeNum;
	}

	public void setRouteNum(String routeNum) {
		this.routeNum = routeNum;
	}

	public String getRouteStartTime() {
		return routeStartTime;
	}

	public void setRouteStartTime(String routeStartTime) {
		this.routeStartTime = routeStartTime;
	}

	public double getAdjustmentAge() {
		return adjustmentAge;
	}

	public void setAdjustmentAge(double adjustmentAge) {
		this.adjustmentAge = adjustmentAge;
	}

	public String getAdjustedScheduleTime() {
		return adjustedScheduleTime;
	}

	public void setAdjustedScheduleTime(String adjustedScheduleTime) {
		this.adjustedScheduleTime = adjustedScheduleTime;
	}

    public String getComputedArrivalTime() {
        return computedArrivalTime;
    }

    public void setComputedArrivalTime(String computedArrivalTime) {
        this.computedArrivalTime = computedArrivalTime;
    }

    public String getTripDestination() {
		return tripDestination;
	}

	public void setTripDestination(String tripDestination) {
		this.tripDestination = tripDestination;
	}

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getBusSpeed() {
        return busSpeed;
    }

    public void setBusSpeed(double busSpeed) {
        this.busSpeed = busSpeed;
    }

    public String getBusType() {
        return busType;
    }

    public void setBusType(String busType) {
        this.busType = busType;
    }

    public int getDirectionID() {
        return direction_id;
    }

    /**
     * Writes direction_id, not the String field direction.
     */
    public void setDirectionID(int direction) {
        this.direction_id = direction;
    }
	private String stopID;
	private String routeNum;
	private String routeStartTime;
	private double adjustmentAge;
	private String adjustedScheduleTime;
	private String computedArrivalTime;
	private String tripDestination;
	private double longitude;
	private double latitude;
	private double busSpeed;
	private String busType;
	private String routeLabel;
	private int direction_id;
}
