package com.zalledor.upmove.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.TestServer.await;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestServer;

@RunWith(TestServer.Runner.class)
public class MoreAcTest {
	@Rule public TestServer stand = new TestServer();

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The screen and the tests use this same singleton instance, so login changes made here are
	 * what the activity sees.
	 */
	private final UpmoveApiGateway gw = UpmoveApiGateway.getInstance();

	private static MoreAc open() {
		// setup() runs the activity through create, start and resume, so the list is filled before
		// any test touches it.
		return Robolectric.buildActivity(MoreAc.class).setup().get();
	}

	/**
	 * Clicks with a null view and the row as both position and id, then takes the next started
	 * intent from the shadow. It returns null when the click started nothing, for example when it
	 * only opened a dialog.
	 */
	private static Intent tap(MoreAc ac, int row) {
		ListView list = ac.getListView();
		list.performItemClick(null, row, row);
		return shadowOf(ac).getNextStartedActivity();
	}

	private static String started(Intent i) {
		// The short class name is relative to the package, hence the leading dot in expected
		// values such as ".activities.ConfigAc".
		return i.getComponent().getShortClassName();
	}

	private static void longPress(MoreAc ac, int row) {
		ListView list = ac.getListView();
		// Calls the registered long-click listener directly with the row as position and id; this
		// throws NullPointerException if the screen set no listener.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
	}

	@Test
	public void eachRowOpensItsScreen() {
		// Logging out first makes the screen open as a guest, which decides what row 2 does
		// further down.
		gw.logout(app);
		MoreAc ac = open();
		ListView list = ac.getListView();
		assertEquals(6, list.getCount());
		// The adapter renders position 3 fresh, so its label can be checked without a laid-out
		// row.
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("Impressum", ((TextView) row.findViewById(R.id.li_more_text)).getText().toString());
		assertEquals(".activities.ConfigAc", started(tap(ac, 0)));
		assertEquals(".activities.HeartRateSettingsAc", started(tap(ac, 1)));
		assertEquals(".activities.ImpressumAc", started(tap(ac, 3)));
		assertEquals(".activities.UpgradeAc", started(tap(ac, 5)));

		// Row 4 wraps the feedback mail in a chooser, so the send intent is read from its
		// EXTRA_INTENT. Its body must carry the app version and the Build manufacturer and model.
		Intent chooser = tap(ac, 4);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "android@feedback.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains("AppVersion: 1.0"));
		assertTrue(body, body.contains("Device: " + Build.MANUFACTURER + " " + Build.MODEL));

		// a guest chooses between logging in and registering
		assertNull(tap(ac, 2));
		// Earlier calls to getNextStartedActivity already consumed the previous intents, so the
		// next one is the login screen started from the dialog's button.
		ShadowDialog.getLatestDialog().findViewById(R.id.login_button).performClick();
		assertEquals(".activities.LoginAc", started(shadowOf(ac).getNextStartedActivity()));

		// the bottom menu: the Upgrade tab opens the shop, the More tab is this screen
		ac.findViewById(R.id.menu_upgrade).performClick();
		assertEquals(".activities.UpgradeAc", started(shadowOf(ac).getNextStartedActivity()));
		ac.findViewById(R.id.menu_more).performClick();
		// Tapping the tab of the screen already shown starts nothing.
		assertNull(shadowOf(ac).getNextStartedActivity());
	}

	@Test
	public void loginRowOpensLoginAndALongPressLogsOut() throws InterruptedException {
		gw.changeUserLogin(app, "gipfel@upmove.example", "gipfel");
		MoreAc ac = open();
		assertEquals(".activities.LoginAc", started(tap(ac, 2)));
		longPress(ac, 2);
		// The outcome is known only after the server answers, so await polls until a toast exists
		// before the gateway state is checked.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Erfolgreich abgemeldet", ShadowToast.getTextOfLatestToast());
		assertFalse(gw.isLoggedIn());
		assertNull(SettingsHelper.getUsername(app));
	}

	@Test
	public void logoutWithoutServerIsNotReportedAsDone() throws InterruptedException {
		gw.changeUserLogin(app, "gipfel@upmove.example", "gipfel");
		MoreAc ac = open();
		// The server is stopped only after the screen has opened, so only the logout call fails;
		// the local login and the stored username must survive it.
		stand.server.stop();
		longPress(ac, 2);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Abmelden fehlgeschlagen", ShadowToast.getTextOfLatestToast());
		assertTrue(gw.isLoggedIn());
		assertEquals("gipfel@upmove.example", SettingsHelper.getUsername(app));
	}

	@Test
	public void imprintShowsTheVersion() {
		ImpressumAc ac = Robolectric.buildActivity(ImpressumAc.class).setup().get();
		String text = ((TextView) ac.findViewById(R.id.impressum_text)).getText().toString();
		// The version must be followed by a newline in the imprint text.
		assertTrue(text, text.contains("Version 1.0\n"));
		// the one flavour here is the Drei one: its logo shows
		assertEquals(View.VISIBLE, ac.findViewById(R.id.impressum_drei).getVisibility());
	}
}
