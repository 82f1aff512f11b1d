/*
 * Robolectric tests of the settings screen against a real LocationAndTrackService bound through
 * the shadow application. Before each test the service binder is registered and
 * LoadConfigurationTask runs to completion, so the altitude settings start out auto-chosen. The
 * tests then open ConfigAc, change spinners and toggles, leave it, and check shared preferences,
 * the gateway's AltitudeConfig and what the service does with the new values. The main looper is
 * advanced by hand, so timeouts and fixes happen on simulated time. sdCardLocation() writes a
 * private gateway field by reflection, and the @After hook sets it back to null.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.TestServer.await;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.zalledor.upmove.AltitudeConfig;
import com.zalledor.upmove.R;
import com.zalledor.upmove.asynctask.LoadConfigurationTask;
import com.zalledor.upmove.helper.ConnectionHelper;
import com.zalledor.upmove.listener.LocTracServiceListener;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.ILocationAndTrackService;
import com.zalledor.upmove.service.LocationAndTrackService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestServer;

@RunWith(TestServer.Runner.class)
public class ConfigAcTest {
	@Rule public TestServer stand = new TestServer();
	@Rule public TemporaryFolder sdCard = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
	private final SharedPreferences shared = gw.getShared();
	/**
	 * The binder itself, cast to the interface, so tests call the service in-process.
	 */
	private ILocationAndTrackService service;
	/**
	 * Counters bumped by listeners that the tests register with the service.
	 */
	private int gpsTimeouts, recorded;
	/**
	 * Fix time in ms; drive() adds 6000 before each fix, so the first fix is at 1,006,000.
	 */
	private long time = 1_000_000L;

	@Before
	public void bindServiceAndLoadAltitudeSettings() throws InterruptedException {
		IBinder binder = Robolectric.buildService(LocationAndTrackService.class).create().get().onBind(new Intent());
		service = (ILocationAndTrackService) binder;
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationAndTrackService.class), binder);
		// The tests read the altitude settings this task stores (auto-set, id 4), so it is awaited
		// until FINISHED before any test starts.
		LoadConfigurationTask task = new LoadConfigurationTask(app, true);
		task.execute();
		await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	@After
	public void noSdCard() throws Exception {
		sdCardLocation(null);
	}

	private void sdCardLocation(String path) throws Exception {
		// Reflection writes the gateway singleton's private field directly; its value stays there
		// until set again, hence the reset after each test.
		Field f = UpmoveApiGateway.class.getDeclaredField("m_sdCardLocation");
		f.setAccessible(true);
		f.set(gw, path);
	}

	private static ActivityController<ConfigAc> open() {
		return Robolectric.buildActivity(ConfigAc.class).setup();
	}

	private static void leave(ActivityController<ConfigAc> c) {
		// Runs pause, stop and destroy in order, as the system does on leaving; the checks after
		// leave() read what the screen handed on while leaving.
		c.pause().stop().destroy();
	}

	private static void idle() {
		// Advancing 100 ms lets work that a selection or click posted to the main looper, such as
		// the spinner's selection callback, run before the next check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void select(ConfigAc ac, int spinner, int position) {
		((Spinner) ac.findViewById(spinner)).setSelection(position);
		idle();
	}

	/** A fix 50 m north of the last one, 6 s later. */
	private void drive(int fixes) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < fixes; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			// 111195 m is one degree of latitude on a 6371 km sphere, so fix i lies i × 50 m north
			// of 47.0; longitude, altitude and accuracy stay fixed.
			l.setLatitude(47.0 + i * 50 / 111195.0);
			l.setLongitude(11.0);
			l.setAltitude(600);
			l.setAccuracy(5);
			time += 6000;
			l.setTime(time);
			// Elapsed-realtime nanos follow the fix time, so both clocks on the fix move 6 s per
			// fix.
			l.setElapsedRealtimeNanos(time * 1_000_000L);
			shadowOf(lm).simulateLocation(l);
			// idle() runs what the fix posted on the main looper without moving the clock.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void settingsAreStoredAndTheServiceWorksWithThem() {
		// Each default is the opposite of the expected value, so a missing key fails too; the same
		// pattern runs through the preference checks below.
		assertTrue(shared.getBoolean("upmove.altalgo.isautoset", false));
		assertEquals(4, shared.getInt("upmove.altalgo.id", 0));
		// looking only changes nothing: the altitude settings stay chosen by the device model
		leave(open());
		assertTrue(shared.getBoolean("upmove.altalgo.isautoset", false));

		// Starts location updates with a listener that only counts GPS timeouts, so the timeout
		// chosen below can be checked.
		service.startLocationUpdates(null, new LocTracServiceListener() {
			public void onGPSTimeout() { gpsTimeouts++; }
			public void onGPSStatusUpdate(boolean on) {}
			public void onNavigationStatusUpdate(int status) {}
			public void onNavigationDistanceUpdate(int toTrack, int toFinish, int passed, double remaining) {}
		}, null);
		ActivityController<ConfigAc> c = open();
		ConfigAc ac = c.get();
		// no pressure sensor here
		assertEquals(View.VISIBLE, ac.findViewById(R.id.config_barometer_disabled).getVisibility());
		assertEquals(View.GONE, ac.findViewById(R.id.config_barometer).getVisibility());
		assertEquals("10 m", ((Spinner) ac.findViewById(R.id.config_distance)).getSelectedItem());
		assertEquals("5 Sekunden", ((Spinner) ac.findViewById(R.id.config_time)).getSelectedItem());
		assertEquals("Aus", ((Spinner) ac.findViewById(R.id.config_timeout)).getSelectedItem());
		assertEquals("50 m", ((Spinner) ac.findViewById(R.id.config_gpswarningsignal)).getSelectedItem());
		// The file location spinner is disabled because sdCardLocation is null here;
		// dataMovesToTheSdCardAndBack sets it first.
		assertFalse(ac.findViewById(R.id.config_filelocation).isEnabled());

		// Positions map to the stored values checked after leaving: distance 2 to 20 m, time 3 to
		// 30000 ms, timeout 1 to 5 minutes, warning 2 to 100 m, and algorithm 0 to "Standard" with
		// id 1.
		select(ac, R.id.config_distance, 2);
		select(ac, R.id.config_time, 3);
		select(ac, R.id.config_timeout, 1);
		select(ac, R.id.config_gpswarningsignal, 2);
		select(ac, R.id.config_altitudealgorithm, 0);
		// One click each; after leaving, pause, banner and download read false and energy saving
		// reads true.
		for (int id : new int[] { R.id.config_pause, R.id.config_energy, R.id.config_banner, R.id.config_download })
			ac.findViewById(id).performClick();
		assertEquals("Standard", ((Spinner) ac.findViewById(R.id.config_altitudealgorithm)).getSelectedItem().toString());
		AltitudeConfig altitude = gw.getAltitudeConfig();
		// The gateway's AltitudeConfig takes the chosen algorithm's values at once, before the
		// screen is left.
		assertEquals(13, altitude.MAXELEVATIONVALUES);
		assertEquals(6.0f, altitude.TENDENCY_CHECK_VALUE, 0f);
		leave(c);

		assertEquals(20, shared.getInt("com.brisalor.configdistance", 0));
		assertEquals(30000, shared.getInt("com.brisalor.configintervall", 0));
		assertEquals(5, shared.getInt("com.brisalor.configgpstimeout", 0));
		assertEquals(100, shared.getInt("com.brisalor.configgpswarning", 0));
		assertFalse(shared.getBoolean("com.brisalor.configautomaticpause", true));
		assertTrue(shared.getBoolean("com.brisalor.saveenergy", false));
		assertFalse(shared.getBoolean("com.brisalor.banner", true));
		assertFalse(shared.getBoolean("com.brisalor.download", true));
		assertEquals(1, shared.getInt("upmove.altalgo.id", 0));
		assertFalse(shared.getBoolean("upmove.altalgo.isautoset", true));

		// the service was told: GPS goes off after 5 minutes unused...
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
		// The simulated clock has moved 299 s with no timeout; one more second reaches 300 s, the
		// 5 minutes chosen.
		assertEquals(0, gpsTimeouts);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, gpsTimeouts);
		// ...and a tour keeps a point at most every 30 s and 20 m: 2 of 10 fixes 6 s apart
		service.setRecordingTrackListener(p -> recorded++);
		service.startRecording(1, null, false, false);
		// All fixes are 50 m apart, above the 20 m step, so only the 30 s interval limits what is
		// kept: 10 fixes over 54 s.
		drive(10);
		assertEquals(2, recorded);
	}

	@Test
	public void barometerWithItsReferencePoint() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registering a pressure sensor makes ConfigAc offer the barometer toggle instead of the
		// disabled hint.
		Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		shadowOf(sm).addSensor(pressure);
		ActivityController<ConfigAc> c = open();
		ConfigAc ac = c.get();
		Spinner algorithm = ac.findViewById(R.id.config_altitudealgorithm);
		ToggleButton barometer = ac.findViewById(R.id.config_barometer);
		assertEquals(View.GONE, ac.findViewById(R.id.config_barometer_disabled).getVisibility());
		barometer.performClick();
		idle();
		// Choosing the barometer forces its algorithm and locks the spinner; its values, such as
		// MAXELEVATIONVALUES 5, apply at once.
		assertEquals("barometrisch", algorithm.getSelectedItem().toString());
		assertFalse(algorithm.isEnabled());
		assertEquals(5, gw.getAltitudeConfig().MAXELEVATIONVALUES);
		// the service measures pressure only once told on leaving
		ac.findViewById(R.id.config_barometer_referencepoint).performClick();
		// The service has no barometer data yet, so a toast answers and no reference dialog opens.
		assertEquals("Barometrische Höhenmessung noch nicht aktiv.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		leave(c);
		// Leaving started the pressure measurement, but until a sensor event arrives the service
		// still has no data.
		assertNull(service.getCurrentBarometerData());
		// One reading of 950 hPa, delivered to the listeners the service registered.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[] { 950f }).build());

		c = open();
		ac = c.get();
		algorithm = ac.findViewById(R.id.config_altitudealgorithm);
		assertTrue(((ToggleButton) ac.findViewById(R.id.config_barometer)).isChecked());
		ac.findViewById(R.id.config_barometer_referencepoint).performClick();
		Dialog reference = ShadowDialog.getLatestDialog();
		EditText altitude = reference.findViewById(R.id.reference_altitude);
		// The field is prefilled with the standard-atmosphere altitude for 950 hPa, truncated to
		// an int: about 540 m.
		assertEquals((int) SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, 950f), Integer.parseInt(altitude.getText().toString()));
		// 8500 m is refused with a toast and the dialog stays open; 1200 m is accepted and the
		// dialog closes.
		altitude.setText("8500");
		reference.findViewById(R.id.reference_btn).performClick();
		assertEquals("Bitte einen korrekten Höhenmeter Wert angeben.", ShadowToast.getTextOfLatestToast());
		assertTrue(reference.isShowing());
		altitude.setText("1200");
		reference.findViewById(R.id.reference_btn).performClick();
		assertFalse(reference.isShowing());
		leave(c);
		// The reference pair, 1200 m at 950 hPa, is stored under these keys, and the service's
		// current height is calibrated to 1200.
		assertEquals(1200f, shared.getFloat("com.brisalor.barometer.def.alitutde", 0), 0);
		assertEquals(950f, shared.getFloat("com.brisalor.barometer.def.pressure", 0), 0);
		assertEquals(1200, service.getCurrentBarometerData().getHeight(), 0.01);

		// switched off, the altitude settings chosen before come back
		c = open();
		ac = c.get();
		algorithm = ac.findViewById(R.id.config_altitudealgorithm);
		ac.findViewById(R.id.config_barometer).performClick();
		idle();
		// Robolectric reports the device model as "robolectric", so the auto-chosen setting from
		// the @Before load comes back, with MAXELEVATIONVALUES 9.
		assertEquals("robolectric", algorithm.getSelectedItem().toString());
		assertTrue(algorithm.isEnabled());
		assertEquals(9, gw.getAltitudeConfig().MAXELEVATIONVALUES);
		leave(c);
		// With the barometer off, the service again returns no barometer data.
		assertNull(service.getCurrentBarometerData());
	}

	@Test
	public void referencePointWithoutTheServiceSaysSo() {
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
		ActivityController<ConfigAc> c = open();
		// Calling onServiceDisconnected on the first bound connection makes ConfigAc treat the
		// service as gone.
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		c.get().findViewById(R.id.config_barometer_referencepoint).performClick();
		assertEquals("Barometrische Höhenmessung noch nicht aktiv.", ShadowToast.getTextOfLatestToast());
		leave(c);
	}

	@Test
	public void withoutMobileRadioAndWifiTheWifiSettingsOpen() {
		ActivityController<ConfigAc> c = open();
		// Only the mobile network info is removed; openWifiSettingsIfOffline then starts the Wi-Fi
		// settings action on the screen.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		ConnectionHelper.openWifiSettingsIfOffline(c.get());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
		leave(c);
	}

	@Test
	public void dataMovesToTheSdCardAndBack() throws Exception {
		// A set SD card location, here the JUnit temporary folder, enables the file location
		// spinner.
		sdCardLocation(sdCard.getRoot().getPath());
		File internal = new File(gw.getInternalDirectory(), "tours/tour.json");
		File external = new File(gw.getExternalDirectory(), "tours/tour.json");
		internal.getParentFile().mkdirs();
		Files.write(internal.toPath(), "{}".getBytes());
		ActivityController<ConfigAc> c = open();
		ConfigAc ac = c.get();
		assertTrue(ac.findViewById(R.id.config_filelocation).isEnabled());

		// Position 1 moves the data to external storage off the test thread, so the test polls
		// until the file has moved.
		select(ac, R.id.config_filelocation, 1);
		await(() -> external.exists() && !internal.exists());
		// The same key reads 1 after moving out and 0 after moving back; each default is again the
		// opposite of the expected value.
		assertEquals(1, shared.getInt("com.brisalor.barometer.datalocation", 0));
		assertTrue(gw.getCurrentBasePath().startsWith(sdCard.getRoot().getPath()));

		select(ac, R.id.config_filelocation, 0);
		await(() -> internal.exists() && !external.exists());
		assertEquals(0, shared.getInt("com.brisalor.barometer.datalocation", 1));
		// Back on internal storage, the base path is exactly the internal directory.
		assertEquals(gw.getInternalDirectory(), gw.getCurrentBasePath());
		leave(c);
	}
}
