/*
 * Drives the login screen against a TestServer rule. A helper fills in user and password, clicks
 * the button and waits for the first toast, which marks the end of the server round trip. The
 * tests then check the toast text, whether the activity finishes, what SettingsHelper stored, the
 * gateway's login state, and which calls the server recorded as "user method" strings.
 */
package com.zalledor.upmove.activities;

import static org.junit.Assert.*;
import static standin.server.TestServer.await;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestServer;

@RunWith(TestServer.Runner.class)
public class LoginAcTest {
	@Rule public TestServer stand = new TestServer();

	private LoginAc submit(String user, String password) throws InterruptedException {
		LoginAc ac = Robolectric.buildActivity(LoginAc.class).setup().get();
		((EditText) ac.findViewById(R.id.loginac_username)).setText(user);
		((EditText) ac.findViewById(R.id.loginac_password)).setText(password);
		ac.findViewById(R.id.loginac_button).performClick();
		// The result arrives later than the click, and the toast is its first visible sign;
		// without this wait the assertions would run before the reply.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ac;
	}

	@Test
	public void logsInAndLoadsTheAccount() throws InterruptedException {
		LoginAc ac = submit("bergfex@upmove.example", "bergfex");
		assertEquals("Login mit bergfex@upmove.example erfolgreich.", ShadowToast.getTextOfLatestToast());
		assertTrue(ac.isFinishing());
		assertEquals("bergfex", SettingsHelper.getPassword(ac));
		UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
		assertTrue(gw.isLoggedIn());
		assertTrue(gw.account().isUpMover());
		assertEquals("Bergfex", gw.account().username());
		assertTrue(stand.server.calls.containsAll(java.util.Arrays.asList("bergfex@upmove.example test",
				"bergfex@upmove.example GetAccountData", "bergfex@upmove.example GetUserData")));
	}

	@Test
	public void wrongPasswordIsRefused() throws InterruptedException {
		LoginAc ac = submit("bergfex@upmove.example", "falsch");
		assertEquals("Login fehlgeschlagen", ShadowToast.getTextOfLatestToast());
		assertFalse(ac.isFinishing());
		assertTrue(ac.findViewById(R.id.loginac_username).isEnabled());
		assertNull(SettingsHelper.getUsername(ac));
		assertFalse(UpmoveApiGateway.getInstance().isLoggedIn());
		// None of the recorded calls carries this user's name, so the refused login fetched no
		// account or user data.
		assertFalse(stand.server.calls.stream().anyMatch(c -> c.startsWith("bergfex")));
	}

	@Test
	public void logsOutWhenLoggedIn() throws InterruptedException {
		LoginAc in = submit("gipfel@upmove.example", "gipfel");
		// Clearing the login toast makes the await on the logout below wait for a new toast rather
		// than return at once on the old one.
		ShadowToast.reset();
		// A second instance of the screen finds the stored login and opens in its logged-in state,
		// so the same button now logs out.
		LoginAc ac = Robolectric.buildActivity(LoginAc.class).setup().get();
		Button button = ac.findViewById(R.id.loginac_button);
		assertEquals("Eingelogged als", ((TextView) ac.findViewById(R.id.login_title)).getText().toString());
		assertEquals("gipfel@upmove.example", ((EditText) ac.findViewById(R.id.loginac_username)).getText().toString());
		assertEquals("Ausloggen", button.getText().toString());

		button.performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Erfolgreich abgemeldet", ShadowToast.getTextOfLatestToast());
		assertEquals("Anmelden", button.getText().toString());
		assertFalse(UpmoveApiGateway.getInstance().isLoggedIn());
		assertNull(SettingsHelper.getUsername(in));
		// The second-last recorded call is GetAccountData made as apiuser, which shows that after
		// logout the gateway calls under that name and no longer as the member.
		assertEquals("apiuser GetAccountData", stand.server.calls.get(stand.server.calls.size() - 2));
	}

	@Test
	public void logoutWithoutServerIsNotReportedAsDone() throws InterruptedException {
		LoginAc in = submit("gipfel@upmove.example", "gipfel");
		ShadowToast.reset();
		// With the server stopped the logout request cannot succeed, so the stored username must
		// survive and the failure toast must appear.
		stand.server.stop();
		Robolectric.buildActivity(LoginAc.class).setup().get().findViewById(R.id.loginac_button).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Abmelden fehlgeschlagen", ShadowToast.getTextOfLatestToast());
		assertEquals("gipfel@upmove.example", SettingsHelper.getUsername(in));
	}
}
