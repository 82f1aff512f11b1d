/*
 * Exercises the forum path from area to category to topic list and then topic detail, on the test
 * server, as two users. A topic and its answer, written by one user, must show up for the other.
 * Writing happens on a separate create screen, so the list or detail below it is paused and
 * stopped meanwhile and resumed afterwards, as on a device. A last test blocks all AsyncTasks to
 * prove that destroying a detail screen closes its loading dialog.
 */
package com.zalledor.upmove.activities.community;

import static com.zalledor.upmove.activities.community.Screens.*;
import static org.junit.Assert.*;
import static standin.server.TestServer.await;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.zalledor.upmove.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestServer;

@RunWith(TestServer.Runner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Group.class, RealTabs.Lam.class })
public class CommunityForumTest {
	@Rule public TestServer stand = new TestServer();

	/** Forum tab, area Mountainbike, category Touren: the topic list. */
	private static ActivityController<CommunityForumListAc> topicsOfTouren() throws InterruptedException {
		// Each list is filled from the server, so every step waits for rows before tapping.
		// Otherwise tapRow would find nothing.
		ListView areas = hub().get().getCurrentActivity().findViewById(R.id.community_list);
		await(() -> areas.getCount() > 0);
		tapRow(areas, "Mountainbike");
		CommunityForumListAc categories = next(CommunityForumListAc.class).get();
		ListView list = categories.findViewById(R.id.community_list);
		await(() -> list.getCount() > 0);
		assertEquals("Mountainbike", text(categories, R.id.title_txt));
		assertEquals(Arrays.asList("Touren", "Technik"), rows(list));
		tapRow(list, "Touren");
		ActivityController<CommunityForumListAc> topics = next(CommunityForumListAc.class);
		ListView topicList = topics.get().findViewById(R.id.community_list);
		await(() -> topicList.getCount() > 0);
		return topics;
	}

	// Fills subject and message and sends, then waits until the create screen finishes. That
	// finish is the only sign here that the send completed.
	private static void write(TopicCreateAc create, String subject, String message) throws InterruptedException {
		((EditText) create.findViewById(R.id.subject_edt)).setText(subject);
		((EditText) create.findViewById(R.id.message_edt)).setText(message);
		create.findViewById(R.id.send_btn).performClick();
		await(create::isFinishing);
	}

	@Test
	public void aNewTopicAndItsAnswerReachTheOtherUser() throws InterruptedException {
		login(BERGFEX);
		ActivityController<CommunityForumListAc> topics = topicsOfTouren();
		ListView list = topics.get().findViewById(R.id.community_list);
		assertEquals(Arrays.asList("Forumsregeln (gesperrt)", "Schönste Runde im Wienerwald?"), rows(list));
		// The action button on the topic list opens the create screen. Pressing send on it while
		// the fields are empty must be refused.
		topics.get().findViewById(R.id.action_btn).performClick();
		TopicCreateAc create = next(TopicCreateAc.class).get();
		create.findViewById(R.id.send_btn).performClick();
		assertEquals("Bitte einen Text eingeben", ShadowToast.getTextOfLatestToast());
		// The list is taken through pause and stop before the write and restarted afterwards,
		// mirroring a device where it sits under the create screen. Its count reaching 3 after the
		// resume shows that the new topic is loaded on return.
		topics.pause().stop();
		write(create, "Trailsperren im Frühjahr", "Wo ist gerade gesperrt?");
		topics.restart().resume();
		await(() -> list.getCount() == 3);

		login(GIPFEL);
		ListView topicList = topicsOfTouren().get().findViewById(R.id.community_list);
		tapRow(topicList, "Trailsperren im Frühjahr");
		ActivityController<TopicDetailAc> detail = next(TopicDetailAc.class);
		ListView answers = detail.get().findViewById(R.id.answers_list);
		await(() -> answers.getCount() == 1);
		assertEquals("Trailsperren im Frühjahr", text(detail.get(), R.id.title_txt));
		// An answer row is author, a timestamp of digits, dots, colons and spaces, and then the
		// message. The row itself is passed as the failure message.
		assertTrue(rows(answers).get(0), rows(answers).get(0).matches("Bergfex \\| [0-9.: ]+ \\| Wo ist gerade gesperrt\\?"));
		detail.get().findViewById(R.id.action_btn).performClick();
		// The detail is stopped for the same reason as the list above. The second answer only
		// appears once the detail is resumed.
		detail.pause().stop();
		write(next(TopicCreateAc.class).get(), "Re: Trailsperren", "Am Anninger ist alles offen.");
		detail.restart().resume();
		await(() -> answers.getCount() == 2);
		assertTrue(rows(answers).get(1).startsWith("Gipfelstürmerin | "));
		assertTrue(rows(answers).get(1).endsWith(" | Am Anninger ist alles offen."));
	}

	@Test
	public void leavingATopicWhileItsAnswersLoadClosesTheProgress() throws InterruptedException {
		login(BERGFEX);
		ListView topicList = topicsOfTouren().get().findViewById(R.id.community_list);
		// With a no-op executor no AsyncTask ever runs, so the answers never arrive and the
		// progress dialog stays up.
		ShadowPausedAsyncTask.overrideExecutor(r -> { }); // the answers are still loading
		tapRow(topicList, "Wienerwald");
		ActivityController<TopicDetailAc> detail = next(TopicDetailAc.class);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Destroying the detail while the dialog shows must dismiss it.
		detail.pause().stop().destroy();
		assertFalse(progress.isShowing());
	}
}
