/*
 * Serializable track point set once by its constructor; convertDataForTransport is the only method
 * that changes it, zeroing NaN doubles in place.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

/**
 * One recorded point of a lap. Timestamp in seconds, speed in km/h, distance in meters.
 */
public class Coordinates implements Serializable {

	private static final long serialVersionUID = 1L;

	private double latitude;
	private double longitude;
	private double altitude;
	private int timestamp;
	private double speed;
	private int distance;
	private int heartRate;

	public Coordinates(double latitude, double longitude, double altitude, int timestamp, double speed, int distance,
			int heartRate) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.timestamp = timestamp;
		this.speed = speed;
		this.distance = distance;
		this.heartRate = heartRate;
	}

	/**
	 * Like FitnessData.convertToApi: values go up unscaled, only NaN is replaced with 0.
	 */
	public void convertDataForTransport() {
		// Each field is checked on its own, so a point with a NaN altitude but a valid position
		// keeps its latitude and longitude; the int fields can't hold NaN and are left alone.
		if (Double.isNaN(latitude)) latitude = 0.0;
		if (Double.isNaN(longitude)) longitude = 0.0;
		if (Double.isNaN(altitude)) altitude = 0.0;
		if (Double.isNaN(speed)) speed = 0.0;
	}
}
