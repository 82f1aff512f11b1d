/*
 * Robolectric tests of the bike computer screen, driving a real LocationAndTrackService with GPS
 * fixes on a simulated clock. drive() feeds fixes due north and advances the looper 6 s each;
 * startLap() and stopLap() work the buttons and dialogs. The tests read the stat fields, the last
 * lap in CycloDB and the activities waiting for upload. Statistics pages are reached by swipes,
 * heart rate comes from a simulated Bluetooth strap, and sync runs against the TestServer's member
 * data. Purchases set with setPurchase are cleared after each test.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.TestServer.await;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.vending.billing.IInAppBillingService;
import com.zalledor.upmove.AppHost;
import com.zalledor.upmove.R;
import com.zalledor.upmove.billing.IabHelper;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.CycloDB;
import com.zalledor.upmove.data.api.Activity;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.data.api.Lap;
import com.zalledor.upmove.sensor.DeviceListActivity;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.LocationAndTrackService;

import java.time.Duration;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import standin.server.TestServer;
import strap.ChestStrap;

@RunWith(TestServer.Runner.class)
public class CyclometerAcTest {
	@Rule public TestServer stand = new TestServer();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Fix time in ms; drive() adds 6000 before each fix.
	 */
	private long fixTime = 1_000_000_000L;
	/**
	 * Speed in m/s for the next fixes: 8 m/s shows as 28.8 km/h, and 10 m/s as 36.
	 */
	private float speed = 8;

	@Before
	public void bindService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every bindService for LocationAndTrackService now gets this one service's binder.
		IBinder binder = Robolectric.buildService(LocationAndTrackService.class).create().get().onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationAndTrackService.class), binder);
	}

	@After
	public void clearPurchases() {
		IInAppBillingService.clearPurchases();
	}

	private static CyclometerAc open() {
		CyclometerAc ac = Robolectric.buildActivity(CyclometerAc.class).setup().get();
		// Running the main looper delivers the posted service connection and other start work
		// before the test clicks.
		idle();
		return ac;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(CyclometerAc _ac, int _id) {
		return text(_ac.getWindow().getDecorView(), _id);
	}

	private static String text(View _root, int _id) {
		return ((TextView) _root.findViewById(_id)).getText().toString();
	}

	private static int image(CyclometerAc _ac, int _id) {
		// getCreatedFromResId gives the drawable's resource id, so icons can be compared with
		// R.drawable constants.
		return shadowOf(((ImageView) _ac.findViewById(_id)).getDrawable()).getCreatedFromResId();
	}

	/** Drives route points from..to, due north 50 m apart, climbing _climb m a point, at speed m/s (8), a fix every 6 s. */
	private void drive(int _from, int _to, int _climb) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (int i = _from; i <= _to; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(47.0 + i * 50 / 111195.0);
			l.setLongitude(11.0);
			// Raw altitude starts at 547 at point 0 and changes by _climb per point; with _climb
			// 5, point 20 is at 647.
			l.setAltitude(547 + _climb * i);
			l.setAccuracy(5);
			l.setSpeed(speed);
			fixTime += 6000;
			l.setTime(fixTime);
			l.setElapsedRealtimeNanos(fixTime * 1_000_000L);
			shadowOf(lm).simulateLocation(l);
			// Advancing 6 s per fix keeps the looper clock in step with the fix times, so the
			// shown durations and the timers see the same 6 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		}
	}

	/** Start button, then the first category of the dialog. */
	private static void startLap(CyclometerAc _ac) {
		_ac.findViewById(R.id.cyclo_start_btn).performClick();
		AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
		// The title check proves the latest dialog is the category chooser; item 0 is saved with
		// the lap as category id 1.
		assertEquals("Kategorie auswählen", shadowOf(categories).getTitle().toString());
		shadowOf((ListView) shadowOf(categories).getView()).performItemClick(0);
	}

	private static void stopLap(CyclometerAc _ac) throws InterruptedException {
		_ac.findViewById(R.id.cyclo_stop_btn).performClick();
		// Stopping completes off the test thread; the greyed stop icon marks the end, so later
		// reads see the saved lap.
		await(() -> image(_ac, R.id.cyclo_stop_btn) == R.drawable.ic_stop_disabled);
	}

	/** Shows the next value of a stats field and returns it. */
	private static String next(CyclometerAc _ac, int _root, int _text) {
		// Each click on a field's root moves the field to its next value.
		_ac.findViewById(_root).performClick();
		return text(_ac, _text);
	}

	@Test
	public void recordsALapWithLiveValuesAndSavesIt() throws InterruptedException {
		CyclometerAc ac = open();
		startLap(ac);
		assertEquals(R.drawable.ic_start_active, image(ac, R.id.cyclo_start_btn));
		assertEquals(R.drawable.ic_stop, image(ac, R.id.cyclo_stop_btn));

		drive(0, 20, 5); // 1 km up a steady 10 %, 2 min
		assertEquals("5 m", text(ac, R.id.cyclo_header_accuracy));
		// 21 fixes 6 s apart span 120 s, hence 0:02.
		assertEquals("0:02", text(ac, R.id.cyclo_mainstats_top)); // gross time h:min
		// Raw 647 shows as 600 here and raw 547 as the minimum of 500 below, so 47 m come off at
		// this position.
		assertEquals("600", text(ac, R.id.cyclo_stats1_img_text)); // altitude after the geoid correction
		// The ascent shown is kept to compare with the saved lap, since its exact value is not
		// asserted.
		String ascent = next(ac, R.id.cyclo_stats1_root, R.id.cyclo_stats1_img_text);
		assertEquals("0", next(ac, R.id.cyclo_stats1_root, R.id.cyclo_stats1_img_text)); // descent
		assertEquals("600", next(ac, R.id.cyclo_stats1_root, R.id.cyclo_stats1_img_text)); // max
		assertEquals("500", next(ac, R.id.cyclo_stats1_root, R.id.cyclo_stats1_img_text)); // min
		// 5 m up over each 50 m is 10 %.
		assertEquals("10", text(ac, R.id.cyclo_stats2_img_text)); // incline %
		assertEquals("10", next(ac, R.id.cyclo_stats2_root, R.id.cyclo_stats2_img_text)); // max incline
		assertEquals("0", next(ac, R.id.cyclo_stats2_root, R.id.cyclo_stats2_img_text)); // max decline
		assertNotEquals("0", next(ac, R.id.cyclo_stats2_root, R.id.cyclo_stats2_img_text)); // avg incline
		assertEquals("0", next(ac, R.id.cyclo_stats2_root, R.id.cyclo_stats2_img_text)); // avg decline
		assertEquals("28.8", text(ac, R.id.cyclo_stats3_img_text)); // km/h
		assertEquals("28.8", next(ac, R.id.cyclo_stats3_root, R.id.cyclo_stats3_img_text)); // max
		assertEquals("28.8", next(ac, R.id.cyclo_stats3_root, R.id.cyclo_stats3_img_text)); // min
		// 20 steps of 50 m make 1 km.
		assertEquals("1", text(ac, R.id.cyclo_stats4_img_text)); // km

		stopLap(ac);
		assertEquals(R.drawable.ic_start, image(ac, R.id.cyclo_start_btn));
		FitnessData lap = new CycloDB(app).getLastLapFitnessData();
		// Allows 2 m of difference between the stored length and 20 × 50 m.
		assertEquals(1000, lap.length, 2);
		assertEquals(Double.parseDouble(ascent), lap.elevationUp, 0.5);
		assertEquals(28.8, lap.speedMin, 0.01);
		Vector<Activity> saved = UpmoveApiGateway.getInstance().readActivitiesThatNeedUpload();
		assertEquals(1, saved.size());
		// One coordinate per fix, points 0 to 20.
		assertEquals(21, saved.get(0).getLaps()[0].getLapCoordinates().length);
		assertEquals(1, (int) saved.get(0).getLaps()[0].getCategoryId());
		// the live page shows the new lap against today
		ListView live = ac.findViewById(R.id.cyclo_statistic_list);
		// The live list refreshes after the save, so the test polls for the row.
		await(() -> "1.0 km".equals(text(row(live, 0), R.id.li_stats_day_value)));
		assertEquals("1.0 km", text(row(live, 0), R.id.li_stats_total_value));
	}

	@Test
	public void aSecondLapDownhillStartsAtItsOwnAltitudeAndKeepsItsSteepestDescent() throws InterruptedException {
		CyclometerAc ac = open();
		startLap(ac);
		// Raw altitude falls from 547 to 527 over points 0 to 10.
		drive(0, 10, -2); // 500 m down 4 %
		stopLap(ac);
		startLap(ac); // the next lap, on along the same road
		// Points continue from 11, so the new lap starts where the last one ended.
		drive(11, 30, -2);
		next(ac, R.id.cyclo_stats2_root, R.id.cyclo_stats2_img_text); // max incline
		assertEquals("4", next(ac, R.id.cyclo_stats2_root, R.id.cyclo_stats2_img_text)); // max decline
		stopLap(ac);
		FitnessData lap = new CycloDB(app).getLastLapFitnessData();
		assertEquals(38, lap.elevationDown, 0.5); // 19 steps of 2 m, nothing from the gap to the last lap
		assertEquals(4, lap.downMax, 0.01);
		assertEquals(0, lap.upMax, 0); // a lap downhill has no climb
	}

	@Test
	public void aLapStartedSecondsAfterTheLastOneKeepsOnlyItsOwnValues() throws InterruptedException {
		CyclometerAc ac = open();
		startLap(ac);
		speed = 10;
		drive(0, 10, -2); // 500 m down 4 % at 36 km/h
		stopLap(ac);
		startLap(ac);
		speed = 8;
		// Down 3000 here and up 6000 in drive() gives a net +3000 ms for the first fix.
		fixTime -= 3000; // the new lap's first fix comes 3 s after the last lap's last point
		drive(11, 30, -2);
		stopLap(ac);
		FitnessData lap = new CycloDB(app).getLastLapFitnessData();
		assertEquals(4, lap.downMax, 0.5); // not Infinity from the first point's 0 m
		assertEquals(0, lap.upMax, 0);
		// 28.8 km/h is 8 m/s.
		assertEquals(28.8, lap.speedMax, 0.01); // the last lap's 36 km/h are not this one's
	}

	@Test
	public void theDistanceFieldTogglesBetweenLapAndTotal() {
		CyclometerAc ac = open();
		ac.findViewById(R.id.cyclo_stats4_root).performClick();
		assertEquals(R.drawable.txt_total, image(ac, R.id.cyclo_stats4_img_left));
		ac.findViewById(R.id.cyclo_stats4_root).performClick(); // back to the lap's distance
		assertNull(((ImageView) ac.findViewById(R.id.cyclo_stats4_img_left)).getDrawable());
	}

	@Test
	public void buttonsTappedBeforeTheServiceIsConnectedDoNothing() {
		// The four buttons are clicked before any connection exists, and none may open a dialog.
		ActivityController<CyclometerAc> screen = Robolectric.buildActivity(CyclometerAc.class).create(); // no connection yet
		screen.get().findViewById(R.id.cyclo_start_btn).performClick();
		screen.get().findViewById(R.id.cyclo_stop_btn).performClick();
		screen.get().findViewById(R.id.cyclo_sync_btn).performClick();
		screen.get().findViewById(R.id.cyclo_ant_btn).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		// Once started and resumed, the same screen works, and startLap finds its category dialog.
		screen.start().resume().visible();
		startLap(screen.get());
	}

	/** A swipe from right to left over the page shown. */
	private static void swipe(CyclometerAc _ac) {
		ViewFlipper flipper = _ac.findViewById(R.id.cyclo_viewflipper);
		View page = flipper.getCurrentView();
		long t = SystemClock.uptimeMillis();
		// Down at x 400, a move to 250 and up at 100, all on one line within 60 ms: a fast 300 px
		// swipe to the left.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 250, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	private static ListView page(CyclometerAc _ac, int _index, int _list) {
		ViewFlipper flipper = _ac.findViewById(R.id.cyclo_viewflipper);
		// Checks that the flipper shows page _index and that this page is the list itself.
		assertEquals(_index, flipper.getDisplayedChild());
		assertSame(_ac.findViewById(_list), flipper.getCurrentView());
		return (ListView) flipper.getCurrentView();
	}

	private static FitnessData lap(double _km, int _nettoMinutes, double _up) {
		// The assertions read three inputs: _km × 1000 as the length ("10.0 km"), _nettoMinutes ×
		// 60 as net seconds ("1:00 h" for 60), and _up as metres climbed ("800 hm" for 300 + 500).
		return new FitnessData(_up, _up / 2, 900, 500, 12, 8, 5, 4, 10, 40, 20, _km * 1000, _nettoMinutes * 60, _nettoMinutes * 70, 0, 0, 0);
	}

	@Test
	public void statisticPagesShowLastLapTodayLapsWeeksMonthsYears() throws InterruptedException {
		CycloDB db = new CycloDB(app);
		long now = System.currentTimeMillis();
		GregorianCalendar lastYear = new GregorianCalendar();
		lastYear.add(Calendar.YEAR, -1);
		// One lap a year ago and two a second apart today, inserted straight into CycloDB.
		db.insertLapProcedure(lastYear.getTimeInMillis(), lap(50, 120, 1000));
		db.insertLapProcedure(now - 2000, lap(10, 30, 300));
		db.insertLapProcedure(now - 1000, lap(20, 60, 500));
		CyclometerAc ac = open();

		ListView live = page(ac, 0, R.id.cyclo_statistic_list);
		// The day value is the latest lap, 20 km, while the total adds both of today's, 10 + 20 =
		// 30 km, and their net time, 30 + 60 min.
		await(() -> "20.0 km".equals(text(row(live, 0), R.id.li_stats_day_value)));
		assertEquals("30.0 km", text(row(live, 0), R.id.li_stats_total_value)); // today: both laps
		assertEquals("1:30 h", text(row(live, 2), R.id.li_stats_total_value)); // net time
		assertEquals("500 hm", text(row(live, 5), R.id.li_stats_day_value));

		swipe(ac);
		ListView laps = page(ac, 1, R.id.cyclo_statistic_day_list); // this year's laps only
		// Last year's lap is left out, giving two rows with the 10 km lap first.
		assertEquals(2, laps.getAdapter().getCount());
		assertEquals("10.0 km", text(row(laps, 0), R.id.li_daystats_distance));
		assertEquals("1:00 h", text(row(laps, 1), R.id.li_daystats_duration));

		swipe(ac);
		ListView weeks = page(ac, 2, R.id.cyclo_statistic_week_list);
		assertEquals(2, weeks.getAdapter().getCount());
		assertEquals("1x", text(row(weeks, 1), R.id.li_yearstats_time)); // one activity of two laps
		assertEquals("30.0 km", text(row(weeks, 1), R.id.li_yearstats_distance));

		swipe(ac);
		ListView months = page(ac, 3, R.id.cyclo_statistic_month_list);
		assertEquals(2, months.getAdapter().getCount());
		String month = new DateFormatSymbols(Locale.GERMAN).getMonths()[lastYear.get(Calendar.MONTH)];
		// Row 0 is the older month, named in German with its year.
		assertEquals(month + " " + lastYear.get(Calendar.YEAR), text(row(months, 0), R.id.li_yearstats_starttime));
		assertEquals("50.0 km", text(row(months, 0), R.id.li_yearstats_distance));

		swipe(ac);
		ListView years = page(ac, 4, R.id.cyclo_statistic_year_list);
		assertEquals(2, years.getAdapter().getCount());
		// Row 1 is this year, with 2 laps and 300 + 500 = 800 hm.
		assertEquals(String.valueOf(lastYear.get(Calendar.YEAR) + 1), text(row(years, 1), R.id.li_yearstats_starttime));
		assertEquals("2x", text(row(years, 1), R.id.li_yearstats_time)); // laps
		assertEquals("800 hm", text(row(years, 1), R.id.li_yearstats_altitude_up));

		swipe(ac);
		// The fifth swipe, from the year page, wraps back to the live page.
		page(ac, 0, R.id.cyclo_statistic_list);
	}

	@Test
	public void heartRateFromABluetoothStrapDuringALap() throws InterruptedException {
		// A maximum heart rate of 200 sets the zones, so 150 is 75 %.
		UpmoveApiGateway.getInstance().getShared().edit().putInt(Constants.HRM_MAXHEARTRATE, 200).commit();
		ChestStrap strap = ChestStrap.putInRange("00:11:22:33:44:55");
		CyclometerAc ac = open();
		ac.findViewById(R.id.cyclo_ant_btn).performClick(); // no ANT+ radio: straight to the Bluetooth devices
		// The device picker is started for a result, and its answer is fed back with the strap's
		// address.
		Intent pick = shadowOf(ac).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(ac).receiveResult(pick, android.app.Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55"));
		ProgressDialog search = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Suche Bluetooth Gerät...", shadowOf(search).getTitle().toString());
		// Running the looper lets the strap be found, which closes the search dialog.
		idle();
		assertFalse(search.isShowing());
		assertEquals(R.drawable.ic_hrm_black, image(ac, R.id.cyclo_ant_btn));

		startLap(ac);
		ac.findViewById(R.id.cyclo_main_stats).performClick(); // net time
		ac.findViewById(R.id.cyclo_main_stats).performClick(); // average and current pulse
		assertEquals(View.VISIBLE, ac.findViewById(R.id.cyclo_mainstats_botheart).getVisibility());
		strap.beat(120);
		// 120 bpm through four fixes over 24 s, then 150: the average is (120 + 150) / 2 = 135 and
		// the current value is 150.
		drive(0, 3, 0);
		strap.beat(150); // 75 % of 200: moderate zone
		assertEquals("135", text(ac, R.id.cyclo_mainstats_top));
		assertEquals("150", text(ac, R.id.cyclo_mainstats_bot));
		assertEquals(R.drawable.ic_antplus_active_green, image(ac, R.id.cyclo_ant_btn));
		assertEquals(R.drawable.ic_hrm_green, image(ac, R.id.cyclo_mainstats_botheart));
		// A third click shows the maximum, 150, over the minimum, 120.
		ac.findViewById(R.id.cyclo_main_stats).performClick();
		assertEquals(R.drawable.txt_max, image(ac, R.id.cyclo_mainstats_topright));
		assertEquals("150", text(ac, R.id.cyclo_mainstats_top));
		assertEquals("120", text(ac, R.id.cyclo_mainstats_bot));
		drive(4, 5, 0);
		stopLap(ac);
		FitnessData lap = UpmoveApiGateway.getInstance().readActivitiesThatNeedUpload().get(0).getLaps()[0].getLapFitnessData();
		assertEquals(150, lap.heartBeatsMax, 0); // the lap saved for the upload carries the pulse
		assertEquals(120, lap.heartBeatsMin, 0);
		assertEquals(135, lap.heartBeatsAvg, 0);

		// After this click the monitor is stopped, so a beat of 90 no longer reaches the field,
		// which keeps 150.
		ac.findViewById(R.id.cyclo_ant_btn).performClick(); // stops the monitor
		assertEquals(R.drawable.ic_ant, image(ac, R.id.cyclo_ant_btn));
		strap.beat(90);
		assertEquals("150", text(ac, R.id.cyclo_mainstats_top));
	}

	private void login(String _email, String _password) {
		assertTrue(UpmoveApiGateway.getInstance().changeUserLogin(app, _email, _password));
	}

	/** Sync button, "Ja", then waits for the closing message. */
	private static String sync(CyclometerAc _ac) throws InterruptedException {
		// Clearing toasts first means the await ends only on a toast from this sync.
		ShadowToast.reset();
		_ac.findViewById(R.id.cyclo_sync_btn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Synchronisieren", shadowOf(confirm).getTitle().toString());
		// The positive button, "Ja", starts the sync.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void syncUploadsNewLapsInChunksAndDownloadsTheServersActivities() throws InterruptedException {
		login("bergfex@upmove.example", "bergfex");
		StandInServer.Member me = stand.server.member("bergfex@upmove.example");
		// Added directly to the server's member data, so it reaches the device only through sync.
		Activity other = new Activity(); // recorded on another device a week ago: 12 km in 40 min
		other.setId(777777);
		// Dates are in seconds since the epoch; 7 × 86400 s is a week.
		other.setDate((int) (System.currentTimeMillis() / 1000 - 7 * 86400));
		other.setLastSynced(other.getDate());
		other.setActivityFitnessData(lap(12, 40, 300));
		other.setLaps(new Lap[0]);
		me.activities.add(other);
		CyclometerAc ac = open();
		startLap(ac);
		// Points 0 to 510 give 511 coordinates.
		drive(0, 510, 0); // 511 points: more than one upload of 500
		stopLap(ac);

		assertEquals("Deine Aktivitäten wurden erfolgreich synchronisiert!", sync(ac));
		assertEquals(2, me.activities.size());
		Activity uploaded = me.activities.get(1);
		assertEquals(511, uploaded.getLaps()[0].getLapCoordinates().length);
		// 511 coordinates in uploads of at most 500 take two calls, 500 and then 11.
		assertEquals(2, stand.server.calls.stream().filter("bergfex@upmove.example UploadLapCoordinates"::equals).count());
		assertTrue(stand.server.calls.contains("bergfex@upmove.example GetActivityData"));
		CycloDB db = new CycloDB(app);
		assertTrue(db.containsActivity(uploaded.getId(), null));
		assertTrue(db.containsActivity(777777, null));
		assertTrue(UpmoveApiGateway.getInstance().readActivitiesThatNeedUpload().isEmpty()); // not uploaded again
		ListView weeks = ac.findViewById(R.id.cyclo_statistic_week_list);
		// The downloaded activity from a week ago adds a second week, and its 12 km lands in row
		// 0.
		await(() -> weeks.getAdapter().getCount() == 2);
		assertEquals("12.0 km", text(row(weeks, 0), R.id.li_yearstats_distance));
	}

	@Test
	public void syncWithAFailedUploadSaysNotAllWereSynced() throws InterruptedException {
		login("bergfex@upmove.example", "bergfex");
		Activity old = new Activity(); // waits for the upload but has no row in the activity log
		old.setDate((int) (System.currentTimeMillis() / 1000 - 7 * 86400));
		old.setActivityFitnessData(lap(12, 40, 300));
		old.setLaps(new Lap[0]);
		UpmoveApiGateway.getInstance().saveActivityToSd(old);
		CyclometerAc ac = open();
		startLap(ac);
		drive(0, 5, 0);
		stopLap(ac);
		assertEquals("Es wurden nicht alle Aktivitäten korrekt synchronisiert.", sync(ac));
	}

	@Test
	public void syncWithNothingToDoSaysSo() throws InterruptedException {
		// A member with nothing recorded on the device; sync still asks the server for this
		// member's activities.
		login("gipfel@upmove.example", "gipfel");
		assertEquals("Es wurden keine neuen Aktivitäten gefunden.", sync(open()));
		assertTrue(stand.server.calls.contains("gipfel@upmove.example GetActivities"));
	}

	@Test
	public void noSyncWhileRecording() {
		login("bergfex@upmove.example", "bergfex");
		CyclometerAc ac = open();
		startLap(ac);
		// The server's call count before the click must still hold after it.
		int calls = stand.server.calls.size();
		ac.findViewById(R.id.cyclo_sync_btn).performClick();
		assertEquals("Während der Aufzeichnung kann nicht synchronisiert werden!", ShadowToast.getTextOfLatestToast());
		// The latest dialog is still the category chooser from startLap, so no sync confirmation
		// opened.
		assertEquals("Kategorie auswählen", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(calls, stand.server.calls.size());
	}

	@Test
	public void guestIsSentToWelcomeToSync() {
		assertFalse(UpmoveApiGateway.getInstance().isLoggedIn());
		CyclometerAc ac = open();
		ac.findViewById(R.id.cyclo_sync_btn).performClick();
		assertEquals(WelcomeAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** The map screen from the launcher, past its splash screen and the billing restore. */
	private static android.app.Activity map() throws Exception {
		android.app.Activity main = AppHost.launch().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The empty loop drains queued for-result starts, such as a guest's welcome screen, so
		// later checks see only new ones.
		while (shadowOf(main).getNextStartedActivityForResult() != null) // a guest's welcome screen
			;
		return main;
	}

	@Test
	public void compButtonOpensTheBikeComputerOnceBoughtAndLeadsBackToTheMap() throws Exception {
		android.app.Activity main = map();
		main.findViewById(R.id.main_comp_btn).performClick(); // not bought: the shop answers
		assertEquals("Einkauf wurde nicht abgeschlossen.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		// The purchase is set before the second launch so that the billing restore at start can
		// find it.
		IInAppBillingService.setPurchase(IabHelper.ITEM_TYPE_INAPP, "upmove.billing.cyclocomp");
		main = map();
		await(() -> UpmoveApiGateway.getInstance().isCycloCompEnabled()); // the start's billing restore
		main.findViewById(R.id.main_comp_btn).performClick();
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CyclometerAc.class.getName(), open.intent.getComponent().getClassName());
		// The bike computer is started for a result with MainAc's activity-log request code.
		assertEquals(MainAc.ACRC_ACTIVITYLOG, open.requestCode);
		CyclometerAc ac = Robolectric.buildActivity(CyclometerAc.class, open.intent).setup().get();
		idle();
		// The comp button on the bike computer finishes it, returning to the map.
		ac.findViewById(R.id.cyclo_comp_btn).performClick();
		assertTrue(ac.isFinishing());
	}

	private static View row(ListView _list, int _position) {
		// Asks the adapter for the row view directly, without a layout pass, so rows that are not
		// on screen can be read too.
		return _list.getAdapter().getView(_position, null, _list);
	}
}
