/*
 * Holds one RouteIndex row as SQliteDatabaseHelper.getRouteInfo returns it: the old and new route
 * IDs, the route start time and the head sign, all kept as strings exactly as read from the
 * database.
 */
package com.velvetor.busbuddy;

public class RouteInfo {
	private String _oldRouteID;
	private String _newRouteID;
	private String _routeStartTime;
	private String _headSign;
	public String get_oldRouteID() {
		return _oldRouteID;
	}
	public void set_oldRouteID(String _oldRouteID) {
		this._oldRouteID = _oldRouteID;
	}
	public String get_newRouteID() {
		return _newRouteID;
	}
	public void set_newRouteID(String _newRouteID) {
		this._newRouteID = _newRouteID;
	}
	public String get_routeStartTime() {
		return _routeStartTime;
	}
	public void set_routeStartTime(String _routeStartTime) {
		this._routeStartTime = _routeStartTime;
	}
	public String get_headSign() {
		return _headSign;
	}
	public void set_headSign(String _headSign) {
		this._headSign = _headSign;
	}
	/**
	 * Arguments are stored unchanged, in the column order of the RouteIndex query, so any of them
	 * can be null when the column was NULL.
	 */
	public RouteInfo (String oldRouteID, String newRouteID, String routeStartTime, String headSign) {
		_oldRouteID = oldRouteID;
		_newRouteID = newRouteID;
		_routeStartTime = routeStartTime;
		_headSign = headSign;
	}
}
