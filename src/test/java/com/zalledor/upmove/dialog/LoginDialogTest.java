/*
 * Fills LoginDialog's username and password fields, clicks login and checks the whole result: the
 * success toast, the dialog dismissed, the name stored through SettingsHelper, the gateway logged
 * in with a lite account, and the TestServer having recorded a GetUserData call for that user.
 */
package com.zalledor.upmove.dialog;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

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
public class LoginDialogTest {
	@Rule public TestServer stand = new TestServer();

	@Test
	public void logsInAndCloses() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		LoginDialog dialog = new LoginDialog(host);
		dialog.show();
		((EditText) dialog.findViewById(R.id.login_username)).setText("gipfel@upmove.example");
		((EditText) dialog.findViewById(R.id.login_password)).setText("gipfel");
		// The assertions follow the click directly, so the login is expected to have finished by
		// the time performClick returns.
		dialog.findViewById(R.id.login_button).performClick();

		assertEquals("Login mit gipfel@upmove.example erfolgreich.", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		assertEquals("gipfel@upmove.example", SettingsHelper.getUsername(host));
		assertTrue(UpmoveApiGateway.getInstance().isLoggedIn());
		assertTrue(UpmoveApiGateway.getInstance().account().isLite());
		assertTrue(stand.server.calls.contains("gipfel@upmove.example GetUserData"));
	}
}
