/*
 * Latitude and longitude are copied out of the GeoPoint as doubles, so later changes to that point
 * do not affect this one.
 */
package com.zalledor.upmove.data;

import org.osmdroid.util.GeoPoint;

/**
 * A single navigation target.
 */
public class TrackPoint {
	public final double lat;
	public final double lon;

	public TrackPoint(GeoPoint _geoPoint) {
		lat = _geoPoint.getLatitude();
		lon = _geoPoint.getLongitude();
	}
}
