/*
 * Holds a URL helper, a bus route and a stop number together; they are set once in the constructor
 * and read only through getters.
 */
package com.velvetor.busbuddy;

//this class is used to update the main screen
public class MainMenuUpdateItem {
    private BusRoutes bus;
    private String stopNumber;
    private GetURL urlHelper;

    public MainMenuUpdateItem(GetURL urlHelper, BusRoutes bus, String stopNumber) {
        this.urlHelper = urlHelper;
        this.bus = bus;
        this.stopNumber = stopNumber;

    }

    BusRoutes getBus() { return bus; }
    String getStopNumber() { return stopNumber; }

    public GetURL getURLHelper() {
        return urlHelper;
    }
}
