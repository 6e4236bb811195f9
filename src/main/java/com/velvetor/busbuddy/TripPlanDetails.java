/*
 * Holds the settings of one trip-planning request: trip ID, date, time, time type, fare option, a
 * database flag, and the origin and destination addresses.
 */
package com.velvetor.busbuddy;

public class TripPlanDetails {
    private String tripID;
    private String date;
    private String time;
    private boolean useRegularFareOnly;
    private boolean presentInDatabase;
    private String timeType;
    private AddressType origin = new AddressType();
    private AddressType destination;

    public String getTripID() {
        return tripID;
    }

    public void setTripID(String tripID) {
        this.tripID = tripID;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setPresentInDatabase(boolean presentInDatabase) {
        this.presentInDatabase = presentInDatabase;
    }

    public boolean isPresentInDatabase() {
        return presentInDatabase;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    /**
     * Both addresses start non-null with type NONE, fares default to regular only, timeType to
     * "LA" and tripID to an empty string; date and time stay null and presentInDatabase false
     * until set.
     */
    public TripPlanDetails() {
        destination = new AddressType();
        destination.setType(LocationType.NONE);
        origin.setType(LocationType.NONE);
        useRegularFareOnly = true;
        timeType = "LA";
        tripID = "";
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isUseRegularFareOnly() {
        return useRegularFareOnly;
    }

    public void setUseRegularFareOnly(boolean useRegularFareOnly) {
        this.useRegularFareOnly = useRegularFareOnly;
    }

    public AddressType getOrigin() {
        return origin;
    }

    public AddressType getDestination() {
        return destination;
    }


    /**
     * Exchanges the two references, so an AddressType that a caller got earlier from getOrigin is
     * afterwards the destination.
     */
    public void swapLocations() {
        AddressType a = origin;
        origin = destination;
        destination = a;
    }

}
