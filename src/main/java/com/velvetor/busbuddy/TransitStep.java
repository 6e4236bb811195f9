/*
 * Public-field record for one step of a planned trip; boxed and string fields start null and
 * distance starts at 0 until other code fills them.
 */
package com.velvetor.busbuddy;

public class TransitStep {
    public String walkTime;
    public Integer walkingTime;
    public Integer waitingTime;
    public Integer totalTime;
    public Integer busTime;
    public String busNumber;
    public String startAt;
    public String endAt;
    public String startAddress;
    public String endAddress;
    public String tripStart;
    public String tripEnd;
    public String stepType;
    public String polyLine;
    public String distanceText;
    public int distance;
}
