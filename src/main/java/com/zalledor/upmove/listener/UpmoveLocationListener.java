/*
 * A single callback for each fix, which the service passes as a copy with its altitude already
 * corrected.
 */
package com.zalledor.upmove.listener;

import android.location.Location;

/**
 * Receives every GPS fix of the location service on the main thread.
 */
public interface UpmoveLocationListener {
	public void onLocationUpdate(Location location);
}
