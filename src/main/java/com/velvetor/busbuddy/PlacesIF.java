/*
 * Callback that receives a lookup's response body with its trip end and query type.
 */
package com.velvetor.busbuddy;

public interface PlacesIF {
     public void onResponseReceived(String result, int trip, int queryType);
}
