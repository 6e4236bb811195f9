/*
 * Mutable holder for one trip cancellation notice: title, publication date, description, the route
 * both as a BusRoutes and as a route ID string, the first stop cancelled, and first and last
 * cancelled times.
 */
package com.velvetor.busbuddy;

public class TripCancellationItem {
    private String pubDate;
    private String description;
    /**
     * The route object and routeID are set separately; nothing here keeps the two consistent, and
     * every field stays null until its setter is called.
     */
    private BusRoutes busRoute;
    private String routeID;
    /**
     * The getter returns the stored Stops reference itself, so changes to that object are seen by
     * every holder of this item.
     */
    private Stops firstStopCancelled;
    private String firstTimeCancel;
    private String lastTimeCancel;
    private String title;

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BusRoutes getBusRoute() {
        return busRoute;
    }

    public void setBusRoute(BusRoutes busRoute) {
        this.busRoute = busRoute;
    }

    public String getRouteID() {
        return routeID;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public Stops getFirstStopCancelled() {
        return firstStopCancelled;
    }

    public void setFirstStopCancelled(Stops firstStopCancelled) {
        this.firstStopCancelled = firstStopCancelled;
    }

    public String getFirstTimeCancel() {
        return firstTimeCancel;
    }

    public void setFirstTimeCancel(String firstTimeCancel) {
        this.firstTimeCancel = firstTimeCancel;
    }

    public String getLastTimeCancel() {
        return lastTimeCancel;
    }

    public void setLastTimeCancel(String lastTimeCancel) {
        this.lastTimeCancel = lastTimeCancel;
    }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }
}
