/*
 * Robolectric tests that drive TourDetailActivity against the server of the TestServer rule. They
 * cover the stats table, map overlays and altitude charts, download with login and limit, upload,
 * cover photo, rename, share and delete, navigation start, and load failures. Each test seeds a
 * tour and opens the screen with detail(), which waits for the asynchronous load. It then clicks
 * views and reads back widgets, dialogs, toasts, files and server state. The static helpers turn
 * widget trees into plain strings or numbers, and found(), download() and share() replay the steps
 * a user takes before a check, so the tests share them.
 */
package com.zalledor.upmove.activities;

import static com.zalledor.upmove.activities.TourAcTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.TestServer.await;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.zalledor.upmove.R;
import com.zalledor.upmove.config.ApiConstants;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.api.RoadTypePercentage;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.parameter.FindTracksParameter;
import com.zalledor.upmove.dialog.FullScreenImageDialog;
import com.zalledor.upmove.overlay.UpmovePathOverlay;
import com.zalledor.upmove.utilities.IntentUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestServer;

/**
 * TestServer.Runner runs each test, and the stand rule exposes the server whose members, download
 * counts and recorded calls the tests inspect.
 */
@RunWith(TestServer.Runner.class)
public class TourDetailActivityTest {
	@Rule public TestServer stand = new TestServer();

	@Before
	public void setUp() { fresh(); }

	/**
	 * Reads a private field by reflection, used here for mPaint and mPoints of UpmovePathOverlay
	 * and mChart of the chart view. getDeclaredField looks only at the runtime class itself, so a
	 * field declared in a superclass throws NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The detail screen as TourAc opens it, once the tour is loaded. */
	static TourDetailActivity detail(int id, boolean downloaded) throws InterruptedException {
		// setup() runs the activity through create, start and resume, but the tour details arrive
		// asynchronously. The method therefore blocks in await until the header start button has
		// text, the sign that the screen is filled.
		TourDetailActivity ac = Robolectric.buildActivity(TourDetailActivity.class,
				IntentUtil.getTourDetailIntent(app(), id, downloaded)).setup().get();
		await(() -> text(ac, R.id.tourdetail_header_start_btn).length() > 0);
		return ac;
	}

	/**
	 * Casts to TextView, so an id of another widget type fails with ClassCastException, and an id
	 * missing from the layout fails with NullPointerException.
	 */
	static String text(android.app.Activity ac, int id) { return ((TextView) ac.findViewById(id)).getText().toString(); }

	/**
	 * Returns the resource id Robolectric recorded when the drawable was created, so tests can
	 * compare a shown image against R.drawable constants.
	 */
	static int resource(ImageView iv) { return shadowOf(iv.getDrawable()).getCreatedFromResId(); }

