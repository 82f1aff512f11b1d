/*
 * Mutable serializable point of interest along a track: distance, name, GPS position and an
 * optional linked OnTour place.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class PointOfInterest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A primitive int, so an unset distance reads as 0.
	 */
	private int distance;
	private String name;
	private GPSPosition location;
	private OnTour onTourPoi;

	public int getDistance() { return distance; }
	public void setDistance(int distance) { this.distance = distance; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public GPSPosition getLocation() { return location; }
	public void setLocation(GPSPosition location) { this.location = location; }
	/**
	 * Write-only here: no getter returns the linked place.
	 */
	public void setOnTourPoi(OnTour onTourPoi) { this.onTourPoi = onTourPoi; }
}
