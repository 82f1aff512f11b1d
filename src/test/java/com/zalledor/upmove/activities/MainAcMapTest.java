/*
 * Exercises the map screen (MainAc) end to end under Robolectric, with the TestServer rule
 * answering the app's API and tile requests. Every test first calls start, which logs a user in,
 * launches the app through AppHost and idles the main looper past the splash screen. The test then
 * feeds GPS fixes, sensor events, clicks, swipes and dialog buttons, and checks views, dialogs,
 * toasts, notifications, wake locks and the tile URLs the server recorded. The helpers share
 * controller, main and the fix clock in time, so start must run before any helper that reads main.
 * Purchases set through IInAppBillingService are cleared after each test.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.TestServer.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.vending.billing.IInAppBillingService;
import com.zalledor.upmove.AppHost;
import com.zalledor.upmove.R;
import com.zalledor.upmove.billing.IabHelper;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.dialog.DownloadMapDialog;
import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.overlay.MyUpmoveLocationOverlay;
import com.zalledor.upmove.overlay.NavlineOverlay;
import com.zalledor.upmove.overlay.UpmovePathOverlay;
import com.zalledor.upmove.overlay.UpmoveScaleBarOverlay;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.io.File;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import standin.server.TestServer;

/** The map screen's own jobs, driven from the launcher against the stand-in server. */
@RunWith(TestServer.Runner.class)
public class MainAcMapTest {
	/**
	 * Each test gets its own TestServer; stand.server records API call paths in calls and tile
	 * URLs in tiles, and its tileStatus sets the HTTP code returned for tiles.
	 */
	@Rule public TestServer stand = new TestServer();

	/**
	 * LITE gets the winter map and map download only through a purchase set before start; UPMOVER
	 * opens the download dialog without one.
	 */
	private static final String UPMOVER = "bergfex@upmove.example", LITE = "gipfel@upmove.example";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A singleton, so login state and the purchase flags polled below live beyond a single
	 * activity instance.
	 */
	private final UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
	private ActivityController<Activity> controller;
	private MainAc main;
	/**
	 * Fix clock in milliseconds, advanced 6000 per fix, so consecutive fixes are always 6 s apart
	 * and strictly increasing.
	 */
	private long time = 1_000_000_000L;

	@After
	public void tearDown() {
		// Purchases are static test state; without this reset a purchase set in one test would
		// still be there when the next one starts.
		IInAppBillingService.clearPurchases();
	}

	/**
	 * The same preferences file the app reads, so values committed before start are in place when
	 * the activity is created.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The app from its launcher with the user logged in, past the splash screen. */
	private void start(String user) throws Exception {
		// The password is the part of the user name before '@', so "x@y" logs in with "x".
		String password = user.substring(0, user.indexOf('@'));
		SettingsHelper.setUsername(app, user);
		SettingsHelper.setPassword(app, password);
		// The gateway holds the login before launch, so the requests made at startup already go
		// out as this user.
		gw.changeUserLogin(app, user, password);
		// Launches from the launcher entry point; the returned controller is kept so lifecycle
		// tests can pause, stop and restart this same activity.
		controller = AppHost.launch();
		main = (MainAc) controller.get();
		// Runs the work posted during creation first, so the services it started exist before
		// runStartedServices runs them.
		idle(0);
		AppHost.runStartedServices();
		idle(3); // the splash screen
		// Blocks until the server has seen the categories request; startRecording depends on that
		// list being loaded.
		await(() -> stand.server.calls.stream().anyMatch(c -> c.endsWith("GetCategories")));
	}

