/*
 * Callback delivering a trip's encoded path string and a success flag.
 */
package com.velvetor.busbuddy.utils;

public interface GetEncodedPathIF {

    void onPathReceived(String encodedPath, boolean success);

}
