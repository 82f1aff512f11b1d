/*
 * Two callbacks that report the heart-rate strap's connection state and its running beat
 * statistics.
 */
package com.zalledor.upmove.listener;

/**
 * Heart-rate monitor events. Status changes (Constants.HRM_STATUS_*) arrive on the main thread,
 * stats on any thread.
 */
public interface HeartRateListener {
	public void onHRMStatusChange(int status, String message);

	public void onHRMStatsUpdate(int currentHR, int averageHR, int minimumHR, int maximumHR);
}
