/*
 * Exercises the map screen end to end under Robolectric. Each test launches the app through
 * AppHost with a stored login, then drives buttons, dialogs and simulated GPS fixes, and checks
 * icons, header texts, map overlays and what the test server received or stored. Fixes are given
 * in metres north and east of a fixed start and carry a shared clock that moves 6 s per fix, so
 * distances follow directly from the offsets. The click and press helpers idle the main looper
 * after each action, idle moves it on by whole seconds, and until polls while advancing it. gw,
 * app, login, upload, tour and save come from the static import of TourAcTest.
 */
package com.zalledor.upmove.activities;

import static com.zalledor.upmove.activities.TourAcTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.TestServer.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dsi.ant.AntInterface;
import com.google.android.gcm.GCMRegistrar;
import com.zalledor.upmove.AppHost;
import com.zalledor.upmove.R;
import com.zalledor.upmove.config.ApiConstants;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.PointOfInterest;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.parameter.SendPushTokenParameter;
import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.overlay.NavlineOverlay;
import com.zalledor.upmove.overlay.UpmovePathOverlay;
import com.zalledor.upmove.sensor.DeviceListActivity;
import com.zalledor.upmove.service.ILocationAndTrackService;
import com.zalledor.upmove.service.LocationAndTrackService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestServer;
import strap.ChestStrap;