	/** The stats table row by row: "title value", stars as * (full), + (half), - (empty). */
	static List<String> table(TourDetailActivity ac) {
		TableLayout t = ac.findViewById(R.id.tourdetail_stats_table);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < t.getChildCount(); i++) {
			TableRow r = (TableRow) t.getChildAt(i);
			// The title is trimmed and followed by one space, so a title cell "Länge:" with a
			// value "2.2 km" becomes "Länge: 2.2 km".
			String row = ((TextView) r.getChildAt(0)).getText().toString().trim() + " ";
			// A value cell is either a TextView or a group whose first five children are star
			// ImageViews; any other child type fails the cast.
			if (r.getChildAt(1) instanceof TextView)
				row += ((TextView) r.getChildAt(1)).getText();
			else
				for (int s = 0; s < 5; s++) {
					int star = resource((ImageView) ((ViewGroup) r.getChildAt(1)).getChildAt(s));
					// Each star is mapped by its drawable. The first test sets an uphill rating of
					// 3.5 and expects three full, one half and one empty star, "***+-".
					row += star == R.drawable.star_full ? "*" : star == R.drawable.star_half ? "+" : "-";
				}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * A downloaded tour with road types, description and creation time must fill the table, the
	 * map, both altitude charts and the map controls.
	 */
	@Test
	public void showsStatsMapAndAltitudeChart() throws Exception {
		gw.loadCategoriesIntoCache(); // as the app's start loads the configuration
		gw.loadCategoryRoadTypesIntoCache();
		Track t = tour(-2, "Zirbenweg", null);
		t.setUphill(3.5f);
		t.setDescription("Durch den Zirbenwald zur Alm.");
		// Road types come as JSON. Type 1 at 45% and type 3 at 55% show up as the rows "Asphalt
		// Hauptstraße 45%" and "Trail 55%", and as the first and last path colours on the map.
		t.setRoadTypesPercentage(new Gson().fromJson("[{type:1,percentage:45},{type:3,percentage:55}]", RoadTypePercentage[].class));
		t.setCreated(new java.util.GregorianCalendar(2023, java.util.Calendar.JULY, 14, 9, 0).getTime());
		save(t, true); // written and read back with the tour's own date

		// Opened as downloaded, so the start button reads "Nav starten" rather than "Downloaden".
		TourDetailActivity ac = detail(-2, true);
		ViewGroup chart = ac.findViewById(R.id.tourdetail_graph_container);
		// The altitude chart is added only after the load, so the test waits for it before any
		// assertion.
		await(() -> chart.getChildCount() == 1);
		assertEquals("Zirbenweg", text(ac, R.id.tourdetail_title));
		// The downward height difference has no value and shows "-"; the creation row is formatted
		// from the time set above.
		assertEquals(List.of("Länge: 2.2 km", "Höhendifferenz: 260 m", "Höhendifferenz abwärts: - m", "Dauer: 0:50 h:m",
				"Schwierigkeit Uphill: ***+-", "Asphalt Hauptstraße 45%", "Trail 55%", "Erstellt Jul 14, 2023"), table(ac));
		assertEquals("Durch den Zirbenwald zur Alm.", text(ac, R.id.tourdetail_description));
		// No thumbnail was set, so the cover shows the camera placeholder.
		assertEquals(R.drawable.ic_missing_banner_camera, resource(ac.findViewById(R.id.tourdetail_img)));
		assertEquals("Nav starten", text(ac, R.id.tourdetail_header_start_btn));
		assertEquals(View.VISIBLE, ac.findViewById(R.id.tourdetail_header_upload_btn).getVisibility());

		MapView map = ac.findViewById(R.id.tourdetail_mapview);
		List<Integer> colours = new ArrayList<>();
		List<?> last = null;
		int markers = 0;
		// Walks the overlays in the manager's order. Each UpmovePathOverlay is one coloured
		// stretch of the path, and each ItemizedIconOverlay counts as a marker layer.
		for (Overlay o : map.getOverlayManager()) {
			if (o instanceof UpmovePathOverlay) {
				// Masking with 0xFFFFFF drops the alpha byte, so a paint colour 0xFFFF00FF
				// compares as 0xFF00FF. last keeps the points of the final path overlay only.
				colours.add(((android.graphics.Paint) field(o, "mPaint")).getColor() & 0xFFFFFF);
				last = (List<?>) field(o, "mPoints");
			}
			markers += o instanceof ItemizedIconOverlay ? 1 : 0;
		}
		assertEquals(0xFF00FF, (int) colours.get(0)); // asphalt, then trail
		assertEquals(0xE00000, (int) colours.get(colours.size() - 1));
		assertEquals(new android.graphics.Point(47220000, 11400000), last.get(last.size() - 1)); // up to the finish
		assertEquals(2, markers);
		assertEquals(47.21, map.getMapCenter().getLatitude(), 0.01);

		assertEquals(View.VISIBLE, chart.getVisibility());
		XYChart graph = (XYChart) field(chart.getChildAt(0), "mChart");
		// The first series holds six altitude points; index 5 is the last one, whose y must be
		// 1150.
		assertEquals(6, graph.getDataset().getSeries()[0].getItemCount());
		assertEquals(1150, graph.getDataset().getSeries()[0].getY(5), 0);
		ViewGroup page3 = ac.findViewById(R.id.tourdetail_graph2_root);
		((android.widget.ViewFlipper) ac.findViewById(R.id.tourdetail_viewflipper)).setDisplayedChild(2);
		com.zalledor.upmove.AppHost.screen(ac);
		View chart3 = page3.getChildAt(page3.getChildCount() - 1);
		assertTrue(chart3 instanceof GraphicalView && chart3.getHeight() > 100); // the chart on page 3, with room
		((android.widget.ViewFlipper) ac.findViewById(R.id.tourdetail_viewflipper)).setDisplayedChild(0);

		assertEquals("Wanderkarte", text(ac, R.id.tourdetail_provider_text));
		ac.findViewById(R.id.tourdetail_provider_btn).performClick(); // the winter map is not bought: skipped
		assertEquals("CycleMap", text(ac, R.id.tourdetail_provider_text));
		// The switch is also persisted in shared preferences, not only shown on screen.
		assertEquals(4, gw.getShared().getInt("com.brisalor.lastusedmapprovider", -1));
		// The maximize button toggles. The first tap hides the header and shows the download
		// button, and the second brings the header back.
		ac.findViewById(R.id.tourdetail_maximize_btn).performClick();
		assertEquals(View.GONE, ac.findViewById(R.id.tourdetail_header_root).getVisibility());
		assertEquals(View.VISIBLE, ac.findViewById(R.id.tourdetail_download_btn).getVisibility());
		ac.findViewById(R.id.tourdetail_maximize_btn).performClick();
		assertEquals(View.VISIBLE, ac.findViewById(R.id.tourdetail_header_root).getVisibility());
	}

	/** A server tour as the search list hands it to the detail screen. */
	static Track found(String name) {
		// Searches the server by name and takes the first hit, so a search without results throws
		// IndexOutOfBoundsException. The hit is then cached as the search list would before
		// opening the detail screen.
		Track t = gw.findTracks(new FindTracksParameter.Builder().setCriteria(name).create()).get(0);
		gw.addTrackToCache(t);
		return t;
	}

	/** Taps the header's start button and confirms the download disclaimer; returns the server's answer. */
	static String download(TourDetailActivity ac) throws InterruptedException {
		// The disclaimer must be the newest alert right after the tap, or the title assertion
		// fails.
		ac.findViewById(R.id.tourdetail_header_start_btn).performClick();
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tour Download", shadowOf(disclaimer).getTitle());
		disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The answer dialog reuses the title "Tour Download", so the wait compares identity as
		// well as title. Without that it would return at once with the disclaimer itself.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != disclaimer
				&& "Tour Download".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void downloadNeedsALoginAndCountsAgainstTheLiteLimit() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE); // granted at install (target SDK 22)
		Track hohe = found("Hohe Wand");
		TourDetailActivity ac = detail(hohe.getId(), false);
		assertEquals("Downloaden", text(ac, R.id.tourdetail_header_start_btn));
		assertEquals(View.INVISIBLE, ac.findViewById(R.id.tourdetail_header_edit_btn).getVisibility());
		assertEquals("Hohe Wand Trail", text(ac, R.id.tourdetail_title));
		ac.findViewById(R.id.tourdetail_header_start_btn).performClick(); // a guest
		// Without a login the tap starts WelcomeAc instead of downloading, and nothing is written
		// under alien.
		assertEquals(WelcomeAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
		assertFalse(file("alien").exists());

		// The member is set to 4 downloads, so this one brings the count to 5 and the answer warns
		// that no more are allowed.
		login("gipfel");
		stand.server.member("gipfel@upmove.example").downloads = 4; // one download left
		String answer = download(ac);
		assertTrue(answer, answer.startsWith("Die Tour wurde erfolgreich heruntergeladen. Du darfst jedoch keine weitere Touren mehr herunterladen."));
		assertEquals("Nav starten", text(ac, R.id.tourdetail_header_start_btn));
		assertTrue(read(file("alien/" + hohe.getId() + ".uptrack")).contains("Hohe Wand Trail"));
		assertTrue(file("alien/" + hohe.getId() + ".uptrackdata").exists());
		// found() searches again, so the count comes fresh from the server, not from the earlier
		// Track object; the tour's own first download shows as 1.
		assertEquals(Integer.valueOf(1), found("Hohe Wand").getDownloads());
		assertEquals(5, stand.server.member("gipfel@upmove.example").downloads);

		Track schnee = found("Schneeberg");
		TourDetailActivity next = detail(schnee.getId(), false);
		// At 5 downloads the next one is refused: the button keeps "Downloaden" and no .uptrack
		// file is written.
		answer = download(next);
		assertTrue(answer, answer.startsWith("Du darfst keine weiteren Touren mehr herunterladen."));
		assertEquals("Downloaden", text(next, R.id.tourdetail_header_start_btn));
		assertFalse(file("alien/" + schnee.getId() + ".uptrack").exists());

		// on the Drei network the limit is gone
		shadowOf((android.telephony.TelephonyManager) app().getSystemService(android.content.Context.TELEPHONY_SERVICE)).setNetworkOperator("23205");
		// The same activity retries after the refusal. With the operator changed, the download
		// goes through although the member is still at the limit.
		answer = download(next);
		assertEquals("Die Tour wurde erfolgreich heruntergeladen. Als Drei Kunde steht dir der Tourendownload uneingeschr\u00e4nkt zur Verf\u00fcgung!", answer);
		assertTrue(file("alien/" + schnee.getId() + ".uptrack").exists());
	}

	/** A small JPEG, as a camera writes it. */
	static void jpeg(File f) throws Exception {
		// Creates missing parent folders first. ImageIO.write returns false when no JPEG writer is
		// found, and the assert turns that into a failure; an 8 by 8 RGB image is enough to decode
		// as a cover.
		f.getParentFile().mkdirs();
		assertTrue(ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f));
	}

