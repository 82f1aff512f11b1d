// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker): send records nothing remote.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
	/**
	 * Empty body: no hit is queued or sent.
	 */
	public void send(Map<String, String> params) {
	}
}
