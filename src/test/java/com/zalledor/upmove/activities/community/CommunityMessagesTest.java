/*
 * Tests private messages through the Msg tab's nested folder tabs, with two seeded users on the
 * test server. A sent message must land in the sender's outbox and the receiver's inbox, and an
 * answer written from a message's detail must reach its sender. Without receivers, a send is
 * refused before any server call. When the server is stopped, repeated sends fail but keep the
 * chosen receiver. The helpers open the folders, wait out the loading dialogs, fill the create
 * form and pick receivers through the search screen.
 */
package com.zalledor.upmove.activities.community;

import static com.zalledor.upmove.activities.community.Screens.*;
import static org.junit.Assert.*;
import static standin.server.TestServer.await;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalledor.upmove.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestServer;

/** Private messages: the Msg tab's inbox, outbox and new message, the receiver picker, a message's detail. */
@RunWith(TestServer.Runner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Group.class, RealTabs.Lam.class })
public class CommunityMessagesTest {
	@Rule public TestServer stand = new TestServer();

	/** The Msg tab's folder tabs. */
	private static TabHost folders() {
		// Index 4 of the hub is the Msg tab, whose activity hosts its own TabHost with the
		// folders.
		return ((CommunityMyMessageAc) tab(hub().get().getTabHost(), 4)).getTabHost();
	}

	private static ListView inbox(TabHost folders) throws InterruptedException {
		Activity inbox = tab(folders, 0);
		// The inbox is read only after the latest progress dialog has closed, so its rows are
		// loaded by then.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		return inbox.findViewById(R.id.my_messages_list);
	}

	private static void write(Activity create, String subject, String message) {
		((EditText) create.findViewById(R.id.subject_edt)).setText(subject);
		((EditText) create.findViewById(R.id.message_edt)).setText(message);
		create.findViewById(R.id.send_btn).performClick();
	}

