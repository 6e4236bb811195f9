// Stand-in for the Fused Location Provider's LocationRequest: how often and after how much movement new locations
// are wanted. Built the old way (create() + setters) or with LocationRequest.Builder. The stand-in hands the
// shortest interval and the smallest displacement on to the platform's GPS provider; priority, batching delay and
// waiting for accuracy have no platform counterpart there and are not kept.
package com.google.android.gms.location;

public class LocationRequest {

    private long intervalMillis;
    private long minUpdateIntervalMillis = -1; // -1: same as intervalMillis
    private float minUpdateDistanceMeters;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        intervalMillis = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        minUpdateDistanceMeters = meters;
        return this;
    }

    long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis < 0 ? intervalMillis : minUpdateIntervalMillis;
    }

    float getMinUpdateDistanceMeters() {
        return minUpdateDistanceMeters;
    }

    public static class Builder {
        private final LocationRequest request = new LocationRequest();

        public Builder(long intervalMillis) {
            request.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            request.minUpdateIntervalMillis = millis;
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long millis) {
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        public Builder setPriority(int priority) {
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            request.minUpdateDistanceMeters = meters;
            return this;
        }

        public LocationRequest build() {
            return request;
        }
    }
}
