package com.velvetor.busbuddy;

/**
 * The kind of one end of a trip. The names are stored in the favourites database.
 */
public enum LocationType { NONE, ADDRESS, LANDMARK, GPSCOORD, STOP, CURRENT }