	@Test
	public void uploadSendsTheTourWithItsCoverAndKeepsTheServersCopy() throws Exception {
		login("bergfex");
		// The tour is saved twice: once to create it, and once more after the cover file exists so
		// the thumbnail path is stored.
		Track t = save(tour(-2, "Feierabendrunde", null), true);
		File cover = file("images/-2.jpg");
		jpeg(cover);
		t.setThumbnailUrl(cover.getPath());
		save(t, true);
		TourDetailActivity ac = detail(-2, true);
		View upload = ac.findViewById(R.id.tourdetail_header_upload_btn);
		assertEquals(View.VISIBLE, upload.getVisibility());

		upload.performClick();
		// The upload finishes asynchronously; the success toast is the signal that the server
		// state can be checked.
		await(() -> "Tour wurde erfolgreich upgeloadet.".equals(ShadowToast.getTextOfLatestToast()));
		Track uploaded = onServer("Feierabendrunde");
		// The cover is renamed after the server's id, so the thumbnail becomes RESOURCE_BASE_URL
		// plus images/<id>.jpg.
		assertEquals(ApiConstants.RESOURCE_BASE_URL + "images/" + uploaded.getId() + ".jpg", uploaded.getThumbnailUrl());
		assertTrue(read(file(uploaded.getId() + ".uptrack")).contains("Feierabendrunde"));
		assertTrue(file(uploaded.getId() + ".uptrackdata").exists());
		// After the upload the copy under notuploaded and the cover file are removed, and tour -2
		// no longer counts as not uploaded.
		assertFalse(file("notuploaded/-2.uptrack").exists() || cover.exists());
		assertFalse(gw.isTrackNotUploaded(-2));
		assertTrue(ac.isFinishing()); // its local tour is gone: no second upload, no navigation to it
	}

