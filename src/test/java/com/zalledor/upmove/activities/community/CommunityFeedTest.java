/*
 * Drives the community hub against the test server as two seeded users, so a blog entry written by
 * one must reach the other's feed. The first test posts through the blog tab, switches user, and
 * then checks the feed row, its star rating and the opened detail. The second test checks that an
 * empty entry is stopped before any request is sent. Screen steps come from Screens, and RealTabs
 * makes the tabs start real child activities.
 */
package com.zalledor.upmove.activities.community;

import static com.zalledor.upmove.activities.community.Screens.*;
import static org.junit.Assert.*;
import static standin.server.TestServer.await;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import com.zalledor.upmove.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestServer;

/** The blog tab writes into the community feed that other users read. */
@RunWith(TestServer.Runner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Group.class, RealTabs.Lam.class })
public class CommunityFeedTest {
	@Rule public TestServer stand = new TestServer();

	@Test
	public void aBlogEntryShowsInTheOthersFeed() throws InterruptedException {
		login(BERGFEX);
		// Index 5 is the blog tab. That tab is only open to a logged-in user, so login has to come
		// first.
		CommunityBlogAc blog = (CommunityBlogAc) tab(hub().get().getTabHost(), 5);
		EditText text = blog.findViewById(R.id.blog_edt);
		text.setText("Neuer Trail am Anninger ist offen.");
		blog.findViewById(R.id.create_btn).performClick();
		await(() -> "Blogeintrag gesendet".equals(ShadowToast.getTextOfLatestToast()));
		// A sent entry clears the input field, so an entry cannot be sent twice by accident.
		assertEquals("", text.getText().toString());

		login(GIPFEL);
		TabHost host = hub().get().getTabHost();
		ListView feed = tab(host, 0).findViewById(R.id.community_list);
		// The feed loads asynchronously, so the test waits for three rows, the new entry among
		// them, before reading them.
		await(() -> feed.getCount() == 3);
		assertEquals("Bergfex | Bergfex", rows(feed).get(0));
		LinearLayout stars = feed.getAdapter().getView(0, null, feed).findViewById(R.id.rating_lay_ref);
		// The first child of the rating layout holds one view per star, and the new entry shows
		// five.
		assertEquals(5, ((LinearLayout) stars.getChildAt(0)).getChildCount());

		tapRow(feed, "Bergfex");
		CommunityMsgDetailAc detail = next(CommunityMsgDetailAc.class).get();
		assertEquals("Bergfex", text(detail, R.id.user_title_txt));
		assertEquals("Neuer Trail am Anninger ist offen.", text(detail, R.id.message_description_txt));
		ImageView avatar = detail.findViewById(R.id.avatar_title_img);
		await(() -> avatar.getDrawable().getIntrinsicWidth() == 64); // the server's 64 px avatar, not the 48 px placeholder
	}

	@Test
	public void anEmptyBlogEntryIsRefused() throws InterruptedException {
		login(BERGFEX);
		CommunityBlogAc blog = (CommunityBlogAc) tab(hub().get().getTabHost(), 5);
		blog.findViewById(R.id.create_btn).performClick();
		assertEquals("Bitte einen Text eingeben", ShadowToast.getTextOfLatestToast());
		// Calls are recorded as strings, and none may end in SendBlogEntry, which proves the check
		// runs before the network.
		assertFalse(stand.server.calls.stream().anyMatch(c -> c.endsWith("SendBlogEntry")));
	}
}