	/** Opens the receiver picker from the new message, searches the name, ticks the one found and takes it. */
	private void pick(Activity create, String name) throws InterruptedException {
		// Tapping the receiver text opens the search screen. The test waits until the initial user
		// list has loaded before searching.
		create.findViewById(R.id.choose_receiver_txt).performClick();
		CommunitySearchUsersAc search = next(CommunitySearchUsersAc.class).get();
		ListView users = search.findViewById(R.id.user_list);
		await(() -> users.getCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		EditText field = search.findViewById(R.id.friend_search_field);
		field.setText(name);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search counts as done once a FindUser call is recorded and the dialog has closed.
		// The name must then match exactly one user.
		await(() -> stand.server.calls.stream().anyMatch(c -> c.endsWith(" FindUser")) && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, users.getCount());
		tapRow(users, name);
		search.findViewById(R.id.choose_receivers_btn).performClick();
		// Taking the ticked users returns to the create screen, which shows them in the receiver
		// text.
		await(() -> text(create, R.id.choose_receiver_txt).length() > 0);
	}

	@Test
	public void aMessageReachesTheReceiversInboxAndTheSendersOutbox() throws InterruptedException {
		login(BERGFEX);
		TabHost folders = folders();
		inbox(folders);
		// A fresh user's inbox shows the no-messages text.
		assertEquals(View.VISIBLE, ((CommunityMyMessageAc) folders.getContext()).getCurrentActivity().findViewById(R.id.no_messages_txt).getVisibility());
		Activity create = tab(folders, 2);
		pick(create, "Gipfelstürmerin");
		assertEquals("Gipfelstürmerin", text(create, R.id.choose_receiver_txt));
		write(create, "Hohe Wand", "Fährst du am Sonntag mit?");
		// A successful send switches the folders to the outgoing tab and clears the chosen
		// receiver.
		await(() -> "outgoing".equals(folders.getCurrentTabTag()));
		assertEquals("", text(create, R.id.choose_receiver_txt));
		ListView outbox = ((CommunityMyMessageAc) folders.getContext()).getCurrentActivity().findViewById(R.id.my_messages_list);
		await(() -> outbox.getCount() == 1);
		assertEquals("Gipfelstürmerin | Hohe Wand", rows(outbox).get(0));
		tapRow(outbox, "Hohe Wand");
		CommunityMyMsgDetailAc sent = next(CommunityMyMsgDetailAc.class).get();
		assertEquals("Fährst du am Sonntag mit?", text(sent, R.id.message_description_txt));

		login(GIPFEL);
		ListView inbox = inbox(folders());
		// The receiver's inbox holds two messages. The new one is row 0, from Bergfex.
		assertEquals(2, inbox.getCount());
		assertEquals("Bergfex | Hohe Wand", rows(inbox).get(0));
		TextView from = inbox.getAdapter().getView(0, null, inbox).findViewById(R.id.li_comm_title);
		// Before the message is viewed, the sender's title has this color. After the ViewMessage
		// call, row 0 shows a different one.
		assertEquals(0xFF2AA6D8, from.getCurrentTextColor());
		tapRow(inbox, "Hohe Wand");
		CommunityMyMsgDetailAc read = next(CommunityMyMsgDetailAc.class).get();
		assertEquals(Arrays.asList("Bergfex", "Antworten", "Bergfex", "Hohe Wand", "Fährst du am Sonntag mit?"), texts(read.findViewById(android.R.id.content)));
		// Calls are recorded as the user's email, a space and the call name, so this waits for
		// Gipfel's view to reach the server.
		await(() -> stand.server.calls.contains(GIPFEL + " ViewMessage"));
		ListView again = inbox(folders());
		TextView readFrom = again.getAdapter().getView(0, null, again).findViewById(R.id.li_comm_title);
		assertNotEquals(0xFF2AA6D8, readFrom.getCurrentTextColor());
	}

	@Test
	public void anAnswerFromTheDetailReachesTheSender() throws InterruptedException {
		login(GIPFEL);
		ListView inbox = inbox(folders());
		tapRow(inbox, "Schneeberg");
		// The detail's action button opens a create screen with the original sender already filled
		// in as the receiver.
		next(CommunityMyMsgDetailAc.class).get().findViewById(R.id.action_btn).performClick();
		ActivityController<CommunityMyMessageCreateAc> answer = next(CommunityMyMessageCreateAc.class);
		assertEquals("Bergfex", text(answer.get(), R.id.choose_receiver_txt));
		write(answer.get(), "Re: Schneeberg", "Super, bis Samstag!");
		await(answer.get()::isFinishing);

		login(BERGFEX);
		assertEquals(Arrays.asList("Gipfelstürmerin | Re: Schneeberg"), rows(inbox(folders())));
	}

	@Test
	public void sendingWithoutReceiversIsRefused() {
		login(BERGFEX);
		write(tab(folders(), 2), "Hallo", "Text");
		assertEquals("Bitte Empfänger wählen", ShadowToast.getTextOfLatestToast());
		assertFalse(stand.server.calls.stream().anyMatch(c -> c.endsWith(" SendMessage")));
	}

	@Test
	public void aFailedSendKeepsTheReceiversForAnotherTry() throws InterruptedException {
		login(BERGFEX);
		Activity create = tab(folders(), 2);
		pick(create, "Gipfelstürmerin");
		// Stopping the server makes every send fail.
		stand.server.stop();
		for (int i = 0; i < 2; i++) {
			// The toast record is cleared each round, so the await waits for this attempt's toast
			// and not the previous one.
			ShadowToast.reset();
			write(create, "Hohe Wand", "Fährst du mit?");
			await(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("Senden fehlgeschlagen", ShadowToast.getTextOfLatestToast());
		}
		// Both failures leave the picked receiver in place for a further try.
		assertEquals("Gipfelstürmerin", text(create, R.id.choose_receiver_txt));
	}
}
