/*
 * Pairs a stop index with a time index, both given to the constructor, plus a head sign that stays
 * null until setHeadSign is called.
 */
package com.velvetor.busbuddy;

public class TripDetails {
    private int _stopIndex;
    private int _timeIndex;
    private String headSign;

    public int get_stopIndex() {
        return _stopIndex;
    }
    public void set_stopIndex(int _stopIndex) {
        this._stopIndex = _stopIndex;
    }
    public int get_timeIndex() {
        return _timeIndex;
    }
    public void set_timeIndex(int timeIndex) {
        this._timeIndex = timeIndex;
    }

    public void setHeadSign (String s) { headSign = s;}
    public String getHeadSign () {return headSign;}

    public TripDetails(int stopIndex, int timeIndex) {
        _stopIndex = stopIndex;
        _timeIndex = timeIndex;
    }

}
