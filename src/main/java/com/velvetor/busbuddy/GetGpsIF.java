package com.velvetor.busbuddy;

import java.util.List;

public interface GetGpsIF {
    /**
     * Delivers a batch of arrival items together with a success flag.
     */
    void onGPSreceived(List<GPSArrivalItem> gpsItem, boolean success);
}
