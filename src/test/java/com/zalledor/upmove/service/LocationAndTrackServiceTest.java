/*
 * Tests the location and track service through the ILocationAndTrackService that Route.bind
 * returns. GPS fixes go in through Route.fix, Route.send and Route.drive, and the results are read
 * back through listeners and Route.Events. The tests cover recording with autosave and append, GPS
 * provider and timeout reports, the accuracy warning tone, tour and point navigation with their
 * tolerances, the bike computer lap in CycloDB, heart rate from ChestStrap, and barometer
 * calibration. Preferences come from the gateway singleton, so a test commits a changed setting
 * before binding or before calling alertConfigChanged.
 */
package com.zalledor.upmove.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.barometer.PressureReferencePoint;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.CycloDB;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.TrackPoint;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.listener.StatsListener;
import com.zalledor.upmove.sensor.HeartRateZone;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import strap.ChestStrap;

@RunWith(RobolectricTestRunner.class)
public class LocationAndTrackServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences shared = UpmoveApiGateway.getInstance().getShared();
	private final Route.Events events = new Route.Events();
	/**
	 * Holds the seven values of the latest StatsListener call in their order (speed, altitude,
	 * ascent, descent, average, distance, accuracy), so stats[1] is altitude and stats[5]
	 * distance.
	 */
	private final double[] stats = new double[7];
	private final StatsListener statsListener = (speed, alt, up, down, avg, dist, acc) -> {
		double[] v = { speed, alt, up, down, avg, dist, acc };
		System.arraycopy(v, 0, stats, 0, 7);
	};

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Clears the gateway's tour cache first so a tour saved moments ago is listed. Returns the
	 * first own track with that name, or null.
	 */
	private static Track ownTrack(String name) {
		UpmoveApiGateway.getInstance().resetTourCache();
		for (Track t : UpmoveApiGateway.getInstance().getOwnTracks()) {
			if (name.equals(t.getName())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Advances the main looper's clock by the given seconds and runs the timed tasks that fall due
	 * in that span, such as autosave and the GPS timeout.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void recordsTourAndSavesItAsOwnNotUploadedTour() {
		ILocationAndTrackService s = Route.bind();
		List<GeoPoint> drawn = new ArrayList<GeoPoint>();
		s.startLocationUpdates(statsListener, null, null);
		s.setRecordingTrackListener(drawn::add);
		// Category 1 and road type 2. The test later reads type 2 back from getCurrentRoadType.
		s.startRecording(1, new CategorieRoadType(2, "Schotter", "#008000", false, 1), false, false);
		Route.drive(0, 20);
		// One drawn point per fix from 0 through 20, both ends included.
		assertEquals(21, drawn.size());
		assertEquals(600, stats[1], 0.01); // 647 m GPS less the geoid
		assertEquals(1000, stats[5], 2);
		assertEquals(8, stats[4], 0.01);
		assertEquals(62.5, stats[2], 0.01); // the builder's smoothed ascent, trailing half a window
		assertNotNull(s.setPOI("H\u00fctte"));
		assertEquals(2, s.getCurrentRoadType().getType());

		// Stopping with a name saves the tour. After that, POIs are refused and the autosave flag
		// is cleared.
		assertTrue(s.stopRecording("Testtour"));
		assertFalse(s.isRecording());
		assertNull(s.setPOI("zu sp\u00e4t"));
		Track t = ownTrack("Testtour");
		assertEquals(1000, t.getLength(), 2);
		// The elevation difference truncates to the 62 m of smoothed ascent seen above.
		assertEquals(62, (int) t.getElevationDifference());
		assertEquals(1, (int) t.getCategoryId());
		assertTrue(UpmoveApiGateway.getInstance().isTrackNotUploaded(t.getId()));
		assertFalse(shared.getBoolean(Constants.AUTOSAVE, true));
	}

	@Test
	public void autosavesWhileRecordingAndAppendsToTheAutosavedTourInItsCategory() {
		ILocationAndTrackService s = Route.bind();
		s.startRecording(3, null, false, false);
		Route.drive(0, 10);
		// 31 seconds of looper time let the autosave run, which sets the AUTOSAVE flag.
		idle(31);
		assertTrue(shared.getBoolean(Constants.AUTOSAVE, false));
		Route.controller.destroy(); // the recording's service is gone

		ILocationAndTrackService again = Route.bind();
		List<GeoPoint> replayed = new ArrayList<GeoPoint>();
		again.setRecordingTrackListener(replayed::add);
		again.startRecording(0, null, true, true); // MainAc's "Anhängen"
		// Appending restores the autosaved tour's category 3 although 0 was passed, and replays
		// its points to the new listener.
		assertEquals(3, again.getCurrentRecordingCategoryId());
		assertFalse(replayed.isEmpty());
		Route.drive(11, 20);
		assertTrue(again.stopRecording("Angeh\u00e4ngt"));
		Track t = ownTrack("Angeh\u00e4ngt");
		assertEquals(3, (int) t.getCategoryId());
		assertEquals(950, t.getLength(), 2); // 500 m before, 450 m after the restart
	}

	@Test
	public void gpsFeedsListenersReportsTheProviderAndTimesOut() {
		// A timeout setting of 1, committed before bind. The 61-second waits below pass it.
		shared.edit().putInt(Constants.CONFIG_GPSTIMEOUT, 1).commit();
		ILocationAndTrackService s = Route.bind();
		List<Location> seen = new ArrayList<Location>(), path = new ArrayList<Location>();
		s.startLocationUpdates(null, events, seen::add);
		s.addPathLLToLocationUpdates(path::add);
		Route.send(Route.fix(0));
		assertEquals(500, seen.get(0).getAltitude(), 0.01);
		assertEquals(1, path.size());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Disabling the GPS provider reaches the service through the main looper and is reported
		// as gpsEnabled false.
		assertEquals(Boolean.FALSE, events.gpsEnabled);

		// a recording paused longer than the timeout is reported, GPS stays on
		s.startRecording(1, null, false, false);
		s.pauseRecording();
		idle(61);
		assertEquals(1, events.gpsTimeouts);
		// Location updates stay registered while a recording exists.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// with nothing running GPS goes off, then it is reported
		s.stopRecording(null);
		idle(61);
		assertEquals(2, events.gpsTimeouts);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		s.removePathLLFromLocationUpdates();
	}

	@Test
	public void gpsWarningSoundsOnceWhenTheAccuracyTurnsWorseThanTheSettingWhileTracking() {
		List<ShadowMediaPlayer> alarms = new ArrayList<ShadowMediaPlayer>();
		// Captures every MediaPlayer the service creates, so the size of alarms counts the warning
		// tones.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> alarms.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0)); // the tone, 0.4 s
		ILocationAndTrackService s = Route.bind();
		s.startLocationUpdates(statsListener, null, null);
		int[] accuracies = { 80, 5, 40, 80, 80, 5, 80 }; // the default warns above 50 m, tracking from the second fix on
		for (int i = 0; i < accuracies.length; i++) {
			Location l = Route.fix(i);
			l.setAccuracy(accuracies[i]);
			Route.send(l);
			if (i == 0)
				s.startRecording(1, null, false, false);
		}
		// Trace: the 80 m of fix 0 comes before recording starts, so no tone. 5 is good and 40 is
		// under 50. The first 80 warns, the next 80 is still bad so no second tone, 5 recovers,
		// and the last 80 warns again: two tones in all.
		assertEquals(2, alarms.size());
		assertEquals(R.raw.alarm, alarms.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, alarms.get(1).getState());

		shared.edit().putInt(Constants.CONFIG_GPSWARNING, 100).commit(); // set in the settings
		s.alertConfigChanged();
		for (int a : new int[] { 5, 80 }) {
			Location l = Route.fix(8);
			l.setAccuracy(a);
			Route.send(l);
		}
		// With the limit at 100 m, going from 5 to 80 m stays inside it, so no third tone sounds.
		assertEquals(2, alarms.size());
		s.stopRecording(null);
	}

	@Test
	public void navigatesAlongTheTourAndReportsLeavingItAndTheFinishOnce() {
		ILocationAndTrackService s = Route.bind();
		List<GeoPoint> targets = new ArrayList<GeoPoint>(), driven = new ArrayList<GeoPoint>();
		s.startLocationUpdates(null, events, null);
		s.startNavigating(new NavTour(7, 1000, true, null), false);
		s.setNavigatingTrackListener(driven::add);
		s.setNavigationPoints(Route.points());
		s.setNavigationListener(targets::add, null);
		assertTrue(s.isNavigating());

		Route.send(Route.fix(-6)); // 300 m before the start
		// The four nav values are the distance off the tour, the length left, the length done and
		// the climb left. At 300 m before the start nothing is done yet, and the first target is
		// the start at latitude 47.
		assertArrayEquals(new double[] { 300, 1000, 0, 100 }, events.nav, 1.5);
		assertEquals(47.0, targets.get(0).getLatitude(), 1e-6);
		Route.send(Route.fix(0));
		Route.send(Route.fix(5));
		// At fix 5, 250 of the 1000 m are done, and so a quarter of the 100 m climb, leaving 75.
		assertArrayEquals(new double[] { 0, 750, 250, 75 }, events.nav, 1.5);
		assertEquals(47.0 + 6 * Route.STEP_DEG, targets.get(2).getLatitude(), 1e-6); // next track point
		// The second argument moves the fix 200 m off the tour, which events.nav[0] reports.
		Route.send(Route.fix(8, 200, 587));
		assertEquals(200, events.nav[0], 1.5);
		Route.send(Route.fix(20));
		// Fix 20 is sent twice: the first reaches the finish, the second is past it, and each
		// status is reported once.
		Route.send(Route.fix(20));
		assertEquals(Arrays.asList(Constants.NAV_STATUS_BEFORE_START, Constants.NAV_STATUS_AT_START, Constants.NAV_STATUS_AT_TRACK,
				Constants.NAV_STATUS_OUTSIDE_TRACK, Constants.NAV_STATUS_AT_FINISH, Constants.NAV_STATUS_AFTER_FINISH), events.navStatuses);
		// One driven point per fix sent while navigating, six so far. After stopNavigating a
		// further fix adds none.
		assertEquals(6, driven.size());

		s.stopNavigating();
		assertFalse(s.isNavigating());
		Route.send(Route.fix(20));
		assertEquals(6, driven.size());
	}

	@Test
	public void navigationTolerancesDirectionAndPointTarget() {
		ILocationAndTrackService s = Route.bind();
		s.startLocationUpdates(null, events, null);
		s.startNavigating(new NavTour(7, 1000, true, null), true); // from the top down
		s.setNavigationPoints(Route.points());
		Route.send(Route.fix(20, 160, 647));
		assertEquals(Constants.NAV_STATUS_BEFORE_START, events.lastNavStatus()); // start tolerance 150 m
		Route.send(Route.fix(20, 140, 647));
		assertEquals(Constants.NAV_STATUS_AT_START, events.lastNavStatus());
		Route.send(Route.fix(15, 90, 622));
		assertEquals(Constants.NAV_STATUS_AT_TRACK, events.lastNavStatus()); // on-track tolerance 100 m
		assertArrayEquals(new double[] { 90, 750, 250, 0 }, events.nav, 1.5); // passed in travel direction, no ascent left
		Route.send(Route.fix(14, 110, 617));
		assertEquals(Constants.NAV_STATUS_OUTSIDE_TRACK, events.lastNavStatus());
		Route.send(Route.fix(0.8));
		assertEquals(Constants.NAV_STATUS_AT_TRACK, events.lastNavStatus()); // 40 m to go: finish tolerance 30 m
		Route.send(Route.fix(0.4));
		assertEquals(Constants.NAV_STATUS_AT_FINISH, events.lastNavStatus());

		// more than 500 m from the start but on the track: the tour is joined there
		s.startNavigating(new NavTour(7, 1000, true, null), false);
		s.setNavigationPoints(Route.points());
		// At 50 m per step (1000 m over 20 steps), fix 12 is 600 m along the tour, which
		// events.nav[2] reports as done.
		Route.send(Route.fix(12));
		assertEquals(Constants.NAV_STATUS_AT_TRACK, events.lastNavStatus());
		assertEquals(600, events.nav[2], 1.5);

		s.setNavigationPoint(new TrackPoint(new GeoPoint(47.0 + 10 * Route.STEP_DEG, 11.0)));
		assertFalse(s.isNavigating()); // no tour to redraw
		Route.send(Route.fix(9));
		assertEquals(Constants.NAV_STATUS_POINT_NAV, events.lastNavStatus());
		// The target is at step 10, so fix 9 is one step, 50 m, short of it.
		assertEquals(50, events.nav[0], 1.5);
		Route.send(Route.fix(9.5));
		// Step 9.5 is 25 m from the target, inside the 30 m finish tolerance.
		assertEquals(Constants.NAV_STATUS_AT_FINISH, events.lastNavStatus());
	}

	@Test
	public void bikeComputerLapIsSavedToCycloDB() {
		ILocationAndTrackService s = Route.bind();
		// Keeps only climb, maximum incline and distance out of the eighteen listener values.
		double[] last = new double[18];
		s.setCycloStatsListener((alt, up, down, maxAlt, minAlt, incl, maxIncl, maxDecl, avgIncl, avgDecl,
				speed, maxSpeed, minSpeed, avgSpeed, dist, total, acc, netto) -> {
			last[0] = up;
			last[1] = maxIncl;
			last[2] = dist;
		});
		s.startCycloStats(1);
		assertTrue(s.isCycloActive());
		Route.drive(0, 20);
		assertEquals(1000, last[2], 2);
		assertTrue(last[1] > 0); // climbing all the way: max incline, not max decline (0)
		assertTrue(s.stopCycloStats());
		assertFalse(s.isCycloActive());
		// stopCycloStats stores the lap, so the last lap in CycloDB carries the distance, climb
		// and maximum incline last reported to the listener.
		FitnessData lap = new CycloDB(app).getLastLapFitnessData();
		assertEquals(1000, lap.length, 2);
		assertEquals(last[0], lap.elevationUp, 0.5);
		assertEquals(last[1], lap.upMax, 0.01);
	}

	@Test
	public void heartRateFromTheStrapWithStatusesAndZone() {
		ILocationAndTrackService s = Route.bind();
		// The strap is made reachable at this address before monitoring starts.
		ChestStrap strap = ChestStrap.putInRange("00:11:22:33:44:55");
		assertTrue(s.startHeartRateMonitoring(Constants.HRM_BLUETOOTH, "00:11:22:33:44:55", events));
		// The connection completes on the main looper, after which searching and then connected
		// have been reported.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(Constants.HRM_STATUS_SEARCHING, Constants.HRM_STATUS_CONNECTED), events.hrmStatuses);
		assertTrue(s.isHRMRunning());
		strap.beat(120);
		strap.beat(150);
		strap.beat(90);
		// From the beats 120, 150 and 90: current 90, average (120 + 150 + 90) / 3 = 120, minimum
		// 90, maximum 150.
		assertArrayEquals(new int[] { 90, 120, 90, 150 }, events.hr);

		shared.edit().putInt(Constants.HRM_MAXHEARTRATE, 200).commit();
		ImageView heart = new ImageView(app), button = new ImageView(app);
		new HeartRateZone().calculateAndDisplayHRZ(150, heart, button); // 75 %: moderate
		assertEquals(R.drawable.ic_antplus_active_green, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_hrm_green, shadowOf(heart.getDrawable()).getCreatedFromResId());

		s.stopHeartRateMonitoring();
		assertFalse(s.isHRMRunning());
		strap.beat(100);
		// A beat after stopping leaves the last reading at 90.
		assertEquals(90, events.hr[0]);
		// no ANT+ radio here, and no strap answers at another address
		s.startHeartRateMonitoring(Constants.HRM_ANTPLUS, null, events);
		shadowOf(Looper.getMainLooper()).idle();
		// Each failed start adds two statuses after the first two, so the failures sit at indexes
		// 3 and 5.
		assertEquals(Constants.HRM_STATUS_FAILED, (int) events.hrmStatuses.get(3));
		s.startHeartRateMonitoring(Constants.HRM_BLUETOOTH, "66:77:88:99:AA:BB", events);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Constants.HRM_STATUS_FAILED, (int) events.hrmStatuses.get(5));
		assertFalse(s.isHRMRunning());
	}

	@Test
	public void barometerCalibratesFromGpsThenGivesTheAltitude() {
		// Barometer use is switched on before bind.
		shared.edit().putBoolean(Constants.CONFIG_BAROMETER, true).commit();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		shadowOf(sm).addSensor(pressure);
		ILocationAndTrackService s = Route.bind();
		UpmoveApiGateway.getInstance().setAutomaticBarometerCalibrationNeeded(true);
		assertNull(s.getCurrentBarometerData());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[] { 1000f }).build());
		s.startLocationUpdates(statsListener, null, null);
		Route.send(Route.fix(0));
		// The first pressure of 1000 hPa is paired with the first fix's 500 m as the calibration
		// reference.
		assertEquals(1000f, shared.getFloat(Constants.BAROMETER_REFERENCE_PRESSURE, 0), 0);
		assertEquals(500f, shared.getFloat(Constants.BAROMETER_REFERENCE_ALTITUDE, 0), 0);

		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[] { 990f }).build());
		Route.send(Route.fix(1, 0, 3000)); // the GPS altitude no longer counts
		// The altitude now follows the pressure change from the reference: 500 plus the
		// standard-atmosphere height at 990 hPa minus that at 1000 hPa, about 84 m more, gives
		// about 584.
		double expected = 500 + SensorManager.getAltitude(1013.25f, 990f) - SensorManager.getAltitude(1013.25f, 1000f);
		assertEquals(584, expected, 1);
		assertEquals(expected, stats[1], 0.1);
		PressureReferencePoint p = s.getCurrentBarometerData();
		assertEquals(990, p.getPressure(), 0.01);
		assertEquals(expected, p.getHeight(), 0.1);
	}
}
