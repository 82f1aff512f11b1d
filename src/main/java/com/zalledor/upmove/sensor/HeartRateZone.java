/*
 * Turns a heart rate into a zone from 0 to 5 by counting how many of the five factors, each scaled
 * by the stored maximum heart rate, the rate reaches. That zone indexes both of the parallel
 * drawable arrays, BUTTON and HEART. m_zone remembers the last zone drawn so the image views are
 * only touched when the zone changes; it starts at -1, so the first call always draws.
 */
package com.zalledor.upmove.sensor;

import android.widget.ImageView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * Colours the heart-rate button and heart icon by the training zone of the current heart rate,
 * as a share of the maximum heart rate set in the heart-rate settings (default 195): below 50 %
 * none, then gray, blue, green, orange and red from 50, 60, 70, 80 and 90 %. The icons change
 * only when the zone changes.
 */
public class HeartRateZone {
	/**
	 * BUTTON and HEART hold one entry per zone, one more than FACTORS; index 0 is for a rate below
	 * the first factor.
	 */
	private static final int[] BUTTON = { R.drawable.ic_antplus_active, R.drawable.ic_antplus_active_gray,
			R.drawable.ic_antplus_active_blue, R.drawable.ic_antplus_active_green, R.drawable.ic_antplus_active_orange,
			R.drawable.ic_antplus_active_red };
	private static final int[] HEART = { R.drawable.ic_hrm_black, R.drawable.ic_hrm_gray, R.drawable.ic_hrm_blue,
			R.drawable.ic_hrm_green, R.drawable.ic_hrm_orange, R.drawable.ic_hrm_red };
	/**
	 * FACTORS must be in ascending order, because the counting loop stops at the first factor the
	 * rate misses.
	 */
	private static final float[] FACTORS = { Constants.HRM_VERYLIGHT_FACTOR, Constants.HRM_LIGHT_FACTOR,
			Constants.HRM_MODERATE_FACTOR, Constants.HRM_HARD_FACTOR, Constants.HRM_VERYHARD_FACTOR };

	private final int m_maxHeartRate;
	private int m_zone = -1;

	public HeartRateZone() {
		// The maximum is read once per instance, so a changed setting only takes effect in a new
		// HeartRateZone.
		m_maxHeartRate = UpmoveApiGateway.getInstance().getShared().getInt(Constants.HRM_MAXHEARTRATE, 195);
	}

	public void calculateAndDisplayHRZ(int _currentHR, ImageView _heartView, ImageView _hrmButton) {
		int zone = 0;
		// Example with the percentages from the class comment and a maximum of 200: 130 bpm
		// reaches 100 and 120 but misses 140, so zone 2, blue.
		while (zone < FACTORS.length && _currentHR >= FACTORS[zone] * m_maxHeartRate) {
			zone++;
		}
		// Null views are skipped but m_zone is still updated, so a view passed in later gets its
		// icon only at the next zone change.
		if (zone != m_zone) {
			m_zone = zone;
			if (_heartView != null) {
				_heartView.setImageResource(HEART[zone]);
			}
			if (_hrmButton != null) {
				_hrmButton.setImageResource(BUTTON[zone]);
			}
		}
	}
}