	/** The device's media store, which the framework asks to scan a file handed to the camera: it keeps the file. */
	public static class MediaStoreProvider extends android.content.ContentProvider {
		/**
		 * Answers any call with a Bundle whose EXTRA_STREAM is a file Uri of the given path; the
		 * method name and extras are ignored.
		 */
		@Override
		public android.os.Bundle call(String method, String path, android.os.Bundle extras) {
			android.os.Bundle b = new android.os.Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return b;
		}

		/**
		 * onCreate returns true so the provider counts as loaded; the remaining operations are
		 * stubs returning null or 0.
		 */
		public boolean onCreate() { return true; }
		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, android.content.ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void coverPhotoFromTheCameraOrTheGallery() throws Exception {
		// Registers the provider under the media store authority before the camera flow starts, so
		// calls to that authority reach it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		save(tour(-2, "Zirbenweg", null), true);
		TourDetailActivity ac = detail(-2, true);
		ImageView cover = ac.findViewById(R.id.tourdetail_img);
		cover.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.takepicture_camera_button).performClick();
		Intent camera = shadowOf(ac).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The EXTRA_OUTPUT Uri names the file the camera is to write, which must be images/-2.jpg
		// for tour -2.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(file("images/-2.jpg"), photo);
		jpeg(photo); // the camera app takes the photo
		// The result is RESULT_OK with no data, so the activity must rely on the file it named. It
		// shows that file as the cover and stores its plain path as thumbnailUrl.
		shadowOf(ac).receiveResult(camera, Activity.RESULT_OK, null);
		assertNotEquals(R.drawable.ic_missing_banner_camera, resource(cover));
		assertTrue(read(file("notuploaded/-2.uptrack")).contains("\"thumbnailUrl\":\"" + photo.getPath() + "\""));

