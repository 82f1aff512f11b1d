/*
 * Tests the event and OnTour tabs, whose searches run against the last known network position or,
 * with the "all" filter, without it. Before each test a position near Puchberg is set in the
 * shadowed LocationManager and the hub is built. The search helper types text, presses search and
 * waits for a new server call and a closed dialog before reading the rows. Each test then opens
 * one entry's detail and checks its fields and menu.
 */
package com.zalledor.upmove.activities.community;

import static com.zalledor.upmove.activities.community.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.TestServer.await;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.zalledor.upmove.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.server.TestServer;

/** The event and OnTour tabs: search near the last known position or all, and an entry's detail. */
@RunWith(TestServer.Runner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Group.class, RealTabs.Lam.class })
public class CommunityPlacesTest {
	@Rule public TestServer stand = new TestServer();
	// The hub's TabHost, built in the setup method after the location is set.
	private TabHost host;

	@Before
	public void nearPuchberg() {
		// The position must be stored before the hub is built, so the tabs find it when they
		// search. The time is set to now.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(47.79);
		here.setLongitude(15.91);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		host = hub().get().getTabHost();
	}

	/** Types the text, presses the keyboard's search key, and gives the rows found. */
	private List<String> search(Activity tab, String text) throws InterruptedException {
		EditText field = tab.findViewById(R.id.event_search_field);
		field.setText(text);
		// The call count is taken before searching, so the await waits for a call made by this
		// search and not an earlier one.
		int calls = stand.server.calls.size();
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = tab.findViewById(R.id.events_list);
		await(() -> stand.server.calls.size() > calls && !ShadowDialog.getLatestDialog().isShowing());
		return rows(list);
	}

	@Test
	public void findsEventsAndShowsOne() throws InterruptedException {
		Activity events = tab(host, 2);
		// An empty text with the default filter lists entries near the set position.
		List<String> near = search(events, "");
		assertTrue(near.get(0), near.get(0).startsWith("Skitourentag Obertauern | "));
		// The "all" filter widens the search, so the Leogang event can be found by name and is the
		// only match.
		events.findViewById(R.id.event_search_filter_all).performClick();
		assertEquals("Bike-Opening Leogang", search(events, "leogang").get(0).split(" \\| ")[0]);
		assertEquals(1, ((ListView) events.findViewById(R.id.events_list)).getCount());

		tapRow(events.findViewById(R.id.events_list), "Leogang");
		CommunityEventDetailAc detail = next(CommunityEventDetailAc.class).get();
		assertEquals("Community-Eintrag: Bike-Opening Leogang", text(detail, R.id.creator_title_txt));
		assertEquals("upmove", text(detail, R.id.user_title_txt));
		assertEquals("Hütten 39", text(detail, R.id.eventdetail_street_txt));
		assertEquals("5771 Leogang", text(detail, R.id.eventdetail_postal_city_txt));
		// The start is shown as day.month.year hours:minutes after a "Beginn: " label.
		assertTrue(text(detail, R.id.eventdetail_start).matches("Beginn: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
		assertTrue(text(detail, R.id.eventdetail_end).startsWith("Ende: "));
		assertEquals("Saisonstart mit Testbikes und Rennen.", text(detail, R.id.eventdetail_description));
		await(() -> "MTB".equals(text(detail, R.id.event_category_txt)));
		await(() -> ((ImageView) detail.findViewById(R.id.eventdetail_img)).getDrawable().getIntrinsicWidth() == 64); // the server's image
		assertNull(detail.findViewById(R.id.menu_upgrade)); // only the menu buttons the screen handles
		assertNotNull(detail.findViewById(R.id.menu_more));
	}

	@Test
	public void findsPlacesOnTourAndShowsOne() throws InterruptedException {
		Activity onTour = tab(host, 3);
		assertEquals("OnTour", text(onTour, R.id.tab_title_txt));
		// Near the set position the Puchberg entry comes first.
		assertEquals(Arrays.asList("Klosterwappen Hütte | Puchberg", "Gasthof Hochkar | Göstling", "Bike Store Graz | Graz"), search(onTour, ""));
		onTour.findViewById(R.id.event_search_filter_all).performClick();
		// With "all", the same three entries come in a different order, by name.
		assertEquals(Arrays.asList("Bike Store Graz | Graz", "Gasthof Hochkar | Göstling", "Klosterwappen Hütte | Puchberg"), search(onTour, ""));
		// The lower-case "zimmer" finds only Gasthof Hochkar, whose description begins with
		// "Zimmer".
		assertEquals(Arrays.asList("Gasthof Hochkar | Göstling"), search(onTour, "zimmer"));

		tapRow(onTour.findViewById(R.id.events_list), "Gasthof Hochkar");
		CommunityOnTourDetailAc detail = next(CommunityOnTourDetailAc.class).get();
		assertEquals("Community-Eintrag: Gasthof Hochkar", text(detail, R.id.creator_title_txt));
		assertEquals("Göstling", text(detail, R.id.tourdetail_postal_city_txt));
		assertEquals("Gasthof", text(detail, R.id.tour_category_txt));
		assertEquals("Zimmer und Küche direkt an der Piste.", text(detail, R.id.tourdetail_description));
		assertNull(detail.findViewById(R.id.menu_upgrade));
	}
}
