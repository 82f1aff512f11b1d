/*
 * Exercises TrackBuilder on its own, with fixes from Route.fix whose times are set by hand. The
 * tests cover which fixes reach the recording listener, what a stopped track leaves to the next
 * one, the bounds of a track south and west of zero, and the elevation outlier filter.
 */
package com.zalledor.upmove.service;

import static org.junit.Assert.*;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackBuilderTest {

	/**
	 * Route points are 50 m apart, so northMetres / 50 is the point index; setTime replaces the
	 * time Route.fix stamped.
	 */
	private static Location at(double northMetres, double altitude, long millis) {
		Location l = Route.fix(northMetres / 50, 0, altitude);
		l.setTime(millis);
		return l;
	}

	@Test
	public void recordsAFixOnlyAfterTheIntervalAndTheDistanceAndNotWhilePaused() {
		TrackBuilder tb = new TrackBuilder(); // defaults 5000 ms and 10 m
		List<GeoPoint> recorded = new ArrayList<GeoPoint>();
		tb.setRecordingListener(recorded::add);
		tb.startTrack(1, 0, false, null);
		tb.addLocation(at(0, 500, 10000), 500, false);
		tb.addLocation(at(50, 500, 14000), 500, false); // 4 s later
		tb.addLocation(at(8, 500, 16000), 500, false); // 8 m away
		assertEquals(1, recorded.size());
		tb.addLocation(at(50, 500, 16000), 500, false);
		assertEquals(2, recorded.size());
		tb.pauseTrack();
		tb.addLocation(at(100, 500, 22000), 500, false);
		tb.unpauseTrack();
		assertEquals(2, recorded.size());
		tb.setRoadType(3, false); // a road type change takes the next fix whatever its time and distance
		// This fix is 2 m and 1 s after the last recorded one at 16000, under both limits, so only
		// the road type change lets it in.
		tb.addLocation(at(52, 500, 17000), 500, false);
		assertEquals(3, recorded.size());
		assertEquals(3, tb.getCurrentRoadType().getType());
	}

	@Test
	public void aNewTrackDoesNotKeepTheAscentSupportOrThePauseOfTheLastOne() {
		TrackBuilder tb = new TrackBuilder();
		tb.startTrack(1, 0, false, null);
		tb.setRoadType(7, true); // lift: no displayed distance, no ascent
		tb.pauseTrack(); // stopped while paused
		tb.stopTrack(null, RuntimeEnvironment.getApplication());
		tb.startTrack(1, 0, false, null);
		tb.addLocation(at(0, 500, 10000), 500, false);
		tb.addLocation(at(50, 500, 16000), 500, false);
		assertEquals(50, tb.getCurrentTrackAsAutoSaveTrack().m_distanceToDisplay, 1);
	}

	@Test
	public void boundsOfATrackSouthAndWestAreItsOwnExtremes() {
		TrackBuilder tb = new TrackBuilder();
		tb.startTrack(1, 0, false, null);
		for (int i = 0; i < 3; i++) {
			Location l = at(50 * i, 500, 10000 + 6000 * i);
			// Negated, the points lie near 47° S and 11° W. maxlat is the first point's -47.0,
			// because later points lie further south, and every point shares the longitude -11.0.
			l.setLatitude(-l.getLatitude());
			l.setLongitude(-l.getLongitude());
			tb.addLocation(l, 500, false);
		}
		assertEquals(-47.0, tb.getCurrentTrackAsAutoSaveTrack().m_maxlat, 1e-9);
		assertEquals(-11.0, tb.getCurrentTrackAsAutoSaveTrack().m_maxlong, 1e-9);
	}

	@Test
	public void outlierFilterDropsSteepAltitudeJumpsButTakesTheSixthInARow() {
		TrackBuilder tb = new TrackBuilder(); // outlier grade 20°
		assertNotNull(tb.checkForElevationOutlierByGrade(at(0, 500, 0), false));
		assertNotNull(tb.checkForElevationOutlierByGrade(at(100, 530, 0), false)); // 16.7°
		// Grades are rise over run as an angle: 30 m over 100 m is atan 0.3 ≈ 16.7°, and 40 m over
		// the next 10 m is atan 4 ≈ 76°.
		Location jump = at(110, 570, 0); // 76°
		for (int i = 0; i < 5; i++) {
			assertNull(tb.checkForElevationOutlierByGrade(jump, false));
		}
		// The accepted fix comes back as the same object.
		assertSame(jump, tb.checkForElevationOutlierByGrade(jump, false));
	}
}
