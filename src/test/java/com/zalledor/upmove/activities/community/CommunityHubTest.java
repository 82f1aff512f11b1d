/*
 * Checks the hub's tab order and its starting tab, and the forum areas that load there. A guest
 * who taps the blog tab gets a toast and stays on the forum. After login the same tap opens the
 * blog activity.
 */
package com.zalledor.upmove.activities.community;

import static com.zalledor.upmove.activities.community.Screens.*;
import static org.junit.Assert.*;
import static standin.server.TestServer.await;

import android.widget.ListView;
import android.widget.TabHost;

import com.zalledor.upmove.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestServer;

@RunWith(TestServer.Runner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Group.class, RealTabs.Lam.class })
public class CommunityHubTest {
	@Rule public TestServer stand = new TestServer();

	@Test
	public void opensOnTheForumAndKeepsGuestsOutOfTheBlog() throws InterruptedException {
		CommunityAc hub = hub().get();
		TabHost host = hub.getTabHost();
		assertEquals(Arrays.asList("Community", "Forum", "Event", "OnTour", "Msg", "Blog"), texts(host.getTabWidget()));
		assertEquals("forum", host.getCurrentTabTag());
		ListView areas = hub.getCurrentActivity().findViewById(R.id.community_list);
		// The area list is loaded from the server, so the test waits for exactly the two seeded
		// areas.
		await(() -> areas.getCount() == 2);
		assertEquals(Arrays.asList("Mountainbike", "Skitouren"), rows(areas));

		// As a guest the tap is refused with a toast, and the current tab tag stays "forum".
		tab(host, 5);
		assertEquals("Bitte zuerst einloggen", ShadowToast.getTextOfLatestToast());
		assertEquals("forum", host.getCurrentTabTag());

		login(BERGFEX);
		assertTrue(tab(host, 5) instanceof CommunityBlogAc);
		assertEquals("blog", host.getCurrentTabTag());
	}
}
