/*
 * Carries the data for one main menu row, tagged by a type string, and which fields are set
 * depends on the constructor used. Only the stop constructor allocates the arrival tables, which
 * hold up to three upcoming buses for each of 50 route slots. As a result, clearArrivalTime and
 * the per-slot setters and getters work only on stop descriptors. MainMenuAdapter reads these
 * tables by route slot and bus number.
 */
package com.velvetor.busbuddy;

//This class is used for each item in the main menu
//an item can be a stop, bus route, trip, action or header
public class MainMenuDescriptor {
    String menuItemName;
    String typeOfItem; //stop, bus, trip, action or header
    BusRoutes favBusRoute;
    Stops favBusStop;
    String iconName; //used for icon info
    String header; //header title

    /**
     * The tables are indexed [route slot][bus] and sized 50 by 3, so an index outside that range
     * throws.
     */
    boolean shouldShow[][], GPS[][];
    String nextBusArrival[][];
    String tripId[][];
    TripPlanDetails trip;

    double distance; //used for arranging bus stops by distance

    //action or header
    public MainMenuDescriptor(String typeOfItem, String menuItemName) {
        this.typeOfItem = typeOfItem;
        // Only "action" keeps the name as menuItemName and only "header" keeps it as the title;
        // any other type stores neither.
        if (typeOfItem.equals("action")) this.menuItemName = menuItemName;
        if (typeOfItem.equals("header")) this.header = menuItemName;
    }

    /**
     * Resets all three bus entries of one slot to no GPS, empty arrival text and hidden; for
     * example, clearArrivalTime(4) clears row 4.
     */
    public void clearArrivalTime(int index) {
        for(int i=0;i<3;i++) {
            GPS[index][i] = false;
            nextBusArrival[index][i] = "";
            shouldShow[index][i] = false;
        }
    }

    //action with icon, or header
    public MainMenuDescriptor(String typeOfItem, String menuItemName, String iconName) {
        this.typeOfItem = typeOfItem;
        // The icon is stored only for actions, while a header keeps just its title.
        if (typeOfItem.equals("action")) {
            this.menuItemName = menuItemName;
            this.iconName = iconName;
        }
        if (typeOfItem.equals("header")) this.header = menuItemName;
    }

    /**
     * The type is stored as given, and the adapter reads the trip only when the type is "trip".
     */
    public MainMenuDescriptor(String typeOfItem, TripPlanDetails trip) {
        this.typeOfItem = typeOfItem;
        this.trip = trip;
    }

    //For bus
    public MainMenuDescriptor(String typeOfItem, BusRoutes favBusRoute) {
        this.typeOfItem = typeOfItem;
        this.favBusRoute = favBusRoute;
    }

    //stop
    public MainMenuDescriptor(String typeOfItem, Stops favBusStop) {

        // Arrival strings start as null and the flags as false, so an entry stays hidden until
        // setShow marks it.
        nextBusArrival = new String [50][3];
        shouldShow = new boolean [50][3];
        GPS = new boolean [50][3];
        tripId = new String [50][3];

        this.typeOfItem = typeOfItem;
        this.favBusStop = favBusStop;
    }

    public void setNextBusArrival(String arrivalTime, int index, int whichBus) { nextBusArrival[index][whichBus] = arrivalTime; }
    public String getNextBusArrival(int index, int whichBus) {
        return nextBusArrival[index][whichBus];
    }
    public void setGPS(boolean gps, int index, int whichBus) { GPS[index][whichBus] = gps; }
    public boolean isGPS(int index, int whichBus) {

        return GPS[index][whichBus];
    }
    public String getMenuItemName() {
        return menuItemName;
    }
    public String getHeaderTitle() { return header; }
    public void setMenuItemName(String menuItemName) {
        this.menuItemName = menuItemName;
    }
    public String getTypeOfItem() {
        return typeOfItem;
    }
    public void setTypeOfItem(String typeOfItem) {
        this.typeOfItem = typeOfItem;
    }
    public BusRoutes getFavBusRoute() {
        return favBusRoute;
    }
    public void setFavBusRoute(BusRoutes favBusRoute) {
        this.favBusRoute = favBusRoute;
    }
    public Stops getFavBusStop() {
        return favBusStop;
    }
    public void setFavBusStop(Stops favBusStop) {
        this.favBusStop = favBusStop;
    }
    public String getIconName() {
        return iconName;
    }

    /**
     * Marks whether one bus entry in a slot is displayed, and the adapter skips any entry left
     * false.
     */
    public void setShow(boolean showIt, int index, int whichBus) { this.shouldShow[index][whichBus] = showIt; }
    public void setTripID (String tripID, int index, int whichBus) { this.tripId[index][whichBus] = tripID; }
    public boolean showIt(int index, int whichBus) {
        return this.shouldShow[index][whichBus];
    }
    public TripPlanDetails getTripPlan() { return trip; }
    public void setDistance(double distance) {
        this.distance = distance;
    }
    public double getDistance() {
        return distance;
    }
}
