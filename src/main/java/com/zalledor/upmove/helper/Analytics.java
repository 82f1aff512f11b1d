/*
 * Sends screen views, events, timings and social hits to every tracker held in one static map, so
 * a single call reports the same hit to all registered trackers. init must run once before any
 * send method; until then each send method throws IllegalStateException, and afterwards the map
 * holds an APP tracker for the caller's id and an INTERNAL tracker for a fixed id. Each send
 * method builds its hit separately for each tracker and catches exceptions per tracker, so a
 * failing send is printed and the loop moves on to the next one. The string constants are the
 * screen, action and category values callers pass in.
 */
package com.zalledor.upmove.helper;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Analytics {
	private static final String TAG = Analytics.class.getSimpleName();

	/**
	 * Set by init; the send methods never read it and go through Trackers instead.
	 */
	private static GoogleAnalytics googleAnalytics;
	public final static class V {

	}

	/**
	 * Screen names for view. Some share text with action or category constants: "Bike Computer" is
	 * also ACTION_BIKE_COMPUTER and CATEGORY_CYCLE_EVENTS, so the reported string alone does not
	 * show which constant was used.
	 */
	public static final String VIEW_BIKE_COMPUTER = "Bike Computer",
			VIEW_REGISTER = "Register",
			VIEW_LOGIN = "Login",
			VIEW_ROUTE = "Routing Map",
			VIEW_ROUTE_ROAD_MAP = "Routing Road Map",
			VIEW_ROUTE_ELEVATION = "Routing Elevation Profile",
			VIEW_ROUTE_ROAD_CONDITION = "Routing Road Condition",
			VIEW_ROUTE_POI = "Routing POI",
			VIEW_RECORD_TRACK = "Routing Record Track",
			VIEW_LOG_SUMMARY = "Activity Log",
			VIEW_LOG_DAY = "Activity Log Day",
			VIEW_LOG_WEEKLY = "Activity Log Week",
			VIEW_LOG_MONTH = "Activity Log Month",
			VIEW_LOG_YEAR = "Activity Log Year",
			VIEW_UPGRADE = "Upgrade",
			VIEW_EVENT_DETAIL = "Event Detail",
			VIEW_TOURS_USER = "User Tours",
			VIEW_TOUR_DETAIL = "Tour Detail",
			VIEW_TOURS_SEARCH = "Tour Search",
			VIEW_TOURS_FOREIGN = "Foreign Tours",
			VIEW_COMMUNITY = "Community",
			VIEW_COMMUNITY_EVENTS = "Community Events",
			VIEW_COMMUNITY_ONTOUR = "Community On Tour",
			VIEW_COMMUNITY_ONTOUR_DETAIL = "Community On Tour Detail",
			VIEW_COMMUNITY_FORUM = "Community Forum",
			VIEW_COMMUNITY_BLOG = "Community Blog",
			VIEW_COMMUNITY_LIST = "Community List",
			VIEW_COMMUNITY_MESSAGES = "Community My Messages",
			VIEW_COMMUNITY_MESSAGES_NEW = "Community New Messages",
			VIEW_COMMUNITY_MESSAGES_OUTBOX = "Community Outbox",
			VIEW_COMMUNITY_MSG_DETAIL = "Community Message Detail",
			VIEW_COMMUNITY_MY_MSG_DETAIL = "Community My Message Detail",
			VIEW_COMMUNITY_MESSAGES_SEARCH_USER = "Community Messages Search User",
			VIEW_MORE = "More",
			VIEW_SETTINGS = "Settings",
			VIEW_SETTINGS_HEARTRATE = "Heartrate Settings",
			VIEW_WELCOME = "Welcome",
			VIEW_IMPRESSUM = "Impressum";

	public static final class A {

	}

	/**
	 * Event actions for event, to be paired with a CATEGORY_ value. "Login" and "Register" here
	 * equal the ACTION_WELCOME_ values below, so welcome-screen actions and regular actions differ
	 * only by their category.
	 */
	public static final String ACTION_STOP = "Stop",
			ACTION_START = "Start",
			ACTION_PAUSE = "Pause",
			ACTION_RECORD = "Record",
			ACTION_BIKE_COMPUTER = "Bike Computer",
			ACTION_SPEED_TOGGLE = "Speed Toggle",
			ACTION_INFO_TOGGLE = "Info Toggle",
			ACTION_ALT_TOGGLE = "Altitude Toggle",
			ACTION_DISTANCE_TOGGLE = "Distance Toggle",
			ACTION_NAV_TOGGLE = "Navigation Toggle",
			ACTION_GPS_TOGGLE = "GPS Toggle",
			ACTION_GESTURE_TOGGLE = "Gesture Toggle",
			ACTION_HEARTRATE = "Heartrate",
			ACTION_SYNC = "Synchronize",
			ACTION_ALTITUDE_INFO = "Altitude Profile",
			ACTION_NAVIGATION_START = "Start Navigation",
			ACTION_ADD_ROADMAP = "Add Roadmap",
			ACTION_CHANGE_ROADTYPE = "Change Roadcondition",
			ACTION_MAP_PROVIDER = "Map Provider",
			ACTION_MAP_DOWNLOAD = "Download",
			ACTION_MAP_DIRECTION = "Map Direction",
			ACTION_MAP_CURRENT_LOCATION = "Current Location",
			ACTION_MAP_SIZE = "Map Size",
			ACTION_TOUR_SEARCH = "Search Tour",
			ACTION_TOUR_DELETE = "Delete Tour",
			ACTION_EXIT = "Exit",
			ACTION_LOGIN = "Login",
			ACTION_LOGOUT = "Logout",
			ACTION_REGISTRATION = "Register";

	public static final String ACTION_WELCOME_REGISTER = "Register",
			ACTION_WELCOME_LOGIN = "Login",
			ACTION_WELCOME_SKIP = "Skip";

	public static final class C {

	}

	/**
	 * Categories for event and timing. NAME_STARTUP is a timing name meant to go with
	 * CATEGORY_TIMING and timing's millisecond interval.
	 */
	public static final String CATEGORY_CYCLE_EVENTS = "Bike Computer",
			CATEGORY_ROUTE_EVENTS = "Routing",
			CATEGORY_TOUR_EVENTS = "Tour",
			CATEGORY_TIMING = "App Timing",
			CATEGORY_MAIN = "App",
			CATEGORY_USER = "User",
			CATEGORY_WELCOME = "Welcome";

	public static final String NAME_STARTUP = "Startup time in ms";

	/**
	 * Shared by all send methods. A HashMap has no fixed iteration order, so the order in which
	 * APP and INTERNAL receive a hit is undefined. Calling init again replaces both entries rather
	 * than adding more.
	 */
	private static final HashMap<TrackerName, Tracker> Trackers = new HashMap<TrackerName, Tracker>();
	/**
	 * Set only by init and checked first by every send method. It is never reset, so once
	 * initialized the trackers stay in use for the life of the process.
	 */
	private static boolean Initialized = false;

	public enum TrackerName {
		APP,
		INTERNAL
	}

	/**
	 * Both trackers come from the same GoogleAnalytics instance, and the flag is set only after
	 * both map entries exist.
	 */
	public static final void init(Context c, String UA) {
		googleAnalytics = GoogleAnalytics.getInstance(c);
		Trackers.put(TrackerName.APP, googleAnalytics.getTracker(UA));
		Trackers.put(TrackerName.INTERNAL,
				googleAnalytics.getTracker("UA-00000000-0"));
		Initialized = true;
	}

	public static final void view(String screenName) {
		// The log line is written before the initialization check, so a premature call still logs
		// and then throws. A null name is logged as "-" but passed on to the hit unchanged.
		Log.v(TAG, "[view] " + (screenName == null ? "-" : screenName));

		if (!Initialized) {
			throw new IllegalStateException(
					"Analytics must be initialized before using!");
		}

		Iterator<Map.Entry<TrackerName, Tracker>> entries = Trackers.entrySet().iterator();
		while (entries.hasNext()) {

			Map.Entry<TrackerName, Tracker> thisEntry = entries.next();

			Tracker trackerToUse = thisEntry.getValue();

			// A new parameter map is built for every tracker, and the catch keeps one tracker's
			// failure from skipping the rest. The hit sets the screen-name field (&cd) on an
			// app-view hit.
			try {
				Map<String, String> params = MapBuilder.createAppView()
						.set("&cd", screenName).build();
				trackerToUse.send(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static final void event(String category, String action, String label) {
		Log.v(TAG, "[event] " + (category == null ? "-" : category)
				+ ", " + (action == null ? "-" : action)
				+ ", " + (label == null ? "-" : label));

		if (!Initialized) {
			throw new IllegalStateException(
					"Analytics must be initialized before using!");
		}

		Iterator<Map.Entry<TrackerName, Tracker>> entries = Trackers.entrySet().iterator();
		while (entries.hasNext()) {

			Map.Entry<TrackerName, Tracker> thisEntry = entries.next();

			Tracker trackerToUse = thisEntry.getValue();

			try {
				// The null value means no numeric event value is attached. As in view, a failure
				// here only skips this tracker.
				Map<String, String> params = MapBuilder.createEvent(
						category, // Event category (required)
						action, // Event action (required)
						label, // Event label
						null // Event value
						).build();
				trackerToUse.send(params);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public static final void timing(String category, long intervalInMilliseconds,
									String name, String label) {
		// Unlike view and event, nothing is logged before the check.
		if (!Initialized) {
			throw new IllegalStateException(
					"Analytics must be initialized before using!");
		}

		Iterator<Map.Entry<TrackerName, Tracker>> entries = Trackers.entrySet().iterator();
		while (entries.hasNext()) {

			Map.Entry<TrackerName, Tracker> thisEntry = entries.next();

			Tracker trackerToUse = thisEntry.getValue();

			try {
				// The interval is forwarded unchanged: a 1500 ms startup becomes a 1500 ms timing
				// on both trackers.
				Map<String, String> params = MapBuilder.createTiming(
						category, // Timing category (required)
						intervalInMilliseconds, // Timing interval in
												// milliseconds (required)
						name, // Timing name
						label // Timing label
						).build();
				trackerToUse.send(params);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static final void social(String network, String action,
			String targetWebPage) {
		// Like timing, this method writes no log line. All three arguments are forwarded, and a
		// failure in one tracker is only printed.
		if (!Initialized) {
			throw new IllegalStateException(
					"Analytics must be initialized before using!");
		}

		Iterator<Map.Entry<TrackerName, Tracker>> entries = Trackers.entrySet().iterator();
		while (entries.hasNext()) {

			Map.Entry<TrackerName, Tracker> thisEntry = entries.next();

			Tracker trackerToUse = thisEntry.getValue();

			try {
				Map<String, String> params = MapBuilder.createSocial(
						network, // Social network (required)
						action, // Social action (required)
						targetWebPage // Social Target (required)
						).build();
				trackerToUse.send(params);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