		cover.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.takepicture_gallery_button).performClick();
		Intent gallery = shadowOf(ac).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File picked = new File(app().getExternalFilesDir(null), "alm.jpg");
		jpeg(picked);
		// The gallery result carries the picked image as data. Unlike the camera case, the
		// thumbnail then stores the Uri string, not a file path.
		shadowOf(ac).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertTrue(read(file("notuploaded/-2.uptrack")).contains("\"thumbnailUrl\":\"" + Uri.fromFile(picked) + "\""));
		// Changing the cover keeps the tour marked as not uploaded.
		assertTrue(gw.isTrackNotUploaded(-2));
	}

	/**
	 * Opens the edit dialog, taps the given button and unwraps the chooser's EXTRA_INTENT. It
	 * returns null when no activity was started, as when the purchase flow runs instead.
	 */
	static Intent share(TourDetailActivity ac, int button) {
		ac.findViewById(R.id.tourdetail_header_edit_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		Intent chooser = shadowOf(ac).getNextStartedActivity();
		return chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void renameShareWithThePurchaseAndDelete() throws Exception {
		// Clears purchases so the share buttons start unbought, whatever an earlier test set.
		IInAppBillingService.clearPurchases();
		login("gipfel");
		save(tour(-2, "Zirbenweg", null), true);
		TourDetailActivity local = detail(-2, true);
		local.findViewById(R.id.tourdetail_header_edit_btn).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.tour_edit_tv)).setText(" Zirbenweg am Abend ");
		edit.findViewById(R.id.tour_edit_btn).performClick();
		assertEquals("Zirbenweg am Abend", text(local, R.id.tourdetail_title));
		assertTrue(read(file("notuploaded/-2.uptrack")).contains("\"name\":\"Zirbenweg am Abend\""));

		Track bergsee = upload(tour(-3, "Bergsee", null));
		TourDetailActivity ac = detail(bergsee.getId(), true);
		assertNull(share(ac, R.id.tour_sendupmove_btn)); // not bought: the purchase flow instead
		assertEquals("Einkauf wurde nicht abgeschlossen.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Of all shown dialogs that have a name field, reduce keeps the last, the edit dialog just
		// opened for the uploaded tour, and its field must be GONE.
		assertEquals(View.GONE, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.tour_edit_tv) != null)
				.reduce((a, b) -> b).get().findViewById(R.id.tour_edit_tv).getVisibility()); // uploaded: no renaming

		IInAppBillingService.setPurchase("inapp", "upmove.billing.shareemail");
		TourDetailActivity bought = detail(bergsee.getId(), true); // restores the purchases a second after it starts
		// Idling the main looper one second lets the delayed restore run; the share-email flag
		// then turns on asynchronously, so the test waits for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(() -> gw.isShareEmailEnabled());
		Intent upmove = share(bought, R.id.tour_sendupmove_btn);
		assertEquals("application/upmove", upmove.getType());
		// The shared file is read back from the EXTRA_STREAM Uri path: the upmove export holds the
		// tour as JSON, and the GPX export holds its trackpoints.
		assertTrue(read(new File(((Uri) upmove.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())).contains("\"name\":\"Bergsee\""));
		Intent gpx = share(bought, R.id.tour_sendgpx_btn);
		assertEquals("application/gpx", gpx.getType());
		assertTrue(read(new File(((Uri) gpx.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())).contains("<trkpt lat=\"47.2200\""));

		bought.findViewById(R.id.tourdetail_header_edit_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tour_delete_btn).performClick();
		// Confirms the delete alert. The server records the call under the member's login followed
		// by DeleteTrack, and the tour then vanishes from the server, the local files and the
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> stand.server.calls.contains("gipfel@upmove.example DeleteTrack"));
		await(() -> onServer("Bergsee") == null);
		assertFalse(file(bergsee.getId() + ".uptrack").exists() || file(bergsee.getId() + ".uptrackdata").exists());
		assertTrue(bought.isFinishing());
	}

	@Test
	public void startsNavigationAndShowsTheProfileFullScreen() throws Exception {
		Track t = tour(40, "Zirbenweg", null);
		t.setTrackProfileImageUrl(ApiConstants.RESOURCE_BASE_URL + "images/profile40.png");
		save(t, false);
		TourDetailActivity ac = detail(40, true);
		// The orientation sensor is added before the profile is opened, so the full-screen dialog
		// has a sensor to register with.
		shadowOf((SensorManager) ac.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		ImageView profile = ac.findViewById(R.id.tourdetail_graph_img);
		profile.performClick();
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full instanceof FullScreenImageDialog && full.isShowing());
		ShadowSensorManager sensors = shadowOf((SensorManager) ac.getSystemService(Context.SENSOR_SERVICE));
		// The dialog registers its mSensorListener while shown and unregisters it when a tap on
		// the image dismisses it.
		assertTrue(sensors.hasListener(((FullScreenImageDialog) full).mSensorListener));
		full.findViewById(R.id.dia_fsimage).performClick();
		assertFalse(full.isShowing());
		assertFalse(sensors.hasListener(((FullScreenImageDialog) full).mSensorListener));

		// Starting navigation opens MainAc, finishes the detail screen and leaves a NavTour with
		// the tour's id, distance, own flag and profile image URL.
		ac.findViewById(R.id.tourdetail_header_start_btn).performClick();
		assertEquals(MainAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ac.isFinishing());
		NavTour nav = gw.getNavigateTour();
		assertEquals(40, nav.getTourId());
		assertEquals(2224, nav.getTourDistance());
		assertTrue(nav.isOwn());
		assertEquals(t.getTrackProfileImageUrl(), nav.getAltitudeUrl());
	}

	@Test
	public void aDownloadedTourMissingFromTheCacheSaysSo() throws Exception {
		// Id 4711 was never saved, yet the intent says downloaded, so loading fails with a toast
		// and the activity finishes.
		TourDetailActivity ac = Robolectric.buildActivity(TourDetailActivity.class,
				IntentUtil.getTourDetailIntent(app(), 4711, true)).setup().get();
		await(() -> "Leider trat ein Fehler beim laden der Tourdetails auf.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ac.isFinishing());
	}

	@Test
	public void aTourWithoutLengthChartsToItsLastPoint() throws Exception {
		Track t = tour(-2, "Zirbenweg", null);
		// With no length the x axis ends at the last altitude point's x (index 5 of six), the
		// table shows "-", and navigation gets a distance of 0.
		t.setLength(null);
		save(t, true);
		TourDetailActivity ac = detail(-2, true);
		ViewGroup chart = ac.findViewById(R.id.tourdetail_graph_container);
		await(() -> chart.getChildCount() == 1);
		XYChart graph = (XYChart) field(chart.getChildAt(0), "mChart");
		assertEquals(graph.getDataset().getSeries()[0].getX(5), graph.getRenderer().getXAxisMax(), 0);
		assertEquals("Länge: - km", table(ac).get(0));
		ac.findViewById(R.id.tourdetail_header_start_btn).performClick();
		assertEquals(0, gw.getNavigateTour().getTourDistance());
	}
}
