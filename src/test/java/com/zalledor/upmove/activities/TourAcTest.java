package com.zalledor.upmove.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.TestServer.await;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.comparator.TrackAlphabeticSortComparator;
import com.zalledor.upmove.data.api.RoadType;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.parameter.FindTracksParameter;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestServer;

@RunWith(TestServer.Runner.class)
public class TourAcTest {
	@Rule public TestServer stand = new TestServer();

	/**
	 * Static so that the static helpers, shared with another test class, can reach it without an
	 * instance.
	 */
	static final UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
	/**
	 * With "\\A" as delimiter, next() returns the whole stream as one token, so GPX holds the
	 * complete file text; it is read once, when the class loads.
	 */
	static final String GPX = new Scanner(TourAcTest.class.getResourceAsStream("zirbenweg.gpx"), "UTF-8").useDelimiter("\\A").next();

	// ---------------------------------------------------------------- helpers shared with TourDetailActivityTest
	static Application app() { return RuntimeEnvironment.getApplication(); }

	/** Storage mounted and the gateway's tour caches emptied, as after a fresh start. */
	static void fresh() {
		// Sets the shadowed storage state to mounted before the gateway touches its folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clears the in-memory caches, then the tour folder on storage, so no tour from an earlier
		// test remains in either.
		gw.resetTourCache();
		gw.clearTourFolder(app());
	}

	/**
	 * Uses the name part of the address as the password; assertTrue fails the test if the gateway
	 * refuses the login.
	 */
	static void login(String who) { assertTrue(gw.changeUserLogin(app(), who + "@upmove.example", who)); }

	/** A tour on the test's .gpx, asphalt for the first 1000 m, then trail. */
	static Track tour(int id, String name, Integer folderId) {
		Track t = new Track();
		t.setId(id);
		t.setName(name);
		t.setIsOwn(true);
		t.setCategoryId(1);
		// A length of 2224 m, 260 Hm and a duration of 50 appear in the lists as "2.2 km | 260 Hm
		// | 0:50 h:m".
		t.setLength(2224);
		t.setElevationDifference(260);
		t.setDuration(50);
		t.setFolderId(folderId);
		return t;
	}

	static TrackData data(int id) {
		TrackData d = new TrackData();
		d.setId(id);
		d.setTrackId(id);
		d.setData(new String[] { GPX });
		d.setFormat(1);
		RoadType asphalt = new RoadType(), trail = new RoadType();
		asphalt.setType(1);
		trail.setType(3);
		trail.setDistance(1000);
		d.setRoadTypes(new RoadType[] { asphalt, trail });
		return d;
	}

	/** Stores the tour as the app does (notuploaded/, alien/ or the base folder) and reloads the gateway's lists. */
	static Track save(Track t, boolean notUploaded) {
		// The caches are reset after the write, and getOwnTracks reloads them so the next read
		// sees the new tour.
		assertTrue(gw.saveTourToSd(t, data(t.getId()), notUploaded, app()));
		gw.resetTourCache();
		gw.getOwnTracks();
		return t;
	}

	/** Uploads a local tour of the logged-in user; returns the server's copy as stored on the device. */
	static Track upload(Track t) {
		assertTrue(gw.uploadTrack(t, data(t.getId()), app()));
		// The server assigns its own id, so the uploaded copy is found by name rather than by the
		// local negative id; get() throws if no tour has that name.
		return gw.getOwnTracks().stream().filter(x -> x.getName().equals(t.getName())).findFirst().get();
	}

