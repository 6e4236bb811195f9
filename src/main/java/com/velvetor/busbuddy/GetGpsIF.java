package com.velvetor.busbuddy;

import java.util.List;

public interface GetGpsIF {
    /**
     * Delivers a batch of arrival items together with an error flag.
     */
    void onGPSreceived(List<GPSArrivalItem> gpsItem, boolean error);
}