	private static void idle(int seconds) {
		// Moves the main looper's fake clock forward and runs every task due in that window;
		// idle(0) runs only what is due now, while longer idles trigger the app's timeouts, such
		// as the 60 s GPS timeout and the 10 s menu auto-hide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A GPS fix through the location manager, as the device sends it. */
	private void fix(double lat, double altitude, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		// Longitude stays fixed at 11.2 and accuracy at 5, which the header shows as "5 m".
		l.setLongitude(11.2);
		l.setAltitude(altitude);
		l.setAccuracy(5);
		l.setSpeed(speed);
		time += 6000;
		l.setTime(time);
		// Elapsed realtime is the same clock in nanoseconds: the first fix has time 1_000_006_000
		// ms and 1_000_006_000_000_000 ns.
		l.setElapsedRealtimeNanos(time * 1_000_000L);
		// Delivers the fix to the listeners the app registered with the location manager; the idle
		// then runs the main-thread work it causes.
		shadowOf(locations()).simulateLocation(l);
		idle(0);
	}

	private LocationManager locations() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return main.findViewById(id).getVisibility();
	}

	private int image(int id) {
		// Gives the resource id the image's drawable was built from, so tests compare icons by
		// R.drawable id rather than by pixels.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		idle(0);
	}

	private MapView map() {
		return (MapView) main.findViewById(R.id.mapview);
	}

	private static Bitmap draw(View v, int width, int height) {
		// Exact measure specs and an explicit layout give the view a fixed size even if the window
		// has not laid it out; the map applies its rotation only while drawing, so orientation is
		// checked after this call.
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, width, height);
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static AlertDialog alert() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	private static void press(AlertDialog d, int button) {
		// The idle runs whatever the dialog's click listener posts before the test checks the
		// result.
		d.getButton(button).performClick();
		idle(0);
	}