	/** The user's tour on the server, as the app's search for own tours finds it. */
	static Track onServer(String name) {
		// Searches only the user's own tours, with the name as criteria, and returns the first hit
		// or null.
		List<Track> l = gw.findTracks(new FindTracksParameter.Builder().setOnlyUserTracks().setCriteria(name).create());
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * The path is appended to the base path as plain text, so callers pass names relative to it,
	 * such as "notuploaded/-4.uptrack".
	 */
	static File file(String path) { return new File(gw.getCurrentBasePath() + path); }

	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			// A missing or unreadable file reads as empty, so callers that poll with contains()
			// keep waiting.
			return "";
		}
	}

	/** Each row as the list shows it: "title | second line". */
	static List<String> rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, lv);
			rows.add(((TextView) v.findViewById(R.id.li_track_basic_info)).getText() + " | "
					+ ((TextView) v.findViewById(R.id.li_track_extended_info)).getText());
		}
		return rows;
	}

	static int row(ListView lv, String title) {
		// Matching the title followed by " |" keeps a title from matching a longer one that starts
		// with it. When no row matches, the error lists all rows.
		for (int i = 0; i < lv.getCount(); i++)
			if (rows(lv).get(i).startsWith(title + " |"))
				return i;
		throw new AssertionError(title + " not in " + rows(lv));
	}

	/** Rows of a list once the pager has made its page, else -1. */
	static int count(TourAc ac, int list) {
		ListView lv = ac.findViewById(list);
		// Returning -1 separates a page the pager has not built yet from an empty list.
		return lv == null ? -1 : lv.getCount();
	}

	static TourAc open() throws InterruptedException {
		TourAc ac = Robolectric.buildActivity(TourAc.class).setup().get();
		// The own-tours list may not exist yet when setup() returns, so open() waits for it.
		await(() -> ac.findViewById(R.id.tour_list_own) != null);
		return ac;
	}

	@Before
	public void setUp() { fresh(); }

	// ---------------------------------------------------------------- jobs

	@Test
	public void ownToursInFoldersFilteredAndMoved() throws Exception {
		login("bergfex");
		int winter = stand.server.member("bergfex@upmove.example").folders.get(1).id();
		// Two tours go to the server, one at the top level and one into Winter; the third stays
		// local in notuploaded/. Negative ids mark tours that were never uploaded.
		upload(tour(-2, "Almrunde", null));
		upload(tour(-3, "Bachweg", winter));
		save(tour(-4, "Zirbenweg", null), true);

		TourAc ac = open();
		ListView own = ac.findViewById(R.id.tour_list_own);
		await(() -> own.getCount() == 4);
		// Folders come first, each with its tour count. Bachweg sits inside Winter and is not
		// listed at the top level, which makes four rows.
		assertEquals(List.of("Lieblingstouren | 0 Touren", "Winter | 1 Touren", "Almrunde | 2.2 km | 260 Hm | 0:50 h:m",
				"Zirbenweg | 2.2 km | 260 Hm | 0:50 h:m"), rows(own));

		((TextView) ac.findViewById(R.id.filter_user)).setText("zirb");
		// The filter keeps both folders and matches "zirb" against "Zirbenweg" regardless of case,
		// leaving three rows.
		await(() -> own.getCount() == 3);
		assertEquals("Zirbenweg", rows(own).get(2).split(" \\|")[0]);
		((TextView) ac.findViewById(R.id.filter_user)).setText("");
		await(() -> own.getCount() == 4);

		own.performItemClick(null, row(own, "Winter"), 0);
		// Inside a folder, the first row is ".." with an empty second line, for going back up.
		assertEquals(List.of(".. | ", "Bachweg | 2.2 km | 260 Hm | 0:50 h:m"), rows(own));
		ac.onBackPressed(); // leaves the folder, not the screen
		assertFalse(ac.isFinishing());
		assertEquals(4, own.getCount());
		own.performItemClick(null, row(own, "Winter"), 0);
		own.getOnItemLongClickListener().onItemLongClick(own, null, row(own, "Bachweg"), 0); // into "Lieblingstouren"
		// Item 0 of the move dialog picks the first folder.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Waits both for the server to log the update and for the list to reload to four rows.
		await(() -> stand.server.calls.contains("bergfex@upmove.example UpdateTrack") && own.getCount() == 4);
		assertEquals(List.of("Lieblingstouren | 1 Touren", "Winter | 0 Touren", "Almrunde | 2.2 km | 260 Hm | 0:50 h:m",
				"Zirbenweg | 2.2 km | 260 Hm | 0:50 h:m"), rows(own)); // the reloaded list starts at the top again
		int favourites = stand.server.member("bergfex@upmove.example").folders.get(0).id();
		Track bach = onServer("Bachweg");
		assertEquals(Integer.valueOf(favourites), bach.folderId());
		// The device copy, named after the server id, is rewritten with the new folder id.
		await(() -> read(file(bach.getId() + ".uptrack")).contains("\"folderId\":" + favourites));
	}

	@Test
	public void aLocalTourMovedIntoAFolderKeepsItOnTheDevice() throws Exception {
		login("bergfex");
		int winter = stand.server.member("bergfex@upmove.example").folders.get(1).id();
		save(tour(-4, "Zirbenweg", null), true);
		TourAc ac = open();
		ListView own = ac.findViewById(R.id.tour_list_own);
		await(() -> own.getCount() == 3);
		own.getOnItemLongClickListener().onItemLongClick(own, null, row(own, "Zirbenweg"), 0);
		// Item 1 of the move dialog picks the second folder, Winter.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		await(() -> rows(own).contains("Winter | 1 Touren"));
		// A tour that was never uploaded is rewritten in notuploaded/ with the new folder and
		// stays marked as not uploaded.
		await(() -> read(file("notuploaded/-4.uptrack")).contains("\"folderId\":" + winter));
		assertTrue(gw.isTrackNotUploaded(-4));
	}

	@Test
	public void foreignToursOpenOnlyForPaidAccounts() throws Exception {
		Track alien = tour(77, "Patscherkofel", null);
		alien.setIsOwn(false);
		// Saved before login, with isOwn false, so the tour appears on the foreign page.
		save(alien, false);
		login("gipfel");
		TourAc ac = open();
		ListView foreign = ac.findViewById(R.id.tour_list_alien);
		await(() -> foreign.getCount() == 1);
		assertEquals(1, ((ViewPager) ac.findViewById(R.id.viewpager)).getCurrentItem()); // no own tours: the foreign page
		assertEquals("Patscherkofel | 2.2 km | 260 Hm | 0:50 h:m", rows(foreign).get(0));

		foreign.performItemClick(null, 0, 0);
		assertEquals(ac.getString(R.string.tour_alien_isliteuser), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(ac).getNextStartedActivity());

		// After the server changes the member type, logging in again refreshes the account the
		// screen checks when a foreign tour is clicked.
		stand.server.setMemberType("gipfel@upmove.example", 4); // a Lite subscription
		login("gipfel");
		foreign.performItemClick(null, 0, 0);
		Intent detail = shadowOf(ac).getNextStartedActivity();
		assertEquals(TourDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(77, detail.getIntExtra("upmove.tourdetail.id", 0));
		// The flag is true for this stored tour, while the search test expects false for a server
		// hit.
		assertTrue(detail.getBooleanExtra("upmove.tourdetail.isdown", false));
	}

	/** The list of the category dialog shown last (behind the progress dialogs). */
	static ListView categories() {
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks back from the newest shown dialog to the first whose class name starts with
		// "Choose". Without such a dialog the index drops below zero and get() throws.
		for (int i = shown.size() - 1; ; i--)
			if (shown.get(i).getClass().getSimpleName().startsWith("Choose"))
				return (ListView) shadowOf((AlertDialog) shown.get(i)).getView();
	}

	/** Picks the entry of the category dialog the search field's "search" key opened. */
	static void search(TourAc ac, String text, String category) {
		EditText field = ac.findViewById(R.id.tour_search_field);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView categories = categories();
		// Clicks every entry whose label matches, so an unknown category silently clicks nothing.
		for (int i = 0; i < categories.getCount(); i++)
			if (categories.getItemAtPosition(i).toString().equals(category))
				categories.performItemClick(null, i, 0);
	}

	/** Rows of the search list: "section header | name". */
	static List<String> results(ListView lv) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			TextView header = v.findViewById(R.id.li_track_sectioned_header);
			// Only the first row of a section shows its header; the other rows contribute an empty
			// header.
			rows.add((header.getVisibility() == View.VISIBLE ? header.getText() : "") + " | "
					+ ((TextView) v.findViewById(R.id.li_tracksec_basic_info)).getText());
		}
		return rows;
	}

	@Test
	public void searchesTheServerIntoDistanceSections() throws Exception {
		TourAc ac = open(); // nothing stored: the search page with all tours by name
		await(() -> count(ac, R.id.tour_list_search) == 3);
		ListView list = ac.findViewById(R.id.tour_list_search);
		// Page 2 of the pager is the search page.
		assertEquals(2, ((ViewPager) ac.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(List.of("0 - 10km | Hohe Wand Trail", " | Schneeberg Skitour", " | Wienerwald Runde"), results(list));

		Location here = new Location(LocationManager.NETWORK_PROVIDER); // Wiener Neustadt
		here.setLatitude(47.81);
		here.setLongitude(16.24);
		here.setElapsedRealtimeNanos(1);
		// The simulated fix gives the search a position, so the results are grouped into distance
		// bands from it rather than all falling into the first band.
		shadowOf((LocationManager) ac.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		search(ac, "trail", "MTB");
		// Waits for the second FindTracks call, after the initial listing, and for its two hits.
		await(() -> stand.server.calls.stream().filter(c -> c.endsWith("FindTracks")).count() == 2 && list.getCount() == 2);
		assertEquals(List.of("10 - 20km | Hohe Wand Trail", "20 - 50km | Wienerwald Runde"), results(list));
		assertEquals("2.9 km | 450 hm | 0:14 h:m",
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.li_tracksec_extended_info)).getText().toString());

		list.performItemClick(null, 1, 0);
		Intent detail = shadowOf(ac).getNextStartedActivity();
		int id = detail.getIntExtra("upmove.tourdetail.id", 0);
		// The hit is not stored on the device, but the gateway cache holds it under the id passed
		// in the intent.
		assertEquals("Wienerwald Runde", gw.loadTrackFromCache(id).getName());
		assertFalse(detail.getBooleanExtra("upmove.tourdetail.isdown", true));
	}

	@Test
	public void searchWithoutHitsSaysSo() throws Exception {
		TourAc ac = open();
		await(() -> count(ac, R.id.tour_list_search) == 3);
		ListView list = ac.findViewById(R.id.tour_list_search);
		search(ac, "Matterhorn", "Alle");
		await(() -> "Es wurden keine Touren gefunden.".equals(ShadowToast.getTextOfLatestToast()));
		// An empty result only shows a toast and leaves the previous three rows in place.
		assertEquals(3, list.getCount());
	}

	@Test
	public void syncNeedsALoginThenUploadsAndDownloadsTheUsersTours() throws Exception {
		login("bergfex");
		upload(tour(-2, "Gipfelkreuz", null)); // on the server, no longer on this device
		// Deleting the local copy after upload leaves that tour only on the server; the two saves
		// below then happen while logged out.
		assertTrue(gw.deleteTrackAndDataFromSD(onServer("Gipfelkreuz").getId(), false, true));
		assertTrue(gw.logout(app()));
		save(tour(-3, "Feierabendrunde", null), true);
		save(tour(999, "Alte Runde", null), false);

		TourAc ac = open();
		ListView own = ac.findViewById(R.id.tour_list_own);
		await(() -> own.getCount() == 2);
		ac.findViewById(R.id.tour_own_sync).performClick();
		// Syncing while logged out opens the welcome screen instead of syncing.
		assertEquals(WelcomeAc.class.getName(), shadowOf(ac).getNextStartedActivity().getComponent().getClassName());

		login("bergfex");
		ac.findViewById(R.id.tour_own_sync).performClick();
		// Waits until the synced list shows the member's folders at the top.
		await(() -> rows(own).size() == 4 && rows(own).get(0).startsWith("Lieblingstouren"));
		assertEquals(List.of("Lieblingstouren | 0 Touren", "Winter | 0 Touren", "Feierabendrunde | 2.2 km | 260 Hm | 0:50 h:m",
				"Gipfelkreuz | 2.2 km | 260 Hm | 0:50 h:m"), rows(own));
		int uploaded = onServer("Feierabendrunde").getId();
		assertTrue(file(uploaded + ".uptrack").exists());
		assertTrue(file(onServer("Gipfelkreuz").getId() + ".uptrackdata").exists());
		// After the sync, the stored tour 999 is gone, notuploaded/ is empty and -3 is no longer
		// marked as not uploaded.
		assertFalse(file("999.uptrack").exists());
		assertEquals(0, file("notuploaded").list().length);
		assertFalse(gw.isTrackNotUploaded(-3));
		// GetCategories is awaited on its own before the check of the other calls the sync made.
		await(() -> stand.server.calls.contains("bergfex@upmove.example GetCategories"));
		assertTrue(stand.server.calls.containsAll(List.of("bergfex@upmove.example GetTourFolder", "bergfex@upmove.example UploadTrack",
				"bergfex@upmove.example FindTracks", "bergfex@upmove.example DownloadTrackData")));
	}

	@Test
	public void importsAGpxAndAnUpmoveFileAsOwnLocalTours() throws Exception {
		save(tour(500, "Almrunde", null), false);
		File gpx = new File(app().getExternalFilesDir(null), "zirbenweg.gpx");
		Files.write(gpx.toPath(), GPX.getBytes(StandardCharsets.UTF_8));
		// INTENT_IMPORT, together with a file Uri and a MIME type, makes the screen import that
		// file when it starts.
		Intent view = new Intent(app(), TourAc.class).putExtra(TourAc.INTENT_IMPORT, true)
				.setDataAndType(Uri.fromFile(gpx), "application/gpx+xml");
		TourAc ac = Robolectric.buildActivity(TourAc.class, view).setup().get();
		// For the GPX the screen asks for a category. Picking MTB at position 0 stores categoryId
		// 1, as the file check below shows.
		ListView categories = categories();
		assertEquals("MTB", categories.getItemAtPosition(0).toString());
		categories.performItemClick(null, 0, 0);
		ListView own = ac.findViewById(R.id.tour_list_own);
		await(() -> own.getCount() == 2);
		assertEquals("Tour  erfolgreich importiert!", ShadowToast.getTextOfLatestToast());
		assertEquals("Zirbenweg | 2.2 km | 260 Hm | 0:50 h:m", rows(own).get(1));
		Track imported = (Track) own.getItemAtPosition(1);
		// The imported tour gets a negative local id and counts as not uploaded.
		assertTrue(imported.getId() < 0 && gw.isTrackNotUploaded(imported.getId()));
		String stored = read(file("notuploaded/" + imported.getId() + ".uptrack"));
		assertTrue(stored, stored.contains("\"categoryId\":1") && stored.contains("\"isOwn\":true"));

		Track shared = tour(55, "Lärchenweg", null);
		File upmove = gw.createEmailUpmoveFile(shared, data(55)); // as the detail screen shares a tour
		// The same intent is reused with the new file and type; this import shows no category
		// dialog and keeps the tour's name.
		view.setDataAndType(Uri.fromFile(upmove), "application/upmove");
		TourAc second = Robolectric.buildActivity(TourAc.class, view).setup().get();
		ListView list = second.findViewById(R.id.tour_list_own);
		await(() -> list.getCount() == 3);
		assertEquals("Lärchenweg | 2.2 km | 260 Hm | 0:50 h:m", rows(list).get(1));
		int id = ((Track) list.getItemAtPosition(1)).getId();
		// The imported tour gets a fresh negative id, not the 55 it was shared with.
		assertTrue(id < 0 && file("notuploaded/" + id + ".uptrackdata").exists());
	}

	@Test
	public void anUnreadableTourFileSaysSoAndClosesTheProgress() throws Exception {
		// file("") is the base folder itself, created so that an invalid tour file can be placed
		// in it.
		file("").mkdirs();
		Files.write(file("5.uptrack").toPath(), "kaputt".getBytes(StandardCharsets.UTF_8));
		Robolectric.buildActivity(TourAc.class).setup();
		await(() -> "Touren konnten nicht geladen werden.".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is the loading progress, which must be dismissed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aTourWithoutANameIsSortedAndFiltered() throws Exception {
		// Comparing a nameless Track with null must yield 0 rather than throw.
		assertEquals(0, new TrackAlphabeticSortComparator().compare(new Track(), null));
		save(tour(-4, "Zirbenweg", null), true);
		// A tour with a null name must not break sorting, and the filter leaves it out.
		save(tour(-5, null, null), true);
		TourAc ac = open();
		ListView own = ac.findViewById(R.id.tour_list_own);
		await(() -> own.getCount() == 2);
		((TextView) ac.findViewById(R.id.filter_user)).setText("zirb");
		await(() -> own.getCount() == 1);
		assertEquals("Zirbenweg", rows(own).get(0).split(" \\|")[0]);
	}
}
