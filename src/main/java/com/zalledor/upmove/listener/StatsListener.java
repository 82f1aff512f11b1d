/*
 * Filled on every GPS fix; altUp and altDown are the accumulated ascent and descent of the current
 * recording.
 */
package com.zalledor.upmove.listener;

/**
 * Live statistics from the location service, on the main thread. Speeds in m/s, distance in
 * metres; no value is null.
 */
public interface StatsListener {
	public void onStatsUpdate(Double speed, Double altitude, Double altUp, Double altDown, Double avgSpeed, Double distance, Float accuracy);
}
