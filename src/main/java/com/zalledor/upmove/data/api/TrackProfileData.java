/*
 * Read-only serializable altitude profile sample; doubles keep fractional metres, unlike the int
 * distances in RoadMap and RoadType.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

/**
 * One sample of a track's altitude profile: distance from start (m) and altitude (m).
 */
public class TrackProfileData implements Serializable {

	private static final long serialVersionUID = 1L;

	private double distance;
	private double altitude;

	public double getDistance() { return distance; }
	public double getAltitude() { return altitude; }
}
