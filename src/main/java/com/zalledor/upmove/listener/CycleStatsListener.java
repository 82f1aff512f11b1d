/*
 * Callback for live lap statistics, delivered as one call that carries all values at once.
 */
package com.zalledor.upmove.listener;

/**
 * Live statistics of a bike-computer lap. Speeds in m/s, distances in metres, inclines in percent
 * (NaN while not yet known), netto time in ms.
 */
public interface CycleStatsListener {
	/**
	 * accuracy is the only boxed value, so it may be null, while every other value arrives as a
	 * primitive number.
	 */
	public void onStatsUpdate(double alt, double altUp, double altDown, double maxAlt, double minAlt,
			double incline, double maxIncline, double maxDecline, double avgIncline, double avgDecline,
			double speed, double maxSpeed, double minSpeed, double avgSpeed,
			double distance, double totalDistance, Float accuracy, long nettoTime);
}
