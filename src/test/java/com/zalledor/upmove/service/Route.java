/*
 * Drives LocationAndTrackService in Robolectric along a fixed northward route. bind creates the
 * service and returns its binder. fix builds GPS Locations at route points, send and drive deliver
 * them, and points gives the same route as GPX waypoints. Events records the callbacks a test
 * registers. The controller and the fix clock are static, so every caller in a test shares them.
 */
package com.zalledor.upmove.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zalledor.upmove.listener.HeartRateListener;
import com.zalledor.upmove.listener.LocTracServiceListener;
import com.zalledor.upmove.utilities.GPXUtilities;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * A made-up route for the service tests: 21 points due north from 47.0/11.0, 50 m apart, GPS
 * altitude rising 5 m per point from 547 m (500 m after the geoid correction), one fix every 6 s.
 */
final class Route {
	/**
	 * Degrees of latitude in 50 m, taking one degree as 111195 m; fix and points both step by it,
	 * so fix(i) lies on waypoint i.
	 */
	static final double STEP_DEG = 50 / 111195.0;
	static final int POINTS = 21;
	static ServiceController<LocationAndTrackService> controller;
	/**
	 * Only ever grows: each fix is stamped 6000 ms after the previous one, whichever point it is
	 * for.
	 */
	private static long time = 1_000_000_000L;

	/** Creates the service and binds it as the screens do. */
	static ILocationAndTrackService bind() {
		controller = Robolectric.buildService(LocationAndTrackService.class).create();
		return (ILocationAndTrackService) controller.get().onBind(new Intent());
	}

	/** Fix at route point i, moved eastMetres east. */
	static Location fix(double i, double eastMetres, double gpsAltitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(47.0 + i * STEP_DEG);
		// Metres east are divided by the metres per degree of longitude at 47°, 111195 · cos 47° ≈
		// 75834, so 10 m east adds about 0.000132°.
		l.setLongitude(11.0 + eastMetres / (111195.0 * Math.cos(Math.toRadians(47.0))));
		l.setAltitude(gpsAltitude);
		l.setAccuracy(5);
		l.setSpeed(8);
		time += 6000;
		l.setTime(time);
		l.setElapsedRealtimeNanos(time * 1_000_000L);
		return l;
	}

	static Location fix(double i) {
		return fix(i, 0, 547 + 5 * i);
	}

	static void send(Location l) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// simulateLocation hands the fix to the shadow's registered listeners, and idling the main
		// looper runs anything posted to it, so the fix has been handled when send returns.
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends the fixes of route points from..to (inclusive). */
	static void drive(int from, int to) {
		for (int i = from; i <= to; i++) {
			send(fix(i));
		}
	}

	/** Records what the service reports to a screen. */
	static class Events implements LocTracServiceListener, HeartRateListener {
		/**
		 * The status lists keep every report in order; nav, hr and gpsEnabled hold only the latest
		 * values and stay null until their first callback.
		 */
		final List<Integer> navStatuses = new ArrayList<Integer>(), hrmStatuses = new ArrayList<Integer>();
		double[] nav;
		int[] hr;
		int gpsTimeouts;
		Boolean gpsEnabled;

		public void onGPSTimeout() { gpsTimeouts++; }
		public void onGPSStatusUpdate(boolean isGpsEnabled) { gpsEnabled = isGpsEnabled; }
		public void onNavigationStatusUpdate(int navStatus) { navStatuses.add(navStatus); }
		public void onNavigationDistanceUpdate(int toTrack, int toFinish, int passed, double remainingAltitude) {
			nav = new double[] { toTrack, toFinish, passed, remainingAltitude };
		}
		public void onHRMStatusChange(int status, String message) { hrmStatuses.add(status); }
		public void onHRMStatsUpdate(int current, int average, int min, int max) { hr = new int[] { current, average, min, max }; }
		/**
		 * Throws IndexOutOfBoundsException if no navigation status has arrived yet.
		 */
		int lastNavStatus() { return navStatuses.get(navStatuses.size() - 1); }
	}

	static List<GPXUtilities.WptPt> points() {
		List<GPXUtilities.WptPt> pts = new ArrayList<GPXUtilities.WptPt>();
		for (int i = 0; i < POINTS; i++) {
			GPXUtilities.WptPt p = new GPXUtilities.WptPt();
			p.lat = 47.0 + i * STEP_DEG;
			p.lon = 11.0;
			p.ele = 500 + 5 * i;
			pts.add(p);
		}
		return pts;
	}
}
