/*
 * All fields are set once in the constructor and exposed only through getters, so an instance
 * never changes. Its fixed serialVersionUID keeps serialized copies readable while the fields stay
 * compatible.
 */
package com.zalledor.upmove.data;

import java.io.Serializable;

/**
 * The tour chosen for navigation: id, length (m), owner flag and altitude profile URL.
 */
public class NavTour implements Serializable {

	private static final long serialVersionUID = 1L;

	private int tourId;
	private int tourDistance;
	private boolean isOwn;
	private String altitudeUrl;

	public NavTour(int tourId, int tourDistance, boolean isOwn, String altitudeUrl) {
		this.tourId = tourId;
		this.tourDistance = tourDistance;
		this.isOwn = isOwn;
		this.altitudeUrl = altitudeUrl;
	}

	public int getTourId() { return tourId; }
	public int getTourDistance() { return tourDistance; }
	public boolean isOwn() { return isOwn; }
	public String getAltitudeUrl() { return altitudeUrl; }
}
