/*
 * Called with each new point so that a map can extend the line it draws.
 */
package com.zalledor.upmove.listener;

import org.osmdroid.util.GeoPoint;

/**
 * Receives each point added to a recorded or driven path.
 */
public interface RecordingTrackListener {
	public void onNewTrackPointUpate(GeoPoint geoPoint);
}
