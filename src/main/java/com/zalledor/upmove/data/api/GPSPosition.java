/*
 * Serializable latitude and longitude pair held in boxed Doubles, so either may be null; the empty
 * constructor leaves both null, and with no setters the values never change after construction.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class GPSPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	private Double latitude;
	private Double longitude;

	public GPSPosition() {
	}

	public GPSPosition(Double latitude, Double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Double getLatitude() { return latitude; }
	public Double getLongitude() { return longitude; }
}
