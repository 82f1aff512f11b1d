/*
 * Callbacks through which LocationAndTrackService reports GPS being switched on or off, the GPS
 * timeout and, on every navigated fix, the navigation status and distances.
 */
package com.zalledor.upmove.listener;

/**
 * GPS and navigation events from the location service. The GPS callbacks arrive on the main
 * thread; the navigation callbacks may come from any thread.
 */
public interface LocTracServiceListener {
	/**
	 * Sent when the timeout passes while a recording is still paused, or after the service
	 * switched GPS off because nothing needed it any more.
	 */
	public void onGPSTimeout();

	public void onGPSStatusUpdate(boolean isGpsEnabled);

	/** One of the NAV_STATUS_ codes in config.Constants. */
	public void onNavigationStatusUpdate(int navStatus);

	/** Metres; passedDistance runs along the track in travel direction, remainingAltitude is the ascent left. */
	public void onNavigationDistanceUpdate(int distanceToTrack, int distanceToFinish, int passedDistance, double remainingAltitude);
}