	/** Starts a recording as the user does: start button, then the first category (MTB). */
	private void startRecording() {
		// The start button opens a dialog listing the categories; its ListView is found in the
		// dialog's view tree and row 0 is clicked.
		click(R.id.main_start_btn);
		ListView categories = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		categories.performItemClick(null, 0, 0);
		idle(0);
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Depth-first pre-order search: the view itself first, then each child in order; the first
		// match wins and null means no match anywhere.
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** A quick horizontal swipe over the view, right to left. */
	private static void swipeLeft(View v) {
		// Down at x=400, four moves 80 px apart every 10 ms (320, 240, 160, 80), up at x=60 after
		// 50 ms: 340 px leftward in 50 ms, fast enough to count as a fling.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 200, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 400 - 80 * i, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 60, 200, 0));
	}

	// ------------------------------------------------------------------ 1. map with own position

	@Test
	public void mapFollowsTheFixesTurnsWithTheCompassAndLoadsItsTilesFromTheTileServer() throws Exception {
		// The orientation sensor is registered before start so the activity finds it when it
		// subscribes to compass events.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(orientation);
		start(UPMOVER);
		// The map's progress overlay stays up until the first fix arrives, and the next line shows
		// that fix hides it.
		assertEquals(View.VISIBLE, visibility(R.id.main_map_progress_root));

		fix(47.1, 547, 8);
		assertEquals(View.GONE, visibility(R.id.main_map_progress_root));
		assertEquals(47.1, map().getMapCenter().getLatitude(), 1e-4);
		assertEquals(11.2, map().getMapCenter().getLongitude(), 1e-4);
		fix(47.2, 547, 8);
		assertEquals(47.2, map().getMapCenter().getLatitude(), 1e-4);

		// The first tap switches to the compass-following mode; an azimuth of 90 then turns the
		// map to -90, and the second tap brings back north-up at 0.
		click(R.id.map_orientation_text);
		assertEquals("Fahrt", text(R.id.map_orientation_text));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 90, 0, 0 }).build());
		draw(map(), 480, 480);
		assertEquals(-90f, map().getMapOrientation(), 0.01);
		click(R.id.map_orientation_text);
		assertEquals("Route", text(R.id.map_orientation_text));
		draw(map(), 480, 480);
		assertEquals(0f, map().getMapOrientation(), 0.01);

		assertTrue(map().getOverlays().stream().anyMatch(o -> o instanceof UpmoveScaleBarOverlay));
		// the map's own tile requests, unchanged, answered by the stand-in and kept in osmdroid's cache
		await(() -> stand.server.tiles.stream().anyMatch(t -> t.startsWith("http://e0.oastatic.com/map/Alpstein/15/")));
		// The cache file is written off the main thread after the download, so its existence is
		// awaited rather than asserted at once.
		File tile = cached(stand.server.tiles.stream().filter(t -> t.startsWith("http://e0.oastatic.com/map/Alpstein/15/")).findFirst().get());
		await(tile::exists);
	}

	/**
	 * Native graphics draw real tile pixels, which AppHost.share needs to measure how much of the
	 * map has a tile's color.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void providerButtonCyclesTheSourcesWithoutTheUnpaidWinterMapDrawsTheirTilesAndRemembersTheChoice() throws Exception {
		start(LITE);
		assertEquals("Wanderkarte", text(R.id.map_provider_text));
		assertEquals("outdooractive.com", text(R.id.map_provider_copyright_text));
		String[][] cycle = { { "CycleMap", "OpenCycleMap.org", "http://a.tile.opencyclemap.org/cycle/15/0/0.png" },
				{ "Google Maps", "\u00a9 2012 Google", "http://mt0.google.com/vt/lyrs=m&x=0" },
				{ "Google Satellite", "\u00a9 2012 Google", "http://mt0.google.com/vt/lyrs=s&x=0" },
				{ "Wanderkarte", "outdooractive.com", "http://e0.oastatic.com/map/Alpstein/15/0/0.png" } };
		for (String[] step : cycle) {
			click(R.id.map_provider_btn);
			assertEquals(step[0], text(R.id.map_provider_text));
			assertEquals(step[1], text(R.id.map_provider_copyright_text));
			// Waits until more than 80% of the map's pixels have that map's tile color, which
			// shows the tiles really come from the new source.
			await(() -> AppHost.share(main, map(), StandInServer.tileColor(step[2])) > 0.8); // the stand-in's tiles of that map
		}
		click(R.id.map_provider_btn);
		assertEquals("CycleMap", text(R.id.map_provider_text));

		// A fresh activity reads the saved provider, so the last choice, CycleMap, is still
		// selected.
		main = (MainAc) AppHost.launch().get();
		assertEquals("CycleMap", text(R.id.map_provider_text));
	}

	@Test
	public void purchasedWinterMapComesWithItsDescentOverlay() throws Exception {
		// Set before start so the app restores the purchase from the billing service during
		// startup.
		IInAppBillingService.setPurchase(IabHelper.ITEM_TYPE_INAPP, "upmove.billing.wintermap");
		start(LITE);
		await(gw::isWinterMapEnabled); // restored from the billing service
		click(R.id.map_provider_btn);
		assertEquals("Winterkarte", text(R.id.map_provider_text));
		// Comparing the exact class counts only plain TilesOverlay instances and not subclasses;
		// the winter map adds exactly one, and leaving it removes it.
		assertEquals(1, map().getOverlays().stream().filter(o -> o.getClass() == TilesOverlay.class).count());
		click(R.id.map_provider_btn);
		assertEquals("CycleMap", text(R.id.map_provider_text));
		assertEquals(0, map().getOverlays().stream().filter(o -> o.getClass() == TilesOverlay.class).count());
	}

	@Test
	public void fullScreenShowsTheMapAloneAndSwipeLockStopsPaging() throws Exception {
		start(UPMOVER);
		ViewFlipper pages = (ViewFlipper) main.findViewById(R.id.main_viewflipper);
		// Full screen hides the stats, buttons, compass and swipe toggle and shows the download
		// button; the maximize button switches to the minimize icon.
		click(R.id.map_maximize_btn);
		for (int id : new int[] { R.id.main_speed_current_root, R.id.main_distance_root, R.id.main_altitude_current_root, R.id.main_btn_container,
				R.id.main_compass, R.id.map_swipe_btn })
			assertEquals(View.GONE, visibility(id));
		assertEquals(View.VISIBLE, visibility(R.id.map_download_btn));
		assertEquals(R.drawable.ic_minimize, image(R.id.map_maximize_btn));
		// The info button adds one row of stats on the first tap and the compass on the second;
		// leaving full screen hides both again.
		click(R.id.map_info_btn); // one row of stats, then the compass too
		assertEquals(View.VISIBLE, visibility(R.id.main_fsmap_stats1_root));
		click(R.id.map_info_btn);
		assertEquals(View.VISIBLE, visibility(R.id.main_fscompass));
		click(R.id.map_maximize_btn);
		assertEquals(View.VISIBLE, visibility(R.id.main_btn_container));
		assertEquals(View.GONE, visibility(R.id.main_fsmap_stats1_root));
		assertEquals(View.GONE, visibility(R.id.map_download_btn));

		// With swipe locked, a swipe over the map's touch layer leaves the pager on child 2, the
		// map page; unlocked, the same swipe moves it to child 3.
		click(R.id.map_swipe_btn);
		assertEquals(R.drawable.ic_swipe_off, image(R.id.map_swipe_btn));
		swipeLeft(main.findViewById(R.id.mapview_touchoverlay));
		assertEquals(2, pages.getDisplayedChild());
		click(R.id.map_swipe_btn);
		assertEquals(R.drawable.ic_swipe, image(R.id.map_swipe_btn));
		swipeLeft(main.findViewById(R.id.mapview_touchoverlay));
		assertEquals(3, pages.getDisplayedChild()); // the road conditions, without the map's buttons
		assertEquals(View.GONE, visibility(R.id.map_provider_btn));
	}

	// ------------------------------------------------------------------ 2. live statistics

	@Test
	public void statFieldsShowTheFixesAndCycleOnTap() throws Exception {
		start(UPMOVER);
		// Speeds are in m/s and shown in km/h: the second fix at 5 m/s shows "18", and the earlier
		// 8 m/s gives the maximum "28.8".
		fix(47.1, 547, 8);
		fix(47.1, 557, 5);
		assertEquals("18", text(R.id.main_speed_current));
		// The second fix at altitude 557 shows "510"; the other tests show 547 as "500" and 600 as
		// "553".
		assertEquals("510", text(R.id.main_altitude_current));
		assertEquals("5 m", text(R.id.main_header_accuracy));
		assertEquals("0", text(R.id.main_distance));
		click(R.id.main_speed_current_root);
		assertEquals(R.drawable.stats_avg, image(R.id.main_speed_img));
		assertEquals("0", text(R.id.main_speed_current)); // averaged while recording only
		click(R.id.main_speed_current_root);
		assertEquals(R.drawable.txt_max, image(R.id.main_speed_img));
		assertEquals("28.8", text(R.id.main_speed_current));
		click(R.id.main_speed_current_root);
		assertEquals("18", text(R.id.main_speed_current));
		// Each tap on the altitude field moves to the next title: down, rest, then up again.
		int[] titles = { R.drawable.stats_down, R.drawable.txt_rest, R.drawable.stats_up };
		for (int t : titles) {
			click(R.id.main_altitude_updown_root);
			assertEquals(t, image(R.id.main_altitude_updown_title));
		}
		// Outside navigation this field has no tour or remaining-distance mode, so its image stays
		// empty after the tap.
		click(R.id.main_distance_root); // tour and remaining distance only while navigating
		assertNull(((ImageView) main.findViewById(R.id.main_distance_img)).getDrawable());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recordingShowsDistanceAscentAndTheAltitudeChart() throws Exception {
		start(UPMOVER);
		startRecording();
		for (int i = 0; i <= 20; i++)
			fix(47.0 + i * 50 / 111195.0, 547 + 5 * i, 8);
		assertEquals("1", text(R.id.main_distance));
		int up = Integer.parseInt(text(R.id.main_altitude_updown));
		// The range allows for the app counting less than the full 100 m of climb.
		assertTrue("ascent " + up, up > 50 && up <= 100);
		click(R.id.main_altitude_updown_root);
		assertEquals("0", text(R.id.main_altitude_updown));

		// the chart's altitude axis spans the recorded altitudes, so the climb shows as points
		ViewGroup charts = (ViewGroup) main.findViewById(R.id.main_altitude_chart1);
		Bitmap chart = draw(charts.getChildAt(0), 400, 300);
		// Counts pure blue pixels, ignoring alpha; more than 20 means points were drawn inside the
		// chart's altitude range.
		int blue = 0;
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				if ((chart.getPixel(x, y) & 0xffffff) == 0x0000ff)
					blue++;
		assertTrue("chart points " + blue, blue > 20);
	}

	// ------------------------------------------------------------------ 6. download a map area

	/** Full screen, then the download button, confirming the download while map download is off. */
	private DownloadMapDialog openDownloadDialog() {
		// Goes to full screen first, because the download button only shows there; with map
		// download off an alert asks for confirmation before the dialog opens.
		click(R.id.map_maximize_btn);
		click(R.id.map_download_btn);
		assertEquals("Kartendownload deaktiviert", title(alert()));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		return (DownloadMapDialog) ShadowDialog.getLatestDialog();
	}

	/** Starts with an empty cache of the hiking map and map download off, so the map itself fetches no more tiles. */
	private void startForDownload(String user) throws Exception {
		// Starts with no cached hiking map tiles, so every tile the download fetches is new and
		// the cache checks below only find files the download wrote.
		deleteTree(new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, "Wanderkarte"));
		// With this preference off the map fetches no tiles of its own, so the server's tile list
		// after a given index holds only download requests.
		prefs().edit().putBoolean("com.brisalor.download", false).commit();
		start(user);
	}

	/** Where osmdroid's cache keeps a hiking map tile fetched from the URL. */
	private static File cached(String url) {
		// "/Alpstein/" has 10 characters, so offset 9 keeps its last slash: a URL ending in
		// /Alpstein/15/0/0.png maps to Wanderkarte/15/0/0.png.tile under the cache base.
		return new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, "Wanderkarte" + url.substring(url.indexOf("/Alpstein/") + 9) + ".tile");
	}

	private static void deleteTree(File f) {
		// Post-order: children are removed before their directory; listFiles returns null for
		// plain files and missing paths, which ends the recursion.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	private List<String> tilesFrom(int index) {
		List<String> all = stand.server.tiles;
		// The server thread appends to this list, so the tail is copied under the list's lock; the
		// copy does not change with later requests.
		synchronized (all) {
			return new java.util.ArrayList<>(all.subList(index, all.size()));
		}
	}

	@Test
	public void purchasedMapAreaDownloadsIntoTheTileCache() throws Exception {
		IInAppBillingService.setPurchase(IabHelper.ITEM_TYPE_INAPP, "upmove.billing.wanderkarte");
		startForDownload(LITE);
		await(gw::isWanderkarteEnabled);
		assertEquals("Download OFF", text(R.id.map_download_text));
		DownloadMapDialog dialog = openDownloadDialog();
		Button download = (Button) dialog.findViewById(R.id.downloadmap_dl_btn);
		// The size estimate is filled in asynchronously, so the button text is awaited.
		await(() -> download.getText().toString().startsWith("Download (ca."));
		String estimate = download.getText().toString();

		dialog.findViewById(R.id.downloadmap_zoomlvls_btn).performClick();
		idle(0);
		AlertDialog levels = alert();
		assertArrayEquals(new CharSequence[] { "Zoomlevel 15", "Zoomlevel 16", "Zoomlevel 17(tiefster Zoomlevel)" }, shadowOf(levels).getItems());
		// Unchecks zoom level 16; afterwards every fetched tile is at level 15, and the estimate
		// changes to match.
		shadowOf(levels).clickOnItem(1); // 16 off: 15 stays
		levels.dismiss();
		await(() -> !download.getText().toString().equals(estimate));

		int before = stand.server.tiles.size();
		download.performClick();
		assertEquals("Download wird im Hintergrund ausgeführt.", String.valueOf(shadowOf(alert()).getMessage()));
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Deine Kartenausschnitte wurden erfolgreich heruntergeladen"));
		List<String> fetched = tilesFrom(before);
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		// The estimate after the download equals 0.02 MB times the number of fetched tiles,
		// formatted for the default locale with at most two decimals: 12 tiles give "0.24".
		assertEquals("Download (ca. " + nf.format(fetched.size() * 0.02) + " mb)", download.getText().toString());
		for (String t : fetched) {
			assertTrue(t, t.startsWith("http://e0.oastatic.com/map/Alpstein/15/"));
			assertTrue(t, cached(t).exists());
		}
		// The progress notification is removed once the download finishes.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void tappingTheDownloadNotificationPausesResumesAndCancels() throws Exception {
		startForDownload(UPMOVER);
		DownloadMapDialog dialog = openDownloadDialog();
		Button download = (Button) dialog.findViewById(R.id.downloadmap_dl_btn);
		await(() -> download.getText().toString().startsWith("Download (ca."));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int before = stand.server.tiles.size();
		Notification n;
		// Holding the server's monitor keeps the first tile request waiting at the server, so the
		// notification can be tapped and the dialog opened before any tile completes.
		synchronized (stand.server) { // the first tile waits at the server
			download.performClick();
			idle(0);
			n = shadowOf(notifications).getAllNotifications().get(0);
			assertEquals("Kartendownload", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
			n.contentIntent.send();
			idle(0);
			assertEquals("Download abbrechen?", title(alert()));
		}
		AlertDialog choice = alert();
		// Once the monitor is released exactly one tile goes through; 1.5 s of real time with no
		// second request shows the download paused while the dialog was open.
		await(() -> stand.server.tiles.size() == before + 1);
		Thread.sleep(1500);
		idle(0);
		assertEquals("paused", before + 1, stand.server.tiles.size());
		String progress = String.valueOf(shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
		assertTrue(progress, progress.startsWith("Karte wird heruntergeladen... 0 / "));
		// The progress text ends in the total tile count ("0 / N"), taken as the last word.
		int count = Integer.parseInt(progress.substring(progress.lastIndexOf(' ') + 1));

		shadowOf(choice).clickOnItem(0); // Fortsetzen
		// Busy-waits on real time for up to 20 s, because the resumed download runs on its own
		// thread and not on the looper.
		for (long end = System.currentTimeMillis() + 20000; stand.server.tiles.size() < before + 2;)
			assertTrue("resumed", System.currentTimeMillis() < end);
		// Holding the server again keeps the download from finishing before the cancel choice is
		// made.
		synchronized (stand.server) {
			n.contentIntent.send();
			idle(0);
			shadowOf(alert()).clickOnItem(1); // Abbrechen
		}
		await(() -> "Der Kartendownload wurde abgebrochen.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// Fewer tiles than the total were requested, so the cancel stopped the download part way
		// through, and its notification is gone.
		assertTrue(stand.server.tiles.size() - before < count);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void tilesTheServerRefusesAreNotCachedAndComeWithTheNextDownload() throws Exception {
		startForDownload(UPMOVER);
		// Every tile answered 404 must be left out of the cache.
		stand.server.tileStatus = 404;
		int before = stand.server.tiles.size();
		openDownloadDialog().findViewById(R.id.downloadmap_dl_btn).performClick();
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Deine Kartenausschnitte"));
		List<String> refused = tilesFrom(before);
		assertFalse(refused.isEmpty());
		for (String url : refused)
			assertFalse(url, cached(url).exists());

		stand.server.tileStatus = 200;
		ShadowToast.reset();
		before = stand.server.tiles.size();
		// Leaves full screen, since openDownloadDialog enters it again.
		click(R.id.map_maximize_btn);
		openDownloadDialog().findViewById(R.id.downloadmap_dl_btn).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// The second download asks for exactly the refused tiles, in the same order and no others.
		assertEquals(refused, tilesFrom(before));
	}

	@Test
	public void downloadIsRefusedWithoutPurchaseAndWhileRecording() throws Exception {
		start(LITE);
		click(R.id.map_maximize_btn);
		click(R.id.map_download_btn);
		// Without a purchase LITE gets the purchase failure message, and the download dialog never
		// opens.
		await(() -> "Einkauf wurde nicht abgeschlossen.".equals(String.valueOf(shadowOf(alert()).getMessage())));
		assertFalse(ShadowDialog.getLatestDialog() instanceof DownloadMapDialog);

		// Full screen is left before recording, because the start button is hidden in full screen.
		click(R.id.map_maximize_btn);
		startRecording();
		click(R.id.map_maximize_btn);
		click(R.id.map_download_btn);
		assertEquals("Nicht verf\u00fcgbar!", title(alert()));
	}

	// ------------------------------------------------------------------ 8. GPS on/off and its dialogs

	@Test
	public void gpsButtonStopsAndRestartsTheFixesAndPausesTheRecording() throws Exception {
		start(UPMOVER);
		fix(47.1, 547, 8);
		// With GPS off, later fixes are ignored: altitude stays at "500" until GPS is back on and
		// the next fix shows "553".
		click(R.id.main_gps_btn);
		assertEquals(R.drawable.ic_gps_off, image(R.id.main_gps_btn));
		fix(47.1, 600, 3);
		assertEquals("500", text(R.id.main_altitude_current));
		click(R.id.main_gps_btn);
		assertEquals(R.drawable.ic_gps_on, image(R.id.main_gps_btn));
		fix(47.1, 600, 3);
		assertEquals("553", text(R.id.main_altitude_current));

		click(R.id.main_gps_btn);
		// Starting a recording turns GPS on again; switching GPS off during a recording pauses it,
		// as both the pause and start icons show.
		startRecording(); // start switches GPS back on
		assertEquals(R.drawable.ic_gps_on, image(R.id.main_gps_btn));
		assertEquals(R.drawable.ic_start_active, image(R.id.main_start_btn));
		click(R.id.main_gps_btn);
		assertEquals(R.drawable.ic_pause_active, image(R.id.main_pause_btn));
		assertEquals(R.drawable.ic_start_active_pause, image(R.id.main_start_btn));
	}

	@Test
	public void gpsTimeoutSwitchesGpsOffOrAsksWhileARecordingIsPaused() throws Exception {
		// With the GPS timeout preference set to 1, sixty seconds without input switch GPS off and
		// show an alert.
		prefs().edit().putInt(Constants.CONFIG_GPSTIMEOUT, 1).commit();
		start(UPMOVER);
		idle(60);
		assertEquals("GPS wurde automatisch ausgeschalten.", String.valueOf(shadowOf(alert()).getMessage()));
		// The negative button switches GPS back on, and the next fix is shown at once.
		press(alert(), AlertDialog.BUTTON_NEGATIVE); // Einschalten
		assertEquals(R.drawable.ic_gps_on, image(R.id.main_gps_btn));
		fix(47.1, 547, 8);
		assertEquals("500", text(R.id.main_altitude_current));

		startRecording();
		click(R.id.main_pause_btn);
		// While a recording is paused the timeout asks before switching GPS off; confirming leaves
		// the recording paused.
		idle(61);
		assertEquals("GPS ausschalten?", title(alert()));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(R.drawable.ic_gps_off, image(R.id.main_gps_btn));
		assertEquals(R.drawable.ic_pause_active, image(R.id.main_pause_btn));
	}

	@Test
	public void startWithGpsOffAsksToOpenTheLocationSettings() throws Exception {
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start(UPMOVER);
		assertEquals("GPS deaktiviert", title(alert()));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		// The positive button opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Clears the recorded dialogs, so the next check can only pass if a new dialog appears
		// when GPS is switched off while the map is running.
		ShadowDialog.reset();
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false); // switched off while the map runs
		idle(0);
		assertEquals("GPS deaktiviert", title(alert()));
	}

	// ------------------------------------------------------------------ 12. menu, exit, screen on

	@Test
	public void menuPanelOpensTheOtherScreensAndHidesItself() throws Exception {
		start(UPMOVER);
		click(R.id.main_menubutton);
		assertEquals(View.VISIBLE, visibility(R.id.menu_ref));
		int[] buttons = { R.id.menu_tour, R.id.menu_community, R.id.menu_upgrade, R.id.menu_more };
		Class<?>[] screens = { TourAc.class, com.zalledor.upmove.activities.community.CommunityAc.class, UpgradeAc.class, MoreAc.class };
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			// Each menu entry starts its own screen; getNextStartedActivity takes the intent from
			// the queue, so each loop checks only its own start.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The map is already the current screen, so this entry starts nothing, and the panel hides
		// itself within 10 s.
		click(R.id.menu_gps); // the map is on screen already
		assertNull(shadowOf(main).getNextStartedActivity());
		idle(10);
		assertEquals(View.GONE, visibility(R.id.menu_ref));

		// The menu key toggles the panel open and closed.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, visibility(R.id.menu_ref));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, visibility(R.id.menu_ref));
	}

	@Test
	public void backAsksBeforeClosingTheApp() throws Exception {
		start(UPMOVER);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("App schlie\u00dfen?", title(alert()));
		// The negative button keeps the app open, and the positive button finishes the activity.
		press(alert(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void screenStaysOnUnlessEnergySavingIsOn() throws Exception {
		start(UPMOVER);
		controller.pause().stop().restart().start().resume().pause().stop(); // back and gone again within 500 ms
		idle(1);
		// Coming back and leaving again within 500 ms leaves no wake lock held while the app is in
		// the background.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld()); // no lock while in the background
		controller.restart().start().resume();
		idle(1);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// With energy saving on, the next pause and resume releases the wake lock.
		prefs().edit().putBoolean("com.brisalor.saveenergy", true).commit();
		controller.pause().resume();
		idle(1);
		assertFalse(lock.isHeld());
	}

	private GeoPoint at(int x, int y) {
		// Turns a screen pixel into map coordinates through the map's current projection, so
		// shapes can be placed at known pixels.
		return (GeoPoint) map().getProjection().fromPixels(x, y);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pathsKeepTheirPausesOpenAClearedNavLineIsGoneAndTheFirstFixRunsItsTask() throws Exception {
		start(UPMOVER);
		int w = map().getWidth(), h = map().getHeight(), x = w / 2, y = h / 2;
		// Points at three corners of a 120-px square around the centre; the segment from the first
		// to the second is drawn, and the breaks mean no segment is drawn to or after the third
		// point.
		UpmovePathOverlay path = new UpmovePathOverlay(0xff123456, main, 1, 4, false);
		NavlineOverlay nav = new NavlineOverlay(0xff654321, main, 1);
		map().getOverlays().add(path);
		map().getOverlays().add(nav);
		path.addPoint(at(x - 60, y - 60));
		path.addPoint(at(x + 60, y - 60));
		path.setInterrupted(); // paused after the second point
		path.addPoint(at(x + 60, y + 60));
		path.setInterrupted(); // and after the third
		nav.enable();
		nav.onTargetUpdate(at(x + 60, y + 60));
		// The nav line gets a target and then loses it through clearPath, so a later location
		// update must not draw it again.
		nav.clearPath();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(at(x, y).getLatitude());
		here.setLongitude(at(x, y).getLongitude());
		nav.onLocationUpdate(here);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// The map's scroll offset is undone just as its parent would, so map pixel (x, y) lands on
		// bitmap pixel (x, y).
		c.translate(-map().getScrollX(), -map().getScrollY()); // as the map's parent draws it
		map().draw(c);
		assertEquals(0x123456, b.getPixel(x, y - 60) & 0xffffff); // the way before the pause
		// (x+60, y) lies on the segment from the second to the third point, which must not be
		// drawn across the pause.
		assertNotEquals(0x123456, b.getPixel(x + 60, y) & 0xffffff); // no line across the pause
		int[] pixels = new int[w * h];
		b.getPixels(pixels, 0, w, 0, 0, w, h);
		assertTrue(Arrays.stream(pixels).noneMatch(p -> (p & 0xffffff) == 0x654321)); // no nav line without a target

		// The overlay is read from the activity's private field by reflection.
		MyUpmoveLocationOverlay me = (MyUpmoveLocationOverlay) TourDetailActivityTest.field(main, "m_myUpmoveLocationOverlay");
		CountDownLatch ran = new CountDownLatch(1);
		// false means no fix has come in yet, so the task is queued; the next fix must run it
		// within 5 s.
		assertFalse(me.runOnFirstFix(ran::countDown)); // queued until a fix arrives
		fix(47.1, 547, 8);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
