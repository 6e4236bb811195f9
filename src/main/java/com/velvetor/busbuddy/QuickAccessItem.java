/*
 * Model for one quick access row: a type string plus an optional route, a stop, and three
 * arrival-minute slots, each with a GPS flag.
 */
package com.velvetor.busbuddy;

public class QuickAccessItem {
    private String type;
    private BusRoutes bus;
    private Stops stop;
    private int[] times;
    private boolean[] isGPS;

    /**
     * Up to three times fill slots 0 to 2 with GPS off. Fewer values leave zeros, and a fourth
     * throws ArrayIndexOutOfBoundsException. Only this constructor allocates the arrays.
     */
    public QuickAccessItem (String type, BusRoutes bus, Stops stop, int... time) {
        this.type = type;
        this.bus = bus;
        times = new int[3];
        isGPS = new boolean[3];
        int index = 0;
        for (int i : time) {
            times[index] = i;
            isGPS[index] = false;
            index++;
        }
        this.stop = stop;

    }

    /**
     * index must be 0 to 2, and the item must have come from the varargs constructor.
     */
    public void updateTimes(int index, int time, boolean gps) {
        times[index] = time;
        isGPS[index] = gps;
    }

    public QuickAccessItem (String type, Stops stop) {
        this.type = type;
        this.stop = stop;
    }

    public QuickAccessItem (String type) {
        this.type = type;
    }

    public BusRoutes getBus() {
        return bus;
    }

    public Stops getStop() {
        return stop;
    }

    /**
     * Returns the item's own array, so writes by the caller change the item.
     */
    public int[] getTimes() {
        return times;
    }

    public boolean[] getIsGPS() {return isGPS;}

    public String getType() {
        return type;
    }

}