/** The map screen's jobs driven from the launcher as a user would, against the stand-in server. */
@RunWith(TestServer.Runner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainAcJobsTest {
	@Rule public TestServer stand = new TestServer();
	/** Tour start of the test's .gpx (TourAcTest's Zirbenweg: 47.2/11.4 due north, 2224 m). */
	private static final double LAT = 47.2, LON = 11.4, M = 1 / 111195.0;
	/**
	 * The field is static, so fix times keep rising across all tests in the run and never go
	 * backwards.
	 */
	private static long time = 1_000_000_000L;
	/**
	 * controller and main are set by start and stay null in tests that never call it.
	 */
	private ActivityController<Activity> controller;
	private MainAc main;

	@Before
	public void setUp() { fresh(); }

	/** The app started from its launcher with a stored login, the fullscreen ad over and the configuration loaded. */
	private void start(String who) throws Exception {
		// The credentials must be stored before the launch, because the app reads them when it
		// starts.
		SettingsHelper.setUsername(app(), who + "@upmove.example");
		SettingsHelper.setPassword(app(), who);
		login(who);
		controller = AppHost.launch();
		main = (MainAc) controller.get();
		shadowOf(Looper.getMainLooper()).idle(); // the push registration broadcast
		AppHost.runStartedServices();
		// Waits until the server has answered the road-type request, which the recording tests
		// rely on when they look up road type id 3.
		await(() -> stand.server.calls.stream().anyMatch(c -> c.endsWith("GetCategorieRoadTypes")));
		// The splash's close button shows up once loading is done; three more seconds of looper
		// time then let the splash go, which the next line checks.
		await(() -> view(R.id.main_splashscreen_close).getVisibility() == View.VISIBLE);
		idle(3);
		assertEquals(View.GONE, view(R.id.main_splashscreen).getVisibility());
	}

	private <T extends View> T view(int id) { return main.findViewById(id); }

	private String text(int id) { return ((TextView) view(id)).getText().toString(); }

	/** The whole metres a header field shows, e.g. 300 for "300m " or "/ 300m". */
	private int metres(int id) { return Integer.parseInt(text(id).replaceAll("[^0-9]", "")); }

	private int image(int id) { return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId(); }

	private void click(int id) {
		view(id).performClick();
		// Runs whatever the click handler posted before the caller asserts on the result.
		idle(0);
	}

	/**
	 * Waits for the app's images: Picasso hands decoded images over after a delay on its own looper, which runs on
	 * the test's clock, so the clock moves on in 100 ms steps meanwhile.
	 */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 20 s of wall-clock time. Each pass sleeps 20 ms so that other threads
		// can deliver, then moves the looper on by 100 ms.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

	/** The dialog on top, which must have this title. */
	private static AlertDialog alert(String title) {
		// The latest alert may be one that was already dismissed; the isShowing check rules that
		// out.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(title, shadowOf(d).getTitle().toString());
		return d;
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle(0);
	}

	/** A GPS fix north metres north and east metres east of the tour start, at speed m/s. */
	private static void fix(double north, double east, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT + north * M);
		// A degree of longitude shrinks with cos(latitude). At 47.2° that is about 0.679, so 100 m
		// east adds 100·M/0.679 ≈ 0.001324°.
		l.setLongitude(LON + east * M / Math.cos(Math.toRadians(LAT)));
		// Height rises 1 m for every 10 m north, so a fix 300 m north sits at 977 m. This gives
		// the tour tests a steady climb.
		l.setAltitude(947 + north / 10);
		l.setAccuracy(5);
		l.setSpeed(speed);
		// Each fix is stamped 6 s after the one before it, in both wall time and elapsed realtime,
		// so 50 m per fix works out to about 8.3 m/s.
		time += 6000;
		l.setTime(time);
		l.setElapsedRealtimeNanos(time * 1_000_000L);
		// The fix goes to every listener registered with the shadow LocationManager, and idle(0)
		// lets the app handle it before the caller asserts.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle(0);
	}

	private void startRecording(int categoryPosition) {
		click(R.id.main_start_btn);
		// The start button first opens the category chooser; recording starts only after an item
		// in it is picked.
		AlertDialog categories = alert("Kategorie ausw\u00e4hlen");
		ListView list = (ListView) shadowOf(categories).getView();
		int text = ((TextView) list.getAdapter().getView(categoryPosition, null, list)).getCurrentTextColor();
		// The sum of R, G and B must stay below 384, an average under 128. Black (0) passes and
		// white (765) fails.
		assertTrue("dark text on the white list", Color.red(text) + Color.green(text) + Color.blue(text) < 3 * 128);
		shadowOf(list).performItemClick(categoryPosition);
		idle(0);
	}

	private Dialog nameDialog(String name) {
		// Stop opens the naming dialog. The name is typed in here, and the caller chooses ok,
		// cancel or continue.
		click(R.id.main_stop_btn);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.nametour_name)).setText(name);
		return d;
	}

	private static Track ownTour(String name) {
		// The cache is cleared first so that a tour saved a moment ago is fetched again. The
		// method returns null when no own tour has that name.
		gw.resetTourCache();
		return gw.getOwnTracks().stream().filter(t -> name.equals(t.getName())).findFirst().orElse(null);
	}

	@Test
	public void recordsATourWithPoiRoadTypeRoadMapAndPausesAndSavesIt() throws Exception {
		start("bergfex");
		startRecording(0); // MTB
		assertEquals(R.drawable.ic_start_active, image(R.id.main_start_btn));
		// Five fixes, 0 to 200 m north at 8 m/s, so the POI entered next lands at the 200 m point.
		for (int m = 0; m <= 200; m += 50)
			fix(m, 0, 8);
		EditText poi = view(R.id.main_poiinput);
		assertEquals(View.VISIBLE, poi.getVisibility());
		poi.setText("Brunnen");
		poi.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ListView pois = view(R.id.main_poilist);
		poi.setText("Bank");
		poi.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Position 1 is "Bank", the second POI added; the confirm button in the dialog that
		// follows deletes it.
		pois.getOnItemLongClickListener().onItemLongClick(pois, null, 1, 1); // deleted again
		ShadowDialog.getLatestDialog().findViewById(R.id.dia_delete_ok).performClick();
		assertEquals(1, pois.getAdapter().getCount());
		assertEquals("Brunnen", ((PointOfInterest) pois.getAdapter().getItem(0)).getName());
		ListView roadTypes = view(R.id.main_roadtypes);
		// The list is searched for road type id 3 instead of assuming its position in the adapter.
		int trail = 0;
		while (((CategorieRoadType) roadTypes.getAdapter().getItem(trail)).getId() != 3)
			trail++;
		shadowOf(roadTypes).performItemClick(trail);
		click(R.id.main_addroadmap_btn);
		shadowOf((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.roadmap_grid)).performItemClick(0);
		assertEquals(1, ((ListView) view(R.id.main_roadmap)).getAdapter().getCount());
		// The trail road type was chosen with the last fix at 200 m, and recording goes on to 400
		// m.
		for (int m = 250; m <= 400; m += 50)
			fix(m, 0, 8);

		click(R.id.main_pause_btn); // a detour while paused is not recorded
		assertEquals(R.drawable.ic_start_active_pause, image(R.id.main_start_btn));
		// These detour fixes go 300 and 600 m east while paused; the saved length below shows they
		// were left out.
		fix(400, 300, 8);
		fix(400, 600, 8);
		click(R.id.main_start_btn); // resumes
		assertEquals(R.drawable.ic_pause, image(R.id.main_pause_btn));
		fix(450, 0, 8);
		Thread.sleep(5100); // standing still over 5 s (on the wall clock MainAc reads) pauses by itself, moving on resumes
		fix(450, 0, 0);
		assertEquals(R.drawable.ic_pause_active, image(R.id.main_pause_btn));
		fix(500, 0, 8);
		assertEquals(R.drawable.ic_pause, image(R.id.main_pause_btn));
		fix(550, 0, 8);
		click(R.id.main_pause_btn); // paused by hand: standing over 5 s and moving on leave it paused
		Thread.sleep(5100);
		fix(550, 0, 0);
		fix(600, 0, 8);
		assertEquals(R.drawable.ic_pause_active, image(R.id.main_pause_btn));

		Dialog name = nameDialog("Feierabendrunde");
		name.findViewById(R.id.nametour_ok_button).performClick();
		idle(0);
		assertFalse(name.isShowing());
		assertEquals(R.drawable.ic_start, image(R.id.main_start_btn));
		assertEquals(View.GONE, poi.getVisibility());
		Track t = ownTour("Feierabendrunde");
		// 0 to 400 m gives 400, the paused detour adds nothing, then 400 to 550 adds 150, for 550.
		// After the manual pause, the 600 m fix is not counted.
		assertEquals(550, t.getLength(), 5);
		// List position 0 was picked, and the tour is stored with category id 1.
		assertEquals(1, (int) t.getCategoryId());
		TrackData d = gw.loadTrackdataFromSd(t.getId(), true);
		assertEquals(1, d.getPois().length);
		assertEquals("Brunnen", d.getPois()[0].getName());
		// The POI takes the position of the last fix before it was entered, 200 m north.
		assertEquals(LAT + 200 * M, d.getPois()[0].getLocation().getLatitude(), 1e-6);
		assertEquals(1, d.getRoadMap().length);
		assertEquals(3, d.getRoadTypes()[d.getRoadTypes().length - 1].getType());
		// The last road-type entry is the trail picked at 200 m, so its distance is 200.
		assertEquals(200, d.getRoadTypes()[d.getRoadTypes().length - 1].getDistance(), 1);
	}

	@Test
	public void closedBeforeTheServiceIsConnected() throws Exception {
		// The activity is only created, never started, so destroy runs before the service
		// connection exists.
		ActivityController<MainAc> early = Robolectric.buildActivity(MainAc.class).create();
		early.destroy(); // as the standalone build does, which finishes in onCreate
		assertTrue(early.get().isDestroyed());
	}

	@Test
	public void appendsToTheAutosavedTour() throws Exception {
		// The service is built and bound on its own, so a recording exists before the activity is
		// launched.
		ServiceController<LocationAndTrackService> earlier = Robolectric.buildService(LocationAndTrackService.class).create();
		ILocationAndTrackService s = (ILocationAndTrackService) earlier.get().onBind(new Intent());
		s.startRecording(1, null, false, false);
		fix(0, 0, 8);
		fix(100, 0, 8);
		s.setPOI("Quelle");
		idle(31); // autosaved, then the app was gone
		// Destroying the service leaves only what it saved, which the new app start then offers to
		// continue.
		earlier.destroy();

		start("bergfex");
		click(R.id.main_start_btn);
		press(alert("Aufzeichnung fortsetzen?"), AlertDialog.BUTTON_POSITIVE); // Anhängen
		assertEquals(R.drawable.ic_start_active, image(R.id.main_start_btn));
		assertEquals("Quelle", ((PointOfInterest) ((ListView) view(R.id.main_poilist)).getAdapter().getItem(0)).getName());
		fix(200, 0, 8);
		Dialog name = nameDialog("Angehängt");
		name.findViewById(R.id.nametour_cancel_button).performClick();
		// No in the discard question keeps the tour; continue then closes the dialog and recording
		// goes on.
		press(alert("Tour verwerfen?"), AlertDialog.BUTTON_NEGATIVE); // no, and on
		name.findViewById(R.id.nametour_continue_button).performClick();
		assertFalse(name.isShowing());
		fix(300, 0, 8);
		fix(400, 0, 8);
		name = nameDialog("Angehängt");
		name.findViewById(R.id.nametour_ok_button).performClick();
		Track t = ownTour("Angehängt");
		assertEquals(300, t.getLength(), 5); // 100 m before, 200 m after the restart
		assertEquals(1, (int) t.getCategoryId());
		assertEquals("Quelle", gw.loadTrackdataFromSd(t.getId(), true).getPois()[0].getName());
	}

	@Test
	public void recordingErrorPathsAndDiscard() throws Exception {
		start("bergfex");
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Switching GPS off removes every location listener, and starting a recording switches it
		// back on.
		click(R.id.main_gps_btn); // GPS off by the user
		assertEquals(R.drawable.ic_gps_off, image(R.id.main_gps_btn));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		startRecording(0); // turns it on again
		assertEquals(R.drawable.ic_gps_on, image(R.id.main_gps_btn));
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		EditText poi = view(R.id.main_poiinput); // before any fix a POI has no place to navigate to
		poi.setText("Ohne Ort");
		poi.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Tapping a POI tries to navigate to it. It was entered before any fix, so it has no
		// coordinates and only a toast appears.
		shadowOf((ListView) view(R.id.main_poilist)).performItemClick(0);
		assertEquals("POI hat keine Koordinaten", ShadowToast.getTextOfLatestToast());

		Dialog name = nameDialog(""); // no name: the dialog stays
		name.findViewById(R.id.nametour_ok_button).performClick();
		// An empty name keeps the dialog open, and ok does nothing else.
		assertTrue(name.isShowing());
		((EditText) name.findViewById(R.id.nametour_name)).setText("Leer");
		name.findViewById(R.id.nametour_ok_button).performClick();
		// With a name but no recorded fixes, nothing is saved, and ownTour below finds no tour.
		assertEquals("Tour wurde nicht gespeichert, da keine Punkte aufgezeichnet wurden.", ShadowToast.getTextOfLatestToast());
		assertNull(ownTour("Leer"));

		startRecording(0); // a tour thrown away
		fix(0, 0, 8);
		name = nameDialog("Verworfen");
		name.findViewById(R.id.nametour_cancel_button).performClick();
		// The positive button here discards the tour, so it is never saved and the start button
		// goes back to idle.
		press(alert("Tour verwerfen?"), AlertDialog.BUTTON_POSITIVE);
		assertFalse(name.isShowing());
		assertEquals(R.drawable.ic_start, image(R.id.main_start_btn));
		assertNull(ownTour("Verworfen"));
	}

	private boolean profileLoaded() {
		try {
			// TourDetailActivityTest.field reads the private field by reflection. Checked
			// exceptions are wrapped in AssertionError so the lookup fits inside a
			// BooleanSupplier.
			return TourDetailActivityTest.field(main, "m_trackProfileData") != null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void navigatesAHandedOverTourToTheFinishThenTheLastOneBackwards() throws Exception {
		start("bergfex");
		Track t = upload(tour(-5, "Zirbenweg", null));
		TourDetailActivity detail = TourDetailActivityTest.detail(t.getId(), true);
		// The map screen is paused while the detail screen starts it and resumed afterwards; the
		// resume is what brings up the direction dialog.
		controller.pause();
		detail.findViewById(R.id.tourdetail_header_start_btn).performClick(); // "Nav starten"
		assertEquals(MainAc.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		controller.resume();
		press(alert("Navigationsrichtung"), AlertDialog.BUTTON_POSITIVE); // Von Start zu Ende
		assertEquals(R.drawable.compass_needle, image(R.id.main_compass_needle));
		MapView map = view(R.id.mapview);
		assertTrue(map.getOverlays().stream().anyMatch(o -> o instanceof NavlineOverlay && o.isEnabled()));
		assertEquals(3, map.getOverlays().stream().filter(o -> o instanceof ItemizedIconOverlay).count()); // start, finish, POIs
		List<Integer> paths = new ArrayList<>(); // the tour in its road types' colours: asphalt, then trail
		for (Overlay o : map.getOverlays())
			if (o instanceof UpmovePathOverlay)
				paths.add(((Paint) TourDetailActivityTest.field(o, "mPaint")).getColor() & 0xFFFFFF);
		assertTrue(paths.containsAll(List.of(0xFF00FF, 0xE00000)));

		// A fix 300 m south of the start is 300 m off the track, which runs north from the start.
		fix(-300, 0, 8);
		assertEquals(View.VISIBLE, view(R.id.main_header_distance_track).getVisibility());
		assertEquals(300, metres(R.id.main_header_distance_track), 2);
		// The finish field shows the whole tour length, 2224 m as 2.2km, because no progress along
		// the track has been made yet.
		assertEquals("/ 2.2km", text(R.id.main_header_distance_finish));
		click(R.id.main_altitude_updown_root);
		click(R.id.main_altitude_updown_root); // the remaining ascent
		fix(-300, 0, 8);
		assertEquals("260", text(R.id.main_altitude_updown)); // ascent left

		click(R.id.map_maximize_btn);
		click(R.id.map_altitudeprofiel_btn);
		ImageView img = view(R.id.mapview_altitude_img);
		assertEquals(View.VISIBLE, img.getVisibility());
		// Both the profile image and the profile data must be present before the marker can be
		// checked.
		until(() -> img.getDrawable() != null && profileLoaded());
		assertEquals(main.getResources().getDisplayMetrics().widthPixels, img.getDrawable().getIntrinsicWidth()); // the server renders it for the screen
		for (int k = 0; k <= 2; k++)
			fix(k * 444.8, 0, 8);
		fix(2 * 444.8, 0, 8); // the stats show the remaining ascent of the fix before
		// 889.6 m shows as 0.9km in the profile marker's text.
		assertEquals("0.9km 1,009.9hm", TourDetailActivityTest.field(img, "m_text")); // the profile's marker
		assertTrue(AppHost.share(main, img, 0xE00000) > 0); // the marker drawn over the profile
		assertEquals(0, metres(R.id.main_header_distance_track), 2);
		// 2224 − 889.6 = 1334.4 m left, shown as 1.3km.
		assertEquals("/ 1.3km", text(R.id.main_header_distance_finish));
		assertEquals("150", text(R.id.main_altitude_updown));

		for (int k = 3; k <= 5; k++)
			fix(k * 444.8, 0, 8);
		// The fix at k = 5 reaches 2224 m, the end of the tour.
		press(alert("Ziel erreicht!"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.INVISIBLE, view(R.id.main_header_distance_track).getVisibility());
		assertEquals(R.drawable.compass_gps_on, image(R.id.main_compass_needle));

		click(R.id.main_compass_needle); // the last tour again, from its end
		// Negative picks navigation backwards, from the end to the start.
		press(alert("Navigationsrichtung"), AlertDialog.BUTTON_NEGATIVE);
		// 100 m past the end is 100 m off the track, and the way back to the start is still the
		// full 2.2km.
		fix(2224 + 100, 0, 8);
		assertEquals(100, metres(R.id.main_header_distance_track), 2);
		assertEquals("/ 2.2km", text(R.id.main_header_distance_finish));
		click(R.id.main_compass_needle); // stops
		assertEquals(View.INVISIBLE, view(R.id.main_header_distance_track).getVisibility());
		assertEquals(R.drawable.compass_gps_on, image(R.id.main_compass_needle));
	}

	@Test
	public void navigationErrorPaths() throws Exception {
		start("bergfex");
		click(R.id.main_compass_needle); // no tour navigated yet
		assertEquals(main.getString(R.string.main_nav_start_impossible), shadowOf(alert("Navigation")).getMessage().toString());
		save(tour(-7, "Almweg", null), true);
		gw.setNavigateTour(new NavTour(-8, 2224, true, null)); // no longer on this device, another tour is
		// Pausing and resuming makes the screen pick up the tour the gateway now names, which
		// prompts the direction question.
		controller.pause().resume();
		press(alert("Navigationsrichtung"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Tour konnte leider nicht geladen werden.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, view(R.id.main_header_distance_track).getVisibility());
		// After the failed load, no start, finish or POI markers are left on the map.
		assertFalse(((MapView) view(R.id.mapview)).getOverlays().stream().anyMatch(o -> o instanceof ItemizedIconOverlay));
	}

	@Test
	public void navigatesToALongPressedPointAndToARecordedPoi() throws Exception {
		start("bergfex");
		fix(0, 0, 8);
		MapView map = view(R.id.mapview);
		// A point in the map's centre column, a quarter of the way down, turned into map
		// coordinates for the later distance check.
		int x = map.getWidth() / 2, y = map.getHeight() / 4;
		GeoPoint pressed = (GeoPoint) map.getProjection().fromPixels(x, y);
		long down = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(1);
		// Down and up at the same spot, 1 s apart on the looper, make a long press.
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
		assertEquals(R.drawable.compass_needle, image(R.id.main_compass_needle));
		fix(0, 0, 8);
		int expected = (int) new GeoPoint(LAT, LON).distanceTo(pressed);
		// The check only means something if the pressed point is clearly away from the current
		// fix.
		assertTrue(expected > 100);
		assertEquals(expected, metres(R.id.main_header_distance_track), 2);

		startRecording(0);
		fix(0, 0, 8);
		EditText poi = view(R.id.main_poiinput);
		poi.setText("H\u00fctte");
		poi.onEditorAction(EditorInfo.IME_ACTION_DONE);
		fix(300, 0, 8);
		// With the last fix 300 m north, tapping the POI recorded at the start navigates back to
		// it.
		shadowOf((ListView) view(R.id.main_poilist)).performItemClick(0);
		fix(300, 0, 8);
		assertEquals(300, metres(R.id.main_header_distance_track), 2);
		// When the target is a single point, the distance to the track and the distance to the
		// finish are the same.
		assertEquals(metres(R.id.main_header_distance_track), metres(R.id.main_header_distance_finish));
		fix(10, 0, 8);
		press(alert("Ziel erreicht!"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.INVISIBLE, view(R.id.main_header_distance_track).getVisibility());
		// Drawing the map after the navigation must not throw; nothing is asserted on the pixels.
		map.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))); // the driven path with its gaps
	}

	@Test
	public void heartRateFromAntPlusOrBluetoothStrap() throws Exception {
		// The finally block turns ANT support off again so that later tests see the device without
		// it.
		AntInterface.setAntSupport(true);
		try {
			start("bergfex");
			ChestStrap ant = ChestStrap.putInRange(null);
			click(R.id.main_ant_btn);
			press(alert("Technologie w\u00e4hlen"), AlertDialog.BUTTON_POSITIVE); // Ant+
			Dialog search = ShadowDialog.getLatestDialog();
			assertEquals("Suche Ant+ Ger\u00e4t...", shadowOf(search).getTitle().toString());
			idle(0);
			assertFalse(search.isShowing());
			assertEquals(R.drawable.stats_heart, image(R.id.main_altitude_updown_unit));
			ant.beat(120);
			idle(0);
			assertEquals("120", text(R.id.main_altitude_updown));
			click(R.id.main_ant_btn); // stops
			assertEquals(R.drawable.ic_ant, image(R.id.main_ant_btn));

			ChestStrap bt = ChestStrap.putInRange("00:11:22:33:44:55");
			// The first round cancels the search, the second lets it connect to the strap in
			// range.
			for (boolean cancel : new boolean[] { true, false }) {
				click(R.id.main_ant_btn);
				press(alert("Technologie w\u00e4hlen"), AlertDialog.BUTTON_NEGATIVE); // Bluetooth
				Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
				assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
				// Hands the screen the device list's result, as if the user had picked this
				// address.
				shadowOf(main).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55"));
				search = ShadowDialog.getLatestDialog();
				assertEquals("Suche Bluetooth Ger\u00e4t...", shadowOf(search).getTitle().toString());
				if (cancel)
					search.cancel(); // the user gives up the search: no monitor runs
				idle(0);
				assertFalse(search.isShowing());
				// A cancelled search leaves the idle icon; a connected strap switches it to
				// active.
				assertEquals(cancel ? R.drawable.ic_ant : R.drawable.ic_antplus_active, image(R.id.main_ant_btn));
			}
			// Only the Bluetooth strap from the second round is connected now, so its beat reaches
			// the display.
			bt.beat(95);
			idle(0);
			assertEquals("95", text(R.id.main_altitude_updown));
		} finally {
			AntInterface.setAntSupport(false);
		}
	}

	@Test
	public void heartRateErrorPaths() throws Exception {
		start("bergfex");
		click(R.id.main_ant_btn); // no ANT radio here: straight to the Bluetooth list; no strap in range
		Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
		// No strap is in range at this address, so the connection fails and the problem dialog
		// follows.
		shadowOf(main).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:00:00:00:00:01"));
		idle(0);
		assertEquals("Keine Verbindung zum Brustgurt.", shadowOf(alert("Problem")).getMessage().toString());
		assertEquals(R.drawable.ic_ant, image(R.id.main_ant_btn));
	}

	@Test
	public void heartRateNeedsThePurchase() throws Exception {
		start("gipfel"); // Lite, nothing bought
		click(R.id.main_ant_btn);
		assertEquals("Einkauf wurde nicht abgeschlossen.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Without the purchase the button only shows the message and opens no device list.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aTourFileOpenedWithTheAppGoesToTheTourList() throws Exception {
		start("bergfex");
		// This intent is the one handed to the running screen below.
		Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Download/runde.gpx"), "application/gpx+xml");
		// from any folder, also one whose path holds dots
		for (String path : new String[] { "file:///sdcard/Download/runde.gpx", "file:///sdcard/Android/data/com.zalledor.upmove/pordoi_schleife.gpx",
				"file:///sdcard/Android/data/com.zalledor.upmove/runde.upmove" }) {
			// The MIME type follows the extension, so the .upmove file is offered as a generic
			// binary.
			Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(path), path.endsWith(".gpx") ? "application/gpx+xml" : "application/octet-stream");
			ResolveInfo handler = app().getPackageManager().resolveActivity(view, 0);
			// resolveActivity matches the intent against the manifest's filters; when nothing
			// matches the result is null and the assertion names the path.
			assertEquals(path, MainAc.class.getName(), handler == null ? null : handler.activityInfo.name);
		}
		controller.newIntent(open); // singleTask: the running map screen gets it
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(TourAc.class.getName(), next.getComponent().getClassName());
		// The tour list is opened in import mode with the file's URI and type passed on unchanged.
		assertTrue(next.getBooleanExtra("com.brisalor.tour.import", false));
		assertEquals(open.getData(), next.getData());
		assertEquals("application/gpx+xml", next.getType());
	}

	/** Taps the banner; returns the link it opened. */
	private String tapBanner() {
		click(R.id.main_bannerad);
		// A tap starts a view activity, and its data string is the ad's link.
		return shadowOf(main).getNextStartedActivity().getDataString();
	}

	private static int colour(ImageView iv) {
		// The pixel at (10, 10) tells one ad image from another. 0 means there is no bitmap yet,
		// which is what until waits out.
		return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(10, 10) : 0;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bannerAdsRotateOpenTheirLinkAreCountedAndAOneTimeAdGoesAfterItsClick() throws Exception {
		start("bergfex"); // bottom ads: one of 10 s, then a one-time ad of two parts, 5 s each
		ImageView banner = view(R.id.main_bannerad);
		// The server's count of reported ad views, filled as the app reports them.
		Map<Integer, Integer> views = stand.server.bannerViews;
		String home = ApiConstants.RESOURCE_BASE_URL, offer = home + "angebot";
		until(() -> colour(banner) != 0);
		int first = colour(banner);
		assertEquals(home, tapBanner()); // the first ad shows first, not yet counted
		// The first ad has not been reported yet, so the map is still empty.
		assertTrue(views.isEmpty());
		idle(10);
		// Once the first ad's 10 s are over the image changes and one view is counted.
		until(() -> colour(banner) != first && views.size() == 1);
		int partA = colour(banner);
		assertEquals(List.of(1), List.copyOf(views.values()));
		idle(5);
		// Part two of the one-time ad differs from both part one and the first ad.
		until(() -> colour(banner) != partA && colour(banner) != first);
		assertEquals(offer, tapBanner()); // opened and dropped
		idle(5);
		// After part two's 5 s the first ad returns.
		until(() -> colour(banner) == first);
		assertEquals(home, tapBanner());
		idle(10);
		await(() -> views.containsValue(2));
		// All views so far are counted under a single key, which has reached 2.
		assertEquals(1, views.size());

		controller.pause().stop(); // left (destroying it would also end the gateway's image loader for later tests)
		start("bergfex"); // not loaded again
		idle(10);
		// Even after the first ad's 10 s, a tap still opens the home link, so the one-time ad is
		// not shown again after the restart.
		assertEquals(home, tapBanner());
	}

	@Test
	public void pushIdIsStoredAndSentAgainOnTheNextStartWithoutNewRegistration() throws Exception {
		start("bergfex");
		List<SendPushTokenParameter> tokens = stand.server.member("bergfex@upmove.example").pushTokens;
		// The token reaches the server asynchronously, so await polls until it arrives.
		await(() -> tokens.size() == 1);
		String id = GCMRegistrar.getRegistrationId(app());
		assertEquals(id, tokens.get(0).getPushToken());
		controller.pause().stop();

		start("bergfex"); // the next start
		// A second start sends the token again, with the same id and without registering anew.
		await(() -> tokens.size() == 2);
		assertEquals(id, tokens.get(1).getPushToken());
		assertEquals(id, GCMRegistrar.getRegistrationId(app()));
	}
}
