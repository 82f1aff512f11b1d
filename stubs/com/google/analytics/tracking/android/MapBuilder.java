// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.MapBuilder): builds a plain map of the values set.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder();
	}

	/**
	 * These factories drop their arguments, so unlike Google Analytics the maps start empty.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder();
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return new MapBuilder();
	}

	public static MapBuilder createSocial(String network, String action, String target) {
		return new MapBuilder();
	}

	public MapBuilder set(String key, String value) {
		map.put(key, value);
		return this;
	}

	public Map<String, String> build() {
		return map;
	}
}
